/*
 * Runs on its worker thread in the foreground: it picks the map, changes one item through the
 * map's setters, then writes the whole map back over the file. A registered map is changed in
 * place, so memory and file agree; a map read here is used only for the write and is not
 * registered. Any IOException, from the read or the write, skips the rest and leaves the result
 * ERROR.
 */
package com.eldavo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download finished under a cache file that is not the current one. Action
 * SET_DOWNLOADED, with AUDIO_CACHE_FILENAME, KEY and PATH: in that file's map (the registered one,
 * else read from the file, else a new one) the item KEY gets PATH's file name and is marked cached
 * and DOWNLOADED; the map is written back to the file. Then SAVED is broadcast, or ERROR when the
 * file cannot be read or written, with all extras of the start intent (KEY, PATH, the autoplay
 * ones).
 */
public class AudioCacheUpdater extends IntentService {
  // Its own id, so stopping this service removes no other service's notification.
  private static final int NOTIFICATION_ID = 0x7e02;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  // Started with startForegroundService, so it goes to the foreground at once.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.eldavo.AudioCacheUpdater.action.SET_DOWNLOADED"
        .equals(intent.getAction())) {
      // Other actions get no reply broadcast at all.
      return;
    }
    String filename = intent.getStringExtra("com.eldavo.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.eldavo.extra.KEY");
    String path = intent.getStringExtra("com.eldavo.extra.PATH");
    String result = "ERROR";
    try {
      AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
      if (cache == null) {
        // No delete listener here, so items trimmed while reading have their files deleted without
        // a report.
        cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = openFileInput(filename)) {
          cache.read(in);
        } catch (FileNotFoundException e) {
          // Not saved yet: the file will hold this item only
        }
      }
      // Only PATH's last name is kept; the map resolves it against its own directory.
      cache.setFilename(key, new File(path).getName());
      cache.setCached(key, true);
      // Status last, so a registered map's status listener hears of the change after filename and
      // cached are set.
      cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        cache.write(out);
      }
      result = "SAVED";
    } catch (IOException e) {
      // Reported as ERROR
    }
    Intent reply = new Intent("com.eldavo.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every extra of the start intent, so the receiver gets KEY, PATH and the rest without
    // this service naming them.
    reply.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
