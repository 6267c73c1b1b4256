/*
 * Holds one listed app or asset entry filled from server JSON, orders entries by name ignoring
 * case, and writes or reads its fields to a binary stream in one fixed order.
 */
package com.prinotra.android.libapi;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

public final class AppItem implements Serializable, Comparable<AppItem> {
	public String name = "";
	public String type = "";
	public String version ="";
	public String description = "";
	public String packageName = "";
	public String iconUrl = "";
	public String appUrl = "";
	public String showType = "";
	public  int showRate = 0;
	
	public String label = "";
	public Bitmap icon = null;

	/**
	 * Ignores case, so "apple" sorts before "Banana".
	 */
	@Override
	public final int compareTo(AppItem other) {
		return name.compareToIgnoreCase(other.name);
	}

	/**
	 * read expects exactly this sequence; version, label and icon are not part of the stream and
	 * keep their defaults after read.
	 */
	public final void write(DataOutputStream os) throws Exception {
		os.writeUTF(name);
		os.writeUTF(type);
		os.writeUTF(description);
		os.writeUTF(packageName);
		os.writeUTF(iconUrl);
		os.writeUTF(appUrl);
		os.writeUTF(showType);
		os.writeInt(showRate);
	}

	public final void read(DataInputStream is) throws Exception {
		name = is.readUTF();
		type = is.readUTF();
		description = is.readUTF();
		packageName = is.readUTF();
		iconUrl = is.readUTF();
		appUrl = is.readUTF();
		showType = is.readUTF();
		showRate = is.readInt();
	}
	
	@Override
	public final String toString() {
		return name;
	}
}
