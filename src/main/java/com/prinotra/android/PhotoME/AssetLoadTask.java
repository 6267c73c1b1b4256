/*
 * Background task that sets up an AssetPicker for its assetType and fills its per-tab file lists,
 * then has the picker build its screen. onPreExecute shows the picker's loading dialog,
 * doInBackground runs loadAssets off the UI thread, and onPostExecute hides the dialog and calls
 * setupViews. loadAssets writes straight into the picker's public fields (cell size, folder,
 * title, icon, tab prefixes, item lists), so assetType must be set on the picker before execute.
 * The Boolean result is true on success and false after any caught error, but onPostExecute calls
 * setupViews either way.
 */
package com.prinotra.android.PhotoME;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.prinotra.android.libapi.ResMgr;
import com.prinotra.android.libapi.SysHelper;

import java.util.ArrayList;

final class AssetLoadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * The picker whose fields this task fills and whose loading dialog and view setup it drives.
     */
    final AssetPicker picker;

    AssetLoadTask(AssetPicker assetpicker) {
        super();
        this.picker = assetpicker;
    }

    protected final Boolean doInBackground(Void... params) {
        return loadAssets();
    }

    protected final void onPostExecute(Boolean result) {
        // Runs on the UI thread after loadAssets has returned, so setupViews sees the finished
        // tabPrefixes and itemLists.
        picker.hideLoading();
        picker.setupViews();
    }

    protected final void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        picker.showLoading();
    }

    private Boolean loadAssets() {
        // Stays true only for Frames and Overlays. Each of their lists then starts with a "NONE"
        // entry.
        boolean addNoneEntry = true;
        // Keeps one tab if an exception happens before the real count is read from tabPrefixes.
        picker.tabCount = 1;
        // The default cell takes two fifths of the width left after a 40dp margin, using integer
        // math. For example, with screenWidth 1080 and dp2Px(40F) = 120, the width is 960 * 2 / 5
        // = 384 and the default height is 384 * 3 / 2 = 576.
        picker.cellWidth = (AppMain.screenWidth - SysHelper.dp2Px(40F)) * 2 / 5;
        picker.cellHeight = (picker.cellWidth * 3) / 2;
        try {
            if (picker.assetType.equals("Backgrounds")) {
                picker.folderPrefix = "collage_bgs";
                picker.title = "Backgrounds";
                picker.iconRes = R.drawable.item_cobg;
                picker.tabPrefixes.add("bas_");
                // Square cells replace the default 2:3 height.
                picker.cellHeight = picker.cellWidth;
                picker.sampleSize = 1;
                picker.scaleType = ImageView.ScaleType.FIT_XY;
                addNoneEntry = false;
            } else
            if (picker.assetType.equals("Frames")) {
                picker.folderPrefix = "collage_frames";
                picker.title = "Frames";
                picker.iconRes = R.drawable.item_frame;
                picker.tabPrefixes.add("bas_");
                picker.cellHeight = picker.cellWidth;
                picker.sampleSize = 4;
                picker.scaleType = ImageView.ScaleType.FIT_XY;
            } else
            if (picker.assetType.equals("Overlays")) {
                picker.folderPrefix = "collage_overlays";
                picker.title = "Overlays";
                picker.iconRes = R.drawable.item_overlay;
                picker.tabPrefixes.add("bas_");
                picker.cellHeight = picker.cellWidth;
                picker.sampleSize = 4;
                picker.scaleType = ImageView.ScaleType.FIT_XY;
            } else
            if (picker.assetType.equals("Decos")) {
                picker.folderPrefix = "collage_stickers";
                picker.title = "Deco Stickers";
                picker.iconRes = R.drawable.item_sticker;
                picker.tabPrefixes.add("bas_");
                // Three cells across the width less a 60dp margin. With 1080 and dp2Px(60F) = 180,
                // each cell is 300 wide.
                picker.cellWidth = (AppMain.screenWidth - SysHelper.dp2Px(60F)) / 3;
                picker.cellHeight = picker.cellWidth;
                picker.sampleSize = 2;
                picker.scaleType = ImageView.ScaleType.CENTER_INSIDE;
                addNoneEntry = false;
            } else
            if (picker.assetType.equals("Shapes")) {
                picker.folderPrefix = "photo_shapes";
                picker.title = "Photo Shapes";
                picker.iconRes = R.drawable.item_shapes;
                picker.tabPrefixes.add("bas_");
                picker.cellHeight = picker.cellWidth;
                picker.sampleSize = 2;
                picker.scaleType = ImageView.ScaleType.CENTER_INSIDE;
                addNoneEntry = false;
            } else
            if (picker.assetType.equals("Grids")) {
                picker.folderPrefix = "collage_grids";
                picker.title = "Photo Grid - Collage";
                picker.iconRes = R.drawable.icon_main_collage;
                picker.tabPrefixes.add("bas_");
                picker.cellWidth = (AppMain.screenWidth - SysHelper.dp2Px(60F)) / 3;
                picker.cellHeight = picker.cellWidth;
                picker.sampleSize = 1;
                picker.scaleType = ImageView.ScaleType.FIT_CENTER;
                addNoneEntry = false;
            } else {
                // Any type not matched above leaves folder, title and prefixes at their current
                // values, and it still drops the NONE entry.
                if (picker.assetType.equals("Pips")) {
                    picker.folderPrefix = "photo_pips";
                    picker.title = "PIP Styles";
                    picker.iconRes = R.drawable.icon_pip;
                    picker.tabPrefixes.add("pip_");
                    picker.cellHeight = picker.cellWidth;
                    picker.sampleSize = 2;
                    picker.scaleType = ImageView.ScaleType.FIT_XY;
                }
                addNoneEntry = false;
            }
            // All nine lists are created whatever the tab count, so every itemLists slot is
            // non-null afterwards.
            for(int i = 0; i < 9; i++) {
                picker.itemLists[i] = new ArrayList<String>();
                if (addNoneEntry) {
                    picker.itemLists[i].add("NONE");
                }
            }

            // The prefix list, already holding the type's default entry, is passed to ResMgr with
            // the folder. Its size afterwards becomes the tab count.
            ResMgr.getFilePrefixes(picker.folderPrefix, picker.tabPrefixes);
            picker.tabCount = picker.tabPrefixes.size();
            // Capped at 9 because itemLists has only nine slots.
            if (picker.tabCount > 9) {
                picker.tabCount = 9;
            }
            for(int i = 0; i < picker.tabCount; i++) {
                // Each tab's files are appended after any NONE entry, and tab i uses the prefix at
                // index i.
                ResMgr.getFolderFiles(picker.folderPrefix, picker.tabPrefixes.get(i), picker.itemLists[i]);
            }
            return true;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return false;
    }
}
