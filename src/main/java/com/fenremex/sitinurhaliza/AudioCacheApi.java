/*
 * Per-URI operations on the audio cache: start, cancel or delete a download, ask whether a URI is
 * tracked or cached, read its paths and item, and set its flag, progress and status. Also loads
 * and merges a cache file, picks the current file and names the cache directory.
 */
package com.fenremex.sitinurhaliza;

/**
 * What a client bound to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheApi
{
        boolean download(String uri);
        void cancelDownload(String uri);
        boolean delete(String uri);
        boolean isCached(String uri);
        boolean isTracked(String uri);
        void setFlag(String uri, boolean flag);
        String getPath(String uri);
        String getTempPath(String uri);
        CacheItem getItem(String uri);
        void setProgress(String uri, int progress);
        void setStatus(String uri, CacheItem.ItemStatus status);
        void setProgress(String uri, int progress, CacheItem.ItemStatus status);
        void loadAndMerge(String filename);
        void setCurrentFile(String filename);
        String cacheDirectory();
}
