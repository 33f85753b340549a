/*
 * Tests the timer programs against the test panel. The list is downloaded and shown with each
 * program's ON or OFF state, a program can be toggled from its row, and a band's new start hour is
 * uploaded. The static helpers chain the screens in the order the app opens them: configuration,
 * program list, edit list, then band editor. Each step goes through open(...) on the screen the
 * previous one started. The tests then check the panel's stored bytes and its chunk count.
 */
package com.quarara.simplyaandroidcloud;

import android.os.Looper;
import android.view.View;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgrammaOrarioTest extends AutomationTest {

    /** Configuration → "Programmi orari": READ_TIMER_PROG, the 0x1A download, then the list. */
    static ProgrammaOrarioActivity programs() {
        // Tile 12 of the logged-in main screen leads to the configuration, where entry 4 of
        // menuConf is clicked by its label.
        ConfiguraActivity c = tile(openMainLoggedIn("9999"), 12);
        click(c.findViewById(R.id.ListView_Configura), c.getResources().getStringArray(R.array.menuConf)[4]);
        // The list screen starts after the download, so its start is awaited for up to 10 s.
        assertTrue(Ui.waitFor(() -> ProgrammaOrarioActivity.class.getName().equals(Ui.next(c)), 10000));
        return open(c);
    }

    /** The list's edit button, then the program's bands. */
    static ModificaFasciaOrarActivity edit(ProgrammaOrarioActivity p, String program) {
        p.findViewById(R.id.Button_ModProgOrario).performClick();
        ModProgOrarActivity m = open(p);
        click(m.findViewById(R.id.GridView_ModificaProgrammaOrario), program);
        return open(m);
    }

    /**
     * Sets the first band's start hour and confirms it. The edit list opens again only once the
     * upload ends, so its start is awaited for up to 10 s.
     */
    static ModProgOrarActivity confirmStart(ModificaFasciaOrarActivity f, int hour) {
        quiet();
        ((TimePicker) f.findViewById(R.id.timePicker1)).setCurrentHour(hour);
        f.findViewById(R.id.ModFasciaOraria_BtnConferma1).performClick();
        assertTrue(Ui.waitFor(() -> ModProgOrarActivity.class.getName().equals(Ui.next(f)), 10000));
        return open(f);
    }

    @Test
    public void downloadToggleAndUploadNewStartTime() {
        ProgrammaOrarioActivity p = programs();
        String on = " (" + p.getString(R.string.ON) + ")";
        assertTrue(Ui.screen(p), shows(p, "Luci sera" + on) && shows(p, "Irrigazione (" + p.getString(R.string.OFF) + ")"));
        quiet();
        // Clicking the Irrigazione row switches it from OFF to ON on screen.
        row(p.findViewById(R.id.GridView_ProgrammaOrario), "Irrigazione").findViewById(R.id.ItemLinearLayout_ListaComandi).performClick();
        assertTrue(Ui.screen(p), shows(p, "Irrigazione" + on));
        assertEquals(3, panel().status()[64]);

        ModProgOrarActivity m = confirmStart(edit(p, "Luci sera"), 20);
        // The edit is sent as 25 chunks, and byte 1 then holds the new hour 20. Irrigazione's days
        // at byte 53, masked to the low seven bits, stay 0x15: binary 0010101, bits 0, 2 and 4.
        assertEquals(25, panel().uploadChunks);
        assertEquals(20, panel().timePrograms[1]);
        // the program not edited keeps its days (1, 3, 5)
        assertEquals(0x15, panel().timePrograms[53] & 0x7F);
        // Reopening the band from the edit list shows hour 20, so the list now holds the uploaded
        // value.
        click(m.findViewById(R.id.GridView_ModificaProgrammaOrario), "Luci sera");
        ModificaFasciaOrarActivity again = open(m);
        assertEquals(20, (int) ((TimePicker) again.findViewById(R.id.timePicker1)).getCurrentHour());
    }

    @Test
    public void chunkAnsweredBusyIsSentAgainAfter3s() {
        ModificaFasciaOrarActivity f = edit(programs(), "Irrigazione");
        // One chunk is answered busy; the wait below ends once the panel has used up that answer.
        panel().busyChunks = 1;
        quiet();
        ((TimePicker) f.findViewById(R.id.timePicker1)).setCurrentHour(5);
        f.findViewById(R.id.ModFasciaOraria_BtnConferma1).performClick();
        assertTrue(Ui.waitFor(() -> panel().busyChunks == 0, 5000));
        // Moving the main looper 3 s ahead lets the busy chunk be sent again, and the upload still
        // totals 25 chunks. Byte 53 + 1, next to Irrigazione's days, holds its new hour 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Ui.waitFor(() -> ModProgOrarActivity.class.getName().equals(Ui.next(f)), 10000));
        assertEquals(25, panel().uploadChunks);
        assertEquals(5, panel().timePrograms[53 + 1]);
    }

    /** Band 1 edited, then band 2's start box unticked and ticked again: band 1 can still be confirmed. */
    @Test
    public void editedBand1KeepsItsConfirmWhenBand2BoxIsTickedAgain() {
        ModificaFasciaOrarActivity f = edit(programs(), "Irrigazione");
        ((TimePicker) f.findViewById(R.id.timePicker1)).setCurrentHour(5);
        View conf1 = f.findViewById(R.id.ModFasciaOraria_BtnConferma1);
        assertEquals(View.VISIBLE, conf1.getVisibility());
        View box = f.findViewById(R.id.ModFasciaOrario_checkBox3);
        // Two clicks return box3 to its first state; the first band's confirm button must stay
        // visible throughout.
        box.performClick();
        box.performClick();
        assertEquals(View.VISIBLE, conf1.getVisibility());
    }
}
