/*
 * Runs a mine simulator: tapping the mine opens a dialog to pick a delay, a countdown then runs on
 * screen, and when it ends the mine arms and an accelerometer listener waits for a shake that sets
 * off the explosion sound and animation. The static instance lets the separate sensor listener
 * reach this activity and call play(). Pause() raises the music volume to its maximum before each
 * new arming, and play() restores the volume saved in onCreate once the explosion sound ends.
 * Banner and interstitial ads are loaded only after a consent check picks personalized or
 * non-personalized requests.
 */
package com.syterel.minesim;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity{
    public static final String TAG = "MainActivity";
    /**
     * Static so the one player can be released before each new sound, whichever object last
     * created it.
     */
    public static MediaPlayer mediaPlayer;
    ImageView imageView;
    TextView counttime;
    CountDownTimer countDownTimer;
    ImageButton imageButton;
    public SensorManager senSensorManager;
    Sensor senAccelerometer;
    int checkedItem;
    long waitTime;
    ImageView animationview;
    /**
     * Raw sound played by play() when the mine goes off.
     */
    int resId = R.raw.explosion;
    boolean iscounting;
    /**
     * Set in onCreate so MotionSensor can reach the running activity through getInstance().
     */
    private static MainActivity instance;
    AudioManager mAudioManager;
    String option = null;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Counts explosions toward an interstitial: play() shows one when the count is already 1, so
     * with a loaded ad every second explosion shows it.
     */
    private int adcount = 0;
    /**
     * Menu of the popup built most recently, kept so the item listener can hide the cancel entry
     * after a cancel.
     */
    private Menu popupMenu;
    AnimationDrawable animationDrawable;
    public int counter;
    /**
     * Music volume read at start-up, put back after each explosion because Pause() turns it up to
     * the maximum.
     */
    int originalVolume;
    ConsentInformation consentInformation;
    Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        // The banner view must exist before EUConsent(), since the consent callback loads an ad
        // into mAdView.
        BannerContainer();
        EUConsent();
        senSensorManager = (SensorManager)getApplicationContext().
                getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        imageView = findViewById(R.id.imageView);
        imageButton = findViewById(R.id.btnMotion);
        animationview = findViewById(R.id.imageAnimation);
        animationview.setBackgroundResource(R.drawable.anime);
        // The drawable set as background just above is the frame animation that play() starts.
        animationDrawable = (AnimationDrawable)animationview.getBackground();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/"+getString(R.string.I_id));

        iscounting = false;
    }

    public static MainActivity getInstance()
    {
      return instance;
    }

    /**
     * Entry point for the mine button: waitTime is reset to the 3-second setting, which also
     * applies if the user confirms without choosing an item.
     */
    public void MineClick(View view)
    {
        alertSingleChoiceItems();
        waitTime = 4000;
        // Stops any explosion still running and raises the music volume before a new countdown.
        Pause();
    }

    public void BannerContainer()
    {
        RelativeLayout container = findViewById(R.id.adView);
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/" + getString(R.string.B_id));
        container.addView(mAdView);
    }

    /**
     * The choice only sets waitTime; nothing starts until the "Set" button runs CountDown(), and
     * cancelling the dialog leaves the mine idle.
     */
    public void alertSingleChoiceItems() {

        final List<String> mCharSeq = new ArrayList<>();
        mCharSeq.add("03 sec");
        mCharSeq.add("06 sec");
        mCharSeq.add("10 sec");
        mCharSeq.add("15 sec");
        mCharSeq.add("30 sec");
        final String[] Charlist = mCharSeq.toArray(new String[0]);
        ImageView customTitle = new ImageView(this);
        customTitle.setImageResource(R.drawable.asset1);
        AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(customTitle)
                .setCancelable(true)
                 .setSingleChoiceItems(Charlist, checkedItem,new DialogInterface.
                         OnClickListener() {

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         option = Integer.toString(which);
                         // Each wait is one second longer than the shown countdown
                         switch (option)
                         {
                             case "0": waitTime = 4000
                                     ;break;
                             case "1": waitTime = 7000
                                     ;break;
                             case "2": waitTime = 11000
                                     ;break;
                             case "3": waitTime = 16000
                                     ;break;
                             case "4": waitTime = 31000
                                     ;break;
                             default:
                                 break;
                         }
                     }

                  })
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The countdown starts here, so iscounting becomes true only once a delay
                        // is confirmed, which is when the popup menu offers the cancel item.
                        CountDown();
                        iscounting = true;
                    }
                }).show();



        // The window and positive button exist only after show(), so styling has to follow it.
        Window window = dialog.getWindow();
        //noinspection deprecation
        window.setBackgroundDrawableResource(R.drawable.dialog_bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200,68);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        //noinspection deprecation
        buttonPositive.setBackgroundColor(getResources().getColor(R.color.yellow));
        buttonPositive.setLayoutParams(params);
        //noinspection deprecation
        buttonPositive.setTextColor(getResources().getColor(R.color.white));
        buttonPositive.setPaddingRelative(10, 9, 10, 10);
        buttonPositive.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Any earlier timer is cancelled first, so two countdowns never update the same text at once.
     */
    public void CountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Maps the wait to the number shown; a waitTime matching none of these leaves counter at
        // its previous value.
        if(waitTime == 4000) counter = 3;
        else if(waitTime == 7000)counter = 6;
        else if(waitTime == 11000)counter = 10;
        else if(waitTime == 16000)counter = 15;
        else if(waitTime == 31000)counter = 30;
        counttime = findViewById(R.id.counttime);
        // Ticks every second; for 4000 ms the first tick shows "00:03" and each later tick shows
        // one less, with onFinish arming the mine after the last second.
        countDownTimer = new CountDownTimer(waitTime, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                imageView.setVisibility(View.VISIBLE);
                counttime.setVisibility(View.VISIBLE);
                counttime.setText("00:"+ String.format("%02d", counter));
                counttime.setTextColor(getResources().getColor(R.color.white));
                counttime.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
                // Decrements after display, so the value shown always matches the one chosen
                // before the first tick.
                counter--;
            }
            @Override
            public void onFinish()
            {
                // Clears the flag so the popup menu no longer offers cancelling a finished
                // countdown.
                iscounting = false;
                imageView.setVisibility(View.INVISIBLE);
                counttime.setVisibility(View.INVISIBLE);
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.mine2));
                // Releases the previous sound before creating the "deployed" sound, so only one
                // player is held.
                if(mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(getBaseContext(),R.raw.deployed);
                mediaPlayer.start();
                // Arming means listening for motion; the new MotionSensor receives readings from
                // here on until it detects a shake.
                senSensorManager.registerListener(new MotionSensor(),
                        senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
                }
        }.start();
    }

    /**
     * Called by MotionSensor on a shake: plays the explosion sound and animation, hides the mine
     * button, and resets the mine image for the next round.
     */
    public void play()
    {
        senSensorManager.unregisterListener(new MotionSensor());
        if(mediaPlayer != null) mediaPlayer.release();
        // Uses the application context so the player does not hold this activity.
        mediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (mediaPlayer != null)
        {
            mediaPlayer.start();
        }
        // Restarting the drawable from its first frame so every explosion plays the whole
        // animation.
        animationDrawable.setVisible(true, true);
        animationview.setVisibility(View.VISIBLE);
        imageButton.setVisibility(View.INVISIBLE);
        animationDrawable.start();
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.mine));
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Puts back the volume saved at start-up, undoing the maximum set by Pause().
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        originalVolume, 0);
                imageButton.setVisibility(View.VISIBLE);
                // With adcount at 1 and no loaded ad, the count stays at 1 and EUConsent()
                // requests ads again, so the next explosion tries once more.
                if(adcount==1) {
                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        adcount = 0;
                    }
                    else {
                            EUConsent();
                    }
                }
                else{adcount++;}
                }
        });

    }

    /**
     * Protected and called from MineClick before each countdown; it stops the animation and sound
     * left from the last explosion.
     */
    protected void Pause()
    {
        // Flag 0 changes the volume without showing the system volume panel.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        // The player is only stopped, not released; play() and onFinish release it before creating
        // a new one.
        if(mediaPlayer != null) mediaPlayer.stop();
        if (animationview.getVisibility() == View.VISIBLE) {
            animationview.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads banner and interstitial with the "npa" extra, the AdMob flag that requests
     * non-personalized ads.
     */
    private void NpAds()
    {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        final AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        mAdView.loadAd(adRequest);
        mInterstitialAd.loadAd(adRequest);
        // After an interstitial closes, the same request loads the next one and the explosion
        // count starts over.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(adRequest);
                adcount = 0;
            }
        });
    }

    /**
     * Same as NpAds() but with a plain request, used for personalized consent and outside the EEA.
     */
    private void PAds()
    {
        final AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(adRequest);
                adcount = 0;
            }
        });
    }

    /**
     * Asks the consent library for the current status, then either loads ads or shows the consent
     * form; a failed update loads no ads.
     */
    private void EUConsent()
    {
        consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Only users in the EEA, or whose location is unknown, see the form; everyone else
                // gets personalized ads directly.
                if (ConsentInformation.getInstance(getApplicationContext()).
                        isRequestLocationInEeaOrUnknown()) {
                    if(consentStatus == ConsentStatus.UNKNOWN)
                    {
                        Form();
                    }
                    else if(consentStatus == ConsentStatus.PERSONALIZED){
                        ConsentInformation.getInstance(MainActivity.this)
                                .setConsentStatus(ConsentStatus.PERSONALIZED);
                        PAds();
                    }
                    else if(consentStatus == ConsentStatus.NON_PERSONALIZED)
                    {
                        ConsentInformation.getInstance(MainActivity.this)
                                .setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        NpAds();
                    }
                }
                else
                {
                    PAds();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    /**
     * The consent dialog cannot be cancelled, so the user has to pick one of the two buttons, each
     * of which stores the status and loads matching ads.
     */
    private void Form()
    {
        dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.consent);
        dialog.setTitle("!!!");
        dialog.setCancelable(false);
        dialog.show();
        // if button is clicked, close the custom dialog
        Button btnAdd1 = dialog.findViewById(R.id.btnAdd1);
        Button btnAdd2 = dialog.findViewById(R.id.btnAdd2);
        Button policy = dialog.findViewById(R.id.policy);
        btnAdd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ConsentInformation.getInstance(MainActivity.this)
                        .setConsentStatus(ConsentStatus.PERSONALIZED);
                PAds();
            }
        });
        btnAdd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ConsentInformation.getInstance(MainActivity.this)
                        .setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                NpAds();
            }
        });
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/privacy-policy.html")));
            }
        });
    }

    /**
     * Handles the popup menu built in popupmenu(); the cancel item appears only while a countdown
     * runs.
     */
    private PopupMenu.OnMenuItemClickListener popupListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId())
            {
                // Stops the timer and hides the countdown display; the mine is never armed because
                // onFinish is not reached.
                case R.id.CancelCount:
                    if(countDownTimer != null) countDownTimer.cancel();
                    popupMenu.findItem(R.id.CancelCount).setVisible(false);
                    counttime.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                    iscounting = false;
                    // A cancelled countdown counts toward the next interstitial, like a finished
                    // explosion, but never past 1, where the next explosion shows it.
                    adcount = 1;
                            break;
                case R.id.exitOption: finish();
                    break;
                case R.id.Rate:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.syterel.minesim")));
                    break;
                case R.id.More:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://developer.example")));
                    break;
                // Clearing the stored status and showing the form lets the user choose again; the
                // menu hides this item outside the EEA.
                case R.id.ResetAds:
                    ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.UNKNOWN);
                    Form();
                    break;
                default: return onMenuItemClick(item);
            }
            return true;
        }
    };

    /**
     * Builds the popup each time, so item visibility reflects the current countdown state and
     * consent region.
     */
    public void popupmenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this,v);
        popupMenu.getMenuInflater().inflate(R.menu.settings_menu,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(popupListener);
        // Saved in the field so the item listener can change this menu later.
        this.popupMenu = popupMenu.getMenu();
        if(iscounting == true)
        {
            this.popupMenu.findItem(R.id.CancelCount).setVisible(true);
        }
        else if(iscounting == false)
        {
            this.popupMenu.findItem(R.id.CancelCount).setVisible(false);
        }
        if(!ConsentInformation.getInstance(getApplicationContext()).
                isRequestLocationInEeaOrUnknown())
        {
            this.popupMenu.findItem(R.id.ResetAds).setVisible(false);
        }
        popupMenu.show();
    }
}
