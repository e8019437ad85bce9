/*
 * Receives a cache item's new status together with its key.
 */
package com.fenremex.sitinurhaliza;

public interface StatusListener
{
        void onStatusChanged(String key, CacheItem.ItemStatus status);
}
