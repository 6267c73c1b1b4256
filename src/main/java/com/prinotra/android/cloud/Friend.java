package com.prinotra.android.cloud;

/**
 * One entry of a cloud list: a gallery album or photo, a Facebook album or photo, an Instagram
 * user or photo, or an image search result.
 */
public class Friend {
	public long id = 0;				// gallery bucket or photo id
	public String objectId = null;	// Facebook album id or Instagram user id
	public String name = "";
	public String url = null;		// full-size photo: a local path or an http URL
	public String thumbUrl = null;
	public int count = 0;			// photos in an album
	public int width = 0;
	public int height = 0;
	public boolean checked = false;
}
