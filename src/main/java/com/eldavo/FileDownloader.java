package com.eldavo;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled in
public class FileDownloader extends IntentService {
  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  }
}
