/*
 * On create it starts and binds the audio cache service, registers for the playlist manager's
 * local broadcasts, and asks the manager to load the playlist file; those broadcasts then fill the
 * grid's adapter. A tap goes through TrackResolver with a TrackDownloadListener, which keeps
 * status messages as errorMessage and hands the result to playTrack. A long tap starts the tag
 * lookup, whose listeners, all posted to the UI thread, fill the shared track fields, compose
 * trackInfoText and swap the managed dialogs 3 and 2. Only the tag reading runs on a thread of its
 * own.
 */
package com.eldavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import static com.eldavo.Audioplayer_1608731223_b8183f041d_PlaylistManager.ACTION_EXPAND;
import static com.eldavo.Audioplayer_1608731223_b8183f041d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
import static com.eldavo.Audioplayer_1608731223_b8183f041d_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static com.eldavo.Audioplayer_1608731223_b8183f041d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;

/**
 * The launcher activity: lists the playlist's tracks in a grid. A tap fetches the track through
 * the audio cache and plays it; a long tap shows the track's info (dialog 3 while it is looked
 * up, then dialog 2).
 */
public class Audioplayer_1608731223_b8183f041d extends Activity {
  // File the playlist is saved to and loaded from
  static final String PLAYLIST_FILE = "playlist";
  // File the audio cache's map is saved to and loaded from
  static final String CACHE_FILE = "audio_cache";
  // Columns of the track grid before they adapt to the width
  static final int COLUMNS = 2;

  /**
   * Set by TrackDownloadListener for the codes it keeps, and shown by playTrack when a result has
   * no path; null until such a status arrives.
   */
  String errorMessage;
  /**
   * The track fields are written only by the info listeners and read only by composeTrackInfoText.
   */
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackYear;
  String trackComment;
  String trackPath;
  // True once all the track fields above belong to one track; dialog 2 is built only then
  boolean trackInfoReady;
  // Dialog 2's text, composed from the track fields
  private String trackInfoText;
  // The bound audio cache; null until connected
  AudioCacheApi audioCache;
  /**
   * One player at a time: playTrack releases the old one before making another, and onDestroy
   * releases the last.
   */
  MediaPlayer player;
  private RecyclerView trackList;
  private final TrackAdapter adapter = new TrackAdapter();

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to ServiceBinder and its service to AudioCacheApi; a binder of another
      // kind throws ClassCastException.
      audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
      // Names the cache file this activity's items are kept under, right after connecting.
      audioCache.setCurrentFilename(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Back to null when the service goes away; showTrackInfo then takes the fallback without
      // tags.
      audioCache = null;
    }
  };

  /**
   * Shows the loaded or expanded playlist. When no playlist could be loaded, the shipped one is
   * set as the unexpanded playlist, expanded from the string arrays and saved.
   */
  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
        Audioplayer_1608731223_b8183f041d_PlaylistManager.setLoadedPlaylist(
          new Playlist(PLAYLIST_FILE, getString(R.string.playlist_name)));
        // Expansion runs in the manager service; its EXPANDED broadcast comes back to this
        // receiver and takes the other branch.
        Intent expand = new Intent(ACTION_EXPAND, null, context,
          Audioplayer_1608731223_b8183f041d_PlaylistManager.class);
        expand.putExtra("com.eldavo.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        expand.putExtra("com.eldavo.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra("com.eldavo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.playlist_descriptions);
        expand.putExtra("com.eldavo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.playlist_track_types);
        expand.putExtra("com.eldavo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expand.putExtra("com.eldavo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
      } else {
        // Both LOADED and EXPANDED read the manager's loaded playlist instead of the intent, and
        // the adapter holds that playlist's own track list.
        adapter.tracks = Audioplayer_1608731223_b8183f041d_PlaylistManager.getLoadedPlaylist().tracks;
        adapter.notifyDataSetChanged();
      }
    }
  };

  /**
   * Plays the track's file with a new player, or, when there is none, shows the error message
   * stored by TrackDownloadListener.
   */
  static void playTrack(Audioplayer_1608731223_b8183f041d activity, AudioItem item,
                        TrackResult result) {
    // A null path means no file came back; errorMessage then holds the last kept status message,
    // or null if none came.
    if (result.path == null) {
      Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
      return;
    }
    // Releasing first frees the previous player, so two tracks never play at once.
    if (activity.player != null) {
      activity.player.release();
    }
    activity.player = new MediaPlayer();
    try {
      activity.player.setDataSource(result.path);
      // prepare is synchronous: it returns once the source can play, or throws IOException.
      activity.player.prepare();
      activity.player.start();
      // The title changes only once playback has started.
      activity.setTitle(item.title);
    } catch (IOException e) {
      // A failed setDataSource or prepare leaves the new, unprepared player in the field; the next
      // play or onDestroy releases it.
      Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Composes dialog 2's text once every track field is assigned.
   */
  static void composeTrackInfoText(Audioplayer_1608731223_b8183f041d activity) {
    // The format arguments go in this order: title, artist, album, year, comment, path.
    activity.trackInfoText = activity.getString(R.string.track_info_text, activity.trackTitle,
      activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackComment,
      activity.trackPath);
  }

  /**
   * The lookup is over and the track fields are about to be replaced: they are not ready.
   */
  static void clearTrackInfoReady(Audioplayer_1608731223_b8183f041d activity) {
    // Clearing the flag first keeps onCreateDialog from building dialog 2 from fields that are
    // half replaced.
    activity.trackInfoReady = false;
  }

  /**
   * Drops the cached dialog 2, so showDialog(2) builds it anew for this track.
   */
  static void removeTrackInfoDialog(Audioplayer_1608731223_b8183f041d activity) {
    // A managed dialog is created once and then reused, so without this dialog 2 would keep
    // showing the previous track's text.
    activity.removeDialog(2);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    trackList = findViewById(R.id.tracks);
    trackList.setAdapter(adapter);
    // Started as well as bound, so the service keeps running after onDestroy unbinds.
    startService(new Intent("com.eldavo.AudioCache.action.START", null, this,
      AudioCacheService.class));
    // audioCache stays null until the connection callback runs on the main thread.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
    filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    // Sent only after the receiver is registered, so the reply cannot arrive unheard.
    startService(Audioplayer_1608731223_b8183f041d_PlaylistManager.buildLoadIntent(this,
      PLAYLIST_FILE));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A new layout manager computes its columns again, after the settings may have changed
    trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
  }

  @Override
  protected void onDestroy() {
    // Unregistered first, so no late playlist broadcast reaches the adapter of a destroyed
    // activity.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    unbindService(cacheConnection);
    if (player != null) {
      player.release();
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.settings) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 is built only when the flag is set, and the listeners set it right before calling
    // showDialog(2).
    if (id == 2 && trackInfoReady) {
      return new AlertDialog.Builder(this)
        .setTitle(R.string.track_info)
        .setMessage(trackInfoText)
        .setPositiveButton(android.R.string.ok, null)
        .create();
    } else if (id == 3) {
      // A spinner with the message, shown until a listener's removeDialog(3) takes it down.
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      return dialog;
    }
    return null;
  }

  private void fetchTrack(AudioItem item) {
    // A new resolver and listener per tap, each holding its own item, so a result always plays the
    // track that was tapped for it.
    new TrackResolver(this, audioCache).resolve(item,
      new TrackDownloadListener(this, item));
  }

  /**
   * Shows dialog 3 and reads the tags of the track's cached file on a thread of its own; the
   * answer goes to TrackInfoListener, a track with no cached file to TrackInfoFallback and a
   * failed read to TrackInfoFailure.
   */
  private void showTrackInfo(AudioItem item) {
    showDialog(3);
    // With no connection yet or no saved file there is nothing to read tags from; runOnUiThread
    // runs the fallback at once, since this is the UI thread.
    if (audioCache == null || !audioCache.isItemSaved(item.path)) {
      runOnUiThread(new TrackInfoFallback(this, item));
      return;
    }
    // Read on the UI thread before the thread starts, so the thread never calls the cache.
    final String path = audioCache.getItemPath(item.path);
    final InfoListener listener = new TrackInfoListener(this, item);
    new Thread(() -> {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(path);
        TrackInfo info = new TrackInfo(
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
          tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        // Posted back with runOnUiThread, since the listeners touch dialogs and fields that belong
        // to the UI thread.
        runOnUiThread(() -> listener.onInfo(info));
      } catch (RuntimeException e) {
        runOnUiThread(new TrackInfoFailure(this));
      } finally {
        try {
          // Runs in finally, so the retriever is released after both a read and a failure.
          retriever.release();
        } catch (IOException e) {
          // The tags are read; nothing is left to do with the retriever
        }
      }
    }).start();
  }

  // A tag the file lacks is shown empty
  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    return value != null ? value : "";
  }

  /**
   * Download listener for a single AudioItem. The result is passed on to the activity together with
   * that item.
   */
  static final class TrackDownloadListener
    implements TrackResolver.DownloadListener
  {
    final Audioplayer_1608731223_b8183f041d activity;
    final AudioItem item;

    TrackDownloadListener(Audioplayer_1608731223_b8183f041d activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
      Audioplayer_1608731223_b8183f041d.playTrack(activity, item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
      // Only codes -3 and -1 store the message as the error; other codes are ignored.
      if ((code == -3) || (code == -1)) {
        activity.errorMessage = message;
      }
    }
  }

  /**
   * Fills the track-info fields from the lookup and shows dialog 2. A null result leaves artist,
   * album and year empty.
   */
  static final class TrackInfoListener
    implements InfoListener
  {
    final Audioplayer_1608731223_b8183f041d activity;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1608731223_b8183f041d activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo)
    {
      // Dialog 3 goes first, whatever the result.
      activity.removeDialog(3);
      Audioplayer_1608731223_b8183f041d.clearTrackInfoReady(activity);
      activity.trackTitle = item.title;
      if (trackInfo != null)
      {
        activity.trackArtist = trackInfo.artist;
        activity.trackAlbum = trackInfo.album;
        activity.trackYear = trackInfo.year;
      }
      else
      {
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
      }
      // No comment tag is read, so the comment is always empty.
      activity.trackComment = "";
      activity.trackPath = item.path;
      Audioplayer_1608731223_b8183f041d.composeTrackInfoText(activity);
      // The ready flag is set only after every field, including the path, has been assigned.
      activity.trackInfoReady = true;
      // Removed after the fields are set, so the showDialog below builds dialog 2 from the new
      // text.
      Audioplayer_1608731223_b8183f041d.removeTrackInfoDialog(activity);
      activity.showDialog(2);
    }
  }

  /**
   * Fallback that shows dialog 2 with only the title and path, clearing the tag fields. Unlike
   * TrackInfoListener, removeTrackInfoDialog runs before the fields are filled.
   */
  static final class TrackInfoFallback
    implements Runnable
  {
    final Audioplayer_1608731223_b8183f041d activity;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1608731223_b8183f041d activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(3);
      Audioplayer_1608731223_b8183f041d.clearTrackInfoReady(activity);
      Audioplayer_1608731223_b8183f041d.removeTrackInfoDialog(activity);
      activity.trackTitle = item.title;
      // No cached file to read, so the tags are left empty.
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
      activity.trackComment = "";
      activity.trackPath = item.path;
      Audioplayer_1608731223_b8183f041d.composeTrackInfoText(activity);
      activity.trackInfoReady = true;
      activity.showDialog(2);
    }
  }

  /**
   * Closes dialog 3 and shows a long toast when track info cannot be obtained.
   */
  static final class TrackInfoFailure
    implements Runnable
  {
    final Audioplayer_1608731223_b8183f041d activity;

    TrackInfoFailure(Audioplayer_1608731223_b8183f041d activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      // Dialog 2 and the track fields stay as they were.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

  private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Empty until the first playlist broadcast, so the grid starts with no rows.
     */
    List<AudioItem> tracks = Collections.emptyList();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // An anonymous subclass because RecyclerView.ViewHolder is abstract; the row layout's root
      // has to be a TextView for the cast in onBindViewHolder.
      return new RecyclerView.ViewHolder(
        getLayoutInflater().inflate(R.layout.track_item, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      final AudioItem item = tracks.get(position);
      ((TextView) holder.itemView).setText(item.title);
      // Set again on every bind, so a recycled row acts on the item it now shows.
      holder.itemView.setOnClickListener(v -> fetchTrack(item));
      holder.itemView.setOnLongClickListener(v -> {
        showTrackInfo(item);
        return true;
      });
    }

    @Override
    public int getItemCount() {
      return tracks.size();
    }
  }
}
