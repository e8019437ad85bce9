/*
 * Robolectric tests of AudioCacheService's cache bookkeeping. They cover saving and reloading a
 * named cache file, merging an older file into the current one, deleting a track's file, and
 * evicting the least recently used track when the cache is full. The service is reached both
 * through its binder and through action intents started by a Host. Outcomes are read from lists
 * that Host.listen fills for each broadcast action. tearDown unregisters every file name the tests
 * use and deletes the created track files.
 */
package com.fenremex.sitinurhaliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	private static final String P = "com.fenremex.sitinurhaliza.";
	private final Host host = new Host();
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> saved = Host.listen(P + "AudioCache.broadcast.SAVED");
	private final List<Intent> loaded = Host.listen(P + "AudioCache.broadcast.LOADED");
	private final List<Intent> deleted = Host.listen(P + "AudioCache.broadcast.DELETED");
	private final List<Intent> errors = Host.listen(P + "AudioCache.broadcast.ERROR");
	private final List<File> created = new ArrayList<>();

	@After
	public void tearDown() {
		host.service(AudioCacheService.class).onDestroy();
		for (String name : new String[] {"acSave", "acOld", "acNew", "acGone"}) {
			AudioCacheService.registerCacheMap(name, null);
		}
		for (File f : created) {
			// An undeletable track is a directory holding x, so x must go first for the directory
			// delete to succeed.
			new File(f, "x").delete();
			f.delete();
		}
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		Intent intent = new Intent(context, AudioCacheService.class);
		return ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(intent)).getService();
	}

	private Intent command(String action, String filename) {
		Intent intent = new Intent(P + "AudioCache.action." + action).setClass(context, AudioCacheService.class);
		// With a null filename the FILENAME extra is left out.
		return filename == null ? intent : intent.putExtra(P + "extra.FILENAME", filename);
	}

	/** Puts a file, or a non-empty directory that cannot be deleted, at a cached track's path. */
	private File track(AudioCacheService service, String uri, boolean undeletable) throws Exception {
		service.setFlag(uri, true);
		File file = new File(service.getPath(uri));
		created.add(file);
		file.getParentFile().mkdirs();
		// File.delete fails on a non-empty directory, so the undeletable variant is a track whose
		// removal always fails.
		assertTrue(undeletable ? file.mkdir() && new File(file, "x").createNewFile() : file.createNewFile());
		return file;
	}

	private String unableToDelete(File file) {
		return context.getString(R.string.unable_to_delete_file, file.getPath());
	}

	@Test
	public void savedCacheLoadsBackAndUnchangedCacheIsNotSavedAgain() {
		AudioCacheService service = bind();
		host.start(command("LOAD_CACHE", "acSave"));
		// No acSave file exists yet, so this load is expected to report exactly one error.
		assertEquals(1, errors.size());
		service.setCurrentFile("acSave");
		host.run();
		service.setFlag("http://a/1", true);
		service.setStatus("http://a/1", CacheItem.ItemStatus.DOWNLOADED);
		host.start(command("SAVE_CACHE", null));
		assertEquals(1, saved.size());
		assertTrue(context.getFileStreamPath("acSave").exists());

		// Nothing has changed since the save above, so this request must not broadcast SAVED
		// again.
		host.start(command("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
		assertEquals(1, saved.size());

		// Changes the item in memory so the following load can prove it restores the saved values.
		service.setFlag("http://a/1", false);
		service.setStatus("http://a/1", CacheItem.ItemStatus.ERROR);
		host.start(command("LOAD_CACHE", null));
		assertEquals("acSave", loaded.get(0).getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isCached("http://a/1"));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem("http://a/1").status);

		// Spins until the clock moves past the save's millisecond, so the change below is stamped
		// strictly later and ONLY_IF_CHANGED must save.
		for (long t = System.currentTimeMillis(); System.currentTimeMillis() <= t; ) { } // a later change time
		service.setStatus("http://a/1", CacheItem.ItemStatus.QUEUED);
		host.start(command("SAVE_CACHE", "acSave").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		assertEquals(2, saved.size());
	}

	@Test
	public void oldFileIsKeptApartUntilMergedIntoTheCurrentOneAndDeleted() {
		AudioCacheService service = bind();
		// Flagged before any current file is set; the assertion below checks that it survives
		// setCurrentFile.
		service.setFlag("http://b/0", true);
		service.setCurrentFile("acOld");
		host.run();
		assertTrue(service.isCached("http://b/0"));
		service.setFlag("http://b/1", true);
		host.start(command("SAVE_CACHE", null));
		// Delivered rather than started. With acNew set next, no LOADED broadcast is expected, and
		// b/1, saved only in acOld, is not tracked.
		host.deliver(command("LOAD_CACHE", null));
		service.setCurrentFile("acNew");
		host.run();
		assertTrue(loaded.isEmpty());
		assertFalse(service.isTracked("http://b/1"));

		service.setFlag("http://b/2", true);
		// Merging acOld keeps b/2, added under acNew, and brings back b/1. Afterwards acOld is
		// gone from storage.
		service.loadAndMerge("acOld");
		host.run();
		assertEquals("acOld", loaded.get(0).getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isCached("http://b/1"));
		assertTrue(service.isCached("http://b/2"));
		assertFalse(context.getFileStreamPath("acOld").exists());

		int errorCount = errors.size();
		// A merge of a file that doesn't exist is expected to be silent, adding no ERROR.
		service.loadAndMerge("acGone");
		host.run();
		assertEquals(errorCount, errors.size());
		// Both files now exist; merging them again is expected to add no LOADED broadcast and to
		// leave both files in place.
		host.start(command("SAVE_CACHE", "acOld"));
		host.start(command("SAVE_CACHE", "acGone"));
		service.loadAndMerge("acOld");
		service.loadAndMerge("acGone");
		host.run();
		assertTrue(context.getFileStreamPath("acOld").exists());
		assertTrue(context.getFileStreamPath("acGone").exists());
		assertEquals(1, loaded.size());
	}

	@Test
	public void deletingATrackRemovesItsFileButKeepsItTracked() throws Exception {
		AudioCacheService service = bind();
		File file = track(service, "http://c/1", false);
		// Deleting keeps the entry but clears its cached flag, and broadcasts DELETED with the
		// URI.
		host.start(command("DELETE", null).putExtra(P + "extra.FROM_URI", "http://c/1"));
		assertFalse(file.exists());
		assertTrue(service.isTracked("http://c/1"));
		assertFalse(service.isCached("http://c/1"));
		assertEquals("http://c/1", deleted.get(0).getStringExtra(P + "extra.FROM_URI"));

		File dir = track(service, "http://c/2", true);
		// When the file can't be removed, no DELETED follows. The ERROR message names the path,
		// and the track stays cached.
		service.delete("http://c/2");
		host.run();
		assertEquals(1, deleted.size());
		assertEquals(unableToDelete(dir), errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(service.isCached("http://c/2"));
	}

	@Test
	public void fullCacheDropsLeastRecentlyUsedTrackAndItsFile() throws Exception {
		AudioCacheService service = bind();
		File first = track(service, "http://d/first", false);
		File dir = track(service, "http://d/dir", true);
		// Reading first marks it as used, so dir becomes the least recently used entry and first
		// the next one.
		service.getItem("http://d/first");
		// first and dir plus size minus two more fill the cache exactly. With a size of 10,
		// entries 2 to 9 make ten, and nothing is evicted yet.
		for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setFlag("http://d/" + i, true);
		}
		host.run();
		assertTrue(deleted.isEmpty() && errors.isEmpty());
		// One entry past the size evicts dir; its file can't be removed, so an ERROR is sent while
		// first is kept.
		service.setFlag("http://d/last", true);
		host.run();
		assertFalse(service.isTracked("http://d/dir"));
		assertEquals(unableToDelete(dir), errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(first.exists());
		// The next entry evicts first, whose file is deleted with a DELETED broadcast, while later
		// entries such as d/2 stay.
		service.setFlag("http://d/more", true);
		host.run();
		assertFalse(service.isTracked("http://d/first"));
		assertFalse(first.exists());
		assertEquals("http://d/first", deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
		assertTrue(service.isTracked("http://d/2"));
	}
}
