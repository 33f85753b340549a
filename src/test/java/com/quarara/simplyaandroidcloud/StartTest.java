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
    @Test
    public void firstStartShowsPrivacy() {
        selezionaImpiantoActivity a = Robolectric.buildActivity(selezionaImpiantoActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InfoPrivacyActivity.class.getName(), next.getComponent().getClassName());
    }
}
