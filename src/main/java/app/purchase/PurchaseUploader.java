/*
 * Runs one of three DynamoDB sync jobs on a background thread and stores the results in AppPrefs.
 * startSync queues a SyncTask; doInBackground checks for an active network, builds a
 * PurchaseRecordUploader over this object's ClientProvider, and branches on the SyncType. The task
 * reads purchaseinfo for an upload and purchaseToken for an OCR-count sync when it runs, so the
 * caller sets them first. onPostExecute runs on the main thread and, after an OCR-count sync,
 * re-enables syncing on the listener.
 */
package app.purchase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import app.util.ImageUtils;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.jaldetor.camscan.services.SyncAwsService;
import com.jaldetor.camscan.ui.activity.MyApplication;
import com.jaldetor.model.beans.PurchaseInfo;

import java.util.ArrayList;
import java.util.Locale;

public class PurchaseUploader {
	
	/**
	 * onPostExecute casts this to SyncAwsService, so any non-null listener must be that type.
	 */
	public SyncListener listener;
	public ClientProvider clientProvider;
	public PurchaseInfo purchaseinfo;
	public String purchaseToken;
	public Context context;
	
	public PurchaseUploader(Context context)
	{
		this.context = context;
		clientProvider = new ClientProvider(context);
	}
	
	public void startSync(SyncType type)
	{
		// The shared thread pool executor lets several sync tasks run at the same time instead of
		// waiting in AsyncTask's serial queue.
		new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,type);
	}

	public class SyncTask extends AsyncTask<SyncType, Void, SyncRequest> 
	{

		@Override
		public SyncRequest doInBackground(SyncType... types) 
		{
			SyncRequest request = new SyncRequest();
			request.type = types[0];
			// Stays false with no context or no active network; the switch is then skipped and the
			// request carries only its type.
			boolean networkok = false;
			
			// check the network
			if(context != null)
			{
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if(ni != null)
				{
					networkok = ni.isAvailable();
				}
	        }
			
			if(networkok)
			{
				PurchaseRecordUploader uploader = new PurchaseRecordUploader(context, clientProvider);
				int currentocrtimes = 0;  
				switch(types[0])
				{
					case UPLOAD_PURCHASEINFO:
					{
						// With a used count of 0, savePurchaseRecord leaves a non-negative local
						// counter unchanged.
						uploader.savePurchaseRecord(purchaseinfo,currentocrtimes);
					}
					break;

					case SYNC_OCRTIMES:
					{
						if (!purchaseToken.equals(uploader.settings.getPurchaseToken())) {
							// only the current purchase token is synced
							break;
						}

						try {
							// Fetched first, because a zero value disables the period-renewal step
							// at the end.
							long ServerTime = ImageUtils.getServerTime();

							AmazonDynamoDBClient dynamoDB = uploader.clientProvider.getClient();
							DynamoDBMapper mapper = new DynamoDBMapper(dynamoDB);

							Condition rangeKeyCondition = new Condition();
							rangeKeyCondition.withComparisonOperator(ComparisonOperator.EQ)
									.withAttributeValueList(new AttributeValue().withS(purchaseToken));
							QueryRequest queryRequest = new QueryRequest();
							queryRequest.setTableName("CameraScanner");
							queryRequest.addKeyConditionsEntry("purchaseToken", rangeKeyCondition);

							QueryResult queryResult = dynamoDB.query(queryRequest);
							// The query matches the hash key exactly, and only the first result is
							// used.
							ArrayList<PurchaseInfo> resultlist = (ArrayList<PurchaseInfo>) mapper.marshallIntoObjects(PurchaseInfo.class, queryResult.getItems());


							boolean isok = false;

							if (resultlist.size() > 0) {
								isok = true;

								int allocrtimes = resultlist.get(0).getOcrtimes();

								String lastUpdateTime = resultlist.get(0).getLastUpdateTime();
								// Remote values are applied only if the remote update time is
								// later than the last synced one. The empty default lets any
								// non-empty remote time win on the first sync.
								if (lastUpdateTime.compareTo(uploader.settings.prefs.getString("lastsyncocrtime", "")) > 0) {
									uploader.settings.setLastSyncOcrTime(lastUpdateTime);

									// When the remote period differs from a non-empty local
									// period, the local count is captured into currentocrtimes.
									if (uploader.settings.getPeriodTime() != null && !uploader.settings.getPeriodTime().equals("") && !resultlist.get(0).getPeriodTime().equals(uploader.settings.getPeriodTime())) {
										currentocrtimes = uploader.settings.getOcrTimes();
									}

									uploader.settings.setAllocrTimes(allocrtimes);
									uploader.settings.setPeriodTime(resultlist.get(0).getPeriodTime());
									uploader.settings.setHaveTrial(resultlist.get(0).isHavetrial());
								}
							}

							// no record uploaded yet: create one for this user
							if (uploader.settings.getAllocrTimes() == -1) {
								// An allocrTimes of -1 means no server count is known. A record is
								// then created with 0 already recorded and the whole local count,
								// but only if a purchase token exists.
								if (uploader.settings.getPurchaseToken() != null && !uploader.settings.getPurchaseToken().equals("")) {
									uploader.uploadPurchase(new PurchaseInfo(), 0, uploader.settings.getOcrTimes());
								}
							} else {
								// A server count exists, so setting the flag makes uploadPurchase
								// update the existing item; it is called only when local scans are
								// pending.
								uploader.settings.setHasUploadPurchase(true);
								if (uploader.settings.getOcrTimes() != 0) {
									uploader.uploadPurchase(new PurchaseInfo(), uploader.settings.getAllocrTimes(), uploader.settings.getOcrTimes());
								}
							}

							// Renewal runs only when the query found a record, the server time is
							// known, and the formatted server time sorts after the stored period
							// string, meaning the current period has passed.
							if (ServerTime != 0 && isok && uploader.settings.getPeriodTime() != null && uploader.settings.getPurchaseToken() != null && uploader.dateFormat.format(ServerTime).compareTo(uploader.settings.getPeriodTime()) > 0) {
								String newperiodTime = ImageUtils.calcPeriodTime(uploader.settings.prefs.getBoolean("havetrial", false), uploader.settings.getSubscribeAt(), ServerTime, uploader.settings);

								// calcPeriodTime returns an empty string when there is no new
								// period to record.
								if (!newperiodTime.equals("")) {
									PurchaseInfo purchaseinfo = new PurchaseInfo();
									purchaseinfo.setPurchaseToken(uploader.settings.getPurchaseToken());
									purchaseinfo.setLastUpdateTime(uploader.dateFormat.format(ServerTime));
									purchaseinfo.setPeriodTime(newperiodTime);
									int allocrtimes = uploader.settings.getAllocrTimes();
									int userocrtimes = uploader.settings.getOcrTimes();

									// The result is ignored. On failure the preferences stay as
									// they were, so the same condition triggers again on the next
									// sync.
									uploader.updatePurchaseRecord(purchaseinfo);
								}
							}

						} catch (Exception e1) {
							Log.v("mtest", "aaaaa 2 " + e1.toString());
						}
					}
					break;

					case DOWNLOAD_SPECIALINFO:
					{
						try {								
							// Special info is the item keyed by the literal token specialinfo in
							// the same table.
							AmazonDynamoDBClient dynamoDB = uploader.clientProvider.getClient();
							DynamoDBMapper mapper = new DynamoDBMapper(dynamoDB);				

							Condition rangeKeyCondition = new Condition();
							rangeKeyCondition
							.withComparisonOperator(ComparisonOperator.EQ)
							.withAttributeValueList(new AttributeValue().withS("specialinfo"));
							QueryRequest queryRequest = new QueryRequest();
							queryRequest.setTableName("CameraScanner");
							queryRequest.addKeyConditionsEntry("purchaseToken", rangeKeyCondition);

							QueryResult queryResult = dynamoDB.query(queryRequest);
							ArrayList<PurchaseInfo> resultlist = (ArrayList<PurchaseInfo>) mapper.marshallIntoObjects(PurchaseInfo.class, queryResult.getItems());

							if(resultlist.size()>0){

								// Marks the special sync as done, using the device clock rather
								// than the server time.
								uploader.settings.prefs.edit().putBoolean("hassyncspecial", true).commit();
								uploader.settings.prefs.edit().putLong("lastsyncspecialtime", System.currentTimeMillis()).commit();

								int specialocrTimes = resultlist.get(0).getOcrtimes();
								int isrelease = resultlist.get(0).getIsRelease();
								int isrenew = resultlist.get(0).getIsRenewing();

								String duedate = resultlist.get(0).getDueDate();

								// The dueDate field is read as single digits at fixed positions. A
								// value shorter than 13 characters, or with non-digits at those
								// positions, throws into the catch below after the two flags above
								// have already been saved.
								int adtype = Integer.parseInt(duedate.substring(8,10));
								int saletype = Integer.parseInt(duedate.substring(10,11));
								int saletime = Integer.parseInt(duedate.substring(11,12));
								int saletime48 = Integer.parseInt(duedate.substring(12,13));

								String country = Locale.getDefault().getCountry();
								boolean sameaslocale = false;
								// The scan limit applies only when the special count is 50 or less
								// and the device country is in countryCodes.
								boolean setdiffcouture = specialocrTimes <= 50;
								if(setdiffcouture)
								{							
									for(int i=0;i<uploader.countryCodes.length;i++)
									{
										if(country.equals(uploader.countryCodes[i]))
										{
											sameaslocale = true;
											break;
										}
									}
								}

								if(sameaslocale)
								{
									uploader.settings.prefs.edit().putInt("maxscans", specialocrTimes).commit();
									uploader.settings.prefs.edit().putBoolean("islimitdoc", true).commit();
									if(uploader.settings.isNewUser()){
										MyApplication.lockappstring = MyApplication.lockappstringmore222;
									}
									else
									{
										MyApplication.lockappstring = MyApplication.lockappstringmore;
									}							
								}

								// adtype is capped at 1 and saletype at 2 before they are stored.
								if(adtype > 1)
								{
									adtype = 1;
								}

								if(saletype > 2)
								{
									saletype = 2;
								}
								// Sale settings are written only while the sale type is still -1,
								// so later downloads keep the first values; adtype is overwritten
								// every time.
								if(uploader.settings.getSaleType() == -1) 
								{
									uploader.settings.setSaleType(saletype);
									uploader.settings.prefs.edit().putInt("saletime", saletime).commit();
									uploader.settings.prefs.edit().putInt("saletime48", saletime48).commit();
								}

								uploader.settings.prefs.edit().putInt("adtype", adtype).commit();

								// These flags are only ever set to true here and never cleared.
								if(isrelease == 1)
								{
									uploader.settings.prefs.edit().putBoolean("usergoogleocr", true).commit();
								}
								if(isrenew == 1)
								{
									uploader.settings.prefs.edit().putBoolean("showad", true).commit();
								}	
							}
						} catch (Exception e1) {
							Log.v("mtest", "aaaaa 2 " + e1.toString());
						}                        
					}
					break;
				}
				
			}
			
			return request;
		}
		
		@Override
		  public void onPostExecute(SyncRequest result) 
		  {
			 // The request type is set before the network check, so this runs even when no sync
			 // took place.
			 if(result.type == SyncType.SYNC_OCRTIMES)
			 {
				if(listener != null)
				{
					((SyncAwsService) listener).syncAllowed = true;
				}
			 }
		  }

	}
}
