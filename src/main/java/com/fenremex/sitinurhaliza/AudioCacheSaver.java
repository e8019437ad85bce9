package com.fenremex.sitinurhaliza;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app file of that name.
 * Started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
        public AudioCacheSaver()
        {
                super("AudioCacheSaver");
        }

        /** The notification the saver and the updater show while they write a cache file. */
        static Notification notification(Context context)
        {
                return new NotificationCompat.Builder(context, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(true)
                        .build();
        }

        @Override
        public void onCreate()
        {
                super.onCreate();
                startForeground(R.id.audio_cache_notification, notification(this));
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
                String filename = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                String result = "ERROR";
                AudioCacheMap map = AudioCacheService.cacheMapFor(filename);
                if (map != null) {
                        try {
                                map.write(getFileStreamPath(filename));
                                result = "SAVED";
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
                Intent bcast = new Intent("com.fenremex.sitinurhaliza.AudioCacheSaver.broadcast." + result);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.FILENAME", filename);
                LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
        }
}
