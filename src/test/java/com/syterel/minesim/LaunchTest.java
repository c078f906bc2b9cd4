package com.syterel.minesim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Job 1: MainActivity started as Android starts it, from the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Launches the app's launcher activity on a device with an accelerometer and media info for the
     * app's sounds, and lets consent answer.
     */
    static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        MineTest.sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        for (int id : new int[] {R.raw.explosion, R.raw.deployed}) {
            ShadowMediaPlayer.addMediaInfo(resource(id), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static DataSource resource(int id) {
        return DataSource.toDataSource("android.resource://com.syterel.minesim/" + id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the ads stand-in logged, one line a load or show. */
    static List<String> adLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The stand-in's log line for a load of the banner or the interstitial, "personalized" or not. */
    static String banner(String mode) {
        return "banner ca-app-pub-XXXXXXXXXXXXXXXX/"
                + RuntimeEnvironment.getApplication().getString(R.string.B_id) + " " + mode;
    }

    static String interstitial(String mode) {
        return "interstitial ca-app-pub-XXXXXXXXXXXXXXXX/"
                + RuntimeEnvironment.getApplication().getString(R.string.I_id) + " " + mode;
    }

    /** Asserts that the banner and the interstitial, and nothing else, were loaded in that mode. */
    static void assertAdsLoaded(String mode) {
        assertEquals(List.of(banner(mode), interstitial(mode)), adLog());
    }

    @Test
    public void launchShowsMineAndBannerAndLoadsAdsAfterConsent() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMotion).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.counttime).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageAnimation).getVisibility());
        RelativeLayout container = activity.findViewById(R.id.adView);
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertAdsLoaded("personalized");
    }
}
