/*
 * Stand-in for the zalmerex SDK's scanned page (commercial SDK, not served by any registry): one
 * capture of the flow, with its crop quadrangle and enhancement settings.
 */
package com.zalmerex.scanflow;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalmerex.core.FilterType;
import com.zalmerex.core.Quadrangle;

import java.util.UUID;

public class Page implements Parcelable {
    private final String id;
    private FilterType filterType;
    private Quadrangle quadrangle;
    private boolean distortionCorrectionEnabled = true;

    public Page() {
        id = UUID.randomUUID().toString();
    }

    private Page(Parcel in) {
        id = in.readString();
        String type = in.readString();
        filterType = type == null ? null : FilterType.valueOf(type);
        float[] points = in.createFloatArray();
        quadrangle = points == null ? null : new Quadrangle(points);
        distortionCorrectionEnabled = in.readInt() != 0;
    }

    /** Names the page's files in the ImageStore. */
    public String getId() {
        return id;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public Quadrangle getQuadrangle() {
        return quadrangle;
    }

    public void setQuadrangle(Quadrangle quadrangle) {
        this.quadrangle = quadrangle;
    }

    public boolean isDistortionCorrectionEnabled() {
        return distortionCorrectionEnabled;
    }

    public void setDistortionCorrectionEnabled(boolean enabled) {
        this.distortionCorrectionEnabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(filterType == null ? null : filterType.name());
        dest.writeFloatArray(quadrangle == null ? null : quadrangle.getPoints());
        dest.writeInt(distortionCorrectionEnabled ? 1 : 0);
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
