/*
 * Saves on the IntentService worker thread while in the foreground. The map's write holds the
 * map's lock for the whole write, so setters on other threads wait until the snapshot is written.
 * The reply goes by local broadcast to receivers in this process.
 */
package com.eldavo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's files directory, then broadcasts SAVED, or ERROR when no map is registered or the write
 * fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
  // Its own id, so stopping this service removes no other service's notification.
  private static final int NOTIFICATION_ID = 0x7e01;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The notification of a worker started with startForegroundService, which goes to the
   * foreground at once, on the channel that AudioCacheService creates.
   */
  static Notification foregroundNotification(Context context) {
    // The channel id has to be the service's channel, since from Android 8 a notification needs an
    // existing channel.
    return new NotificationCompat.Builder(context, "audio_cache")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Called before the base class queues the intent, so the foreground call comes within the time
    // startForegroundService allows.
    startForeground(NOTIFICATION_ID, foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
    // Starts as ERROR, so both a missing map and a failed write fall through to it.
    String result = "ERROR";
    if (cache != null) {
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        cache.write(out);
        result = "SAVED";
      } catch (IOException e) {
        // Reported as ERROR
      }
    }
    Intent reply = new Intent("com.eldavo.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.eldavo.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
