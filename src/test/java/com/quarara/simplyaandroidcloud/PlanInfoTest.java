/*
 * Drives the free-plan, information, GSM and privacy screens against the test panel and plant of
 * ScreenTest. Each test reaches a screen through configura(...) and tiles(...) or through the main
 * screen, then acts on its views directly with performClick and setText. It checks the texts
 * shown, the screen Ui.next names as started, and values the panel kept, such as the SIM expiry
 * bytes. Panel fields such as usedActivationCodes, silent and flags are set before the click they
 * should affect.
 */
package com.quarara.simplyaandroidcloud;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free plan's screen, the information screens and the privacy notice from the configuration. */
@RunWith(RobolectricTestRunner.class)
public class PlanInfoTest extends ScreenTest {

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Sends a code from the plan screen; the message of the error dialog that follows. */
    static String send(freeCloudActivity f, String code, boolean answered) {
        ((EditText) f.findViewById(R.id.editText)).setText(code.substring(0, 4));
        ((EditText) f.findViewById(R.id.editText2)).setText(code.substring(4, 8));
        ((EditText) f.findViewById(R.id.editText3)).setText(code.substring(8, 12));
        ((EditText) f.findViewById(R.id.editText4)).setText(code.substring(12));
        // Clearing the recorded dialogs first means getLatestAlertDialog below can only return a
        // dialog raised by this send. The code has been split into four boxes of four characters:
        // a 12-character code such as 123412341234 leaves the fourth box empty, and a shorter code
        // throws StringIndexOutOfBoundsException.
        ShadowAlertDialog.reset();
        f.findViewById(R.id.button2).performClick();
        String title = f.getString(R.string.cloudPanelTitle);
        // When an answer is expected, this waits up to 5 s for a dialog titled cloudPanelTitle.
        // When none is expected, the main looper's clock is moved 21 s ahead so the app's handling
        // of a missing answer can run.
        if (answered)
            Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5000);
        else
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // The message is read before confirm(), so the returned text belongs to this dialog.
        String m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        confirm();
        return m;
    }

    /** The notice shown on connecting under the free plan: every activation code is refused, the plan stays free. */
    @Test
    public void activationCodesAreRefused() {
        // The start code 1234 is set before the main screen opens. The wait then allows up to 15 s
        // for the main screen to start freeCloudActivity.
        startCode("1234");
        MainActivity m = openMain();
        assertTrue(Ui.waitFor(() -> freeCloudActivity.class.getName().equals(Ui.next(m)), 15000));
        freeCloudActivity f = next(m, freeCloudActivity.class);
        // The title resource holds a %s% placeholder, filled here with FREE as the screen should
        // show it.
        assertEquals(f.getString(R.string.cloudFreeTextTitle).replace("%s%", "FREE"), text(f, R.id.textDisclaimerTitle));
        // After the first click, button2's label reads cloudSendCode; each send below clicks it
        // again.
        f.findViewById(R.id.button2).performClick();
        assertEquals(f.getString(R.string.cloudSendCode), text(f, R.id.button2));

        // Twelve digits give the length error and sixteen unknown digits the invalid-code error.
        assertEquals(f.getString(R.string.cloudLengtCodeNotValid), send(f, "123412341234", true));
        assertEquals(f.getString(R.string.cloudCodeNotValid), send(f, "1234123412341234", true));
        // Listing the code as used on the panel before sending makes its answer the used-code
        // message.
        panel().usedActivationCodes.add("5555666677778888");
        assertEquals(f.getString(R.string.cloudCodeUsed), send(f, "5555666677778888", true));
        // With silent set, the panel answers nothing, so send advances 21 s instead of waiting for
        // a titled dialog.
        panel().silent = true; // no answer at all
        assertEquals(f.getString(R.string.cloudFailActive), send(f, "1111222233334444", false));
        // After all four refusals, isPremium is still 0 and the plan screen has started no other
        // screen.
        assertEquals(0, plant().mImpostazioni.isPremium);
        assertEquals(null, Ui.next(f));
    }

    @Test
    public void infoShowsPlanAndPanelAndSyncReconnects() {
        ConfiguraActivity c = configura("1234");
        tiles(c, 8);
        InfoActivity i = next(c, InfoActivity.class);
        // The plan line is filled in only after the app hears from the panel, so it is polled for
        // up to 5 s.
        assertTrue(Ui.waitFor(() -> "FREE".equals(text(i, R.id.ListaInfo_primaRigaCl)), 5000));
        assertEquals(i.getString(R.string.cloudEnablePremium), text(i, R.id.button5));
        assertEquals("Amica 128 | ver. GSM/PSTN | firmware ver. 4.3 | S/N: AB12345678C", text(i, R.id.ListaInfo_titoloC) + " | "
                + text(i, R.id.ListaInfo_primaRigaC) + " | " + text(i, R.id.ListaInfo_secondaRigaC2) + " | " + text(i, R.id.ListaInfo_secondaRigaC));
        // The sync button drops the link at once, as the next line checks, and hands over to
        // MainActivity, where the link returns within 10 s.
        i.findViewById(R.id.Sinc_Button).performClick();
        assertTrue(!((quarara.app.combipad.network.NetworkManager) plant().accessoryManager()).connectedCent);
        next(i, MainActivity.class);
        assertTrue(Ui.waitFor(() -> ((quarara.app.combipad.network.NetworkManager) plant().accessoryManager()).connectedCent, 10000));
    }

    /** With the start code due, the information screen hands over to the code screen and its wait for the plan closes with it. */
    @Test
    public void infoClosedForTheStartCodeLeavesNoWait() {
        ConfiguraActivity c = configura("1234");
        // enableStartCode is a static flag; moving lastLogin 16 minutes back makes the start code
        // due when InfoActivity starts.
        quarara.app.combipad.USBCombiManager.enableStartCode = true;
        plant().mImpostazioni.lastLogin -= 16 * 60 * 1000;
        tiles(c, 8);
        // InfoActivity is built from the intent the tile started, through an ActivityController,
        // so the test can drive its pause, stop and destroy itself.
        ActivityController<InfoActivity> a = Robolectric.buildActivity(InfoActivity.class, shadowOf(c).getNextStartedActivity()).setup();
        assertEquals(InserimentoCodiceInsDisActivity.class.getName(), Ui.next(a.get()));
        assertTrue(a.get().isFinishing());
        a.pause().stop().destroy();
        assertTrue(!a.get().progressDialog2.isShowing());
    }

    /** GSM data from the panel; the SIM expiry is refused while the panel is busy, then set. */
    @Test
    public void gsmDataShownAndSimExpirySet() {
        ConfiguraActivity c = configura("1234");
        tiles(c, 4);
        InfoGsmActivity g = next(c, InfoGsmActivity.class);
        assertEquals("TIM I TIM " + g.getString(R.string.simRegistrato) + " (4G) 5,30 euro " + g.getString(R.string.simND),
                text(g, R.id.InfoGsm_Rete) + " " + text(g, R.id.InfoGsm_SIM) + " " + text(g, R.id.InfoGsm_StatoRete) + " "
                        + text(g, R.id.InfoGsm_CreditoResiduo) + " " + text(g, R.id.InfoGsm_DataScadenzaSim));
        g.findViewById(R.id.InfoGsm_Button).performClick();
        ((CheckBox) g.findViewById(R.id.InfoGsm_CheckBox)).setChecked(true);
        ((DatePicker) g.findViewById(R.id.InfoGsm_DataPicker)).updateDate(2027, 5, 30);
        // Setting the top bit of flags[2] makes the panel busy here. The date is refused: the
        // field shows simWait, then falls back to simND.
        panel().flags[2] |= (byte) 0x80;
        g.findViewById(R.id.InfoGsm_ButtonData).performClick();
        assertEquals(g.getString(R.string.simWait), text(g, R.id.InfoGsm_DataScadenzaSim));
        assertTrue(Ui.waitFor(() -> g.getString(R.string.simND).equals(text(g, R.id.InfoGsm_DataScadenzaSim)), 5000));

        // With flags[2] cleared, the same date is accepted. DatePicker months count from zero, so
        // updateDate(2027, 5, 30) means 30 June 2027.
        panel().flags[2] = 0;
        ((CheckBox) g.findViewById(R.id.InfoGsm_CheckBox)).setChecked(true);
        ((DatePicker) g.findViewById(R.id.InfoGsm_DataPicker)).updateDate(2027, 5, 30);
        g.findViewById(R.id.InfoGsm_ButtonData).performClick();
        assertTrue(Ui.waitFor(() -> "30 Giugno 2027".equals(text(g, R.id.InfoGsm_DataScadenzaSim)), 5000));
        // The panel keeps that date as month 6 (one-based), day 30 and year 27, the last two
        // digits of 2027.
        assertEquals("6 30 27", panel().simExpiry[0] + " " + panel().simExpiry[1] + " " + panel().simExpiry[2]);
    }

    /** A SIM expiry already set on the panel is shown with its box ticked. */
    @Test
    public void simExpirySetOnThePanelIsTicked() {
        // These are the same three bytes the previous test expects, placed on the panel before the
        // GSM screen is opened.
        panel().simExpiry = new byte[] {6, 30, 27};
        ConfiguraActivity c = configura("1234");
        tiles(c, 4);
        InfoGsmActivity g = next(c, InfoGsmActivity.class);
        assertTrue(Ui.waitFor(() -> "30 Giugno 2027".equals(text(g, R.id.InfoGsm_DataScadenzaSim)), 5000));
        assertTrue(((CheckBox) g.findViewById(R.id.InfoGsm_CheckBox)).isChecked());
    }

    @Test
    public void privacyFromTheConfigurationReturnsToIt() {
        ConfiguraActivity c = configura("1234");
        tiles(c, 888);
        InfoPrivacyActivity p = next(c, InfoPrivacyActivity.class);
        p.findViewById(R.id.InfoPrivacyOk).performClick();
        // OK goes back to the configuration screen and stores true under "privacy" in the default
        // shared preferences.
        assertEquals(ConfiguraActivity.class.getName(), Ui.next(p));
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(p).getBoolean("privacy", false));
    }

    /** Nothing in the app opens the technician code screen; it is declared. */
    @Test
    public void technicianCodeScreenIsDeclared() throws Exception {
        // getActivityInfo throws PackageManager.NameNotFoundException for a component the manifest
        // does not declare, which fails the test through its throws clause.
        android.content.pm.ActivityInfo a = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), InserimentoCodiceTecnicoActivity.class), 0);
        assertEquals(InserimentoCodiceTecnicoActivity.class.getName(), a.name);
    }
}
