package com.quarara.simplyaandroidcloud;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Anomalies (VisAnomalieActivity, entry 6): the list from 0x13. */
@RunWith(RobolectricTestRunner.class)
public class AnomaliesTest extends AlarmTestBase {
    /** None: the code's message; a trouble reported by the next 0x13 is listed. */
    @Test
    public void noneThenTheReportedTrouble() {
        AntifurtoActivity a = antifurto();
        menu(a, 6);
        VisAnomalieActivity v = next(a, VisAnomalieActivity.class);
        assertTrue(v.list.isEmpty());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        set(panel().troubles, 2, true); // mains failure
        assertTrue(Ui.waitFor(() -> !v.list.isEmpty(), 5000));
        assertEquals(Collections.singletonList(v.getString(R.string.anomAssRete)), v.list);
    }
}
