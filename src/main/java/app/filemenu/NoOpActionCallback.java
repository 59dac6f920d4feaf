/*
 * An export callback whose ready and failed handlers both do nothing; the FileDialogs argument is
 * not stored.
 */
package app.filemenu;

public class NoOpActionCallback implements FileDialogs.ExportCallback {
    public NoOpActionCallback(FileDialogs parent) {
    }
    @Override
    public void onExportReady(String path, boolean success) {
    }
    @Override
    public void onExportFailed(int shareType) {
    }
}
