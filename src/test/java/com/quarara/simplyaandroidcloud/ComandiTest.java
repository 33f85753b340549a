/*
 * Exercises the command grid opened from main tile 3 after logging in. A tap on the gate row must
 * set output state 8 and relabel the row ON. A short press and release on the awning's open button
 * must bring its shutter state and the panel's shutter to 1. A press on close held about 2.5 s
 * must leave the panel level strictly between 1 and 11.
 */
package com.quarara.simplyaandroidcloud;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComandiTest extends AutomationTest {

    static void touch(View v, int action) {
        // Down time and event time are the same and the point is (1,1), enough for a touch
        // listener to see a press or a release.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void toggleAndShutterOpenThenHeldClose() {
        ComandiActivity c = tile(openMainLoggedIn("1234"), 3);
        GridView g = c.findViewById(R.id.GridView_Comandi);
        assertTrue(Ui.screen(c), shows(c, "Tenda"));
        row(g, "Cancello").findViewById(R.id.ItemLinearLayout_ListaComandi).performClick();
        assertTrue(Ui.waitFor(() -> plant().datiImpianto.StatoUscite[0] == 8, 5000));
        assertTrue(Ui.screen(c), shows(c, "Cancello\n(" + c.getString(R.string.ON) + ")"));

        quiet();
        View apri = row(g, "Tenda").findViewById(R.id.apri);
        touch(apri, MotionEvent.ACTION_DOWN);
        touch(apri, MotionEvent.ACTION_UP);
        assertTrue(Ui.waitFor(() -> plant().datiImpianto.StatoComandiTapparelle[1] == 1, 5000));
        assertEquals(1, panel().shutters[1]);

        quiet();
        View chiudi = row(g, "Tenda").findViewById(R.id.chiudi);
        touch(chiudi, MotionEvent.ACTION_DOWN);
        // A condition that never holds turns waitFor into a 2.5 s pause, keeping close held long
        // enough to count as a long press.
        Ui.waitFor(() -> false, 2500);
        quiet();
        touch(chiudi, MotionEvent.ACTION_UP);
        assertTrue(Ui.waitFor(() -> plant().datiImpianto.StatoComandiTapparelle[1] > 1, 5000));
        // A held close stops partway, so the panel level must lie strictly between 1 and 11.
        assertTrue("level " + panel().shutters[1], panel().shutters[1] > 1 && panel().shutters[1] < 11);
    }
}
