/*
 * Robolectric unit tests of the audio cache service and its worker services. api() starts and
 * binds a fresh service, and cmd() sends it commands. run() starts by hand the worker that a
 * command queued, and until() pumps the main looper while rec collects every cache broadcast in
 * got. FileDownloader's DOWNLOADED is faked by sending its broadcast directly, so no network is
 * used. end() destroys the service and deletes the files a test created.
 */
package com.eldavo;

import static com.eldavo.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * P is the action and package prefix and X the extras prefix. K has a percent escape and a query
   * string, so that file-name creation has to handle both.
   */
  static final String P = "com.eldavo.", X = P + "extra.", K = "http://h/a%20b.mp3?q=1";
  Application app = RuntimeEnvironment.getApplication();
  LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
  /**
   * Every broadcast received, in delivery order.
   */
  List<Intent> got = new ArrayList<>();
  /**
   * Files created by tests, deleted in end.
   */
  List<File> files = new ArrayList<>();
  BroadcastReceiver rec = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent i) { got.add(i); }
  };
  ServiceController<AudioCacheService> c;

  @Before public void listen() {
    IntentFilter f = new IntentFilter();
    // The cache service's own broadcasts plus the ERROR broadcast of each of its three workers.
    for (String a : ("AudioCache.broadcast.STATUS_CHANGE AudioCache.broadcast.SAVED AudioCache.broadcast.LOADED"
        + " AudioCache.broadcast.ERROR AudioCache.broadcast.DELETED AudioCache.broadcast.DOWNLOADED"
        + " AudioCache.broadcast.ALREADY_IN_CACHE AudioCacheSaver.broadcast.ERROR"
        + " AudioCacheLoader.broadcast.ERROR AudioCacheUpdater.broadcast.ERROR").split(" ")) {
      f.addAction(P + a);
    }
    // Needed so that broadcasts sent with CATEGORY_DEFAULT match this filter.
    f.addCategory(Intent.CATEGORY_DEFAULT);
    lbm.registerReceiver(rec, f);
  }

  @After public void end() {
    if (c != null) c.destroy();
    lbm.unregisterReceiver(rec);
    for (File f : files) f.delete();
  }

  /** A new AudioCacheService, started and bound; the one before is destroyed (a new process). */
  AudioCacheApi api() {
    // The previous service is destroyed first, so its state cannot leak into the new one.
    if (c != null) c.destroy();
    c = Robolectric.buildService(AudioCacheService.class)
      .create().withIntent(new Intent(P + "AudioCache.action.START")).startCommand(0, 1);
    // Binds directly and casts the service held by the binder to the API the tests call.
    return (AudioCacheApi) ((ServiceBinder<?>) c.get().onBind(new Intent())).getService();
  }

  static Intent intent(String action, Object... kv) {
    Intent i = new Intent(action);
    for (int n = 0; n < kv.length; n += 2) {
      // Arguments alternate name and value, with names given without the X prefix. Boolean values
      // become boolean extras; every other value is cast to String.
      if (kv[n + 1] instanceof Boolean) i.putExtra(X + kv[n], (boolean) (Boolean) kv[n + 1]);
      else i.putExtra(X + kv[n], (String) kv[n + 1]);
    }
    return i;
  }

  void cmd(String action, Object... kv) {
    // Called directly with startId 1, bypassing Android's start queue.
    c.get().onStartCommand(intent(P + "AudioCache.action." + action, kv), 0, 1);
  }

  /** Runs the last started service of cls, as Android would; null when none was started. */
  Intent run(Class<? extends Service> cls) {
    Intent i, last = null;
    // Drains the whole queue of started-service intents. Only the last one for cls is kept;
    // earlier ones and those for other classes are discarded.
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (i.getComponent().getClassName().equals(cls.getName())) last = i;
    }
    // Created and started on the test's own thread.
    if (last != null) Robolectric.buildService(cls, last).create().startCommand(0, 1);
    return last;
  }

  void until(BooleanSupplier done) throws Exception {
    // Up to 500 rounds of 10 ms, about 5 seconds. Each round runs pending main-thread work, where
    // local broadcasts are delivered.
    for (int n = 0; n < 500; n++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    fail("timed out");
  }

  List<Intent> all(String action) {
    List<Intent> r = new ArrayList<>();
    for (Intent i : got) if (i.getAction().equals(P + action)) r.add(i);
    return r;
  }

  Intent await(String action) throws Exception {
    until(() -> !all(action).isEmpty());
    // The first matching broadcast, even if more arrived.
    return all(action).get(0);
  }

  /** DOWNLOAD of K, then FileDownloader's report that it is in its file, under cache file name. */
  File download(AudioCacheApi a, String name) throws Exception {
    cmd("DOWNLOAD", "FROM_URI", K);
    // The cache fixes the item's path when DOWNLOAD is handled; it must lie in the cache
    // directory.
    File f = new File(a.getItemPath(K));
    assertEquals(a.getCacheDirectory(), f.getParent());
    // The file is recorded for cleanup only if it was newly created; an existing file fails the
    // test.
    assertTrue(f.createNewFile() && files.add(f));
    // Reports the download as FileDownloader would, naming the cache file the request belongs to.
    lbm.sendBroadcast(intent(P + "FileDownloader.broadcast.DOWNLOADED",
      "FROM_URI", K, "TO_PATH", f.getPath(), "AUDIO_CACHE_FILENAME", name));
    until(() -> a.isItemSaved(K));
    return f;
  }

  AudioCacheMap read(String name) throws Exception {
    // Capacity 9 and no eviction listener; enough for these tests.
    AudioCacheMap m = new AudioCacheMap(9, null);
    try (InputStream in = app.openFileInput(name)) { m.read(in); }
    return m;
  }

  @Test public void itemsAndStatusChanges() throws Exception {
    AudioCacheApi a = api();
    a.setCurrentFilename("i");
    // QUEUED is set here and again by setItemStatus below.
    a.setItemSizeAndStatus("k", 5, QUEUED);
    a.setItemCached("k", true);
    a.setItemStatus("k", QUEUED);
    CacheItem item = a.getCacheItem("k");
    assertTrue(a.containsItem("k") && a.isItemSaved("k") && item.size == 5 && item.status == QUEUED);
    Intent change = await("AudioCache.broadcast.STATUS_CHANGE");
    // Despite the two QUEUED settings, exactly one STATUS_CHANGE must arrive.
    assertEquals(1, all("AudioCache.broadcast.STATUS_CHANGE").size());
    assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
    assertEquals("k", change.getStringExtra(X + "FILE"));
  }

  @Test public void saveOnlyIfChangedAndLoadInNewProcess() throws Exception {
    AudioCacheApi a = api();
    a.setCurrentFilename("s");
    a.setItemSizeAndStatus("k", 7, DOWNLOADED);
    cmd("SAVE_CACHE", "ONLY_IF_CHANGED", true);
    // Ensures that the change to j carries a later millisecond than the start of the save.
    Thread.sleep(2);
    a.setItemStatus("j", QUEUED);
    // The saver only runs now, after j was changed.
    run(AudioCacheSaver.class);
    await("AudioCache.broadcast.SAVED");
    assertTrue(app.getFileStreamPath("s").exists());
    // The change made after the save started still counts as unsaved
    cmd("SAVE_CACHE", "ONLY_IF_CHANGED", true);
    // A second save is queued because j changed after the first one began.
    assertNotNull(run(AudioCacheSaver.class));
    until(() -> all("AudioCache.broadcast.SAVED").size() == 2);
    cmd("SAVE_CACHE", "ONLY_IF_CHANGED", true);
    // Nothing has changed since the last save, so ONLY_IF_CHANGED queues no saver.
    assertNull(run(AudioCacheSaver.class));
    // The in-memory map is dropped, so the new service must load from the file.
    AudioCacheService.putCacheMap("s", null);
    a = api();
    a.setCurrentFilename("s");
    run(AudioCacheLoader.class);
    await("AudioCache.broadcast.LOADED");
    CacheItem item = a.getCacheItem("k");
    // The loaded item keeps the size and status that were saved.
    assertTrue(item.size == 7 && item.status == DOWNLOADED);
  }

  @Test public void loadOfMissingFileIsError() throws Exception {
    api();
    // A file that was never written makes the load report the service's ERROR.
    cmd("LOAD_CACHE", "FILENAME", "none");
    run(AudioCacheLoader.class);
    await("AudioCache.broadcast.ERROR");
  }

  @Test public void mergeAndDeleteFoldsOldFileIn() throws Exception {
    AudioCacheMap old = new AudioCacheMap(9, null);
    old.setStatus("o", DOWNLOADED);
    // The old file is written directly in AudioCacheMap's own format.
    try (OutputStream out = app.openFileOutput("old", 0)) { old.write(out); }
    AudioCacheApi a = api();
    a.setCurrentFilename("cur");
    a.setItemStatus("c", QUEUED);
    a.queueMergeAndDelete("old");
    run(AudioCacheLoader.class);
    await("AudioCache.broadcast.LOADED");
    // After the merge, the current map holds both its own item and the old file's item.
    assertTrue(a.containsItem("o") && a.containsItem("c"));
    // The old file is deleted once merged.
    until(() -> !app.getFileStreamPath("old").exists());
    a.queueMergeAndDelete("old");
    // With the old file gone, a second merge queues no loader.
    assertNull(run(AudioCacheLoader.class));
  }

  @Test public void deleteOfCachedItem() throws Exception {
    AudioCacheApi a = api();
    a.setCurrentFilename("d");
    File f = download(a, "d");
    cmd("DELETE", "FROM_URI", K);
    await("AudioCache.broadcast.DELETED");
    // Both the file and the saved record must be gone after DELETE.
    assertFalse(f.exists() || a.isItemSaved(K));
  }

  @Test public void downloadOfCachedItemIsAlreadyInCache() throws Exception {
    AudioCacheApi a = api();
    a.setCurrentFilename("x");
    File f = download(a, "x");
    cmd("DOWNLOAD", "FROM_URI", K);
    // A second DOWNLOAD of a saved item reports its existing path instead of downloading.
    assertEquals(f.getPath(),
      await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
    // Answering from the cache also stops the service's foreground state.
    assertTrue(shadowOf(c.get()).isForegroundStopped());
  }

  @Test public void downloadForOtherFileIsRecordedThereByUpdater() throws Exception {
    AudioCacheApi a = api();
    a.setCurrentFilename("u1");
    cmd("DOWNLOAD", "FROM_URI", K);
    String path = a.getItemPath(K);
    // The service switches to another cache file while the download for u1 is still pending.
    a.setCurrentFilename("u2");
    lbm.sendBroadcast(intent(P + "FileDownloader.broadcast.DOWNLOADED",
      "FROM_URI", K, "TO_PATH", path, "AUDIO_CACHE_FILENAME", "u1"));
    // Lets the service handle the broadcast and queue the updater before run() looks for it.
    shadowOf(Looper.getMainLooper()).idle();
    run(AudioCacheUpdater.class);
    assertEquals(path, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
    AudioCacheMap m = read("u1");
    // The updater records the item as downloaded in u1's file, with the path reported.
    assertTrue(m.isCached(K) && m.getStatus(K) == DOWNLOADED && m.getPath(K).equals(path));
    // The current map, u2, is left without the item.
    assertFalse(a.containsItem(K));
  }

  @Test public void workersReportErrors() throws Exception {
    // A one-byte file, too short to read back as a map.
    try (OutputStream out = app.openFileOutput("bad", 0)) { out.write(1); }
    Robolectric.buildService(AudioCacheSaver.class, intent(null, "FILENAME", "none"))
      .create().startCommand(0, 1);
    Robolectric.buildService(AudioCacheLoader.class, intent(null, "FILENAME", "bad"))
      .create().startCommand(0, 1);
    Robolectric.buildService(AudioCacheUpdater.class, intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED",
      "AUDIO_CACHE_FILENAME", "bad", "KEY", "k", "PATH", "/p")).create().startCommand(0, 1);
    await("AudioCacheSaver.broadcast.ERROR");
    await("AudioCacheLoader.broadcast.ERROR");
    // Each worker reports its own ERROR; the updater's report names the key it failed on.
    assertEquals("k", await("AudioCacheUpdater.broadcast.ERROR").getStringExtra(X + "KEY"));
  }

  @Test public void mapDropsOldestPastCapacityWithItsFile() throws Exception {
    List<String> deleted = new ArrayList<>();
    // Capacity 2. The listener records the key with the third argument appended, so key "a" with
    // true gives "atrue".
    AudioCacheMap m = new AudioCacheMap(2, (k, p, r) -> deleted.add(k + r));
    m.setFilename("a", m.createFilename("a"));
    m.setCached("a", true);
    File f = new File(m.getPath("a"));
    f.getParentFile().mkdirs();
    assertTrue(f.createNewFile() && files.add(f));
    m.setStatus("b", QUEUED);
    // With capacity 2, adding c evicts a, the oldest entry, together with its file.
    m.setStatus("c", QUEUED);
    assertFalse(m.contains("a") || f.exists());
    assertTrue(m.contains("b") && m.contains("c") && deleted.equals(List.of("atrue")));
    // Names made from K must end in "_a_20b.mp3".
    assertTrue(m.createFilename(K).endsWith("_a_20b.mp3"));
    // URIs that share a file name but differ in host and query must get different cache names.
    assertNotEquals(m.createFilename(K), m.createFilename("http://g/a%20b.mp3"));
  }
}
