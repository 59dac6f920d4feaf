/*
 * Empty marker type; AdLoadCallback casts its host to MainCallback to reach the activity.
 */
package app.billing;

public interface AdHost {

}
