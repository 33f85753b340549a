/*
 * Tests the scenarios screen opened from the logged-in main screen. run taps a scenario by name
 * and confirms its dialog. The tests check that a confirmed scenario reports by toast and reaches
 * the panel, that a coded one opens the code entry screen, that one still running after 30 s is
 * reported not executed, and that a code with no scenarios shows the empty message.
 */
package com.quarara.simplyaandroidcloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScenariTest extends AutomationTest {

    static void run(ScenariActivity s, String name) {
        click(s.findViewById(R.id.GridView_Scenari), name);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void confirmedScenarioRunsAndACodedOneAsksTheCode() {
        ScenariActivity s = tile(openMainLoggedIn("1234"), 1);
        String screen = Ui.screen(s);
        assertTrue(screen, screen.contains("Luci portico") && screen.contains("Apri garage") && screen.contains("Vacanze"));
        run(s, "Luci portico");
        String exec = "Luci portico " + s.getString(R.string.exec);
        assertTrue(Ui.waitFor(() -> exec.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The run must reach the panel too: its status entry 46 must read 2.
        assertEquals(2, panel().status()[46]);

        click(s.findViewById(R.id.GridView_Scenari), "Apri garage");
        assertEquals(InserimentoCodiceScenariActivity.class.getName(), Ui.next(s));
    }

    @Test
    public void scenarioStillRunningAfter30sIsNotExecuted() {
        ScenariActivity s = tile(openMainLoggedIn("1234"), 1);
        run(s, "Vacanze");
        assertTrue(Ui.waitFor(() -> panel().scenarioEnds > 0, 5000));
        // Once the panel reports a pending end, advances the main looper 31 s, past the 30 s
        // limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(s.getString(R.string.scenarioNotExec), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeWithoutScenariosShowsTheEmptyMessage() {
        tile(openMainLoggedIn("1111"), 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.scenaryEmpty), ShadowToast.getTextOfLatestToast());
    }
}
