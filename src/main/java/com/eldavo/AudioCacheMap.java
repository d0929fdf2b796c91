package com.eldavo;

// SKELETON: to be filled in
public class AudioCacheMap {
  public interface DeleteResultListener {
    void onDeleteResult(String key, String path, boolean result);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public volatile AudioCacheApi.StatusListener statusListener;
  public volatile DeleteResultListener deleteListener;

  public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public void merge(AudioCacheMap other) {}
  public void setSize(String key, int size) {}
  public void setStatus(String key, CacheItem.CacheItemStatus status) {}
  public void setSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {}
  public void setCached(String key, boolean cached) {}
  public void setFilename(String key, String filename) {}
  public String createFilename(String key) { return ""; }
  public CacheItem.CacheItemStatus getStatus(String key) { return null; }
  public CacheItem getItem(String key) { return CacheItem.empty(); }
  public boolean contains(String key) { return false; }
  public boolean isCached(String key) { return false; }
  public String getPath(String key) { return ""; }
  public String getTempPath(String key) { return ""; }
  public String getDirectory() { return ""; }
}
