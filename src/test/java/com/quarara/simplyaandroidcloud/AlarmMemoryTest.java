/*
 * Robolectric tests of the alarm memory screen, reached by logging in and opening the alarm menu.
 * The test sets the panel's memory mask, then compares the app's list with it. Erasing is checked
 * twice: once when the panel accepts it, and once when the panel's alarm flag is set and it
 * refuses.
 */
package com.quarara.simplyaandroidcloud;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm memory (MemAllarmiActivity, entry 4): the list from 0x14, erased with [04 22 22 00]. */
@RunWith(RobolectricTestRunner.class)
public class AlarmMemoryTest extends AlarmTestBase {
    /**
     * Logs in, taps entry 4 of the alarm menu and opens the screen that the tap started.
     */
    MemAllarmiActivity open() {
        AntifurtoActivity a = antifurto();
        menu(a, 4);
        return next(a, MemAllarmiActivity.class);
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps erase and confirms. */
    static void erase(MemAllarmiActivity m) {
        m.findViewById(R.id.Button_CancellaMemoria_mem_allarmi).performClick();
        // The confirmation must be up before its positive button is tapped.
        assertTrue(message().startsWith(m.getString(R.string.memAllDelTitle)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the test waits for the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void memoryIsListedAndErased() {
        set(panel().alarmMemory, 1056 + 2, true); // alarm of zone 2
        MemAllarmiActivity m = open();
        // A single row is expected: the fifth event-filter label, the zone number and the zone's
        // name.
        assertEquals(Collections.singletonList(m.getResources().getStringArray(R.array.filtriVAllEvent)[4] + " 2 - Finestra cucina"), m.list);
        erase(m);
        assertTrue(Ui.waitFor(() -> message().startsWith(m.getString(R.string.memAllDelOk)), 5000));
        // After the erase, all 174 bytes of the panel's mask must be zero.
        assertTrue(Arrays.equals(new byte[174], panel().alarmMemory));
        assertTrue(Ui.waitFor(() -> m.list.isEmpty(), 5000)); // the new 0x14
    }

    /** Empty memory: the code's message. During an alarm the panel refuses to erase (F5): only the wait ends. */
    @Test
    public void emptyMemoryAndRefusal() {
        MemAllarmiActivity m = open();
        // An empty mask shows memAllEmpty; the dialog is dismissed so message() reads later
        // dialogs.
        assertTrue(message().startsWith(m.getString(R.string.memAllEmpty)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        set(panel().alarmMemory, 1056 + 2, true);
        panel().flags[0] |= 0x80;
        // The list catches up with the changed mask through the app's own polling, without
        // reopening the screen.
        assertTrue(Ui.waitFor(() -> m.list.size() == 1, 5000));
        erase(m);
        // The refusal must only end the wait: attesa3 and commandRun fall back to false and the
        // progress dialog closes. There is no success message, and both the list and the panel's
        // bit are kept.
        assertTrue(Ui.waitFor(() -> !m.attesa3 && !MemAllarmiActivity.timersendcomm.commandRun, 5000));
        assertFalse(m.progressDialog2.isShowing());
        assertFalse(message().startsWith(m.getString(R.string.memAllDelOk)));
        assertEquals(1, m.list.size());
        assertTrue(bit(panel().alarmMemory, 1056 + 2));
    }
}
