/*
 * Runs on the IntentService worker thread, one intent at a time, and answers by local broadcast,
 * so only receivers in this process hear the outcome.
 */
package com.eldavo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (in the app's files directory) into a new map, registers it under
 * that name (AudioCacheService.putCacheMap), then broadcasts LOADED; or FILE_NOT_FOUND, or ERROR
 * when the file cannot be read. Each broadcast carries FILENAME and the MERGE_AND_DELETE flag it
 * was started with.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.eldavo.extra.FILENAME");
    String result;
    // With no delete listener, read trims items beyond the default capacity and deletes their
    // cached files without any report.
    AudioCacheMap cache =
      new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
    try (InputStream in = openFileInput(filename)) {
      cache.read(in);
      // Registered only after a complete read, so a failed or partial read never leaves a map
      // under this name.
      AudioCacheService.putCacheMap(filename, cache);
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent reply = new Intent("com.eldavo.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.eldavo.extra.FILENAME", filename);
    // Passed back unchanged, false when absent, so the receiver can tell which kind of request
    // this load answers.
    reply.putExtra("com.eldavo.extra.MERGE_AND_DELETE",
      intent.getBooleanExtra("com.eldavo.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
