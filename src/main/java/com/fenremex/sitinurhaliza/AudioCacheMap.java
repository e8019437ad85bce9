/*
 * Keeps per-URI cache entries in an access-ordered LinkedHashMap capped at the constructor's size.
 * An insert past the cap evicts the least recently used entry and deletes that entry's file.
 * Entries are created as soon as any field is written, and read back through getItem and the
 * getters. Another map's entries can be merged in, and the whole map can be written to a file of
 * one JSON line per entry and read back. The removal listener runs inside this map's lock, since
 * every put happens there; the status listener runs outside it.
 */
package com.fenremex.sitinurhaliza;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by URI, kept in least recently used order. It holds at most
 * its size: adding past it drops the least recently used item, deletes its file and tells the
 * removal listener whether the file is gone. Saved as one JSON object a line.
 */
public class AudioCacheMap
{
        /**
         * Told of each eviction: the key, the file path used, and deleted true when the file was
         * already absent or its delete succeeded.
         */
        public interface EntryRemovalListener
        {
                void onEntryRemoved(String key, String path, boolean deleted);
        }

        /**
         * Cap 0: each entry added is evicted by the same put, so this map never holds anything.
         */
        public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

        /**
         * Each listener field is read once into a local before the call, so clearing it on another
         * thread can't cause a call on null.
         */
        public volatile StatusListener       statusListener;
        public volatile EntryRemovalListener removalListener;
        /**
         * Access order: get and put move a key to the most recent end, containsKey does not.
         * Iteration runs from least to most recently used.
         */
        private final LinkedHashMap<String, CacheItem> items;

        public AudioCacheMap(final int size, EntryRemovalListener removalListener)
        {
                this.removalListener = removalListener;
                this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                        @Override
                        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
                        {
                                // Inside this subclass, size() is the entry count and size is the
                                // constructor's cap. With cap 2 and keys A then B, a read of A
                                // followed by adding C makes the count 3 and evicts B.
                                if (size() <= size) { return false; }
                                // Resolved through the outer getPath, so an entry with no stored
                                // path maps to its default file name.
                                String path = getPath(eldest.getKey());
                                File file = new File(path);
                                // A file that is already missing counts as deleted.
                                boolean deleted = !file.exists() || file.delete();
                                EntryRemovalListener listener = AudioCacheMap.this.removalListener;
                                if (listener != null) { listener.onEntryRemoved(eldest.getKey(), path, deleted); }
                                // The eldest is removed even when its file could not be deleted;
                                // the listener learns that from deleted.
                                return true;
                        }
                };
        }

        /**
         * The map is given no Context, so its files go under java.io.tmpdir, which Android points
         * at the app's own cache directory (Context.getCacheDir()): the app can always write there.
         */
        public String getDirectory()
        {
                return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
        }

        /** The item for key, created on first write. */
        private CacheItem item(String key)
        {
                // Callers already hold the lock; adding a new key may evict the least recently
                // used entry.
                CacheItem item = items.get(key);
                if (item == null) {
                        item = new CacheItem();
                        items.put(key, item);
                }
                return item;
        }

        public synchronized boolean isTracked(String key)
        {
                return items.containsKey(key);
        }

        public synchronized boolean isCached(String key)
        {
                // An entry that is present but has no flag counts as not cached.
                CacheItem item = items.get(key);
                return (item != null) && item.flag;
        }

        public synchronized CacheItem getItem(String key)
        {
                CacheItem item = items.get(key);
                // An unknown key gets a fresh item that is not stored, so writes to it change
                // nothing. A known key returns the live object.
                return (item != null) ? item : CacheItem.empty();
        }

        public CacheItem.ItemStatus getStatus(String key)
        {
                // Not synchronized itself; getItem takes the lock.
                return getItem(key).status;
        }

        /** The item's own path, or a file in getDirectory() named from the URI. */
        public synchronized String getPath(String key)
        {
                CacheItem item = items.get(key);
                // An empty stored path falls back to the default name.
                if ((item != null) && (item.path.length() > 0)) { return item.path; }
                return new File(getDirectory(), key.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
        }

        public synchronized void setPath(String key, String path)
        {
                item(key).path = path;
        }

        public String makeTempPath(String key)
        {
                // For that example the result is the same path with ".part" added; nothing is
                // stored.
                return getPath(key) + ".part";
        }

        public synchronized void setTempPath(String key, String tempPath)
        {
                item(key).tempPath = tempPath;
        }

        public synchronized String getTempPath(String key)
        {
                // Returns an empty string for a key that isn't tracked.
                return getItem(key).tempPath;
        }

        public synchronized void setFlag(String key, boolean flag)
        {
                item(key).flag = flag;
        }

        public void setStatus(String key, CacheItem.ItemStatus status)
        {
                // The field is set under the lock, and the listener runs after the lock is
                // released, so it is called without this map's monitor held.
                synchronized (this) { item(key).status = status; }
                StatusListener listener = statusListener;
                if (listener != null) { listener.onStatusChanged(key, status); }
        }

        public synchronized void setProgress(String key, int progress)
        {
                item(key).progress = progress;
        }

        public void setProgress(String key, int progress, CacheItem.ItemStatus status)
        {
                // These are two separately locked steps, so another thread can see the new
                // progress with the old status. The listener hears only of the status.
                setProgress(key, progress);
                setStatus(key, status);
        }

        /** Takes the other map's items that this one lacks. */
        public void mergeFrom(AudioCacheMap other)
        {
                Map<String, CacheItem> theirs;
                // The snapshot is taken under the other map's lock and merged under this map's
                // lock alone, so the two locks are never held together.
                synchronized (other) { theirs = new LinkedHashMap<>(other.items); }
                synchronized (this) {
                        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                                // Existing keys keep their own item. New keys share the other
                                // map's CacheItem objects rather than copies, and each put here
                                // may evict.
                                if (!items.containsKey(entry.getKey())) { items.put(entry.getKey(), entry.getValue()); }
                        }
                }
        }

        public synchronized void write(File file) throws IOException
        {
                // Replaces the file's content. Items are written least recently used first, so
                // read restores the same order.
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                                CacheItem item = entry.getValue();
                                out.write(new JSONObject()
                                        .put("key", entry.getKey())
                                        .put("status", item.status.name())
                                        .put("flag", item.flag)
                                        .put("path", item.path)
                                        .put("tempPath", item.tempPath)
                                        .put("progress", item.progress)
                                        .toString());
                                // One record per line; JSONObject.toString escapes line breaks
                                // inside values.
                                out.write('\n');
                        }
                } catch (JSONException e) {
                        // JSON errors surface as IOException, so callers handle a single exception
                        // type.
                        throw new IOException(e);
                }
        }

        /** Adds the items saved in file; FileNotFoundException when there is none. */
        public synchronized void read(File file) throws IOException
        {
                // Keys already in the map are updated field by field and others are added. If the
                // file has more lines than the cap, the earliest entries are evicted, files
                // included.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                        for (String line = in.readLine(); line != null; line = in.readLine()) {
                                JSONObject json = new JSONObject(line);
                                CacheItem item = item(json.getString("key"));
                                // An unknown status name throws IllegalArgumentException, which is
                                // reported as IOException. Lines read before a bad one stay
                                // applied.
                                item.status   = CacheItem.ItemStatus.valueOf(json.getString("status"));
                                item.flag     = json.getBoolean("flag");
                                item.path     = json.getString("path");
                                item.tempPath = json.getString("tempPath");
                                item.progress = json.getInt("progress");
                        }
                } catch (JSONException | IllegalArgumentException e) {
                        throw new IOException(e);
                }
        }
}
