/*
 * A one-method callback that receives the tags a lookup produced.
 */
package com.eldavo;

/**
 * Hears the answer of a track-info lookup.
 */
public interface InfoListener {
  void onInfo(TrackInfo trackInfo);
}
