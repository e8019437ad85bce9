/*
 * Drives the player screen end to end under Robolectric. Each test opens the activity and lets
 * Host run the services and broadcasts it starts until idle, then checks the track list, playback
 * in AudioService, error toasts or the grid's span count. The current playlist is static and
 * survives between tests, so setUp clears it. A new Host per test instance makes AsyncTasks run on
 * the calling thread and drops receivers left by earlier tests.
 */
package com.fenremex.sitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

	/**
	 * Data source of the bundled playlist's first track, as the tap test's assertions expect.
	 */
	private static final String TRACK_ONE = "https://audio.example.com/tracks/track1.mp3";
	private final Host host = new Host();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// With no playlist in memory, each open() must load the saved file or expand the bundled
		// one.
		Audioplayer_1598451143_53245b4766_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * setup() takes the activity through create, start and resume; host.run() then lets the
	 * services it started finish, so the list is filled before it is read.
	 */
	private RecyclerView open() {
		Audioplayer_1598451143_53245b4766 screen = Robolectric.buildActivity(Audioplayer_1598451143_53245b4766.class).setup().get();
		host.run();
		return screen.findViewById(R.id.tracks);
	}

	/**
	 * Counts only the rows the RecyclerView has laid out as children.
	 */
	private static List<String> titles(RecyclerView tracks) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tracks.getChildCount(); i++) {
			titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/**
	 * With no saved file, the first open expands the bundled arrays and writes PLAYLIST_FILE
	 * without a loaded broadcast; the second open reads that file and broadcasts exactly once.
	 */
	@Test
	public void firstStartExpandsAndSavesTheBundledPlaylistAndTheNextStartLoadsIt() {
		List<Intent> loaded = Host.listen(Audioplayer_1598451143_53245b4766_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
		List<String> expected = List.of("Track One", "Track Two", "Track Three");
		assertEquals(expected, titles(open()));
		assertTrue(context.getFileStreamPath(Audioplayer_1598451143_53245b4766.PLAYLIST_FILE).exists());
		assertTrue(loaded.isEmpty());

		// Clearing the in-memory playlist forces the second open to go through the saved file.
		Audioplayer_1598451143_53245b4766_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(expected, titles(open()));
		assertEquals(1, loaded.size());
	}

	@Test
	public void tapPlaysTheTrackInAudioServiceInTheForeground() {
		// Registers a 1000 ms track with no preparation delay, so the shadow player can prepare
		// and play this source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_ONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer created, so the test can require exactly one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		open().getChildAt(0).performClick();
		// Delivers the service start from the tap and idles the loopers so the player is prepared
		// and started.
		host.run();

		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(TRACK_ONE), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
		Notification playing = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
		assertEquals("Track One", shadowOf(playing).getContentTitle());
		assertEquals("Sample playlist", shadowOf(playing).getContentText());
	}

	@Test
	public void aTrackThatCantBeLoadedShowsItsError() throws IOException {
		// A saved playlist with a remote track and a local path that has no file; open() loads it
		// instead of the bundled one.
		Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander("saved", "Saved")
			.expand(new String[] {TRACK_ONE, "/no/such/file.mp3"}, new String[] {"Remote", "Local"}, new String[] {"", ""}, new String[] {"REMOTE", "LOCAL"});
		new Playlist.PlaylistLoader(playlist.build()).write(context, Audioplayer_1598451143_53245b4766.PLAYLIST_FILE);
		RecyclerView tracks = open();

		// The local track's failure shows as a toast straight from the tap.
		tracks.getChildAt(1).performClick();
		assertEquals(context.getString(R.string.unable_to_load_track), ShadowToast.getTextOfLatestToast());

		// With no active network the remote track is refused with the no_network toast.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tracks.getChildAt(0).performClick();
		assertEquals(context.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		host.run();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/**
	 * The normal-size qualifier gives 2 spans; after switching to large, a new activity gives 4,
	 * and detaching and re-adding the list keeps 4.
	 */
	@Test
	@Config(qualifiers = "w720dp-h1024dp-normal")
	public void theGridRaisesItsSpanCountOnALargeScreenOnly() {
		assertEquals(2, ((GridLayoutManager) open().getLayoutManager()).getSpanCount());
		RuntimeEnvironment.setQualifiers("w720dp-h1024dp-large");
		RecyclerView tracks = open();
		assertEquals(4, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
		ViewGroup screen = (ViewGroup) tracks.getParent();
		screen.removeView(tracks);
		screen.addView(tracks);
		assertEquals(4, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
	}
}
