/*
 * Turns a list of Friend objects into rows inflated from album_list_item, each showing the same
 * icon resource and the friend's name. The list is kept by reference and replaced through
 * setItems. The check state lives on each Friend, so clicks write straight into the items, and
 * setAllChecked sets them all before redrawing.
 */
package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotra.android.cloud.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of users or albums for CloudPhotos' list dialogs: an icon, the name and, when the list is
 * checkable, a check box bound to Friend.checked.
 */
public class AlbumListAdapter extends BaseAdapter {
    private Context context = null;
    private boolean checkable = false;
    private List<Friend> items = new ArrayList<Friend>();
    private int iconRes = R.drawable.icon_album;
    // 0: the rows are albums, any other value: the rows are users
    public int listType = 0;

    // The rows show the icon resource, so the decode options are not needed.
    public AlbumListAdapter(Context context, BitmapFactory.Options options, boolean checkable) {
        this.context = context;
        this.checkable = checkable;
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int position) {
        return items.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled row is reused as is, and only a missing one is inflated, so every field below
        // must be set again on each bind.
        if (rowView == null)
            rowView = LayoutInflater.from(context).inflate(R.layout.album_list_item, parent, false);

        final Friend friend = items.get(position);
        ((ImageView) rowView.findViewById(R.id.ivIcon)).setImageResource(iconRes);
        ((TextView) rowView.findViewById(R.id.tvName)).setText(friend.name);

        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.cbItem);
        checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        // setChecked does not fire the click listener, so showing the stored state never writes it
        // back.
        checkBox.setChecked(friend.checked);
        // A new listener is attached on each bind, replacing the one for the row's previous item,
        // so a recycled row writes to the friend it now shows.
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                friend.checked = ((CheckBox) v).isChecked();
            }
        });
        return rowView;
    }

    public final void setItems(List<Friend> items) {
        // The list is not copied, so later changes the caller makes to it show up at the next
        // redraw.
        this.items = items;
        notifyDataSetChanged();
    }

    public final List<Friend> getItems() {
        return items;
    }

    public final void setIconResource(int resId) {
        // One icon serves every row, so changing it redraws the whole list.
        iconRes = resId;
        notifyDataSetChanged();
    }

    public final void setAllChecked(boolean checked) {
        // On an empty list nothing changes and the list only redraws.
        for (int i = 0; i < items.size(); i++)
            items.get(i).checked = checked;
        notifyDataSetChanged();
    }
}
