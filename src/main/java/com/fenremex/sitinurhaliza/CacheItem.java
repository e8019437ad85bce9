package com.fenremex.sitinurhaliza;

/**
 * One entry of an AudioCacheMap: the state of one remote file and its local copy.
 */
public class CacheItem
{
        public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

        public ItemStatus status   = ItemStatus.READY;
        /** Set while the local file holds the whole download. */
        public boolean    flag;
        public String     path     = "";
        public String     tempPath = "";
        public int        progress;

        public static CacheItem empty()
        {
                return new CacheItem();
        }
}
