/*
 * A started service that does nothing until the system reports that the app's task was removed. It
 * then cancels the panel's notification through ConfigSingleton, stops playback and stops itself.
 */
package com.melnetor.mh1bak47f9;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with the first playback; when the app's task is removed it takes the notification down
 * and stops the stream.
 */
public class KillNotificationsService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when started.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (config.getnPanel() != null) {
            config.getnPanel().notificationCancel();
            // Dropped before stopping, so the stop does not post the notification again.
            config.cancelNotificationPanel();
        }
        config.stopMedia();
        stopSelf();
    }
}
