/*
 * Drives two playlist manager services through identical scenarios, chosen by a parameter. setUp
 * builds the chosen service, reads its action prefix, and registers a receiver that records each
 * broadcast's suffix and counts it. go starts one command, waits for a given number of new
 * broadcasts, then returns the STATUS the manager stored in its shared preferences followed by
 * those suffixes. Each expectation is thus one string, such as "SAVED PLAYLIST_SAVED", that pins
 * both the final status and the broadcast order. Loaded playlists are read and set through static
 * members of the manager classes, so they carry over from one command to the next.
 */
package com.eldavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

// Every test runs on both managers: they are separate code.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	@ParameterizedRobolectricTestRunner.Parameters
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[] {true}, new Object[] {false});
	}
	final boolean a;	// true: the 1608 manager, false: the 1600 one
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Action prefix from the manager; its last character is dropped in go to name the preferences
	 * file.
	 */
	String pre;
	ServiceController<?> c;
	final StringBuilder seen = new StringBuilder();
	/**
	 * count totals the broadcasts received since setUp, and startId numbers the commands sent to
	 * the one service instance; both only grow.
	 */
	int count, startId;

	public PlaylistManagerTest(boolean a) {
		this.a = a;
	}
	@Before
	public void setUp() {
		pre = a ? Audioplayer_1608731223_b8183f041d_PlaylistManager.getActionPrefix() : Audioplayer_1600181145_c636d53ccb_PlaylistManager.getActionPrefix();
		c = (a ? Robolectric.buildService(Audioplayer_1608731223_b8183f041d_PlaylistManager.class) : Robolectric.buildService(Audioplayer_1600181145_c636d53ccb_PlaylistManager.class)).create();
		IntentFilter f = new IntentFilter();
		f.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : "ERROR PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED".split(" "))
			f.addAction(pre + "broadcast." + b);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// The prefix plus 10 characters skips the prefix and "broadcast.", leaving for
				// example PLAYLIST_LOADED.
				seen.append(" ").append(i.getAction().substring(pre.length() + 10));
				count++;
			}
		}, f);
	}
	Intent in(String action, String file) {
		// The filename extra uses a fixed key, not pre, so both managers are sent the same key.
		return new Intent(pre + "action." + action).putExtra("com.eldavo.PlaylistManager.extra.FILENAME", file);
	}
	void set(Playlist p) {
		if (a) Audioplayer_1608731223_b8183f041d_PlaylistManager.setLoadedPlaylist(p);
		else Audioplayer_1600181145_c636d53ccb_PlaylistManager.setLoadedPlaylist(p);
	}
	Playlist loaded() {
		return a ? Audioplayer_1608731223_b8183f041d_PlaylistManager.getLoadedPlaylist() : Audioplayer_1600181145_c636d53ccb_PlaylistManager.getLoadedPlaylist();
	}
	// Loading, saving, expanding, by the manager's static queries
	String queries() {
		// Three booleans concatenated. With a true parameter they are the combined
		// loading-or-expanding and saving-or-expanding queries; with false, plain loading and
		// saving. Expanding comes last. For example, "truefalsefalse" means a load is in progress.
		return "" + (a ? Audioplayer_1608731223_b8183f041d_PlaylistManager.isLoadingOrExpanding(app) : Audioplayer_1600181145_c636d53ccb_PlaylistManager.isLoading(app))
				+ (a ? Audioplayer_1608731223_b8183f041d_PlaylistManager.isSavingOrExpanding(app) : Audioplayer_1600181145_c636d53ccb_PlaylistManager.isSaving(app))
				+ (a ? Audioplayer_1608731223_b8183f041d_PlaylistManager.isExpanding(app) : Audioplayer_1600181145_c636d53ccb_PlaylistManager.isExpanding(app));
	}
	// Starts the intent (if any), waits for n more broadcasts; gives the status and the broadcasts
	String go(Intent i, int n) throws Exception {
		seen.setLength(0);
		// The target is relative: n more than the broadcasts already counted, so earlier ones
		// never satisfy it.
		n += count;
		if (null != i) c.withIntent(i).startCommand(0, ++startId);
		// Gives up after 500 polls of 10 ms, about 5 s, and returns whatever arrived; the caller's
		// assertion then catches any shortfall.
		for (int t = 0; t < 500 && count < n; t++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A missing STATUS prints as null. Each suffix in seen starts with a space, giving for
		// example "FRESH PLAYLIST_LOADED".
		return app.getSharedPreferences(pre.substring(0, pre.length() - 1), 0).getString("STATUS", null) + seen;
	}
	static String dump(Playlist p) {
		// Concatenates every playlist field and, per track, its title, path, description and type,
		// so one string comparison checks a full round trip; null fields print as null.
		String s = p.id + p.name + p.title + p.author + p.description + p.artwork + p.shuffle + p.currentIndex + p.repeat + p.currentPosition;
		for (AudioItem t : p.tracks) s += "|" + t.title + t.path + t.description + t.trackType;
		return s;
	}
	/**
	 * Fixture chosen to catch dropped fields: a two-line description, nonzero index and position,
	 * shuffle on, and two tracks, one with a null description.
	 */
	static Playlist playlist() {
		Playlist p = new Playlist("id", "Walks");
		p.title = "Title";
		p.author = "Ann";
		p.description = "Two\nlines";
		p.shuffle = true;
		p.currentIndex = 1;
		p.currentPosition = 12345;
		p.tracks.add(new AudioItem("One", "https://example.org/1.mp3", null, "mp3"));
		p.tracks.add(new AudioItem("Two", "/sdcard/2.ogg", "Second", "ogg"));
		return p;
	}

	@Test
	public void loadsFreshFileWithEveryFieldAndTrack() throws Exception {
		// Written directly through PlaylistStore just before loading, so the load reports FRESH.
		new Playlist.PlaylistStore(playlist()).write(app, "p");
		assertEquals("FRESH PLAYLIST_LOADED", go(in("LOAD", "p"), 1));
		assertEquals(dump(playlist()), dump(loaded()));
		// All false afterwards: a finished load leaves no flag set.
		assertEquals("falsefalsefalse", queries());
	}
	@Test
	public void expandsFromArraysAndSaves() throws Exception {
		set(new Playlist("id", "Walks"));
		// Two broadcasts are awaited because SAVE_AFTER_EXPANDING makes one command both expand
		// and save, announced as PLAYLIST_EXPANDED then PLAYLIST_SAVED. The final status is SAVED.
		assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", go(in("EXPAND", "e").putExtra("com.eldavo.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
				.putExtra("com.eldavo.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
				.putExtra("com.eldavo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra("com.eldavo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra("com.eldavo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true), 2));
		Playlist expanded = loaded();
		// Expanding hands this very object, not an equal one, to AudioService.playlist.
		assertSame(expanded, AudioService.playlist);
		String[] files = app.getResources().getStringArray(R.array.playlist_files);
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
		String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
		assertEquals(files.length, expanded.tracks.size());
		for (int i = 0; i < files.length; i++)
			assertEquals(files[i] + titles[i] + descriptions[i] + types[i], expanded.tracks.get(i).path + expanded.tracks.get(i).title + expanded.tracks.get(i).description + expanded.tracks.get(i).trackType);
		set(null);
		// The loaded playlist has been cleared, so a matching reload of "e" proves the expansion
		// was saved to that file with every track.
		assertEquals("FRESH PLAYLIST_LOADED", go(in("LOAD", "e"), 1));
		assertEquals(dump(expanded), dump(loaded()));
	}
	@Test
	public void savesLoadedPlaylist() throws Exception {
		set(playlist());
		assertEquals("SAVED PLAYLIST_SAVED", go(in("SAVE", "s"), 1));
		// getFileStreamPath resolves s in the app's files directory; a nonempty file shows the
		// save wrote data.
		assertTrue(app.getFileStreamPath("s").length() > 0);
	}
	@Test
	public void cancelDuringLoad() throws Exception {
		// A pipe holds the worker in its read until the test opens the other end.
		File fifo = new File(app.getFilesDir(), "fifo");
		// mkfifo must exit with 0, so this test needs a system that provides that command.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		// Zero broadcasts are awaited, so go returns as soon as the command starts, while the
		// worker is blocked on the pipe.
		go(in("LOAD", "fifo"), 0);
		// Waits, up to about 5 s, for the loading query to turn true, so the cancel lands during
		// the load.
		for (int t = 0; t < 500 && !queries().startsWith("true"); t++) Thread.sleep(10);
		assertEquals("truefalsefalse", queries());
		c.withIntent(new Intent(pre + "action.CANCEL")).startCommand(0, ++startId);
		// Opening and closing the write end releases the blocked worker, which must then report
		// CANCELLED_LOADING with an ERROR broadcast.
		new FileOutputStream(fifo).close();
		assertEquals("CANCELLED_LOADING ERROR", go(null, 1));
		assertEquals("falsefalsefalse", queries());
	}
	@Test
	public void errorPaths() throws Exception {
		new Playlist.PlaylistStore(playlist()).write(app, "old");
		// The 20 ms pause makes the file older than the 10 ms MAX_AGE_MILLISECS passed next, so it
		// loads as STALE.
		Thread.sleep(20);
		assertEquals("STALE PLAYLIST_NOT_LOADED", go(in("LOAD", "old").putExtra("com.eldavo.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L), 1));
		assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", go(in("LOAD", "missing"), 1));
		// An empty filename is a load error with an ERROR broadcast, whereas a missing file
		// reports NOT_FOUND and PLAYLIST_NOT_LOADED.
		assertEquals("ERROR_LOADING ERROR", go(in("LOAD", ""), 1));
		set(null);
		// Nothing is loaded after set(null), so SAVE must report ERROR_SAVING.
		assertEquals("ERROR_SAVING ERROR", go(in("SAVE", "s"), 1));
	}
}
