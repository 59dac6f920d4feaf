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
            // The listener is assumed to be a ShareFileSetup; any other type throws
            // ClassCastException.
            ShareFileSetup setup = (ShareFileSetup) adapter.listener;
            Dialog dialog;

            // A previous loading dialog is dismissed first, so only one is on screen.
            if (setup.loadingDialog != null) {
                setup.loadingDialog.dismiss();
            }
            dialog = FileDialogs.createLoadingDialog(setup.fileDialogs.activity, "");
            dialog.show();
            // The move runs off the UI thread, and the dialog is passed along so the runnable can
            // close it.
            new Thread(new MoveFilesRunnable(setup, position, dialog)).start();
        }
    }
}
