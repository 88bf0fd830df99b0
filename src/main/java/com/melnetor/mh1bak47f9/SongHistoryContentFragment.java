/*
 * Shows a list of recently played tracks fetched from the server. onCreateView inflates the layout
 * and binds the fragment's songs list to a SongHistoryListAdapter. Each onResume starts a
 * background thread that requests "History" and splits each "artist - title" string into a Song.
 * The thread then posts the result to the UI thread, where the shared list is refilled and the
 * adapter notified. The adapter holds the same list object, so that list is changed only in place
 * and only on the UI thread.
 */
package com.melnetor.mh1bak47f9;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    public SongHistoryContentFragment() {}

    /**
     * The adapter keeps this exact list, so it must be cleared and refilled rather than
     * reassigned, or the adapter keeps showing the old instance.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;
    View view;
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept so the worker thread in getHistory can post its result through runOnUiThread.
        if(context instanceof Activity){
            activity = (Activity)context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.song_history, container, false);

        // This must run after view is assigned, because initListView takes both the context and
        // the ListView from it.
        initListView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The history is fetched again on every resume, so the list refreshes each time the
        // fragment comes back into view.
        getHistory();
    }

    private void initListView(){
        songHistoryListAdapter = new SongHistoryListAdapter(view.getContext(), songs);

        ListView lvMain = view.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory(){
        Thread t = new Thread() {
            @Override
            public void run() {
                // The network request runs off the main thread; a null response leaves the current
                // list untouched.
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if(json != null){
                    try {
                        JSONArray tracks = json.getJSONArray("tracks");
                        String title = "";
                        String artist = "";

                        // Parsed into a new list here; the adapter's list is refilled on the UI
                        // thread once every track has parsed, so a JSONException leaves it as it
                        // was.
                        final ArrayList<Song> parsed = new ArrayList<>();

                        for(int i = 0; i < tracks.length(); i++) {
                            JSONObject song = tracks.getJSONObject(i);

                            // A title without " - " keeps the whole string as the title with an
                            // empty artist, for example "Intro" gives title "Intro" and artist "".
                            if (!song.getString("title").contains(" - ")) {
                                title = song.getString("title");
                                artist = "";
                            } else {
                                // Only the first two parts are used. For example, "A - B - C"
                                // gives artist "A" and title "B"; "A - " gives an empty title.
                                String[] separated = song.getString("title").split(" - ", -1);
                                artist = separated[0];
                                title = separated[1];
                            }

                            // The live flag is read for each track; when it is off, an empty
                            // string is passed instead of the artwork URL.
                            if (config.getLive()) {
                                parsed.add(new Song(title, artist, song.getString("artwork_url"), "", ""));
                            } else {
                                parsed.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        // The adapter's list is only touched on the UI thread, so the ListView
                        // never sees it change between a count and a row lookup.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(parsed);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }
}
