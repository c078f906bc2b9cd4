/*
 * Covers the consent flow in a German locale; its country is on the consent information's EEA
 * list, so launch asks before any ad loads. A choice is stored in the "consent" SharedPreferences.
 * It survives a relaunch within the same test and decides whether ad requests carry the
 * non-personalized flag. The settings menu's Reset ads item makes the next launch ask again and
 * load nothing.
 */
package com.syterel.minesim;

import static com.syterel.minesim.LaunchTest.adLog;
import static com.syterel.minesim.LaunchTest.assertAdsLoaded;
import static com.syterel.minesim.LaunchTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 7 and the menu's Reset ads consent (job 6), in an EEA locale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ConsentTest {

    /** Launches with nothing stored, checks that consent is asked first, and answers with a button. */
    static Dialog answer(int button) {
        launch();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // Ads wait for the answer, so the log must still be empty while the form is up.
        assertTrue(adLog().isEmpty());
        form.findViewById(button).performClick();
        // Clicking either choice dismisses the form.
        assertFalse(form.isShowing());
        return form;
    }

    /** Launches again: the stored choice loads its ads with no new form. */
    static void relaunchLoads(Dialog form, String mode) {
        // Clearing the log leaves the next assertion only this launch's loads.
        ShadowLog.clear();
        launch();
        // The latest dialog is still the answered form, which proves the relaunch opened no new
        // one and read the stored choice instead.
        assertSame(form, ShadowDialog.getLatestDialog());
        assertAdsLoaded(mode);
    }

    @Test
    public void personalizedChoiceLoadsPersonalizedAdsAndHolds() {
        Dialog form = answer(R.id.btnAdd1);
        assertAdsLoaded("personalized");
        relaunchLoads(form, "personalized");
    }

    @Test
    public void nonPersonalizedChoiceLoadsNpaAdsAndHolds() {
        Dialog form = answer(R.id.btnAdd2);
        assertAdsLoaded("non-personalized");
        relaunchLoads(form, "non-personalized");
    }

    @Test
    public void policyOpensPrivacyPage() {
        MainActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.policy).performClick();
        // The policy button leaves the app by starting an activity whose data is the privacy page
        // address.
        assertEquals("https://privacy.example/privacy-policy.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void resetAdsConsentAsksAgain() {
        Dialog form = answer(R.id.btnAdd1);
        // answer returns only the dialog, so the activity comes from MainActivity's static
        // accessor.
        MainActivity activity = MainActivity.getInstance();
        PopupMenu menu = MineTest.menu(activity);
        // Reset ads is offered here because the locale is inside the EEA; MineTest, in the default
        // locale, sees it hidden.
        assertTrue(menu.getMenu().findItem(R.id.ResetAds).isVisible());
        MineTest.choose(menu, R.id.ResetAds);
        Dialog again = ShadowDialog.getLatestDialog();
        // Choosing it opens a fresh form at once.
        assertNotSame(form, again);
        assertTrue(again.isShowing());
        ShadowLog.clear();
        // After the reset, relaunching opens yet another form and loads no ads, so the earlier
        // choice no longer counts.
        launch();
        assertNotSame(again, ShadowDialog.getLatestDialog());
        assertTrue(adLog().isEmpty());
    }
}
