/*
 * Drives both playlist manager services through intents delivered by Host. The tests check the
 * newest local broadcast, its status extra, the static current playlist and the status that
 * readStatus reports. The got list registers its receiver when the test instance is built,
 * collects both managers' broadcasts in arrival order, and last() inspects only the newest one.
 * Actions beginning with the C90B prefix are routed to the second manager.
 */
package com.fenremex.sitinurhaliza;

import static com.fenremex.sitinurhaliza.Audioplayer_1598451143_53245b4766_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of the second manager's action and broadcast names; in() sends any action starting
	 * with it to that class.
	 */
	private static final String C90B = "com.fenremex.sitinurhaliza.Audioplayer_1598450997_c90b78a72b.PlaylistManager.";
	/**
	 * One hour in milliseconds: 3600 × 1000.
	 */
	private static final long HOUR = 3600000L;
	private final Host host = new Host();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Field initializers run in declaration order, so Host has already reset LocalBroadcastManager
	 * before this receiver registers; otherwise the reset would drop it.
	 */
	private final List<Intent> got = Host.listen(PLAYLIST_LOADED_BROADCAST, PLAYLIST_SAVED_BROADCAST,
		PLAYLIST_EXPANDED_BROADCAST, PLAYLIST_NOT_LOADED_BROADCAST, ERROR_BROADCAST,
		C90B + "broadcast.PLAYLIST_LOADED", C90B + "broadcast.PLAYLIST_SAVED", C90B + "broadcast.PLAYLIST_EXPANDED");

	@Before
	public void reset() {
		// Both managers keep a static current playlist, and both are cleared.
		setCurrentPlaylist(null);
		Audioplayer_1598450997_c90b78a72b_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Gives the intent an explicit component, because Host.deliver finds the service class from
	 * the component name.
	 */
	private Intent in(String action, String file) {
		return new Intent(action, null, app, action.startsWith(C90B)
			? Audioplayer_1598450997_c90b78a72b_PlaylistManager.class
			: Audioplayer_1598451143_53245b4766_PlaylistManager.class).putExtra(EXTRA_FILENAME, file);
	}

	/**
	 * Expands into file "e" from the resource arrays of the bundled playlist.
	 */
	private Intent expand(String action) {
		return in(action, "e").putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
	}

	/**
	 * Writes a header line with id = name and a timestamp that is age milliseconds in the past,
	 * then one track line; a negative age puts the timestamp in the future, e.g. -HOUR gives now
	 * plus one hour.
	 */
	private void write(String name, long age) throws Exception {
		try (FileOutputStream out = app.openFileOutput(name, 0)) {
			out.write(("{\"timestamp\":" + (System.currentTimeMillis() - age) + ",\"id\":\"" + name
				+ "\"}\n{\"file\":\"f.mp3\",\"title\":\"T\",\"type\":\"LOCAL\"}\n").getBytes());
		}
	}

	/**
	 * A playlist with an id and a description but no tracks; expansion and saving keep both
	 * values.
	 */
	private static Playlist template() {
		Playlist p = new Playlist();
		p.id = "tpl";
		p.description = "d";
		return p;
	}

	/**
	 * A null status skips the status check, for broadcasts that carry none.
	 */
	private void last(String action, PlaylistStatus status) {
		Intent i = got.get(got.size() - 1);
		assertEquals(action, i.getAction());
		if (status != null) {
			assertEquals(status.name(), i.getStringExtra(EXTRA_STATUS));
		}
	}

	@Test
	public void loadReadsFileOrSaysWhyNot() throws Exception {
		write("a", 0);
		host.start(in(ACTION_LOAD, "a"));
		last(PLAYLIST_LOADED_BROADCAST, null);
		assertEquals("a", getCurrentPlaylist().id);
		assertEquals("f.mp3", getCurrentPlaylist().tracks.get(0).file);
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		host.start(in(ACTION_LOAD, "missing"));
		last(PLAYLIST_NOT_LOADED_BROADCAST, PlaylistStatus.NOT_FOUND);
		// An empty filename yields ERROR_LOADING, not NOT_FOUND, and that status is stored.
		host.start(in(ACTION_LOAD, ""));
		last(ERROR_BROADCAST, PlaylistStatus.ERROR_LOADING);
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
	}

	@Test
	public void loadChecksAgeStaleVsFresh() throws Exception {
		// A 25-hour-old file counts as STALE under the default maximum age, but is loaded once the
		// maximum age is raised to 26 hours.
		write("old", 25 * HOUR);
		host.start(in(ACTION_LOAD, "old"));
		last(PLAYLIST_NOT_LOADED_BROADCAST, PlaylistStatus.STALE);
		host.start(in(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 26 * HOUR));
		last(PLAYLIST_LOADED_BROADCAST, null);
		// A timestamp one hour ahead is STALE with a one-hour maximum age, yet the intent from
		// createLoadIntent loads the same file.
		write("future", -HOUR);
		host.start(in(ACTION_LOAD, "future").putExtra(EXTRA_MAX_AGE_MILLISECS, HOUR));
		last(PLAYLIST_NOT_LOADED_BROADCAST, PlaylistStatus.STALE);
		assertEquals(PlaylistStatus.STALE, readStatus(app));
		host.start(createLoadIntent(app, "future"));
		last(PLAYLIST_LOADED_BROADCAST, null);
		assertEquals("future", getCurrentPlaylist().id);
	}

	@Test
	public void saveWritesCurrentPlaylistForLaterLoad() {
		// Saving with no current playlist reports ERROR_SAVING.
		host.start(in(ACTION_SAVE, "s"));
		last(ERROR_BROADCAST, PlaylistStatus.ERROR_SAVING);
		Playlist p = template();
		p.tracks.add(new AudioItem("x.mp3", "X", "dx", AudioItem.TrackType.REMOTE));
		setCurrentPlaylist(p);
		host.start(in(ACTION_SAVE, "s"));
		last(PLAYLIST_SAVED_BROADCAST, null);
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		// Clearing memory before loading proves the fields come back from the file.
		setCurrentPlaylist(null);
		host.start(createLoadIntent(app, "s"));
		Playlist back = getCurrentPlaylist();
		assertEquals("d", back.description);
		AudioItem t = back.tracks.get(0);
		assertEquals("x.mp3 X dx REMOTE", t.file + " " + t.title + " " + t.description + " " + t.trackType);
	}

	@Test
	public void expandBuildsBundledTracksAndSavesOnRequest() {
		// Expansion fills the current playlist, so with none set it reports ERROR_EXPANDING.
		host.start(expand(ACTION_EXPAND));
		last(ERROR_BROADCAST, PlaylistStatus.ERROR_EXPANDING);
		setCurrentPlaylist(template());
		host.start(expand(ACTION_EXPAND));
		last(PLAYLIST_EXPANDED_BROADCAST, null);
		// Without EXTRA_SAVE_AFTER_EXPANDING nothing is written.
		assertFalse(new File(app.getFilesDir(), "e").exists());
		host.start(expand(ACTION_EXPAND).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		// When saving is requested, the expanded broadcast comes first and the saved broadcast
		// follows.
		assertEquals(PLAYLIST_EXPANDED_BROADCAST, got.get(got.size() - 2).getAction());
		last(PLAYLIST_SAVED_BROADCAST, null);
		assertTrue(new File(app.getFilesDir(), "e").exists());
		Playlist p = getCurrentPlaylist();
		// The template's id and description survive expansion; the three tracks come from the
		// arrays.
		assertEquals("tpl d 3", p.id + " " + p.description + " " + p.tracks.size());
		assertEquals("Track One", p.tracks.get(0).title);
		assertEquals(AudioItem.TrackType.REMOTE, p.tracks.get(2).trackType);
	}

	@Test
	public void cancelStopsLaterLoadAndExpand() throws Exception {
		write("a", 0);
		Playlist t = template();
		setCurrentPlaylist(t);
		// deliver() leaves the cancel unprocessed until the next start runs the queue, so the
		// cancel applies to the load and expand that follow.
		host.deliver(in(ACTION_CANCEL, null));
		host.start(in(ACTION_LOAD, "a"));
		last(ERROR_BROADCAST, PlaylistStatus.CANCELLED_LOADING);
		// Marks the index where expand's first broadcast will land.
		int n = got.size();
		host.start(expand(ACTION_EXPAND));
		Intent e = got.get(n);
		assertEquals(ERROR_BROADCAST, e.getAction());
		assertEquals("CANCELLED_EXPANDING", e.getStringExtra(EXTRA_STATUS));
		// A cancelled expand leaves the same playlist instance in place.
		assertSame(t, getCurrentPlaylist());
	}

	@Test
	public void c90b78a72bManagerLoadsSavesAndExpandsThroughItsOwnActions() {
		// The second manager has its own static playlist, expand template and actions, and goes
		// through a full expand, save and load round trip.
		Audioplayer_1598450997_c90b78a72b_PlaylistManager.setCurrentPlaylist(template());
		host.start(expand(C90B + "action.EXPAND"));
		last(C90B + "broadcast.PLAYLIST_EXPANDED", null);
		host.start(in(C90B + "action.SAVE", "c"));
		last(C90B + "broadcast.PLAYLIST_SAVED", null);
		Audioplayer_1598450997_c90b78a72b_PlaylistManager.setCurrentPlaylist(null);
		host.start(Audioplayer_1598450997_c90b78a72b_PlaylistManager.createLoadIntent(app, "c"));
		last(C90B + "broadcast.PLAYLIST_LOADED", null);
		assertEquals(3, Audioplayer_1598450997_c90b78a72b_PlaylistManager.getCurrentPlaylist().tracks.size());
	}
}
