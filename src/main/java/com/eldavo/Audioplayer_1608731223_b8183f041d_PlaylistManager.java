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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * by local broadcast. Status is kept in shared preferences so the static queries work without a
 * service instance.
 */
public class Audioplayer_1608731223_b8183f041d_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy use these on the main thread while the worker
	 * does too.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore store;
	private LocalBroadcastManager broadcaster;
	// Playlist loaded or expanded last (setLoadedPlaylist to update)
	private static Playlist loadedPlaylist;
	// Flag to indicate that loading/expanding has been cancelled
	private volatile boolean cancelled;
	// Playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static final String PREFS_STATUS_ATTR = "STATUS";

	static final String ACTION_LOAD = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.action.CANCEL";
	static final String BROADCAST_ERROR = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.eldavo.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.eldavo.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.eldavo.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.eldavo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.eldavo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldavo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldavo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.eldavo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldavo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager";
	// Maximum age of playlist before it's considered 'stale' (default: 24h)
	static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public Audioplayer_1608731223_b8183f041d_PlaylistManager() {
		super("Audioplayer_1608731223_b8183f041d_PlaylistManager");
	}
	/**
	 * A max age of 0 switches off the staleness check, so a load from this intent is never STALE.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608731223_b8183f041d_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}
	/**
	 * Set the loaded playlist
	 * @param playlist	the playlist to set as loadedPlaylist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	// Load playlist into store
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadingPlaylist = null;

		store = new Playlist.PlaylistStore();
		if (null != store) {
			try {
				// This is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long nowMillisecs = System.currentTimeMillis();
				store.readHeader(this, filename);
				// On cancel or failure no status is set here and null is returned. The caller then
				// chooses between CANCELLED_LOADING and a not-loaded broadcast.
				if (!store.isCancelled() && !store.hasFailed()) {	// Not cancelled
					// Check if playlist is too old
					long elapsedMillisecs = nowMillisecs - store.timestampMillis;
					// A timestamp in the future also counts as stale. Example: with a max age of
					// 86,400,000 ms, a playlist saved 90,000,000 ms ago is STALE. A max age of 0
					// or less accepts any age.
					boolean isStale = maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs);
					if (isStale) {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Successfully loaded a playlist
						loadingPlaylist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadingPlaylist);
					}
				}
			}
			catch(FileNotFoundException fne) {
				// This must stay ahead of the IOException catch, because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadingPlaylist;
	}
	/**
	 * Save a playlist to an asset file
	 * @param playlist		playlist to save
	 * @param assetFilename	asset file to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String assetFilename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING. A null filename is left
		// out of the broadcast.
		if (null == playlist || null == assetFilename || "".equals(assetFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(assetFilename, null);
		}
		else {
			// SAVING is stored before the store exists, so onDestroy, which checks for it, leaves
			// an in-progress save alone.
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (null != store) {
				try {
					store.write(this, assetFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(assetFilename);
				}
				catch (IOException ie) {
					ie.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(assetFilename, null);
				}
			}
		}
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS_ATTR, status);
	}
	// Save status to Shared Prefs
	private void saveStatus(String attrName, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(attrName, status.name());
				// commit() blocks until stored, so the static status queries see each change at
				// once.
				editor.commit();
			}
		}
	}
	/**
	 * Return last read status of playlist manager
	 * @return	Status: can be PlaylistStatus.UNKNOWN meaning there hasn't been one yet
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings && settings.contains(PREFS_STATUS_ATTR)) {
			// valueOf throws IllegalArgumentException for a name no longer in PlaylistStatus, so
			// renaming a constant breaks reading a value stored earlier.
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_ATTR, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	/**
	 * Broadcast that playlist has saved successfully
	 * @param assetFilename	asset filename that playlist saved to
	 */
	private void broadcastPlaylistSaved(String assetFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, assetFilename);			// Filename that playlist was saved to
		broadcaster.sendBroadcast(intent);
	}	// broadcastPlaylistSaved()
	/**
	 * Broadcast that an error has occurred
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The error kind comes from the current status, so callers must call setStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}	// broadcastError()
	/**
	 * Return true if playlist manager is currently expanding a playlist
	 * @param context	any ContextWrapper
	 * @return true if status == EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Return loaded/expanded playlist
	 * @return	Playlist just loaded or expanded
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	/**
	 * Return true if playlist manager is currently loading or expanding
	 * @param context	any ContextWrapper
	 * @return true if status == LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Return true if playlist manager is currently saving or expanding
	 * @param context	any ContextWrapper
	 * @return true if status == SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Matches the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.eldavo.Audioplayer_1608731223_b8183f041d.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcaster for notifying about playlist status
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A running or pending load is cancelled on destroy, but not while SAVING, so a write is
		// not cut short. The expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && null != store && (store.isReading() || store.isWriting())) {
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcast;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a 24-hour limit applies.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Check if playlist load or expanding has been cancelled
					if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Send broadcast
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setLoadedPlaylist cannot swap the
				// playlist mid-expansion.
				final Playlist unexpandedPlaylist = loadedPlaylist;
				if (null != unexpandedPlaylist) {
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					Playlist playlist = null;
					// All four resource ids are required, since getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get filename to save playlist to
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports it as
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (null != unexpandedPlaylist) {
						Resources res = getResources();
						if (null != res) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (null != expander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the unexpanded playlist's properties to the expander
								expander.title = unexpandedPlaylist.title;
								expander.author = unexpandedPlaylist.author;
								expander.description = unexpandedPlaylist.description;
								expander.artwork = unexpandedPlaylist.artwork;
								playlist = expander.withTracks(files, titles, descriptions, trackTypes).expand();
							}
						}
					}

					// Check if playlist load or expanding has been cancelled
					if ((null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (null != playlist) {
						// Order matters here. AudioService gets the expanded playlist, then the
						// broadcast makes it the loaded playlist. Only after that is it saved,
						// which moves the status past EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						// Playlist expanded successfully
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast that playlist has been expanded successfully
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							// Save playlist just expanded
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}	// Check unexpanded playlist OK
				else {	// Unexpanded playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Nothing was loaded, so the error carries neither a filename nor a playlist
					// id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save a playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was loaded or expanded last. If that is null, it is reported as
				// ERROR_SAVING.
				Playlist unexpandedPlaylist = loadedPlaylist;
				// Get filename to save playlist to
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save playlist
				savePlaylist(unexpandedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here. Cancel is handled in onStartCommand
			}
		}
	}	// onHandleIntent()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent would only reach it
		// after the current job. The intent is still passed to super, and it ends up as a no-op
		// there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Signal quit to playlist store
			if (null != store) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}

			// Signal quit to playlist expander
			if (null != expander) {
				expander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// Return what to do if service is killed
		return super.onStartCommand(intent, flags, startId);
	}	// onStartCommand()
	/**
	 * Broadcast that playlist has loaded successfully
	 * @param playlist		playlist that has just been loaded
	 * @param assetFilename	asset file the playlist was saved to
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String assetFilename) {
		if (null != playlist) {
			// Send broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Save loaded playlist
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, assetFilename);			// Filename loaded playlist was saved to
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}	// broadcastPlaylistLoaded()
	/**
	 * Broadcast that playlist has expanded successfully
	 * @param playlist	playlist that has just been expanded
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			// Send broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Save expanded playlist
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
}
