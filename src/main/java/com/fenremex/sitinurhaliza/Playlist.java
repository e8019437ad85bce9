package com.fenremex.sitinurhaliza;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's details and its tracks. PlaylistLoader reads and writes it as an app file;
 * PlaylistExpander builds it from a template's details and string arrays.
 */
public class Playlist {

	String id;
	String title;
	String description;
	String author;
	String image;
	String category;
	final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * A playlist file is a header line, a JSON object with the time it was written and the
	 * playlist's details, followed by one JSON object a line for each track.
	 */
	static class PlaylistLoader {

		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile State state = State.PENDING;
		/** When the file that readHeader() read was written, in milliseconds. */
		long timestamp;
		private Playlist playlist;
		private BufferedReader reader;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file; a header that can't be parsed
		 * leaves the loader FAILED.
		 */
		void readHeader(Context context, String filename) throws IOException {
			state = State.RUNNING;
			reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
			try {
				String line = reader.readLine();
				JSONObject header = new JSONObject(line != null ? line : "");
				timestamp = header.getLong("timestamp");
				playlist = new Playlist();
				playlist.id = header.optString("id", null);
				playlist.title = header.optString("title", null);
				playlist.description = header.optString("description", null);
				playlist.author = header.optString("author", null);
				playlist.image = header.optString("image", null);
				playlist.category = header.optString("category", null);
			} catch (JSONException e) {
				state = State.FAILED;
				reader.close();
			}
		}

		/** Reads the tracks after the header; stops early once the state is CANCELLED. */
		Playlist readPlaylist(Context context) throws IOException {
			try {
				for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
					JSONObject track = new JSONObject(line);
					playlist.tracks.add(new AudioItem(
						track.getString("file"),
						track.optString("title"),
						track.optString("description"),
						AudioItem.TrackType.valueOf(track.getString("type"))
					));
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException(e);
			} finally {
				reader.close();
			}
			if (!isCancelled()) {
				state = State.DONE;
			}
			return playlist;
		}

		void write(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				out.write(new JSONObject()
					.put("timestamp", System.currentTimeMillis())
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("image", playlist.image)
					.put("category", playlist.category)
					+ "\n");
				for (AudioItem item : playlist.tracks) {
					out.write(new JSONObject()
						.put("file", item.file)
						.put("title", item.title)
						.put("description", item.description)
						.put("type", item.trackType.name())
						+ "\n");
				}
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			state = State.DONE;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Builds a playlist with the given details and one track for each entry of the string arrays
	 * handed to expand().
	 */
	static class PlaylistExpander {

		String description;
		String author;
		String image;
		String category;
		private final Playlist playlist = new Playlist();
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		PlaylistExpander(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		}

		/** Stops early once cancel() is called. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = PlaylistLoader.State.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
			}
			if (!isCancelled()) {
				state = PlaylistLoader.State.DONE;
			}
			return this;
		}

		Playlist build() {
			playlist.description = description;
			playlist.author = author;
			playlist.image = image;
			playlist.category = category;
			return playlist;
		}

		void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}
	}
}
