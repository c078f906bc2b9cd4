/*
 * Drives the mine screen through the main looper and the sensor manager's shadow, covering delay
 * picking, the countdown, arming, shaking and the settings menu. The helpers build on each other:
 * pickDelay presses the mine, startCountdown confirms the preselected delay, arm lets it run out,
 * and explode arms, shakes and waits for the explosion sound to end. Simulated time passes only
 * when advance or idle runs the looper; feed also sleeps for real time. Each test starts from a
 * fresh launch, and LaunchTest, AdsTest and ConsentTest reuse the static helpers.
 */
package com.syterel.minesim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** Jobs 2, 3, 4 and 6: pick a delay, count down and arm, shake to explode, the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * Set anew before each test, so no state carries over between tests.
     */
    MainActivity activity;

    static ShadowSensorManager sensors() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Runs every main-looper task due within the span, which is what moves the countdown on one
     * tick per 1000 ms.
     */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses the mine and returns the delay dialog. */
    static AlertDialog pickDelay(MainActivity activity) {
        activity.findViewById(R.id.btnMotion).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Feeds one accelerometer reading, 150 ms (MotionSensor reads the wall clock) after the last. */
    static void feed(float x, float y, float z) throws InterruptedException {
        Thread.sleep(150);
        // launch adds an accelerometer, so the list holds at least one and the first is used.
        Sensor accelerometer = sensors().getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }

    @Before
    public void setUp() {
        activity = LaunchTest.launch();
    }

    @Test
    public void mineOpensDelayDialogAtMaximumVolume() {
        AlertDialog dialog = pickDelay(activity);
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        assertEquals(5, list.getCount());
        assertEquals("03 sec", list.getItemAtPosition(0));
        assertEquals("30 sec", list.getItemAtPosition(4));
        // The first entry, 3 seconds, is preselected, so pressing Set without a pick starts a
        // 3-second countdown.
        assertEquals(0, list.getCheckedItemPosition());
        // Pressing the mine must raise the music stream to its maximum volume.
        AudioManager audio = activity.mAudioManager;
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void setCountsDownOncePerSecondThenArms() {
        AlertDialog dialog = pickDelay(activity);
        // Position 1 selects the 6-second entry, as the 00:06 display below confirms.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LaunchTest.idle();
        TextView counttime = activity.findViewById(R.id.counttime);
        assertEquals(View.VISIBLE, counttime.getVisibility());
        assertEquals("00:06", counttime.getText().toString());
        // One second later the display reads 00:05, and no sensor listener is registered yet, so a
        // shake during the countdown cannot explode the mine.
        advance(1000);
        assertEquals("00:05", counttime.getText().toString());
        assertTrue(sensors().getListeners().isEmpty());
        // Six more seconds, seven in all, carry the 6-second countdown past zero.
        advance(6000);
        assertEquals(View.INVISIBLE, counttime.getVisibility());
        ImageButton mine = activity.findViewById(R.id.btnMotion);
        // Once armed, the mine shows the mine2 drawable, plays the deployed sound and has exactly
        // one accelerometer listener.
        assertEquals(R.drawable.mine2, shadowOf(mine.getDrawable()).getCreatedFromResId());
        assertEquals(LaunchTest.resource(R.raw.deployed), shadowOf(MainActivity.mediaPlayer).getDataSource());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals(1, sensors().getListeners().size());
    }

    /** Presses Set on the preselected 3-second delay, which starts the countdown. */
    static void startCountdown(MainActivity activity) {
        pickDelay(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LaunchTest.idle();
    }

    /** Lets the 3-second countdown run out, which arms the mine. */
    static void arm(MainActivity activity) {
        startCountdown(activity);
        // 4000 ms is one second more than the 3-second countdown, so the arming step has run.
        advance(4000);
    }

    /** Arms the mine, shakes it and lets the explosion sound complete. */
    static void explode(MainActivity activity) throws InterruptedException {
        arm(activity);
        // The first reading, gravity on z alone, sets the base; the second adds large x and y
        // components that count as a shake.
        feed(0, 0, 9.8f);
        feed(20, 15, 9.8f);
        // launch gives each sound 500 ms of media, so 1000 ms lets the explosion sound finish and
        // the steps that follow it run.
        advance(1000);
    }

    @Test
    public void shakeAboveThresholdExplodesThenRestoresVolumeAndMine() throws Exception {
        // This volume is read before the mine press raises the stream to maximum; it must come
        // back after the explosion.
        int volume = activity.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        arm(activity);
        View mine = activity.findViewById(R.id.btnMotion);
        feed(0, 0, 9.8f);
        // A change of 0.01 on z stays under the threshold, so the listener stays and the mine
        // stays visible.
        feed(0, 0, 9.81f);
        assertEquals(1, sensors().getListeners().size());
        assertEquals(View.VISIBLE, mine.getVisibility());
        feed(20, 15, 9.8f);
        // Exploding unregisters the listener, switches the player to the explosion sound, starts
        // the animation and hides the mine.
        assertTrue(sensors().getListeners().isEmpty());
        assertEquals(LaunchTest.resource(R.raw.explosion), shadowOf(MainActivity.mediaPlayer).getDataSource());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertTrue(activity.animationDrawable.isRunning());
        assertEquals(View.INVISIBLE, mine.getVisibility());
        advance(1000);
        assertEquals(volume, activity.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, mine.getVisibility());
        // Pressing the mine again stops the animation and hides its view.
        pickDelay(activity);
        assertFalse(activity.animationDrawable.isRunning());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageAnimation).getVisibility());
    }

    /** Opens the settings menu and returns it. */
    static PopupMenu menu(MainActivity activity) {
        activity.findViewById(R.id.settings).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu menu, int id) {
        // Calls the popup's click listener directly with the item, so the choice runs whether or
        // not the item is visible.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    @Test
    public void menuCancelsCountdownRatesOpensMoreAndExits() {
        Menu items = menu(activity).getMenu();
        // At rest in the default locale, the menu offers neither Cancel countdown nor Reset ads.
        assertFalse(items.findItem(R.id.CancelCount).isVisible());
        assertFalse(items.findItem(R.id.ResetAds).isVisible());
        startCountdown(activity);
        PopupMenu counting = menu(activity);
        assertTrue(counting.getMenu().findItem(R.id.CancelCount).isVisible());
        choose(counting, R.id.CancelCount);
        // 5000 ms is more than the 3-second countdown, so the hidden counter and empty listener
        // list show that the cancel kept the mine from arming.
        advance(5000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.counttime).getVisibility());
        assertTrue(sensors().getListeners().isEmpty());
        assertFalse(menu(activity).getMenu().findItem(R.id.CancelCount).isVisible());
        arm(activity);
        // Cancel countdown is hidden again once the mine is armed.
        assertFalse(menu(activity).getMenu().findItem(R.id.CancelCount).isVisible());

        // Rate opens the store page for this package, More opens the developer page, and exit
        // finishes the activity.
        choose(menu(activity), R.id.Rate);
        assertEquals("market://details?id=com.syterel.minesim",
                shadowOf(activity).getNextStartedActivity().getDataString());
        choose(menu(activity), R.id.More);
        assertEquals("http://developer.example", shadowOf(activity).getNextStartedActivity().getDataString());
        choose(menu(activity), R.id.exitOption);
        assertTrue(activity.isFinishing());
    }
}
