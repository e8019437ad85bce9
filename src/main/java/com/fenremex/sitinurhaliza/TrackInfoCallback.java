package com.fenremex.sitinurhaliza;

interface TrackInfoCallback
{
  /** Called on the main thread; trackInfo is null when the track has no metadata. */
  void onTrackInfo(TrackInfo trackInfo);
}
