package com.eldavo;

/**
 * Fallback that shows dialog 2 with only the title and path, clearing the tag fields. Unlike $17,
 * access$5500 runs before the fields are filled.
 */
final class Audioplayer_1608731223_b8183f041d$18
  implements Runnable
{
  final Audioplayer_1608731223_b8183f041d this$0;
  final AudioItem val$a;
  
  Audioplayer_1608731223_b8183f041d$18(Audioplayer_1608731223_b8183f041d activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1608731223_b8183f041d.access$5300(this$0);
    Audioplayer_1608731223_b8183f041d.access$5500(this$0);
    this$0.trackTitle = val$a.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackComment = "";
    this$0.trackPath = val$a.path;
    Audioplayer_1608731223_b8183f041d.access$5100(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
