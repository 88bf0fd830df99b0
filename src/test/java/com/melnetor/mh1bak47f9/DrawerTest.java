/*
 * Tests the drawer's screens and links against the local station server: the sleep timer, the
 * alarm, sharing, the contact, website and rate links, and the social icons. Each test starts the
 * app through AppTest.start and acts through views and menu items. It then checks either the app's
 * state in ConfigSingleton or the intents recorded by the shadow activity.
 */
package com.melnetor.mh1bak47f9;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class DrawerTest extends AppTest {
    @Test
    public void sleepTimerStopsPlaybackAndCancelledOneDoesNot() throws Exception {
        start();
        select(R.id.nav_timer);
        ((NumberPicker) activity.findViewById(R.id.sleepMinutes)).setValue(1);
        activity.findViewById(R.id.sleepStart).performClick();
        // The timer is cancelled straight away, so the idle past a full minute below shows that
        // playback was not stopped.
        activity.findViewById(R.id.sleepCancel).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        activity.findViewById(R.id.sleepStart).performClick();
        // After 30 of the 60 seconds, the display reads under a minute.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(text(R.id.sleepRemains).startsWith("Stops in 0:"));
        // Another 31 seconds pass the one-minute mark, so the timer has fired and released the
        // player.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(ConfigSingleton.getInstance().getMediaPlayer());
        // The play button's icon switching back to play shows that the UI followed the stop.
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(activity.fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void alarmStartsTheStreamAtTheChosenTime() throws Exception {
        start();
        // Playback is stopped first, so the later play shows that the alarm restarted it.
        activity.fab.performClick();
        select(R.id.nav_alarm);
        Calendar at = Calendar.getInstance();
        // Any offset under a day gives the same instant in setAlarm. If adding crosses midnight,
        // the hour and minute fall before now today, so setAlarm rolls them to tomorrow, which
        // matches this Calendar.
        at.add(Calendar.MINUTE, 127);
        TimePicker time = activity.findViewById(R.id.alarmTime);
        time.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(at.get(Calendar.MINUTE));
        activity.findViewById(R.id.alarmSet).performClick();

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // setAlarm zeroes seconds and milliseconds, so the expected time does too.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
        assertTrue(text(R.id.alarmStatus).startsWith("Alarm set"));

        // Sending the recorded PendingIntent does what the system would do when the alarm fires.
        alarm.operation.send();
        waitFor(() -> ConfigSingleton.getInstance().getIsMusicPlaying());

        activity.findViewById(R.id.alarmCancel).performClick();
        // Cancel must remove the alarm from the manager, not just reset the status text.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("No alarm set", text(R.id.alarmStatus));
    }

    @Test
    public void shareFillsTheTemplate() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share intent is wrapped in a chooser, so the text is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listening to Blue Harbour - Morning Tide on Stand-in FM " + station.base() + "/",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerLinksOpenTheirAddresses() throws Exception {
        start();
        select(R.id.nav_contact);
        assertEquals("mailto:studio@example.org?subject=Hello&body=", shadowOf(activity).getNextStartedActivity().getDataString());
        select(R.id.nav_website);
        // The website link matches the server's own base address.
        assertEquals(station.base() + "/", shadowOf(activity).getNextStartedActivity().getDataString());
        select(R.id.nav_rate);
        assertEquals("market://details?id=com.melnetor.mh1bak47f9", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void socialButtonsOpenTheNetworkAndHideTheMissingOne() throws Exception {
        start();
        activity.findViewById(R.id.twitterIcon).performClick();
        assertEquals("https://example.org/twitter/standinfm", shadowOf(activity).getNextStartedActivity().getDataString());
        // The icon for the network without an address is GONE, not just invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.soundcloudIcon).getVisibility());
    }
}
