package com.eldavo;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled in
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  }
}
