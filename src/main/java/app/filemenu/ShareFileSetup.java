package app.filemenu;

import java.util.ArrayList;

import b.b.c.h_2;
import app.adapter.MoveOrCopyAdapter;

/**
 * Holds the dialog state for a move or copy selection: the items, the selection, the mode and the
 * completion callback.
 */
class ShareFileSetup implements MoveOrCopyAdapter.SelectionListener {
        private final FileDialogs owner;
        private final h_2 dialog;
        /**
         * isFile tells files apart from folders.
         */
        private final boolean isFile;
        private final ArrayList items;
        private final ArrayList selected;
        /**
         * move decides between moving and copying.
         */
        private final boolean move;
        private final FileDialogs.DoneCallback doneCallback;

        ShareFileSetup(FileDialogs owner, h_2 dialog, boolean isFile, ArrayList items, ArrayList selected, boolean move, FileDialogs.DoneCallback doneCallback) {
            this.owner = owner;
            this.dialog = dialog;
            this.isFile = isFile;
            this.items = items;
            this.selected = selected;
            this.move = move;
            this.doneCallback = doneCallback;
        }
    }
