package app.adapter;

import android.app.Dialog;
import android.view.View;

import app.filemenu.FileDialogs;
import app.filemenu.MoveTargetSelectionListener;
import app.filemenu.MoveFilesRunnable;

/**
 * Click handler for a destination row in the move or copy list. It starts moving files into the
 * folder at this position.
 */
public class MoveTargetClickListener implements View.OnClickListener{
    /**
     * position is the row index captured at bind time. It is handed unchanged to MoveFilesRunnable
     * as the destination.
     */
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
        // With no listener on the adapter, a tap does nothing: no dialog closes and no move
        // starts.
        if (adapter.listener != null) {
            // The listener is assumed to be a MoveTargetSelectionListener; any other type throws
            // ClassCastException.
            MoveTargetSelectionListener setup = (MoveTargetSelectionListener) adapter.listener;
            Dialog dialog;

            // The move or copy dialog is dismissed before the loading dialog shows.
            if (setup.dialog != null) {
                setup.dialog.dismiss();
            }
            // The loading dialog is built on the activity held by FileDialogs, with an empty
            // message.
            dialog = FileDialogs.createLoadingDialog(setup.fileDialogs.activity, "");
            dialog.show();
            // The move runs off the UI thread, and the dialog is passed along so the runnable can
            // close it.
            new Thread(new MoveFilesRunnable(setup, position, dialog)).start();
        }
    }
}
