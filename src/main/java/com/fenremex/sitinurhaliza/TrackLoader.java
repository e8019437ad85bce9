package com.fenremex.sitinurhaliza;

import android.content.Context;

import java.io.File;

/**
 * Resolves an AudioItem, by its track type, into the TrackResult that AudioService plays.
 */
final class TrackLoader
{
  interface LoadListener
  {
    void onLoaded(TrackResult result);

    /** code is -3 when a remote track finds no network, -1 when the track can't be resolved. */
    void onError(String message, int code);
  }

  private TrackLoader()
  {
  }

  static void load(Context context, AudioItem item, LoadListener listener)
  {
    if (item.trackType == AudioItem.TrackType.REMOTE)
    {
      if (NetworkUtils.isNetworkAvailable())
        listener.onLoaded(new TrackResult(item.file));
      else
        listener.onError(context.getString(R.string.no_network), -3);
    }
    else if ((item.trackType == AudioItem.TrackType.LOCAL) && new File(item.file).isFile())
      listener.onLoaded(new TrackResult(item.file));
    else
      listener.onError(context.getString(R.string.unable_to_load_track), -1);
  }
}
