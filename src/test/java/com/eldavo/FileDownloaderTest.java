/*
 * Tests FileDownloader and AudioCacheService under Robolectric against a local HTTP server, which
 * each test starts on a free port. A LocalBroadcastManager receiver records every downloader and
 * cache broadcast as a short string in got. await idles the main looper until one of those strings
 * appears. Robolectric only queues started services, so runNext builds the FileDownloader from the
 * next queued intent. A test must therefore make the cache queue the downloader, call runNext, and
 * only then await a result.
 */
package com.eldavo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import com.eldavo.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  static final String X = "com.eldavo.extra.";
  /**
   * Six characters repeated 2000 times gives 12000 bytes. That is the exact Content-Length sent
   * for ordinary paths and the content every saved file must match.
   */
  static final byte[] AUDIO = "ID3abc".repeat(2000).getBytes();
  final Application app = RuntimeEnvironment.getApplication();
  final List<String> got = new ArrayList<>();
  final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent i) {
      // Strips the package and broadcast segments, so com.eldavo.FileDownloader.broadcast.ERROR
      // with message 404 becomes "FileDownloader.ERROR 404"; a missing message appends "null".
      got.add(i.getAction().replaceAll("com.eldavo.|broadcast.", "") + " "
        + i.getStringExtra(X + "ERROR_MESSAGE"));
    }
  };
  HttpServer server;

  @Before
  public void setUp() throws Exception {
    // The tests' own server: /x answers 404, /html a page, /slow streams AUDIO for 10 s, others AUDIO.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      String p = x.getRequestURI().getPath();
      int n = p.equals("/slow") ? 200 : 1;
      x.getResponseHeaders().add("Content-Type", p.equals("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // A length of 0 makes HttpServer send a chunked body, because the slow body declares no
      // length; other responses declare exactly AUDIO.length bytes.
      x.sendResponseHeaders(p.equals("/x") ? 404 : 200, n > 1 ? 0 : AUDIO.length);
      try (OutputStream o = x.getResponseBody()) {
        // The sleep sits in the loop update, so it follows each write and paces /slow, letting
        // PROGRESS broadcasts arrive while a cancel can still land mid-body.
        for (int i = 0; i < n; i++, Thread.sleep(n > 1 ? 50 : 0)) {
          o.write(AUDIO);
          o.flush();
        }
      } catch (Exception e) {
      }
    });
    server.start();
    IntentFilter f = new IntentFilter("com.eldavo.AudioCache.broadcast.DOWNLOADED");
    for (String a : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) {
      f.addAction("com.eldavo.FileDownloader.broadcast." + a);
    }
    f.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    server.stop(0);
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * Builds the FileDownloader from the intent the app last queued and delivers it as startId 1.
   * The controller is returned so a later command, such as the cancel, reaches the same instance.
   */
  ServiceController<FileDownloader> runNext() {
    return Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService())
      .create().startCommand(0, 1);
  }

  /**
   * Polls up to 500 times, 20 ms apart (about 10 s). Each round idles the main looper so queued
   * local broadcasts are delivered, then returns the first recorded entry starting with the given
   * prefix.
   */
  String await(String action) throws InterruptedException {
    for (int n = 0; n < 500; n++, Thread.sleep(20)) {
      shadowOf(getMainLooper()).idle();
      for (String s : got) {
        if (s.startsWith(action)) {
          return s;
        }
      }
    }
    throw new AssertionError(action + " not in " + got);
  }

  /**
   * Shared tail of the success tests. The cache must already be in the foreground before the
   * queued downloader runs. The first broadcast must then be DOWNLOADING, the file must equal
   * AUDIO, the item must be DOWNLOADED and saved, and the foreground must have stopped. The file
   * is deleted so tests never see each other's output.
   */
  void assertDownloaded(AudioCacheService service, String key) throws Exception {
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    runNext();
    await("AudioCache.DOWNLOADED");
    assertTrue(got.toString(), got.get(0).startsWith("FileDownloader.DOWNLOADING"));
    File file = new File(service.getItemPath(key));
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    assertEquals(CacheItemStatus.DOWNLOADED, service.getCacheItem(key).status);
    assertTrue(service.isItemSaved(key));
    assertTrue(shadowOf(service).isForegroundStopped());
    file.delete();
  }

  @Test
  public void downloadIntent() throws Exception {
    Intent i = new Intent("com.eldavo.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url("/a.mp3"));
    assertDownloaded(Robolectric.buildService(AudioCacheService.class, i).create().startCommand(0, 1).get(),
      url("/a.mp3"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void boundStartDownloadAutoplays() throws Exception {
    AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
    // The arguments are the URL, two flags and a PendingIntent. The only autoplay evidence checked
    // later is that this PendingIntent's play broadcast is the first one the app recorded.
    assertTrue(api.startDownload(url("/b.mp3"), false, true,
      PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
    assertDownloaded(service, url("/b.mp3"));
    assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void errorsLeaveNoFile() throws Exception {
    File file = new File(app.getFilesDir(), "a.mp3");
    // Three failure paths: a 404 status, a text/html body that the UNACCEPTABLE_MIME_TYPES extra
    // rejects, and loopback port 1, which is expected to fail with an exception. says holds the
    // text each error message must contain.
    String[] uris = {url("/x"), url("/html"), "http://127.0.0.1:1/"};
    String[] says = {"404", "text/html", "Exception"};
    for (int i = 0; i < 3; i++) {
      // Cleared so await cannot match the previous round's ERROR.
      got.clear();
      ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class,
        new Intent().putExtra(X + "FROM_URI", uris[i]).putExtra(X + "TO_PATH", file.getPath())
          .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html"))))
        .create().startCommand(0, 1);
      assertTrue(got.toString(), await("FileDownloader.ERROR").contains(says[i]));
      // Destroyed before the file check, so every failure path must leave no file at TO_PATH even
      // once the service is gone.
      c.destroy();
      assertFalse(uris[i], file.exists());
    }
  }

  @Test
  public void cancelDownloadDuringSlowDownload() throws Exception {
    AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    String key = url("/slow");
    // Registers the item and queues a FileDownloader start; nothing downloads until runNext builds
    // it.
    service.startDownload(key, false, false, null);
    ServiceController<FileDownloader> c = runNext();
    // Waiting for PROGRESS ensures the slow body is mid-transfer when the cancel arrives.
    await("FileDownloader.PROGRESS");
    service.cancelDownload(key);
    // The cancel reaches the downloader as a second queued start intent, delivered by hand to the
    // same instance with startId 2.
    c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    await("FileDownloader.CANCELLED");
    // One more idle drains anything queued behind the CANCELLED broadcast before the cache's state
    // is read.
    shadowOf(getMainLooper()).idle();
    assertEquals(CacheItemStatus.CANCELLED, service.getCacheItem(key).status);
    assertFalse(new File(service.getItemPath(key)).exists());
    assertTrue(got.toString(), shadowOf(service).isForegroundStopped());
  }
}
