package com.quarara.simplyaandroidcloud;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A scenario that needs a code, from the scenario list: InserimentoCodiceScenariActivity, VerificaCodiceMacro, writeMacro. */
@RunWith(RobolectricTestRunner.class)
public class CodedScenarioTest extends AlarmTestBase {
    /** The code screen of scenario 7 (Ferie), opened from Paolo's scenario list (paid plan, set in the test only). */
    InserimentoCodiceScenariActivity keypad() {
        MainActivity m = login("2468");
        plant().mImpostazioni.isPremium = 1;
        tap(m.findViewById(R.id.GridView_Main), m.getResources().getStringArray(R.array.menuMain)[1]);
        ScenariActivity s = next(m, ScenariActivity.class);
        GridView grid = s.findViewById(R.id.GridView_Scenari);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return next(s, InserimentoCodiceScenariActivity.class);
    }

    static String display(InserimentoCodiceScenariActivity k) {
        return ((TextView) k.findViewById(R.id.InserimentoCodice_display_scenari)).getText().toString();
    }

    /** Anna's code may not run it; Paolo's runs it (15/0F running, 15/00 done) and the list comes back. */
    @Test
    public void allowedCodeRunsTheScenario() {
        InserimentoCodiceScenariActivity k = keypad();
        type(k, "_scenari", "5678");
        assertTrue(Ui.waitFor(() -> display(k).equals(k.getString(R.string.codeErrTast)), 5000));
        type(k, "_scenari", "2468");
        await(k, ScenariActivity.class);
        assertEquals(7, panel().lastScenario);
        assertEquals("Ferie " + k.getString(R.string.exec), ShadowToast.getTextOfLatestToast());
    }

    /** A busy panel refuses the scenario (F5): the code's message, and back to the list. */
    @Test
    public void refusedScenarioIsReported() {
        InserimentoCodiceScenariActivity k = keypad();
        panel().loggedCode = -1; // Paolo's login set it
        type(k, "_scenari", "2468");
        assertTrue(Ui.waitFor(() -> panel().loggedCode == 4, 5000));
        panel().busy = true; // after the code check, before the scenario
        await(k, ScenariActivity.class);
        assertEquals(k.getString(R.string.scenarioNotExec), ShadowToast.getTextOfLatestToast());
        assertEquals(0, panel().lastScenario);
    }
}
