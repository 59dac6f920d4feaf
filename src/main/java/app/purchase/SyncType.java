package app.purchase;

/**
 * The value SyncTask switches on. Each constant selects one branch.
 */
public enum SyncType 
{
	UPLOAD_PURCHASEINFO, // Upload Purchase Info to AWS
	SYNC_OCRTIMES,  // Sync OCR times with AWS
	DOWNLOAD_SPECIALINFO    // Download special info
}
