/*
 * Pairs a string key with a long expiry value, both public.
 */
package app.model;

public class CacheEntry {
    public String key;
    public long expiresAt;
}
