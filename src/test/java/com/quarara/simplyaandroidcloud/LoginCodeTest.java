package com.quarara.simplyaandroidcloud;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quarara.app.combipad.USBCombiManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user-code login (InserimentoCodiceInsDisActivity, tipo login) the app asks for at start. */
@RunWith(RobolectricTestRunner.class)
public class LoginCodeTest extends AlarmTestBase {
    static String display(InserimentoCodiceInsDisActivity k) {
        return ((TextView) k.findViewById(R.id.InserimentoCodice_display_ins_dis)).getText().toString();
    }

    /** A wrong code shows the code's error and clears the entry; the right one opens the main screen and is stored. */
    @Test
    public void wrongCodeIsRefusedThenRightCodeLogsIn() {
        MainActivity m = openMainFresh();
        InserimentoCodiceInsDisActivity k = next(m, InserimentoCodiceInsDisActivity.class);
        type(k, "_ins_dis", "4321");
        Ui.waitFor(() -> display(k).equals(k.getString(R.string.codeErrTast)), 5000);
        assertEquals(k.getString(R.string.codeErrTast), display(k));
        assertEquals(0, panel().loggedCode);
        type(k, "_ins_dis", "1234");
        await(k, MainActivity.class);
        assertEquals(1, plant().datiImpianto.CodiceInserito.NumeroCodice);
        assertEquals("1234", InserimentoCodiceInsDisActivity.getCod(k));
    }

    /** A busy panel (F5) and a silent one (30 s) both end the code check with the network error; the keys work again. */
    @Test
    public void busyOrSilentPanelShowsTheNetworkError() {
        MainActivity m = openMainFresh();
        InserimentoCodiceInsDisActivity k = next(m, InserimentoCodiceInsDisActivity.class);
        panel().busy = true;
        type(k, "_ins_dis", "1234");
        assertTrue(Ui.waitFor(() -> display(k).equals(k.getString(R.string.netErrorBusy)), 5000));
        panel().busy = false;
        panel().silent = true;
        type(k, "_ins_dis", "1234");
        assertEquals(k.getString(R.string.PleaseWait2).toUpperCase(), display(k));
        Ui.waitFor(() -> false, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(k.getString(R.string.netErrorBusy), display(k));
        assertEquals(-1, panel().loggedCode);
    }

    /** Without the panel, the digits are compared with the code stored at the last login. */
    @Test
    public void offlineLoginComparesTheStoredCode() {
        relay.stop();
        storePlant();
        USBCombiManager.setActiveImp(PLANT);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("startCode" + PLANT, android.util.Base64.encodeToString("1234".getBytes(), android.util.Base64.DEFAULT)).commit();
        InserimentoCodiceInsDisActivity k = Robolectric.buildActivity(InserimentoCodiceInsDisActivity.class,
                new Intent().putExtra("titolo", "").putExtra("tipo", "login")).setup().get();
        type(k, "_ins_dis", "1111");
        assertEquals(k.getString(R.string.codeErrTast), display(k));
        assertFalse(started(k, MainActivity.class));
        type(k, "_ins_dis", "1234");
        assertEquals(1, plant().mImpostazioni.checkCodeBack);
        next(k, MainActivity.class);
    }
}
