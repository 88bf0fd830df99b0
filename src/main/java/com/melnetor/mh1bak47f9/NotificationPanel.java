/*
 * Shows an ongoing "Now Playing" notification with id 2, built from a custom RemoteViews layout.
 * Its buttons send play and pause broadcasts and its body opens MainActivity. The constructor
 * builds the layout, wires the click intents, registers a receiver for the delete broadcast and
 * posts the notification. The icon methods switch which of btn2, btn3 and the spinner is visible
 * and then repost, while updateNotification sets text and a placeholder image and an ImageLoadTask
 * reposts once the artwork arrives. Every method edits the one shared remoteView and nBuilder, so
 * each repost carries all earlier changes.
 */
package com.melnetor.mh1bak47f9;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationPanel {
    /**
     * Broadcast action sent when btn3 is tapped; NOTIFY_PLAY is sent by btn2.
     */
    public static final String NOTIFY_PAUSE = "com.melnetor.mh1bak47f9.pause";
    public static final String NOTIFY_PLAY = "com.melnetor.mh1bak47f9.play";
    private NotificationCompat.Builder nBuilder;
    private NotificationManager nManager;
    private RemoteViews remoteView;
    private Context parent;

    public NotificationPanel(Context parent){
        this.parent = parent;
        nBuilder = new NotificationCompat.Builder(parent)
                .setContentTitle("Now Playing")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setAutoCancel(false);
        // This one RemoteViews object is kept and changed in place by every later method, rather
        // than being rebuilt.
        remoteView=new RemoteViews(parent.getPackageName(), R.layout.notification_view);

        setListeners(remoteView);

        nBuilder.setContent(remoteView);
        nManager =(NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationDeletedReceiver r = new NotificationDeletedReceiver();
        // A new receiver is registered on parent with every construction; it stops playback when
        // the notification is dismissed, and unregisters itself when it drops this panel.
        parent.registerReceiver(r, new IntentFilter("com.melnetor.mh1bak47f9.cancelNotif"));

        Intent cancelIntent = new Intent("com.melnetor.mh1bak47f9.cancelNotif");
        // FLAG_UPDATE_CURRENT with request code 0 reuses a matching existing pending intent and
        // updates its extras.
        PendingIntent cIntent = PendingIntent.getBroadcast(parent, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        nBuilder.setDeleteIntent(cIntent);
        // Posted after setDeleteIntent, so dismissing even this first post stops playback.
        nManager.notify(2, nBuilder.build());

    }

    /**
     * Shows btn2, which sends NOTIFY_PLAY, and hides btn3. The spinner keeps whatever visibility
     * it already had.
     */
    public void startIcon() {
        remoteView.setViewVisibility(R.id.btn2, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn3, View.GONE);

        nBuilder.setContent(remoteView);
        nManager =(NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(2, nBuilder.build());

    }

    /**
     * Shows btn3, which sends NOTIFY_PAUSE, and hides both btn2 and the spinner.
     */
    public void stopIcon() {
        remoteView.setViewVisibility(R.id.btn3, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn2, View.GONE);
        remoteView.setViewVisibility(R.id.notification_spinner, View.GONE);

        nBuilder.setContent(remoteView);
        nManager =(NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(2, nBuilder.build());
    }

    /**
     * Changes only remoteView and posts nothing, so the artwork shows at the next repost done by
     * another method.
     */
    public void showArtwork() {
        remoteView.setViewVisibility(R.id.notifArtwork, View.VISIBLE);

    }

    /**
     * Hides both buttons so that only the spinner is shown.
     */
    public void spinnerIcon() {
        remoteView.setViewVisibility(R.id.notification_spinner, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn3, View.GONE);
        remoteView.setViewVisibility(R.id.btn2, View.GONE);

        nBuilder.setContent(remoteView);
        nManager =(NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(2, nBuilder.build());
    }

    /**
     * Posts the text with the avatar placeholder at once. onPostExecute later swaps in the
     * downloaded image, or the placeholder stays if loading fails. Each call starts a new task, so
     * an earlier download can still finish after a later one.
     */
    public void updateNotification(String title, String artist, String artUrl){
        remoteView.setTextViewText(R.id.notificationTitle, title);
        remoteView.setTextViewText(R.id.notificationArtist, artist);
        remoteView.setImageViewResource(R.id.notifArtwork, R.drawable.avatar);
        new ImageLoadTask(artUrl).execute();


        nBuilder.setContent(remoteView);
        nManager =(NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(2, nBuilder.build());

    }

    /**
     * All three pending intents use request code 0. The two broadcasts differ by action, so they
     * remain separate pending intents.
     */
    public void setListeners(RemoteViews view){

        //Play
        Intent startIntent = new Intent(NOTIFY_PLAY);
        PendingIntent sIntent = PendingIntent.getBroadcast(parent, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn2, sIntent);

        //Pause
        Intent cancelIntent = new Intent(NOTIFY_PAUSE);
        PendingIntent cIntent = PendingIntent.getBroadcast(parent, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn3, cIntent);

        // Main Intent
        Intent notificationIntent = new Intent(parent, MainActivity.class);
        // These flags reuse an existing MainActivity at the top of the task instead of stacking a
        // new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(parent, 0,
                notificationIntent, 0);
        view.setOnClickPendingIntent(R.id.notification_view, intent);

    }

    /**
     * Removes only notification 2; the registered delete receiver stays registered.
     */
    public void notificationCancel(){
        nManager.cancel(2);
    }



    /**
     * Acts only while a player exists: it drops the panel reference, stops playback and
     * unregisters itself. With no player the broadcast is ignored and the receiver stays
     * registered.
     */
    public class NotificationDeletedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(ConfigSingleton.getInstance().getMediaPlayer() != null) {
                ConfigSingleton.getInstance().cancelNotificationPanel();
                ConfigSingleton.getInstance().stopMedia();
                parent.unregisterReceiver(this);
            }
        }
    }

    /**
     * Downloads url on a background thread and decodes it into a bitmap. Any failure, such as a
     * malformed url or a network error, is printed and yields null.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;

        public ImageLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap =null;
            try {
                URL urlConnection = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which onPostExecute treats
                // like a failed download.
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread. A null result keeps the placeholder, and a
            // bitmap is set and the notification posted again.
            if(result != null) {
                remoteView.setImageViewBitmap(R.id.notifArtwork, result);
                nBuilder.setContent(remoteView);
                nManager =(NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.notify(2, nBuilder.build());

            }

        }
    }

}
