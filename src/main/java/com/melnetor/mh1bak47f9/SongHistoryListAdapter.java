/*
 * Turns the list of Song objects it is given into song_item rows for a ListView. The list
 * reference is stored as is, so the count and items always reflect whatever the owner last put in
 * it. The owner must call notifyDataSetChanged after each change. Each row sets title, artist and
 * time text and passes the image URL to the ImageLoader along with the avatar drawable.
 */
package com.melnetor.mh1bak47f9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused without inflating again; all four views are set below, so no
        // data from an earlier row remains.
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        Song c = getSong(position);

        ((TextView) view.findViewById(R.id.songTitle)).setText(c.title);
        ((TextView) view.findViewById(R.id.songArtist)).setText(c.artist);
        ((TextView) view.findViewById(R.id.songTime)).setText(c.time);
        imageLoader.DisplayImage(c.imageUrl, (ImageView) view.findViewById(R.id.songImage), R.drawable.avatar);

        return view;
    }

    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
