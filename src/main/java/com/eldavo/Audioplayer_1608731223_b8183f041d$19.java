package com.eldavo;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) when track info cannot be
 * obtained.
 */
final class Audioplayer_1608731223_b8183f041d$19
  implements Runnable
{
  final Audioplayer_1608731223_b8183f041d this$0;
  
  Audioplayer_1608731223_b8183f041d$19(Audioplayer_1608731223_b8183f041d activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
