package com.eldavo;

// SKELETON: to be filled in
public class CacheItem {
  public enum CacheItemStatus {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String filename = "";
  public int size;
  public CacheItemStatus status = CacheItemStatus.READY;
  public boolean cached;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
