/*
 * Drives the loads screen from main tile 4. Switching a load on must raise the shown power past
 * the figure beside it and animate the warning text. The options menu then leads to the total and
 * partial energy screens with their resets, the plot and a load's week view. The second test makes
 * the panel stub refuse the command, expecting the busy toast and the load's title back. quiet
 * runs before each command so its answer is not mixed with the app's status poll.
 */
package com.quarara.simplyaandroidcloud;

import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarichiTest extends AutomationTest {

    @Test
    public void loadOnOverloadsTotalsResetPlotAndWeek() {
        CarichiActivity c = tile(openMainLoggedIn("1234"), 4);
        assertTrue(Ui.screen(c), shows(c, "[ 0.0 KW / 1.5 KW ]"));
        assertTrue(Ui.screen(c), shows(c, "Lavatrice"));
        quiet();
        row(c.findViewById(R.id.GridView_Comandi), "Lavatrice").findViewById(R.id.ItemTextView_Lista_comandi_stato).performClick();
        // Lavatrice's 2.0 exceeds the 1.5 beside it, which is when the animation checked next must
        // start.
        assertTrue(Ui.screen(c), shows(c, "[ 2.0 KW / 1.5 KW ]"));
        assertTrue(Ui.waitFor(() -> ((TextView) c.findViewById(R.id.textView4)).getAnimation() != null, 5000));
        assertEquals(7, panel().actuators[1]);

        c.findViewById(R.id.button).performClick();
        CarichiActivityOpt o = open(c);
        shadowOf((ListView) o.findViewById(R.id.menucarichilist)).performItemClick(0);
        CarichiActivityLoad l = open(o);
        assertEquals(1, ((GridView) l.findViewById(R.id.GridView_Comandi)).getAdapter().getCount());
        // The shown total is the stub's figure divided by 1000, so 2500 reads as 2.5.
        assertTrue(Ui.screen(l), shows(l, "[ " + panel().loadTotal[0] / 1000f + " KWh ]"));
        quiet();
        l.findViewById(R.id.button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset is checked on both sides: the stub's total back to 0 and the app's load-time
        // total set.
        assertTrue(Ui.waitFor(() -> panel().loadTotal[0] == 0 && plant().datiImpianto.carichiLoadTimeTot[0] != 0, 5000));

        l.findViewById(R.id.button3).performClick();
        CarichiActivityLoadPlot p = open(l);
        assertTrue(Ui.screen(p), shows(p, "Lavatrice"));

        // back to the menu, the partial figure and its reset, then the week of the load
        p.onBackPressed();
        // Each back press starts the previous screen, which open builds anew rather than resuming,
        // hence a fresh variable for each return.
        CarichiActivityLoad l0 = open(p);
        l0.onBackPressed();
        CarichiActivityOpt o2 = open(l0);
        shadowOf((ListView) o2.findViewById(R.id.menucarichilist)).performItemClick(1);
        CarichiActivityLoad l1 = open(o2);
        assertTrue(Ui.screen(l1), shows(l1, "[ " + panel().loadPartial[0] / 1000f + " KWh ]"));
        quiet();
        row(l1.findViewById(R.id.GridView_Comandi), "Lavatrice").findViewById(R.id.ItemTextView_Lista_comandi_stato).performClick();
        // After the partial reset the value is replaced by "[ ... ]".
        assertTrue(Ui.screen(l1), shows(l1, "[ ... ]"));
        l1.onBackPressed();
        CarichiActivityOpt o3 = open(l1);
        // Menu item 4 opens the same load screen, where a row tap opens the week view instead of
        // resetting.
        shadowOf((ListView) o3.findViewById(R.id.menucarichilist)).performItemClick(4);
        CarichiActivityLoad l4 = open(o3);
        row(l4.findViewById(R.id.GridView_Comandi), "Lavatrice").findViewById(R.id.ItemTextView_Lista_comandi_stato).performClick();
        CarichiActivityLoadWeek w = open(l4);
        assertTrue(Ui.screen(w), shows(w, w.getString(R.string.loadCaricoWeek) + ": Lavatrice")
                && shows(w, w.getResources().getStringArray(R.array.giorniWeek)[6]));
    }

    /** A busy panel refuses a load's command: its row shows the load's name again. */
    @Test
    public void refusedLoadCommandGivesTheTitleBack() {
        CarichiActivity c = tile(openMainLoggedIn("1234"), 4);
        assertTrue(Ui.screen(c), shows(c, "Lavatrice"));
        quiet();
        // Setting the top bit of flags[2] in the stub makes it refuse the next command, as the
        // toast checked below shows.
        panel().flags[2] |= (byte) 0x80;
        row(c.findViewById(R.id.GridView_Comandi), "Lavatrice").findViewById(R.id.ItemTextView_Lista_comandi_stato).performClick();
        assertTrue(Ui.waitFor(() -> c.getString(R.string.commNotExecF5Multi).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(Ui.screen(c), Ui.screen(c).contains("Lavatrice"));
    }
}
