/*
 * Runs an Android service that keeps an in-memory AudioCacheMap of remote audio URIs and their
 * local files. It switches between named cache files and drives separate loader, saver, updater
 * and downloader services through intents. Four local broadcast receivers take those services'
 * results and re-broadcast them as AudioCache events. Requests arrive either as start-command
 * actions or as AudioCacheApi calls on the bound instance. Each download marks its URI pending and
 * enters the foreground with a progress notification; the service leaves the foreground once the
 * active-download count returns to zero, and saves any changes at that point. State shared across
 * these paths includes the current, loading, saving and queued filenames, the change and save
 * timestamps, and a static filename-to-map registry that hands maps to the saver and lets them be
 * reused.
 */
package com.fenremex.sitinurhaliza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most AudioCacheApi queries delegate to the current map. Once onDestroy has set that map to null,
 * the delegating getters return false, an empty string or CacheItem.empty() instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
        // BIND to Service
        @Override
        public IBinder onBind(Intent intent) {
                // The binder is built around this service instance, so bound clients reach the
                // same map and state that start-command actions use.
                return new ServiceBinder<>(this);
        }

        @Override
        public boolean onUnbind(Intent intent) {
                // Returning true asks the platform to call onRebind, rather than onBind, when
                // clients bind again after all of them have unbound.
                return true;
        }

        /**
         * Name of the cache file whose map is in use. It is empty until setCurrentFile or
         * switchCache assigns it, and it is stamped on each download so results can be matched
         * back to it.
         */
        private String                           currentFilename = "";
        /**
         * A load held back until the running save reports back. Each saver result handler that
         * clears savingFilename loads this file and then empties it, and loadFile empties it when
         * it starts that same name.
         */
        private String                           queuedFilename  = "";
        /**
         * File whose load is in progress. loadFile will not start the same name twice, and the
         * loader receiver only reports CANCELLED, FILE_NOT_FOUND or ERROR for this name.
         */
        private String                           loadingFilename;
        /**
         * File whose save is in progress. startSaver refuses a second save of the same name, and
         * the saver receiver ignores results for any other name.
         */
        private String                           savingFilename;
        /**
         * Wall-clock milliseconds compared by hasChanges. For example, a change at 7000 after a
         * save at 6000 counts as unsaved; equal values, including both zero at start, do not.
         */
        private long                             lastChangeTime, lastSaveTime;
        /**
         * Fetched in onCreate and used both for the download progress notification and for
         * creating the channel.
         */
        private NotificationManager              notificationManager;
        private NotificationCompat.Builder       notificationBuilder;
        /**
         * Number of startForegroundNotification calls not yet matched by finishDownload.
         * finishDownload clamps it back to zero if it ever drops below.
         */
        private int                              activeDownloads;
        /**
         * URIs whose download is queued or running. The set is null rather than empty when nothing
         * is pending, and isPending treats null as "not pending".
         */
        private Set<String>                      pendingDownloads;
        private AudioCacheUpdaterReceiver        updaterReceiver;
        private AudioCacheLoaderReceiver         loaderReceiver;
        private AudioCacheSaverReceiver          saverReceiver;
        private FileDownloaderReceiver           downloaderReceiver;
        /**
         * The map reports each removed entry with its key, its path and whether the file was
         * deleted. A deleted file becomes a DELETED broadcast; a failed deletion becomes an ERROR
         * broadcast carrying the localized message.
         */
        private AudioCacheMap.EntryRemovalListener removalListener = (key, path, deleted) -> {
                if (deleted) {
                        broadcastDeleted(key, path);
                } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
        };

        /**
         * Optional extra listener. When non-null, it is called after the STATUS_CHANGE broadcast
         * for every status change coming from the current map.
         */
        private StatusListener statusListener;

        /**
         * Field initializers run in textual order, so removalListener is already assigned here.
         * internalStatusListener is declared later, which is why onCreate attaches it instead.
         */
        private AudioCacheMap cache              = new AudioCacheMap(defaultCacheSize(), removalListener);
        /**
         * Stamps the change time first so hasChanges turns true before any listener reacts. It
         * then broadcasts STATUS_CHANGE and forwards the change to the external listener.
         */
        private StatusListener internalStatusListener = (key, status) -> {

                updateChangeTime();
                broadcastStatusChanged(key, status);
                if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                }
        };

        /**
         * Static, so it outlives any single service instance within the process. It is created on
         * the first registration, and a ConcurrentHashMap is used because it rejects null keys and
         * values.
         */
        private static Map<String, AudioCacheMap> cacheMaps;

        @Override
        public void onCreate() {

                // Every step below depends on the service context having been set up by
                // super.onCreate().
                super.onCreate();
                // Must be assigned before the receivers below register and before any broadcast
                // method runs, since all of them use it.
                broadcaster = LocalBroadcastManager.getInstance(this);
                // Assigned here, before any NetworkUtils.isNetworkAvailable check that
                // startDownload or delete makes.
                NetworkUtils.context = getApplicationContext();
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Create notification channel for Oreo and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // The id "audio_cache" must match the channel id given to
                        // NotificationCompat.Builder in notificationBuilder, or notifications
                        // posted on Oreo and later have no channel.
                        NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                              getString(R.string.audio_manager_notification_channel),
                                                                              NotificationManager.IMPORTANCE_LOW);
                        // Secret visibility keeps the download notification off the lock screen;
                        // the lines after it also turn off the badge, lights and vibration.
                        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                        channel.setShowBadge(false);
                        channel.enableLights(false);
                        channel.enableVibration(false);
                        notificationManager.createNotificationChannel(channel);
                }

                // Guarantees that the listener wiring and every later call have a real map to work
                // on, rather than a missing one or the shared EMPTY sentinel.
                if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
                        cache = new AudioCacheMap(defaultCacheSize(), removalListener);
                }

                // Register to receive cache status change events
                cache.statusListener = internalStatusListener;

                // Initialise downloader event receiver if not already registered
                if (null == downloaderReceiver) {

                        // Receive these events from the downloader service:
                        IntentFilter filter = new IntentFilter("com.fenremex.sitinurhaliza.FileDownloader.broadcast.DOWNLOADED");
                        // Together with DOWNLOADED, these four actions are the only ones
                        // FileDownloaderReceiver acts on. An action left out of this filter never
                        // reaches it.
                        filter.addAction("com.fenremex.sitinurhaliza.FileDownloader.broadcast.DOWNLOADING");
                        filter.addAction("com.fenremex.sitinurhaliza.FileDownloader.broadcast.PROGRESS");
                        filter.addAction("com.fenremex.sitinurhaliza.FileDownloader.broadcast.CANCELLED");
                        filter.addAction("com.fenremex.sitinurhaliza.FileDownloader.broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);

                        // The receivers are inner classes, so they read and change this instance's
                        // fields. They are registered with LocalBroadcastManager, so only
                        // in-process broadcasts reach them.
                        downloaderReceiver = new FileDownloaderReceiver();
                        if (downloaderReceiver != null) {

                                // Register for events
                                broadcaster.registerReceiver(downloaderReceiver, filter);
                        }
                }

                // Initialise saver event receiver if not already registered
                if (null == saverReceiver) {

                        // Receive these events from the saver service:
                        IntentFilter filter = new IntentFilter("com.fenremex.sitinurhaliza.AudioCacheSaver.broadcast.SAVED");
                        // SAVED, CANCELLED and ERROR are the three outcomes
                        // AudioCacheSaverReceiver handles for a save started by startSaver.
                        filter.addAction("com.fenremex.sitinurhaliza.AudioCacheSaver.broadcast.CANCELLED");
                        filter.addAction("com.fenremex.sitinurhaliza.AudioCacheSaver.broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);

                        saverReceiver = new AudioCacheSaverReceiver();
                        if (saverReceiver != null) {
                                
                                // Register for events
                                broadcaster.registerReceiver(saverReceiver, filter);
                                // Starts with no save in progress, so the first startSaver for any
                                // name is allowed.
                                savingFilename = "";
                        }
                }

                // Initialise loader event receiver if not already registered
                if (null == loaderReceiver) {

                        // Receive these events from the loader service:
                        IntentFilter filter = new IntentFilter("com.fenremex.sitinurhaliza.AudioCacheLoader.broadcast.LOADED");
                        // FILE_NOT_FOUND is handled separately from ERROR so that a background
                        // merge load for a missing file can be recorded quietly instead of
                        // reported.
                        filter.addAction("com.fenremex.sitinurhaliza.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                        filter.addAction("com.fenremex.sitinurhaliza.AudioCacheLoader.broadcast.CANCELLED");
                        filter.addAction("com.fenremex.sitinurhaliza.AudioCacheLoader.broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);

                        loaderReceiver = new AudioCacheLoaderReceiver();
                        if (loaderReceiver != null) {

                                // Register for events
                                broadcaster.registerReceiver(loaderReceiver, filter);
                                // Starts with no load in progress, so the first loadFile call goes
                                // ahead.
                                loadingFilename = "";
                        }
                }

                // Initialise updater event receiver if not already registered
                if (null == updaterReceiver) {

                        // Receive these events from the updater service:
                        IntentFilter filter = new IntentFilter("com.fenremex.sitinurhaliza.AudioCacheUpdater.broadcast.SAVED");
                        // These results come from AudioCacheUpdater, which startUpdater launches
                        // for downloads that belong to a cache file other than the current one.
                        filter.addAction("com.fenremex.sitinurhaliza.AudioCacheUpdater.broadcast.CANCELLED");
                        filter.addAction("com.fenremex.sitinurhaliza.AudioCacheUpdater.broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);

                        updaterReceiver = new AudioCacheUpdaterReceiver();
                        // Registered last. Only its SAVED handler broadcasts DOWNLOADED; its
                        // CANCELLED and ERROR handlers only release pending downloads.
                        if (updaterReceiver != null) { broadcaster.registerReceiver(updaterReceiver, filter); }
                }
        }

        @Override
        public void onDestroy() {

                // All four receivers are dropped before saving, so the result of the save started
                // below goes to AudioCacheSaver listeners only and no longer to this instance.
                if (downloaderReceiver != null) {

                        broadcaster.unregisterReceiver(downloaderReceiver);
                        downloaderReceiver = null;
                }

                if (saverReceiver != null) {

                        broadcaster.unregisterReceiver(saverReceiver);
                        saverReceiver = null;
                        // Clearing the name first stops startSaver from refusing the final save
                        // below because a save of the same file still looks in progress.
                        savingFilename = "";
                }

                if (loaderReceiver != null) {

                        broadcaster.unregisterReceiver(loaderReceiver);
                        loaderReceiver = null;
                        // Cleared together with its receiver, since no LOADED result can arrive
                        // after this point anyway.
                        loadingFilename = "";
                }

                if (updaterReceiver != null) {

                        broadcaster.unregisterReceiver(updaterReceiver);
                        updaterReceiver = null;
                }

                // Persist cache to disk
                saveIfChanged();
                // The map stays reachable through the static cacheMaps registry, so its listeners
                // are detached to stop it calling back into a destroyed service.
                if (cache != null) {

                        // Unsubscribe listeners when destroyed
                        cache.statusListener  = null;
                        cache.removalListener = null;
                }

                // After this, the AudioCacheApi delegates fall back to their defaults, and
                // startDownload and delete return false.
                cache = null;
                super.onDestroy();
        }

        @Override
        public void onLowMemory() {
                // Only defers to the platform; no cache state is released on low memory.
                super.onLowMemory();
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
                // Only defers to the platform; removing the task does not save or stop anything
                // here.
                super.onTaskRemoved(rootIntent);
        }

        @Override
        public int onStartCommand(Intent workIntent, int flags, int startId)
        {
                // Each started intent is expected to carry an action, which is compared against
                // the AudioCache action strings below.
                String action = workIntent.getAction();
                // START needs no work beyond what onCreate already did. Every other known action
                // is dispatched below, and unknown actions are ignored.
                if (!action.equals("com.fenremex.sitinurhaliza.AudioCache.action.START"))
                {
                        if (action.equals("com.fenremex.sitinurhaliza.AudioCache.action.SAVE_CACHE"))
                        {
                                // Fall back to the current cache file
                                String filename = workIntent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                                // A missing or empty FILENAME falls back to the current file. If
                                // both are empty, startSaver receives an empty name and does
                                // nothing.
                                if (((filename == null) || (0 == filename.length())) && (currentFilename != null) && (currentFilename.length() > 0))
                                {
                                        filename = currentFilename;
                                }

                                // Optimisation
                                // Saves the cache only if there have been status changes
                                boolean onlyIfChanged = workIntent.getBooleanExtra("com.fenremex.sitinurhaliza.extra.ONLY_IF_CHANGED", false);
                                // With ONLY_IF_CHANGED absent or false, the save always starts.
                                // With it true, the save starts only when a status change is newer
                                // than the last SAVED result.
                                if (!onlyIfChanged || hasChanges()) {

                                        saveCache(filename);
                                }
                        }
                        else if (action.equals("com.fenremex.sitinurhaliza.AudioCache.action.LOAD_CACHE"))
                        {
                                String filename = workIntent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                                // Same fallback as SAVE_CACHE. loadFile then ignores an empty
                                // name, or a name that is already loading.
                                if (((filename == null) || (0 == filename.length())) && (currentFilename != null) && (currentFilename.length() > 0))
                                {
                                        filename = currentFilename;
                                }
                                // Loads through the normal path, so the LOADED handler adopts the
                                // result only if this name is still currentFilename when the
                                // result arrives.
                                loadFile(filename);
                        }
                        else if (action.equals("com.fenremex.sitinurhaliza.AudioCache.action.SET_ITEM"))
                        {
                        }
                        else if (action.equals("com.fenremex.sitinurhaliza.AudioCache.action.DOWNLOAD"))
                        {
                                String        uri            = workIntent.getStringExtra("com.fenremex.sitinurhaliza.extra.FROM_URI");
                                // OVERWRITE and AUTOPLAY default to false when absent, and a
                                // missing AUTOPLAY_INTENT arrives as null.
                                boolean       overwrite      = workIntent.getBooleanExtra("com.fenremex.sitinurhaliza.extra.OVERWRITE", false);
                                boolean       autoplay       = workIntent.getBooleanExtra("com.fenremex.sitinurhaliza.extra.AUTOPLAY", false);
                                PendingIntent autoplayIntent = workIntent.getParcelableExtra("com.fenremex.sitinurhaliza.extra.AUTOPLAY_INTENT");
                                // The boolean result is dropped; callers of this action learn the
                                // outcome from the DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE or
                                // ERROR broadcasts.
                                startDownload(uri, overwrite, autoplay, autoplayIntent);
                        }
                        else if (action.equals("com.fenremex.sitinurhaliza.AudioCache.action.DELETE"))
                        {
                                String uri = workIntent.getStringExtra("com.fenremex.sitinurhaliza.extra.FROM_URI");
                                // The result is dropped. A deletion that goes ahead reports itself
                                // through DELETED or ERROR broadcasts.
                                delete(uri);
                        }
                }
                // NOT_STICKY: if the process is killed, the service is not restarted until another
                // intent arrives.
                return START_NOT_STICKY;
        }

        /**
         * A null map removes the entry under that name instead of storing it. A null or empty name
         * is ignored, which keeps empty keys out of the registry.
         */
        public static void registerCacheMap(String filename, AudioCacheMap map)
        {
                if ((filename != null) && (filename.length() > 0))
                {
                        // The registry is created lazily, on the first registration with a usable
                        // name.
                        if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
                        if (cacheMaps != null)
                        {
                                if (map != null) {

                                        // Replaces any map already registered under this name.
                                        cacheMaps.put(filename, map);
                                }
                                else
                                {
                                        cacheMaps.remove(filename);

                                }
                        }

                }
        }

        /**
         * Returns null for a null or empty name, when nothing has been registered yet, or when no
         * map is registered under this name.
         */
        public static AudioCacheMap cacheMapFor(String filename)
        {
                AudioCacheMap cache = null;
                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                {
                        cache = cacheMaps.get(filename);
                }
                return cache;
        }

        /**
         * Records the name under the key "notfound_" followed by the filename, in the private
         * preferences file "AudioCacheService". loadAndMerge reads the same key and skips any file
         * marked here.
         */
        private static void markNotFound(Context context, String filename)
        {
                // Record that we've previously failed to find this file
                // so we don't try again when loading a cache
                if ((filename != null) && (filename.length() > 0))
                {
                        // The same preferences file name and key prefix are used in loadAndMerge,
                        // so both places must change together.
                        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                        if (prefs != null) {

                                SharedPreferences.Editor editor = prefs.edit();
                                if (editor != null) {
                                        editor.putBoolean("notfound_" + filename, true);
                                        // apply writes asynchronously, so a loadAndMerge made soon
                                        // afterwards still reads the new value from the in-memory
                                        // preferences.
                                        editor.apply();
                                }
                        }
                }
        }

        /**
         * Start saver service
         * @param filename The filename of the cache to save
         * @param cache The cache to save
         */
        private void startSaver(String filename, AudioCacheMap cache)
        {
                // Guards against a null or empty name, a missing map, or a save of the same name
                // already running. A different name is still started, replacing savingFilename, so
                // only the newest save's result is then handled.
                if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFilename)) {

                        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                        // Only the filename travels in the intent. The map itself is placed in the
                        // static registry under that name first.
                        registerCacheMap(filename, cache);
                        saverIntent.putExtra("com.fenremex.sitinurhaliza.extra.FILENAME", filename);
                        // Set before the service starts, so a quick result broadcast already
                        // matches the saving name.
                        savingFilename = filename;
                        // On Android O and later, a service started this way must call
                        // startForeground soon after it starts.
                        ContextCompat.startForegroundService(this, saverIntent);
                }
        }

        /**
         * If no map is registered for the filename, an empty one is installed (when merging, the
         * current map is kept instead), registered and a load is started. When LOADED arrives for
         * the current file, its handler calls back in here with merging enabled. Otherwise the
         * registered map becomes current. currentFilename is updated in both cases.
         */
        private void switchCache(String filename, boolean mergeCurrentIntoCached)
        {
                // A map already registered under this name, for example one adopted earlier or one
                // placed there before its load, is reused instead of loading the file again.
                AudioCacheMap cachedCache = cacheMapFor(filename);
                if (cachedCache == null) {

                        // Not loaded yet
                        if (!mergeCurrentIntoCached || (cache == null)) {
                                // A fresh map needs both listeners, because only the removal
                                // listener is passed to the constructor.
                                cache = new AudioCacheMap(defaultCacheSize(), removalListener);
                                cache.statusListener = internalStatusListener;
                        }
                        // Registered before the load, so that when LOADED arrives for this name,
                        // switchCache finds this same map and takes the else branch.
                        registerCacheMap(filename, cache);
                        // Starts the load for the file. Its result is adopted by the LOADED
                        // handler only while this name is still currentFilename.
                        loadFile(filename);
                } else {

                        // Update from cached data
                        cachedCache.removalListener = removalListener;
                        // Reattaching both listeners lets a map that was last wired to a destroyed
                        // instance report to this one.
                        cachedCache.statusListener = internalStatusListener;
                        // For example, on the first setCurrentFile("a") the current map is
                        // registered under "a". When LOADED then calls back with merging enabled,
                        // it finds that same map, so the identity check skips mergeFrom.
                        if (mergeCurrentIntoCached && (cache != null) && (cachedCache != cache)) {

                                // Merge the cache data we already have
                                cachedCache.mergeFrom(cache);
                        }
                        // Adopts the map registered under this name as the current map.
                        cache = cachedCache;
                }

                // Set in both branches, and before any load finishes, so the LOADED handler's
                // check against currentFilename matches this load.
                currentFilename = filename;
        }

        /**
         * Returns true only when the name is non-empty, differs from the current file, and has a
         * registered map. Only then are that map and its file folded away.
         */
        private boolean mergeAndDelete(String filename)
        {
                // Never merge and delete the current cache
                if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename))
                {
                        // The loader is expected to have registered the loaded map under this
                        // name. With nothing registered, the method returns false and leaves both
                        // the file and its preferences alone.
                        AudioCacheMap goner = cacheMapFor(filename);
                        // Only proceed if a cache has been loaded for this file
                        if (goner != null) {

                                // Merge the lately-loaded cache data with the cache we are 
                                // currently using
                                if (goner != null) {

                                        // The loaded map becomes current, so it needs this
                                        // instance's listeners before any status change reaches
                                        // it.
                                        goner.removalListener = removalListener;
                                        goner.statusListener = internalStatusListener;
                                        // The current map's data is merged into the loaded map,
                                        // and the loaded map then replaces the current one. The
                                        // identity check avoids merging a map into itself.
                                        if ((goner != cache) && (cache != null)) {

                                                // Merge the cache data we already have
                                                goner.mergeFrom(cache);
                                        }
                                        // Adopts the loaded map, now holding the merged data, as
                                        // the current map.
                                        cache = goner;
                                        // Update cached cache with any changes we might have made
                                        registerCacheMap(currentFilename, cache);
                                }

                                // Resolves the name inside the app's private files directory,
                                // where getFileStreamPath looks for files stored under that name.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                // Delete the cache file if it exists
                                if (file.exists()) {

                                        // The deletion result is ignored here. markNotFound below
                                        // prevents a retry either way.
                                        FileDeleteTask task = new FileDeleteTask(deleted -> {});
                                        task.execute(path);
                                }

                                // Update cache availability so we don't make
                                // another attempt to load this cache
                                markNotFound(this, filename);

                                // Remove from cache map
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {

                                        // After this, the merged map is reachable only under
                                        // currentFilename, because it was just registered there.
                                        cacheMaps.remove(filename);
                                }

                                // Return true if we deleted a cache
                                return true;
                        }                        
                }
                return false;
        }

        /**
         * Used after the last download finishes and on destroy. Both paths save to the current
         * file.
         */
        private void saveIfChanged()
        {
                // True only when a status change, a merge or an adopted load is newer than the
                // last SAVED result.
                if (hasChanges())
                {
                        // startSaver does nothing while currentFilename is empty or when a save of
                        // the same file is already running.
                        startSaver(currentFilename, cache);
                }
        }

        /**
         * Tells listeners that a request was satisfied from disk, with the local path, without any
         * download taking place.
         */
        private void broadcastAlreadyInCache(String uri, String path)
        {
                // Already cached so we can broadcast an ALREADY_IN_CACHE event
                Intent bcast = new Intent();
                bcast.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.ALREADY_IN_CACHE");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.FROM_URI",       uri);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.TO_PATH", path);
                broadcaster.sendBroadcast(bcast);
        }

        /**
         * Called from the status listener and after a load or merge is adopted, so that hasChanges
         * reports unsaved state.
         */
        private void updateChangeTime() { lastChangeTime = System.currentTimeMillis(); }
        /**
         * Set only when a SAVED result arrives for savingFilename, not when a save starts. A
         * change made while a save is running may therefore carry an earlier timestamp than this
         * value and not count as unsaved.
         */
        private void updateSaveTime() { lastSaveTime = System.currentTimeMillis(); }
        /**
         * A strict comparison, so a change and a save in the same millisecond count as saved.
         */
        private boolean hasChanges() { return lastChangeTime > lastSaveTime; }

        //// BROADCASTING ////////////////////////////////////////////////////
        LocalBroadcastManager broadcaster;

        /**
         * Hands a finished download to AudioCacheUpdater so it is recorded in the named cache file
         * rather than the current one. The call does nothing unless the filename, URI and path are
         * all non-empty.
         */
        private void startUpdater(String filename, String uri, String path, Intent workIntent)
        {
                if ((filename != null) && (!filename.isEmpty()) &&
                    (uri != null) && (!uri.isEmpty()) &&
                    (path != null) && (!path.isEmpty())) {

                        // An explicit intent that names both the SET_DOWNLOADED action and the
                        // updater class.
                        Intent intent = new Intent("com.fenremex.sitinurhaliza.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheUpdater.class);
                        // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied first. The three putExtra calls after this then override any
                        // extras with the same keys.
                        if (workIntent != null)
                        {
                                // Pass through any additional info
                                // for use in further processing
                                intent.putExtras(workIntent.getExtras());
                        }
                        intent.putExtra("com.fenremex.sitinurhaliza.extra.AUDIO_CACHE_FILENAME", filename);
                        intent.putExtra("com.fenremex.sitinurhaliza.extra.KEY", uri);
                        intent.putExtra("com.fenremex.sitinurhaliza.extra.PATH", path);
                        // A foreground start, so the updater itself must enter the foreground on
                        // Android O and later.
                        ContextCompat.startForegroundService(this, intent);
                }
        }

        /**
         * Receives results for downloads recorded through startUpdater. Only SAVED broadcasts
         * DOWNLOADED; CANCELLED and ERROR only release a pending download.
         */
        public class AudioCacheUpdaterReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();
                        //////////////////
                        //// SAVED //////
                        ////////////////
                        if ("com.fenremex.sitinurhaliza.AudioCacheUpdater.broadcast.SAVED".equals(action))
                        {
                                // The KEY extra carries the URI, matching the key startUpdater put
                                // in.
                                String uri  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.KEY");
                                if ((uri != null) && (uri.length() > 0))
                                {
                                        // Broadcast Downloader completion event to
                                        // any listeners
                                        String path = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.PATH");
                                        // AUTOPLAY and AUTOPLAY_INTENT here are the downloader's
                                        // extras, forwarded by startUpdater.
                                        boolean startPlayback = intent.getBooleanExtra("com.fenremex.sitinurhaliza.extra.AUTOPLAY", false);
                                        if (startPlayback) {

                                                // Start autoplay on completed download
                                                PendingIntent playIntent = intent.getParcelableExtra("com.fenremex.sitinurhaliza.extra.AUTOPLAY_INTENT");
                                                if (playIntent != null) {

                                                        try {

                                                                // Fires the caller-supplied intent. If it has been
                                                                // cancelled, the exception is swallowed and no error
                                                                // is broadcast.
                                                                playIntent.send();
                                                        } catch (PendingIntent.CanceledException e) {

                                                                // Failed
                                                        }
                                                }
                                        }
                                        // A pending URI also releases its foreground count through
                                        // finishDownload. A URI that is not pending is only
                                        // announced.
                                        if (isPending(uri))
                                        {
                                                removePending(uri);
                                                broadcastDownloaded(uri, path);
                                                finishDownload();
                                        }
                                        else
                                        {
                                                broadcastDownloaded(uri, path);
                                        }
                                }

                        }
                        ///////////////////
                        //// CANCELLED ///
                        /////////////////
                        else if ("com.fenremex.sitinurhaliza.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                        {
                                String uri  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.KEY");
                                if ((uri != null) && (uri.length() > 0))
                                {
                                        // Only a URI this instance still holds as pending affects
                                        // the foreground count; any other URI is ignored.
                                        if (isPending(uri))
                                        {
                                                removePending(uri);
                                                finishDownload();
                                        }
                                }
                        }
                        ///////////////
                        //// ERROR ///
                        /////////////
                        else if ("com.fenremex.sitinurhaliza.AudioCacheUpdater.broadcast.ERROR".equals(action))
                        {
                                String uri  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.KEY");
                                if ((uri != null) && (uri.length() > 0))
                                {
                                        // The updater's error is not re-broadcast; it only
                                        // releases the pending download and its foreground count.
                                        if (isPending(uri))
                                        {
                                                removePending(uri);
                                                finishDownload();
                                        }
                                }
                        }
                }
        }

        /**
         * Sent for every status change on the current map, through internalStatusListener.
         */
        private void broadcastStatusChanged(String uri, CacheItem.ItemStatus status)
        {
                Intent intent = new Intent();
                intent.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status travels as its enum constant name, so receivers can rebuild it with
                // ItemStatus.valueOf. A null status would throw here.
                intent.putExtra("com.fenremex.sitinurhaliza.extra.STATUS",         status.name());
                intent.putExtra("com.fenremex.sitinurhaliza.extra.FILE", uri);
                broadcaster.sendBroadcast(intent);
        }

        /**
         * BroadcastReceiver to listen for results from a FileDownloader service
         */
        public class FileDownloaderReceiver extends BroadcastReceiver
        {
                /**
                 * Handles every FileDownloader result. Results for the current cache file, or for
                 * URIs the current map tracks, update that map; DOWNLOADED results for other files
                 * are also forwarded to the updater.
                 */
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();
                        // Used only by DOWNLOADED, to remember pending state before removePending
                        // clears it.
                        boolean pending = false;
                        // The cache file the download was started for. startDownload and
                        // cancelDownload stamp it with currentFilename.
                        String filename = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.AUDIO_CACHE_FILENAME");
                        // False when the extra is missing, or when the current file has changed
                        // since the download started.
                        boolean isCurrentCache = (filename != null) && filename.equals(currentFilename);
                        //////////////////////
                        //// DOWNLOADING ////
                        ////////////////////
                        if ("com.fenremex.sitinurhaliza.FileDownloader.broadcast.DOWNLOADING".equals(action))
                        {
                                String uri  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FROM_URI");
                                // Accepted when the download belongs to the current file, or when
                                // the current map already tracks the URI under any file.
                                if ((uri != null) && (uri.length() > 0) &&
                                    (isCurrentCache || cache.isTracked(uri)))
                                {
                                        String path = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.TO_PATH");
                                        cache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
                                        // Adding a URI that is already pending changes nothing,
                                        // because pendingDownloads is a set.
                                        addPending(uri);

                                        Intent bcast = new Intent();
                                        bcast.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.DOWNLOADING");
                                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        bcast.putExtra("com.fenremex.sitinurhaliza.extra.FROM_URI", uri);
                                        bcast.putExtra("com.fenremex.sitinurhaliza.extra.TO_PATH", path);
                                        broadcaster.sendBroadcast(bcast);
                                }
                        }
                        //////////////////////
                        //// DOWNLOADED /////
                        ///////////////////
                        if ("com.fenremex.sitinurhaliza.FileDownloader.broadcast.DOWNLOADED".equals(action))
                        {
                                String uri  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FROM_URI");
                                if ((uri != null) && (uri.length() > 0)) {

                                        // Map updates and the DOWNLOADED broadcast happen only for
                                        // the current file or a tracked URI. The updater step
                                        // below runs separately.
                                        if (isCurrentCache || cache.isTracked(uri)) {

                                                // Broadcast Downloader completion event to
                                                // any listeners

                                                String path = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.TO_PATH");
                                                // Sets the item's flag. delete clears it again once
                                                // the file is gone.
                                                cache.setFlag(uri, true);
                                                cache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
                                                boolean startPlayback = intent.getBooleanExtra("com.fenremex.sitinurhaliza.extra.AUTOPLAY", false);
                                                if (startPlayback) {

                                                        // Start autoplay on completed download
                                                        PendingIntent playIntent = intent.getParcelableExtra("com.fenremex.sitinurhaliza.extra.AUTOPLAY_INTENT");
                                                        if (playIntent != null) {

                                                                try {

                                                                        playIntent.send();
                                                                } catch (PendingIntent.CanceledException e) {
                                                                        // Failed
                                                                }
                                                        }
                                                }
                                                // Read before removePending, because that call would
                                                // make isPending false. For the current file,
                                                // finishDownload runs even if the URI was not
                                                // pending; the counter then clamps at zero.
                                                if (isCurrentCache || isPending(uri)) {

                                                        pending = true;
                                                }
                                                removePending(uri);
                                                // Broadcast for every accepted result, whether or
                                                // not it was pending.
                                                broadcastDownloaded(uri, path);
                                                if (pending) { finishDownload(); }
                                        }
                                        // A download for another file is recorded there through
                                        // the updater. When that file's URI is also tracked here,
                                        // both the local update above and the updater run.
                                        if (!isCurrentCache) {

                                                // Update the cache
                                                String path = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.TO_PATH");
                                                startUpdater(filename, uri, path, intent);
                                        }
                                }
                        }
                        //////////////////////
                        //// PROGRESS ///////
                        ////////////////////
                        else if ("com.fenremex.sitinurhaliza.FileDownloader.broadcast.PROGRESS".equals(action)) {

                                String uri  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FROM_URI");
                                if ((uri != null) && (uri.length() > 0)) {

                                        if (isCurrentCache || cache.isTracked(uri)) {

                                                // Both byte counts default to 0 when the downloader
                                                // leaves them out.
                                                long progress = intent.getLongExtra("com.fenremex.sitinurhaliza.extra.PROGRESS_BYTES", 0);
                                                long total = intent.getLongExtra("com.fenremex.sitinurhaliza.extra.TOTAL_BYTES", 0);

                                                String path = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.TO_PATH");
                                                String downloadName = "";
                                                if (path != null) {

                                                        // For example, "/data/files/audio/song.mp3" shows as
                                                        // "song.mp3".
                                                        downloadName = fileNameOf(path);
                                                }

                                                // Reuses the shared builder, so only the text and
                                                // progress change between updates.
                                                Notification notification = notificationBuilder()
                                                        .setContentText(downloadName)
                                                        .setProgress((int) total, (int) progress, false)
                                                        .build();
                                                // Uses the same id as startForeground, so the
                                                // foreground notification is updated in place rather
                                                // than duplicated.
                                                notificationManager.notify(R.id.audio_download_notification, notification);
                                        }
                                }
                        }
                        ///////////////////
                        //// CANCELLED ///
                        /////////////////
                        else if ("com.fenremex.sitinurhaliza.FileDownloader.broadcast.CANCELLED".equals(action)) {

                                String uri  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FROM_URI");
                                if ((uri != null) && (uri.length() > 0)) {

                                        if (isCurrentCache || cache.isTracked(uri)) {

                                                // The CANCELLED status goes to the map, whose
                                                // listener broadcasts STATUS_CHANGE; no separate
                                                // CANCELLED broadcast is sent.
                                                cache.setStatus(uri, CacheItem.ItemStatus.CANCELLED);
                                                // Releases the foreground count for the current
                                                // file's downloads, or for any pending URI.
                                                if (isCurrentCache || isPending(uri)) {

                                                        removePending(uri);
                                                        finishDownload();
                                                }
                                        }
                                }
                        }
                        ///////////////
                        //// ERROR ///
                        /////////////
                        else if ("com.fenremex.sitinurhaliza.FileDownloader.broadcast.ERROR".equals(action)) {

                                String uri  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FROM_URI");
                                if ((uri != null) && (uri.length() > 0)) {

                                        if (isCurrentCache || cache.isTracked(uri)) {

                                                cache.setStatus(uri, CacheItem.ItemStatus.ERROR);
                                                String message = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.ERROR_MESSAGE");
                                                // A non-empty downloader message is forwarded with
                                                // the URI. Otherwise a generic ERROR with an empty
                                                // FILE extra is sent.
                                                if ((message != null) && (0 < message.length())) {
                                                        broadcastErrorMessage(uri, message);
                                                }
                                                else                                             { broadcastError(); }

                                                // The same release rule as CANCELLED.
                                                if (isCurrentCache || isPending(uri)) {

                                                        removePending(uri);
                                                        finishDownload();
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * Handles AudioCacheLoader results. Results for loads started through loadAndMerge carry
         * MERGE_AND_DELETE and are folded into the current map; other results are matched against
         * currentFilename or loadingFilename.
         */
        public class AudioCacheLoaderReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();

                        ///////////////
                        //// LOADED ///
                        /////////////
                        if ("com.fenremex.sitinurhaliza.AudioCacheLoader.broadcast.LOADED".equals(action))
                        {
                                // LOADED is acted on only when it names a file. Its
                                // MERGE_AND_DELETE extra then picks the branch below.
                                String filename  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                                if ((filename != null) && (filename.length() > 0))
                                {
                                        // Present only on loads started by loadAndMerge.
                                        if (intent.getBooleanExtra("com.fenremex.sitinurhaliza.extra.MERGE_AND_DELETE", false)) {

                                                // Merge the loaded cache into the currently loaded one
                                                // then delete it
                                                if (mergeAndDelete(filename)) {

                                                        // The merged data has not been written to the
                                                        // current file yet, so it is marked as a change for
                                                        // the next save.
                                                        updateChangeTime();

                                                        broadcastLoaded(filename);
                                                }
                                        } else {

                                                // Only a load of the current file is adopted. A late
                                                // LOADED for a file that has since been switched
                                                // away from is ignored here.
                                                if (filename.equals(currentFilename)) {

                                                        // Use the loaded file as the new cache
                                                        switchCache(filename, true);

                                                        // Remove if this file was awaiting load
                                                        if (filename.equals(queuedFilename)) {

                                                                // The queued load has now been satisfied by this
                                                                // result, so there is no reason to start it again
                                                                // after the next save.
                                                                queuedFilename = "";
                                                        }

                                                        // Adopting a loaded map counts as a change, so
                                                        // hasChanges is true until the next SAVED.
                                                        updateChangeTime();

                                                        broadcastLoaded(filename);

                                                        // Cleared last, after adoption, so loadFile can load
                                                        // this name again later.
                                                        loadingFilename = "";
                                                }
                                        }
                                }
                        }
                        ///////////////////
                        //// CANCELLED ///
                        /////////////////
                        else if ("com.fenremex.sitinurhaliza.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                        {
                                String filename = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                                // Only a cancel of the file loadFile started is reported. A
                                // cancelled merge load does not use loadingFilename, so it is not
                                // reported here.
                                if ((filename != null) && filename.equals(loadingFilename))
                                {
                                        broadcastCancelled(filename);
                                        loadingFilename = "";
                                }
                        }
                        ///////////////////////
                        //// FILE_NOT_FOUND ///
                        /////////////////////
                        else if ("com.fenremex.sitinurhaliza.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                        {
                                // The name is passed to markNotFound without its own check,
                                // because markNotFound ignores null or empty names.
                                String filename = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                                // If this is the result of a background load (MERGE_AND_DELETE),
                                // then a FILE_NOT_FOUND event is not an error so we need only record
                                // that we have previously failed to find this file so we don't try again
                                if (intent.getBooleanExtra("com.fenremex.sitinurhaliza.extra.MERGE_AND_DELETE", false)) {

                                        // Update cache availability so we don't make
                                        // another attempt to load this cache
                                        markNotFound(AudioCacheService.this, filename);
                                } else {
                                        // A missing file for a regular load is reported as a
                                        // generic ERROR.
                                        if ((filename != null) && filename.equals(loadingFilename))
                                        {
                                                // A generic ERROR with an empty FILE extra; the
                                                // missing file's name does not go into this
                                                // broadcast.
                                                broadcastError();
                                                loadingFilename = "";
                                        }
                                }
                        }
                        ///////////////
                        //// ERROR ///
                        /////////////
                        else if ("com.fenremex.sitinurhaliza.AudioCacheLoader.broadcast.ERROR".equals(action))
                        {
                                String filename = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                                // Errors from merge loads are silent and leave the preferences
                                // unmarked, so loadAndMerge may try that file again.
                                if (!intent.getBooleanExtra("com.fenremex.sitinurhaliza.extra.MERGE_AND_DELETE", false)) {

                                        // Only the file loadFile started clears loadingFilename
                                        // and sends the generic error.
                                        if ((filename != null) && filename.equals(loadingFilename))
                                        {
                                                broadcastError();
                                                loadingFilename = "";
                                        }
                                }
                        }
                }
        }

        /**
         * Handles AudioCacheSaver results for savingFilename only. Each outcome clears the saving
         * name and then starts any queued load.
         */
        public class AudioCacheSaverReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();

                        ///////////////
                        //// SAVED ///
                        /////////////
                        if ("com.fenremex.sitinurhaliza.AudioCacheSaver.broadcast.SAVED".equals(action))
                        {
                                String filename  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                                // A result for a name other than the latest saving one is ignored,
                                // along with its save time.
                                if ((filename != null) && filename.equals(savingFilename))
                                {
                                        // Broadcast completion event to
                                        // any listeners

                                        updateSaveTime();
                                        
                                        // Announced after updateSaveTime, so a listener that
                                        // checks for changes sees the state as saved.
                                        Intent bcast = new Intent();
                                        bcast.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.SAVED");
                                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        bcast.putExtra("com.fenremex.sitinurhaliza.extra.FILENAME", filename);
                                        broadcaster.sendBroadcast(bcast);

                                        // Cleared so that a later startSaver for the same name is
                                        // not refused.
                                        savingFilename = "";
                                        if ((queuedFilename != null) && (queuedFilename.length() > 0))
                                        {
                                                // The queued load starts only after the save has
                                                // finished.
                                                loadFile(queuedFilename);
                                                // loadFile clears the queue only when it actually
                                                // starts a load. If that name is already loading,
                                                // this line is what empties the queue.
                                                queuedFilename = "";
                                        }
                                }
                        }
                        ///////////////////
                        //// CANCELLED ///
                        /////////////////
                        else if ("com.fenremex.sitinurhaliza.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                        {
                                String filename  = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                                if ((filename != null) && filename.equals(savingFilename))
                                {
                                        // Reuses the AudioCache CANCELLED broadcast that cancelled
                                        // loads also send, told apart only by FILENAME.
                                        broadcastCancelled(filename);
                                        savingFilename = "";
                                        if ((queuedFilename != null) && (queuedFilename.length() > 0))
                                        {
                                                loadFile(queuedFilename);
                                                queuedFilename = "";
                                        }
                                }
                        }
                        ///////////////
                        //// ERROR ///
                        /////////////
                        else if ("com.fenremex.sitinurhaliza.AudioCacheSaver.broadcast.ERROR".equals(action))
                        {
                                String filename = intent.getStringExtra("com.fenremex.sitinurhaliza.extra.FILENAME");
                                if ((filename != null) && filename.equals(savingFilename))
                                {
                                        // A generic ERROR; savingFilename is still cleared, so the
                                        // next save of that file can start.
                                        broadcastError();
                                        savingFilename = "";
                                        if ((queuedFilename != null) && (queuedFilename.length() > 0)) {

                                                loadFile(queuedFilename);
                                                queuedFilename = "";
                                        }
                                }
                        }
                }
        }

        /**
         * Package-private, so other code in this package can start a load of the current file.
         */
        final void loadFile(String filename)
        {
                // Only attempt to load a non-zero length filename
                // that isn't already loading
                if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename))
                {
                        // Started with startService, unlike the saver and updater, which are
                        // started as foreground services.
                        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                        loaderIntent.putExtra("com.fenremex.sitinurhaliza.extra.FILENAME", filename);
                        // Set before the load starts, so a result that arrives quickly already
                        // matches loadingFilename.
                        loadingFilename = filename;
                        startService(loaderIntent);
                        // Starting the queued file here satisfies the queue, so the saver receiver
                        // does not load it a second time.
                        if (filename.equals(queuedFilename)) {

                                queuedFilename = "";
                        }
                }
        }

        /**
         * Always saves the current map, whichever filename is given. setCurrentFile relies on this
         * to save the old map under the old name before switching.
         */
        private void saveCache(String filename) {

                startSaver(filename, cache);
        }

        /**
         * Example: "dir/a.mp3" becomes "a.mp3", "C:\\x\\b.ogg" becomes "b.ogg", "c.wav" stays as
         * it is, and null becomes "".
         */
        private static String fileNameOf(String path)
        {
                String filename = path;
                if (filename != null) {

                        // Forward slashes take priority; a backslash is looked for only when no
                        // slash is present.
                        int i = filename.lastIndexOf('/');
                        if (i < 0) {

                                i = filename.lastIndexOf('\\');
                        }
                        if (i >= 0) {

                                // A trailing separator leaves an empty name; for example, "dir/"
                                // gives "".
                                filename = filename.substring(i + 1);
                        }
                } else {

                        filename = "";
                }
                return filename;
        }

        /**
         * Removing an absent URI is harmless.
         */
        private void removePending(String uri)
        {
                if (pendingDownloads != null)
                {
                        pendingDownloads.remove(uri);
                        // The set is reset to null when empty, keeping the "nothing pending" state
                        // the same as before the first addPending.
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                }
        }

        private void addPending(String uri)
        {
                // Created on the first add. ArraySet keeps the usually small number of pending
                // URIs compact.
                if (pendingDownloads == null) { pendingDownloads = new ArraySet<>(); }
                pendingDownloads.add(uri);
        }

        final boolean isPending(String uri)
        {
                // A null URI or a null set both mean "not pending".
                return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
        }

        /////////////////////////////////////////////////
        //// Download Notifications ////////////////////
        ////////////////////////////////////////////////
        private NotificationCompat.Builder notificationBuilder()
        {
                // Built once and reused for the service's lifetime. Each caller overwrites only
                // the fields it needs, such as content text or progress.
                if (notificationBuilder == null)
                {
                        // The "audio_cache" channel id must match the channel created in onCreate.
                        // Ongoing and alert-once stop the user from dismissing the notification
                        // and stop each update from sounding again.
                        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                .setContentTitle(getString(R.string.status_downloading))
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
                }
                return notificationBuilder;
        }

        private void startForegroundNotification(Notification notification)
        {
                // Every startDownload that passes the pending check increments the count here, and
                // finishDownload decrements it.
                ++activeDownloads;
                // Calling startForeground again with the same id replaces the notification instead
                // of adding a second one.
                startForeground(R.id.audio_download_notification, notification);
        }

        static int defaultCacheSize() {
                // The size argument handed to every AudioCacheMap this service creates.
                return 1024;
        }

        /**
         * Example: with two downloads the count is 2; the first finish leaves 1 and stays in the
         * foreground, and the second reaches 0, saves and stops. A surplus finish from -1 is
         * clamped back to 0 and repeats the save check.
         */
        private void finishDownload()
        {
                --activeDownloads;
                if (activeDownloads <= 0)
                {
                        activeDownloads = 0;
                        // Saves before leaving the foreground, so the completed downloads'
                        // statuses are written to the current file.
                        saveIfChanged();
                        // Passing true also removes the progress notification.
                        stopForeground(true);
                }
        }

        /**
         * Returns true when a download was started, when the URI was already pending, or when a
         * cached file already exists. Returns false for an empty URI, for no map, and for no
         * network with nothing usable cached. A pending URI returns before the foreground count is
         * touched; any other request that queues no download gives its count back.
         */
        public final boolean startDownload(String uri, boolean overwriteCache, boolean startPlayback, PendingIntent playIntent)
        {
                // True when a download was queued, or when an existing file satisfied the request.
                boolean startedDownload = false;
                // Returns before startForegroundNotification, so a duplicate request does not
                // unbalance activeDownloads.
                if (isPending(uri)) {

                        // Already downloading
                        return true;
                }

                // Clears the previous download's name. The progress set by the last PROGRESS
                // update stays on the builder.
                Notification notification = notificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground is entered before the cache and network checks; a request that queues
                // no download leaves it again at the end.
                startForegroundNotification(notification);

                // With no map or no URI, the method falls through to the finishDownload below,
                // which gives back the count just taken.
                if ((cache != null) && (uri != null) && uri.length() > 0) {

                        // Tell cache we want to download this
                        boolean cancel = false;
                        // With overwrite set, the cache check is skipped and the file is
                        // downloaded again.
                        if (!overwriteCache && cache.isCached(uri)) {

                                // URI is already in cache
                                String path = cache.getPath(uri);
                                // The map saying an item is cached is not enough; the file must
                                // still exist on disk.
                                File cached = new File(path);
                                // When the file is gone, the request continues to a new download
                                // if a network is available.
                                if (cached.exists()) {

                                        // Already in cache so no download necessary
                                        cache.setStatus(uri, CacheItem.ItemStatus.READY);

                                        broadcastAlreadyInCache(uri, path);
                                        // A cache hit counts as success even though nothing was
                                        // downloaded.
                                        startedDownload = true;
                                        cancel = true; // Prevent a download
                                }
                        }

                        // With no network and no usable cached file, nothing is queued and the
                        // method returns false.
                        if (!cancel && NetworkUtils.isNetworkAvailable()) {

                                // We have network connection so attempt download
                                cache.setStatus(uri, CacheItem.ItemStatus.QUEUED);
                                // The result of mkdirs is ignored; an existing directory is also
                                // fine here.
                                File dir = new File(cache.getDirectory());
                                dir.mkdirs(); // Make sure it exists

                                // Prepare temp path for download
                                String temp = cache.makeTempPath(uri);
                                // The temp path is stored on the item, while the downloader is
                                // given the final path in TO_PATH.
                                cache.setTempPath(uri, temp);

                                Intent workIntent = new Intent(this, FileDownloader.class);
                                workIntent.putExtra("com.fenremex.sitinurhaliza.extra.FROM_URI", uri);
                                // TO_PATH is the final cached path, the same one DOWNLOADED
                                // broadcasts and ALREADY_IN_CACHE report.
                                workIntent.putExtra("com.fenremex.sitinurhaliza.extra.TO_PATH",       cache.getPath(uri));
                                // Asks the server for audio of any subtype.
                                workIntent.putExtra("com.fenremex.sitinurhaliza.extra.ACCEPT_HEADER", "audio/*");
                                workIntent.putExtra("com.fenremex.sitinurhaliza.extra.AUTOPLAY", startPlayback);
                                // Stamped with the current file so the receiver can tell whether
                                // the result still belongs to the map in use, or must go through
                                // the updater.
                                workIntent.putExtra("com.fenremex.sitinurhaliza.extra.AUDIO_CACHE_FILENAME", currentFilename);
                                // Sent along with the request; the same extra is also set on
                                // cancel requests.
                                workIntent.putExtra("com.fenremex.sitinurhaliza.extra.TIMESTAMP", System.currentTimeMillis());
                                if (playIntent != null) {

                                        workIntent.putExtra("com.fenremex.sitinurhaliza.extra.AUTOPLAY_INTENT", playIntent);
                                }
                                workIntent.putExtra("com.fenremex.sitinurhaliza.extra.OVERWRITE", overwriteCache);
                                // Set headers not acceptable - fail if the MIME type is 'text/html'
                                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                                // An HTML reply, such as an error page, is given to the downloader
                                // as an unacceptable type.
                                unacceptableMimeTypes.add("text/html");
                                workIntent.putStringArrayListExtra("com.fenremex.sitinurhaliza.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                                // Started as a plain service, not a foreground one; this service's
                                // own foreground notification covers the download.
                                startService(workIntent);
                                // Added after the start. A queued download keeps its foreground
                                // count until a DOWNLOADED, CANCELLED or ERROR result calls
                                // finishDownload.
                                addPending(uri);
                                startedDownload = true;
                        }
                }
                // Any request that queued nothing gives its count back here, including cache hits
                // that return true.
                if (!isPending(uri)) { finishDownload(); }
                return startedDownload;
        }
		
/*
 * ----------------------------------------------------------------------
 * final members
 * ----------------------------------------------------------------------
 */

        @Override
        public final boolean download(String uri) {
                // Downloads without overwrite, autoplay or a play intent.
                return startDownload(uri, false, false, null);
        }

        @Override
        public final void cancelDownload(String uri) {
            // Does nothing when there is no map or the URI is empty.
            if ((cache != null) && (uri != null) && (uri.length() > 0)) {

                CacheItem.ItemStatus status = cache.getStatus(uri);
                // Only queued or running downloads are cancelled. The downloader's CANCELLED
                // result then sets the status and releases the pending count.
                if ((status == CacheItem.ItemStatus.QUEUED) || (status == CacheItem.ItemStatus.DOWNLOADING)) {

                    // Cancel in-progress downloads
                    Intent intent = new Intent("com.fenremex.sitinurhaliza.FileDownloader.action.CANCEL",
                                               null,
                                               getApplicationContext(),
                                               FileDownloader.class);
                    intent.putExtra("com.fenremex.sitinurhaliza.extra.FROM_URI", uri);
                    intent.putExtra("com.fenremex.sitinurhaliza.extra.TIMESTAMP", System.currentTimeMillis());
                    // Carries the current file, so the CANCELLED result is matched as belonging to
                    // the current map.
                    intent.putExtra("com.fenremex.sitinurhaliza.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }

        @Override
        public final boolean delete(String uri) {

                // The deletion result is decided without waiting for the file to actually be
                // deleted.
                boolean deleted = false;
                // Returns false with no map, with an empty URI, without a network, or when the URI
                // is not cached.
                if ((cache != null) && (uri != null) && (uri.length() > 0)) {

                        // Only attempt deletion if we are connected to the network
                        if (NetworkUtils.isNetworkAvailable()) {

                                // Only items the map reports as cached are deleted.
                                if (cache.isCached(uri)) {

                                        final String path  = cache.getPath(uri);
                                        if ((path != null) && (path.length() > 0)) {

                                                File file = new File(path);
                                                if (file.exists()) {

                                                        // Runs once the deletion task reports back. Only
                                                        // then is the item cleared and DELETED or ERROR
                                                        // broadcast.
                                                        FileDeleteTask task = new FileDeleteTask(isSuccess -> {
                                                                if (isSuccess) {

                                                                        // On file deletion, update cache
                                                                        cache.setFlag(uri, false);
                                                                        // READY with the flag cleared marks the item as
                                                                        // known but no longer stored on disk.
                                                                        cache.setStatus(uri, CacheItem.ItemStatus.READY);
                                                                        broadcastDeleted(uri, path);
                                                                } else {

                                                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                                                }
                                                        });
                                                        // The path is handed to the task, which performs the
                                                        // deletion.
                                                        task.execute(path);
                                                } else {

                                                        // File doesn't exist: Just update cache
                                                        cache.setFlag(uri, false);
                                                        // A file already missing from disk is cleared from
                                                        // the map straight away, and no DELETED broadcast is
                                                        // sent.
                                                        cache.setStatus(uri, CacheItem.ItemStatus.READY);
                                                }
                                        }

                                        // True as soon as the URI is cached, even when its path is
                                        // empty and nothing is changed.
                                        deleted = true;
                                }
                        }
                }
                return deleted;
        }

        @Override
        public final boolean isCached(String uri) {

                boolean cached = false;
                if (cache != null) {

                        // Delegates to the map, which decides how a null or unknown URI is
                        // treated.
                        cached = cache.isCached(uri);
                }
                return cached;
        }

        @Override
        public final boolean isTracked(String uri) {

                boolean tracked = false;
                if (cache != null) {

                        // The same check FileDownloaderReceiver uses to accept results from other
                        // cache files.
                        tracked = cache.isTracked(uri);
                }
                return tracked;
        }

        @Override
        public final void setFlag(String uri, boolean flag) {

                if (cache != null) {

                        // The same flag that DOWNLOADED sets and delete clears.
                        cache.setFlag(uri, flag);
                }
        }

        @Override
        public final String getPath(String uri) {

                String path = "";
                if (cache != null) {

                        // The map's path for the URI; the empty default applies only when no map
                        // exists.
                        path = cache.getPath(uri);
                }
                return path;
        }

        @Override
	public final String getTempPath(String uri) {

                String path = "";
                if (cache != null) {

                        // The temp path that startDownload recorded through setTempPath.
                        path = cache.getTempPath(uri);
                }
                return path;
        }

        @Override
        public final CacheItem getItem(String uri) {

                // An empty item stands in when no map exists, so this delegate does not return
                // null for that case.
                CacheItem item = (cache != null) ? cache.getItem(uri) : CacheItem.empty();
                return item;
        }

        @Override
        public final void setProgress(String uri, int progress) {

                if (cache != null) {

                        cache.setProgress(uri, progress);
                }
        }

        @Override
        public final void setStatus(String uri, CacheItem.ItemStatus status) {

                if (cache != null) {

                        // Status set through the current map, to which onCreate and switchCache
                        // attach internalStatusListener.
                        cache.setStatus(uri, status);
                }
        }

        @Override
        /**
         * @param uri Key for item in cache to set
         * @param progress Download progress to set
         * @param status Status of progress
         */
        public final void setProgress(String uri, int progress, CacheItem.ItemStatus status) {

                if (cache != null) {

                        // The three-argument form sets progress and status in one map call.
                        cache.setProgress(uri, progress, status);
                }
        }

        @Override
        public final void loadAndMerge(String filename) {

                // Loads the cache for the given filename, merges any information
                // it has for files it knows about and we don't, then deletes
                // it

                // Only load if filename has positive length
                if (filename.length() > 0)
                {
                        // Skip caches previously found to be missing
                        boolean notFound = false;
                        // Always true at this point, because the enclosing check already requires
                        // a positive length.
                        if (filename.length() > 0) {
                                // Reads the marker that markNotFound writes, so a file already
                                // found missing is not looked for again.
                                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                                if (prefs != null) {
                                        // Absent keys read as false, so files that have never been
                                        // tried are loaded.
                                        notFound = prefs.getBoolean("notfound_" + filename, false);
                                }
                        }
                        // Don't seek or merge the cache we're currently using
                        if (!notFound && !(filename.equals(currentFilename))) {
                                // Loaded without touching loadingFilename, so it neither blocks
                                // nor is blocked by a regular load of the current file.
                                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                                loaderIntent.putExtra("com.fenremex.sitinurhaliza.extra.FILENAME", filename);
                                // This flag routes the LOADED result through mergeAndDelete, which
                                // then deletes the file and marks it not found.
                                loaderIntent.putExtra("com.fenremex.sitinurhaliza.extra.MERGE_AND_DELETE", true);
                                startService(loaderIntent);
                                // The cache service will then reconcile the contents of any
                                // cache as it broadcasts a LOADED signal
                        }
                }
        }
        
        /**
         * The filename must be non-null, and an empty name does nothing. An unchanged name returns
         * early when a map exists.
         */
        @Override
        public final void setCurrentFile(String filename)
        {
                // Only load if filename has positive length
                if (filename.length() > 0)
                {
                        // Without a map, as after onDestroy, the call goes straight to switchCache
                        // with merging off, which builds a fresh map.
                        if (this.cache != null)
                        {
                                // Don't change file if we haven't really changed
                                if (filename.equals(this.currentFilename)) { return; }

                                // Example: switching from "a" to "b" registers and saves "a"'s
                                // map, then switchCache("b", false) reuses "b"'s registered map or
                                // starts its load with a fresh one.
                                if ((this.currentFilename != null) && (this.currentFilename.length() > 0)) {

                                        // Update cached cache with any changes we might have made
                                        registerCacheMap(this.currentFilename, this.cache);

                                        // Save unsaved changes to old file
                                        saveCache(this.currentFilename);
                                } else {
                                        // Merge the cache data we already have
                                        // if we haven't yet switched our cache
                                        switchCache(filename, true);
                                        // The first file adopts the in-memory map, together with
                                        // any entries gathered before a file was chosen.
                                        return;
                                }
                        }
                        // Reached when switching away from a named file, or when no map exists at
                        // all.
                        switchCache(filename, false);
                }
        }

        @Override
        public final String cacheDirectory() {

                // Absolute path to cache directory
                return (cache != null) ? cache.getDirectory() : "";
        }

        /** Broadcast that a file has been downloaded
         * 
         * @param uri The URI of the remote file
         * @param path The path of the cached file
         */

        final void broadcastDownloaded(String uri, String path)
        {
                // Now cached so we can broadcast a DOWNLOADED event
                Intent bcast = new Intent();
                // Sent for the current file's downloads and for updater SAVED results, with the
                // local path.
                bcast.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.DOWNLOADED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.FROM_URI",       uri);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.TO_PATH", path);
                broadcaster.sendBroadcast(bcast);
        }

        final void broadcastDeleted(String uri, String localPath)
        {
                // Now deleted so we can broadcast a DELETED event
                Intent bcast = new Intent();
                // Sent for deletions of the current map's files, and for entries the map removes
                // with their files deleted.
                bcast.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.DELETED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.FROM_URI",       uri);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.TO_PATH", localPath);
                broadcaster.sendBroadcast(bcast);
        }

        final void broadcastErrorMessage(String uri, String message)
        {
                // Something has gone wrong so we can broadcast an ERROR event
                Intent bcast = new Intent();
                bcast.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.ERROR");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // ERROR_MESSAGE is always set here, which distinguishes this from the generic
                // ERROR below.
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.ERROR_MESSAGE", message);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.FILE", uri);
                broadcaster.sendBroadcast(bcast);
        }

        final void broadcastError()
        {
                // Something has gone wrong so we can broadcast an ERROR event
                Intent bcast = new Intent();
                bcast.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.ERROR");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // An empty FILE extra marks an error that is not tied to one URI.
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.FILE", "");
                broadcaster.sendBroadcast(bcast);
        }

        final void broadcastLoaded(String filename)
        {
                Intent bcast = new Intent();
                bcast.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.LOADED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Identifies the file by FILENAME, unlike the per-URI broadcasts, which use
                // FROM_URI or FILE.
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.FILENAME", filename);
                broadcaster.sendBroadcast(bcast);
        }

        final void broadcastCancelled(String filename)
        {
                Intent bcast = new Intent();
                // Shared by load and save cancellations; receivers can only tell them apart by
                // FILENAME.
                bcast.setAction("com.fenremex.sitinurhaliza.AudioCache.broadcast.CANCELLED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.fenremex.sitinurhaliza.extra.FILENAME", filename);
                broadcaster.sendBroadcast(bcast);
        }
}
