package app.adapter;

import android.app.Dialog;
import android.view.View;

import app.filemenu.FileDialogs;
import app.filemenu.ShareFileSetup;
import app.filemenu.MoveFilesRunnable;

/**
 * Click handler for a destination row in the move or copy list. It starts moving files into the
 * folder at this position.
 */
public class MoveTargetClickListener implements View.OnClickListener{
    public final MoveOrCopyAdapter.ViewHolder holder;
    public final MoveOrCopyAdapter adapter;
    public final int position;

    public MoveTargetClickListener(MoveOrCopyAdapter adapter, MoveOrCopyAdapter.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (adapter.listener != null) {
            View convertView = holder.itemView;
            int p = position;
            // The listener is assumed to be a ShareFileSetup; any other type throws
            // ClassCastException.
            ShareFileSetup ds = (ShareFileSetup) adapter.listener;
            Dialog wd;

            // A previous loading dialog is dismissed first, so only one is on screen.
            if (ds.loadingDialog != null) {
                ds.loadingDialog.dismiss();
            }
            wd = FileDialogs.createLoadingDialog(ds.fileDialogs.activity, "");
            wd.show();
            // The move runs off the UI thread, and the dialog is passed along so the runnable can
            // close it.
            new Thread(new MoveFilesRunnable(ds, p, wd)).start();
        }
    }
}
