/*
 * Drives zone bypassing from alarm menu entry 8. A wrong code must leave the keypad's error text,
 * and the right one opens the zone list. Tapping a row's state button must bypass that zone on the
 * panel stub and in the app's zone state. The filter popup must narrow the list to the bypassed
 * zone, and with the panel busy a second tap must be refused, leaving row, title and bypass bit
 * unchanged. rows and toggle read and press rows by zone number, not position.
 */
package com.quarara.simplyaandroidcloud;

import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaEscludiZonaAdapter;
import com.quarara.simplyaandroidcloud.item.ItemFunzioneChime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exclude / include zones: entry 8, the bypass code (0x25 -> 0x16), EscludiZoneActivity and its row buttons (0x26). */
@RunWith(RobolectricTestRunner.class)
public class BypassTest extends AlarmTestBase {
    /** Zone number:state (1 included, 0 excluded) of the listed zones. */
    static String rows(List<?> list) {
        StringBuilder b = new StringBuilder();
        for (Object o : list)
            b.append(((ItemFunzioneChime) o).getIndice()).append(':').append(((ItemFunzioneChime) o).getStato()).append(' ');
        // With nine included zones this gives "1:1 2:1 ... 9:1"; trim drops the final separator.
        return b.toString().trim();
    }

    /** Taps the state button of the row of this zone. */
    static void toggle(GridView grid, List<?> list, int zone) {
        for (int i = 0; i < list.size(); i++)
            if (((ItemFunzioneChime) list.get(i)).getIndice() == zone) {
                // The row view is built afresh from the adapter, so the click goes to that row's
                // state button whether or not the grid has laid it out.
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.ItemTextView_Lista_comandi_stato).performClick();
                return;
            }
        throw new AssertionError("no zone " + zone);
    }

    /** Wrong code, then the zones of Paolo's areas; a row is excluded, the filter shows it, and a busy panel refuses to include it again. */
    @Test
    public void zoneIsExcludedAndListedByTheFilter() {
        AntifurtoActivity a = antifurto();
        menu(a, 8);
        InserimentoCodiceEsclZoneActivity k = next(a, InserimentoCodiceEsclZoneActivity.class);
        TextView display = k.findViewById(R.id.InserimentoCodice_display_escl_zone);
        type(k, "_escl_zone", "0000");
        assertTrue(Ui.waitFor(() -> display.getText().toString().equals(k.getString(R.string.codeErrTast)), 5000));
        type(k, "_escl_zone", "2468");
        EscludiZoneActivity e = await(k, EscludiZoneActivity.class);
        GridView grid = e.findViewById(R.id.GridView_EscludiZone);
        assertEquals("1:1 2:1 3:1 4:1 5:1 6:1 7:1 8:1 9:1", rows(e.list));
        toggle(grid, e.list, 1);
        assertTrue(rows(e.list), Ui.waitFor(() -> rows(e.list).startsWith("1:0 ") && bit(panel().bypassedZones, 1), 5000));
        assertTrue(Ui.waitFor(() -> !plant().datiImpianto.ZonaInclusa(1), 5000)); // 0x0F

        e.findViewById(R.id.Button_tipologia_area_stato_zone).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Popup item 3 must carry the title of menuStatoZn entry 4; picking it must leave only
        // zone 1 listed, excluded.
        assertEquals(e.getResources().getStringArray(R.array.menuStatoZn)[4], p.getMenu().getItem(3).getTitle());
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(3));
        assertEquals("1:0", rows(e.list));

        // Waits until the earlier command's sender is gone or idle, so the busy flag set next
        // applies to the new tap alone.
        Ui.waitFor(() -> ListaEscludiZonaAdapter.timersendcomm == null || !ListaEscludiZonaAdapter.timersendcomm.commandRun, 5000);
        panel().busy = true;
        toggle(grid, e.list, 1);
        // The refused command counts as handled once posizione is back to -1.
        assertTrue(Ui.waitFor(() -> EscludiZoneActivity.posizione == -1, 5000));
        assertEquals("1:0", rows(e.list));
        assertEquals("Porta ingresso", ((ItemFunzioneChime) e.list.get(0)).getTitolo());
        assertTrue(bit(panel().bypassedZones, 1));
    }
}
