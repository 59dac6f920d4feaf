/*
 * Carries one media row's id, content URI, taken and modified times and orientation, and flattens
 * them into a Parcel so they can pass between Android components. writeToParcel and the private
 * Parcel constructor must keep the same field order.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaStoreData implements Parcelable {

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<MediaStoreData> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new MediaStoreData(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new MediaStoreData[size];
        }
    };

    public long rowId;
    public Uri uri;
    public long dateTaken;
    public long dateModified;
    public int orientation;

    public MediaStoreData() {
        super();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MediaStoreData{");
        sb.append("rowId=").append(rowId);
        sb.append(", uri=").append(uri).append('\'');
        sb.append(", dateModified=").append(dateModified);
        sb.append(", orientation=").append(orientation);
        sb.append(", dateTaken=").append(dateTaken);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.rowId);
        // The URI travels as its string form, so uri must be non-null here; the reader parses it
        // back.
        out.writeString(this.uri.toString());
        out.writeLong(this.dateTaken);
        out.writeLong(this.dateModified);
        out.writeInt(this.orientation);
    }

    /**
     * Reads fields in exactly the write order: rowId, uri, dateTaken, dateModified, orientation;
     * any mismatch shifts every later value.
     */
    private MediaStoreData(Parcel in) {
        this.rowId = in.readLong();
        this.uri = Uri.parse(in.readString());
        this.dateTaken = in.readLong();
        this.dateModified = in.readLong();
        this.orientation = in.readInt();
    }

}
