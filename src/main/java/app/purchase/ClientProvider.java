/*
 * Builds a DynamoDB client on demand. getClient decrypts a stored identity pool ID using the app's
 * SHA1 signing signature as the key, wraps it in a Cognito caching credentials provider for the US
 * East 1 region, and keeps the new client in the shared client field.
 */
package app.purchase;

import android.content.Context;

import app.util.ImageUtils;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

public class ClientProvider {
	
	public AmazonDynamoDBClient client = null;
	public Context context;
	
	public ClientProvider(Context context)
	{
		this.context = context;
	}
	
	public AmazonDynamoDBClient getClient()
	{
		try {
			String epw = "bG+gtuNff7iT1EGlQEm81I69x5c/wV/AFoQtgmJ+ARKbG+uRbWuWWuGv7hKWQrZw";
			String apw = ImageUtils.decrypt(epw, ImageUtils.getSignature(context,context.getPackageName(),"SHA1"));
			CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
					context,
					apw, // Identity Pool ID
					Regions.US_EAST_1 // Region for your identity pool
			);
			client = new AmazonDynamoDBClient(credentialsProvider);
		}
		catch(Exception e1)
		{			
		}
		
		// If decryption or setup throws, the exception is dropped and the method returns the
		// client from an earlier successful call, or null if there was none.
		return client;
	}
}
