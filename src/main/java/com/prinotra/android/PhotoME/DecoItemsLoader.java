/*
 * Rebuilds the owner's list of decoration items on a background thread. onPreExecute shows the
 * loading dialog and empties the items box. doInBackground frees the old thumbnails, then turns
 * each file path from a resource folder into a new EditState with a thumbnail, label and index.
 * onPostExecute hides the dialog and asks the owner to populate the items for the same type, so
 * the list is complete before the UI reads it.
 */
package com.prinotra.android.PhotoME;

import android.os.AsyncTask;

import com.prinotra.android.PhotoME.PhotoEditor.EditState;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

final class DecoItemsLoader extends AsyncTask<Void, Void, Boolean>
{
    private boolean loadItems()
    {
        int k = 0;
        try
        {
            // Thumbnails are recycled before the list is cleared so their bitmap memory is
            // released, and each one is nulled so no entry keeps a recycled bitmap.
            for(int i = 0; i < owner.decoItems.size(); i++)
            {
                EditState oldItem = owner.decoItems.get(i);
                if(oldItem.thumbnail != null)
                    oldItem.thumbnail.recycle();
                oldItem.thumbnail = null;
            }

            owner.decoItems.clear();
            List list = new ArrayList();
            EditState item;
            int nameStart;
            // Only type 21 fills the path list; for any other type the list stays empty and
            // decoItems ends up empty.
            if(type == 21)
            {
                ResMgr.getFolderFiles("ic_brush_skins", list);
            }
            for(; k < list.size(); k++)
            {
                String path = (String)list.get(k);
                item = owner.new EditState();
                item.path = path;
                item.thumbnail = ResMgr.getBitmapPath(path, 1);
                // file names start with a two digit index and a separator before the label
                nameStart = path.lastIndexOf('/') + 1;
                // For example, "a/05_star.png" gives nameStart 2, name "star.png" and label
                // "star", and the index is parsed from "05"; a file name shorter than three
                // characters makes substring throw into the catch.
                String name = path.substring(nameStart + 3);
                int dot = name.lastIndexOf('.');
                // Requiring dot > 0 means a name like ".png" keeps its whole text as the label.
                if(dot > 0)
                    item.label = name.substring(0, dot);
                else
                    item.label = name;
                // The two characters right after the last slash hold the index text.
                item.index = AppUtil.parseInt(path.substring(nameStart, nameStart + 2));
                owner.decoItems.add(item);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return true;
        }
        return true;
    }

    protected final Boolean doInBackground(Void... params)
    {
        return loadItems();
    }

    protected final void onPostExecute(Boolean loaded)
    {
        super.onPostExecute(loaded);
        owner.hideLoadingDialog();
        // Runs on the UI thread only after doInBackground has rebuilt decoItems.
        owner.populateItems(type);
    }

    protected final void onPreExecute()
    {
        super.onPreExecute();
        owner.showLoadingDialog();
        owner.itemsBox.removeAllViews();
    }

    final PhotoEditor owner;
    final int type;

    DecoItemsLoader(PhotoEditor photoeditor, int type)
    {
        owner = photoeditor;
        this.type = type;
    }
}
