/*
 * Starts, cancels and displays a sleep countdown whose timer lives in ConfigSingleton. The length
 * comes from a picker of 1 to 120 minutes and is passed on in milliseconds. While the screen is
 * resumed, a Runnable redraws the remaining time once a second and reposts itself. onPause removes
 * it, so nothing touches the view while the screen is away.
 */
package com.melnetor.mh1bak47f9;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

/**
 * Sleep timer: playback stops when the minutes chosen here have passed. The countdown itself is
 * kept by ConfigSingleton, so it goes on when this screen is left.
 */
public class SleepFragment extends Fragment {
    /**
     * The Handler is created on the main thread with the fragment, so the refresh runs there and
     * may update the TextView.
     */
    private final Handler handler = new Handler();
    private TextView remains;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showRemains();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleep, container, false);
        remains = view.findViewById(R.id.sleepRemains);
        final NumberPicker minutes = view.findViewById(R.id.sleepMinutes);
        minutes.setMinValue(1);
        minutes.setMaxValue(120);
        minutes.setValue(30);
        final ConfigSingleton config = ConfigSingleton.getInstance();
        view.findViewById(R.id.sleepStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one countdown runs: a new start replaces the one before.
                cancelTimer();
                // Example: the default of 30 minutes gives 30 × 60000 = 1,800,000 ms.
                config.setCountDownTimer(minutes.getValue() * 60000L, getContext());
            }
        });
        view.findViewById(R.id.sleepCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
                showRemains();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    private void cancelTimer() {
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (config.getCountDownTimer() != null) {
            // Cancelling happens only when a timer exists, so pressing cancel with none set does
            // nothing.
            config.cancelCountDownTimer();
        }
    }

    private void showRemains() {
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (config.getCountDownTimer() == null) {
            remains.setText("No sleep timer set");
        } else {
            // Example: 95,400 ms remaining gives 95 s, shown as "Stops in 1:35"; the leftover
            // milliseconds are dropped.
            long seconds = config.getCountDownRemains() / 1000;
            remains.setText(String.format(Locale.US, "Stops in %d:%02d", seconds / 60, seconds % 60));
        }
    }
}
