/*
 * Holds one shared instance that loads station settings from the "Config" endpoint on a background
 * thread and drives a single streaming audio player. setConfig must run first, because it stores
 * the context and the audio-focus listener that the playback methods rely on, then fills the
 * settings fields and reports through onConfigSaved or onError. startMedia requests audio focus,
 * builds a player for baseStreamURL plus "/" plus streamFormat and starts it once prepared.
 * stopMedia releases the player and gives focus back, while reconnectMedia rebuilds it without
 * touching focus. A CountDownTimer can stop playback after a set time, and focus changes stop or
 * restart it.
 */
package com.melnetor.mh1bak47f9;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import com.devbrackets.android.exomedia.EMAudioPlayer;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSingleton {
    private static ConfigSingleton mInstance = null;
    /**
     * Turns true as soon as playback is requested, before the stream is prepared, while
     * isMusicPlaying turns true only in startMedia's prepared callback. startMedia does nothing
     * while this is true.
     */
    public boolean isPlaying;
    EMAudioPlayer mMediaPlayer;
    private String stationID, stationTitle, contactEmail, websiteURL, baseStreamURL, streamFormat;
    private String storeID, backgroundColor, shadeColor, accentColor, textColor;
    private String logoImage, backgroundImage, artwork;
    private String facebookURL, facebookUsername, twitterURL, twitterUsername;
    private String soundcloudURL, soundcloudUsername, youtubeURL, youtubeUsername;
    private String instagramURL, instagramUsername, shareTemplate;
    private String statusURL, historyURL;
    private boolean live;
    private boolean autoplay;
    private boolean isActive;
    private boolean isMusicPlaying;
    private Context parent;
    /**
     * Starts as a Song built from five empty strings, so getCurrentSong does not return null
     * before setCurrentSong is first called with a real song.
     */
    private Song currentSong;
    private OnConfigSavedListener onConfigSavedListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left, updated once a second by onTick. It keeps its last value after the timer
     * finishes or is cancelled.
     */
    private long countDownRemains;
    private NotificationPanel nPanel;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    public ConfigSingleton() {
        currentSong = new Song("", "", "", "", "");
    }

    public void setOnConfigSavedListener(OnConfigSavedListener listener){
        onConfigSavedListener=listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener){
        onConnectionErrorListener=listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener){
        onStopMediaListener=listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener){
        onPlayMediaListener=listener;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    /**
     * Starts a timer of time milliseconds with one-second ticks, so 600000 gives ten minutes of
     * roughly 600 ticks, then stopMedia. The stored reference is replaced without cancelling any
     * earlier timer, and context is not read.
     */
    public void setCountDownTimer(long time, Context context) {
        countDownTimer =new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                countDownRemains=millisUntilFinished;
            }
            public void onFinish() {
                // Cleared before stopMedia so that getCountDownTimer already reports no running
                // timer.
                countDownTimer=null;
                stopMedia();
            }
        }.start();
    }

    /**
     * Expects a running timer, because countDownTimer is dereferenced without a null check.
     */
    public void cancelCountDownTimer() {
        countDownTimer.cancel();
        countDownTimer=null;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    /**
     * Each call builds a new panel, which posts the notification again and registers one more
     * delete receiver.
     */
    public void SetNotificationPanel(Context context) {
        nPanel=new NotificationPanel(context);
    }

    public boolean getIsMusicPlaying(){
        return isMusicPlaying;
    }

    public NotificationPanel getnPanel() {
        return nPanel;
    }

    /**
     * Only drops the reference here; the posted notification stays until it is cancelled on the
     * panel itself.
     */
    public void cancelNotificationPanel(){
        nPanel=null;
    }

    public String getStationID() {
        return stationID;
    }

    public String getStationTitle() {
        return stationTitle;
    }

    public String getWebsiteURL() {
        return websiteURL;
    }

    public String getBaseStreamURL() {
        return baseStreamURL;
    }

    public String getStoreID() {
        return storeID;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }


    public String getShadeColor() {
        return shadeColor;
    }

    public String getAccentColor() {
        return accentColor;
    }

    public String getTextColor(){
        return textColor;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getFacebookURL() {
        return facebookURL;
    }

    public String getFacebookUsername() {
        return facebookUsername;
    }

    public String getTwitterURL() {
        return twitterURL;
    }

    public String getTwitterUsername() {
        return twitterUsername;
    }

    public String getSoundcloudURL() {
        return soundcloudURL;
    }

    public String getSoundcloudUsername() {
        return soundcloudUsername;
    }

    public String getYoutubeURL() {
        return youtubeURL;
    }

    public String getYoutubeUsername() {
        return youtubeUsername;
    }

    public String getInstagramURL() {
        return instagramURL;
    }

    public String getInstagramUsername() {
        return instagramUsername;
    }

    public String getShareTemplate() {
        return shareTemplate;
    }

    public String getStatusURL() {
        return statusURL;
    }

    public String getHistoryURL() {
        return historyURL;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public boolean getLive() {
        return live;
    }

    public EMAudioPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Creates the instance lazily on first use; each later call returns that same object.
     */
    public static ConfigSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new ConfigSingleton();
        }
        return mInstance;

    }

    /**
     * Needs setConfig to have set parent and baseStreamURL. With format "low" the URI becomes the
     * base URL plus "/low". Preparation is asynchronous and callers attach the prepared listener
     * after this returns. A failure in setDataSource or prepareAsync is only printed, which leaves
     * a player that never prepares.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new EMAudioPlayer(parent);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(parent, Uri.parse(baseStreamURL + "/" + streamFormat));
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stopMedia() {
        // Cleared even when no player exists, so a later startMedia is never blocked by a stale
        // flag.
        isPlaying = false;
        // Release, listener callback and focus abandonment happen whenever a player exists, so a
        // player still preparing is released too. onStopMediaListener must be set by then.
        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            onStopMediaListener.onStop();
            isMusicPlaying=false;

            // Focus is given back with the same listener object that startMedia passed to
            // requestAudioFocus.
            AudioManager mAudioManager = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.abandonAudioFocus(afChangeListener);
        }
    }

    public void startMedia() {
        // Set before focus is requested and cleared again if the request is denied.
        if (!isPlaying) {
            isPlaying = true;

            // A granted request also routes later focus changes to afChangeListener, which calls
            // stopMedia on loss and startMedia on regain.
            AudioManager am = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(afChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                initMediaPlayer();
                // isMusicPlaying and the onPlay callback happen only once the stream is prepared,
                // and onPlayMediaListener must be set by then.
                mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared() {
                        mMediaPlayer.start();
                        onPlayMediaListener.onPlay();
                        isMusicPlaying=true;
                    }
                });
            } else {
                isPlaying = false;
            }
        }
    }

    /**
     * Rebuilds the player without checking or requesting audio focus and without changing
     * isPlaying, and sends no stop callback. Its prepared callback only starts playback, so
     * isMusicPlaying stays false and onPlay is not sent after a reconnect.
     */
    public void reconnectMedia() {

        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            isMusicPlaying=false;
        }
        initMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                mMediaPlayer.start();

            }
        });
        Log.d("DEBUG", "RECONNECTING");


    }

    /**
     * Returns at once. Results arrive on the worker thread through onConfigSavedListener or
     * onConnectionErrorListener, so both must be set before this is called.
     */
    public void setConfig(Context context) {
        getConfig(context);
    }

    private void getConfig(final Context context) {
        new Thread() {
            public void run() {
                // parent and the focus listener are set before the network call, so they exist
                // even when loading fails.
                parent = context;

                // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK matches no branch and leaves playback
                // running.
                afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            stopMedia();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            startMedia();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            stopMedia();
                        }
                    }
                };

                final JSONObject object = APIManager.getDataFromServer("Config");

                if (object != null) {
                    try {

                        // Default stream path, replaced only when outputs lists an entry named
                        // "low".
                        streamFormat = "listen";

                        stationID = object.getString("stationID");
                        isActive = object.getBoolean("active");
                        autoplay = object.getBoolean("autoplay");
                        live = object.getBoolean("live");
                        stationTitle = object.getString("title");
                        websiteURL = object.getString("websiteURL");
                        contactEmail = object.getString("email");
                        baseStreamURL = object.getString("baseStreamURL");
                        storeID = object.getString("storeID");


                        JSONArray OutputsArray = object.getJSONArray("outputs");
                        // Only the name "low" is matched, so outputs named "high" and "low" give
                        // streamFormat "low", while outputs without "low" keep "listen".
                        for (int i = 0; i < OutputsArray.length(); i++) {
                            JSONObject OutputsArrayObject = OutputsArray.getJSONObject(i);
                            if (OutputsArrayObject.getString("name").equals("low")) {
                                streamFormat = OutputsArrayObject.getString("name");
                            }
                        }


                        JSONObject themeObject = object.getJSONObject("theme");
                        backgroundColor = themeObject.getString("backgroundColor");
                        shadeColor = themeObject.getString("shadeColor");
                        accentColor = themeObject.getString("accentColor");
                        textColor = themeObject.getString("textColor");
                        artwork = themeObject.getString("artwork");

                        JSONObject imagesObject = object.getJSONObject("images");
                        logoImage = imagesObject.getString("logo");
                        backgroundImage = imagesObject.getString("background");

                        JSONArray socialArray = object.getJSONArray("social");
                        // Types other than the five listed are skipped. A repeated type keeps the
                        // url and username of its last entry, and an absent type leaves its two
                        // fields null.
                        for (int i = 0; i < socialArray.length(); i++) {
                            JSONObject socialObject = socialArray.getJSONObject(i);
                            switch (socialObject.getString("type")) {
                                case "facebook":
                                    facebookURL = socialObject.getString("url");
                                    facebookUsername = socialObject.getString("username");
                                    break;
                                case "twitter":
                                    twitterURL = socialObject.getString("url");
                                    twitterUsername = socialObject.getString("username");
                                    break;
                                case "youtube":
                                    youtubeURL = socialObject.getString("url");
                                    youtubeUsername = socialObject.getString("username");
                                    break;
                                case "instagram":
                                    instagramURL = socialObject.getString("url");
                                    instagramUsername = socialObject.getString("username");
                                    break;
                                case "soundcloud":
                                    soundcloudURL = socialObject.getString("url");
                                    soundcloudUsername = socialObject.getString("username");
                                    break;
                            }
                        }

                        shareTemplate = object.getString("shareTemplate");
                        statusURL = object.getString("status_api_url");
                        historyURL = object.getString("history_api_url");



                        // Reached only when every required key parsed. A missing key throws
                        // JSONException, which is logged and reported as a connection error;
                        // fields read before it stay assigned.
                        onConfigSavedListener.onConfigSaved();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onConnectionErrorListener.onError();
                    }
                } else {
                    // A null response from the server is reported the same way as a parse failure.
                    onConnectionErrorListener.onError();
                }
            }
        }.start();

    }



    public Song getCurrentSong() {
        return currentSong;
    }

    public void setCurrentSong(Song nSong) {
        this.currentSong = nSong;

    }

    public interface OnConfigSavedListener {
        void onConfigSaved();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * Sent from stopMedia only when a player existed at the time of the call.
     */
    public interface OnStopMediaListener {
        void onStop();
    }

    /**
     * Sent from startMedia's prepared callback, never after reconnectMedia.
     */
    public interface OnPlayMediaListener {
        void onPlay();
    }
}
