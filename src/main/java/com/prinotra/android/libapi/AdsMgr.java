/*
 * Drives the app's ads from static state. init restores the last saved
 * "days-gameBanner-intersEvery-clickIntersEvery" config, initGsAds builds one banner AdView and
 * one InterstitialAd, and the show methods either place that banner or count calls until an
 * interstitial is due. All state is static and shared by every activity that calls in, so
 * PrefSave.init, then init, then initGsAds must run before any show call. The ad work itself is
 * posted to the UI thread of the activity passed in.
 */
package com.prinotra.android.libapi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class AdsMgr {
	/**
	 * Set by init; initGsAds builds both ad objects with this activity.
	 */
	public static Activity activity = null;
	/**
	 * Defaults hold until setConfig or a saved config replaces them; a non-numeric config field
	 * becomes 0.
	 */
	public static int adsDays = 0;
	public static int gameBannerEnabled = 1;
	public static int intersEvery = 5;
	public static int clickIntersEvery = 10;
	/**
	 * Counts calls since the last counted interstitial attempt; the counting methods reset it to 0
	 * when they try to show one.
	 */
	public static int clickCounter = 0;
	public static int intersCounter = 0;
	//Android Google Ads: Admob
	public static String bannerUnitId=null;
	public static String interstitialUnitId=null;
	/**
	 * Container currently holding adView, kept so the next showGsAdsBanner can take the banner out
	 * of it.
	 */
	public static ViewGroup bannerGroup=null;
	public static AdView adView=null;
	public static InterstitialAd interstitialAd=null;

	// Singleton accessor
	public static AdsMgr instance = null;
		
	public static void init (Activity act) {
		activity = act;
		//load ads config
		String scfg = PrefSave.getStr("Ads_Config");
		// Nothing is saved until a valid setConfig has run, so the defaults stay in force on first
		// launch.
		if(scfg!=null) {
			Log.d("AdsMgr", "# Load last ads config");
			setConfig(scfg);
		}
	}
	
	public static AdsMgr getInstance () { // Singleton Access
		if (instance == null) {
			instance = new AdsMgr();
		}
		return instance;
	}
	
	//Format: days-gameBanner-intersEvery-clickIntersEvery
	public static void setConfig(String cfg) {
		try {
			String[] fields = cfg.split("-");
			// Fewer than four dash-separated parts changes nothing and saves nothing; extra parts
			// are ignored but kept in the saved string.
			if(fields==null || fields.length<4) return;
			Log.d("AdsMgr", String.format("## ADS days=%s, b=%s, r=%s, c=%s... ", fields[0], fields[1], fields[2], fields[3]));
			// Example: "3-0-4-8" gives adsDays 3, game banner off, intersEvery 4 and
			// clickIntersEvery 8.
			adsDays = AppUtil.parseInt(fields[0]);
			gameBannerEnabled = AppUtil.parseInt(fields[1]);
			intersEvery = AppUtil.parseInt(fields[2]);
			clickIntersEvery = AppUtil.parseInt(fields[3]);			
			//save cfg
			PrefSave.setStr("Ads_Config", cfg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	//Init Google Admob
	public static void initGsAds (String bannerID, String interID) {
		bannerUnitId = bannerID;
		interstitialUnitId = interID;
		adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(bannerUnitId);
		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(interstitialUnitId);
		// The first interstitial starts loading here, so it may already be ready when the first
		// show call comes.
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}
			
	//Show Google Banner
	public static void showAdsBanner(Activity act, ViewGroup adsLayout) {
		showGsAdsBanner(act, adsLayout);
	}
	//Show Google Banner in game screens
	public static void showAdsBannerGame(Activity act, ViewGroup adsLayout) {
		// A gameBannerEnabled of 0 hides banners on game screens only; showAdsBanner ignores this
		// flag.
		if(gameBannerEnabled==0) return;
		showGsAdsBanner(act, adsLayout);
	}
		
	//Show Google Inters by App Opened
	public static void showAdsInsters(Activity act) {
		intersCounter++;
		//random
		Random prand = new Random();
		// nextInt(10)%2==0 holds for the five even values 0 to 8, so once the counter passes
		// intersEvery each call has a 50% chance; with intersEvery 5 this can first happen on the
		// 6th call.
		if(intersCounter>intersEvery && (prand.nextInt(10)%2)==0) {
			intersCounter=0;
			showGsAdsInters(act);
		}			
		//force
		int fval = intersEvery + intersEvery/2;
		// Forced ceiling at one and a half times the threshold, by integer division: intersEvery 5
		// gives 5+2=7, so the 8th call shows for sure. After a random show the counter is already
		// 0, so both branches cannot fire on one call.
		if(intersCounter>fval) {
			intersCounter=0;
			showGsAdsInters(act);
		}
	}
	//Show Google Inters by App Clicked
	public static void showClickAdsInsters(Activity act) {
		clickCounter++;
		//random
		Random prand = new Random();
		// Same scheme on clickCounter: clickIntersEvery 10 gives a 50% chance from the 11th call
		// and a forced show on the 16th, since fval is 15.
		if(clickCounter>clickIntersEvery && (prand.nextInt(10)%2)==0) {
			clickCounter=0;
			showGsAdsInters(act);
		}
		//force
		int fval = clickIntersEvery + clickIntersEvery/2;
		if(clickCounter>fval) {
			clickCounter=0;
			showGsAdsInters(act);
		}
	}
	
	//App activities need to call OnPause & OnResume
	public static void onPause() {
	}
	public static void onResume() {
	}
	
	//==========Google Admob ADS============
	//show banner ads
	public static void showGsAdsBanner(final Activity act, final ViewGroup adsLayout) {
		Log.d("AdsMgr", "### showGsAdsBanner().....");
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The single adView can have only one parent, so it is removed from the
					// previous bannerGroup before being added to adsLayout.
					adsLayout.removeAllViews();
					if(bannerGroup!=null) bannerGroup.removeAllViews();
					bannerGroup = adsLayout;
					bannerGroup.setVisibility(View.VISIBLE);
					bannerGroup.addView(adView);
					// A fresh ad request is made each time the banner is placed.
					adView.loadAd(new AdRequest.Builder().build());	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	//show interstitial ads
	public static void showGsAdsInters(final Activity act) {
		Log.d("AdsMgr", "### showGsAdsInters().....");
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					String s = "Showing inters...";
					// A miss adds one to both counters, not just the one that triggered the call,
					// so the next count starts from 1 rather than 0.
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
						s += "OK!";
					} else {
						s += "NO!";
						intersCounter++;//auto increase counter
						clickCounter++;
					}
					Log.showMsg(s);
					// Create the next interstitial.
					interstitialAd = new InterstitialAd(act);
					// Every attempt, shown or not, is followed by a new InterstitialAd created and
					// loaded here, so the next call has its own.
					interstitialAd.setAdUnitId(interstitialUnitId);
					interstitialAd.loadAd(new AdRequest.Builder().build());					
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});
	}
	//============END============

}
