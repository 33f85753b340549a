/*
 * Robolectric tests of adding a plant on the configuraImpianto screen, against the relay that
 * RelayTest sets up. A helper types serial, cloud user and password and taps save. Each test then
 * checks what follows: the main screen with a live link, a failure dialog, or a refusal made on
 * the device. Counting rows in the plant table afterwards tells whether the plant was kept.
 */
package com.quarara.simplyaandroidcloud;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPlantTest extends RelayTest {

    /**
     * Builds and sets up a fresh configuraImpianto, fills the serial, user and password fields and
     * taps save; later checks read dialogs and started intents from the returned activity.
     */
    static configuraImpianto fill(String serial, String user, String password) {
        configuraImpianto a = Robolectric.buildActivity(configuraImpianto.class).setup().get();
        ((EditText) a.findViewById(R.id.EditText_ipCentrale)).setText(serial);
        ((EditText) a.findViewById(R.id.EditText_USCLOUD)).setText(user);
        ((EditText) a.findViewById(R.id.EditText_PSWCLOUD)).setText(password);
        a.findViewById(R.id.SetImp_btnSalva).performClick();
        return a;
    }

    /**
     * Counts the rows of the plant table: 0 means no plant was kept, 1 means exactly this one.
     */
    static int plants(configuraImpianto a) {
        MyDatabase db = new MyDatabase(a);
        db.open();
        Cursor c = db.fetchImpTecn();
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /**
     * Counts EditText views in a view tree, depth first; a view that is neither an EditText nor a
     * ViewGroup adds 0.
     */
    static int editTexts(View v) {
        int n = v instanceof EditText ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            n += editTexts(((ViewGroup) v).getChildAt(i));
        return n;
    }

    /**
     * Waits up to 20 s for an alert titled with connFail, then returns the latest alert's message,
     * or null if none was shown; if the wait runs out, the message is from whichever dialog is
     * latest.
     */
    static String failure(configuraImpianto a) {
        String title = a.getString(R.string.connFail);
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void addPlantOpensMainConnected() {
        configuraImpianto a = fill("AB12345678C", "mario.rossi", "Segreta1");
        // The port field holds 2970 without being typed, so fill only has to set serial, user and
        // password.
        assertEquals("Numero di serie", String.valueOf(((EditText) a.findViewById(R.id.EditText_ipCentrale)).getHint()));
        assertEquals("2970", ((EditText) a.findViewById(R.id.EditText_portaTCPAmica)).getText().toString());
        assertTrue(Ui.waitFor(() -> MainActivity.class.getName().equals(Ui.next(a)), 20000));
        assertEquals(1, plants(a));

        // The main screen is built from the intent that configuraImpianto started, as Android
        // would open it.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        USBCombiManager plant = USBCombiManager.getInstance(USBCombiManager.active_imp);
        // The wait's result is ignored: the next line asserts the same condition and prints both
        // values, so a timeout shows which one was missing.
        Ui.waitFor(() -> ((NetworkManager) plant.accessoryManager()).connectedCent && plant.isPeriodicArrived, 20000);
        assertTrue(((NetworkManager) plant.accessoryManager()).connectedCent + " " + plant.isPeriodicArrived, ((NetworkManager) plant.accessoryManager()).connectedCent && plant.isPeriodicArrived);
        String screen = Ui.screen(m);
        assertTrue(screen, screen.contains(m.getString(R.string.labelImpianto)));
        assertTrue(screen, screen.contains(m.getResources().getStringArray(R.array.menuMain)[0]));
        // The wait dialog's whole window is walked and must contain no edit field.
        assertEquals("the wait dialog has no edit field", 0, editTexts(m.progressDialog.getWindow().getDecorView()));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRowRemoved() {
        configuraImpianto a = fill("AB12345678C", "mario.rossi", "sbagliata");
        // The wrong password must give the user/password message, leave no plant row and start no
        // screen.
        assertEquals(a.getString(R.string.uspswNotValid), failure(a));
        assertEquals(0, plants(a));
        assertNull(Ui.next(a));
    }

    @Test
    public void unknownSerialIsRefused() {
        configuraImpianto a = fill("ZZ99999999Z", "mario.rossi", "Segreta1");
        assertEquals(a.getString(R.string.centraleNotCOnnect), failure(a));
        assertEquals(0, plants(a));
    }

    @Test
    public void shortSerialIsRefusedBeforeAnyLink() {
        configuraImpianto a = fill("AB1234", "mario.rossi", "Segreta1");
        // The dialog is read right after the click with no wait, so the serial length check must
        // run synchronously in the save click, before any link.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals(a.getString(R.string.snNotValid), shadowOf(d).getMessage().toString());
        assertEquals(0, plants(a));
    }
}
