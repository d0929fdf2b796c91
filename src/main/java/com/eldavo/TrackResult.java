package com.eldavo;

// SKELETON: to be filled in
public class TrackResult {
  public String path;
}
