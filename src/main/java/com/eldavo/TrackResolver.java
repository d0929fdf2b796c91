package com.eldavo;

// SKELETON: to be filled in
public class TrackResolver {
  public interface DownloadListener {
    void onResult(TrackResult result);

    void onStatus(String message, int code);
  }
}
