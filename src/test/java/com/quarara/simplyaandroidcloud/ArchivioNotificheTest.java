/*
 * Seeds two notifications for the plant, sets both notify counters to 2 and the paid flag, then
 * opens the archive from main tile 11. It checks the row count, that the stored year-month-day
 * form shows as day/month/year, and that opening the archive zeroes both counters. The
 * clear-memory button, once confirmed, returns to the main screen and leaves no stored
 * notifications.
 */
package com.quarara.simplyaandroidcloud;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarara.app.combipad.USBCombiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The notification archive from the main screen's tile (paid: the plan is set paid here). */
@RunWith(RobolectricTestRunner.class)
public class ArchivioNotificheTest extends ScreenTest {

    @Test
    public void notificationsAreListedClearedAndDeleted() {
        MainActivity m = main("1234");
        db(d -> {
            d.insertNotifica(PLANT, "2026-03-01\n10:15:00", "Allarme Porta ingresso");
            d.insertNotifica(PLANT, "2026-03-02\n08:00:00", "Disinserito");
        });
        // Both counters start at 2 so the later check proves the archive itself zeroes them.
        plant().notifyId = 2;
        USBCombiManager.setNotifyId(PLANT, 2);
        plant().mImpostazioni.isPremium = 1;
        tile(m, m.getResources().getStringArray(R.array.menuMain)[11]);
        archivioNotificheActivity a = next(m, archivioNotificheActivity.class);
        assertEquals(2, ((ListView) a.findViewById(R.id.ListView_ArchivioEventi)).getAdapter().getCount());
        String s = Ui.screen(a);
        assertTrue(s, s.contains("[01/03/2026\n10:15:00]") && s.contains("[Allarme Porta ingresso]"));
        assertTrue(plant().notifyId == 0 && USBCombiManager.getNotifyId(PLANT) == 0);

        a.findViewById(R.id.Button_CancellaMemoria_mem_notifiche).performClick();
        confirm();
        next(a, MainActivity.class);
        db(d -> assertEquals(0, d.fetchNotifiche(PLANT).getCount()));
    }
}
