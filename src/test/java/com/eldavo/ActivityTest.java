/*
 * End-to-end Robolectric tests of the launched app. A local HTTP server serves one track and
 * returns 404 for everything else, and a playlist file saved before launch points at it. Tests tap
 * and long-tap rows, then inspect the shadow media player, toasts and dialogs. Host launches and
 * finishes the app and polls until a condition holds. After each test, stop finishes the app and
 * stops the server.
 */
package com.eldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
  private HttpServer server;
  private String url;
  /**
   * The app's launched activity, replaced on each restart.
   */
  private Audioplayer_1608731223_b8183f041d a;
  /**
   * Counts every request the server answers, so tests can prove that a cached track is not fetched
   * again.
   */
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * Counted by the receiver that only the restart test registers.
   */
  private int saves;

  // A saved playlist: A (a.mp3, served), Gone (gone.mp3, 404), Bad (no path); the screen shows them
  private void launch() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      requests.incrementAndGet();
      // Every path gets the same body and content type; only the status code differs.
      byte[] body = "ID3 audio".getBytes();
      x.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // Only /a.mp3 gets 200, so Gone's URL fails with 404.
      x.sendResponseHeaders(x.getRequestURI().getPath().equals("/a.mp3") ? 200 : 404, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    Playlist p = new Playlist("saved", "Saved");
    p.tracks.add(new AudioItem("A", url + "a.mp3", "", "audio/mpeg"));
    p.tracks.add(new AudioItem("Gone", url + "gone.mp3", "", "audio/mpeg"));
    // An empty path, so no download can start for this track.
    p.tracks.add(new AudioItem("Bad", "", "", "audio/mpeg"));
    // Written before launch, so the app finds this saved playlist instead of the one it ships.
    new Playlist.PlaylistStore(p).write(RuntimeEnvironment.getApplication(), "playlist");
    a = (Audioplayer_1608731223_b8183f041d) Host.launch().get();
    // Waits for the three rows in playlist order: index 0 A, 1 Gone, 2 Bad.
    Host.until(() -> Host.titles(a).equals(Arrays.asList("A", "Gone", "Bad")));
  }

  // Once the cache has saved its map n times in all, closes the app; the maps dropped and a new
  // launch stand in for a new process
  private void restart(int n) throws Exception {
    // Waits for the nth save, so the download's record is on disk before the app closes.
    Host.until(() -> saves == n);
    Host.finish();
    // Cleared for the activity's CACHE_FILE, so the next launch must read the record back from
    // that file.
    AudioCacheService.putCacheMap(Audioplayer_1608731223_b8183f041d.CACHE_FILE, null);
    a = (Audioplayer_1608731223_b8183f041d) Host.launch().get();
    // The record for a.mp3 must be back after relaunch, which shows that it was read from disk.
    Host.until(() -> Host.titles(a).size() == 3 && a.audioCache.isItemSaved(url + "a.mp3"));
  }

  @After
  public void stop() {
    // Runs even when a test failed partway; stop(0) closes the server without waiting.
    Host.finish();
    if (server != null) {
      server.stop(0);
    }
  }

  private View track(int i) {
    // Row index matches playlist order.
    return ((ViewGroup) a.findViewById(R.id.tracks)).getChildAt(i);
  }

  // Taps track A and waits until it plays; returns its cached file
  private String play() throws Exception {
    track(0).performClick();
    // player stays null until a track is first played, so the null check comes before the shadow
    // lookup.
    Host.until(() -> a.player != null
        && shadowOf(a.player).getState() == ShadowMediaPlayer.State.STARTED);
    String path = a.audioCache.getItemPath(url + "a.mp3");
    // The player must read the cached file, not the URL.
    assertEquals(DataSource.toDataSource(path), shadowOf(a.player).getDataSource());
    // The cached file must hold exactly the body the server sent.
    assertEquals("ID3 audio", new String(Files.readAllBytes(new File(path).toPath())));
    return path;
  }

  private String toast() throws Exception {
    // Waits for any toast, so callers reset toasts first when they need to wait for a new one.
    Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
    return ShadowToast.getTextOfLatestToast().toString();
  }

  private String info() {
    // Assumes the latest dialog is the AlertDialog that shows track info.
    return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
  }

  @Test
  public void startListsSavedPlaylist() throws Exception {
    launch();
  }

  @Test
  public void startWithoutSavedPlaylistExpandsShippedOneAndSavesIt() throws Exception {
    // No playlist file is written here, so the app must fall back to its shipped playlist.
    a = (Audioplayer_1608731223_b8183f041d) Host.launch().get();
    String[] shipped = a.getResources().getStringArray(R.array.playlist_titles);
    Host.until(() -> Host.titles(a).equals(Arrays.asList(shipped)));
    // The expanded playlist is then saved under "playlist".
    Host.until(() -> a.getFileStreamPath("playlist").exists());
  }

  @Test
  public void tapDownloadsAndPlays() throws Exception {
    launch();
    play();
  }

  @Test
  public void fetchBranches() throws Exception {
    launch();
    play();
    Object first = a.player;
    track(0).performClick(); // cached: played at once
    // A second tap on the cached track creates a new player rather than reusing the first.
    assertNotSame(first, a.player);
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.player).getState());
    track(2).performClick(); // the download cannot start
    assertEquals(a.getString(R.string.unable_to_start_download), toast());
    ShadowToast.reset();
    track(1).performClick();
    // A 404 surfaces the downloader's HTTP message as a toast.
    assertEquals("HTTP 404 Not Found", toast());
    // The activity's errorMessage must equal the text of the latest toast.
    assertEquals(a.errorMessage, toast());
  }

  @Test
  public void restartPlaysCachedTrackAndFetchesDeletedOneAgain() throws Exception {
    // Registered before launch, so every cache save is counted from the start.
    IntentFilter saved = new IntentFilter("com.eldavo.AudioCache.broadcast.SAVED");
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            saves++;
          }
        }, saved);
    launch();
    // The cached file is deleted while the cache's record still names it.
    assertTrue(new File(play()).delete());
    restart(1);
    // The record exists but the file does not, so the track is downloaded again.
    play(); // downloaded again
    // Two requests: the first download plus the re-download.
    assertEquals(2, requests.get());
    restart(2);
    track(0).performClick();
    // Checked right after the click, without waiting, because a cached file plays at once.
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.player).getState());
    // Still two requests, so no third fetch happened.
    assertEquals(2, requests.get());
  }

  @Test
  public void longTapShowsTags() throws Exception {
    launch();
    String path = play();
    // Tags are registered for the cached file before the long tap reads them.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "B");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    track(0).performLongClick();
    Host.until(() -> a.trackInfoReady);
    // Format arguments: title, artist, album, year, an empty field, then the track's URL.
    assertEquals(a.getString(R.string.track_info_text, "A", "Ann", "B", "1999", "", url + "a.mp3"), info());
  }

  @Test
  public void infoBranches() throws Exception {
    launch();
    // Gone was never downloaded, so its tag fields are empty.
    track(1).performLongClick(); // not downloaded: title and path only
    Host.until(() -> a.trackInfoReady);
    assertEquals(a.getString(R.string.track_info_text, "Gone", "", "", "", "", url + "gone.mp3"), info());
    String path = play();
    // The retriever now throws for the cached file, so the long tap must show the
    // unable_to_get_track_info toast.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
    ShadowToast.reset();
    track(0).performLongClick();
    assertEquals(a.getString(R.string.unable_to_get_track_info), toast());
    ShadowMediaMetadataRetriever.reset(); // no tags now: the info dialog is built anew, tags empty
    track(0).performLongClick();
    // Waits for the new dialog with A's title, because the latest dialog was still Gone's.
    Host.until(() -> info().contains("Title: A"));
    assertEquals(a.getString(R.string.track_info_text, "A", "", "", "", "", url + "a.mp3"), info());
  }
}
