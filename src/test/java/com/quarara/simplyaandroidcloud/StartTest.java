/*
 * Drives the first launch through three screens in order: the plant selection starts the privacy
 * screen, the privacy screen's OK button starts the selection again, and that second selection
 * starts the plant configuration. Each step builds the next activity from the intent the previous
 * one started, so the test follows the same intent chain the app produces.
 */
package com.quarara.simplyaandroidcloud;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** First start: privacy, accept, then the selection sends a user with no plant to add one. */
    @Test
    public void firstStartGoesThroughPrivacyToAddPlant() {
        // setup() runs create, start and resume, so the jump to the privacy screen must be made
        // somewhere in that lifecycle.
        selezionaImpiantoActivity s = Robolectric.buildActivity(selezionaImpiantoActivity.class).setup().get();
        Intent privacy = shadowOf(s).getNextStartedActivity();
        assertEquals(InfoPrivacyActivity.class.getName(), privacy.getComponent().getClassName());

        InfoPrivacyActivity p = Robolectric.buildActivity(InfoPrivacyActivity.class, privacy).setup().get();
        p.findViewById(R.id.InfoPrivacyOk).performClick();
        Intent back = shadowOf(p).getNextStartedActivity();
        assertEquals(selezionaImpiantoActivity.class.getName(), back.getComponent().getClassName());

        selezionaImpiantoActivity s2 = Robolectric.buildActivity(selezionaImpiantoActivity.class, back).setup().get();
        // Ui.next only peeks at the started intent and yields its class name, or null when nothing
        // was started.
        assertEquals(configuraImpianto.class.getName(), Ui.next(s2));
    }
}
