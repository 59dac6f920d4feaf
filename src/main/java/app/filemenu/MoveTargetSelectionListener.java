/*
 * Carries the state of a move-or-copy target dialog for MoveOrCopyAdapter: which items go where,
 * in which mode, and whom to notify when done. The class body only stores its constructor
 * arguments in public final fields.
 */
package app.filemenu;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;
import app.adapter.MoveOrCopyAdapter;

public class MoveTargetSelectionListener implements MoveOrCopyAdapter.SelectionListener {
        public final FileDialogs fileDialogs;
        public final AlertDialog dialog;
        /**
         * isMove decides between moving and copying.
         */
        public final boolean isMove;
        public final ArrayList files;
        public final ArrayList targets;
        /**
         * folderMode is set when the targets are documents, so moved pages are renumbered into them.
         */
        public final boolean folderMode;
        public final FileDialogs.DoneCallback onDone;

        /**
         * The owner and doneCallback parameters are stored as fileDialogs and onDone.
         */
        MoveTargetSelectionListener(FileDialogs owner, AlertDialog dialog, boolean isMove, ArrayList files, ArrayList targets, boolean folderMode, FileDialogs.DoneCallback doneCallback) {
            this.fileDialogs = owner;
            this.dialog = dialog;
            this.isMove = isMove;
            this.files = files;
            this.targets = targets;
            this.folderMode = folderMode;
            this.onDone = doneCallback;
        }
    }
