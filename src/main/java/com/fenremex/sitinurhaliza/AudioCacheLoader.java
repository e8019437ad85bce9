/*
 * Runs on the IntentService worker thread. For each request it reads the named app-private file
 * into a new map of the default size and registers that map with the cache service under the file
 * name. It then broadcasts the outcome locally.
 */
package com.fenremex.sitinurhaliza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService before it
 * reports LOADED. Every event echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
        public AudioCacheLoader()
        {
                super("AudioCacheLoader");
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
                String filename = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                String result = "LOADED";
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                if (!file.exists()) {
                        result = "FILE_NOT_FOUND";
                } else {
                        try {
                                // The map gets no removal listener, so if the file lists more
                                // entries than the default size, the evictions during the read go
                                // unreported.
                                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                                map.read(file);
                                // Reached only when the read succeeded; on an IOException nothing
                                // new is registered.
                                AudioCacheService.registerCacheMap(filename, map);
                        } catch (IOException e) {
                                e.printStackTrace();
                                result = "ERROR";
                        }
                }
                // The action ends in LOADED, FILE_NOT_FOUND or ERROR.
                Intent bcast = new Intent("com.fenremex.sitinurhaliza.AudioCacheLoader.broadcast." + result);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.FILENAME", filename);
                // Passed through without being used here; false when the request lacked it.
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.MERGE_AND_DELETE",
                               intent.getBooleanExtra("com.fenremex.sitinurhaliza.extra.MERGE_AND_DELETE", false));
                LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
        }
}
