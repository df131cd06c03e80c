package com.altarel.IMP.chromecast;

/**
 * The parts of a cast item's title line: title, location and date, as the receiver shows them.
 */
public class ChromeTitleInfo {
	private final String title;
	private final String location;
	private final String date;

	public ChromeTitleInfo(String title, String location, String date) {
		this.title = title;
		this.location = location;
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public String getLocation() {
		return location;
	}

	public String getDate() {
		return date;
	}
}
