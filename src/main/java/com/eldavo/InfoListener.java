package com.eldavo;

// SKELETON: to be filled in
public interface InfoListener {
  void onInfo(TrackInfo trackInfo);
}
