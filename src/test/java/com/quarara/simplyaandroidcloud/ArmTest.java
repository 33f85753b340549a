package com.quarara.simplyaandroidcloud;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Arming: menu entry 1, a code, DisinserimentiActivity (the arming picker), frame 0x2E; quick arming (entry 3). */
@RunWith(RobolectricTestRunner.class)
public class ArmTest extends AlarmTestBase {
    /** Menu entry 1 with Paolo's code (no quick arming) opens the picker. */
    DisinserimentiActivity picker() {
        AntifurtoActivity a = antifurto();
        menu(a, 1);
        InserimentoCodiceInsDisActivity k = next(a, InserimentoCodiceInsDisActivity.class);
        type(k, "_ins_dis", "2468");
        return await(k, DisinserimentiActivity.class);
    }

    static void armGarage(DisinserimentiActivity d) {
        tap(d.findViewById(R.id.GridView_Disinserimenti), "Garage");
        d.findViewById(R.id.Button_DisinserimentoConferma).performClick();
        d.findViewById(R.id.Button_ok_disinserimenti).performClick();
    }

    int lastEvent() {
        byte[] e = panel().events.get(panel().events.size() - 1);
        return e[5] & 0x0F;
    }

    @Test
    public void pickedAreaIsArmedStaying() {
        DisinserimentiActivity d = picker();
        d.findViewById(R.id.CheckBox_ForzaZoneRests).performClick();
        armGarage(d);
        await(d, MainActivity.class);
        assertTrue(bit(panel().armedAreas, 2));
        assertFalse(bit(panel().armedAreas, 1));
        assertEquals(8, lastEvent()); // armed staying
        assertTrue(armedInApp(2, true));
    }

    /** An open zone stops the arming (0x1C); the code may force it, and OK arms with the forced flag. */
    @Test
    public void openZoneOffersForcedArming() {
        set(panel().openZones, 5, true);
        DisinserimentiActivity d = picker();
        armGarage(d);
        Dialog f = dialogWith(R.id.DialogForzaZona_button_ok);
        assertTrue(text(f, R.id.DialogForzaZona_riga3), text(f, R.id.DialogForzaZona_riga3).contains("5 - Basculante"));
        assertFalse(bit(panel().armedAreas, 2));
        f.findViewById(R.id.DialogForzaZona_button_ok).performClick();
        await(d, MainActivity.class);
        assertTrue(bit(panel().armedAreas, 2));
        assertEquals(7, lastEvent()); // forced arming
    }

    /** Anna's code arms at once from the keypad; it may not force, so an open zone ends in the failure dialog. */
    @Test
    public void openZoneWithoutForcingLeavesAreasDisarmed() {
        set(panel().openZones, 5, true);
        AntifurtoActivity a = antifurto();
        menu(a, 1);
        InserimentoCodiceInsDisActivity k = next(a, InserimentoCodiceInsDisActivity.class);
        type(k, "_ins_dis", "5678");
        Dialog f = dialogWith(R.id.DialogMancIns_button_ok);
        assertTrue(text(f, R.id.DialogMancIns_riga3), text(f, R.id.DialogMancIns_riga3).contains("5 - Basculante"));
        f.findViewById(R.id.DialogMancIns_button_ok).performClick();
        next(k, MainActivity.class);
        assertEquals(0, panel().armedAreas[0]);
    }

    /** Entry 3: every area of the quick-arming list, no code (code number 0). */
    @Test
    public void quickArmingArmsAllAreas() {
        AntifurtoActivity a = antifurto();
        menu(a, 3);
        DisinserimentiActivity d = next(a, DisinserimentiActivity.class);
        d.findViewById(R.id.Button_DisinserimentoTotale).performClick();
        Ui.waitFor(() -> d.findViewById(R.id.LinearLayout_sub_dialog_disinserimenti).isShown(), 2000);
        d.findViewById(R.id.Button_ok_disinserimenti).performClick();
        await(d, MainActivity.class);
        assertEquals(0x0F, panel().armedAreas[0]);
        assertEquals(0, panel().events.get(0)[7]); // no code
    }

    /** A busy panel (F5) and a silent one (30 s) both end in the failure dialog with nothing armed. */
    @Test
    public void refusalAndTimeoutShowTheFailure() {
        DisinserimentiActivity d = picker();
        panel().busy = true;
        armGarage(d);
        Dialog f = dialogWith(R.id.DialogMancIns_button_ok);
        assertEquals(d.getString(R.string.CentraleWait), text(f, R.id.DialogMancIns_riga3));
        f.dismiss();
        panel().busy = false;
        panel().silent = true;
        d.findViewById(R.id.Button_ok_disinserimenti).performClick();
        Ui.waitFor(() -> false, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        f = dialogWith(R.id.DialogMancIns_button_ok);
        assertEquals(d.getString(R.string.CentraleWait), text(f, R.id.DialogMancIns_riga3));
        assertEquals(0, panel().armedAreas[0]);
    }
}
