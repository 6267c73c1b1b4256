/*
 * Activity that shows a tabbed grid of asset thumbnails and either returns the chosen asset or
 * forwards it to photo selection. onCreate reads the "ActionNext" and "AssetType" extras, stores
 * itself in the static instance and starts AssetLoadTask. That task fills the public layout fields
 * and itemLists, then calls setupViews, which wires the header, grid and tab buttons and opens the
 * first tab. selectTab points the adapter at one tab's list, and a grid click either sets a result
 * with the type and path or grid type, or starts CloudPhotos for Grids and Pips. showLoading and
 * hideLoading manage the dialog the task shows while it loads.
 */
package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.ResMgr;
import com.prinotra.android.libapi.SysHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Activity Class
 * 
 */

public class AssetPicker extends Activity {
	
	private final static String	TAG = "AssetPicker";
	
	// singleton instance
	public static AssetPicker	instance	= null;
	
	public static HashMap<String,Boolean>	cacheFlags	= new HashMap<String,Boolean>();
	
	/**
	 * Cell size in pixels, set by AssetLoadTask and applied to each newly inflated cell in
	 * getView.
	 */
	public int		cellWidth		= 0;
	public int		cellHeight 		= 0;
	
	/**
	 * Copied from the "AssetType" extra. It picks the loading setup, cell styling, column count
	 * and click behaviour.
	 */
	public String assetType	= null;
	public String folderPrefix	= "";
	public String	title		= "";
	/**
	 * From the "ActionNext" extra. When it is null or "Finish" the picker returns a result; any
	 * other value sends Grids and Pips on to CloudPhotos.
	 */
	public String	actionNext	= null;
	/**
	 * Number of tab buttons shown, at most 9 once loading is done.
	 */
	public int tabCount = 0;
	/**
	 * Filename prefix for each tab. Index i labels the button for tab i and selects the files in
	 * itemLists[i].
	 */
	public List<String> tabPrefixes = new ArrayList<String>();
	/**
	 * One list of asset paths per tab, each possibly headed by "NONE". AssetLoadTask creates all
	 * nine.
	 */
	public List<String>[] itemLists = new List[ 9 ];
	/**
	 * Index into itemLists of the tab the grid shows. The click handler also reads it to find the
	 * tapped path.
	 */
	public int selectedTab = 0;
	public Button selectedButton = null;
	public GridView gridView = null;
	public AssetAdapter adapter = null;
	public int iconRes = R.drawable.app_icon;
	/**
	 * Decode sample size passed to both bitmap loaders in getView.
	 */
	public int sampleSize = 1;
	public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
	public int	 tabOffset	= 0;
	/**
	 * Counts onResume calls.
	 */
	public int	 resumeCount = 0;

	/** View holder class */
	public final class ViewHolder {
		/**
		 * Caches a cell's child views in the cell's tag so recycled cells skip findViewById.
		 */
		public ImageView itemImage = null;
		public Button unlockButton = null;
	}
	
	/** Grid Photo Adapter */
	public final class AssetAdapter extends BaseAdapter {
		private Context	context			= null;
		/**
		 * Holds the same list object last passed to setItems, not a copy.
		 */
		private List<String> items = new ArrayList<String>();
		
		// constructor
		public AssetAdapter(Context context) {
			this.context = context;
		}
		
		public final int getCount() {
			return items.size();
		}
		
		public final Object getItem(int position) {
			// Always returns null and id 0. The click handler reads the path from itemLists by
			// position instead.
			return null;
		}
		
		public final long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Reuses convertView when one is given. Otherwise it inflates a cell, fixes its size to
		 * cellWidth by cellHeight and attaches a new holder.
		 */
		public final View getView(int position, View convertView, ViewGroup parent) {
			View cellView = convertView;
			ViewHolder holder;
			
			if (cellView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				cellView = inflater.inflate(R.layout.grid_asset_item, parent, false);
				cellView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
				holder = new ViewHolder();
				holder.itemImage = (ImageView)cellView.findViewById(R.id.ivItem);
				holder.unlockButton = (Button)cellView.findViewById(R.id.btUnlock);
				cellView.setTag(holder);
			} else {
				holder = (ViewHolder)cellView.getTag();
			}
			
			Button unlockButton = holder.unlockButton;
			// The unlock button is hidden on every cell, new or recycled.
			unlockButton.setVisibility(View.GONE);
			
			ImageView imageView = holder.itemImage;
			imageView.setScaleType(scaleType);
			if (assetType.equals("Decos") || assetType.equals("Shapes")) {
				// Decos and Shapes cells lose their layout background. Since assetType does not
				// change within the activity, recycled cells stay consistent.
				cellView.setBackgroundDrawable(null);
			}
			
			String itemPath = items.get(position);
			if (itemPath.equals("NONE")) {
				// The "NONE" entry that AssetLoadTask adds for Frames and Overlays shows a
				// placeholder image.
				imageView.setImageResource(R.drawable.image_none);
			} else {
				Bitmap itemBitmap = null;
				// Paths under SysHelper.appFolder are decoded from files. Anything else is
				// resolved through ResMgr. Both decode with the picker's sampleSize.
				if (itemPath.startsWith(SysHelper.appFolder)) {
					itemBitmap = BitmapHelper.decodeBitmapFromFile(itemPath, sampleSize);
				} else {
					itemBitmap = ResMgr.getBitmapPath(itemPath, sampleSize);
				}
				imageView.setImageBitmap(itemBitmap);
				if (assetType.equals("Shapes")) {
					// Shape thumbnails are drawn partly transparent, at 200 out of 255.
					imageView.setAlpha(200);
				}
			}

			return cellView;
		}
		
		// set new items
		public final void setItems(List<String> items) {
			// A null list is ignored and the grid keeps showing the previous items.
			if (items != null) {
				this.items = items;
				this.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.asset_picker);
		// Set before the task starts because showLoading and the click handler use the static
		// instance as their Context.
		instance = this;
		
		try {
			// If the extras are missing, the lookup throws, the toast below is shown and no
			// loading task is started.
			Bundle extras = getIntent().getExtras();
			actionNext = (String)(extras.get("ActionNext"));
			assetType = (String)(extras.get("AssetType"));
			Log.d(TAG, "## doLoadAssetFiles() ...");
			AssetLoadTask task = new AssetLoadTask(this);
			// execute runs onPreExecute right away on this thread, so the loading dialog appears
			// during onCreate.
			task.execute();
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called from AssetLoadTask.onPostExecute once tabPrefixes and itemLists are filled.
	 */
	public final void setupViews() {
		// 1. Common UI
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		ViewGroup vBack = (ViewGroup)findViewById(R.id.vBack);
		vBack.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				AssetPicker.this.finish();
			}
		});
		ImageView ivIcon = (ImageView)findViewById(R.id.ivIcon);
		ivIcon.setImageResource(iconRes);
		
		Button btClose = (Button)findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				finish();
			}
		});
		
		adapter = this.new AssetAdapter(this);
		gridView = (GridView)findViewById(R.id.gridView);

		//----- GridView listener -----//
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				try {
					// The position indexes the current tab's list, which is the same list
					// selectTab gave the adapter.
					String assetPath = itemLists[selectedTab].get(position);
					if (assetType.equals("Grids")) {
						int gridType = -1;
						int lastUnderscore = assetPath.lastIndexOf("_");
						// Reads the characters after the last underscore. For a path ending
						// "_07.png", gridNum is "07" and layoutType is "07.", so gridType becomes
						// 7 and maxPhotos becomes the length of gridLayouts[7]. "00a" gives -1 and
						// keeps maxPhotos at 5, and "00b" gives 0. A name with fewer characters
						// after the underscore throws, the error is caught below and the picker
						// stays open.
						String gridNum = assetPath.substring(lastUnderscore+1, lastUnderscore + 3);
						String layoutType = assetPath.substring(lastUnderscore+1, lastUnderscore + 4);
						int maxPhotos = 5;
						if (layoutType.startsWith("00a")) {
							gridType = -1;
						} else if (layoutType.startsWith("00b")) {
							gridType = 0;
						} else {
							gridType = Integer.parseInt(gridNum);
						}
						if (gridType >= 0) {
							maxPhotos = CollageEditor.gridLayouts[gridType].length;
						}
						
						// pass data
						if ((actionNext != null) && (!actionNext.equals("Finish"))) {
							Intent cloudIntent = new Intent(AssetPicker.instance, CloudPhotos.class);
							cloudIntent.putExtra("ActionNext", "Selector");
							cloudIntent.putExtra("CloudType", "Clouds");
							cloudIntent.putExtra("GridType", String.valueOf(gridType));
							cloudIntent.putExtra("MaxPhotos", String.valueOf(maxPhotos));
							startActivity(cloudIntent);
						} else {
							Intent asset = new Intent();
							asset.putExtra("AssetType", assetType);
							asset.putExtra("GridType", String.valueOf(gridType));
							setResult(Activity.RESULT_OK, asset);
						}
					} else if (assetType.equals("Pips")) {
						// pass data
						if ((actionNext != null) && (!actionNext.equals("Finish"))) {
							Intent cloudIntent = new Intent(AssetPicker.instance, CloudPhotos.class);
							cloudIntent.putExtra("ActionNext", "Selector");
							cloudIntent.putExtra("CloudType", "Clouds");
							cloudIntent.putExtra("PIPStyle", assetPath);
							cloudIntent.putExtra("MaxPhotos", String.valueOf(1));
							startActivity(cloudIntent);
						} else {
							Intent asset = new Intent();
							asset.putExtra("AssetType", assetType);
							asset.putExtra("AssetPath", assetPath);
							setResult(Activity.RESULT_OK, asset);
						}
					} else if ((actionNext == null) || actionNext.equals("Finish")) {
						// pass data
						Intent asset = new Intent();
						asset.putExtra("AssetType", assetType);
						asset.putExtra("AssetPath", assetPath);
						setResult(Activity.RESULT_OK, asset);
					}
					// Reached after every branch that did not throw, so the picker closes once a
					// tap is handled.
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Three columns match the narrower cell width AssetLoadTask computes for Grids and Decos.
		// Every other type uses two.
		if (assetType.equals("Grids") || assetType.equals("Decos")) {
			gridView.setNumColumns(3);
		} else {
			gridView.setNumColumns(2);
		}

		//----- setup tabs UI -----//
		selectedTab = 0;
		// check whether it is coming xmas
		try {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so adding 1 makes December 12. In December with
			// internet, Decos and Backgrounds open on the first tab whose prefix starts with
			// "xmas", and otherwise on tab 0.
			int month = cal.get(Calendar.MONTH) + 1;
			if (SysHelper.hasInternet() && (month == 12)) {
				if (assetType.equals("Decos") || assetType.equals("Backgrounds")) {
					for (int t = 0; t < tabCount; t++) {
						if (tabPrefixes.get(t).startsWith("xmas")) {
							selectedTab = t;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Button selectedBtn = null;
		for (int i = 0; i < tabCount; i++) {
			Button btTab = (Button)findViewById(getTabId(i));
			// The tab index is stored as the tag so the shared click handler can recover which
			// list to show.
			btTab.setTag(i);
			String tabName = getTabName(tabPrefixes.get(i));
			btTab.setText(tabName);
			btTab.setVisibility(View.VISIBLE);
			btTab.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					selectedTab = (Integer)v.getTag();
					selectTab(selectedTab, (Button)v);
				}
			});
			if (i == selectedTab) {
				selectedBtn = btTab;
			}
		}
		// Highlights the initial tab's button and loads its list into the grid.
		selectTab(selectedTab, selectedBtn);
	}
	
	/**
	 * Resets the previously highlighted button, highlights btTab and gives the adapter
	 * itemLists[n].
	 */
	public final void selectTab(int n, Button btTab) {
		if (selectedButton != null) {
			selectedButton.setBackgroundResource(R.drawable.btn_normal);
		}
		selectedButton = btTab;
		selectedButton.setBackgroundResource(R.drawable.btn_active);
		
		adapter.setItems( itemLists[n] );
	}
	
	/**
	 * Maps the start of a prefix to a tab label, checked in the order shown. A prefix that matches
	 * none of them, such as "pip_", is shown unchanged.
	 */
	private static String getTabName(String prefix) {
		String tabName = prefix;
		try {
			if (prefix.startsWith("bas")) {
				tabName = "Basic";
			} else if (prefix.startsWith("grid")) {
				tabName = "Grids";
			} else if (prefix.startsWith("bea")) {
				tabName = "Beauty";
			} else if (prefix.startsWith("color")) {
				tabName = "Colorful";
			} else if (prefix.startsWith("fun")) {
				tabName = "Funny";
			} else if (prefix.startsWith("frm")) {
				tabName = "Frames";
			} else if (prefix.startsWith("xmas")) {
				tabName = "Christmas";
			} else if (prefix.startsWith("cute")) {
				tabName = "Cute";
			} else if (prefix.startsWith("lov")) {
				tabName = "Lovely";
			} else if (prefix.startsWith("mor")) {
				tabName = "More";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tabName;
	}
	
	/**
	 * Maps tab index 0 to 5 to the buttons btTab01 to btTab06. Any other index falls back to
	 * btTab01.
	 */
	private static int getTabId(int n) {
		int resId = R.id.btTab01;
		switch (n) {
		case 0:
			resId = R.id.btTab01;
			break;
		case 1:
			resId = R.id.btTab02;
			break;
		case 2:
			resId = R.id.btTab03;
			break;
		case 3:
			resId = R.id.btTab04;
			break;
		case 4:
			resId = R.id.btTab05;
			break;
		case 5:
			resId = R.id.btTab06;
			break;
		}
		return resId;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "### onPause().....");
		AdsMgr.onPause();
	}
	
	@Override
	protected void onResume() {
		// On every resume the ad banner is shown in adsLayout, an interstitial is requested and
		// resumeCount goes up by one.
		super.onResume();
		Log.d(TAG, "### onResume().....");
		ViewGroup adsLayout = (ViewGroup)findViewById(R.id.adsLayout);
		AdsMgr.showAdsBanner(instance, adsLayout);
		AdsMgr.showAdsInsters(instance);
		resumeCount ++;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//---------- Loading Dialog ----------//
	private ProgressDialog	progressDialog	= null;
	/**
	 * The only dialog used: a cancelable dialog that holds just a ProgressBar.
	 */
	private Dialog			loadingDialog	= null;
	/**
	 * Dismisses any dialog still showing before creating a new one, so at most one is referenced
	 * at a time.
	 */
	public final void showLoading() {
		if ((loadingDialog != null) && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = new Dialog(instance, R.style.dialog_style);
		ProgressBar progressBar = new ProgressBar(instance);
		loadingDialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		loadingDialog.setCancelable(true);
		loadingDialog.show();
	}
	/**
	 * Safe to call when no dialog exists, and it clears the reference so a later showLoading
	 * starts fresh.
	 */
	public final void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}
	
	
}  // end of class.....
