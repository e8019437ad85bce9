/*
 * Shows the current playlist's tracks in a two-column grid, plays a tapped track and shows a
 * long-pressed track's info. On create it registers for the playlist manager's broadcasts and
 * starts the cache service and a load of the playlist file; if no playlist was found, it expands
 * the bundled one and has it saved, and a loaded or expanded playlist refills the grid. A tap
 * resolves the track through TrackLoader, and a loaded track is sent to AudioService. A long press
 * shows dialog 3 and waits up to five seconds for the track's metadata; the answer, the timeout or
 * a failure then replaces it with dialog 2 or a toast, and pendingInfo makes sure only the newest
 * request gets through.
 */
package com.fenremex.sitinurhaliza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a column grid. A tap plays a track, a long press
 * shows its info (dialog 3 while it is read, then dialog 2).
 */
public class Audioplayer_1598451143_53245b4766 extends Activity
{
  /**
   * The app file that the load at start reads and that the bundled playlist is saved to after
   * expanding.
   */
  static final String PLAYLIST_FILE = "playlist";
  /** How long dialog 3 waits for a track's info before the fallback shows what the playlist knows */
  static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

  /** Kept by the TrackLoader listener when a track can't be loaded */
  String errorMessage;
  /**
   * Title and info fields for dialog 2, set by TrackInfoListener or TrackInfoFallback just before
   * makeInfoText runs.
   */
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoDescription;
  /** What dialog 2 shows, made from the info fields by makeInfoText */
  String infoText;
  /**
   * True from just before dialog 2 is shown until it is dismissed.
   */
  boolean trackInfoShown;

  /**
   * The grid's data; each loaded or expanded broadcast replaces it with the current playlist's
   * tracks.
   */
  private final List<AudioItem> tracks = new ArrayList<>();
  private final Handler handler = new Handler();
  private final TrackAdapter adapter = new TrackAdapter();
  private final PlaylistReceiver receiver = new PlaylistReceiver();
  /** The info request still waited for, and its fallback */
  private TrackInfoCallback pendingInfo;
  /**
   * The Runnable posted on handler for the timeout; kept so stopWaitingForTrackInfo can withdraw
   * it.
   */
  private Runnable infoFallback;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.player);
    RecyclerView trackView = findViewById(R.id.tracks);
    trackView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    trackView.setAdapter(adapter);

    // The receiver is registered before the load is started below, so the result broadcast of the
    // load has a receiver.
    IntentFilter filter = new IntentFilter(Audioplayer_1598451143_53245b4766_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
    filter.addAction(Audioplayer_1598451143_53245b4766_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
    filter.addAction(Audioplayer_1598451143_53245b4766_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    // The cache service hands NetworkUtils the application context that TrackLoader asks
    startService(new Intent("com.fenremex.sitinurhaliza.AudioCache.action.START", null, this, AudioCacheService.class));
    startService(Audioplayer_1598451143_53245b4766_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    // Clears the pending info fallback and anything else posted, so nothing runs on the destroyed
    // activity.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * First start: no saved playlist, so the bundled template is expanded from the bundled arrays
   * and saved for the next start.
   */
  private void expandBundledPlaylist()
  {
    Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(getString(R.string.playlist_id), getString(R.string.playlist_title));
    template.description = getString(R.string.playlist_description);
    template.author = getString(R.string.playlist_author);
    template.category = getString(R.string.playlist_category);
    // The template's details become the current playlist now; the service fills in the tracks from
    // the arrays named by resource id below.
    Audioplayer_1598451143_53245b4766_PlaylistManager.setCurrentPlaylist(template.build());

    Intent intent = new Intent(Audioplayer_1598451143_53245b4766_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1598451143_53245b4766_PlaylistManager.class);
    intent.putExtra(Audioplayer_1598451143_53245b4766_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
    intent.putExtra(Audioplayer_1598451143_53245b4766_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
    intent.putExtra(Audioplayer_1598451143_53245b4766_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
    intent.putExtra(Audioplayer_1598451143_53245b4766_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    intent.putExtra(Audioplayer_1598451143_53245b4766_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
    // Saving to PLAYLIST_FILE lets the next start load the file instead of expanding again.
    intent.putExtra(Audioplayer_1598451143_53245b4766_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);
  }

  private void play(AudioItem item)
  {
    // TrackLoader.load calls the listener before it returns, so any error message is set by the
    // time of the check below; both codes it reports, -3 and -1, lead to a toast.
    errorMessage = null;
    TrackLoader.load(this, item, new TrackLoadListener(this, item));
    if (errorMessage != null)
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
  }

  /** Has AudioService play the loaded track. */
  static void playLoadedTrack(Audioplayer_1598451143_53245b4766 activity, AudioItem item, TrackResult result)
  {
    Intent intent = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
    intent.putExtra(AudioService.EXTRA_URI, result.uri);
    intent.putExtra(AudioService.EXTRA_TITLE, item.title);
    activity.startService(intent);
  }

  private void showTrackInfo(AudioItem item)
  {
    // Cancels an earlier request that is still waited for, so its answer or timeout can't close
    // this one's dialog.
    stopWaitingForTrackInfo(this);
    showDialog(3);
    TrackInfoCallback callback = new TrackInfoListener(this, item);
    pendingInfo = callback;
    infoFallback = new TrackInfoFallback(this, item);
    // If no answer comes within TRACK_INFO_TIMEOUT_MILLIS (5000 ms), TrackInfoFallback shows
    // dialog 2 with only the title and description.
    handler.postDelayed(infoFallback, TRACK_INFO_TIMEOUT_MILLIS);
    TrackInfo.retrieve(item.file, trackInfo -> {
      // Compares against pendingInfo so an answer for a request that was replaced, answered or
      // timed out is dropped.
      if (pendingInfo == callback)
        callback.onTrackInfo(trackInfo);
    }, () -> {
      // A failure is only acted on for the newest request; it stops the wait, then
      // TrackInfoFailure closes dialog 3 and shows a toast.
      if (pendingInfo == callback)
      {
        stopWaitingForTrackInfo(this);
        new TrackInfoFailure(this).run();
      }
    });
  }

  /** Stops waiting for track info: the fallback is withdrawn and a late answer dropped. */
  static void stopWaitingForTrackInfo(Audioplayer_1598451143_53245b4766 activity)
  {
    // Setting pendingInfo to null makes the identity checks in showTrackInfo's callbacks fail for
    // any later answer.
    activity.handler.removeCallbacks(activity.infoFallback);
    activity.infoFallback = null;
    activity.pendingInfo = null;
  }

  /** Drops the dialog 2 built for an earlier track, so that showDialog(2) builds it anew. */
  static void removeTrackInfoDialog(Audioplayer_1598451143_53245b4766 activity)
  {
    // The activity keeps each dialog that onCreateDialog made; without removing it, dialog 2 would
    // keep the first track's title and text.
    activity.removeDialog(2);
  }

  /** Makes dialog 2's text: the info fields that aren't empty, then the description. */
  static void makeInfoText(Audioplayer_1598451143_53245b4766 activity)
  {
    StringBuilder text = new StringBuilder();
    activity.appendInfo(text, R.string.info_artist, activity.infoArtist);
    activity.appendInfo(text, R.string.info_album, activity.infoAlbum);
    activity.appendInfo(text, R.string.info_genre, activity.infoGenre);
    activity.appendInfo(text, R.string.info_comment, activity.infoComment);
    if (activity.infoDescription != null)
      text.append(activity.infoDescription);
    // Trimming drops the trailing newline when there is no description; for example artist "A", an
    // empty album and a null genre and description give only the artist line.
    activity.infoText = text.toString().trim();
  }

  private void appendInfo(StringBuilder text, int format, String value)
  {
    // Null and empty values both leave their line out, which is how the empty strings set for a
    // missing TrackInfo are hidden.
    if ((value != null) && !value.isEmpty())
      text.append(getString(format, value)).append('\n');
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == 2)
    {
      AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(infoTitle)
        .setMessage(infoText)
        .setPositiveButton(android.R.string.ok, null)
        .create();
      // Dialog 2 is built only once until removed, so this listener also stays with that one
      // instance.
      dialog.setOnDismissListener(d -> trackInfoShown = false);
      return dialog;
    }
    if (id == 3)
    {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setIndeterminate(true);
      dialog.setMessage(getString(R.string.getting_track_info));
      return dialog;
    }
    return super.onCreateDialog(id);
  }

  private final class PlaylistReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Any other action registered here, loaded or expanded, means the current playlist holds
      // tracks to show.
      if (Audioplayer_1598451143_53245b4766_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction()))
        expandBundledPlaylist();
      else
      {
        tracks.clear();
        tracks.addAll(Audioplayer_1598451143_53245b4766_PlaylistManager.getCurrentPlaylist().tracks);
        adapter.notifyDataSetChanged();
      }
    }
  }

  private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
  {
    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return new TrackHolder((TextView) getLayoutInflater().inflate(R.layout.track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
      ((TextView) holder.itemView).setText(tracks.get(position).title);
    }

    @Override
    public int getItemCount()
    {
      return tracks.size();
    }
  }

  private final class TrackHolder extends RecyclerView.ViewHolder
  {
    TrackHolder(TextView view)
    {
      super(view);
      // The position is read at click time, not bind time, so a click reaches the track now in
      // that row.
      view.setOnClickListener(v -> play(tracks.get(getAdapterPosition())));
      view.setOnLongClickListener(v -> {
        showTrackInfo(tracks.get(getAdapterPosition()));
        return true;
      });
    }
  }

  static final class TrackLoadListener
    implements TrackLoader.LoadListener
  {
    final Audioplayer_1598451143_53245b4766 activity;
    final AudioItem item;

    TrackLoadListener(Audioplayer_1598451143_53245b4766 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult result)
    {
      playLoadedTrack(this.activity, this.item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
      // Stores the message for play() to show after load returns.
      if ((code == -3) || (code == -1))
        this.activity.errorMessage = message;
    }
  }

  static final class TrackInfoListener
    implements TrackInfoCallback
  {
    final Audioplayer_1598451143_53245b4766 activity;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1598451143_53245b4766 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is closed and the wait stopped before dialog 2 is shown, so the timeout can't run
      // afterwards and show it twice.
      this.activity.removeDialog(3);
      stopWaitingForTrackInfo(this.activity);
      this.activity.infoTitle = this.item.title;
      // Metadata may be null when the track has none; the empty strings then keep artist, album
      // and genre out of the text.
      if (trackInfo != null)
      {
        this.activity.infoArtist = trackInfo.artist;
        this.activity.infoAlbum = trackInfo.album;
        this.activity.infoGenre = trackInfo.genre;
      }
      else
      {
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
      }

      // The comment is always set empty, so makeInfoText never shows a comment line from this
      // path.
      this.activity.infoComment = "";
      this.activity.infoDescription = this.item.description;
      makeInfoText(this.activity);
      this.activity.trackInfoShown = true;
      removeTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
    }
  }

  /**
   * Runs on the handler when TRACK_INFO_TIMEOUT_MILLIS passes with no answer or failure.
   */
  static final class TrackInfoFallback
    implements Runnable
  {
    final Audioplayer_1598451143_53245b4766 activity;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1598451143_53245b4766 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // Fallback with the same outcome as a null TrackInfo, except that removeTrackInfoDialog runs
      // before the info fields are set rather than after.
      this.activity.removeDialog(3);
      stopWaitingForTrackInfo(this.activity);
      removeTrackInfoDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoDescription = this.item.description;
      makeInfoText(this.activity);
      this.activity.trackInfoShown = true;
      this.activity.showDialog(2);
    }
  }

  static final class TrackInfoFailure
    implements Runnable
  {
    final Audioplayer_1598451143_53245b4766 activity;

    TrackInfoFailure(Audioplayer_1598451143_53245b4766 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      // Runs after stopWaitingForTrackInfo, so no fallback is left to show dialog 2 after the
      // toast.
      this.activity.removeDialog(3);
      // Dialog 3 is removed first so it doesn't stay up over the toast.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
