/*
 * Mutable fields whose defaults empty() returns; AudioCacheMap copies them field by field and
 * writes each one, so a new field needs adding to copy, write and read.
 */
package com.eldavo;

/**
 * One entry of an AudioCacheMap: the name of its cached file (in the map's directory), its size,
 * its download status, and whether the file was downloaded completely.
 */
public class CacheItem {
  public enum CacheItemStatus {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String filename = "";
  public int size;
  public CacheItemStatus status = CacheItemStatus.READY;
  public boolean cached;

  /**
   * A new item with no file, size 0, status READY, not cached.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
