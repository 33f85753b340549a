package com.quarara.simplyaandroidcloud;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Alarm or exit delay under way: the main screen's banner opens InserimentoCodiceAllarmiActivity; a code stops it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmUnderWayTest extends AlarmTestBase {
    /** Area 1 armed and in alarm from zone 1. */
    void alarm() {
        set(panel().armedAreas, 1, true);
        set(panel().alarmZones, 1, true);
        panel().flags[0] |= 0x80;
    }

    /** Waits for the banner with this text, taps it and opens the code screen. */
    InserimentoCodiceAllarmiActivity banner(String text) {
        MainActivity m = login();
        TextView banner = m.findViewById(R.id.allarme);
        assertTrue(Ui.screen(m), Ui.waitFor(() -> banner.isShown() && banner.getText().toString().startsWith(text), 5000));
        m.findViewById(R.id.ListaMain_allarmeLL).performClick();
        return next(m, InserimentoCodiceAllarmiActivity.class);
    }

    static String display(InserimentoCodiceAllarmiActivity k) {
        return ((TextView) k.findViewById(R.id.InserimentoCodice_display_allarmi)).getText().toString();
    }

    static Dialog choice(InserimentoCodiceAllarmiActivity k, String code) {
        type(k, "_allarmi", code);
        return dialogWith(R.id.Lista_tot);
    }

    /** Wrong code, then the block entry (0x31 op 8): a busy panel refuses it, then the alarm stops with the area still armed. */
    @Test
    public void blockStopsTheAlarm() {
        alarm();
        InserimentoCodiceAllarmiActivity k = banner(str(R.string.bloccoAllLive));
        type(k, "_allarmi", "0000");
        assertTrue(Ui.waitFor(() -> display(k).equals(k.getString(R.string.codeErrTast)), 5000));
        Dialog d = choice(k, "2468");
        assertEquals(View.VISIBLE, d.findViewById(R.id.Lista_bloc).getVisibility());
        panel().busy = true;
        d.findViewById(R.id.Lista_bloc).performClick();
        assertTrue(Ui.waitFor(() -> display(k).equals(k.getString(R.string.netErrorBusy)), 5000));
        panel().busy = false;
        choice(k, "2468").findViewById(R.id.Lista_bloc).performClick();
        await(k, MainActivity.class);
        assertEquals(0, panel().flags[0] & 0x80);
        assertEquals(0, panel().alarmZones[0]);
        assertEquals(1, panel().armedAreas[0]);
    }

    /** The total entry disarms the code's areas (0x2E with the alarm flag) and so ends the alarm. */
    @Test
    public void totalDisarmsTheCodesAreas() {
        alarm();
        set(panel().armedAreas, 2, true);
        InserimentoCodiceAllarmiActivity k = banner(str(R.string.bloccoAllLive));
        choice(k, "5678").findViewById(R.id.Lista_tot).performClick();
        await(k, MainActivity.class);
        assertEquals(0, panel().armedAreas[0]);
        assertEquals(0, panel().flags[0] & 0x80);
    }

    /** Exit delay after an arming: the banner counts down; a code of the area disarms it. */
    @Test
    public void codeStopsTheExitDelay() {
        set(panel().armedAreas, 1, true);
        panel().exitDelayEnd = System.currentTimeMillis() + 30000;
        panel().flags[0] |= 0x02;
        InserimentoCodiceAllarmiActivity k = banner(str(R.string.postAllarme).toUpperCase() + ": ");
        TextView left = k.findViewById(R.id.TextView_tempoDiRitardo_allarmi);
        assertTrue(Ui.screen(k), Ui.waitFor(() -> left.isShown() && left.getText().toString().matches(".*: [12]?[0-9] .*"), 5000));
        type(k, "_allarmi", "5678");
        await(k, MainActivity.class);
        assertEquals(0, panel().armedAreas[0]);
        assertEquals(0, panel().flags[0] & 0x02);
    }
}
