package com.fenremex.sitinurhaliza;

import android.widget.Toast;

final class Audioplayer_1598451143_53245b4766$19
  implements Runnable
{
  final Audioplayer_1598451143_53245b4766 this$0;

  Audioplayer_1598451143_53245b4766$19(Audioplayer_1598451143_53245b4766 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it doesn't stay up over the toast.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
