/*
 * End-to-end Robolectric tests of downloads through AudioCacheService and FileDownloader against a
 * local HttpServer. The server answers by path: names containing "404" get that status, "html" a
 * text/html type, and "cut" a body that breaks after three bytes. A "slow" path pauses after three
 * bytes until the test releases it; every other path gets six bytes of audio/mpeg. hits records
 * each requested path, and two latches let a test hold a download midway. Service intents are
 * taken from Robolectric's started-service list and handed to a Host.
 */
package com.fenremex.sitinurhaliza;

import static com.fenremex.sitinurhaliza.CacheItem.ItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Prefixes for extras and for the broadcasts of AudioCacheService and FileDownloader.
	 */
	private static final String A = "com.fenremex.sitinurhaliza.", X = A + "extra.", AC = A + "AudioCache.broadcast.", FD = A + "FileDownloader.broadcast.";
	/**
	 * Six bytes, written in two halves of three so a response can be broken off or held between
	 * them.
	 */
	private static final byte[] BODY = "ID3abc".getBytes();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> hits = new Vector<>();
	/**
	 * started opens when a slow request has sent its first half; release lets it send the rest.
	 */
	private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
	private Host host;
	private HttpServer server;
	private AudioCacheService svc;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which uri() reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			hits.add(p);
			x.getResponseHeaders().add("Content-Type", p.contains("html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes HttpServer send a chunked body, so a cut response has no
			// declared length.
			x.sendResponseHeaders(p.contains("404") ? 404 : 200, p.contains("cut") ? 0 : BODY.length);
			OutputStream o = x.getResponseBody();
			o.write(BODY, 0, 3);
			o.flush();
			if (p.contains("cut")) {
				// Throwing from the handler ends the exchange after three bytes, so the client's
				// read fails part-way.
				throw new IOException("cut");
			}
			if (p.contains("slow")) {
				started.countDown();
				await(release);
			}
			o.write(BODY, 3, 3);
			x.close();
		});
		server.start();
		host = new Host();
		svc = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(null)).getService();
	}

	@After
	public void tearDown() {
		// Frees a handler still waiting in a slow response before the server stops.
		release.countDown();
		server.stop(0);
		// Removes the cache directory entries whose names contain this server's address and port.
		File[] files = new File(svc.cacheDirectory()).listFiles((d, n) -> n.contains("127.0.0.1_" + server.getAddress().getPort() + "_"));
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	private static void await(CountDownLatch latch) {
		try {
			// Fails the test instead of hanging if the latch doesn't open within ten seconds.
			assertTrue(latch.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private String uri(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private Intent next() {
		// Takes the next service start Robolectric recorded, so a test can hand intents to the
		// Host one at a time. Gives null when none is left.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void downloadStoresFileFlagsItShowsProgressAndAutoplays() throws Exception {
		String u = uri("ok.mp3");
		List<Intent> done = Host.listen(AC + "DOWNLOADED");
		Notification[] shown = new Notification[1];
		IntentFilter filter = new IntentFilter(FD + "PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Captures the download notification at each PROGRESS broadcast. The filter lists
		// CATEGORY_DEFAULT because FileDownloader adds it to every broadcast.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				shown[0] = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
			}
		}, filter);
		// AUTOPLAY comes with a PendingIntent for the "play" activity, which is checked at the
		// end.
		host.start(new Intent(A + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", u)
			.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
		String path = svc.getPath(u);
		// The finished file holds the whole body, and the .part file has been renamed away.
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertFalse(new File(path + ".part").exists());
		assertTrue(svc.isCached(u));
		assertEquals(DOWNLOADED, svc.getItem(u).status);
		assertEquals(u, done.get(0).getStringExtra(X + "FROM_URI"));
		assertEquals(path, done.get(0).getStringExtra(X + "TO_PATH"));
		assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
		// The notification's maximum is the body length, six, and at least one progress value was
		// above zero.
		assertTrue(shown[0].extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals(BODY.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void cachedTrackIsNotFetchedAgainAndNoNetworkRefuses() throws Exception {
		String u = uri("ok.mp3");
		List<Intent> cached = Host.listen(AC + "ALREADY_IN_CACHE");
		// A flagged track whose file exists counts as cached, so download succeeds without
		// contacting the server.
		svc.setFlag(u, true);
		new File(svc.cacheDirectory()).mkdirs();
		assertTrue(new File(svc.getPath(u)).createNewFile());
		assertTrue(svc.download(u));
		host.run();
		assertEquals(u, cached.get(0).getStringExtra(X + "FROM_URI"));
		assertTrue(hits.isEmpty());
		assertOutOfForeground();
		// With no active network NetworkUtils reports none and the new download is refused. In
		// both cases the service leaves the foreground.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(svc.download(uri("new.mp3")));
		assertOutOfForeground();
	}

	private void assertOutOfForeground() {
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void failedDownloadLeavesNoFileAndReportsError() {
		List<Intent> errors = Host.listen(AC + "ERROR");
		// Each name hits a different failure: a 404 status, an HTML content type, and a body cut
		// short.
		for (String name : new String[] {"404.mp3", "html.mp3", "cut.mp3"}) {
			String u = uri(name);
			errors.clear();
			svc.download(u);
			host.run();
			// Neither the target nor its .part file may remain, and the ERROR broadcast names the
			// URI in FILE.
			assertFalse(new File(svc.getPath(u)).exists());
			assertFalse(new File(svc.getPath(u) + ".part").exists());
			assertEquals(u, errors.get(0).getStringExtra(X + "FILE"));
			assertFalse(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").isEmpty());
			assertEquals(ERROR, svc.getItem(u).status);
		}
		errors.clear();
		String u = uri("quiet.mp3");
		// A FileDownloader ERROR sent by hand, without ERROR_MESSAGE, still marks the item as
		// ERROR. FILE repeats the AUDIO_CACHE_FILENAME extra, and no message is added.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FD + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(X + "FROM_URI", u).putExtra(X + "AUDIO_CACHE_FILENAME", ""));
		host.run();
		assertEquals("", errors.get(0).getStringExtra(X + "FILE"));
		assertFalse(errors.get(0).hasExtra(X + "ERROR_MESSAGE"));
		assertEquals(ERROR, svc.getItem(u).status);
	}

	@Test
	public void cancelStopsTheRunningDownloadAndSkipsTheQueuedOne() {
		String a = uri("slow.mp3"), b = uri("ok.mp3");
		List<Intent> cancelled = Host.listen(FD + "CANCELLED");
		assertTrue(svc.download(a));
		// A second request for the same URI starts no second FileDownloader intent, as next()
		// returning null below shows.
		assertTrue(svc.download(a));
		host.deliver(next());
		assertNull(next());
		// Waits until the slow request is mid-body, then runs the main looper so the DOWNLOADING
		// broadcast has updated the item.
		await(started);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DOWNLOADING, svc.getItem(a).status);
		svc.download(b);
		// b reaches FileDownloader's queue behind the running a.
		host.deliver(next());
		// The cancels are recorded when delivered, before release lets a continue. a stops at its
		// next read and b is skipped before connecting, so only slow.mp3 is ever requested.
		svc.cancelDownload(a);
		svc.cancelDownload(b);
		host.deliver(next());
		host.deliver(next());
		release.countDown();
		host.run();
		assertEquals(2, cancelled.size());
		assertEquals(Collections.singletonList("/slow.mp3"), hits);
		// Both end CANCELLED, with no target or .part file left.
		for (String u : new String[] {a, b}) {
			assertEquals(CANCELLED, svc.getItem(u).status);
			assertFalse(new File(svc.getPath(u)).exists());
			assertFalse(new File(svc.getPath(u) + ".part").exists());
		}
	}

	@Test
	public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
		AudioCacheService.registerCacheMap("dl1", null);
		AudioCacheService.registerCacheMap("dl2", null);
		String u = uri("ok.mp3");
		List<Intent> done = Host.listen(AC + "DOWNLOADED");
		// The download starts while dl1 is current and finishes after dl2 is, and its result is
		// expected in dl1's file.
		svc.setCurrentFile("dl1");
		host.run();
		svc.download(u);
		svc.setCurrentFile("dl2");
		host.run();
		assertEquals(u, done.get(0).getStringExtra(X + "FROM_URI"));
		// Reads dl1 back from storage to check the saved flag and status.
		AudioCacheMap saved = new AudioCacheMap(9, null);
		saved.read(app.getFileStreamPath("dl1"));
		assertTrue(saved.isCached(u));
		assertEquals(DOWNLOADED, saved.getStatus(u));
	}
}
