/*
 * A single-field value object whose path is fixed in the constructor.
 */
package com.eldavo;

/**
 * What a TrackResolver found for a track: the local file to play, or null when there is none.
 */
public class TrackResult {
  public final String path;

  public TrackResult(String path) {
    this.path = path;
  }
}
