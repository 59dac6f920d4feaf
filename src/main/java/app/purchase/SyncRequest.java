/*
 * Carries the requested sync type from doInBackground to onPostExecute.
 */
package app.purchase;

public class SyncRequest 
{
	public SyncType type;
}
