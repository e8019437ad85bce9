/*
 * Tests the long-press track info on the player screen. A long press shows progress dialog 3 while
 * an AsyncTask reads metadata for the track. When the metadata arrives, dialog 2 shows the track
 * title as its title, with optional artist and genre lines followed by the description. If no
 * answer comes within TRACK_INFO_TIMEOUT_MILLIS, a fallback dialog shows the description alone. A
 * late answer is then dropped, and a failed read shows a toast instead of either dialog.
 */
package com.fenremex.sitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Metadata and exceptions registered for this DataSource are returned when the app's retriever
	 * reads track one's URL.
	 */
	private static final DataSource TRACK_ONE = DataSource.toDataSource("https://audio.example.com/tracks/track1.mp3", new HashMap<>());
	private Audioplayer_1598451143_53245b4766 screen;

	@Before
	public void setUp() {
		Audioplayer_1598451143_53245b4766_PlaylistManager.setCurrentPlaylist(null);
		// Host is built before the activity so that AsyncTasks run inline from the start; tests
		// that swap the executor do so afterwards.
		Host host = new Host();
		screen = Robolectric.buildActivity(Audioplayer_1598451143_53245b4766.class).setup().get();
		host.run();
	}

	/**
	 * Row 0 is Track One of the bundled playlist.
	 */
	private void longPressTrackOne() {
		((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(0).performLongClick();
	}

	private String shownInfo() {
		AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Track One", shadowOf(dialog).getTitle().toString());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void longPressShowsTheTrackInfoInDialog2() {
		ShadowMediaMetadataRetriever.addMetadata(TRACK_ONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(TRACK_ONE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		longPressTrackOne();
		// The progress dialog is still up because the result is only applied once the main looper
		// runs.
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(screen).getDialogById(3));
		// Artist and genre lines come before the description.
		assertEquals("Artist: Some Artist\nGenre: Pop\nThe first placeholder track", shownInfo());
		assertTrue(screen.trackInfoShown);
		// trackInfoShown turns false only after the dismissal is processed on the main looper.
		shadowOf(screen).getDialogById(2).dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.trackInfoShown);
	}

	@Test
	public void aTrackWithoutMetadataShowsItsDescription() {
		longPressTrackOne();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The first placeholder track", shownInfo());
	}

	@Test
	public void withoutAnAnswerTheFallbackShowsDialog2AndALateAnswerIsDropped() {
		List<Runnable> retrievals = new ArrayList<>();
		// Retrievals are held and not run, so only the timeout can show a dialog.
		ShadowPausedAsyncTask.overrideExecutor(retrievals::add);
		ShadowMediaMetadataRetriever.addMetadata(TRACK_ONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		longPressTrackOne();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1598451143_53245b4766.TRACK_INFO_TIMEOUT_MILLIS));
		assertEquals("The first placeholder track", shownInfo());

		Dialog fallback = shadowOf(screen).getDialogById(2);
		// Running the held retrieval late must leave the fallback dialog as it is.
		retrievals.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fallback, shadowOf(screen).getDialogById(2));
	}

	@Test
	public void aLaterLongPressWithdrawsTheEarlierFallback() {
		// Retrievals are discarded, so neither long press ever gets an answer.
		ShadowPausedAsyncTask.overrideExecutor(retrieval -> { });
		longPressTrackOne();
		shadowOf(screen).getDialogById(3).cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(1).performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1598451143_53245b4766.TRACK_INFO_TIMEOUT_MILLIS));
		// After the second press's timeout, dialog 2 carries Track Two's title.
		assertEquals("Track Two", shadowOf((AlertDialog) shadowOf(screen).getDialogById(2)).getTitle().toString());
	}

	@Test
	public void aFailedRetrievalToastsAndWithdrawsTheFallback() {
		// Reading this source throws, so no metadata can arrive.
		ShadowMediaMetadataRetriever.addException(TRACK_ONE, new IllegalArgumentException("unreadable"));
		longPressTrackOne();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1598451143_53245b4766.TRACK_INFO_TIMEOUT_MILLIS));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Neither dialog remains, even after the timeout has passed.
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}
}
