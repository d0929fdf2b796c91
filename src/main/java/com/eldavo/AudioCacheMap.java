/*
 * Keeps every item in one LinkedHashMap in insertion order, so the first key is always the oldest,
 * and removing then putting a key (as merge does) moves it to the newest end. Each mutator changes
 * the map under this object's monitor, then calls trim, which takes the lock again per dropped
 * item and deletes files with it released. Readers get copies, so no caller holds an item the map
 * can still change. write and read share one binary format, which the loader, saver and updater
 * services use.
 */
package com.eldavo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheItems of one audio cache file, by key (the URI the item is downloaded from), oldest
 * first. Setters add a missing item as the newest; past the capacity the oldest items are dropped
 * and their cached files deleted, each deletion reported to deleteListener. Each change of an
 * item's status (a new item counts as one) goes to statusListener. Safe to use from the service's
 * main thread and its workers' background threads at once; listeners are called outside the lock.
 */
public class AudioCacheMap {
  /**
   * Given the key and path of each file trim tried to delete, and whether File.delete returned
   * true.
   */
  public interface DeleteResultListener {
    void onDeleteResult(String key, String path, boolean result);
  }

  /**
   * Capacity 0: it never holds an item.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * The cached files' directory. The map gets no Context, so this is the process's temporary
   * directory, which Android sets to the app's cache directory: private to the app, writable
   * without a permission, and cleared by the system when storage runs low, which startDownload
   * allows for by checking that a cached file still exists. Environment's context-free
   * directories are shared storage, closed to apps under scoped storage.
   */
  private static final String DIRECTORY =
    new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

  /**
   * Volatile, and read once into a local before each use, so a listener set or cleared on another
   * thread is seen and the null check and the call see the same object.
   */
  public volatile AudioCacheApi.StatusListener statusListener;
  public volatile DeleteResultListener deleteListener;
  /**
   * Fixed at construction; trim brings the item count back to at most this, and 0 keeps none.
   */
  private final int capacity;
  /**
   * The insertion order is the age order trim depends on. Guarded by this object's monitor.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<> ();

  public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  /**
   * Copies field by field, so getItem and merge hand out items detached from this map's own.
   */
  private static CacheItem copy(CacheItem item) {
    CacheItem copy = CacheItem.empty();
    copy.filename = item.filename;
    copy.size = item.size;
    copy.status = item.status;
    copy.cached = item.cached;
    return copy;
  }

  // The caller holds the lock.
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.empty();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Drops the oldest items while there are more than the capacity; a dropped item's cached file,
   * if it is there, is deleted and the outcome reported to deleteListener.
   */
  private void trim() {
    // One item per pass is removed under the lock, and its file is deleted after the lock is
    // released, so file I/O and the listener never run while other threads wait on the map. For
    // example, capacity 2 with keys a, b, c: a is removed and its file handled, then the loop sees
    // size 2 and returns.
    while (true) {
      String key;
      String path;
      boolean cached;
      synchronized (this) {
        if (items.size() <= capacity) {
          return;
        }
        key = items.keySet().iterator().next();
        // Taken before the remove, since getPath needs the item's filename.
        path = getPath(key);
        cached = items.remove(key).cached;
      }
      // Only an item marked cached whose file still exists is deleted and reported; other dropped
      // items leave no trace.
      if (cached && new File(path).exists()) {
        boolean result = new File(path).delete();
        DeleteResultListener listener = deleteListener;
        if (listener != null) {
          listener.onDeleteResult(key, path, result);
        }
      }
    }
  }

  /**
   * Copies other's items into this map, as its newest; they replace items of the same keys.
   */
  public void merge(AudioCacheMap other) {
    // Snapshots other under its own lock, then inserts under this one, so the two monitors are
    // never held together and two maps merging into each other cannot deadlock.
    Map<String, CacheItem> copies = new LinkedHashMap<> ();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        copies.put(entry.getKey(), copy(entry.getValue()));
      }
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
        // Removing first moves an existing key to the newest end; put alone would keep its old
        // place.
        items.remove(entry.getKey());
        items.put(entry.getKey(), entry.getValue());
      }
    }
    // The merged items can push older ones out, and if other holds more than the capacity, its own
    // oldest items go too.
    trim();
  }

  public void setSize(String key, int size) {
    synchronized (this) {
      item(key).size = size;
    }
    trim();
  }

  public void setStatus(String key, CacheItem.CacheItemStatus status) {
    boolean changed;
    synchronized (this) {
      CacheItem item = items.get(key);
      // A key with no item counts as a change even for READY, the status an empty item starts
      // with.
      changed = item == null || item.status != status;
      item(key).status = status;
    }
    // Trim runs before the listener, so a listener that queries the map sees it already within
    // capacity.
    trim();
    AudioCacheApi.StatusListener listener = statusListener;
    if (changed && listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  public void setSizeAndStatus(String key, int size,
                               CacheItem.CacheItemStatus status) {
    // Two separately locked steps: the size is set and trimmed before the status changes, and only
    // the status step reaches the listener.
    setSize(key, size);
    setStatus(key, status);
  }

  public void setCached(String key, boolean cached) {
    synchronized (this) {
      item(key).cached = cached;
    }
    trim();
  }

  public void setFilename(String key, String filename) {
    synchronized (this) {
      item(key).filename = filename;
    }
    trim();
  }

  /**
   * The same name for the same key, safe in a file system: the hex hash of the key, '_', and the
   * last segment of the key's path with other characters than letters, digits, '.', '_' and '-'
   * turned into '_'. For example "http://h/a/My%20Song.mp3?x=1" gives "<hash>_My_20Song.mp3".
   */
  public String createFilename(String key) {
    // The query and fragment are cut first; with no '/' left, lastIndexOf gives -1 and the whole
    // remaining key is kept.
    String name = key.replaceFirst("[?#].*", "");
    name = name.substring(name.lastIndexOf('/') + 1);
    // The hash prefix tells apart keys whose paths end in the same segment.
    return Integer.toHexString(key.hashCode()) + "_" +
      name.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  /**
   * A missing key's status is that of an empty item, READY.
   */
  public synchronized CacheItem.CacheItemStatus getStatus(String key) {
    return getItem(key).status;
  }

  /**
   * A copy of the key's item, or an empty item if there is none.
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? copy(item) : CacheItem.empty();
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  /**
   * The item's file in getDirectory(), or "" when the key has no item or its item no filename.
   */
  public synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    // A key with an item but no filename, as after setSize or setStatus alone, has no path.
    if (item == null || item.filename.length() == 0) {
      return "";
    }
    return new File(DIRECTORY, item.filename).getPath();
  }

  /**
   * The path with ".tmp" added, or "" when the path is.
   */
  public String getTempPath(String key) {
    String path = getPath(key);
    // The temp file lies beside the cached file, in the same directory.
    return path.length() > 0 ? path + ".tmp" : "";
  }

  public String getDirectory() {
    return DIRECTORY;
  }

  /**
   * Writes the item count, then per item, oldest first: key, filename, size, status name, cached.
   */
  public synchronized void write(OutputStream out) throws IOException {
    // The stream is not closed here, so the caller's stream stays open; the flush below pushes the
    // buffered bytes through before the caller closes it.
    DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
    data.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      data.writeUTF(entry.getKey());
      data.writeUTF(item.filename);
      data.writeInt(item.size);
      // Stored by name, so reordering the enum keeps old files readable, while renaming a constant
      // makes read throw.
      data.writeUTF(item.status.name());
      data.writeBoolean(item.cached);
    }
    data.flush();
  }

  /**
   * Reads what write wrote, adding the items as the newest; no listener hears of them.
   */
  public void read(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(new BufferedInputStream(in));
    // A count of zero or less reads nothing; a file that ends early throws EOFException, an
    // IOException, with the items read so far already in the map.
    for (int n = data.readInt(); n > 0; n--) {
      String key = data.readUTF();
      CacheItem item = CacheItem.empty();
      item.filename = data.readUTF();
      item.size = data.readInt();
      try {
        item.status = CacheItem.CacheItemStatus.valueOf(data.readUTF());
      } catch (IllegalArgumentException e) {
        // Wrapped so callers treat an unknown status like any other unreadable file.
        throw new IOException("Unknown status in cache file", e);
      }
      item.cached = data.readBoolean();
      // Locked per item, so readers on other threads wait only for a single put rather than the
      // whole read.
      synchronized (this) {
        items.put(key, item);
      }
    }
    // One trim at the end; since items come oldest first, a file with more items than the capacity
    // keeps only its newest ones.
    trim();
  }
}
