package com.fenremex.sitinurhaliza;

/**
 * A resolved track: the path or URL that AudioService plays.
 */
final class TrackResult
{
  final String uri;

  TrackResult(String uri)
  {
    this.uri = uri;
  }
}
