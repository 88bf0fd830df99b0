package com.melnetor.mh1bak47f9;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stationstub.StationServer;

public class StartTest extends AppTest {
    @Test
    public void startThemesTheScreenAndPlaysTheSong() throws Exception {
        start();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertEquals("Stand-in FM", activity.getTitle().toString());
        assertEquals("Stand-in FM", text(R.id.radioTitle));
        assertEquals(Color.parseColor("#283593"), ((ColorDrawable) ((Toolbar) activity.findViewById(R.id.toolbar)).getBackground()).getColor());
        assertEquals("Morning Tide", text(R.id.nowPlayingTitle));
        assertEquals("Blue Harbour", text(R.id.nowPlayingArtist));
    }

    @Test
    public void connectionErrorRetries() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // A config without a value it needs is an error too.
        station = StationServer.bind();
        station.put("autoplay", "null");
        station.serve();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != error);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();

        station.put("autoplay", "true");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Stand-in FM".equals(String.valueOf(activity.getTitle())));
    }

    @Test
    public void songChangeShowsTheNewSong() throws Exception {
        start();
        station.skip();
        // The next poll, within 10 s.
        waitFor(() -> text(R.id.nowPlayingTitle).equals("Station Jingle"));
        assertEquals("", text(R.id.nowPlayingArtist));
        assertEquals(station.base() + "/images/jingle.png", ConfigSingleton.getInstance().getCurrentSong().imageUrl);
    }

    @Test
    public void titleRules() throws Exception {
        station = StationServer.bind();
        station.put("live", "false");
        start();
        assertEquals("", ConfigSingleton.getInstance().getCurrentSong().imageUrl);
        station.skip();
        pollNowPlaying();
        waitFor(() -> text(R.id.nowPlayingTitle).equals("Station Jingle"));
        assertEquals("", text(R.id.nowPlayingArtist));

        station.skip();
        station.skip();
        pollNowPlaying();
        waitFor(() -> text(R.id.nowPlayingArtist).equals("Ana Ruiz"));
        assertEquals("Salt", text(R.id.nowPlayingTitle));
        assertEquals("", ConfigSingleton.getInstance().getCurrentSong().bigImageUrl);

        // Nothing after the separator: an empty title, now and in the history.
        station.skip();
        station.skip();
        pollNowPlaying();
        waitFor(() -> text(R.id.nowPlayingArtist).equals("Open Mic"));
        assertEquals("", text(R.id.nowPlayingTitle));
        station.skip();
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        shadowOf(getMainLooper()).idle();
        ListView history = activity.findViewById(R.id.lvMain);
        waitFor(() -> history.getAdapter().getCount() > 0);
        assertEquals("Open Mic", ((Song) history.getAdapter().getItem(0)).artist);
    }

    @Test
    public void inactiveStationShowsTheNotActiveDialog() throws Exception {
        station = StationServer.bind();
        station.put("active", "false");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        station.serve();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("NotActive") != null);
        assertNotNull(((AppNotActive) activity.getSupportFragmentManager().findFragmentByTag("NotActive")).getDialog());
        assertEquals(null, ConfigSingleton.getInstance().getMediaPlayer());
    }
}
