/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can query progress through the
 * static readStatus helpers. A static current playlist links the operations: a load or an
 * expansion stores its result there, a save writes it out, and an expansion uses it as its
 * template. Cancel intents are caught in onStartCommand on the main thread, which flags the active
 * loader or expander before the worker checks them.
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

public class Audioplayer_1598451143_53245b4766_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.action.EXPAND";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenremex.sitinurhaliza.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.fenremex.sitinurhaliza.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.fenremex.sitinurhaliza.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.fenremex.sitinurhaliza.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.fenremex.sitinurhaliza.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenremex.sitinurhaliza.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenremex.sitinurhaliza.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenremex.sitinurhaliza.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenremex.sitinurhaliza.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.broadcast.ERROR";
	public static final String KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so that it outlives each short-lived service instance and can be reached through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent; onHandleIntent reads it after loadPlaylist returns and before
	 * an expansion starts.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1598451143_53245b4766_PlaylistManager() {
		super("Audioplayer_1598451143_53245b4766_PlaylistManager");
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1598451143_53245b4766_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so any saved playlist
		// is accepted whatever its age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	/**
	 * Returns null unless the header is read, not cancelled, not failed and fresh enough; in every
	 * null case the cause is left in status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.readHeader(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to load
				} else {
					// For example, with a max age of 3,600,000 ms (1 h) and a header written 2 h
					// ago, the age is 7,200,000 and the status becomes STALE. A negative age means
					// the stored timestamp is in the future, and that also counts as stale.
					long ageMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0
						&& ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService receives the playlist here, before the PLAYLIST_LOADED
						// broadcast goes out from onHandleIntent.
						ret = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Pass the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (FileNotFoundException e) {
				// Checked before IOException because it is a subclass of it; a missing file
				// becomes NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// setStatus runs before sendError because the error broadcast reads the status field.
		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field means a cancel arriving during the write reaches this
			// writer. onDestroy, however, skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	/**
	 * Reads the value that saveStatus wrote under the same preferences name, so any context can
	 * query the state without a service instance. It returns UNKNOWN if nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper w) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = w.getSharedPreferences(
			"com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager",
			MODE_PRIVATE
		);
		// valueOf gets back an enum constant because saveStatus stores status.name().
		if (sp != null && sp.contains(KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(
				sp.getString(
					KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		
		return ret;
	}

	static boolean isLoadingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper w) {
		return (readStatus(w) == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return "com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
			"com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766.PlaylistManager",
			MODE_PRIVATE
		);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns already sees the new value.
				spe.commit();
			}
		}
	}

	/*************************************************************************
	 * Service lifecycle methods
	 *************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one after another, so a cancel put in the
		// queue would only be seen after the current job ends. Handling it here, on the main
		// thread, lets it reach the job that is running.
		if (intent != null
			&& ACTION_CANCEL.equals(intent.getAction())) {
			// Stop loading or expansion operation and terminate service
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The super call still queues the intent, so a cancel also arrives at onHandleIntent,
		// where that branch is left empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is not marked cancelled when the service stops during SAVING;
		// only loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null
			&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Mark status as loading
				setStatus(PlaylistStatus.LOADING);
				
				// Load a saved playlist and broadcast it
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (24 h) applies only when the extra is missing;
				// createLoadIntent always sets it to 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null
					|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load sends
					// ERROR_BROADCAST with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist == null) {
						// Broadcast an intent informing of failure to get the playlist
						Intent br = new Intent();
						br.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						br.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent along, such as STALE, NOT_FOUND or ERROR_LOADING, tells
						// receivers why no playlist came back.
						br.putExtra(EXTRA_STATUS, status.name());
						br.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(br);
					} else {
						if (playlist != null) {
							Intent br = new Intent();
							br.setAction(PLAYLIST_LOADED_BROADCAST);
							br.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is stored before the broadcast so that receivers given
							// only the id can fetch it through getCurrentPlaylist.
							currentPlaylist = playlist;
							
							// Broadcast an intent informing of the loaded playlist
							br.putExtra(EXTRA_FILENAME, filename);
							br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(br);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Mark status as saving
				setStatus(PlaylistStatus.SAVING);
				
				// Save playlist and broadcast it
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the last load or expansion left in the static field, not
				// a playlist carried by the intent.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				// Mark status as expanding
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand playlist from template and broadcast it
				Playlist playlist = null;
				Playlist template = currentPlaylist;
				// Expansion needs a template that an earlier load or expansion stored in
				// currentPlaylist.
				if (template == null) {
					// We cannot even execute expansion since we have no template
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String templateId = template.id;
				// A resource id of 0 is the default when an extra is missing; the caller must
				// supply all four string-array ids for getStringArray to succeed.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then sets ERROR_SAVING for
				// it.
				boolean saveAfterExpanding = (
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					&& !"".equals(filename)
				);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, templateId);
					return;
				} else {
					// Expand template
					Resources res = getResources();
					if (res != null) {
						// Assigned to the field before expand runs so that a cancel from
						// onStartCommand or onDestroy can reach it.
						expander = new Playlist.PlaylistExpander(template.id, template.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypesStr = res.getStringArray(trackTypesResId);
							expander.description = template.description;
							expander.author = template.author;
							expander.image = template.image;
							expander.category = template.category;
							// The four resource arrays and the metadata copied from the template
							// feed the expander, and build produces the new playlist.
							playlist = expander.expand(files, titles, descriptions, trackTypesStr)
								.build();
						}
					}
				}
		
				// A cancel arriving during expand takes priority over any playlist it produced, so
				// that playlist is neither broadcast nor stored.
				if (expander != null && expander.isCancelled()) {
					// Operation was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, templateId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Pass the expanded playlist to AudioService
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent br = new Intent();
						br.setAction(PLAYLIST_EXPANDED_BROADCAST);
						br.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the template, so a later save or
						// expansion works on it.
						currentPlaylist = playlist;
						
						// Broadcast an intent informing of the expanded playlist
						br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(br);
					}
					
					// Save the expanded playlist
					if (saveAfterExpanding) {
						// Saving happens after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
						this.savePlaylist(playlist, filename);
					}
				} else {
					// On error broadcast an intent informing of the problem
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, templateId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancellation is acted in onStartCommand() method
			}
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent br = new Intent();
		br.setAction(PLAYLIST_SAVED_BROADCAST);
		br.addCategory(Intent.CATEGORY_DEFAULT);
		br.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(br);
	}

	/**
	 * Receivers tell the failed operation apart by the status extra. Loads and saves attach the
	 * filename, and expansions attach the template id.
	 */
	private void sendError(String filename, String templateId) {
		Intent br = new Intent();
		br.setAction(ERROR_BROADCAST);
		br.addCategory(Intent.CATEGORY_DEFAULT);
		br.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			br.putExtra(EXTRA_FILENAME, filename);
		}
		if (templateId != null) {
			br.putExtra(EXTRA_PLAYLIST_ID, templateId);
		}
		broadcastManager.sendBroadcast(br);
	}

}
