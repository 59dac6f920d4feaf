package app.purchase;

/**
 * Marks the owner of a PurchaseUploader's listener slot; PurchaseUploader casts it back to
 * SyncAwsService to let the next OCR-times sync run.
 */
public interface SyncListener {
}
