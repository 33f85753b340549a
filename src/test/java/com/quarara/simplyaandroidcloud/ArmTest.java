package com.quarara.simplyaandroidcloud;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Arming: menu entry 1, a code, DisinserimentiActivity (the arming picker), frame 0x2E. */
@RunWith(RobolectricTestRunner.class)
public class ArmTest extends AlarmTestBase {
    @Test
    public void pickedAreaIsArmed() {
        AntifurtoActivity a = antifurto();
        menu(a, 1);
        InserimentoCodiceInsDisActivity k = next(a, InserimentoCodiceInsDisActivity.class);
        type(k, "_ins_dis", "2468");
        DisinserimentiActivity d = await(k, DisinserimentiActivity.class);
        tap(d.findViewById(R.id.GridView_Disinserimenti), "Garage");
        d.findViewById(R.id.Button_DisinserimentoConferma).performClick();
        d.findViewById(R.id.Button_ok_disinserimenti).performClick();
        await(d, MainActivity.class);
        assertTrue(bit(panel().armedAreas, 2));
        assertTrue(armedInApp(2, true));
    }
}
