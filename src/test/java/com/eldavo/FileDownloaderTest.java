package com.eldavo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  static final String X = "com.eldavo.extra.", B = "com.eldavo.FileDownloader.broadcast.";
  final Application app = RuntimeEnvironment.getApplication();
  final List<String> got = new ArrayList<>();
  final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent i) {
      got.add(i.getAction().replaceAll(".*\\.", "") + " " + i.getStringExtra(X + "ERROR_MESSAGE"));
    }
  };
  HttpServer server;
  File file;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/html", x -> {
      x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      x.sendResponseHeaders(200, 6);
      x.getResponseBody().write("<html>".getBytes());
      x.close();
    });
    server.createContext("/slow", x -> {
      x.sendResponseHeaders(200, 0);
      try (OutputStream o = x.getResponseBody()) {
        for (int i = 0; i < 200; i++) {
          o.write(new byte[100]);
          o.flush();
          Thread.sleep(50);
        }
      } catch (Exception e) {
      }
    });
    server.start();
    IntentFilter f = new IntentFilter();
    for (String a : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) {
      f.addAction(B + a);
    }
    f.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
    file = new File(app.getFilesDir(), "a.mp3");
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    server.stop(0);
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  ServiceController<FileDownloader> download(String uri) {
    Intent i = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
      .putExtra(X + "TO_PATH", file.getPath()).putExtra(X + "TIMESTAMP", 1L)
      .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES",
        new ArrayList<>(Arrays.asList("text/html")));
    return Robolectric.buildService(FileDownloader.class, i).create().startCommand(0, 1);
  }

  String await(String action) throws InterruptedException {
    for (int n = 0; n < 500; n++) {
      shadowOf(getMainLooper()).idle();
      for (String s : got) {
        if (s.startsWith(action)) {
          return s;
        }
      }
      Thread.sleep(20);
    }
    throw new AssertionError(action + " not in " + got);
  }

  @Test
  public void errorsLeaveNoFile() throws Exception {
    String[] uris = {url("/missing"), url("/html"), "http://127.0.0.1:1/"};
    String[] says = {"404", "text/html", "Exception"};
    for (int i = 0; i < 3; i++) {
      got.clear();
      ServiceController<FileDownloader> c = download(uris[i]);
      assertTrue(got.toString(), await("ERROR").contains(says[i]));
      c.destroy();
      assertFalse(uris[i], file.exists());
    }
  }

  @Test
  public void cancelStopsSlowDownload() throws Exception {
    ServiceController<FileDownloader> c = download(url("/slow"));
    await("PROGRESS");
    c.withIntent(new Intent("com.eldavo.FileDownloader.action.CANCEL")
      .putExtra(X + "FROM_URI", url("/slow")).putExtra(X + "TIMESTAMP", 2L)).startCommand(0, 2);
    await("CANCELLED");
    assertFalse(file.exists());
    assertFalse(got.toString(), got.toString().contains("DOWNLOADED"));
  }
}
