package com.prinotra.android.PhotoME;

import android.os.AsyncTask;

import com.prinotra.android.PhotoME.PhotoEditor.EditState;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads decoration items off the UI thread. The loading dialog is shown first and hidden after,
 * then the owner repopulates its item views for this type.
 */
final class DecoItemsLoader extends AsyncTask
{
    private Boolean loadItems()
    {
        int k = 0;
        boolean flag1;
        try
        {
            // Recycles the old thumbnails before the list is cleared, so their bitmaps are freed
            // rather than left for collection.
            for(int i = 0; i < owner.decoItems.size(); i++)
            {
                EditState editstate = (EditState)owner.decoItems.get(i);
                if(editstate.thumbnail != null)
                    editstate.thumbnail.recycle();
                editstate.thumbnail = null;
            }

            owner.decoItems.clear();
            List list = new ArrayList();
            EditState editstate1;
            int j;
            // Only type 21 fills the list. For any other type decoItems ends up empty.
            if(type == 21)
            {
                ResMgr.getFolderFiles("ic_brush_skins", list);
            }
            for(; k < list.size(); k++)
            {
                String s = (String)list.get(k);
                editstate1 = owner.new EditState();
                editstate1.path = s;
                editstate1.thumbnail = ResMgr.getBitmapPath(s, 1);
                // file names start with a two digit index and a separator before the label
                j = s.lastIndexOf('/') + 1;
                // Names are read as two index characters, one separator, then the label. For
                // example ".../03_Soft.png" gives label "Soft" and index parsed from "03". A name
                // under three characters throws and lands in the catch.
                String s1 = s.substring(j + 3);
                int i1 = s1.lastIndexOf('.');
                // Requiring i1 > 0 means a name like ".png" keeps its whole text as the label.
                if(i1 > 0)
                    editstate1.label = s1.substring(0, i1);
                else
                    editstate1.label = s1;
                editstate1.index = AppUtil.parseInt(s.substring(j, j + 2));
                owner.decoItems.add(editstate1);
            }

            flag1 = Boolean.valueOf(true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return Boolean.valueOf(true);
        }
        return flag1;
    }

    protected final Object doInBackground(Object params[])
    {
        return loadItems();
    }

    protected final void onPostExecute(Object obj)
    {
        super.onPostExecute((Boolean)obj);
        owner.hideLoadingDialog();
        owner.populateItems(type);
    }

    protected final void onPreExecute()
    {
        super.onPreExecute();
        owner.showLoadingDialog();
        owner.headerBar.removeAllViews();
    }

    final PhotoEditor owner;
    final int type;

    DecoItemsLoader(PhotoEditor photoeditor, int i)
    {
        owner = photoeditor;
        type = i;
    }
}
