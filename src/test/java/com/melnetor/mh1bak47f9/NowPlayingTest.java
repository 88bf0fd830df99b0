/*
 * Tests the now-playing screen: the play button moving with the tabs, the history tab's list, and
 * the cover shown when the screen is chosen again from the drawer. station.skip advances the
 * server's song, and pollNowPlaying makes the app fetch it at once.
 */
package com.melnetor.mh1bak47f9;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import java.time.Duration;

import org.junit.Test;

public class NowPlayingTest extends AppTest {
    @Test
    public void tabsMoveThePlayButton() throws Exception {
        start();
        // Two seconds covers the 500 ms delay that onCreateView gives the first move.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isBtnOnTop);
        assertTrue(activity.fab.getTranslationY() < 0);

        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        // Tab 1 hides the cover, so the button returns to rest with no translation.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.isBtnOnTop);
        assertEquals(0f, activity.fab.getTranslationY(), 0.01f);

        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isBtnOnTop);
        assertTrue(activity.fab.getTranslationY() < 0);
    }

    @Test
    public void historyTabListsTheSongsThatPlayed() throws Exception {
        start();
        // Two skips put two past songs in the history.
        station.skip();
        station.skip();
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        // Idling commits the list fragment that the tab change adds. Its fetch then finishes on
        // another thread, so waitFor polls the count.
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lvMain);
        waitFor(() -> list.getAdapter().getCount() == 2);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.songTitle);
        assertEquals("Station Jingle", title.getText().toString());
        assertEquals("Blue Harbour", ((Song) list.getAdapter().getItem(1)).artist);
    }

    @Test
    public void nowPlayingFromTheDrawerShowsTheCurrentCover() throws Exception {
        start();
        station.skip();
        pollNowPlaying();
        waitFor(() -> text(R.id.nowPlayingTitle).equals("Station Jingle"));

        // Leaving and returning builds a new fragment, which must pick up the song polled in the
        // meantime rather than the first one.
        select(R.id.nav_alarm);
        select(R.id.nav_playing);
        RoundedImageView cover = activity.findViewById(R.id.albumCover);
        // The jingle's artwork is the one 96 pixels wide.
        waitFor(() -> ((RoundedDrawable) cover.getDrawable()).getSourceBitmap().getWidth() == 96);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isBtnOnTop);
    }
}
