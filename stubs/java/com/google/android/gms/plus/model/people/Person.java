// Stand-in for Google+'s person, not the real library: only the members cloud.GPlusMgr calls.
package com.google.android.gms.plus.model.people;

public class Person {
	private final String id;
	private final String displayName;
	private final Image image;

	public Person(String id, String displayName, String imageUrl) {
		this.id = id;
		this.displayName = displayName;
		this.image = new Image(imageUrl);
	}

	public boolean hasDisplayName() { return displayName != null && displayName.length() > 0; }

	public String getDisplayName() { return displayName; }

	public Image getImage() { return image; }

	public String getId() { return id; }

	public static class Image {
		private final String url;

		public Image(String url) { this.url = url; }

		public String getUrl() { return url; }
	}
}
