/*
 * Logs in, opens main tile 5 and works the rooms list by row text through AutomationTest's tile,
 * row and open helpers. One test checks which rooms show, confirms a thermostat set point from the
 * room dialog, then opens a room's lights and goes back. The other checks that a slid but
 * cancelled set point is not sent by a later untouched confirm.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AmbientiTest extends AutomationTest {

    @Test
    public void roomsSetTheThermostatAndOpenTheirLights() {
        AmbientiActivity a = tile(openMainLoggedIn("1234"), 5);
        String s = Ui.screen(a);
        assertTrue(s, s.contains("[Soggiorno]") && s.contains("[Camera] [20.5 °C]"));
        assertFalse(s, s.contains("Garage"));
        ListView lv = a.findViewById(R.id.ListView_Ambienti);
        row(lv, "Camera").findViewById(R.id.ItemLinearLayout_clima_ambienti).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.SeekBar_Dialog_termostato)).setProgress(34);
        d.findViewById(R.id.DialogTermostato_button_conferma).performClick();
        // Slider position 34 must reach thermostat 1 as 44 in both the panel's set point and the
        // app's own thermostat data, so a send the app did not also record fails.
        assertTrue(Ui.waitFor(() -> panel().setPoint[1] == 44 && plant().datiImpianto.termostati[1].TemperaturaDaRegolare == 44, 5000));

        row(lv, "Soggiorno").findViewById(R.id.ItemLinearLayout_luci_ambienti).performClick();
        LuceActivity l = open(a);
        s = Ui.screen(l);
        assertTrue(s, s.contains("Luce portico") && s.contains("Lampada sala") && !s.contains("Luce giardino"));
        l.onBackPressed();
        assertEquals(AmbientiActivity.class.getName(), Ui.next(l));
    }

    /** A set point slid to and then closed without confirming is not sent when the dialog is confirmed untouched later. */
    @Test
    public void anUnconfirmedSetPointIsNotSentLater() {
        AmbientiActivity a = tile(openMainLoggedIn("1234"), 5);
        ListView lv = a.findViewById(R.id.ListView_Ambienti);
        row(lv, "Camera").findViewById(R.id.ItemLinearLayout_clima_ambienti).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.SeekBar_Dialog_termostato)).setProgress(34);
        // cancel closes the dialog without pressing confirm, so the slid 34 is never confirmed.
        d.cancel();
        row(lv, "Camera").findViewById(R.id.ItemLinearLayout_clima_ambienti).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.DialogTermostato_button_conferma).performClick();
        // This wait is expected to time out; it only gives a wrongly sent value time to arrive
        // before the set point is checked to still read 40.
        Ui.waitFor(() -> panel().setPoint[1] != 40, 2000);
        assertEquals(40, panel().setPoint[1]);
    }
}
