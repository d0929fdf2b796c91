package com.eldavo;

// SKELETON: to be filled in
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
