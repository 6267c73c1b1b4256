// Stand-in for Google+'s person, not the real library, under the obfuscated names that
// cloud.GPlusMgr calls: g() has a display name, e() the display name, f().e() the image URL, h() the id.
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

	public boolean g() { return displayName != null && displayName.length() > 0; }

	public String e() { return displayName; }

	public Image f() { return image; }

	public String h() { return id; }

	public static class Image {
		private final String url;

		public Image(String url) { this.url = url; }

		public String e() { return url; }
	}
}
