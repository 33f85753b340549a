/*
 * Drives the chime screen from alarm menu entry 9 under both plans. On the paid plan all nine zone
 * rows start at state 0 and the row view hides its slider and shutter block. Toggling zone 3 must
 * then set that row's state and the panel's chime bit for zone 3. On the free plan menu entries 9
 * and 5 each lead to the plan notice.
 */
package com.quarara.simplyaandroidcloud;

import android.view.View;
import android.widget.GridView;

import com.quarara.simplyaandroidcloud.item.ItemFunzioneChime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Chime (entry 9, paid plan): [04 23 23 00], FunzioneChimeActivity lists the zones, a row's state sends 0x24. */
@RunWith(RobolectricTestRunner.class)
public class ChimeTest extends AlarmTestBase {
    @Test
    public void zoneChimeIsSwitchedOn() {
        AntifurtoActivity a = antifurto();
        plant().mImpostazioni.isPremium = 1; // paid plan, in the test only
        menu(a, 9);
        FunzioneChimeActivity c = await(a, FunzioneChimeActivity.class);
        assertEquals("1:0 2:0 3:0 4:0 5:0 6:0 7:0 8:0 9:0", BypassTest.rows(c.list));
        GridView grid = c.findViewById(R.id.GridView_FunzioneChime);
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.GONE, row.findViewById(R.id.seekBar_Lista_comandi).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ItemLinearLayout_Tapparelle).getVisibility());
        // Zone 3 is the third row, so the wait below reads its item at list index 2 and passes
        // once that state reads 1, within 5 s.
        BypassTest.toggle(grid, c.list, 3);
        assertTrue(BypassTest.rows(c.list), Ui.waitFor(() -> ((ItemFunzioneChime) c.list.get(2)).getStato() == 1, 5000));
        assertTrue(bit(panel().chimeZones, 3));
        assertTrue(Ui.waitFor(() -> FunzioneChimeActivity.posizione == -1, 5000));
    }

    /** On the free plan the chime and the event log lead to the plan's notice. */
    @Test
    public void freePlanShowsTheNotice() {
        AntifurtoActivity a = antifurto();
        menu(a, 9);
        next(a, freeCloudActivity.class);
        // A new AntifurtoActivity is built so that menu 5 is opened from a fresh screen, not from
        // the one that already launched the notice.
        a = Robolectric.buildActivity(AntifurtoActivity.class).setup().get();
        menu(a, 5);
        next(a, freeCloudActivity.class);
    }
}
