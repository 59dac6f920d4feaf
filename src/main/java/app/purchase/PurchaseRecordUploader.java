/*
 * Writes a user's purchase record and scan counters to the CameraScanner DynamoDB table, then
 * mirrors the result into AppPrefs. uploadPurchase is the entry point: it stamps the record with
 * the server time. If the hasuploadpurchase flag is set, it updates the existing item; otherwise
 * it fills the record from preferences and hands it to savePurchaseRecord, which creates the item
 * and sets that flag. updatePurchaseRecord moves an existing item to a new period. All three
 * methods take their client from the shared ClientProvider and format times with one UTC
 * formatter.
 */
package app.purchase;

import android.content.Context;

import app.filemenu.AppPrefs;
import app.util.ImageUtils;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.jaldetor.model.beans.PurchaseInfo;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class PurchaseRecordUploader {

	public ClientProvider clientProvider;
	public AppPrefs settings;
	/**
	 * Times become fixed-width digit strings, so comparing them as text orders them by time; the
	 * sync code relies on this when it uses compareTo.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	/**
	 * Device countries for which PurchaseUploader's special-info download applies a scan limit.
	 */
	public String[] countryCodes = {"US","GB","CA","DE","FR","PL","IL","AU"};
	
	public PurchaseRecordUploader(Context context, ClientProvider clientProvider)
	{
		this.clientProvider = clientProvider;
		settings = AppPrefs.getInstance(context);

		// Forcing UTC makes a given server time format to the same string on every device.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * allocrtimes is the count already recorded on the server and ocrtimes the count used locally
	 * since then; the record gets their sum. For example, 10 and 3 send 13, and after success the
	 * allocrTimes preference becomes 13 and the local count drops by 3.
	 */
	public void uploadPurchase(PurchaseInfo purchaseinfo, int allocrtimes, int ocrtimes)
	{
		long ServerTime = ImageUtils.getServerTime();
		// A zero server time means it could not be fetched, so nothing is sent and no preference
		// changes.
		if(ServerTime == 0)
		{
			return;
		}
		else
		{
			purchaseinfo.setPurchaseToken(settings.getPurchaseToken());
			purchaseinfo.setLastUpdateTime(dateFormat.format(ServerTime));
			purchaseinfo.setOcrtimes(ocrtimes + allocrtimes);
							
			// The flag is set once an item exists remotely, either by savePurchaseRecord or by the
			// OCR-count sync when the server already holds a count.
			if(settings.prefs.getBoolean("hasuploadpurchase", false))
			{

				try {
					AmazonDynamoDBClient dynamoDB = clientProvider.getClient();

					UpdateItemRequest updateItemRequest = new UpdateItemRequest();
					updateItemRequest.setTableName("CameraScanner");
					AttributeValue ptattrValue = new AttributeValue();
					ptattrValue.setS(purchaseinfo.getPurchaseToken());
					// purchaseToken is the item key; only the attributes added below are replaced,
					// and other attributes of the item keep their values.
					updateItemRequest.addKeyEntry("purchaseToken", ptattrValue);
					
					// update item ocrtimes,lastupdatetime
					// "ocrtimes"
					AttributeValueUpdate ocrUpdate = new AttributeValueUpdate();
					AttributeValue ocrvalue = new AttributeValue();
					ocrvalue.setN(""+purchaseinfo.getOcrtimes());
					ocrUpdate.setValue(ocrvalue);

					updateItemRequest.addAttributeUpdatesEntry("ocrtimes", ocrUpdate);

					// "lastUpdateTime"
					AttributeValueUpdate UpdateTimeUpdate = new AttributeValueUpdate();
					AttributeValue utvalue = new AttributeValue();
					utvalue.setS(purchaseinfo.getLastUpdateTime());
					UpdateTimeUpdate.setValue(utvalue);

					updateItemRequest.addAttributeUpdatesEntry("lastUpdateTime", UpdateTimeUpdate);

					// periodTime is sent only when the preferences hold a non-empty one.
					if(settings.getPeriodTime() != null && !settings.getPeriodTime().equals(""))
					{
						AttributeValueUpdate PeriodTimeUpdate = new AttributeValueUpdate();
						AttributeValue ptvalue = new AttributeValue();
						ptvalue.setS(settings.getPeriodTime());
						PeriodTimeUpdate.setValue(ptvalue);

						updateItemRequest.addAttributeUpdatesEntry("periodTime", PeriodTimeUpdate);
					}
					dynamoDB.updateItem(updateItemRequest);

					// These preferences change only after updateItem returns; if it throws, none
					// of them move, so the same counts are sent on the next call.
					settings.setAllocrTimes(purchaseinfo.getOcrtimes());
					// Only the amount just uploaded is subtracted, so scans counted while the
					// request ran stay pending for the next upload.
					settings.setOcrTimes(settings.getOcrTimes() - ocrtimes);	
					settings.setLastSyncOcrTime(purchaseinfo.getLastUpdateTime());
				} catch (Exception e1) {

				}
				
			}
			else
			{
				// save purchase record
				purchaseinfo.setSubscriptionId(settings.getSubscriptionId());
				purchaseinfo.setSubscribeAt(settings.getSubscribeAt());
				purchaseinfo.setIsRelease(0);
				purchaseinfo.setDueDate(dateFormat.format(settings.getExpirationTime()));
				purchaseinfo.setPeriodTime(settings.getPeriodTime());
				purchaseinfo.setHavetrial(settings.prefs.getBoolean("havetrial", false));
				purchaseinfo.setIslifetime(settings.isLifetime());
				
				savePurchaseRecord(purchaseinfo,ocrtimes);
			}
		}
	}
	
	/**
	 * Returns true only when the item already exists remotely and the update succeeds. Unless the
	 * stored period still equals the subscription start, the remote ocrtimes is reset to 0. A null
	 * stored period throws inside the try and gives false.
	 */
	public boolean updatePurchaseRecord(PurchaseInfo purchaseinfo)
	{
		if(settings.prefs.getBoolean("hasuploadpurchase", false))
		{
			try {
				AmazonDynamoDBClient dynamoDB = clientProvider.getClient();

				UpdateItemRequest updateItemRequest = new UpdateItemRequest();
				updateItemRequest.setTableName("CameraScanner");
				AttributeValue ptattrValue = new AttributeValue();
				ptattrValue.setS(purchaseinfo.getPurchaseToken());
				updateItemRequest.addKeyEntry("purchaseToken", ptattrValue);

				if(!settings.getPeriodTime().equals(settings.getSubscribeAt()))
				{
					// "ocrtimes"
					AttributeValueUpdate ocrUpdate = new AttributeValueUpdate();
					AttributeValue ocrvalue = new AttributeValue();
					ocrvalue.setN("0");
					ocrUpdate.setValue(ocrvalue);

					updateItemRequest.addAttributeUpdatesEntry("ocrtimes", ocrUpdate);
				}
				// update item lastupdatetime ,periodtime
				// "lastupdatetime"
				AttributeValueUpdate UpdateTimeUpdate = new AttributeValueUpdate();
				AttributeValue utvalue = new AttributeValue();
				utvalue.setS(purchaseinfo.getLastUpdateTime());
				UpdateTimeUpdate.setValue(utvalue);

				updateItemRequest.addAttributeUpdatesEntry("lastUpdateTime", UpdateTimeUpdate);

				// "periodtime"
				AttributeValueUpdate PeriodTimeUpdate = new AttributeValueUpdate();
				AttributeValue ptvalue = new AttributeValue();
				ptvalue.setS(purchaseinfo.getPeriodTime());
				PeriodTimeUpdate.setValue(ptvalue);

				updateItemRequest.addAttributeUpdatesEntry("periodTime", PeriodTimeUpdate);

				dynamoDB.updateItem(updateItemRequest);

				// calc left ocrtimes
				if(!settings.getPeriodTime().equals(settings.getSubscribeAt()))
				{
					settings.setAllocrTimes(0);
					settings.setOcrTimes(0);
				}


				settings.setLastSyncOcrTime(purchaseinfo.getLastUpdateTime());
				settings.setPeriodTime(purchaseinfo.getPeriodTime());

				return true;

			} catch (Exception e1) {
				return false;
			}

		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Saves the whole record through the mapper. userocrTimes is the number of local scans already
	 * counted in info's ocrtimes.
	 */
	public void savePurchaseRecord(PurchaseInfo info, int userocrTimes)
	{
		try {

			AmazonDynamoDBClient dynamoDB = clientProvider.getClient();
			DynamoDBMapper mapper = new DynamoDBMapper(dynamoDB);

			// An empty period defaults to the subscription start, and that value is also stored in
			// the preferences.
			if(info.getPeriodTime() == null || info.getPeriodTime().equals(""))
			{
				info.setPeriodTime(info.getSubscribeAt());
				settings.setPeriodTime(info.getPeriodTime());
			}
			
			
			mapper.save(info);

			settings.setAllocrTimes(info.getOcrtimes());
			settings.setHasUploadPurchase(true);			
			// Normally userocrTimes is subtracted from the local count. If that would go below
			// zero, the new server total is subtracted instead. For example, local 5 with
			// userocrTimes 3 leaves 2; local 2 with userocrTimes 3 and a record total of 2 leaves
			// 0.
			int dololeftocrtimes = settings.getOcrTimes() - userocrTimes < 0 ? settings.getAllocrTimes():userocrTimes;  
			settings.setOcrTimes( settings.getOcrTimes() - dololeftocrtimes);

			settings.setLastSyncOcrTime(info.getLastUpdateTime());

		} catch (Exception e) {
		}

	}
}
