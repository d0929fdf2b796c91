/*
 * Keeps an in-memory map of audio download items for one named cache file at a time, and runs
 * helper services that download files and save, load or update cache files. Requests come in as
 * intent actions in onStartCommand or as AudioCacheApi calls on a bound instance. Each request
 * starts a helper service with intent extras. The helpers answer with local broadcasts, which four
 * inner receivers turn into changes to the current map and into broadcasts under this service's
 * own prefix. savingFilename and loadingFilename track the save and the load in flight, and a
 * counter of started downloads holds the service in the foreground until they finish, when the
 * cache is saved if dirty.
 */
package com.eldavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi directly, so bound clients and the intent actions in onStartCommand
 * reach the same methods and the same currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Every broadcast this service sends uses this prefix plus a suffix such as LOADED, DELETED,
   * DOWNLOADED, ERROR or STATUS_CHANGE, so listeners must register for the full string.
   */
  private static final String BROADCAST_PREFIX =
    "com.eldavo.AudioCache.broadcast.";

  /**
   * Carries an item key, not a cache filename, in ERROR and STATUS_CHANGE broadcasts;
   * broadcastError puts an empty string here.
   */
  private static final String EXTRA_FILE =
    "com.eldavo.extra.FILE";

  /**
   * Capacity given to every AudioCacheMap this service creates, and returned by
   * getDefaultCapacity.
   */
  private static final int DEFAULT_CAPACITY = 1024;

  // Keys: Audio cache filenames;
  // Values: AudioCacheMap objects containing those files' download data;
  private static Map<String, AudioCacheMap> cacheMaps = null;

  /**
   * Assigned in onCreate; every broadcast helper sends through it, so they cannot be called before
   * onCreate without a NullPointerException.
   */
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * When non-null, gets each item status change after the STATUS_CHANGE broadcast has gone out.
   */
  private AudioCacheApi.StatusListener statusListener;
  /**
   * Name under which currentCache is stored and saved. It stays empty until the first
   * setCurrentFilename, which uses that empty state to choose a merging switch.
   */
  private String currentFilename = "";
  /**
   * Keys of downloads this service started or saw start. It is created lazily and set back to null
   * once emptied, which is why isPendingDownload checks for null.
   */
  private Set<String> pendingDownloads;
  /**
   * Filename of the save in flight. startSaving refuses a second save of the same name, and the
   * saver receiver only acts on broadcasts for this name before resetting it to "".
   */
  private String savingFilename;
  /**
   * Filename of the load in flight, with the same duplicate guard in startLoading; reset to "" on
   * load completion, cancel or error, and in onCreate and onDestroy.
   */
  private String loadingFilename;
  /**
   * When non-empty, the saver receiver starts loading this name as soon as the current save ends;
   * startLoading clears it when that name starts loading.
   */
  private String queuedFilename = "";
  /**
   * Set from System.currentTimeMillis on every item status change and after each load or merge;
   * compared with lastSavedTime by isCacheDirty.
   */
  private long lastChangedTime;
  private long lastSavedTime;
  /**
   * Start time of the save in flight; on SAVED it becomes lastSavedTime, so changes made during
   * the write keep the cache dirty.
   */
  private long savingStartTime;
  /**
   * Number of startForeground calls not yet matched by a download outcome. When it reaches zero or
   * below it is clamped to 0, the cache is saved if dirty, and the foreground notification is
   * removed.
   */
  private int foregroundCount;

  /**
   * Each download reposts the same notification id, so all downloads share one notification while
   * the count tracks how many are outstanding.
   */
  private void startForegroundNotification(Notification note) {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, note);
  }

  static int getDefaultCapacity() {
    return DEFAULT_CAPACITY;
  }

  /**
   * Creates the shared concurrent map on first use. A null cache removes the entry, because
   * ConcurrentHashMap rejects null values; null or empty filenames are ignored.
   */
  public static void putCacheMap(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<> ();
      }
      if (cacheMaps != null) {
        if (cache != null) {
          cacheMaps.put(filename, cache);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty filename, before anything was ever stored, or for an unknown
   * name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0 &&
        cacheMaps != null) {
      return cacheMaps.get(filename);
    } else {
      return null;
    }
  }

  /**
   * Stores a "notfound_"+filename flag in private preferences named after this class;
   * queueMergeAndDelete reads it to skip that file later. apply() writes asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences(
        AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Attached to every map this service uses, turning the map's delete outcomes into a DELETED
   * broadcast or an ERROR broadcast whose message names the path.
   */
  private AudioCacheMap.DeleteResultListener deleteListener =
    new AudioCacheMap.DeleteResultListener() {
      @Override
      public final void onDeleteResult(String key, String path, boolean result) {
        if (result) {
          broadcastDeleted(key, path);
        } else {
          broadcastErrorMessage(key,
            getString(R.string.unable_to_delete_file, path));
        }
      }
    };

  /**
   * Target of all item getters and setters. switchCurrentCache and the merge branch of the loader
   * receiver replace it, and onDestroy sets it to null, so API methods check for null first.
   */
  private AudioCacheMap currentCache =
    new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

  /**
   * Ignores a filename that is already being saved. The map is stored in the shared map under the
   * filename so the saver can find it from the FILENAME extra. ContextCompat falls back to
   * startService below Android O.
   */
  private void startSaving(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 &&
        cache != null && !filename.equals(savingFilename)) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(filename, cache);
      saverIntent.putExtra("com.eldavo.extra.FILENAME", filename);
      savingFilename = filename;
      savingStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * When no map is stored under filename, a fresh empty map becomes current and a load from disk
   * starts; the LOADED broadcast later calls back here with merge true. Otherwise the stored map
   * takes this service's listeners, optionally absorbs the current map's entries, and becomes
   * current.
   */
  private void switchCurrentCache(String filename, boolean merge) {
    AudioCacheMap cache = getCacheMap(filename);
    if (cache == null) {
      currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
      currentCache.statusListener = itemStatusListener;
      putCacheMap(filename, currentCache);
      startLoading(filename);
    } else {
      // Reattaching both listeners makes status changes and delete results on this map reach this
      // service's broadcasts and dirty tracking.
      cache.deleteListener = deleteListener;
      cache.statusListener = itemStatusListener;
      // The merge is skipped when the stored map already is the current one, so a map is never
      // merged into itself.
      if (merge && currentCache != null && cache != currentCache) {
        cache.merge(currentCache);
      }
      currentCache = cache;
    }
    currentFilename = filename;
  }

  /**
   * Used when the last outstanding download ends and in onDestroy; nothing is written unless
   * something changed since the last save started.
   */
  private void saveCurrentCache() {
    if (isCacheDirty()) {
      startSaving(currentFilename, currentCache);
    }
  }

  /**
   * Dirty when a status change or load happened after the start of the last successful save. For
   * example, a status change at 5000 ms and a save started at 4000 ms gives dirty; one started at
   * 6000 ms clears it.
   */
  private boolean isCacheDirty() {
    return lastChangedTime > lastSavedTime;
  }

  /**
   * Built once and reused, so later updates only change the text and the progress; the
   * "audio_cache" channel it names is created in onCreate on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
        getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false)
      ;
    }
    return notificationBuilder;
  }

  /**
   * Sent instead of starting a download when the cached file is still on disk; it carries the same
   * FROM_URI and TO_PATH extras as DOWNLOADED.
   */
  private void broadcastAlreadyInCache(String key, String path) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldavo.extra.FROM_URI", key);
    intent.putExtra("com.eldavo.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves the current map under the given name whether or not it is dirty; setCurrentFilename uses
   * it to write out the outgoing cache before switching.
   */
  private void saveCache(String filename) {
    startSaving(filename, currentCache);
  }

  /**
   * ArraySet keeps each key once, so a key added by startDownload and again by the DOWNLOADING
   * receiver is recorded a single time.
   */
  private void addPendingDownload(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<> ();
    }
    pendingDownloads.add(key);
  }

  /**
   * Ignores the filename already loading. The loader runs as a plain started service, and a
   * matching queuedFilename is cleared so the saver receiver won't load it a second time.
   */
  final void startLoading(String filename) {
    if (filename != null && filename.length() > 0 &&
        !filename.equals(loadingFilename)) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.eldavo.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(loaderIntent);
      if (filename.equals(queuedFilename)) {
        queuedFilename = "";
      }
    }
  }

  /**
   * Sent after a normal load or a merge of a loaded cache file, naming the file that was loaded.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldavo.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Used by deleteListener and by the deleteCachedFile callback after a successful removal.
   */
  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldavo.extra.FROM_URI", key);
    intent.putExtra("com.eldavo.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent for downloads finished for the current cache, and by the updater receiver for other
   * caches.
   */
  final void broadcastDownloaded(String key, String path) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldavo.extra.FROM_URI", key);
    intent.putExtra("com.eldavo.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * False for a null key and whenever no download is pending, because the set is null then.
   */
  final boolean isPendingDownload(String key) {
    return (pendingDownloads != null && key != null &&
      pendingDownloads.contains(key));
  }

  /**
   * Generic failure with no ERROR_MESSAGE extra and an empty key. It is used for save and load
   * failures and for downloader errors that carry no message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String key, String message) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldavo.extra.ERROR_MESSAGE", message);
    intent.putExtra(AudioCacheService.EXTRA_FILE, key);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldavo.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The status travels as its enum name, so listeners can turn it back with
   * CacheItemStatus.valueOf.
   */
  private final void broadcastStatusChanged(
      String key, CacheItem.CacheItemStatus status) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldavo.extra.STATUS", status.name());
    intent.putExtra(EXTRA_FILE, key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Installed on each map that becomes current. Stamping lastChangedTime first means any status
   * change marks the cache dirty before the change is broadcast and forwarded.
   */
  private AudioCacheApi.StatusListener itemStatusListener =
  new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String key,
                        CacheItem.CacheItemStatus status) {
      lastChangedTime = System.currentTimeMillis();
      broadcastStatusChanged(key, status);
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  };

  @Override
  public void onCreate() {
    // Runs before any command or binding, so the channel, broadcast manager and receivers exist
    // before requests arrive.
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(
      Context.NOTIFICATION_SERVICE);
    // NotificationChannel exists only from Android O. The channel is low importance, with no
    // badge, lights or vibration, and is hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces a missing map or the shared EMPTY instance before attaching the listener, so the
    // listener is never set on that shared object.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    }
    currentCache.statusListener = itemStatusListener;
    // Each receiver is registered only if its field is null; onDestroy nulls them after
    // unregistering, so a later onCreate registers them again.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.eldavo.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction(
        "com.eldavo.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction(
        "com.eldavo.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction(
        "com.eldavo.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction(
        "com.eldavo.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver,
          intentFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.eldavo.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction(
        "com.eldavo.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction(
        "com.eldavo.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver,
          intentFilter);
        // Starting with an empty savingFilename means no save looks in flight, so the first
        // startSaving call is accepted.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.eldavo.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction(
        "com.eldavo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction(
        "com.eldavo.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction(
        "com.eldavo.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver,
          intentFilter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.eldavo.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction(
        "com.eldavo.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction(
        "com.eldavo.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver,
          intentFilter);
      }
    }
  }

  /**
   * Dispatches on the action string. START_NOT_STICKY means the platform does not restart the
   * service after killing it unless new start intents are pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    if (action.equals("com.eldavo.AudioCache.action.START")) {
      // Starting the service needs no further work
    } else if (action.equals("com.eldavo.AudioCache.action.SAVE_CACHE")) {
      // A missing or empty FILENAME falls back to currentFilename; if both are empty, startSaving
      // ignores the request.
      String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // With ONLY_IF_CHANGED true the save runs only when the cache is dirty; by default it always
      // runs.
      boolean ifChanged = intent.getBooleanExtra(
        "com.eldavo.extra.ONLY_IF_CHANGED", false);
      if (!ifChanged || isCacheDirty()) {
        saveCache(filename);
      }
    } else if (action.equals("com.eldavo.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      startLoading(filename);
    } else if (action.equals("com.eldavo.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.eldavo.AudioCache.action.DOWNLOAD")) {
      // Missing extras default to no overwrite, no autoplay and a null PendingIntent.
      startDownload(intent.getStringExtra("com.eldavo.extra.FROM_URI"),
        intent.getBooleanExtra("com.eldavo.extra.OVERWRITE", false),
        intent.getBooleanExtra("com.eldavo.extra.AUTOPLAY", false),
        intent.getParcelableExtra(
          "com.eldavo.extra.AUTOPLAY_INTENT")
      );
    } else if (action.equals("com.eldavo.AudioCache.action.DELETE")) {
      deleteCachedFile(intent.getStringExtra("com.eldavo.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind hands out a new ServiceBinder wrapping this instance, so clients call the
    // AudioCacheApi methods on this service.
    return new ServiceBinder<> (this);
  }

  /**
   * Returning true makes the platform call onRebind, not onBind, when clients bind again later.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // All clients have unbound with unbindService()
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Called when the user removes our task...
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Receivers are unregistered first so late helper broadcasts cannot touch the map. The dirty
   * save then starts while currentCache is still set and is stored in the shared map for the
   * saver. The listeners are detached last so the map no longer calls back into this instance.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveCurrentCache();
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  /**
   * Item setters delegate to the current map and do nothing once onDestroy has cleared it.
   */
  @Override
  public final void setItemSize(String key, int size) {
    if (currentCache != null) {
      currentCache.setSize(key, size);
    }
  }

  @Override
  public final void setItemStatus(String key,
                                  CacheItem.CacheItemStatus status) {
    if (currentCache != null) {
      currentCache.setStatus(key, status);
    }
  }

  @Override
  public final void setItemSizeAndStatus(String key, int size,
                                         CacheItem.CacheItemStatus status) {
    if (currentCache != null) {
      currentCache.setSizeAndStatus(key, size, status);
    }
  }

  @Override
  public final void setItemCached(String key, boolean cached) {
    if (currentCache != null) {
      currentCache.setCached(key, cached);
    }
  }

  /**
   * Asks the loader to load another cache file in merge mode; the LOADED branch of
   * AudioCacheLoaderReceiver merges it into the current cache and deletes it. Files flagged by
   * markNotFound and the current file are skipped. For example, with current "b",
   * queueMergeAndDelete("a") loads "a", and afterwards the "a" flag stops repeat requests.
   */
  @Override
  public final void queueMergeAndDelete(String filename) {
    if (filename.length() > 0) {
      boolean doIt = true;
      SharedPreferences sp = getSharedPreferences(
        AudioCacheService.class.getSimpleName(),
        Context.MODE_PRIVATE);
      if (sp != null) {
        boolean result = sp.getBoolean(
          "notfound_" + filename, false);
        if (result) {
          doIt = false;
        }
      }
      if (doIt && !filename.equals(currentFilename)) {
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.eldavo.extra.FILENAME", filename);
        loaderIntent.putExtra("com.eldavo.extra.MERGE_AND_DELETE",
          true);
        startService(loaderIntent);
      }
    }
  }

  /**
   * The same name does nothing. With a previous name, the current map is stored and saved under
   * it, then the switch runs without merge. On the first call the previous name is empty, so
   * entries gathered before any name was set are merged into the stored map. A null currentCache
   * goes straight to a non-merging switch.
   */
  @Override
  public final void setCurrentFilename(String filename) {
    if (filename.length() > 0) {
      if (currentCache != null) {
        if (filename.equals(currentFilename)) {
          return;
        }
        if (currentFilename != null && currentFilename.length() > 0) {
          putCacheMap(currentFilename, currentCache);
          saveCache(currentFilename);
        } else {
          // This is the first time anything was set, so merge current Cache
          // with whatever was found in memory.
          switchCurrentCache(filename, true);
          return;
        }
      }
      switchCurrentCache(filename, false);
    }
  }

  @Override
  public final boolean queueDownload(String key) {
    // Plain download: no overwrite, no autoplay and no completion intent.
    return startDownload(key, false, false, null);
  }

  /**
   * Returns true when the key is already pending, when its cached file still exists, or when a
   * download was started. It returns false for an empty key, no current map, or no network.
   */
  @Override
  public final boolean startDownload(String key, boolean overwrite,
                                     boolean autoplay,
                                     PendingIntent autoplayIntent) {
    if (isPendingDownload(key)) {
      return true;
    }
    if (currentCache != null && key != null && key.length() > 0) {
      // overwrite skips this check; otherwise a key marked cached counts only while its file is
      // still on disk, and a missing file is downloaded again.
      if (!overwrite && currentCache.isCached(key)) {
        String path = currentCache.getPath(key);
        if (new File(path).exists()) {
          // We've already got it
          currentCache.setStatus(key,
            CacheItem.CacheItemStatus.READY);
          broadcastAlreadyInCache(key, path);
          return true;
        }
      }
      if (NetworkChecker.isAvailable()) {
        currentCache.setStatus(key,
          CacheItem.CacheItemStatus.QUEUED);
        // Makes sure the cache directory exists before the downloader writes into it; the mkdirs
        // result is not checked.
        new File(currentCache.getDirectory()).mkdirs();
        String filename = currentCache.createFilename(key);
        currentCache.setFilename(key, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.eldavo.extra.FROM_URI", key);
        intent.putExtra("com.eldavo.extra.TO_PATH",
          currentCache.getPath(key));
        intent.putExtra("com.eldavo.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.eldavo.extra.AUTOPLAY", autoplay);
        // The receivers compare this name with currentFilename to tell whether a result belongs to
        // the current cache or to one switched away from.
        intent.putExtra("com.eldavo.extra.AUDIO_CACHE_FILENAME",
          currentFilename);
        intent.putExtra("com.eldavo.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          // This is the PendingIntent to send when the download finishes.
          intent.putExtra("com.eldavo.extra.AUTOPLAY_INTENT",
            autoplayIntent);
        }
        intent.putExtra("com.eldavo.extra.OVERWRITE", false);
        ArrayList<String> bad = new ArrayList<String> ();
        bad.add("text/html");
        intent.putStringArrayListExtra(
          "com.eldavo.extra.UNACCEPTABLE_MIME_TYPES",
          bad
        );
        // The notification is raised, and the count incremented, only for a download started here.
        Notification note = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(note);
        startService(intent);
        // Marking the key pending makes a repeat request return true at once instead of starting a
        // second download.
        addPendingDownload(key);
        return true;
      }
    }
    return false;

  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The downloader gets a CANCEL action with the
   * key and current filename, and its CANCELLED broadcast does the cleanup in
   * FileDownloaderReceiver.
   */
  @Override
  public final void cancelDownload(String key) {
    if (currentCache != null && key != null && key.length() > 0) {
      CacheItem.CacheItemStatus status =
        currentCache.getStatus(key);
      if (status == CacheItem.CacheItemStatus.QUEUED ||
          status == CacheItem.CacheItemStatus.DOWNLOADING) {
        Intent intent = new Intent(
          "com.eldavo.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.eldavo.extra.FROM_URI", key);
        intent.putExtra("com.eldavo.extra.TIMESTAMP",
          System.currentTimeMillis());
        intent.putExtra("com.eldavo.extra.AUDIO_CACHE_FILENAME",
          currentFilename);
        startService(intent);
      }
    }
  }

  @Override
  public final boolean deleteCachedFile(String key) {
    // Returns true whenever the network is available and the key is marked cached, even when the
    // path is empty or the file is already gone. Any other case returns false.
    if (currentCache != null && key != null && key.length() > 0) {
      if (NetworkChecker.isAvailable() && currentCache.isCached(key)) {
        final String path = currentCache.getPath(key);
        if (path != null && path.length() > 0) {
          if (new File(path).exists()) {
            // The file is removed asynchronously. Only on success is the item unmarked and set
            // READY, with a DELETED broadcast; failure leaves the flags and broadcasts an error.
            FileDeleteTask task = new FileDeleteTask(
              new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteFinished(boolean result) {
                  if (result) {
                    currentCache.setCached(key, false);
                    currentCache.setStatus(key,
                      CacheItem.CacheItemStatus.READY);
                    broadcastDeleted(key, path);
                  } else {
                    broadcastErrorMessage(key,
                      getString(R.string.unable_to_delete_file,
                        path));
                  }

                }
              }
            );
            task.execute(path);
          } else {
            // The file is already gone, so the flags are reset at once and no broadcast is sent.
            currentCache.setCached(key, false);
            currentCache.setStatus(key, CacheItem.CacheItemStatus.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * When the service has been destroyed, getters return defaults: CacheItem.empty(), false or "".
   */
  @Override
  public final CacheItem getCacheItem(String key) {
    if (currentCache != null) {
      return currentCache.getItem(key);
    }
    return CacheItem.empty();
  }

  @Override
  public final boolean containsItem(String key) {
    if (currentCache != null) {
      return currentCache.contains(key);
    }
    return false;
  }

  @Override
  public final boolean isItemSaved(String key) {
    if (currentCache != null) {
      return currentCache.isCached(key);
    }
    return false;
  }

  @Override
  public final String getItemPath(String key) {
    if (currentCache != null) {
      return currentCache.getPath(key);
    }
    return "";
  }

  @Override
  public final String getItemTempPath(String key) {
    if (currentCache != null) {
      return currentCache.getTempPath(key);
    }
    return "";
  }

  @Override
  public final String getCacheDirectory() {
    if (currentCache != null) {
      return currentCache.getDirectory();
    }
    return "";
  }

  /**
   * Receives broadcasts from the cache updater
   * (saved, cancelled, error).
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    /**
     * Handles replies for downloads whose results were handed to AudioCacheUpdater because they
     * finished for a cache other than the current one. SAVED fires any autoplay intent and always
     * broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR all release a pending key and its
     * foreground count. For example, two downloads give a count of 2; the first reply drops it to
     * 1 and keeps the notification, and the second drops it to 0, saves if dirty and removes the
     * notification.
     */
    @Override
    public void onReceive(Context context,
                          Intent intent) {
      final String action = intent.getAction();
      if ("com.eldavo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.eldavo.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.eldavo.extra.PATH");
          boolean doAutoplay = intent.getBooleanExtra(
            "com.eldavo.extra.AUTOPLAY", false);
          if (doAutoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(
              "com.eldavo.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // The autoplay target is gone; nothing to do
              }
            }
          }
          if (isPendingDownload(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.eldavo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.eldavo.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      } else if ("com.eldavo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.eldavo.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }



  /**
   * Receives broadcasts for all the usual reasons
   * (downloading, progress, error, successful download).
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,
                          Intent intent) {
      // sameFilename is true when the download was requested while the current cache had the same
      // name. Otherwise a result changes the current map only if that map already holds the key.
      final String action = intent.getAction();
      String filename =
        intent.getStringExtra("com.eldavo.extra.AUDIO_CACHE_FILENAME");
      boolean sameFilename = false;
      if (filename != null && filename.equals(AudioCacheService.this.currentFilename)){
        sameFilename = true;
      }
      // Records DOWNLOADING and marks the key pending, which also covers downloads this instance
      // did not start, and relays the event under this service's prefix.
      if ("com.eldavo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.eldavo.extra.FROM_URI");
        if (key != null && key.length() > 0 &&
            (sameFilename || currentCache.contains(key))) {
          String path = intent.getStringExtra("com.eldavo.extra.TO_PATH");
          currentCache.setStatus(key,
            CacheItem.CacheItemStatus.DOWNLOADING);
          addPendingDownload(key);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction(BROADCAST_PREFIX + "DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.eldavo.extra.FROM_URI", key);
          downloadingIntent.putExtra("com.eldavo.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.eldavo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.eldavo.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          // Marks the item cached and DOWNLOADED in the current map, fires any autoplay intent,
          // then releases the pending key and the foreground count.
          if (sameFilename || currentCache.contains(key)) {
            String path = intent.getStringExtra("com.eldavo.extra.TO_PATH");
            currentCache.setCached(key, true);
            currentCache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // Autoplay the file, if instructed
            boolean doAutoplay = intent.getBooleanExtra(
              "com.eldavo.extra.AUTOPLAY", false);
            if (doAutoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.eldavo.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // The autoplay target is gone; nothing to do
                }
              }
            }
            // Only adjust foreground notification if it was this
            // currentFilename that called for it.
            boolean decrement = sameFilename || isPendingDownload(key);
            // The key is removed only after decrement was computed, because removing it first
            // would make isPendingDownload false.
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            if (decrement) {
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          // For a result belonging to another cache file, AudioCacheUpdater gets all original
          // extras plus the filename, key and path so that file can be updated. Its replies arrive
          // in AudioCacheUpdaterReceiver. When the current map also holds the key, both branches
          // run.
          if (!sameFilename) {
            String path = intent
              .getStringExtra("com.eldavo.extra.TO_PATH");
            if (filename != null && !filename.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()) {
              Intent updaterIntent = new Intent(
                "com.eldavo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.eldavo.extra.AUDIO_CACHE_FILENAME",
                filename);
              updaterIntent.putExtra("com.eldavo.extra.KEY",
                key);
              updaterIntent.putExtra("com.eldavo.extra.PATH",
                path);
              ContextCompat
                .startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.eldavo.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // The notification text is the part of TO_PATH after the last '/' or, failing that, the
        // last '\\'; for example "/a/b/song.mp3" gives "song.mp3". The byte counts are narrowed to
        // int for setProgress.
        String key = intent.getStringExtra("com.eldavo.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (sameFilename || currentCache.contains(key)) {
            long progressBytes = intent
              .getLongExtra("com.eldavo.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent
              .getLongExtra("com.eldavo.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.eldavo.extra.TO_PATH");
            String displayName = "";
            if (path != null) {
              int i = path.lastIndexOf('/');
              if (i < 0) {
                i = path.lastIndexOf('\\');
              }
              if (i >= 0) {
                displayName = path.substring(i + 1);
              } else {
                displayName = path;
              }
            }
            Notification note = getNotificationBuilder()
              .setContentText(displayName)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
            // Posting with the foreground notification's id updates that notification in place.
            notificationManager.notify(R.id.audio_download_notification, note);
          }
        }
      } else if ("com.eldavo.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // Marks the item CANCELLED, then releases the pending key and the foreground count the
        // same way DOWNLOADED does.
        String key = intent.getStringExtra("com.eldavo.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (sameFilename || currentCache.contains(key)) {
            currentCache.setStatus(key,
                        CacheItem.CacheItemStatus.CANCELLED);
            if (sameFilename || isPendingDownload(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.eldavo.FileDownloader.broadcast.ERROR".equals(action)) {
        // Marks the item ERROR and relays the downloader's message if it sent one, or a generic
        // error otherwise, before releasing the pending key and count.
        String key = intent.getStringExtra("com.eldavo.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (sameFilename || currentCache.contains(key)) {
            currentCache.setStatus(key,
              CacheItem.CacheItemStatus.ERROR);
            String message = intent
              .getStringExtra("com.eldavo.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              broadcastErrorMessage(key, message);
            } else {
              broadcastError();
            }
            if (sameFilename || isPendingDownload(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Acts only on broadcasts for the filename in savingFilename and ignores saves of other names.
   * Every outcome clears savingFilename and then starts any queued load, so a load never overlaps
   * the save it waited for.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,
                          Intent intent) {
      final String action = intent.getAction();
      if ("com.eldavo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // lastSavedTime becomes the time the save started, which clears the dirty state unless
          // a status changed while the saver was writing.
          lastSavedTime = savingStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_PREFIX + "SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.eldavo.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.eldavo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.eldavo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,
                          Intent intent) {
      final String action = intent.getAction();
      // LOADED with MERGE_AND_DELETE comes from queueMergeAndDelete. Without that flag it is an
      // ordinary load of the current file.
      if ("com.eldavo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean merge = intent
            .getBooleanExtra("com.eldavo.extra.MERGE_AND_DELETE",
              false);
          if (merge) {
            boolean shouldBroadcast = false;
            // A merge for the current file, or one with no map stored under the loaded name,
            // changes nothing and sends no broadcast.
            if (!filename.equals(currentFilename)) {
              AudioCacheMap cache = getCacheMap(filename);
              if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = itemStatusListener;
                // The loaded map absorbs the current entries and becomes current, stored under
                // currentFilename. The loaded name's file in app-private storage is then deleted,
                // flagged not found and dropped from the shared map, so it is merged only once.
                if (cache != currentCache && currentCache != null) {
                  cache.merge(currentCache);
                }
                currentCache = cache;
                putCacheMap(currentFilename, currentCache);
                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask task = new FileDeleteTask(
                    new FileDeleteTask.DeleteCallback() {
                      @Override
                      public final void onDeleteFinished(boolean result) {
                        // The outcome of removing the merged file is not needed
                      }
                    }
                  );
                  task.execute(path);
                }
                markNotFound(AudioCacheService.this, filename);
                if (cacheMaps != null) {
                  cacheMaps.remove(filename);
                }
                shouldBroadcast = true;
              }
            }
            if (shouldBroadcast) {
              // Bumping lastChangedTime marks the merged cache dirty, so the next saveCurrentCache
              // writes it out.
              lastChangedTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // Only a load of the current filename is applied; a load for a name already switched
            // away from is ignored here.
            if (filename.equals(currentFilename)) {
              switchCurrentCache(filename, true);
              if (filename.equals(queuedFilename)) {
                queuedFilename = "";
              }
              lastChangedTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              // Clearing loadingFilename after applying the load allows a later reload of the same
              // name.
              loadingFilename = "";
            }
          }
        }
      } else if ("com.eldavo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
        // Only the load in flight is reported as cancelled.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.eldavo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
        boolean merge = intent
          .getBooleanExtra("com.eldavo.extra.MERGE_AND_DELETE",
            false);
        // A merge source that does not exist is flagged so queueMergeAndDelete skips it next time,
        // with no broadcast. A missing file on an ordinary load gives an ERROR broadcast.
        if (merge) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if ("com.eldavo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
        boolean merge = intent
          .getBooleanExtra("com.eldavo.extra.MERGE_AND_DELETE",
            false);
        // Errors while loading a merge source are not broadcast; only a failed ordinary load of
        // the in-flight file is reported.
        if (!merge) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }
}
