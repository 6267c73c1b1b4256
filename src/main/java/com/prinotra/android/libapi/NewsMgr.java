/*
 * Keeps three rotating lists of promo items, split by the type prefixes NEWS, FEED and POPUP. init
 * sets the data directory and loads the list last saved there. doGetNewsConfig may fetch a new
 * list on a background thread, save it with saveToFile and swap it in through loadNewsConfig. The
 * getNext methods hand out items in turn, each one subject to its own show rate. init must run
 * first, because the lists are created there.
 */
package com.prinotra.android.libapi;

import android.text.format.DateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NewsMgr {
    public static String logTag = "NewsMgr";

	private static List<AppItem> newsList=null;
	private static List<AppItem> feedList=null;
	private static List<AppItem> popupList=null;
	
	/**
	 * Starts at -1 so the first getNext call moves to index 0.
	 */
	private static int newsIndex=-1;
	private static int feedIndex=-1;
	private static int popupIndex=-1;
		
	/**
	 * Written as the file header; loadFromFile reads it and skips it without checking.
	 */
	private static int fileVersion=102;

	private static String reloadTimeKey = "Promo_ReloadTime";
	private static String dataDir = "";
	
	// Singleton accessor
	public static NewsMgr instance = null;
		
	public static NewsMgr getInstance () { // Singleton Access
		if (instance == null) {
			instance = new NewsMgr();
		}
		return instance;
	}
	
	//Init promo & reload last config
	public static synchronized void init (String dir) {
		Log.d(logTag, "# NewsMgr::init ..." + dir);
		try {
			// Set before loading, since loadFromFile and saveToFile build their paths from
			// dataDir.
			dataDir = dir;

			//init promo list
			newsList = new ArrayList<AppItem>();
			feedList = new ArrayList<AppItem>();
			popupList = new ArrayList<AppItem>();
			//load data
			loadNewsConfig(null);
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//update & reset news config
	public static synchronized void loadNewsConfig (List<AppItem> plist) {
		Log.d(logTag, "## loadNewsConfig... " + dataDir);
		try {
			// Lists are cleared and indexes reset even when the file read then fails, so a failed
			// load leaves empty lists rather than stale ones.
			newsList.clear();
			feedList.clear();
			popupList.clear();

			//reset list & index
			popupIndex=-1;
			feedIndex=-1;
			newsIndex=-1;

			//load from file
			if(plist==null) {
				plist = new ArrayList<AppItem>();
				NewsMgr.loadFromFile("newspromo", plist);
			}
			//update list
			for(int i=0; i<plist.size(); i++) {
				AppItem item = plist.get(i);
				//add to promo list
				if(item.type.startsWith("NEWS")) {
					newsList.add(item);
				} else if(item.type.startsWith("FEED")) {
					feedList.add(item);
				} else if(item.type.startsWith("POPUP")) {
					popupList.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//do get News Config from server in a background thread
	public static synchronized void doGetNewsConfig (final int refreshHours) {
		Log.d(logTag, "## doGetNewsConfig... refreshHours = " + refreshHours);

		// With no internet, no thread starts and nothing changes.
		if(SysHelper.hasInternet()) {
			(new  Thread() {
				// The method's lock covers only starting this thread; the fetch runs unlocked, and
				// only the final loadNewsConfig call takes the lock again.
				@Override
				public void run() {
					//check reload time
					long ltime = PrefSave.getLong(reloadTimeKey, 0);
					long ctime = System.currentTimeMillis();
					// The stored time starts at 0, so the first check sees a huge gap and fetches.
					// With refreshHours 24, a last reload 30 hours ago gives 30>=24 and fetches,
					// while 20 hours waits.
					long hours = (ctime-ltime) / DateUtils.HOUR_IN_MILLIS;
					if(hours>=refreshHours) {
						List<AppItem> plist = new ArrayList<AppItem>();
						// Only a non-negative result counts as success; otherwise the reload time
						// is not stamped, so the next call tries again.
						if(TrackAPI.doGetNewsPromo(dataDir, plist)>=0) {
							//server return success
							PrefSave.setLong(reloadTimeKey, ctime);
							//save plist to file
							saveToFile(plist, "newspromo");
							//update new list & reset news index
							loadNewsConfig(plist);
						}
					}
				}
			}).start();
		}
	}
	
	//get next promo
	public static synchronized AppItem getNextNews () {
		AppItem item = null;
		if(newsList.size()<=0) return item;
		// The index advances even when the rate test below returns null, so a skipped item waits
		// for its next full turn.
		newsIndex++;
		if(newsIndex>=newsList.size()) newsIndex=0;
		item = newsList.get(newsIndex);
		//test rate
		int crand = (new Random()).nextInt(100);
		// nextInt(100) gives 0 to 99 and the item is kept when that is at most showRate: showRate
		// 30 keeps it on 31 of 100 calls, 99 or more always keeps it, and a negative value never
		// does.
		if(crand>item.showRate) {
			item = null;
		}
		return item;
	}
	//get next promo
	public static synchronized AppItem getNextFeeds () {
		AppItem item = null;
		if(feedList.size()<=0) return item;
		// Same rotation and rate test as getNextNews, on the feed list.
		feedIndex++;
		if(feedIndex>=feedList.size()) feedIndex=0;
		item = feedList.get(feedIndex);
		//test rate
		int crand = (new Random()).nextInt(100);
		if(crand>item.showRate) {
			item = null;
		}
		return item;
	}
	//get next promo
	public static synchronized AppItem getNextPopups () {
		AppItem item = null;
		if(popupList.size()<=0) return item;
		// Same rotation and rate test as getNextNews, on the popup list.
		popupIndex++;
		if(popupIndex>=popupList.size()) popupIndex=0;
		item = popupList.get(popupIndex);
		//test rate
		int crand = (new Random()).nextInt(100);
		if(crand>item.showRate) {
			item = null;
		}
		return item;
	}	
			
	//save data list to external file
	public static boolean saveToFile(List<AppItem> slist, String fname) {
		Log.d(logTag, "## saveToFile...");
		boolean saved = false;
		DataOutputStream dos = null;
		try {
			FileOutputStream fos = new FileOutputStream(dataDir + "/" + fname);
			dos = new DataOutputStream(fos);
			// File layout: version int, item count int, then each item as AppItem.write lays it
			// out; loadFromFile reads in the same order.
			dos.writeInt(fileVersion);
			int count = slist.size();
			dos.writeInt(count);
			for(int i=0; i<count; i++) {
				AppItem item = slist.get(i);
				item.write(dos);
			}
			//end write
			dos.flush();
			dos.close();
			saved = true;
		} catch(Exception e) {
			e.printStackTrace();
			// A partly written file is not left for loadFromFile.
			try { if (dos != null) dos.close(); } catch (Exception e2) { }
			new File(dataDir + "/" + fname).delete();
		}
		return saved;
	}
	
	//load data list from external file
	public static boolean loadFromFile (String fname, List<AppItem> slist)  {
		boolean loaded = false;
		Log.d(logTag, "## loadFromFile...");
		DataInputStream dis = null;
		try {
			FileInputStream fis = new FileInputStream(dataDir + "/" + fname);
			dis = new DataInputStream(fis);
			//skip file version
			dis.readInt();
			// On a read failure, the items read so far stay in slist and false is returned.
			int snum = dis.readInt();
			for(int i=0; i<snum; i++) {
				AppItem item = new AppItem();
				item.read(dis);
				slist.add(item);
			}
			dis.close();
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			try { if (dis != null) dis.close(); } catch (Exception e2) { }
		}
		return loaded;
	}
}
