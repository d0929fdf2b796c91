package com.eldavo;

/**
 * Fills the track-info fields from the lookup and shows dialog 2. A null result leaves artist,
 * album and year empty.
 */
final class Audioplayer_1608731223_b8183f041d$17
  implements InfoListener
{
  final Audioplayer_1608731223_b8183f041d this$0;
  final AudioItem val$a;
  
  Audioplayer_1608731223_b8183f041d$17(Audioplayer_1608731223_b8183f041d activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1608731223_b8183f041d.access$5300(this$0);
    this$0.trackTitle = val$a.title;
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackComment = "";
    this$0.trackPath = val$a.path;
    Audioplayer_1608731223_b8183f041d.access$5100(this$0);
    // The ready flag is set only after every field, including the path, has been assigned.
    this$0.trackInfoReady = true;
    Audioplayer_1608731223_b8183f041d.access$5500(this$0);
    this$0.showDialog(2);
  }
}
