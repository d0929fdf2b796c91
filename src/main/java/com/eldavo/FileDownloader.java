/*
 * Each start intent is either a download request or a cancel, keyed by the source URI.
 * onStartCommand records cancels at once in a concurrent map shared with the worker thread.
 * onHandleIntent then runs requests in arrival order: it checks for a cancel, opens an HTTP
 * connection, rejects non-2xx codes and listed MIME types, and copies the body block by block into
 * the target file. Along the way it sends DOWNLOADING, periodic PROGRESS and one final DOWNLOADED,
 * CANCELLED or ERROR, each built by broadcast from the request's extras.
 */
package com.eldavo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent into a cache file, one at a time on the IntentService worker thread,
 * and reports by local broadcast. A CANCEL is caught in onStartCommand on the main thread, since
 * the worker would only reach it after the download it is meant to stop.
 */
public class FileDownloader extends IntentService {
  /**
   * Every report's action is this prefix plus one of DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
   * or ERROR.
   */
  private static final String BROADCAST_PREFIX =
    "com.eldavo.FileDownloader.broadcast.";

  /**
   * Intents with this action only record or clear a cancel; they never start a download.
   */
  private static final String ACTION_CANCEL =
    "com.eldavo.FileDownloader.action.CANCEL";

  /**
   * PROGRESS is broadcast for the first block read and then at most once per this interval, so the
   * progress notification is not flooded.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  // Keys: URIs to cancel; Values: the cancel's TIMESTAMP. Only downloads requested at or before
  // that time are cancelled, so a later request for the same URI still runs.
  private final ConcurrentHashMap<String, Long> cancels = new ConcurrentHashMap<> ();

  /**
   * Set in onCreate, which runs before any intent is handled, so broadcast can always use it.
   */
  private LocalBroadcastManager localBroadcastManager;

  public FileDownloader() {
    // Names the IntentService's single worker thread; all downloads run on it one after another.
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The cancel is recorded here for the worker's copy loop to see. The intent still goes to
    // super, and when the worker reaches it, every download queued before it has been handled.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // The cancel's URI must match a request's FROM_URI exactly to stop it.
      String key = intent.getStringExtra("com.eldavo.extra.FROM_URI");
      if (key != null) {
        // put replaces an earlier cancel for the same URI. With no TIMESTAMP extra the cancel
        // takes the current time, so it covers every request for that URI made so far.
        cancels.put(key, intent.getLongExtra("com.eldavo.extra.TIMESTAMP",
          System.currentTimeMillis()));
      }
    }
    // Queues the intent, cancels included, for onHandleIntent on the worker thread.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent carries nothing to download or cancel.
    if (intent == null) {
      return;
    }
    String key = intent.getStringExtra("com.eldavo.extra.FROM_URI");
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // The downloads this cancel was meant for are done; a newer cancel for the key stays.
      if (key != null) {
        // The two-argument remove deletes the entry only while it still maps to this cancel's own
        // time. For example, if a cancel at 100 was replaced by one at 200, removing with 100
        // leaves the 200 entry in place.
        cancels.remove(key, intent.getLongExtra(
          "com.eldavo.extra.TIMESTAMP", 0));
      }
      return;
    }
    String path = intent.getStringExtra("com.eldavo.extra.TO_PATH");
    // Requests without a URI or target path are dropped with no broadcast at all.
    if (key == null || key.length() == 0 || path == null ||
        path.length() == 0) {
      return;
    }
    // A request without TIMESTAMP counts as time 0, so any cancel recorded for its URI stops it.
    long timestamp = intent.getLongExtra("com.eldavo.extra.TIMESTAMP", 0);
    // Checked before connecting, so a request cancelled while it was still queued never opens a
    // connection.
    if (isCancelled(key, timestamp)) {
      broadcast("CANCELLED", intent, null);
      return;
    }
    broadcast("DOWNLOADING", intent, null);
    File file = new File(path);
    HttpURLConnection connection = null;
    // Becomes true only once the output file has been opened, which creates or truncates it;
    // errors before that point leave any existing file at the path alone.
    boolean writing = false;
    try {
      // A malformed URL or a failed connection throws an IOException, which the catch reports as
      // ERROR. openConnection only prepares the request, and getResponseCode sends it.
      connection = (HttpURLConnection) new URL(key).openConnection();
      String accept = intent.getStringExtra("com.eldavo.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Any status outside 200..299 is an error. A 404 is reported as "HTTP 404 Not Found", with
      // the message taken from the response line.
      if (code < 200 || code >= 300) {
        broadcastError(intent, "HTTP " + code + " " +
          connection.getResponseMessage());
        return;
      }
      // "text/html; charset=utf-8" is compared as "text/html".
      String type = connection.getContentType();
      if (type != null) {
        // Only the part before any parameters is kept and lower-cased, so entries in the
        // unacceptable list must be lower-case to match. For example "Audio/MPEG; x=y" becomes
        // "audio/mpeg".
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        ArrayList<String> bad = intent.getStringArrayListExtra(
          "com.eldavo.extra.UNACCEPTABLE_MIME_TYPES");
        if (bad != null && bad.contains(type)) {
          broadcastError(intent, "Unacceptable MIME type " + type);
          return;
        }
      }
      // An unknown length is sent as 0, which shows no progress bar.
      long totalBytes = Math.max(connection.getContentLength(), 0);
      // HttpURLConnection.getContentLength also gives -1 when the length does not fit an int, so
      // very large bodies show as length 0 too.
      long progressBytes = 0;
      // Starting from 0 makes the first block always pass the interval check, so a PROGRESS goes
      // out right after the first read.
      long lastProgress = 0;
      byte[] buffer = new byte[8192];
      // If the target's directory does not exist, the FileOutputStream constructor throws
      // FileNotFoundException, which is reported as ERROR.
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        writing = true;
        int n;
        while ((n = in.read(buffer)) != -1) {
          // Checked before each write, so a cancel takes effect within one read of at most 8192
          // bytes, and the cancelled block is never written.
          if (isCancelled(key, timestamp)) {
            // Closed before the delete so no open stream remains on the file. The second close
            // made by try-with-resources has no effect on a closed stream.
            out.close();
            file.delete();
            broadcast("CANCELLED", intent, null);
            // The finally block still disconnects on this early return.
            return;
          }
          out.write(buffer, 0, n);
          progressBytes += n;
          long now = System.currentTimeMillis();
          // For example, with blocks read at 0, 200, 400 and 600 ms, only the first and the last
          // send PROGRESS. The last block may therefore go unreported, and DOWNLOADED follows
          // without a final PROGRESS.
          if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
            lastProgress = now;
            // Acts only as a holder for extras that broadcast merges into the report.
            Intent progress = new Intent();
            progress.putExtra("com.eldavo.extra.PROGRESS_BYTES", progressBytes);
            progress.putExtra("com.eldavo.extra.TOTAL_BYTES", totalBytes);
            broadcast("PROGRESS", intent, progress);
          }
        }
      }
      // Sent after try-with-resources has closed the output, so the file is complete when
      // receivers see DOWNLOADED.
      broadcast("DOWNLOADED", intent, null);
    } catch (IOException e) {
      // Only a file this download began writing is removed.
      if (writing) {
        // The partly written file is removed, so a failed download never leaves a truncated file
        // at the path.
        file.delete();
      }
      // Exception.toString gives the class name followed by any message.
      broadcastError(intent, e.toString());
    } finally {
      if (connection != null) {
        // Runs on every exit path: success, HTTP error, rejected type, cancel and IOException.
        connection.disconnect();
      }
    }
  }

  /**
   * A cancel covers requests made at or before its time. For example, a cancel at 1000 stops a
   * request stamped 900 but not one stamped 1100.
   */
  private boolean isCancelled(String key, long timestamp) {
    Long cancelTime = cancels.get(key);
    return cancelTime != null && cancelTime >= timestamp;
  }

  private void broadcastError(Intent request, String message) {
    Intent extras = new Intent();
    extras.putExtra("com.eldavo.extra.ERROR_MESSAGE", message);
    broadcast("ERROR", request, extras);
  }

  /**
   * Every broadcast names the URI, the target path and the cache file the request came from;
   * DOWNLOADED also hands back the autoplay extras.
   */
  private void broadcast(String name, Intent request, Intent extras) {
    // Every report is a new intent, so the request's other extras are never passed on.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + name);
    // A filter matches only if it holds every category of the intent, so receivers must add
    // CATEGORY_DEFAULT to their filters.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldavo.extra.FROM_URI",
      request.getStringExtra("com.eldavo.extra.FROM_URI"));
    intent.putExtra("com.eldavo.extra.TO_PATH",
      request.getStringExtra("com.eldavo.extra.TO_PATH"));
    intent.putExtra("com.eldavo.extra.AUDIO_CACHE_FILENAME",
      request.getStringExtra("com.eldavo.extra.AUDIO_CACHE_FILENAME"));
    if ("DOWNLOADED".equals(name)) {
      intent.putExtra("com.eldavo.extra.AUTOPLAY",
        request.getBooleanExtra("com.eldavo.extra.AUTOPLAY", false));
      PendingIntent autoplayIntent = request.getParcelableExtra(
        "com.eldavo.extra.AUTOPLAY_INTENT");
      if (autoplayIntent != null) {
        intent.putExtra("com.eldavo.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
    }
    if (extras != null) {
      // Merged last, so an extra in extras with the same name as one set above replaces it.
      intent.putExtras(extras);
    }
    // LocalBroadcastManager delivers to receivers in this process only, on the main thread.
    localBroadcastManager.sendBroadcast(intent);
  }
}
