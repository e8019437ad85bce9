package com.fenremex.sitinurhaliza;

final class Audioplayer_1598451143_53245b4766$16
  implements TrackLoader.LoadListener
{
  final Audioplayer_1598451143_53245b4766 this$0;
  final AudioItem val$item;

  Audioplayer_1598451143_53245b4766$16(Audioplayer_1598451143_53245b4766 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onLoaded(TrackResult result)
  {
    // Hands the item this listener was created for to the activity along with the result.
    Audioplayer_1598451143_53245b4766.access$3300(this.this$0, this.val$item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other error code is ignored.
    if ((code == -3) || (code == -1))
      this.this$0.errorMessage = message;
  }
}
