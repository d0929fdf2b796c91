package com.eldavo;

// SKELETON: to be filled in
public class AudioService {
	static void onPlaylistLoaded(Playlist playlist) {
	}
	static void onPlaylistExpanded(Playlist playlist) {
	}
}
