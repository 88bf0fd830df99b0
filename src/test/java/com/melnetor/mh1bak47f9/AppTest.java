/*
 * Shared base for the app's Robolectric tests. Before each test it clears ConfigSingleton's
 * instance by reflection and makes the shadow media player record every data source it is given.
 * After each test it cancels the activity's timer and stops the local station server. start binds
 * the server once, builds the activity and only then lets the server serve. waitFor drives the
 * main looper in real time because the app's network calls run on other threads.
 */
package com.melnetor.mh1bak47f9;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stationstub.StationServer;

/**
 * Starts MainActivity against the station stand-in as the start command does; each test gets a new
 * ConfigSingleton, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    StationServer station;
    MainActivity activity;
    /** The streams the player was given, in order. */
    final List<DataSource> streams = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        Field instance = ConfigSingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a fresh config, so no
        // state leaks between tests.
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            streams.add(source);
            // Every source gets a duration of one day in milliseconds and no preparation delay, so
            // the shadow player keeps the stream playing through a test.
            return new ShadowMediaPlayer.MediaInfo(86400000, 0);
        });
    }

    @After
    public void stopStation() {
        if (activity != null && activity.timer != null) {
            // The app's polling timer is cancelled so it does not outlive the test.
            activity.timer.cancel();
        }
        if (station != null) {
            station.stop();
        }
    }

    /** Starts the app and waits until the station's song shows and autoplay has started. */
    MainActivity start() throws Exception {
        if (station == null) {
            station = StationServer.bind();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        station.serve();
        // Both checks are needed: the title shows that the song was fetched and shown, and the
        // flag shows that autoplay began.
        waitFor(() -> text(R.id.nowPlayingTitle).length() > 0 && ConfigSingleton.getInstance().getIsMusicPlaying());
        return activity;
    }

    /** The poll that the app's 10 s timer makes, made now. */
    void pollNowPlaying() throws Exception {
        Method getNowPlaying = MainActivity.class.getDeclaredMethod("getNowPlaying");
        getNowPlaying.setAccessible(true);
        // Reflection reaches the non-public method, and invoke calls it directly instead of
        // waiting for the timer.
        getNowPlaying.invoke(activity);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void select(int id) {
        MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
        activity.onNavigationItemSelected(item);
        // Idling runs the fragment transactions and other work that the selection posted.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper in real time until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The 20 s deadline fails the test with "timed out" instead of letting it hang.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping lets background threads progress, and idleFor then runs the main-looper
            // tasks posted in that time.
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
