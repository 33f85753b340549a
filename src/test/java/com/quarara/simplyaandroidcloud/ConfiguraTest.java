/*
 * Opens the configuration screen with a chosen code and checks what its tiles do. Date and time
 * dialogs write the panel clock, or are refused when the panel is busy or gives no answer. Some
 * tiles need a paid plan or a higher code. Others cover notification and start-code settings,
 * remote technician access and deleting the plant. State is set on panel() and plant() before a
 * tile is tapped, and results are read from the panel, the database, shared preferences and the
 * next started activity.
 */
package com.quarara.simplyaandroidcloud;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import quarara.app.combipad.network.NetworkManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The configuration screen's tiles, opened from the main screen's grid. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguraTest extends ScreenTest {

    /**
     * Reads the panel's periodic frame; the tests treat bytes 0 to 4 as day, month, two-digit
     * year, hour and minute.
     */
    byte[] clock() {
        return panel().periodic();
    }

    @Test
    public void installerSetsDateAndTimeAndOpensThePrograms() {
        ConfiguraActivity c = configura("9999");
        tiles(c, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 0 arrives as 1 in the clock bytes, and
        // the year is kept as its last two digits, 30.
        date.updateDate(2030, 0, 15);
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast(c.getString(R.string.dataSet)));
        assertEquals("15 1 30", clock()[0] + " " + clock()[1] + " " + clock()[2]);

        tiles(c, 2);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast(c.getString(R.string.oraSet)));
        assertEquals("15 1 30 7 45", clock()[0] + " " + clock()[1] + " " + clock()[2] + " " + clock()[3] + " " + clock()[4]);

        // Tile 5 needs the paid plan; on the free plan it leads to freeCloudActivity, as
        // tilesOpenTheirScreens checks.
        plant().mImpostazioni.isPremium = 1;
        tiles(c, 5);
        assertTrue(Ui.waitFor(() -> ProgrammaOrarioActivity.class.getName().equals(Ui.next(c)), 5000));
    }

    /** A busy panel refuses the date; with no answer in 30 s the screen gives up too. */
    @Test
    public void dateRefusedWhenBusyOrUnanswered() {
        ConfiguraActivity c = configura("9999");
        // Setting the top bit of flags[2] makes the panel report busy; it is cleared again before
        // the time check.
        panel().flags[2] |= (byte) 0x80;
        tiles(c, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 5, 20);
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast(c.getString(R.string.CentraleWait)));
        // Refused: the year byte must not have become 31, impData is cleared and the shared
        // command timer is not running.
        assertTrue(clock()[2] != 31 && !c.impData && !ConfiguraActivity.timersendcomm.commandRun);

        panel().flags[2] = 0;
        panel().silent = true; // no answer at all
        tiles(c, 2);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picks an hour unlike the current one (4 when the clock says 3, otherwise 3) so that any
        // change would show.
        time.updateTime(clock()[3] == 3 ? 4 : 3, 10);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // impOra stays set while the time command waits for its answer.
        assertTrue(c.impOra);
        // Moving the main looper past 30 s fires the screen's timeout, which must clear impOra,
        // stop the timer and show CentraleWait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(!c.impOra && !ConfiguraActivity.timersendcomm.commandRun);
        assertEquals(c.getString(R.string.CentraleWait), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A user code may not set the date; the paid tiles lead to the plan screen under the free plan. */
    @Test
    public void tilesOpenTheirScreens() {
        ConfiguraActivity c = configura("1234");
        tiles(c, 1);
        assertEquals(c.getString(R.string.userNotEnabledOp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // tiles returns the started screens in tap order; on the free plan tiles 3, 5, 9, 100,
        // 112, 111 and 11 lead to freeCloudActivity, and tile 1222 yields -.
        assertEquals("freeCloudActivity InfoGsmActivity freeCloudActivity freeCloudActivity freeCloudActivity"
                + " configuraImpianto freeCloudActivity freeCloudActivity freeCloudActivity - configuraImpianto"
                + " InfoPrivacyActivity https://manuals.example/public/File/manuali/tec/embedhtmlapp/10969.html InfoActivity",
                tiles(c, 3, 4, 5, 9, 100, 10, 112, 111, 11, 1222, 113, 888, 817, 8));
        plant().mImpostazioni.isPremium = 1;
        // With the paid plan set, the same four tiles open their own screens instead of the
        // notice.
        assertEquals("InserimentoCodiceInsDisActivity fragmentMenu ScenariRapidiActivity ComandiRapidiActivity",
                tiles(c, 9, 112, 111, 11));
    }

    @Test
    public void notificationSettingsAreSavedAndTheLinkRestarts() {
        ConfiguraActivity c = configura("1234");
        plant().mImpostazioni.isPremium = 1;
        // lastLogin is kept so the test can show that saving restarts the link without a new
        // login.
        long login = plant().mImpostazioni.lastLogin;
        tiles(c, 3);
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.SetImp_Cx)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.SetImp_back)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.checkNotificheAnom)).setChecked(false);
        // Saving drops the connection at once and then reconnects within 10 s, with lastLogin
        // unchanged and the three checkbox values stored.
        d.findViewById(R.id.button1).performClick();
        NetworkManager link = (NetworkManager) plant().accessoryManager();
        assertTrue(!link.connectedCent && plant().mImpostazioni.lastLogin == login);
        assertTrue(plant().mImpostazioni.audiocx && plant().mImpostazioni.backC && !plant().mImpostazioni.anomCheck);
        assertTrue(Ui.waitFor(() -> link.connectedCent, 10000));
    }

    @Test
    public void startCodeIsSwitchedOn() {
        ConfiguraActivity c = configura("1234");
        tiles(c, 122);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog of tile 122 is titled with entry 11 of menuConf.
        assertEquals(c.getResources().getStringArray(R.array.menuConf)[11], shadowOf(d).getTitle().toString());
        CheckBox on = d.findViewById(R.id.SetCode);
        assertTrue(!on.isChecked());
        on.setChecked(true);
        d.findViewById(R.id.button1).performClick();
        // Confirming sets both the static USBCombiManager.enableStartCode and the enableStartCode
        // key in default shared preferences.
        assertTrue(quarara.app.combipad.USBCombiManager.enableStartCode);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(c).getBoolean("enableStartCode", false));
    }

    /** Busy, the panel refuses; then it opens to the technician, which the next status shows. */
    @Test
    public void remoteTechnicianAccessIsGranted() {
        ConfiguraActivity c = configura("1234");
        // While the busy bit is set, confirming must show CentraleWait and leave the panel's
        // technicianTime at 0.
        panel().flags[2] |= (byte) 0x80;
        tiles(c, 88);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast(c.getString(R.string.CentraleWait)));
        assertEquals(0, panel().technicianTime);

        panel().flags[2] = 0;
        tiles(c, 88);
        // Once the panel is free, confirming sets the panel's technician time, and the plant's
        // prgTeckTime follows later, hence the wait.
        assertEquals(c.getString(R.string.enablePrgTeckRem) + "?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast(c.getString(R.string.PrgTeckRem) + " " + c.getString(R.string.enable)));
        assertTrue(panel().technicianTime > 0);
        assertTrue(Ui.waitFor(() -> plant().mImpostazioni.prgTeckTime > 0, 5000));
    }

    @Test
    public void deletingThePlantRemovesItsData() {
        // A quick command is stored before the screen opens and a notification after, so the
        // deletion has rows in several tables to remove.
        db(d -> d.insertComandiRapidi(PLANT, 0, "Luce giardino"));
        ConfiguraActivity c = configura("1234");
        db(d -> d.insertNotifica(PLANT, "2026-03-01\n10:15:00", "Disinserito"));
        tiles(c, 114);
        // confirm() accepts the deletion, after which the app must move to plant selection.
        confirm();
        assertEquals(selezionaImpiantoActivity.class.getName(), Ui.next(c));
        // The sum is 0 only if the technician, quick command and notification rows for PLANT are
        // all gone.
        db(d -> assertEquals(0, d.getImpTecn(PLANT).getCount() + d.fetchComandiRapidi(PLANT).getCount() + d.fetchNotifiche(PLANT).getCount()));
        assertTrue(!android.preference.PreferenceManager.getDefaultSharedPreferences(c).contains("startCode" + PLANT));
        // The plant id must also leave USBCombiManager's id list, just as its startCode preference
        // key is gone.
        assertTrue(!java.util.Arrays.asList(quarara.app.combipad.USBCombiManager.getIds()).contains(PLANT));
    }
}
