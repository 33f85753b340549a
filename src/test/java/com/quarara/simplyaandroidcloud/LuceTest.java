/*
 * Checks the lights screen opened from main tile 2: a tap on an on/off light and the release of a
 * dimmer's seek bar each send a command, and after setCodeOutputs a tap leaves the row as it was.
 * Results are read both on screen, from the row text with the ON or OFF label, and in the panel
 * and plant state.
 */
package com.quarara.simplyaandroidcloud;

import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.Test;
import com.quarara.simplyaandroidcloud.adapter.ListaLuceAdapter;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuceTest extends AutomationTest {

    @Test
    public void tapTogglesALightAndTheDimmerSendsItsLevel() {
        LuceActivity l = tile(openMainLoggedIn("1234"), 2);
        GridView g = l.findViewById(R.id.GridView_Luci);
        assertTrue(Ui.screen(l), shows(l, "Luce giardino\n(" + l.getString(R.string.OFF) + ")"));
        row(g, "Luce giardino").findViewById(R.id.ItemLinearLayout_ListaComandi).performClick();
        assertTrue(Ui.screen(l), shows(l, "Luce giardino\n(" + l.getString(R.string.ON) + ")"));
        assertTrue(Ui.waitFor(() -> plant().datiImpianto.StatoUscite[0] == 1, 5000));
        assertEquals(1, panel().status()[46]);

        quiet();
        // The dimmer row keeps its shutter layout hidden.
        assertEquals(View.GONE, row(g, "Lampada sala").findViewById(R.id.ItemLinearLayout_Tapparelle).getVisibility());
        SeekBar sb = row(g, "Lampada sala").findViewById(R.id.seekBar_Lista_comandi);
        // Setting progress to the maximum and then calling onStopTrackingTouch by hand reproduces
        // a drag released at the end; the test expects level 7 in actuators[0].
        sb.setProgress(sb.getMax()); // dragged to the end: full level
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        assertTrue(Ui.waitFor(() -> panel().actuators[0] == 7, 5000));
        assertTrue(Ui.screen(l), shows(l, "Lampada sala\n(" + l.getString(R.string.ON) + ")"));
        // the level comes back in the actuators' status frame (0x09)
        assertTrue(Ui.waitFor(() -> plant().datiImpianto.StatoComandiAttuatori[0] == 7, 5000));
    }

    @Test
    public void refusedCommandRestoresTheRow() {
        LuceActivity l = tile(openMainLoggedIn("1234"), 2);
        // After setCodeOutputs(1, 2, 3, 4) the tap is expected to end with commandRun false, the
        // row back at OFF and status()[46] still 0.
        panel().setCodeOutputs(1, 2, 3, 4);
        row(l.findViewById(R.id.GridView_Luci), "Luce giardino").findViewById(R.id.ItemLinearLayout_ListaComandi).performClick();
        assertTrue(Ui.screen(l), Ui.waitFor(() -> ListaLuceAdapter.timersendcomm != null && !ListaLuceAdapter.timersendcomm.commandRun, 5000));
        assertTrue(Ui.screen(l), shows(l, "Luce giardino\n(" + l.getString(R.string.OFF) + ")"));
        assertEquals(0, panel().status()[46]);
    }
}
