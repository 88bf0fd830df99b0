/*
 * Builds a two-tab screen and decides where MainActivity should place its play button, reporting
 * each change through OnTabSwipe. The button belongs on the cover only while the cover is shown
 * and the first tab is current. moveButton works this out from coverShown and the current tab, and
 * moveButtonTo reports only real changes. The first cover address and visibility are read from
 * ConfigSingleton when the fragment object is made, and reloadUI later replaces the address.
 */
package com.melnetor.mh1bak47f9;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TabHost;

import com.makeramen.roundedimageview.RoundedImageView;

/**
 * The now-playing screen: a cover tab with the song's large artwork and a history tab. MainActivity
 * keeps calling the cover methods after another screen has replaced this one, so each of them
 * only stores the state while there is no view.
 */
public class NowPlayingFragment extends Fragment {
    private OnTabSwipe onTabSwipe;
    private TabHost tabHost;
    private RoundedImageView albumCover;
    private final ImageLoader imageLoader = new ImageLoader();
    /**
     * Field initialisers run when the fragment is constructed, so ConfigSingleton must already
     * hold a current song; a null song throws here.
     */
    private String bigImageUrl = ConfigSingleton.getInstance().getCurrentSong().bigImageUrl;
    /**
     * The cover is hidden when the config gives no artwork setting or the value "none".
     */
    private boolean coverShown = ConfigSingleton.getInstance().getArtwork() != null
            && !ConfigSingleton.getInstance().getArtwork().equals("none");
    /**
     * Where the listener was last told the play button belongs.
     */
    private boolean btnOnTop;

    public void setOnTabSwipeListener(OnTabSwipe listener) {
        onTabSwipe = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_now_playing, container, false);
        tabHost = view.findViewById(R.id.tabHost);
        // setup() is required before addTab when the TabHost comes from a layout rather than a
        // TabActivity.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("cover").setIndicator("Now Playing").setContent(R.id.coverTab));
        tabHost.addTab(tabHost.newTabSpec("history").setIndicator("History").setContent(R.id.historyTab));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("history")) {
                    // A new list each time, so the history is fetched again whenever it shows.
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.historyTab, new SongHistoryContentFragment())
                            .commit();
                }
                // This runs on every tab change, so leaving the cover tab sends the button down
                // and returning sends it up.
                moveButton(0);
            }
        });
        albumCover = view.findViewById(R.id.albumCover);
        albumCover.setVisibility(coverShown ? View.VISIBLE : View.INVISIBLE);
        // The avatar shows until the download finishes; with an empty address the avatar stays.
        imageLoader.DisplayImage(bigImageUrl, albumCover, R.drawable.avatar);
        // Waits for the first layout, which the button's path is measured on.
        moveButton(500);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Another screen takes the place of the cover, so the button goes back to rest.
        moveButtonTo(false, 0);
        tabHost = null;
        albumCover = null;
        super.onDestroyView();
    }

    public void showFragmentCover(boolean animated) {
        if (albumCover != null) {
            // The cover fades in only when it was hidden, so repeated calls don't replay the
            // animation.
            if (animated && albumCover.getVisibility() != View.VISIBLE) {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(500);
                albumCover.startAnimation(fadeIn);
            }
            albumCover.setVisibility(View.VISIBLE);
        }
        coverShown = true;
        moveButton(0);
    }

    public void hideFragmentCover() {
        coverShown = false;
        if (albumCover != null) {
            albumCover.setVisibility(View.INVISIBLE);
        }
        moveButton(0);
    }

    public void reloadUI(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
        // Without a view only the address is kept, and onCreateView loads it when the screen is
        // built again.
        if (albumCover != null) {
            imageLoader.DisplayImage(bigImageUrl, albumCover, R.drawable.avatar);
        }
    }

    /**
     * The button belongs on the cover while the cover tab shows it.
     */
    private void moveButton(long delay) {
        if (tabHost != null) {
            // Example: with the cover shown, tab 0 gives true. Switching to history (tab 1) gives
            // false, which moveButtonTo reports once.
            moveButtonTo(coverShown && tabHost.getCurrentTab() == 0, delay);
        }
    }

    private void moveButtonTo(boolean onTop, long delay) {
        // btnOnTop starts false, so nothing is reported until the button first needs to go up.
        // Without a listener btnOnTop stays unchanged, so the change is still reported once a
        // listener is set.
        if (onTop != btnOnTop && onTabSwipe != null) {
            btnOnTop = onTop;
            onTabSwipe.onSwipe(onTop, delay, false);
        }
    }

    public interface OnTabSwipe {
        void onSwipe(boolean isOnTop, long delay, boolean isMarginNeed);
    }
}
