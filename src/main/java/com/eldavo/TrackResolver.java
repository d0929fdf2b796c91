/*
 * Resolves an AudioItem to a local file through AudioCacheApi. A cached record whose file still
 * exists is answered at once. Otherwise a one-shot local receiver is registered for the cache's
 * DOWNLOADED, STATUS_CHANGE and ERROR broadcasts, and the cache is asked to start the download.
 * The receiver unregisters itself once the outcome for its key arrives. Every outcome ends with
 * one onResult, carrying a path or null.
 */
package com.eldavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's file through the audio cache: the cached file at once while it is still there,
 * else a download from the item's path, whose outcome the cache's local broadcasts tell.
 */
public class TrackResolver {
  /**
   * Hears the outcome for one track. onStatus comes before onResult: code -1 for a failed
   * download, with its message, and -3 when the download cannot start.
   */
  public interface DownloadListener {
    void onResult(TrackResult result);

    void onStatus(String message, int code);
  }

  private static final String BROADCAST_PREFIX =
    "com.eldavo.AudioCache.broadcast.";

  private final Context context;
  /**
   * May be null; resolve then skips the lookup and reports that the download cannot start.
   */
  private final AudioCacheApi cache;

  /**
   * @param cache the bound audio cache, or null while it is not bound yet
   */
  public TrackResolver(Context context, AudioCacheApi cache) {
    this.context = context;
    this.cache = cache;
  }

  public void resolve(AudioItem item, DownloadListener listener) {
    // The item's path serves both as the cache key and as the URL to download.
    String key = item.path;
    // Both the cache record and the file on disk must exist. A cached file deleted behind the
    // cache's back falls through to a new download.
    if (cache != null && cache.isItemSaved(key) && new File(cache.getItemPath(key)).exists()) {
      listener.onResult(new TrackResult(cache.getItemPath(key)));
      return;
    }
    // A new receiver is made for each call, so several tracks can wait at once, each filtering by
    // its own key.
    DownloadReceiver receiver = new DownloadReceiver(key, listener);
    IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
    filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
    filter.addAction(BROADCAST_PREFIX + "ERROR");
    // Without this category the filter would not match broadcasts that carry CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the download is requested, so no outcome broadcast can be missed.
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    // When no cache is bound or startDownload returns false, the receiver is removed at once and
    // the listener gets code -3 and then a null result. An item with an empty path leads here.
    if (cache == null || !cache.startDownload(key, false, false, null)) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
      listener.onStatus(context.getString(R.string.unable_to_start_download), -3);
      listener.onResult(new TrackResult(null));
    }
  }

  /**
   * Waits for the end of one key's download. A failed download is told in two broadcasts, one
   * right after the other: STATUS_CHANGE with the key and status ERROR, then ERROR, whose
   * "com.eldavo.extra.ERROR_MESSAGE" carries the message (none when the downloader gave none).
   */
  private class DownloadReceiver extends BroadcastReceiver {
    private final String key;
    private final DownloadListener listener;
    /**
     * Set only by a STATUS_CHANGE of ERROR for this key. Because an ERROR broadcast is acted on
     * only after this flag is set, an ERROR that follows another key's failure is ignored.
     */
    private boolean failed;

    DownloadReceiver(String key, DownloadListener listener) {
      this.key = key;
      this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ((BROADCAST_PREFIX + "DOWNLOADED").equals(action)) {
        // DOWNLOADED broadcasts for other keys are ignored, and the receiver keeps waiting.
        if (key.equals(intent.getStringExtra("com.eldavo.extra.FROM_URI"))) {
          LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
          // TO_PATH is the file the download wrote, which becomes the file to play.
          listener.onResult(new TrackResult(
            intent.getStringExtra("com.eldavo.extra.TO_PATH")));
        }
      } else if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(action)) {
        // STATUS_CHANGE names its key in the FILE extra, not FROM_URI.
        if (key.equals(intent.getStringExtra("com.eldavo.extra.FILE")) &&
            "ERROR".equals(intent.getStringExtra("com.eldavo.extra.STATUS"))) {
          failed = true;
        }
      } else if (failed) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        String message = intent.getStringExtra("com.eldavo.extra.ERROR_MESSAGE");
        // A missing or empty message falls back to the download_failed string resource.
        if (message == null || message.length() == 0) {
          message = context.getString(R.string.download_failed);
        }
        listener.onStatus(message, -1);
        listener.onResult(new TrackResult(null));
      }
    }
  }
}
