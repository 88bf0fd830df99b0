/*
 * Lets the user pick a time of day and schedules an exact, device-waking broadcast for it through
 * AlarmManager. The broadcast carries the same action as the notification's play button, so
 * whatever receives that action starts playback. The chosen moment is kept in a static field, so
 * the status text survives the view being rebuilt. Cancelling clears both the system alarm and
 * that field. The PendingIntent is rebuilt each time with the same request code and intent, which
 * is how cancel finds the alarm that setAlarm scheduled.
 */
package com.melnetor.mh1bak47f9;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Alarm clock: at the chosen time of day the play action that MainActivity receives is sent, which
 * starts the stream.
 */
public class AlarmFragment extends Fragment {
    /**
     * When the alarm goes off, in milliseconds since the epoch; 0 when none is set.
     */
    static long alarmAt;
    private TextView status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm, container, false);
        status = view.findViewById(R.id.alarmStatus);
        final TimePicker time = view.findViewById(R.id.alarmTime);
        view.findViewById(R.id.alarmSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gives a 24-hour value, which setAlarm feeds to HOUR_OF_DAY.
                setAlarm(time.getCurrentHour(), time.getCurrentMinute());
            }
        });
        view.findViewById(R.id.alarmCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAlarmManager().cancel(getAlarmIntent());
                // Zeroing the time makes showStatus report no alarm, since 0 is never after now.
                alarmAt = 0;
                showStatus();
            }
        });
        showStatus();
        return view;
    }

    /**
     * The next time the clock shows hour:minute, today or else tomorrow.
     */
    private void setAlarm(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: at 14:30, choosing 09:15 gives today's 09:15, which is past, so it moves to
        // tomorrow 09:15. Choosing the current minute also rolls over, because seconds are zeroed
        // and the test is <=.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmAt = calendar.getTimeInMillis();
        // setExact fires at that minute rather than in an inexact window, and RTC_WAKEUP wakes the
        // device if it is asleep.
        AlarmManagerCompat.setExact(getAlarmManager(), AlarmManager.RTC_WAKEUP, alarmAt, getAlarmIntent());
        showStatus();
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent getAlarmIntent() {
        // Request code 1 keeps it apart from the notification's play button, which sends the same
        // action with request code 0.
        return PendingIntent.getBroadcast(getContext(), 1, new Intent(NotificationPanel.NOTIFY_PLAY), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void showStatus() {
        // The field is not cleared once the alarm time has passed, but this comparison with the
        // current time shows "No alarm set" anyway.
        if (alarmAt > System.currentTimeMillis()) {
            status.setText("Alarm set for " + DateFormat.getTimeFormat(getContext()).format(new Date(alarmAt)));
        } else {
            status.setText("No alarm set");
        }
    }
}
