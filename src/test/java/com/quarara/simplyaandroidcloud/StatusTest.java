/*
 * Checks that the alarm area and zone status screens match the simulated panel and follow its
 * later changes. Each test sets panel bits through the base class, opens the alarm screen, taps a
 * menu entry and builds the screen that tap started. Later changes are polled with Ui.waitFor,
 * which runs the main looper and the started services until the list matches or five seconds pass.
 */
package com.quarara.simplyaandroidcloud;

import android.graphics.Color;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.quarara.simplyaandroidcloud.item.ItemInsDis;
import com.quarara.simplyaandroidcloud.item.ItemStatoZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area status (StatoAreeActivity, entry 0) and zone status (StatoZoneActivity, entry 7), refreshed by the status frames. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest extends AlarmTestBase {
    /**
     * Joins the trimmed labels of the armed areas in list order with single spaces; an empty list
     * or no armed area gives "".
     */
    static String armed(List<?> areas) {
        StringBuilder b = new StringBuilder();
        for (Object o : areas)
            if (((ItemInsDis) o).isStato())
                b.append(((ItemInsDis) o).getLabel().trim()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void areaStatusFollowsThePanel() {
        set(panel().armedAreas, 2, true);
        AntifurtoActivity a = antifurto();
        menu(a, 0);
        StatoAreeActivity s = next(a, StatoAreeActivity.class);
        // Four areas are listed, and only index 2 was set before opening, which shows as "Garage".
        assertEquals(4, s.list.size());
        assertEquals("Garage", armed(s.list));
        set(panel().armedAreas, 3, true);
        // Setting index 3 must add a second label after the first; on failure the message is the
        // armed text at that moment.
        assertTrue(armed(s.list), Ui.waitFor(() -> armed(s.list).equals("Garage Giardino"), 5000));
    }

    /** Area 8 has no name on the panel: its default label carries its own number. */
    @Test
    public void defaultAreaLabelHasItsNumber() {
        MainActivity m = login();
        assertEquals(m.getString(R.string.lblArea) + " 8", plant().datiprog.LabelAree[7]);
    }

    /** Zone number -> colour of the listed zones. */
    static String zones(StatoZoneActivity s) {
        List<String> l = new ArrayList<>();
        // Each zone becomes its index plus a colour letter: R red, G gray, Y yellow, nothing for
        // green and ? for any other colour, so a red zone 2 gives "2R".
        for (ItemStatoZone z : s.list)
            l.add(z.getIndice() + (z.getColore() == Color.RED ? "R" : z.getColore() == Color.GRAY ? "G"
                    : z.getColore() == Color.YELLOW ? "Y" : z.getColore() == Color.GREEN ? "" : "?"));
        return String.join(" ", l);
    }

    /** Grey excluded, yellow tamper, red open, green normal; the filter keeps one kind, and 0x08 refreshes it. */
    @Test
    public void zoneStatusColoursFilterAndRefresh() {
        set(panel().openZones, 2, true);
        set(panel().bypassedZones, 3, true);
        set(panel().troubles, 722 + 4, true); // tamper of zone 4
        AntifurtoActivity a = antifurto();
        menu(a, 7);
        StatoZoneActivity s = next(a, StatoZoneActivity.class);
        // Zone 2 is open so red, 3 bypassed so grey, 4 in tamper so yellow, and the rest green.
        assertTrue(zones(s), Ui.waitFor(() -> zones(s).equals("1 2R 3G 4Y 5 6 7 8 9"), 5000));
        s.findViewById(R.id.Button_tipologia_area_stato_zone).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem alarm = p.getMenu().getItem(2);
        assertEquals(s.getResources().getStringArray(R.array.menuStatoZn)[2], alarm.getTitle());
        // Calls the popup's listener directly with the third entry, whose title was matched to the
        // third menuStatoZn string; after it only the red zone 2 is listed.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(alarm);
        assertEquals("2R", zones(s));
        set(panel().openZones, 2, false);
        set(panel().openZones, 1, true);
        // The chosen filter stays in force across refreshes: moving the open bit from index 2 to 1
        // leaves only "1R".
        assertTrue(zones(s), Ui.waitFor(() -> zones(s).equals("1R"), 5000));
    }
}
