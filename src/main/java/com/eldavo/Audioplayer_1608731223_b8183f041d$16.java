package com.eldavo;

/**
 * Download listener for a single AudioItem. The result is passed on to the activity together with
 * that item.
 */
final class Audioplayer_1608731223_b8183f041d$16
  implements TrackResolver.DownloadListener
{
  final Audioplayer_1608731223_b8183f041d this$0;
  final AudioItem val$a;
  
  Audioplayer_1608731223_b8183f041d$16(Audioplayer_1608731223_b8183f041d activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onResult(TrackResult result)
  {
    Audioplayer_1608731223_b8183f041d.access$3300(this$0, val$a, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message as the error; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this$0.errorMessage = message;
    }
  }
}
