package com.fenremex.sitinurhaliza;

final class Audioplayer_1598451143_53245b4766$18
  implements Runnable
{
  final Audioplayer_1598451143_53245b4766 this$0;
  final AudioItem val$item;

  Audioplayer_1598451143_53245b4766$18(Audioplayer_1598451143_53245b4766 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Fallback with the same outcome as a null TrackInfo, except that access$5500 runs before the
    // info fields are set rather than after.
    this.this$0.removeDialog(3);
    Audioplayer_1598451143_53245b4766.access$5300(this.this$0);
    Audioplayer_1598451143_53245b4766.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Audioplayer_1598451143_53245b4766.access$5100(this.this$0);
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
