/*
 * Acts only on SET_DOWNLOADED, on the worker thread. It takes the map registered for the named
 * cache file, or else builds one from that file if the file exists. It marks the key's entry with
 * the given path, the flag and DOWNLOADED status, writes the whole map back, and broadcasts SAVED
 * or ERROR.
 */
package com.fenremex.sitinurhaliza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map),
 * and that file is written. Started with startForegroundService, like the saver.
 */
public class AudioCacheUpdater extends IntentService
{
        public AudioCacheUpdater()
        {
                super("AudioCacheUpdater");
        }

        @Override
        public void onCreate()
        {
                super.onCreate();
                // A service started with startForegroundService must call startForeground soon
                // after starting; it reuses the saver's notification and id.
                startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
                // Any other action returns without sending a broadcast.
                if (!"com.fenremex.sitinurhaliza.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) { return; }

                String filename = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.AUDIO_CACHE_FILENAME");
                String key      = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.KEY");
                Intent bcast    = new Intent("com.fenremex.sitinurhaliza.AudioCacheUpdater.broadcast.SAVED");
                try {
                        File file = getFileStreamPath(filename);
                        // Updating the registered map keeps the in-memory cache and the file in
                        // step.
                        AudioCacheMap map = AudioCacheService.cacheMapFor(filename);
                        if (map == null) {
                                // No removal listener is set, and a missing file just means
                                // starting empty.
                                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                                if (file.exists()) { map.read(file); }
                        }
                        map.setPath(key, intent.getStringExtra("com.fenremex.sitinurhaliza.extra.PATH"));
                        map.setFlag(key, true);
                        // Status is set last, so a status listener on a registered map sees the
                        // path and flag already set.
                        map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                        map.write(file);
                        // The success broadcast echoes every extra of the request, including
                        // filename, key and path.
                        bcast.putExtras(intent);
                } catch (IOException e) {
                        e.printStackTrace();
                        // The failure broadcast carries only the key.
                        bcast.setAction("com.fenremex.sitinurhaliza.AudioCacheUpdater.broadcast.ERROR");
                        bcast.putExtra("com.fenremex.sitinurhaliza.extra.KEY", key);
                }
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
        }
}
