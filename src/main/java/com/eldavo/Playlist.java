package com.eldavo;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be filled in
public class Playlist {
	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String artwork;
	public boolean shuffle;
	public int currentIndex;
	public boolean repeat;
	public long currentPosition;
	public List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	static class PlaylistStore {
		enum StoreState { IDLE, READING, WRITING, CANCELLED, FAILED }
		volatile StoreState state;
		long timestampMillis;
		long timestamp;
		PlaylistStore() {}
		PlaylistStore(Playlist playlist) {}
		void load(Context context, String filename) throws IOException {}
		void readHeader(Context context, String filename) throws IOException {}
		Playlist getPlaylist(Context context) throws IOException { return null; }
		Playlist readPlaylist(Context context) throws IOException { return null; }
		void save(Context context, String filename) throws IOException {}
		void write(Context context, String filename) throws IOException {}
		boolean isRunning() { return false; }
		boolean isPending() { return false; }
		boolean isReading() { return false; }
		boolean isWriting() { return false; }
		boolean isCancelled() { return false; }
		boolean hasFailed() { return false; }
	}

	static class PlaylistExpander extends Playlist {
		PlaylistExpander(String id, String name) { super(id, name); }
		PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
		Playlist expand() { return null; }
		Playlist build() { return null; }
		void cancel() {}
		boolean isCancelled() { return false; }
		boolean isRunning() { return false; }
		boolean isPending() { return false; }
		boolean isStarted() { return false; }
	}
}
