/*
 * Builds the options screen: rows finish the activity, open social pages, help, the store, a
 * feedback mail chooser or an about dialog, and three panels sign in to and out of Google+,
 * Facebook and Instagram through static manager classes. onCreate sets each panel once from its
 * manager's current state and wires its buttons. onResume then gives the managers this activity as
 * context and registers auth listeners, whose success callbacks call refreshSignInViews. Results
 * of started activities go through onActivityResult to FbMgr and GPlusMgr. The static instance
 * field is the Context shared by all these callbacks.
 */
package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.android.cloud.FbMgr;
import com.prinotra.android.cloud.GPlusMgr;
import com.prinotra.android.cloud.InstaMgr;
import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.SysHelper;

public class AppOptions extends Activity {

	/**
	 * Set in onCreate and never cleared, so it keeps referring to the most recently created
	 * options screen; toasts, the mail chooser and the manager registrations all use it instead of
	 * this.
	 */
	public static AppOptions instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("AppMain", "## onCreate ...");

		// The layout must be set before any findViewById below, or the lookups return null and the
		// setOnClickListener calls throw.
		setContentView(R.layout.app_options);

		instance = this;
		
		Log.d("AppMain", "## initLayout ... ");
		
		findViewById(R.id.vBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) { finish();  }
		});
		findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) { finish();  }
		});
		
		findViewById(R.id.vFbFans).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { SysHelper.showFacebookLike(); }
		});
		findViewById(R.id.vGFans).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  SysHelper.showGPlusLike(); }
		});
		
	// google+
			
			final ViewGroup vGPlus = (ViewGroup) findViewById(R.id.vGPlus);
			final TextView tvGPlus = (TextView) findViewById(R.id.tvGPlus);
			final Button buttonSignIn = (Button) findViewById(R.id.btGPlus);
			final Button buttonShare = (Button) findViewById(R.id.btGShare);
			
			// The panel state is read only once here. Later sign-ins reach the screen through the
			// listeners registered in onResume, while sign-out updates the views directly in the
			// click handler.
			vGPlus.setVisibility(View.VISIBLE);
	
			if (GPlusMgr.isSignedIn()) {
				tvGPlus.setText(GPlusMgr.getUserName());
				buttonSignIn.setText("Logout");
				buttonShare.setVisibility(View.VISIBLE);
	
			} else {
				tvGPlus.setText("Google+");
				buttonSignIn.setText("Login");
				buttonShare.setVisibility(View.GONE);
	
			}
			// Checks connectivity first. When signed in, it signs out and resets the label, button
			// text and share button at once. Otherwise it only starts sign-in, and the result
			// arrives later at the AuthListener set in onResume.
			buttonSignIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
	
					if (!SysHelper.hasInternet())
						Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					else {
	
						if (GPlusMgr.isSignedIn()) {
							GPlusMgr.signOut();
							
							tvGPlus.setText("Google+");
							buttonSignIn.setText("Login");
							buttonShare.setVisibility(View.GONE);
						} else
							GPlusMgr.startAuthor();
	
					}
				}
			});
			// Visible only while signed in; it posts a fixed title and store link. GPlusMgr
			// reports the outcome to onShareResult, which ignores it for this service.
			buttonShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
	
					if (!SysHelper.hasInternet())
						Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					else
						GPlusMgr.shareOnWall("PhotoME - Photo Editor Pro!",
								"https://play.google.com/store/apps/details?id=com.prinotra.android.PhotoME");
	
				}
			});
		
		// fb
	
			final ViewGroup vFacebook = (ViewGroup) findViewById(R.id.vFacebook);
			final TextView tvFacebook = (TextView) findViewById(R.id.tvFacebook);
			final Button buttonFbSignIn = (Button) findViewById(R.id.btFacebook);
			final Button buttonFbShare = (Button) findViewById(R.id.btFbShare);
	
			vFacebook.setVisibility(View.VISIBLE);
	
			if (FbMgr.isSignedIn()) {
				tvFacebook.setText(FbMgr.getUserName());
				buttonFbSignIn.setText("Logout");
				buttonFbShare.setVisibility(View.VISIBLE);
	
			} else {
				tvFacebook.setText("Facebook");
				buttonFbSignIn.setText("Login");
				buttonFbShare.setVisibility(View.GONE);
	
			}
			// Same toggle as the Google+ button: sign-out resets the views immediately, and
			// sign-in finishes through onActivityResult and the Facebook listener.
			buttonFbSignIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
	
					if (!SysHelper.hasInternet())
						Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					else {
	
						if (FbMgr.isSignedIn()) {
							FbMgr.signOut();
							
							tvFacebook.setText("Facebook");
							buttonFbSignIn.setText("Login");
							buttonFbShare.setVisibility(View.GONE);
	
						} else {
							FbMgr.startAuthor();
	
						}
	
					}
					
				}
			});
			// The share outcome message from FbMgr is shown as a toast by the listener in
			// onResume.
			buttonFbShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
	
					if (!SysHelper.hasInternet())
						Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					else {
						FbMgr.shareOnWall("PhotoME - Photo Editor Pro!",
								"https://play.google.com/store/apps/details?id=com.prinotra.android.PhotoME");
	
					}
				}
			});
		


		// instagram

			final ViewGroup vInsta = (ViewGroup) findViewById(R.id.vInsta);
			final TextView tvInsta = (TextView) findViewById(R.id.tvInsta);
			// The Instagram panel has no share button, so only the name label and the login toggle
			// change.
			final Button buttonInstaSignIn = (Button) findViewById(R.id.btInsta);

			vInsta.setVisibility(View.VISIBLE);

			if (InstaMgr.isSignedIn()) {
				tvInsta.setText(InstaMgr.getUserName());
				buttonInstaSignIn.setText("Logout");
			} else {
				tvInsta.setText("Instagram");
				buttonInstaSignIn.setText("Login");
			}
			buttonInstaSignIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!SysHelper.hasInternet())
						Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					else {
						if (InstaMgr.isSignedIn()) {
							InstaMgr.signOut();
							tvInsta.setText("Instagram");
							buttonInstaSignIn.setText("Login");
							
							// Unlike the other two panels, sign-out here is confirmed with a
							// toast.
							Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
							
						} else
							InstaMgr.startAuthor();

					}
				}
			});
		

		// about dialog
		findViewById(R.id.vAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) { showAboutDialog(); }
		});
		
	// help
		findViewById(R.id.vHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				SysHelper.openBrowser("http://vendor.example/category/photome/");
			}
		});
		
		// rate us
		findViewById(R.id.vRateUs).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				SysHelper.openMarketStore("market://details?id=com.prinotra.android.PhotoME");
			}
		});
	
	// more apps
		findViewById(R.id.vMoreApps).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) { }
		});
	
	// feedback
		findViewById(R.id.vContact).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) { 
				// Builds a plain-text send intent addressed to the support mailbox with a fixed
				// subject and body, and shows it in a chooser. Any exception thrown while building
				// or starting it is only printed.
				try {
					final Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PhotoME support");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "...");
	
					instance.startActivity(Intent.createChooser(emailIntent, "Send Message"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	
	// reset
		findViewById(R.id.vReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) { 
				Toast.makeText(instance, "Done", Toast.LENGTH_LONG).show();
			}
		});

	}

	public final void showAboutDialog() {
		Log.d("AppMain", "## showAboutDialog ... ");

		// create dialog
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.about_dialog);

		// close button
		((Button) dialog.findViewById(R.id.btClose))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(final View v) {
						dialog.dismiss();
					}
				});

		dialog.show();

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("AppMain", "### onStart().....");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("AppMain", "### onPause().....");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("AppMain", "### onResume().....");

		// Context and listeners are handed to the managers on every resume. Sign-in results that
		// arrive while this screen is in front therefore update its panels through
		// refreshSignInViews.
		InstaMgr.setContext(instance);
		InstaMgr.setAuthListener(new InstaMgr.AuthListener() {
			@Override
			public void onSignedIn(String userName) {
				// The name is read back from InstaMgr rather than taken from the callback
				// argument.
				Toast.makeText(instance, "Welcome "+ InstaMgr.getUserName(), Toast.LENGTH_SHORT).show();
				refreshSignInViews();
			}

			@Override
			public void onSignInFailed() {
				Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}
		});
	
		GPlusMgr.setContext(instance); 
		GPlusMgr.setAuthListener(new GPlusMgr.AuthListener() {
			@Override
			public void onSignedIn(String userName) {
				Toast.makeText(instance, "Welcome "+ userName, Toast.LENGTH_SHORT).show();
				refreshSignInViews();
			}

			@Override
			public void onShareResult(boolean ok, String msg) {
			}

			@Override
			public void onSignInFailed() {
				Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}
		});
		FbMgr.setContext(instance); 
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
			@Override
			public void onSignedIn(String userName) {
				Toast.makeText(instance, "Welcome "+ userName, Toast.LENGTH_SHORT).show();
				refreshSignInViews();
			}

			@Override
			public void onShareResult(boolean ok, String msg) {
				Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSignInFailed() {
				Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}
		});
		
		// The banner is placed in adsLayout, and an interstitial is requested on every resume,
		// including the return from a sign-in activity.
		final ViewGroup adsLayout = (ViewGroup)findViewById(R.id.adsLayout);  
		AdsMgr.showAdsBanner(instance, adsLayout);
		AdsMgr.showAdsInsters(instance); 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("AppMain", "# onActivityResult");

		// Request code 64206 is passed to FbMgr, and the panels are refreshed right after. All
		// other codes skip the switch.
		switch (requestCode) {
			// Facebook login request
			case 64206: {
				FbMgr.onActivityResult(requestCode, resultCode, data);
				refreshSignInViews();
				break;
			}
		}

		// Runs for every request code, including 64206, after the Facebook handling.
		GPlusMgr.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only moves panels into the signed-in state. A manager that reports signed out leaves its
	 * panel untouched, so sign-out depends on the click handlers resetting the views. Views are
	 * looked up by id on each call. An exception in one block is printed, and the panels after it
	 * are skipped; for example, a failure in the Google+ block leaves Facebook and Instagram
	 * un-updated.
	 */
	public final void refreshSignInViews() {
		try {

			if (GPlusMgr.isSignedIn()) {
				((TextView) findViewById(R.id.tvGPlus)).setText(GPlusMgr.getUserName());
				((Button) findViewById(R.id.btGPlus)).setText("Logout");
				findViewById(R.id.btGShare).setVisibility(View.VISIBLE);
			}
			if (FbMgr.isSignedIn()) {
				((TextView) findViewById(R.id.tvFacebook)).setText(FbMgr.getUserName());
				((Button) findViewById(R.id.btFacebook)).setText("Logout");
				findViewById(R.id.btFbShare).setVisibility(View.VISIBLE);
			}
			if (InstaMgr.isSignedIn()) {
				((TextView) findViewById(R.id.tvInsta)).setText(InstaMgr.getUserName());
				((Button) findViewById(R.id.btInsta)).setText("Logout");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
