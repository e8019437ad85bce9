/*
 * Reads a track's artist, album and genre with MediaMetadataRetriever on an AsyncTask and hands
 * the result to a callback on the main thread. retrieve starts the task. The background step sets
 * a failure flag, and onPostExecute uses it to choose between the failure runnable and the
 * callback.
 */
package com.fenremex.sitinurhaliza;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's metadata, as MediaMetadataRetriever reads it.
 */
final class TrackInfo
{
  final String artist;
  final String album;
  final String genre;

  TrackInfo(String artist, String album, String genre)
  {
    this.artist = artist;
    this.album = album;
    this.genre = genre;
  }

  /**
   * Reads the info of a file or URL off the main thread. The answer reaches callback on the main
   * thread, null when the retriever found no metadata; onFailure runs there instead when the
   * retrieval fails.
   */
  static void retrieve(String source, TrackInfoCallback callback, Runnable onFailure)
  {
    new Retriever(callback, onFailure).execute(source);
  }

  private static final class Retriever extends AsyncTask<String, Void, TrackInfo>
  {
    private final TrackInfoCallback callback;
    private final Runnable onFailure;
    /**
     * Written on the worker thread and read in onPostExecute on the main thread.
     */
    private volatile boolean failed;

    Retriever(TrackInfoCallback callback, Runnable onFailure)
    {
      this.callback = callback;
      this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... sources)
    {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
        retriever.setDataSource(sources[0], new HashMap<String, String>());
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // When all three keys are missing the track has no metadata, and the callback gets null
        // rather than an empty TrackInfo.
        if ((artist == null) && (album == null) && (genre == null))
          return null;
        // A partly tagged track keeps the values it has; the missing ones become empty strings.
        return new TrackInfo(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
      }
      catch (RuntimeException e)
      {
        // setDataSource reports an unreadable source with a RuntimeException such as
        // IllegalArgumentException; the flag makes onPostExecute run onFailure.
        failed = true;
        return null;
      }
      finally
      {
        try
        {
          // Frees the retriever on every path, including the early null return.
          retriever.release();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
      // Exactly one of the two runs for each retrieval.
      if (failed)
        onFailure.run();
      else
        callback.onTrackInfo(trackInfo);
    }
  }
}
