/*
 * Deletes a batch of file paths away from the main thread and hands one combined success flag to a
 * callback on the main thread.
 */
package com.eldavo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a background thread, then reports on the main thread whether every
 * one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  /**
   * Implemented by the caller; it is told once, after every path has been tried.
   */
  public interface DeleteCallback {
    void onDeleteFinished(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean result = true;
    for (String path : paths) {
      // The non-short-circuit &= still attempts every later path after one fails, so a single
      // failure cannot leave the rest in place; with no paths the result stays true.
      result &= new File(path).delete();
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // Runs on the main thread once doInBackground has returned.
    callback.onDeleteFinished(result);
  }
}
