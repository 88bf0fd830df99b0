package com.melnetor.mh1bak47f9;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stationstub.StationServer;

/**
 * The start (README): Robolectric is the app's host here. It starts the station stand-in, creates
 * MainActivity, lets every stream be playable media (the device's part), runs the main looper in
 * real time for -Dseconds, then writes target/screen.png (where native graphics are there: the pom's
 * start-native-graphics profile) and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StationLauncher {
    @Test
    public void run() throws Exception {
        StationServer station = StationServer.bind();
        try {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86400000, 0));
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The station answers once the window is up, as a remote one does on a device.
            station.serve();
            long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            View screen = activity.getWindow().getDecorView();
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("--- screen (target/screen.png) ---");
            } else {
                System.out.println("--- screen (no PNG: native graphics are there on x86-64 only) ---");
            }
            printTexts(screen);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("--- dialog ---");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
        } finally {
            station.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
