/*
 * Runs on the UI thread after DeleteTask has finished and passes completion to the delete
 * callback, when one was given.
 */
package app.filemenu;

class DeleteFinishedTask implements Runnable {
        private final DeleteTask owner;

        DeleteFinishedTask(DeleteTask owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            if (owner.owner.callback != null) {
                owner.owner.callback.onDeleted();
            }
        }
    }
