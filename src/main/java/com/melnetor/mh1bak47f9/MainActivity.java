/*
 * Runs an internet-radio player screen: it loads station settings into the shared ConfigSingleton,
 * themes the toolbar, drawer, tabs and buttons with the configured colors, and starts or stops the
 * stream from a floating button. onCreate registers broadcast receivers and singleton listeners,
 * then reaches updateUI either when the config is saved or after a one-second timer if it was
 * already loaded. After the station images load and five more seconds pass, updateUI starts
 * now-playing polling and may autoplay. Whether a stream exists is read from
 * config.getMediaPlayer() being null; the singleton's play and stop callbacks drive playBtn and
 * stopBtn, which reset the button, spinner, notification icon and polling timer.
 */
package com.melnetor.mh1bak47f9;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Handles both the play and the pause action from the notification in the same way, because
     * togglePlayPause picks a direction from the current player state rather than from the action.
     */
    public class PlayPauseReceiver extends BroadcastReceiver {
        private final Handler handler; // Handler used to execute code on the UI thread

        public PlayPauseReceiver(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The handler is created on the main thread in onCreate, so posting runs the toggle on
            // that thread's looper in a later pass.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    togglePlayPause();
                }
            });
        }
    }

    /**
     * Registered for connectivity changes: a connection lost while the stream plays marks it for
     * reconnecting, and the stream is reconnected when the connection comes back.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null active network is treated the same as a network that exists but is not
            // connected.
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                // The reconnect flag is set only when a player exists, so losing the connection
                // while nothing plays does not call reconnectMedia when the network returns.
                if (config.getMediaPlayer() != null) {
                    reconnect = true;
                }
            } else if (reconnect) {
                // The flag is cleared before reconnecting, so a second "connected" broadcast does
                // not start another reconnect.
                reconnect = false;
                config.reconnectMedia();
            }
        }
    }

    /**
     * Starts with every constructor value empty, so the share text, the notification and the first
     * comparison in getNowPlaying have strings to read before any track has been fetched.
     */
    Song currentSong = new Song("","","","","");
    /**
     * Updated only by movePlayBtnUp, and only when artwork is shown. Drawer navigation reads it to
     * decide whether to retitle the alarm and timer screens.
     */
    boolean isBtnOnTop=false;
    /**
     * Shared by NetworkStateReceiver between the disconnect broadcast that sets it and the
     * reconnect broadcast that consumes it.
     */
    boolean reconnect = false;
    /**
     * Index 0 always holds the NowPlayingFragment most recently created here. updateUI, playBtn
     * and setCurrentSong cast get(0) to that type, and the drawer replaces it through set(0, ...).
     */
    ArrayList<Fragment> menuFragments;
    FloatingActionButton fab;
    Toolbar toolbar;
    NavigationView navigationView;
    ConfigSingleton config;
    ImageLoader imageLoader;
    ProgressBar spinner;
    /**
     * Polling timer created by callUpdateMetadataTask and cancelled by stopBtn.
     */
    Timer timer;
    PlayPauseReceiver receiver;
    NetworkStateReceiver internetReceiver;
    /**
     * True between onResume and onPause. It is passed as the animated flag to playBtn and stopBtn,
     * so the cover is revealed with an animation only while the screen is in front.
     */
    boolean isOnFocus;

    @Override
    protected void onResume(){
        super.onResume();
        isOnFocus = true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        isOnFocus = false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Both receivers are registered in onCreate, so these calls have to stay paired with those
        // registrations.
        unregisterReceiver(receiver);
        unregisterReceiver(internetReceiver);
    }

    private ProgressDialog progressDialog;
    View nowPlayingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A boolean resource locks the screen to portrait, so each device configuration can choose
        // whether rotation is allowed.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        isOnFocus = true;
        setContentView(R.layout.activity_main);

        //Receiver used to listen for broadcast intents
        receiver = new PlayPauseReceiver(new Handler());
        // The same receiver takes both notification actions, and it toggles playback either way.
        this.registerReceiver(receiver, new IntentFilter(NotificationPanel.NOTIFY_PLAY));
        this.registerReceiver(receiver, new IntentFilter(NotificationPanel.NOTIFY_PAUSE));

        //Handle network events
        internetReceiver = new NetworkStateReceiver();
        // Connectivity broadcasts feed the reconnect logic in NetworkStateReceiver.
        this.registerReceiver(internetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        nowPlayingLayout = findViewById(R.id.now_playing_layout);
        // Stays hidden until updateUI has station colors and titles to show.
        nowPlayingLayout.setVisibility(View.INVISIBLE);

        config = ConfigSingleton.getInstance();

        // A connection error from the singleton opens a dialog whose Retry button calls setConfig
        // again.
        config.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                showErrorMsg();
            }
        });

        imageLoader = new ImageLoader();
        // Empties the image cache each time the activity is created, so station images are loaded
        // again.
        imageLoader.clearCache();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        spinner=(ProgressBar)findViewById(R.id.play_button_spinner);
        // Takes its icon from the current player state, so a recreated activity with a stream
        // already playing shows pause instead of play.
        setFabIcon();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle shows and animates the hamburger icon; syncState matches it to the drawer's
        // current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        menuFragments = new ArrayList<>();
        NowPlayingFragment nowPlayingFragment = new NowPlayingFragment();
        // Swipes in the Now Playing tabs move the play button along its arc with a 500 ms
        // animation.
        nowPlayingFragment.setOnTabSwipeListener(new NowPlayingFragment.OnTabSwipe() {
            @Override
            public void onSwipe(boolean isOnTop, long delay, boolean isMarginNeed) {
                movePlayBtnUp(isOnTop, delay, 500, isMarginNeed);
            }
        });
        menuFragments.add(nowPlayingFragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag "Current_fragment" lets playBtn find out which screen is currently in main_root.
        fragmentManager.beginTransaction()
                .replace(R.id.main_root, menuFragments.get(0), "Current_fragment")
                .commit();

        // A null base stream URL means the station config has not been fetched yet, so a blocking
        // dialog covers the screen until updateUI dismisses it.
        if (config.getBaseStreamURL() == null){
            progressDialog = ProgressDialog.show(this, "Loading", "Wait while loading...");
            progressDialog.setCancelable(false);
            // Dim amount 1.0 darkens the content behind the dialog completely while unstyled views
            // load.
            progressDialog.getWindow().setDimAmount(1.0f);

            config.setOnConfigSavedListener(new ConfigSingleton.OnConfigSavedListener() {
                @Override
                public void onConfigSaved() {
                    updateUI();
                }
            });
            // Fetched once the listener is set, so a quick answer is not lost.
            config.setConfig(getBaseContext());
        } else {
            // The config is already in the singleton, for example after the activity was
            // recreated. This local timer shadows the field, so stopBtn never cancels it, and
            // updateUI moves the work back onto the UI thread itself.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateUI();
                }
            }, 1000);
        }

        // Stop and play events from the singleton update the button and notification, using focus
        // to choose animation.
        config.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                stopBtn(isOnFocus);
            }
        });

        config.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener()
        {

            @Override
            public void onPlay() {
                playBtn(isOnFocus);
            }

        });
    }

    /**
     * Builds the dialog inside runOnUiThread, so the error listener can be called from any thread.
     */
    private void showErrorMsg(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb=new AlertDialog.Builder(MainActivity.this);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setTitle("Connection Error");
                adb.setMessage("Please try again");
                adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        config.setConfig(getBaseContext());
                    }
                });
                AlertDialog alert = adb.create();
                alert.show();
            }
        });

    }

    /**
     * A non-null player shows pause and a null player shows play, matching what the next tap on
     * the button will do.
     */
    private void setFabIcon(){
        if (config.getMediaPlayer()==null) {
            fab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        } else {
            fab.setImageResource(R.drawable.ic_pause_white_24dp);
        }
    }

    /**
     * Runs on the UI thread because callers include a Timer thread. Each color goes through
     * Color.parseColor, which throws IllegalArgumentException for a string it cannot parse.
     */
    private void updateUI(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nowPlayingLayout.setVisibility(View.VISIBLE);
                setTitle(config.getStationTitle());
                toolbar.setTitleTextColor(Color.parseColor(config.getTextColor()));
                TabHost  mTabHost = (TabHost) nowPlayingLayout.findViewById(R.id.tabHost);
                toolbar.getNavigationIcon().setColorFilter(Color.parseColor(config.getTextColor()), PorterDuff.Mode.SRC_ATOP);
                // Relies on the options menu already being inflated so the share action view
                // exists. Index 0 of the compound drawables is the left drawable, which holds the
                // share icon.
                Drawable d[] = ((ActionMenuItemView) findViewById(R.id.action_share)).getCompoundDrawables();
                d[0].setColorFilter(Color.parseColor(config.getTextColor()), PorterDuff.Mode.SRC_ATOP);
                mTabHost.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));
                colorLeftMenu();
                ((TextView)findViewById(R.id.nowPlayingTitle)).setTextColor(ColorStateList.valueOf(Color.parseColor(config.getTextColor())));
                ((TextView)findViewById(R.id.nowPlayingArtist)).setTextColor(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));
                fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));
                ((Toolbar)findViewById(R.id.toolbar)).setTitleTextColor(Color.parseColor(config.getAccentColor()));
                toolbar.setBackgroundColor(Color.parseColor(config.getShadeColor()));
                // Uses a separate loader so that the image-loaded callback ends the loading phase
                // without touching the drawer loader's listener.
                ImageLoader configImageLoader = new ImageLoader();
                configImageLoader.clearCache();
                configImageLoader.setOnImageLoadedListener(new ImageLoader.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(){
                        // Waits five seconds after the images load before the dialog is dismissed
                        // and polling or autoplay begins.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (progressDialog!=null) {
                                    progressDialog.dismiss();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An inactive station shows the AppNotActive dialog and
                                        // never starts polling. An active one fetches the track
                                        // once and starts the stream only if autoplay is on and
                                        // nothing is playing yet.
                                        if (config.getIsActive()) {
                                            getNowPlaying();
                                            if (config.getAutoplay() && config.getMediaPlayer() == null) {
                                                togglePlayPause();
                                            }
                                        } else {
                                            showMsg();
                                        }

                                    }
                                });

                            }
                        }, 5000);
                    };
                });

                findViewById(R.id.main_backgroundImage).setBackgroundColor(Color.parseColor(config.getBackgroundColor()));
                configImageLoader.DisplayImage(config.getBackgroundImage(), ((ImageView)findViewById(R.id.main_backgroundImage)),0);
                configImageLoader.DisplayImage(config.getLogoImage(), ((ImageView)findViewById(R.id.logoImage)),0);
                // An artwork setting of "none" hides the large cover in the Now Playing fragment;
                // any other value shows it without animation.
                if (config.getArtwork().equals("none")){
                    NowPlayingFragment nowPlaying = (NowPlayingFragment) menuFragments.get(0);
                    nowPlaying.hideFragmentCover();
                } else {
                    NowPlayingFragment nowPlaying = (NowPlayingFragment) menuFragments.get(0);
                    nowPlaying.showFragmentCover(false);
                }
                configSocialButtons();
            }
        });
    }

    /**
     * Shows AppNotActive as a dialog fragment, tagged "NotActive" in the support fragment manager.
     */
    public void showMsg (){
        AppNotActive notActive = new AppNotActive();
        notActive.show(getSupportFragmentManager(), "NotActive");
    }

    /**
     * Fills the drawer header with the station title, website and logo, using the configured
     * colors. The avatar drawable is shown as a placeholder until the logo loads.
     */
    private void colorLeftMenu(){
        ((TextView)findViewById(R.id.radioTitle)).setText(config.getStationTitle());
        ((TextView)findViewById(R.id.radioTitle)).setTextColor(ColorStateList.valueOf(Color.parseColor(config.getTextColor())));
        TextView radioWeb = (TextView)findViewById(R.id.radioWeb);
        radioWeb.setText(config.getWebsiteURL());
        radioWeb.setLinkTextColor(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));
        findViewById(R.id.navigationHeader).setBackgroundColor(Color.parseColor(config.getShadeColor()));
        imageLoader.DisplayImage(config.getLogoImage(), ((ImageView)findViewById(R.id.avatarImageView)), R.drawable.avatar);
        navigationView.setItemTextColor(ColorStateList.valueOf(ContextCompat.getColor(getBaseContext(), R.color.iconColor)));
    }

    /**
     * Goes through each supported social network once. A network with no configured URL has its
     * button removed with GONE, so it takes no space in the layout.
     */
    private void configSocialButtons() {
        addSocialButtonAction("facebook");
        addSocialButtonAction("twitter");
        addSocialButtonAction("youtube");
        addSocialButtonAction("instagram");
        addSocialButtonAction("soundcloud");

    }

    /**
     * For each network, getPackageInfo throws if the network's app is not installed. That, or a
     * failing startActivity on the app link, is caught, and the web URL is opened instead. A name
     * not listed in the switch does nothing.
     */
    private void addSocialButtonAction(String social){
        switch (social){
            case "facebook": {
                ImageButton facebook = (ImageButton) findViewById(R.id.facebookIcon);
                if (config.getFacebookURL() == null){
                    facebook.setVisibility(View.GONE);
                } else {
                    facebook.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                                // An installed app is opened through its own URI scheme with the
                                // configured username. A failed start here falls through to the
                                // web URL.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + config.getFacebookUsername())));
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getFacebookURL())));
                            }
                        }
                    });
                }
                break;
            }
            case "twitter": {
                ImageButton twitter = (ImageButton) findViewById(R.id.twitterIcon);
                if (config.getTwitterURL() == null){
                    twitter.setVisibility(View.GONE);
                } else {
                    twitter.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="+config.getTwitterUsername())));
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getTwitterURL())));
                            }
                        }
                    });
                }
                break;
            }
            case "youtube": {
                ImageButton youtube = (ImageButton) findViewById(R.id.youtubeIcon);
                if (config.getYoutubeURL() == null){
                    youtube.setVisibility(View.GONE);
                } else {
                    youtube.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.google.android.youtube", 0);
                                // Setting an explicit component sends the video URL straight to a
                                // named activity in the installed app rather than to a chooser.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getYoutubeURL()));
                                intent.setComponent(new ComponentName("com.google.android.youtube", "com.google.android.youtube.PlayerActivity"));
                                startActivity(intent);
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getYoutubeURL())));
                            }
                        }
                    });
                }
                break;
            }
            case "instagram": {
                ImageButton instagram = (ImageButton) findViewById(R.id.instagramIcon);
                if (config.getInstagramURL() == null){
                    instagram.setVisibility(View.GONE);
                } else {
                    instagram.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.instagram.android", 0);
                                // Even when the app is installed, this branch opens an http link
                                // built from the username, and the system decides which app
                                // handles it.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/"+config.getInstagramUsername())));
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getInstagramURL())));
                            }
                        }
                    });
                }
                break;
            }
            case "soundcloud": {
                ImageButton soundcloud = (ImageButton) findViewById(R.id.soundcloudIcon);
                if (config.getSoundcloudURL() == null){
                    soundcloud.setVisibility(View.GONE);
                } else {
                    soundcloud.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.soundcloud.android", 0);
                                // An explicit component is set so the link opens in the installed
                                // app; if that start fails, the catch opens the plain URL.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getSoundcloudURL()));
                                intent.setComponent(new ComponentName("com.soundcloud.android", "com.soundcloud.android"));
                                startActivity(intent);
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getSoundcloudURL())));
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key as handled when the task is moved back; otherwise it returns whatever
        // the default handling decides.
        boolean result = true;
        // The first back press sends the whole task to the background instead of finishing the
        // activity, so the stream keeps running. Held-key repeats, and back while the drawer is
        // open (onBackPressed closes it), go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)
                && !((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            moveTaskToBack(true);
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Called when the singleton reports that playback started. When artwork is enabled, it reveals
     * the notification artwork and the cover image, then starts metadata polling and restores the
     * button to an enabled pause icon.
     */
    public void playBtn(boolean animated){
        if (!config.getArtwork().equals("none")) {
            config.getnPanel().showArtwork();
            findViewById(R.id.nowPlayingImage).setVisibility(View.VISIBLE);
            NowPlayingFragment nowPlaying = (NowPlayingFragment) menuFragments.get(0);
            // The cover is animated only while the Now Playing screen is the one shown, not the
            // alarm or sleep-timer screen.
            Fragment myFragment = getSupportFragmentManager().findFragmentByTag("Current_fragment");
            if (myFragment != null && myFragment instanceof NowPlayingFragment) {
                if (myFragment instanceof NowPlayingFragment) {
                    if (!config.getArtwork().equals("none")) {
                        nowPlaying.showFragmentCover(animated);
                    } else {
                        nowPlaying.hideFragmentCover();
                    }
                }
            }
        }

        // Each start of playback creates a new polling timer and stores it in the field that
        // stopBtn cancels.
        callUpdateMetadataTask();
        spinner.setVisibility(View.INVISIBLE);
        fab.setEnabled(true);
        fab.setImageResource(R.drawable.ic_pause_white_24dp);
        // Replaces the notification's loading spinner, set in togglePlayPause, with the
        // playing-state icon.
        config.getnPanel().stopIcon();
    }

    /**
     * Cancels polling and puts the notification back in its stopped state when the panel exists.
     */
    private void stopBtn(boolean animated){
        if(timer!=null)timer.cancel();
        if(config.getnPanel()!=null)config.getnPanel().startIcon();
        // A stop while the stream is still preparing must give the button back.
        spinner.setVisibility(View.INVISIBLE);
        fab.setEnabled(true);
        fab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
    }

    /**
     * A non-null player means a stream exists, so the tap stops it. Otherwise the button is
     * disabled and shows a spinner until playBtn or stopBtn re-enables it, which blocks repeated
     * taps while the stream prepares.
     */
    public void togglePlayPause(){
        if (config.getMediaPlayer()!=null) {
            config.stopMedia();
        } else {
            spinner.setVisibility(View.VISIBLE);
            fab.setEnabled(false);
            // A transparent image hides the icon so the spinner shows through the button.
            fab.setImageResource(android.R.color.transparent);
            config.startMedia();

            // The notification panel and its companion service are created only on the first
            // start; later starts reuse the panel and only switch it to the spinner icon.
            if (config.getnPanel()==null){
                startService(new Intent(this, KillNotificationsService.class));
                config.SetNotificationPanel(getBaseContext());
                config.getnPanel().updateNotification(currentSong.title,currentSong.artist,currentSong.imageUrl);
            }

            config.getnPanel().spinnerIcon();
        }
    }

    /**
     * Moves the play button along a quarter arc between its resting corner and the album cover.
     * value runs between -0.5 and 0, giving x = swingX·sin(value·π) and y = -bot +
     * bot·cos(value·π). At -0.5 the button sits at (-swingX, -bot); at 0 it sits at (0, 0). At
     * -0.25 it is at about (-0.707·swingX, -0.293·bot).
     */
    private void movePlayBtnUp(final boolean isOnTop, long delay, int duration, final boolean isMarginNeed){
        if (!config.getArtwork().equals("none")) {
            //Margins of the play button
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            // Records the requested side before any animation runs, so the drawer reads the
            // intended state even during the delay.
            isBtnOnTop=isOnTop;
            //If btn is being moved to its default position
            if (!isOnTop) {
                // Returns from -0.5 to 0, that is from the cover position back to the resting
                // position.
                final ValueAnimator anim = ValueAnimator.ofFloat(-0.5f, 0.0f);
                anim.setDuration(duration);
                final RoundedImageView i = (RoundedImageView) findViewById(R.id.albumCover);

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                        float x;
                        int centerXOnImage;
                        float imgBottom;

                        // The cover captured at setup can be null if the view was not yet in the
                        // layout; then it is looked up on every frame.
                        if (i!=null){
                            x = i.getX();
                            centerXOnImage = i.getWidth() / 2;
                            imgBottom = i.getBottom();
                        } else {
                            RoundedImageView img = (RoundedImageView) findViewById(R.id.albumCover);
                            x = img.getX();
                            centerXOnImage = img.getWidth() / 2;
                            imgBottom = img.getBottom();
                        }
                        float dpHeight = displayMetrics.heightPixels;

                        float value = (Float) (animation.getAnimatedValue ());

                        // The two 16dp terms cancel out, so swingX is the cover's centre x minus
                        // half the button width minus the right margin. For example, centre 540
                        // with x 0, a 112-pixel button and a 48-pixel margin give 540 - 56 - 48 =
                        // 436.
                        float swingX = centerXOnImage + x - (fab.getWidth() / 2) - (16 * displayMetrics.density) - (layoutParams.rightMargin - (16 * displayMetrics.density));
                        // Vertical span in pixels from the cover's bottom edge to the button's
                        // resting spot. Tablets subtract another 18dp.
                        float bot = dpHeight - imgBottom - (16 * displayMetrics.density) - fab.getWidth() / 2 - ((int) getResources().getDimension(R.dimen.logo_margin));
                        if (getResources().getBoolean(R.bool.isTablet)){
                            bot=bot-(18*displayMetrics.density);
                        }
                        float x1 = (float) (swingX* Math.sin (value*Math.PI));
                        float y1 = (float)( -bot+ bot* Math.cos (value*Math.PI));

                        fab.setTranslationX(x1);
                        fab.setTranslationY(y1);
                    }
                });
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        anim.start();
                    }
                }, delay);

                //If btn is being moved out of its default position
            } else {
                // Goes from 0 to -0.5, so the button leaves its resting corner toward the cover.
                final ValueAnimator anim = ValueAnimator.ofFloat(0.0f, -0.5f);
                anim.setDuration(duration);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        // The sizes are read only when the delayed runnable runs, so they reflect
                        // the layout at the end of the delay and not at the time of the swipe.
                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                        final RoundedImageView i = (RoundedImageView) findViewById(R.id.albumCover);
                        float x = i.getX();
                        int centerXOnImage = i.getWidth() / 2;
                        float swingX = centerXOnImage + x - (fab.getWidth() / 2) - (16 * displayMetrics.density) - (layoutParams.rightMargin - (16 * displayMetrics.density));

                        //Distance in dp
                        float bottom = displayMetrics.heightPixels / displayMetrics.density - i.getTop() / displayMetrics.density - 44 - (centerXOnImage / displayMetrics.density) - 28 - (int) getResources().getDimension(R.dimen.logo_margin) / displayMetrics.density + 10;
                        //If margin is needed, remove logo margin once more
                        if (isMarginNeed && i.getVisibility() == View.VISIBLE) {
                            // With the extra margin requested and the cover visible, the logo
                            // margin is subtracted a second time.
                            bottom = bottom - (int) getResources().getDimension(R.dimen.logo_margin) / displayMetrics.density;
                        }
                        if (getResources().getBoolean(R.bool.isTablet)){
                            bottom=bottom-18;
                        }
                        //Convert to pixels
                        final float bot = bottom*displayMetrics.density;
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float value = (Float) (animation.getAnimatedValue ());
                                float x1 = (float) (swingX* Math.sin (value*Math.PI));
                                float y1 = (float)( -bot+ bot* Math.cos (value*Math.PI));
                                fab.setTranslationX(x1);
                                fab.setTranslationY(y1);
                            }
                        });
                        anim.start();
                    }
                }, delay);
            }
        }
    }

    /**
     * Fires at once and then every 10000 ms. Each tick posts to a handler on the calling thread,
     * which starts a background fetch. An exception from starting the fetch is dropped instead of
     * reaching the looper.
     */
    public void callUpdateMetadataTask() {
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getNowPlaying();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0, 10000);
    }

    /**
     * Runs on the UI thread after getNowPlaying finds a new track. It shows the small image with
     * the avatar placeholder, reloads the fragment cover with the large image, and updates the
     * notification once its panel exists.
     */
    private void setCurrentSong(){
        ((TextView)findViewById(R.id.nowPlayingTitle)).setText(currentSong.title);
        ((TextView)findViewById(R.id.nowPlayingArtist)).setText(currentSong.artist);

        findViewById(R.id.trackView).setBackgroundColor(Color.parseColor(config.getShadeColor()));
        imageLoader.DisplayImage(currentSong.imageUrl, ((ImageView) findViewById(R.id.nowPlayingImage)), R.drawable.avatar);
        NowPlayingFragment nowPlaying = (NowPlayingFragment) menuFragments.get(0);
        if (config.getArtwork().equals("none")) {
            nowPlaying.hideFragmentCover();
        }
        // The reload always happens, even with artwork set to none; in that case the cover was
        // hidden just above.
        nowPlaying.reloadUI(currentSong.bigImageUrl);

        if (config.getnPanel()!=null)config.getnPanel().updateNotification(currentSong.title,currentSong.artist,currentSong.imageUrl);

    }
    /**
     * Fetches on a new thread so the network call stays off the UI thread. A null response leaves
     * the current song unchanged, and a missing JSON key is logged by the catch below.
     */
    private void getNowPlaying(){

        Thread nowPlayingThread = new Thread(){
            public void run(){
                JSONObject json = APIManager.getDataFromServer("NowPlaying");
                try {
                    if (json!=null) {
                        JSONObject track = json.getJSONObject("current_track");
                        Song newSong;
                        String title = "";
                        String artist = "";
                        // "Artist - Title" is split on " - ": artist "Artist", title "Title". For
                        // "A - B - C" the artist is "A", the title is "B", and "C" is dropped;
                        // "A - " gives artist "A" and an empty title.
                        // Without the separator, the whole string becomes the title and the artist
                        // stays empty.
                        if(!track.getString("title").contains(" - ")){
                            title = track.getString("title");
                        } else {
                            String[] separated = track.getString("title").split(" - ", -1);
                            title = separated[1];
                            artist = separated[0];
                        }
                        // Artwork URLs are taken only when the station is live; otherwise the song
                        // carries empty image values.
                        if (config.getLive()) {
                            newSong = new Song(title, artist, track.getString("artwork_url"), track.getString("artwork_url_large"), "" );
                        } else {
                            newSong = new Song(title, artist, "", "", "" );
                        }
                        // Only a change in title or artist refreshes the UI, so new artwork with
                        // the same text is not shown. A first track whose title and artist are
                        // both empty matches the initial empty song and is never displayed.
                        if (!newSong.title.equals(currentSong.title) || !newSong.artist.equals(currentSong.artist)) {
                            currentSong=newSong;
                            config.setCurrentSong(newSong);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setCurrentSong();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        nowPlayingThread.start();

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press and closes; only a closed drawer lets default back
        // handling run.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true marks the share item as handled, so the default handling does not see it.
        if (id == R.id.action_share) {
            share();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the share template by removing every brace and then replacing the placeholder words.
     * For example, "On {station_name}: {song_title}" becomes "On Station: Artist - Title". Braces
     * that do not wrap a placeholder are removed as well.
     */
    private void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = config.getShareTemplate().replace("{","").replace("}","");
        shareBody = shareBody.replace("song_title", ( currentSong.artist + " - " + currentSong.title));
        shareBody = shareBody.replace("station_name", ( config.getStationTitle()));
        shareBody = shareBody.replace("station_URL", config.getWebsiteURL());
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Now Playing gets a new fragment with its own swipe listener, stored at index 0 so later
     * casts reach the instance on screen. The alarm and timer screens are retitled only when the
     * button is up. The remaining items open mail, the website or the store page, and every choice
     * closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int id = item.getItemId();

        if (id == R.id.nav_playing) {
           setTitle(config.getStationTitle());
            //Show Now Playing fragment
            final NowPlayingFragment nowPlayingFragment = new NowPlayingFragment();
            nowPlayingFragment.setOnTabSwipeListener(new NowPlayingFragment.OnTabSwipe() {
                @Override
                public void onSwipe(final boolean isOnTop, long delay, final boolean isMarginNeed) {
                    movePlayBtnUp(isOnTop, delay, 500, isMarginNeed);
                }        });

            // Replacing index 0 keeps updateUI, playBtn and setCurrentSong working on the fragment
            // that is actually shown.
            menuFragments.set(0, nowPlayingFragment);
            fragmentManager.beginTransaction()
                    .replace(R.id.main_root, menuFragments.get(0), "Current_fragment")
                    .commit();

        } else if (id == R.id.nav_alarm) {
            //Show Alarm Clock
            if (isBtnOnTop) setTitle("Alarm Clock");
            fragmentManager.beginTransaction()
            .replace(R.id.main_root, new AlarmFragment(), "Current_fragment")
            .commit();

        } else if (id == R.id.nav_timer) {
            //Show Sleep Timer
            if (isBtnOnTop)setTitle("Sleep Timer");
            fragmentManager.beginTransaction()
                .replace(R.id.main_root, new SleepFragment(), "Current_fragment")
                .commit();

        } else if (id == R.id.nav_contact) {
            //Contact Us
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + config.getContactEmail() + "?subject=Hello&body=")));
        } else if (id == R.id.nav_website) {
            //visit our website
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getWebsiteURL())));
        } else if (id == R.id.nav_rate) {
            //Rate app
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + config.getStoreID())));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as the selected entry in the drawer.
        return true;
    }

    /**
     * Only forwards to the superclass, so handled configuration changes keep the current views
     * instead of recreating the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
