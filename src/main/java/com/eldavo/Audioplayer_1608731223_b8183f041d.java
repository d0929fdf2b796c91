package com.eldavo;

import android.app.Activity;

// SKELETON: to be filled in
public class Audioplayer_1608731223_b8183f041d extends Activity {
  String errorMessage;
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackYear;
  String trackComment;
  String trackPath;
  boolean trackInfoReady;

  static void access$3300(Audioplayer_1608731223_b8183f041d activity, AudioItem item, TrackResult result) {
  }

  static void access$5100(Audioplayer_1608731223_b8183f041d activity) {
  }

  static void access$5300(Audioplayer_1608731223_b8183f041d activity) {
  }

  static void access$5500(Audioplayer_1608731223_b8183f041d activity) {
  }
}
