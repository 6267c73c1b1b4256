/*
 * Indexes a single packed raw resource and serves its files by folder and name. loadHeader must
 * run first: it stores the Context and resource id in static fields and fills the shared entries
 * list from the resource header, and every lookup scans that list. Bitmap and byte lookups then
 * reopen the resource, skip to the entry's offset and read its size bytes, decoding images through
 * BitmapFactory.
 */
package com.prinotra.android.libapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ResMgr {
	private static String TAG = "ResMgr";

	/**
	 * One header record: folder and name come from fixed 32-byte fields with NUL padding stripped;
	 * offset is counted from the start of the resource and size is the byte length.
	 */
	static final class ResEntry {
		public String folder;
		public String name;
		public int size, offset;
	}

	private static Context context = null;
	private static int resId = 0;
	/**
	 * Shared by all lookups and replaced, not appended to, on each loadHeader.
	 */
	private static List<ResEntry> entries = new ArrayList<ResEntry>();

	public static void loadHeader(Context _context, int res_id) {
		Log.d(TAG, "## loadHeader... ");
		context = _context;
		resId = res_id;

		entries.clear();

		try {
			InputStream is = context.getResources().openRawResource(resId);

			byte[] bs = new byte[12];

			// get file count
			is.read(bs, 0, 4);
			// The header starts with a 4-byte little-endian file count, followed by one 72-byte
			// record per file: folder, name, size, offset.
			int file_count = bytes2Int(bs, 0);

			for (int i = 0; i < file_count; i++) {
				ResEntry entry = new ResEntry();

				try {
					byte[] buf = new byte[128];

					// read folder
					is.read(buf, 0, 32);
					// Decoded as UTF-8 with all NUL bytes removed, so a 32-byte field holding
					// "icons" then padding becomes "icons".
					entry.folder = new String(buf, 0, 32, "UTF-8").replace("\0", "");

					// read name
					is.read(buf, 0, 32);
					entry.name = new String(buf, 0, 32, "UTF-8").replace("\0", "");
					
					// read size
					is.read(buf, 0, 4);
					entry.size = bytes2Int(buf, 0);

					// read offset
					is.read(buf, 0, 4);
					entry.offset = bytes2Int(buf, 0);

				} catch (IOException e) {
					e.printStackTrace();
				}

				entries.add(entry);
			}

			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static List<String> listFiles(String path) {
		List<String> list = new ArrayList<String>();

		for (int i=0; i < entries.size(); i++) {
			ResEntry entry = entries.get(i);
			if (entry.folder.equals(path))
				list.add(entry.name);
		}

		return list;
	}

	/**
	 * Returns the text before the first underscore, e.g. "red_1.png" gives "red"; names without an
	 * underscore give null.
	 */
	public static String getPrefixName(String fn) {
		try {
			// look for the first '_'
			int idx = fn.indexOf('_');
			if (idx != -1) {
				return fn.substring(0, idx); 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Appends one prefix per group of names in the folder, skipping names that start with any
	 * string already in list, including strings the caller passed in. Names red_1, red_2, blue_1
	 * add red then blue; red_2 is skipped because it starts with red.
	 */
	public static void getFilePrefixes(String path, List<String> list) {
		for (int i=0; i < entries.size(); i++) {
			ResEntry entry = entries.get(i);
			if (entry.folder.equals(path)) {
				boolean exists = false;

				// check if this exists
				for (int j=0; j < list.size(); j++) {
					if (entry.name.startsWith(list.get(j))) {
						exists = true;
						break;
					}
				}

				if (!exists) {
					String name = getPrefixName(entry.name);
					if (name != null)
						list.add(name);
				}
			}
		}
	}

	public static void getListFiles(String path, List<String> list) {
		for (int i=0; i < entries.size(); i++) {
			ResEntry entry = entries.get(i);
			if (entry.folder.equals(path)) list.add(entry.name);
		}
	}

	/**
	 * Produces folder-qualified paths such as "frames/a.png", the form getBitmapPath(String, int)
	 * matches against.
	 */
	public static void getFolderFiles(String path, List<String> list) {
		for (int i=0; i < entries.size(); i++) {
			ResEntry entry = entries.get(i);
			if (entry.folder.equals(path)) list.add(path + "/" + entry.name);
		}
	}

	public static void getFolderFiles(String path, String prefix, List<String> list) {
		for (int i=0; i < entries.size(); i++) {
			ResEntry entry = entries.get(i);
			if (entry.folder.equals(path) && entry.name.startsWith(prefix))
				list.add(path + "/" + entry.name);
		}
	}

	/**
	 * Matches by name alone across all folders and takes the first match in header order.
	 */
	public static Bitmap getBitmapFile(String name) {
		ResEntry found = null;
		for (int i=0; i < entries.size(); i++) {
			ResEntry entry = entries.get(i);
			if (entry.name.equals(name)) {
				found = entry;
				break;
			}
		}

		return (found == null) ? null : getBitmap(found.offset, found.size, null);
	}

	public static Bitmap getBitmapPath(String path, String name) {
		ResEntry found = null;
		for (int i=0; i < entries.size(); i++) {
			ResEntry entry = entries.get(i);
			if (entry.folder.equals(path) && entry.name.equals(name)) {
				found = entry;
				break;
			}
		}

		return (found == null) ? null : getBitmap(found.offset, found.size, null);
	}

	/**
	 * fileName must be the full "folder/name" path; inSampleSize goes to BitmapFactory, so 2
	 * decodes at half width and height.
	 */
	public static Bitmap getBitmapPath(String fileName, int inSampleSize) {
		ResEntry found = null;
		for (int i=0; i < entries.size(); i++) {
			ResEntry entry = entries.get(i);

			if (fileName.equals(entry.folder + "/" + entry.name)) {
				found = entry;
				break;
			}
		}
		
		if (found == null) {
			return null;
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = inSampleSize;	
			return getBitmap(found.offset, found.size, opts);
		}
	}

	/**
	 * Splits at the last slash and matches the folder part by prefix, so "frames/a.png" also finds
	 * a.png in a folder named "frames_hd" if that entry comes first; a path without a slash
	 * returns null.
	 */
	public static Bitmap getBitmapPathEx(String fileName, int inSampleSize) {
		int lastPathPos = fileName.lastIndexOf('/');
		if (lastPathPos >= 0) {
			String folder = fileName.substring(0, lastPathPos);
			String name = fileName.substring(lastPathPos + 1);

			ResEntry found = null;
			for (int i=0; i < entries.size(); i++) {
				ResEntry entry = entries.get(i);
				if (entry.folder.startsWith(folder) && 
					name.equals(entry.name)) {
					found = entry;
					break;
				}
			}

			if (found == null) {
				return null;
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = inSampleSize;	
				return getBitmap(found.offset, found.size, opts);
			}
		} else {
			return null;
		}
	}

	/**
	 * Reopens the resource on each call since only its id is kept; returns null if decoding runs
	 * out of memory or reading fails.
	 */
	private static Bitmap getBitmap(int offset, int size, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		InputStream is = null;

		try {
			is = context.getResources().openRawResource(resId);
			is.skip(offset);

			byte[] bs = new byte[size];
			is.read(bs, 0, size);
			is.close();

			// create bitmap
			bitmap = (opts == null) ? BitmapFactory.decodeByteArray(bs, 0, size) : BitmapFactory.decodeByteArray(bs, 0, size, opts);

			// free memory
			System.gc();

		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) { }
		}

		return bitmap;
	}
	
	public static byte[] getDataPath(String path, String name) {
		ResEntry found = null;
		for (int i=0; i < entries.size(); i++) {
			ResEntry entry = entries.get(i);
			if (entry.folder.equals(path) && entry.name.equals(name)) {
				found = entry;
				break;
			}
		}

		return (found == null) ? null : getBytes(found.offset, found.size);
	}

	/**
	 * Same offset-and-size read as getBitmap but without decoding; returns null on IOException.
	 */
	private static byte[] getBytes(int offset, int size) {
		byte[] bs = null;

		try {
			InputStream is = context.getResources().openRawResource(resId);
			is.skip(offset);

			bs = new byte[size];
			is.read(bs, 0, size);
			is.close();

		} catch (IOException ioe) {
			ioe.printStackTrace();
			bs = null;
		}

		return bs;
	}

	/**
	 * Little-endian: bytes 0x10, 0x02, 0x00, 0x00 give 0x0210 = 528; masking with 0xFF stops
	 * negative bytes from sign-extending.
	 */
	public static int bytes2Int(byte[] bytes, int offset) {
		return	(bytes[offset]&0xFF) | ((bytes[offset+1]&0xFF)<<8) |
				((bytes[offset+2]&0xFF)<<16) | ((bytes[offset+3]&0xFF)<<24);
	}
}
