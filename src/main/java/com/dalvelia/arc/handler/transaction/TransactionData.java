/*
 * Keeps a per-transaction cache of named objects in a HashMap that is created only on the first
 * store or on a cachedObjects() call, so reads and removes before then return null. The Sync
 * variants wrap the plain methods in methods synchronized on this instance, while the plain
 * methods take no lock.
 */
package com.dalvelia.arc.handler.transaction;

import java.util.HashMap;

public class TransactionData {
    protected HashMap<String,Object> cachedObjects;
    
    /**
     * Unlike the other accessors this one creates the map, so callers always get a live, writable
     * map backed by the cache.
     */
    public HashMap<String,Object> cachedObjects() {
    	if (cachedObjects == null) {
    	    cachedObjects = new HashMap<String,Object>(0);
        }
    	return cachedObjects;
    }
    public final void storeCachedObject (final String key, final Object obj) {
        if (cachedObjects == null) {
            cachedObjects = new HashMap<String,Object>(1);
        }
        cachedObjects.put(key, obj);
    }
    public final Object getCachedObject(final String key) {
        return getCachedObject(key, false);
    }
	public final Object getCachedObjectNN(final String key) {
        return getCachedObject(key, true);
    }
    public final Object getCachedObject(final String key, final boolean notNull) {
        Object   foundObject = null;
        if (cachedObjects != null) {
        	foundObject = cachedObjects.get(key);
        }
        // With notNull true, a missing key and a stored null value both raise
        // IllegalArgumentException.
        if (notNull && foundObject == null) {
            throw new IllegalArgumentException("No Object found for '"+key+"'");
        }
        return   foundObject;
    }
    public final Object removeCachedObject(final String key) {
        if (cachedObjects != null) {
        	return cachedObjects.remove(key);
        }
        return null;
    }
    public final synchronized void        storeCachedObjectSync  (final String key, final Object obj) {
    	storeCachedObject(key, obj);
    }
    public final synchronized Object getCachedObjectSync  (final String key) {
        return getCachedObjectSync(key, false);
    }
	public final synchronized Object getCachedObjectSync  (final String key, final boolean notNull) {
        return getCachedObject(key, notNull);
    }
	public final synchronized Object getCachedObjectSyncNN  (final String key) {
        return getCachedObject(key, true);
    }
	public final synchronized Object removeCachedObjectSync  (final String key) {
        return removeCachedObject(key);
    }

}
