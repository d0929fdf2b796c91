/*
 * Declares the calls a bound client can make on the audio cache, each naming an item by its key.
 * In this document the activity names its cache file with setCurrentFilename once connected, then
 * asks isItemSaved and getItemPath with a track's path as the key.
 */
package com.eldavo;

import android.app.PendingIntent;

/**
 * What a bound client of the audio cache can ask of it.
 */
public interface AudioCacheApi {
  /**
   * Hears each change of an item's status.
   */
  interface StatusListener {
    /**
     * Given the key and the new status each time AudioCacheMap.setStatus finds a change.
     */
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
  }

  void setItemSize(String key, int size);

  void setItemStatus(String key, CacheItem.CacheItemStatus status);

  void setItemSizeAndStatus(String key, int size,
                            CacheItem.CacheItemStatus status);

  void setItemCached(String key, boolean cached);

  void queueMergeAndDelete(String filename);

  void setCurrentFilename(String filename);

  boolean queueDownload(String key);

  boolean startDownload(String key, boolean overwrite, boolean autoplay,
                        PendingIntent autoplayIntent);

  void cancelDownload(String key);

  boolean deleteCachedFile(String key);

  CacheItem getCacheItem(String key);

  boolean containsItem(String key);

  boolean isItemSaved(String key);

  String getItemPath(String key);

  String getItemTempPath(String key);

  String getCacheDirectory();
}
