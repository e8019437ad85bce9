/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. Each step records its progress through setStatus, both
 * in a field and in private shared preferences, so the static helpers can report progress to other
 * components. Results go out as local broadcasts, and a loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE then read. CANCEL is handled on the main thread in
 * onStartCommand, where it sets flags that the worker checks once loading or expanding returns.
 */
package com.fenremex.sitinurhaliza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598450997_c90b78a72b_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any single service instance. It is replaced only by a successful load
   * or expand, or by setCurrentPlaylist. While it is null, EXPAND ends in ERROR_EXPANDING and SAVE
   * ends in ERROR_SAVING.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   * Nothing resets it, so once set it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelRequested;
  /**
   * Replaced on every load and save. onStartCommand and onDestroy may mark it cancelled from the
   * main thread while the worker is using it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * In-memory copy of the last value passed to setStatus. broadcastError and the NOT_LOADED
   * broadcast send its name as the cause.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1598450997_c90b78a72b_PlaylistManager()
  {
    super("Audioplayer_1598450997_c90b78a72b_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
   * its timestamp. An intent without this extra gets the one-day default in onHandleIntent
   * instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.action.LOAD", null, context, Audioplayer_1598450997_c90b78a72b_PlaylistManager.class);

    intent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads only the header first and reads the full playlist only when it is fresh enough. Returns
   * null when the load is cancelled, fails, is stale, is not found or hits an I/O error, and the
   * status tells these apart. Example: with maxAge 86400000 and a header stamped 90000000 ms
   * before now, age exceeds maxAge, so the status becomes STALE and nothing is read.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
      try
      {
        // Taken before readHeader(), so the age does not include the time spent loading.
        long now = System.currentTimeMillis();
        this.playlistLoader.readHeader(this, fileName);
        // Returns without changing the status, so it stays LOADING as set by onHandleIntent.
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed()))
          return playlist;
        long age = now - this.playlistLoader.timestamp;
        // A negative age, meaning the timestamp lies in the future, also counts as stale. A maxAge
        // of zero or less skips the check entirely.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          setStatus(PlaylistStatus.STALE);
        else
        {
          playlist = this.playlistLoader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Runs before onHandleIntent stores currentPlaylist and sends PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Lets components outside the service poll progress. It returns UNKNOWN when no status has been
   * stored yet. valueOf throws IllegalArgumentException if the stored string is not an enum
   * constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // The file name must match saveStatus.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix()
  {
    // Every action and broadcast string here starts with this prefix, for example the prefix
    // followed by broadcast.ERROR.
    return "com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty file name skips the write and falls through to ERROR_SAVING with an error
   * broadcast, which is the same path an IOException takes. On success the method returns early,
   * so the error lines below run only on failure.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader != null)
        try
        {
          this.playlistLoader.write(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
          return;
        }
        catch (IOException ioException)
        {
          ioException.printStackTrace();
        }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    // commit() writes synchronously, so readStatus in another component sees the new value as soon
    // as this returns.
    saveStatus("STATUS", playlistStatus);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();

    intent.setAction("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.FILENAME", fileName);

    this.localBroadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    // The file name must match the one used in readStatus, or status queries would always see
    // UNKNOWN.
    SharedPreferences preferences = getSharedPreferences("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager", MODE_PRIVATE);

    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status is sent as the cause. File name and playlist id are added only when
   * non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();

    intent.setAction("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.STATUS", this.status.name());

    if (fileName != null)
      intent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the persisted status rather than the field, so it works without a service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not marked cancelled, so a write is not cut off. An expander that is
    // pending or running is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  /**
   * IntentService calls this on a single worker thread, one queued intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms, one day, when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation wins over the result: even a playlist that loaded fully is reported as
          // CANCELLED_LOADING.
          if ((this.cancelRequested) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so receivers that call getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.localBroadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status, such as STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a failed
            // header, tells receivers why nothing loaded.
            notLoadedIntent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.FILENAME", fileName);
            this.localBroadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.FILENAME");
          // A null file name passes the empty-string test, but savePlaylist rejects it later with
          // ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist expandedPlaylist = null;
          // Checked before any resources are read, so a cancel that arrives before this point
          // skips expanding altogether.
          if (this.cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the source playlist's metadata, so the expanded playlist keeps it while
                // its tracks come from the resource arrays.
                this.playlistExpander.description = playlist.description;
                this.playlistExpander.category = playlist.category;
                this.playlistExpander.author = playlist.author;
                this.playlistExpander.image = playlist.image;

                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked before the result, so a cancel during expand/build overrides a built
          // playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the source as current before the broadcast,
              // matching the LOAD path.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.localBroadcastManager.sendBroadcast(expandedIntent);
            }
            // Runs after the EXPANDED broadcast, so the status then moves from EXPANDED to SAVING
            // and ends at SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is neither a file name nor an id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.fenremex.sitinurhaliza.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current at the time this intent is handled, which may be one
        // loaded or expanded by an earlier queued intent.
        savePlaylist(currentPlaylist, fileName);
      }
      else if ("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.action.CANCEL".equals(action))
      {
        // CANCEL is acted on in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL takes effect
    // while the worker is busy instead of waiting in the queue. stopSelf asks the service to stop,
    // which leads to onDestroy. The intent still reaches super and is queued, later reaching the
    // empty CANCEL branch.
    if ((intent != null) && ("com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
