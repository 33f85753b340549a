/*
 * Tests the quick lists of the main screen in the default layout, where each list is a
 * LinearLayout of row views. Each test writes its rows into the database with db, logs in with
 * main, taps a row through tap and checks the panel's outputs or armed areas, MainActivity's wait
 * flags, the row text and toasts. Refusals are made by setting bit 0x80 of flags[2], silence by
 * panel().silent, after which the main looper is advanced 31 s to get past the 30 s wait.
 */
package com.quarara.simplyaandroidcloud;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen: quick commands, quick scenarios and stay/away against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class MainCommandsTest extends ScreenTest {

    /** Taps row i of a quick list once it shows n rows. */
    static TextView tap(MainActivity m, int list, int n, int i) {
        LinearLayout rows = m.findViewById(list);
        // The wait covers rows still being added; the row's text view is returned so callers can
        // read it after the click, for example PleaseWait2 while the command runs.
        assertTrue(Ui.screen(m), Ui.waitFor(() -> rows.getChildCount() == n, 5000));
        View row = rows.getChildAt(i);
        row.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi).performClick();
        return row.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
    }

    @Test
    public void quickCommandSwitchesTheOutput() {
        db(d -> d.insertComandiRapidi(PLANT, 0, "Luce giardino"));
        MainActivity m = main("1234");
        TextView t = tap(m, R.id.LinearLayout_ComandiRapidi, 1, 0);
        assertEquals(m.getString(R.string.PleaseWait2), t.getText().toString());
        // The command is done when output 0 is on and attesa1 is cleared; the row then shows its
        // name again.
        assertTrue(Ui.waitFor(() -> panel().outputsOn[0] == 1 && !MainActivity.attesa1, 5000));
        assertTrue(Ui.screen(m), Ui.screen(m).contains("[Luce giardino]"));
    }

    /** A busy panel (local programming) refuses the command; with no answer in 30 s the row is given back. */
    @Test
    public void quickCommandRefusedOrUnansweredLeavesTheOutput() {
        db(d -> d.insertComandiRapidi(PLANT, 2, "Irrigazione"));
        MainActivity m = main("1234");
        panel().flags[2] |= (byte) 0x80;
        tap(m, R.id.LinearLayout_ComandiRapidi, 1, 0);
        // Both the row's wait and the send timer must end, and output 0 must stay off.
        assertTrue(Ui.waitFor(() -> !MainActivity.attesa1 && !MainActivity.timersendcomm.commandRun, 5000));
        assertEquals(0, panel().outputsOn[0]);
        assertTrue(Ui.screen(m), Ui.waitFor(() -> Ui.screen(m).contains("[Irrigazione]"), 2000));

        panel().flags[2] = 0;
        panel().silent = true; // no answer at all
        tap(m, R.id.LinearLayout_ComandiRapidi, 1, 0);
        // idleFor runs the main looper's tasks due in the next 31 s, just past the 30 s wait, so
        // the timeout fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(!MainActivity.attesa1 && !MainActivity.timersendcomm.commandRun);
        assertTrue(Ui.screen(m), Ui.screen(m).contains("[Irrigazione]"));
    }

    @Test
    public void quickScenarioRunsAfterConfirm() {
        db(d -> d.insertScenariRapidi(PLANT, 0, "Notte"));
        MainActivity m = main("1234");
        tap(m, R.id.LinearLayout_ScenariRapidi, 1, 0);
        confirm();
        assertTrue(toast("Notte " + m.getString(R.string.exec)));
        assertEquals(1, panel().armedAreas[0]);
    }

    /** Stay and away from the plant's settings; away sends the same whole frame as stay. */
    @Test
    public void stayAndAwayRunTheirScenarios() {
        storePlant();
        db(d -> {
            d.updateImpProgStay(PLANT, "Notte", 0, 0);
            d.updateImpProgAway(PLANT, "Esco di casa", 0, 1);
        });
        MainActivity m = main("1234");
        // Stay and away make two rows, away being index 1, and its text is the localized away
        // label rather than the stored name.
        TextView away = tap(m, R.id.LinearLayout_StayAway, 2, 1);
        assertEquals(m.getString(R.string.away), away.getText().toString());
        confirm();
        assertTrue(toast(m.getString(R.string.away) + " " + m.getString(R.string.exec)));
        assertEquals(0x0F, panel().armedAreas[0]);
    }

    @Test
    public void codedScenarioAsksForTheCode() {
        db(d -> d.insertScenariRapidi(PLANT, 2, "Rientro"));
        MainActivity m = main("1234");
        tap(m, R.id.LinearLayout_ScenariRapidi, 1, 0);
        // A scenario stored with index 2 opens the code screen instead of a confirmation and
        // passes 2 as idScenario.
        assertEquals(InserimentoCodiceScenariActivity.class.getName(), Ui.next(m));
        assertEquals(2, shadowOf(m).getNextStartedActivity().getIntExtra("idScenario", -1));
    }

    @Test
    public void scenarioRefusedOrUnansweredIsReported() {
        db(d -> d.insertScenariRapidi(PLANT, 0, "Notte"));
        MainActivity m = main("1234");
        panel().flags[2] |= (byte) 0x80;
        tap(m, R.id.LinearLayout_ScenariRapidi, 1, 0);
        confirm();
        assertTrue(toast(m.getString(R.string.scenarioNotExec)));
        assertTrue("the refusal ends the scenario's wait", !MainActivity.attesa10);
        assertEquals(0, panel().armedAreas[0]);

        // Toasts are reset so the second check reads only the toast of the unanswered scenario.
        ShadowToast.reset();
        panel().flags[2] = 0;
        panel().silent = true; // no answer at all
        // Waits up to 2 s for the refused command's timer to stop before the next tap; the result
        // is not asserted.
        Ui.waitFor(() -> !MainActivity.timersendcomm.commandRun, 2000);
        tap(m, R.id.LinearLayout_ScenariRapidi, 1, 0);
        confirm();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(m.getString(R.string.scenarioNotExec), ShadowToast.getTextOfLatestToast());
    }
}
