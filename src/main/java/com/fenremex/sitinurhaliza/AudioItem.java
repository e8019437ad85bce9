package com.fenremex.sitinurhaliza;

/**
 * One track of a playlist: a file path or a URL, with its title, description and track type.
 */
final class AudioItem
{
  enum TrackType
  {
    /** A file on this device */
    LOCAL,
    /** A URL, played over the network */
    REMOTE
  }

  final String file;
  final String title;
  final String description;
  final TrackType trackType;

  AudioItem(String file, String title, String description, TrackType trackType)
  {
    this.file = file;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
}
