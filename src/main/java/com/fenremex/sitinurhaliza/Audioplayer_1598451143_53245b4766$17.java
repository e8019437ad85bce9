package com.fenremex.sitinurhaliza;

final class Audioplayer_1598451143_53245b4766$17
  implements TrackInfoCallback
{
  final Audioplayer_1598451143_53245b4766 this$0;
  final AudioItem val$item;

  Audioplayer_1598451143_53245b4766$17(Audioplayer_1598451143_53245b4766 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1598451143_53245b4766.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }

    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Audioplayer_1598451143_53245b4766.access$5100(this.this$0);
    // Set before showDialog so the flag is already true when dialog 2 is built.
    this.this$0.trackInfoShown = true;
    Audioplayer_1598451143_53245b4766.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
