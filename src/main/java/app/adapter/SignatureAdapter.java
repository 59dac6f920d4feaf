/*
 * Lists saved signatures as image thumbnails. Each row loads its CacheEntry's key through one
 * request builder made once with preview options. It gets a SignatureClickListener for taps and a
 * SignatureLongClickListener for long presses, each given the adapter, holder and position. Those
 * listeners reach the signature screen through the listener field.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

import app.glide.AppRequestBuilder;
import app.glide.AppRequestManager;
import app.model.CacheEntry;

import java.util.ArrayList;

public class SignatureAdapter extends RecyclerView.Adapter{
    public Context context;
    public ArrayList<CacheEntry> signatures = new ArrayList<>();
    public final AppRequestBuilder<Drawable> imageRequest;
    public SignatureCallback listener;

    public SignatureAdapter(Context context, ArrayList<CacheEntry> signatures,AppRequestManager requestManager) {
        this.context = context;
        // The field refers to the caller's list itself, so changes the caller makes show up once
        // the adapter is notified.
        this.signatures = signatures;
        this.imageRequest=requestManager.asDrawable().withPreviewOptions();
    }

    @Override
    public int getItemCount() {
        return this.signatures.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SignatureViewHolder signatureViewHolder = (SignatureViewHolder)viewHolder;
        // The entry's key is handed to the request as its load model.
        this.imageRequest.load(signatures.get(position).key);
        this.imageRequest.into(signatureViewHolder.thumbView);
        // New listeners on every bind capture the current position for recycled views.
        signatureViewHolder.itemView.setOnClickListener(new SignatureClickListener(this, signatureViewHolder, position));
        signatureViewHolder.itemView.setOnLongClickListener(new SignatureLongClickListener(this, signatureViewHolder, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SignatureViewHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_signaturelistitem, parent, false));
    }

    /**
     * The signature screen, told of the row chosen and of a signature to delete.
     */
    public interface SignatureCallback {
        void onDelete(CacheEntry signature);

        void onSelected(int index);
    }

    public class SignatureViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public SignatureViewHolder(View view) {
            super(view);
            this.thumbView = (ImageView) view.findViewById(R.id.signature_iv);
        }
    }
}
