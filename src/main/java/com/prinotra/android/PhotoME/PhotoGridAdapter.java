package com.prinotra.android.PhotoME;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotra.android.cloud.Friend;
import com.prinotra.android.libapi.BitmapHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Cells of CloudPhotos' grid: the thumbnail of each item (a local path or an http URL, loaded off
 * the UI thread) and its name when it has one, as albums do.
 */
public class PhotoGridAdapter extends BaseAdapter {
    private Context context = null;
    // The list is held by reference, so CloudPhotos' m_items and the grid stay the same list.
    private List<Friend> items = new ArrayList<Friend>();
    // three square cells per row (numColumns in cloud_photos)
    private int cellSize = AppMain.screenWidth / 3;

    public PhotoGridAdapter(Context context) {
        this.context = context;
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
        View cellView = convertView;
        if (cellView == null) {
            cellView = LayoutInflater.from(context).inflate(R.layout.grid_photo_item, parent, false);
            cellView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
        }

        Friend friend = items.get(position);
        TextView nameView = (TextView) cellView.findViewById(R.id.tvName);
        boolean named = friend.name != null && friend.name.length() > 0;
        nameView.setVisibility(named ? View.VISIBLE : View.GONE);
        nameView.setText(named ? friend.name : "");

        ImageView imageView = (ImageView) cellView.findViewById(R.id.ivItem);
        // Facebook albums carry "none" instead of a thumbnail.
        if (friend.thumbUrl == null || friend.thumbUrl.equals("none")) {
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.icon_album);
        } else {
            loadThumb(imageView, friend.thumbUrl);
        }
        return cellView;
    }

    public final void setItems(List<Friend> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public final void removeItem(int pos) {
        items.remove(pos);
        notifyDataSetChanged();
    }

    private void loadThumb(final ImageView imageView, final String url) {
        imageView.setTag(url);
        imageView.setImageBitmap(null);
        new AsyncTask<Void, Void, Bitmap>() {
            protected Bitmap doInBackground(Void... params) {
                try {
                    if (!url.startsWith("http"))
                        return BitmapHelper.decodeBitmapFromFile(url, cellSize, cellSize);
                    InputStream in = new URL(url).openStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Bitmap bitmap) {
                // A recycled cell may show another item by now.
                if (url.equals(imageView.getTag()))
                    imageView.setImageBitmap(bitmap);
            }
        }.execute();
    }
}
