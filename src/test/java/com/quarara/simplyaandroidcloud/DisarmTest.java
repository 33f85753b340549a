/*
 * Arms areas 1 and 2 on the panel, opens disarming from menu entry 2 and types codes on its
 * keypad. A refused code must bring up the codeErrTast message, while an accepted code opens the
 * area picker. Picking Casa and confirming is first refused while the panel is busy, shown in a
 * CentraleWait dialog. It then succeeds once the panel is free, clearing only area 1 on the panel
 * and in the app.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Disarming: menu entry 2, a code, InserimentiActivity (the disarming picker), frame 0x2E with bits cleared. */
@RunWith(RobolectricTestRunner.class)
public class DisarmTest extends AlarmTestBase {
    /** A master code (level 1) and a wrong code are refused on this keypad; Paolo's opens the picker. */
    @Test
    public void pickedArmedAreaIsDisarmed() {
        set(panel().armedAreas, 1, true);
        set(panel().armedAreas, 2, true);
        AntifurtoActivity a = antifurto();
        menu(a, 2);
        InserimentoCodiceInsDisActivity k = next(a, InserimentoCodiceInsDisActivity.class);
        TextView display = k.findViewById(R.id.InserimentoCodice_display_ins_dis);
        for (String wrong : new String[]{"1234", "0000"}) {
            type(k, "_ins_dis", wrong);
            assertTrue(wrong, Ui.waitFor(() -> display.getText().toString().equals(k.getString(R.string.codeErrTast)), 5000));
            // The display is emptied after each refusal so that the next wait cannot pass on the
            // old message.
            display.setText("");
        }
        type(k, "_ins_dis", "2468");
        InserimentiActivity d = await(k, InserimentiActivity.class);
        tap(d.findViewById(R.id.GridView_Inserimenti), "Casa");
        d.findViewById(R.id.Button_ConfermaInserimento).performClick();
        // Busy is set after the pick is confirmed but before OK, so the refusal comes from the
        // disarm frame itself.
        panel().busy = true;
        d.findViewById(R.id.Button_ok_inserimenti).performClick();
        Dialog f = dialogWith(R.id.DialogMancIns_button_ok);
        assertEquals(d.getString(R.string.CentraleWait), text(f, R.id.DialogMancIns_riga3));
        f.dismiss();
        panel().busy = false;
        // The same OK is tapped again with the panel free; success returns to MainActivity and
        // leaves area 2 armed.
        d.findViewById(R.id.Button_ok_inserimenti).performClick();
        await(d, MainActivity.class);
        assertFalse(bit(panel().armedAreas, 1));
        assertTrue(bit(panel().armedAreas, 2));
        assertTrue(armedInApp(1, false));
    }
}
