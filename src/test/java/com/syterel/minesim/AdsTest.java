/*
 * Checks when the interstitial appears by reading the lines the ads code writes under the "Ads"
 * log tag while MineTest's helpers drive the mine. Each explosion and each cancelled countdown
 * counts as one event, and the interstitial is expected at the second. The last test runs in a
 * German locale, where the consent form is left unanswered and so no interstitial is loaded.
 */
package com.syterel.minesim;

import static com.syterel.minesim.LaunchTest.adLog;
import static com.syterel.minesim.LaunchTest.interstitial;
import static com.syterel.minesim.LaunchTest.launch;
import static com.syterel.minesim.MineTest.explode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 5: an interstitial at every second explosion or cancelled countdown. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void secondExplosionShowsInterstitialThenReloadsIt() throws Exception {
        MainActivity activity = launch();
        explode(activity);
        // One event has passed, so nothing may have been shown yet.
        assertFalse(adLog().contains(interstitial("shown")));
        explode(activity);
        List<String> log = adLog();
        // The last two log lines must be the show followed by a new personalized interstitial
        // load, so the closed ad is replaced at once.
        assertEquals(List.of(interstitial("shown"), interstitial("personalized")),
                log.subList(log.size() - 2, log.size()));
    }

    @Test
    public void cancelledCountdownCountsLikeAnExplosion() throws Exception {
        MainActivity activity = launch();
        // The cancel and this one explosion make two events, so the show must already be in the
        // log.
        MineTest.startCountdown(activity);
        MineTest.choose(MineTest.menu(activity), R.id.CancelCount);
        explode(activity);
        assertTrue(adLog().contains(interstitial("shown")));
    }

    @Test
    public void cancelAfterAnExplosionLeavesTheNextOneShowingTheInterstitial() throws Exception {
        MainActivity activity = launch();
        explode(activity);
        MineTest.startCountdown(activity);
        MineTest.choose(MineTest.menu(activity), R.id.CancelCount);
        // By this explosion three events have passed: explosion, cancel, explosion.
        explode(activity);
        assertTrue(adLog().contains(interstitial("shown")));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void withNoInterstitialLoadedConsentIsCheckedAgain() throws Exception {
        MainActivity activity = launch();
        // Ads wait for consent, and this form is never answered, so no interstitial is ever loaded
        // for the explosions to show.
        Dialog form = ShadowDialog.getLatestDialog();
        explode(activity);
        explode(activity);
        Dialog again = ShadowDialog.getLatestDialog();
        // Instead of a show, a new dialog must be open, and its btnAdd1 button marks it as the
        // consent form again.
        assertNotSame(form, again);
        assertTrue(again.isShowing());
        assertTrue(again.findViewById(R.id.btnAdd1) != null);
    }
}
