/*
 * Holds a playlist's metadata, tracks and playback state as plain public fields. It nests two
 * helpers that build Playlist objects. PlaylistStore writes a playlist to a private app file and
 * reads it back in two calls. PlaylistExpander builds one from parallel arrays. Both helpers keep
 * volatile state, so another thread can watch their progress or cancel them.
 */
package com.eldavo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, with its playback state (shuffle, repeat, current track and position).
 */
public class Playlist {
	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String artwork;
	public boolean shuffle;
	/**
	 * Index into tracks; nothing here checks it against the list's size.
	 */
	public int currentIndex;
	public boolean repeat;
	/**
	 * Saved and restored unchanged as a long.
	 */
	public long currentPosition;
	/**
	 * Starts empty and is never null after construction; readPlaylist and expand fill it.
	 */
	public List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Writes a playlist to a file in the app's files directory and reads it back in two steps:
	 * readHeader gives the time it was saved, readPlaylist then the playlist. The file holds that
	 * time, the playlist's fields in declaration order and its tracks, count first. Strings carry a
	 * flag, so a null field reads back as null.
	 * The state may be set to CANCELLED from another thread while reading: readPlaylist then stops
	 * at the next track and returns null.
	 */
	static class PlaylistStore {
		/**
		 * In the shown code, success returns to IDLE and an IOException sets FAILED. CANCELLED is
		 * set only from outside.
		 */
		enum StoreState { IDLE, READING, WRITING, CANCELLED, FAILED }
		/**
		 * volatile so that a CANCELLED written by another thread is seen by the read loop without
		 * extra locking.
		 */
		volatile StoreState state = StoreState.IDLE;
		// Time the playlist was saved (System.currentTimeMillis)
		long timestampMillis;
		/**
		 * Set only by the one-argument constructor; write requires a store built that way.
		 */
		private Playlist playlist;
		// File named by readHeader, which readPlaylist reads on from
		private String filename;

		PlaylistStore() {
		}
		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}
		/**
		 * Read the save time of a playlist file into timestampMillis
		 * @throws java.io.FileNotFoundException	if there is no such file
		 */
		void readHeader(Context context, String filename) throws IOException {
			// Kept so that readPlaylist reopens this same file; readHeader must therefore run
			// first.
			this.filename = filename;
			state = StoreState.READING;
			// Only the leading long is read, so the rest of a large file is not touched here.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				timestampMillis = in.readLong();
			}
			catch (IOException ioe) {
				// Setting FAILED before rethrowing means the caller gets the exception and a
				// watching thread sees hasFailed().
				state = StoreState.FAILED;
				throw ioe;
			}
		}
		/**
		 * Read the playlist from the file whose header was read
		 * @return	the playlist, or null if cancelled
		 */
		Playlist readPlaylist(Context context) throws IOException {
			// The file is opened a second time and the save time is skipped, so the two reads may
			// come from different moments if the file is rewritten in between.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				in.readLong();	// Save time, read by readHeader
				// Java evaluates arguments left to right, so id is read before name, matching the
				// write order.
				Playlist playlist = new Playlist(readString(in), readString(in));
				playlist.title = readString(in);
				playlist.author = readString(in);
				playlist.description = readString(in);
				playlist.artwork = readString(in);
				playlist.shuffle = in.readBoolean();
				playlist.currentIndex = in.readInt();
				playlist.repeat = in.readBoolean();
				playlist.currentPosition = in.readLong();
				// The count comes first in the file. A cancel is seen only between tracks, so the
				// track being read when it arrives is finished first.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					// Title, path, description, type: the same order in which write stores each
					// track.
					playlist.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				// The state stays CANCELLED and is not reset, so isCancelled() still reports why
				// null was returned.
				if (isCancelled()) {
					return null;
				}
				// Reached only when every track was read; the state goes back to IDLE.
				state = StoreState.IDLE;
				return playlist;
			}
			catch (IOException ioe) {
				state = StoreState.FAILED;
				throw ioe;
			}
		}
		/**
		 * Write the playlist, stamped with the time now, replacing the file
		 */
		void write(Context context, String filename) throws IOException {
			state = StoreState.WRITING;
			// MODE_PRIVATE replaces any earlier contents of the file rather than appending to it.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				// Taken after the file is opened, and this is the value readHeader later returns.
				timestampMillis = System.currentTimeMillis();
				out.writeLong(timestampMillis);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				writeString(out, playlist.title);
				writeString(out, playlist.author);
				writeString(out, playlist.description);
				writeString(out, playlist.artwork);
				out.writeBoolean(playlist.shuffle);
				out.writeInt(playlist.currentIndex);
				out.writeBoolean(playlist.repeat);
				out.writeLong(playlist.currentPosition);
				// Written before the tracks, so the reader knows how many four-string records
				// follow.
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					writeString(out, track.title);
					writeString(out, track.path);
					writeString(out, track.description);
					writeString(out, track.trackType);
				}
			}
			catch (IOException ioe) {
				state = StoreState.FAILED;
				throw ioe;
			}
			// Reached only when the stream closed without error, since the catch rethrows.
			state = StoreState.IDLE;
		}
		boolean isReading() {
			return state == StoreState.READING;
		}
		boolean isWriting() {
			return state == StoreState.WRITING;
		}
		boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}
		boolean hasFailed() {
			return state == StoreState.FAILED;
		}
		private static void writeString(DataOutputStream out, String s) throws IOException {
			// A flag written before every string lets null round-trip. writeUTF throws
			// UTFDataFormatException, an IOException that leads to FAILED, for strings over 65535
			// encoded bytes.
			out.writeBoolean(null != s);
			if (null != s) {
				out.writeUTF(s);
			}
		}
		private static String readString(DataInputStream in) throws IOException {
			// Mirrors writeString: readUTF is called only when the flag is true.
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Expands a playlist from four parallel string arrays (files, titles, descriptions, track
	 * types): one AudioItem per file, with this expander's playlist fields copied across.
	 * cancel() may be called from another thread; expand() then stops and returns null.
	 */
	static class PlaylistExpander extends Playlist {
		/**
		 * files.length sets the track count, so the other three arrays must be at least that long
		 * or expand throws ArrayIndexOutOfBoundsException.
		 */
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;
		// Tracks given, expansion not begun
		private volatile boolean pending;
		/**
		 * True only while expand's loop runs.
		 */
		private volatile boolean running;
		/**
		 * Never reset, so once cancelled, every later expand returns null.
		 */
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name) {
			super(id, name);
		}
		/**
		 * The arrays themselves are kept, not copied, so later changes to them show up in expand.
		 */
		PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			pending = true;
			return this;
		}
		/**
		 * @return	the expanded playlist, or null if cancelled
		 */
		Playlist expand() {
			// running is set before pending is cleared, so a thread polling the two flags never
			// sees both false while expansion is just starting.
			running = true;
			pending = false;
			// The expander's own inherited fields become the new playlist's metadata; its own
			// tracks list is left untouched.
			Playlist playlist = new Playlist(id, name);
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.shuffle = shuffle;
			playlist.currentIndex = currentIndex;
			playlist.repeat = repeat;
			playlist.currentPosition = currentPosition;
			// cancelled is checked before each track, so a cancel stops the loop at the next
			// element.
			for (int i = 0; i < files.length && !cancelled; i++) {
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			// Cleared before returning, so isRunning() is false even when the result is null.
			running = false;
			return cancelled ? null : playlist;
		}
		void cancel() {
			cancelled = true;
		}
		boolean isCancelled() {
			return cancelled;
		}
		boolean isRunning() {
			return running;
		}
		boolean isPending() {
			return pending;
		}
	}
}
