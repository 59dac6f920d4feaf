/*
 * Runs on the UI thread after NewTargetMoveTask finishes. It closes the loading dialog if it is
 * still showing, then reports completion through the listener's DoneCallback.
 */
package app.filemenu;

class NewTargetMoveFinishedTask implements Runnable {
        private final NewTargetMoveTask owner;

        NewTargetMoveFinishedTask(NewTargetMoveTask owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            if (owner.dialog != null && owner.dialog.isShowing())
                owner.dialog.dismiss();

            if (owner.owner.owner.doneCallback != null) {
                owner.owner.owner.doneCallback.onDone();
            }
        }
    }
