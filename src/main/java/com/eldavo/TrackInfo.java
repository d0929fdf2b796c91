package com.eldavo;

// SKELETON: to be filled in
public class TrackInfo {
  public String artist;
  public String album;
  public String year;
}
