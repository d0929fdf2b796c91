/*
 * A plain mutable holder; the activity uses path as the audio cache key and shows title in the
 * grid and the track info.
 */
package com.eldavo;

/**
 * One track of a playlist: its title, the path or URL of its audio, a description and its track type.
 */
public class AudioItem {
	public String title;
	public String path;
	public String description;
	public String trackType;

	public AudioItem(String title, String path, String description, String trackType) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
