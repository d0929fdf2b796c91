/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding queries can read progress from any context. The playlist from the latest load or
 * expansion is kept in a static field, which SAVE and EXPAND read and outside callers can get or
 * set. Results go out as local broadcasts carrying a file name, playlist id or status. A CANCEL
 * intent is acted on in onStartCommand, which flags the running store and expander through
 * volatile fields.
 */
package com.eldavo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600181145_c636d53ccb_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance in the process; it is replaced after a
   * successful load or expansion and read by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark this store
   * cancelled while the worker thread may be reading or writing it.
   */
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so once it is set every later load or expansion
   * handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Last status set; broadcastError and the not-loaded broadcast send its name, so it must be set
   * before they are called.
   */
  private volatile PlaylistStatus status;
  
  public Audioplayer_1600181145_c636d53ccb_PlaylistManager()
  {
    super("Audioplayer_1600181145_c636d53ccb_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    // The zero maximum age sent here makes loadPlaylist skip the staleness check, whereas an
    // intent without this extra gets one day (86,400,000 ms) in onHandleIntent.
    Intent intent = new Intent("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.action.LOAD", null, context, Audioplayer_1600181145_c636d53ccb_PlaylistManager.class);
    intent.putExtra("com.eldavo.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.eldavo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    playlistStore = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (playlistStore != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        // Only the header is read first, so the timestamp can be checked before the whole playlist
        // is read; if the header read was cancelled or failed, null is returned and the status
        // stays as the caller set it.
        playlistStore.readHeader(this, fileName);
        if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed()))
        {
          // For example, now 10,000, stored timestamp 4,000 and maximum 5,000 give age 6,000, so
          // the playlist is STALE and null is returned; a negative age, from a timestamp in the
          // future, is treated as stale too.
          long age = now - playlistStore.timestampMillis;
          // a non-positive maximum age means the stored playlist never goes stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = playlistStore.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is handed the playlist before onHandleIntent stores it in loadedPlaylist
          // and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both failure paths return null, which onHandleIntent reports as PLAYLIST_NOT_LOADED
      // carrying this status.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  public static String getActionPrefix()
  {
    // Every action and broadcast name used in this class begins with this prefix.
    return "com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, a null or empty file name, or an IOException from the write all end as
    // ERROR_SAVING, with an ERROR broadcast naming the file.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistStore(playlist);
      if (playlistStore == null) {
        return;
      }
      try
      {
        playlistStore.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // The status is also written to preferences so that the static queries, which have no service
    // instance, can see it.
    persistStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldavo.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void persistStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before setStatus returns and a
        // following readStatus sees it.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, which is why every caller sets the failure status first.
    intent.putExtra("com.eldavo.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.eldavo.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.eldavo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager", MODE_PRIVATE);
    // Without a stored value the status is UNKNOWN; a stored value always comes from name() in
    // persistStatus, so valueOf maps it back to its constant.
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return currentStatus;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this local manager, so results reach only receivers in this
    // app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // When the service is destroyed, a read or write in progress is marked cancelled, except while
    // status is SAVING, when the store is left alone; a running or pending expander is cancelled
    // too.
    if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && ((playlistStore.isReading()) || (playlistStore.isWriting()))) {
      playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.eldavo.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.eldavo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // A cancel from onStartCommand, a cancelled store or a cancelled expander overrides
        // whatever loadPlaylist returned, giving CANCELLED_LOADING.
        if ((!cancelled) && ((playlistStore == null) || (!playlistStore.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is set before the broadcast, so receivers that call getLoadedPlaylist
            // get this playlist.
            loadedPlaylist = playlist;
            loadedIntent.putExtra("com.eldavo.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.eldavo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
            return;
          }
          // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or LOADING left by a
          // failed header read; the status name tells receivers which.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra("com.eldavo.PlaylistManager.extra.STATUS", status.name());
          notLoadedIntent.putExtra("com.eldavo.PlaylistManager.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // A null or empty file name is reported as ERROR_LOADING without creating a store.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on whatever playlist the last load, expansion or setLoadedPlaylist left;
      // with none it ends as ERROR_EXPANDING with no playlist id.
      Playlist playlist = loadedPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        // These four extras name string-array resources holding the track files, titles,
        // descriptions and types passed to the expander.
        int filesResId = intent.getIntExtra("com.eldavo.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.eldavo.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.eldavo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.eldavo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.eldavo.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null file name also passes this check, in which case the later savePlaylist call
        // reports ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.eldavo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Shuffle, repeat and the current track index and position are copied, so the
              // expander starts from the playback state of the loaded playlist.
              expander.shuffle = playlist.shuffle;
              expander.currentIndex = playlist.currentIndex;
              expander.repeat = playlist.repeat;
              expander.currentPosition = playlist.currentPosition;
              expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).expand();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // An expander cancelled during expand() overrides its result, even a non-null one.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, which becomes loadedPlaylist below.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.eldavo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
          // The save runs only after the expanded broadcast, and its outcome is reported
          // separately by PLAYLIST_SAVED or ERROR.
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVE writes the static loadedPlaylist, not a playlist carried by the intent.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra("com.eldavo.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect at
    // once instead of waiting behind the intent the worker is handling.
    if ((intent != null) && ("com.eldavo.Audioplayer_1600181145_c636d53ccb.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // super.onStartCommand still queues the CANCEL intent, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
