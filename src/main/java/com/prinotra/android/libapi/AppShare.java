package com.prinotra.android.libapi;

import java.util.Random;

//AppShare is used to Lock and unlock the premium features
public class AppShare {
	public static String logTag = "AppShare";

	public static AppShare instance = null; //Singleton

	private static String installTimeKey = "AppShare_InstallTime";
	private static String configKey = "AppShare_Config";

	//numberic indexs
	public static int shareTypeMakeup = 0;
	public static int shareTypeBeauty = 1;
	public static int shareTypeEffect = 2;
	public static String[] sharedKeys = new String[] {"Shared_Makeup", "Shared_Beauty", "Shared_Effect"};

	/**
	 * Indexed by the shareType values, in the same order as sharedKeys.
	 */
	public static int[] shareFlags = new int[] {0, 0, 0};//share type fea: 0=free, 1=lock
	public static int lockDays = 10;
	public static int shareInterval = 1;
	public static int lockRatePercent = 50;

	//Singleton accessor
	public static AppShare getInstance() {
		if (instance == null) {
			instance = new AppShare();
		}
		return instance;
	}

	//Init & reload last config
	public static void init () {
		Log.d(logTag, "# AppShare::init ...");
		// The config is applied before the install time is first stored. On a first launch,
		// getInstallDays inside setShareConfig therefore returns 0.
		try {
			//load last config
			String scfg = PrefSave.getStr(configKey);
			if(scfg!=null) {
				Log.d(logTag, "# Load last app share config: " + scfg);
				setShareConfig(scfg);
			}

			//first setup install time
			long itime = PrefSave.getLong(installTimeKey, 0);
			if(itime==0) {
				itime = System.currentTimeMillis();
				PrefSave.setLong(installTimeKey, itime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//get days from installation time
	public static int getInstallDays () {
		int days = 0;
		try {
			long itime = PrefSave.getLong(installTimeKey, 0);
			if(itime>0) {
				// 3600000*24 = 86,400,000 ms fits in an int. Days are truncated, so 36 hours gives
				// 1.
				days = (int)((System.currentTimeMillis()-itime) / (3600000 * 24));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return days;
	}

	//reset share status
	public static void resetShared () {
		for(int i=0; i<shareFlags.length; i++) {
			PrefSave.setInt(sharedKeys[i], 0);
		}
	}

	//test is fea lock at rate
	public static boolean isFeaLockRate (int type) {
		boolean lock = false;
		//test by random rate
		int val = (new Random()).nextInt(100);
		// val is 0..99, and the check is <=. So 50 gives 51 chances in 100, 0 still gives 1 in
		// 100, and 99 or more always checks.
		if(val<=lockRatePercent) {
			lock = AppShare.isFeaLock(type);
		}
		return lock;
	}

	//Calculate a fea is lock or not
	public static boolean isFeaLock (int type) {
		if(type<0) return false;

		boolean lock = false;
		try {
			if(type>=0 && type<shareFlags.length) {
				//check shared
				int shval = PrefSave.getInt(sharedKeys[type], 0);
				// Any recorded share unlocks the feature, whatever the flags say.
				if(shval>0) return lock;
				//check lock cfg
				if(shareFlags[type]==0) return lock;
				//calculate lock by install time
				long itime = PrefSave.getLong(installTimeKey, 0);
				long sdays = (System.currentTimeMillis()-itime) / (3600000 * 24);
				if(sdays>=lockDays) {
					lock = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the feature is treated as locked.
			lock = true;
		}
		return lock;
	}

	//set 1 daily share
	public static void setShared(int type) {
		if(type<0 || type>=shareFlags.length) return;
		// Increments the stored share count, so isFeaLock sees a value above 0.
		PrefSave.getUpdateInt(sharedKeys[type]);
	}

	//parse & set share cfg
	//Ex: 10-0-15-20-10-0-0
	public static void setShareConfig(String cfg) {
		Log.d(logTag, "# setShareConfig cfg = " + cfg);
		try {
			String[] fields = cfg.split("-");
			// With fewer than seven fields, nothing is applied or saved.
			if(fields==null || fields.length<7) return;
			//debug

			String msg = "Share cfg: ";
			for(int i=0; i<fields.length; i++) {
				msg += String.format("m%d = %s, ", i, fields[i]);
			}
			Log.d(logTag, msg);

			//lock days
			lockDays = AppUtil.parseInt(fields[0]);
			//reset shared once the install days reach this value
			int val = AppUtil.parseInt(fields[1]);
			// init re-applies the saved config on every launch. A reset day of 0 therefore clears
			// all shares each launch.
			int idays = getInstallDays();
			if(idays>=val) {
				//day to reset
				resetShared();
			}
			//share interval
			shareInterval = AppUtil.parseInt(fields[2]);
			//lock rate
			lockRatePercent = AppUtil.parseInt(fields[3]);
			//shareFlags
			shareFlags[0] = AppUtil.parseInt(fields[4]);
			shareFlags[1] = AppUtil.parseInt(fields[5]);
			shareFlags[2] = AppUtil.parseInt(fields[6]);
			//save cfg
			PrefSave.setStr(configKey, cfg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
