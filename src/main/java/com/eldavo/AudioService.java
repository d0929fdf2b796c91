/*
 * Both calls only store the playlist in one volatile static, so the most recent call from any
 * thread wins.
 */
package com.eldavo;

/**
 * The player's side of the playlist: the PlaylistManagers tell it which playlist was loaded, or
 * which one was expanded.
 */
public class AudioService {
	// Playlist the service was told of last
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
