/*
 * Tests playback control from every entry point: the play button, the notification's buttons and
 * delete intent, audio focus, connectivity changes, the back key and task removal. Stopped
 * playback is checked as a null media player in ConfigSingleton, and playing as getIsMusicPlaying
 * or isPlaying. The notification is read back from the shadow NotificationManager under id 2.
 */
package com.melnetor.mh1bak47f9;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.devbrackets.android.exomedia.EMAudioPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

public class PlaybackTest extends AppTest {
    private ConfigSingleton config() {
        return ConfigSingleton.getInstance();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with id 2 is posted, which the task-removal test
        // relies on.
        return shadowOf(manager).getNotification(2);
    }

    private int fabIcon() {
        return shadowOf(activity.fab.getDrawable()).getCreatedFromResId();
    }

    private void broadcast(String action) throws Exception {
        // FLAG_NO_CREATE finds the PendingIntent already made with request code 0 and this action.
        // If none exists it returns null, and send then throws, failing the test.
        PendingIntent.getBroadcast(activity, 0, new Intent(action), PendingIntent.FLAG_NO_CREATE).send();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void fabPlaysAndStops() throws Exception {
        start();
        // streams records each data source, so index 0 is the stream that autoplay chose.
        assertEquals(DataSource.toDataSource(station.base() + "/stream/low"), streams.get(0));
        assertEquals(true, config().getMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_pause_white_24dp, fabIcon());
        // The notification's RemoteViews is inflated again on each poll until the song title
        // appears.
        waitFor(() -> {
            View shown = notification().contentView.apply(RuntimeEnvironment.getApplication(), null);
            return ((TextView) shown.findViewById(R.id.notificationTitle)).getText().toString().equals("Morning Tide");
        });

        activity.fab.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(config().getMediaPlayer());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, fabIcon());

        // Playing again prepares a new player, so waitFor waits for it to start.
        activity.fab.performClick();
        waitFor(() -> config().getIsMusicPlaying());
        assertEquals(R.drawable.ic_pause_white_24dp, fabIcon());
    }

    @Test
    public void notificationButtonsToggleAndDismissingStops() throws Exception {
        start();
        broadcast(NotificationPanel.NOTIFY_PAUSE);
        assertNull(config().getMediaPlayer());
        broadcast(NotificationPanel.NOTIFY_PLAY);
        waitFor(() -> config().getIsMusicPlaying());

        // Dismissing the notification sends its delete intent, which must stop playback.
        notification().deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNull(config().getMediaPlayer());

        // Playing again makes a new panel; the dismissed one's receiver is gone.
        activity.fab.performClick();
        waitFor(() -> config().getIsMusicPlaying());
        Intent dismissed = shadowOf(notification().deleteIntent).getSavedIntent();
        // Exactly one receiver matches, so the dismissed panel's receiver was unregistered and not
        // left beside the new one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(dismissed).size());
    }

    @Test
    public void audioFocusLossStopsAndGainPlays() throws Exception {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // This is the listener the app passed with its last focus request; it is called directly
        // to change focus.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(config().getMediaPlayer());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> config().getIsMusicPlaying());

        // Lost again while the stream that the play button started is still preparing.
        activity.fab.performClick();
        activity.fab.performClick();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(getMainLooper()).idle();
        assertNull(config().getMediaPlayer());
        // The button must not stay disabled after the preparing stream is dropped.
        assertTrue(activity.fab.isEnabled());
    }

    @Test
    public void lostAndRegainedConnectionReconnectsTheStream() throws Exception {
        start();
        EMAudioPlayer before = config().getMediaPlayer();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        // Losing the connection leaves the player as it is.
        assertEquals(before, config().getMediaPlayer());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        // Regaining the connection replaces the player with a new one for the same stream address.
        assertNotSame(before, config().getMediaPlayer());
        waitFor(() -> config().getMediaPlayer().isPlaying());
        assertEquals(streams.get(0), streams.get(1));
    }

    @Test
    public void backKeySendsTheAppBackAndKeepsPlaying() throws Exception {
        start();
        // Both down and up are sent, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        // The activity goes to the back instead of finishing, and the stream keeps playing.
        assertFalse(activity.isFinishing());
        assertTrue(config().getMediaPlayer().isPlaying());
    }

    @Test
    public void removingTheTaskTakesTheNotificationDown() throws Exception {
        start();
        // The first started service is the one launched with playback during start().
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KillNotificationsService.class.getName(), started.getComponent().getClassName());
        // onTaskRemoved is called directly on a service built from the same intent, as the system
        // would when the task is removed.
        Robolectric.buildService(KillNotificationsService.class, started).create().get().onTaskRemoved(null);
        assertNull(notification());
        assertNull(config().getMediaPlayer());
    }
}
