/*
 * Checks what the main screen shows from the panel state and where its controls lead. Tests set
 * entries in the panel's area, trouble, chime, open-zone and flag arrays and wait for the text
 * rows and the chime dialog; tiles() clicks every grid tile and records the activity each one
 * starts; another test moves lastLogin back across the 15-minute limit between pause and resume.
 * Plants are written through db or storePlant before the main screen opens, and with a second
 * plant stored the plant switch button shows.
 */
package com.quarara.simplyaandroidcloud;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import panelstub.PanelState;
import quarara.app.combipad.USBCombiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen: the panel's status, the grid and the start code. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ScreenTest {

    @Test
    public void statusAlarmAnomalyAndChimeShow() {
        storePlant();
        USBCombiManager.removeId(2); // a two-plant test of this JVM left plant 2 in the static map
        MainActivity m = main("1234");
        PanelState p = panel();
        p.set(p.armedAreas, 1, true);
        p.set(p.troubles, 2, true);
        p.set(p.chimeZones, 2, true);
        p.set(p.openZones, 2, true);
        p.flags[0] |= (byte) 0x80;
        String alarm = "[" + m.getString(R.string.bloccoAllLive) + "]";
        String armed = "[" + m.getString(R.string.areeIns) + "Casa.]", trouble = "[" + m.getString(R.string.warning) + "! ";
        // The alarm, armed-area and trouble texts and the chime dialog are awaited in one
        // condition for up to 5 s; the screen dump is the failure message.
        assertTrue(Ui.screen(m), Ui.waitFor(() -> Ui.screen(m).contains(alarm) && Ui.screen(m).contains(armed)
                && Ui.screen(m).contains(trouble) && ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog chime = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.ChimeF), shadowOf(chime).getTitle().toString());
        // The chime message names zone 2 as "Finestra cucina", the zone set both open and chime
        // above.
        assertEquals(m.getString(R.string.Allarme) + " Finestra cucina!", shadowOf(chime).getMessage().toString());
        assertEquals("one plant: no switch", View.GONE, m.findViewById(R.id.btn_imp_change).getVisibility());

        // Tapping the alarm row must start the alarm code screen with tipo "allarme".
        m.findViewById(R.id.ListaMain_allarmeLL).performClick();
        Intent code = shadowOf(m).getNextStartedActivity();
        assertEquals(InserimentoCodiceAllarmiActivity.class.getName(), code.getComponent().getClassName());
        assertEquals("allarme", code.getStringExtra("tipo"));
    }

    /** A serial the cloud does not know: the relay's status shows in the connection row. */
    @Test
    public void panelNotOnTheCloudIsShown() {
        // The serial stored here must be unknown to the relay, so the connection row shows
        // centraleNotCOnnect and the plant status row stays GONE.
        db(d -> d.insertImpTecn(PLANT, PLANT, "Casa", "127.0.0.1", 0, "ZZ99999999Z", "2970", "", "", 0, 0, "", 0, 0, "", 1, "mario.rossi", "Segreta1"));
        // The manager is initialised by hand because MainActivity is opened directly, without
        // main()'s login.
        quarara.app.combipad.USBCombiManager.initInstance(RuntimeEnvironment.getApplication());
        MainActivity m = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id_imp", PLANT));
        String text = "[" + m.getString(R.string.centraleNotCOnnect) + "]";
        assertTrue(Ui.screen(m), Ui.waitFor(() -> Ui.screen(m).contains(text), 10000));
        assertEquals(View.GONE, m.findViewById(R.id.ListaMain_stato_impiantoLL).getVisibility());
    }

    /** Taps every tile and names the screen each one opens ("-" for none). */
    static String tiles(MainActivity m) {
        GridView g = m.findViewById(R.id.GridView_Main);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            // getView builds a fresh tile per position; performItemClick runs the grid's click
            // handler, and getNextStartedActivity takes the intent it started, or null, which is
            // written as "-".
            View tile = g.getAdapter().getView(i, null, g);
            g.performItemClick(tile, i, 0);
            Intent next = shadowOf(m).getNextStartedActivity();
            // getShortClassName is relative to the package, such as ".AntifurtoActivity", so the
            // dot is removed.
            b.append(next == null ? "-" : next.getComponent().getShortClassName().replace(".", "")).append(' ');
        }
        return b.toString().trim();
    }

    /** Under the free plan the paid tiles lead to the plan screen; a test-side paid plan reaches them. */
    @Test
    public void gridOpensTheScreensBehindThePlanCheck() {
        // A second plant makes btn_imp_change visible, unlike the one-plant test above.
        db(d -> d.insertImpTecn(2, 2, "Ufficio", "127.0.0.1", 0, "MG301234567", "2901", "", "", 0, 0, "", 0, 0, "", 1, "ufficio", "Ufficio2024"));
        MainActivity m = main("1234");
        // Under the free plan tiles 2 to 8 all lead to freeCloudActivity; only the first and the
        // last are not held back.
        assertEquals("AntifurtoActivity freeCloudActivity freeCloudActivity freeCloudActivity freeCloudActivity"
                + " freeCloudActivity freeCloudActivity freeCloudActivity ConfiguraActivity", tiles(m));
        plant().mImpostazioni.isPremium = 1;
        // With isPremium at 1 the same tiles open their screens, except tile 7, which starts
        // nothing.
        assertEquals("AntifurtoActivity ScenariActivity LuceActivity ComandiActivity CarichiActivity AmbientiActivity"
                + " - archivioNotificheActivity ConfiguraActivity", tiles(m));

        View change = m.findViewById(R.id.btn_imp_change);
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        assertEquals(selezionaImpiantoActivity.class.getName(), Ui.next(m));
    }

    /** With the start code on, the main screen sends to the code screen once 15 minutes have passed since the last login. */
    @Test
    public void startCodeIsAskedAfterFifteenMinutes() {
        storePlant();
        // A last login 14 minutes ago is under the 15-minute limit, so setup must start no
        // activity.
        plant().mImpostazioni.lastLogin = System.currentTimeMillis() - 14 * 60 * 1000;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id_imp", PLANT)).setup();
        assertNull(Ui.next(c.get()));
        c.pause();
        // Moving lastLogin back 2 more minutes makes 16 minutes, so resume must start the code
        // screen with tipo "login".
        plant().mImpostazioni.lastLogin -= 2 * 60 * 1000;
        c.resume();
        Intent code = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(InserimentoCodiceInsDisActivity.class.getName(), code.getComponent().getClassName());
        assertEquals("login", code.getStringExtra("tipo"));
        c.pause();
    }
}
