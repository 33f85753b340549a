/*
 * Runs the main screen under the landscape qualifier, where the quick commands, quick scenarios
 * and stay/away appear as ListViews, and checks that tapping each row sends its command to the
 * panel. The test stores a plant, writes one quick command, one quick scenario and the stay
 * program into the database, logs in with code 1234, then taps rows and waits for the panel state,
 * the row text or a toast. The panel's busy flag is set for a single tap and cleared at once, so
 * the scenario and stay steps run against an answering panel.
 */
package com.quarara.simplyaandroidcloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The main screen in landscape: the quick commands and scenarios lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ListeRapideLandTest extends AutomationTest {

    @Test
    public void quickCommandAndQuickScenarioAreSent() {
        // picked on the quick-list screens of the configuration: output 1 and scenario 5; stay is scenario 1
        storePlant();
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // The number passed is a 0-based index, so 0 picks output 1 and 4 picks scenario 5, as the
        // comment above says; the rows are written before the main screen is opened.
        db.insertComandiRapidi(PLANT, 0, "Luce giardino");
        db.insertScenariRapidi(PLANT, 4, "Luci portico");
        db.updateImpProgStay(PLANT, "Notte", 0, 0);
        db.close();
        MainActivity m = openMainLoggedIn("1234");
        ListView commands = m.findViewById(R.id.ListView_ComandiRapidi);
        assertTrue(Ui.screen(m), Ui.waitFor(() -> commands.getChildCount() == 1, 5000));
        quiet();
        row(commands, "Luce giardino").findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi).performClick();
        assertTrue(Ui.screen(m), Ui.waitFor(() -> panel().status()[46] == 1 && Ui.screen(m).contains("[Luce giardino]"), 5000));
        // refused by a busy panel: the row is given back
        panel().flags[2] |= (byte) 0x80;
        quiet();
        row(commands, "Luce giardino").findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi).performClick();
        // The refused tap counts as over once MainActivity.attesa1 is false again and the row
        // shows its name instead of a wait text.
        assertTrue(Ui.screen(m), Ui.waitFor(() -> !MainActivity.attesa1 && Ui.screen(m).contains("[Luce giardino]"), 5000));
        // Clearing the whole flag byte to 0 restores an answering panel for the scenario and stay
        // steps.
        panel().flags[2] = 0;

        quiet();
        View scenario = row(m.findViewById(R.id.ListView_ScenariRapidi), "Luci portico").findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        scenario.performClick();
        // A scenario asks for confirmation first; pressing the positive button of the latest
        // dialog is what sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String exec = "Luci portico " + m.getString(R.string.exec);
        assertTrue(Ui.waitFor(() -> exec.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(3, panel().status()[46]);
        // the list takes the next scenario at once: its confirmation opens
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // A second tap must open a new dialog, which shows the row was not left locked after the
        // first scenario ran.
        scenario.performClick();
        assertNotSame(last, ShadowAlertDialog.getLatestAlertDialog());

        // so does the stay/away list
        quiet();
        // The stay row is found by its localized label, not by the stored program name "Notte".
        View stay = row(m.findViewById(R.id.ListView_StayAway), m.getString(R.string.stay)).findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        stay.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String done = m.getString(R.string.stay) + " " + m.getString(R.string.exec);
        assertTrue(Ui.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 5000));
        last = ShadowAlertDialog.getLatestAlertDialog();
        stay.performClick();
        assertNotSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }
}
