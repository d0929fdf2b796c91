/*
 * An immutable holder of three string tags: artist, album and year.
 */
package com.eldavo;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
  public final String artist;
  public final String album;
  public final String year;

  public TrackInfo(String artist, String album, String year) {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
}
