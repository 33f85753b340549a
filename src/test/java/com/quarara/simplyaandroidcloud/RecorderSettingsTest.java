package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recorder's own settings (impostazioniDeviceSmart and the screens it opens) against the stand-in recorder. */
@RunWith(RobolectricTestRunner.class)
public class RecorderSettingsTest extends VideoTest {

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void set(Activity a, int id, String v) {
        ((EditText) a.findViewById(id)).setText(v);
    }

    /** The recorder hub after a search that found the recorder. */
    impostazioniDeviceSmart hub() {
        recorderPlant(1);
        impostazioniDeviceSmart h = Robolectric.buildActivity(impostazioniDeviceSmart.class).setup().get();
        h.findViewById(R.id.button8).performClick();
        assertTrue("found", Ui.waitFor(() -> h.findViewById(R.id.button2).isEnabled(), 10000));
        return h;
    }

    <T extends Activity> T open(int button, Class<T> screen) {
        impostazioniDeviceSmart h = hub();
        h.findViewById(button).performClick();
        return next(h, screen);
    }

    @Test
    public void searchFindsTheRecorderAndEnablesItsSettings() {
        recorderPlant(1);
        impostazioniTelecamereActivity s = installer(9, impostazioniTelecamereActivity.class);
        s.findViewById(R.id.button7).performClick();
        impostazioniDeviceSmart h = next(s, impostazioniDeviceSmart.class);
        int[] settings = { R.id.button, R.id.button2, R.id.button9, R.id.button10, R.id.button11, R.id.button12, R.id.button15, R.id.button14 };
        for (int b : settings)
            assertFalse("no recorder yet", h.findViewById(b).isEnabled());
        h.findViewById(R.id.button8).performClick();
        assertTrue(Ui.waitFor(() -> "NVR Casa".equals(text(h, R.id.textView9)), 10000));
        // reopened: the stored recorder enables them
        impostazioniDeviceSmart again = Robolectric.buildActivity(impostazioniDeviceSmart.class).setup().get();
        for (int b : settings)
            assertTrue(h.findViewById(b).isEnabled() && again.findViewById(b).isEnabled());
    }

    @Test
    public void camerasAreReadEditedAndSaved() {
        SetCameraSmartActivity c = open(R.id.button2, SetCameraSmartActivity.class);
        assertTrue(Ui.waitFor(() -> "Ingresso".equals(text(c, R.id.ImpCamCAMERA_NAME)), 10000));
        set(c, R.id.ImpCamCAMERA_NAME, "Entrata");
        c.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> rec.camip.get(0).split("\u0002")[6].equals("Entrata"), 10000));
    }

    @Test
    public void emailRecipientsAreSaved() {
        SetEmailBitSmartActivity e = open(R.id.button11, SetEmailBitSmartActivity.class);
        Ui.waitFor(() -> false, 500);
        e.findViewById(R.id.ImpEmail1).performClick();
        set(e, R.id.emailDest, "mario@example.org");
        ((CheckBox) e.findViewById(R.id.checkBoxAF)).setChecked(true);
        e.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> rec.emailBit.get(0).endsWith("\u0002mario@example.org"), 10000));
        assertEquals("1", rec.emailBit.get(0).split("\u0002")[1]);
        assertTrue(rec.emailBit.get(0).startsWith("96\u0002"));
        // a cleared recipient is saved off
        Ui.waitFor(() -> false, 500);
        set(e, R.id.emailDest, "");
        e.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> rec.emailBit.get(0).startsWith("0\u0002") && rec.emailBit.get(0).endsWith("\u0002"), 10000));
    }

    @Test
    public void smtpSettingsAreReadAndSaved() {
        setEmailSmartActivity e = open(R.id.button10, setEmailSmartActivity.class);
        assertTrue(Ui.waitFor(() -> "smtp.example.org".equals(text(e, R.id.SMTPIP)), 10000));
        set(e, R.id.SMTPIP, "mail.rossi.it");
        Spinner secure = e.findViewById(R.id.enablesecure);
        secure.setSelection(1); // SSL
        e.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> "mail.rossi.it".equals(rec.email[1]), 10000));
        // read back from the recorder: SSL again
        secure.setSelection(0);
        e.findViewById(R.id.SetZone_btnLeggi).performClick();
        assertTrue(Ui.waitFor(() -> secure.getSelectedItemPosition() == 1, 10000));
    }

    @Test
    public void networkSettingsAreReadAndSaved() {
        setNetSmartActivity n = open(R.id.button, setNetSmartActivity.class);
        assertTrue(Ui.waitFor(() -> "NVR Casa".equals(text(n, R.id.ImpCamCAMERA_NAME)), 10000));
        set(n, R.id.ImpCamCAMERA_NAME, "NVR Villa");
        n.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> "NVR Villa".equals(rec.net[9]), 10000));
    }

    @Test
    public void credentialsAreChanged() {
        setSecSmartActivity s = open(R.id.button9, setSecSmartActivity.class);
        set(s, R.id.ImpCamUSERNAME, "tecnico");
        set(s, R.id.ImpCamPASSWORD, "");
        s.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue("error (1)", Ui.waitFor(() -> s.getString(R.string.errorSmartWebV).equals(message()), 10000));
        set(s, R.id.ImpCamPASSWORD, "Nuova2025");
        s.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> "tecnico".equals(rec.user) && "Nuova2025".equals(rec.password), 10000));
        // a second change on the same screen sends the credentials the first one set
        Ui.waitFor(() -> false, 500);
        set(s, R.id.ImpCamPASSWORD, "Altra2026");
        s.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> "Altra2026".equals(rec.password), 10000));
    }

    @Test
    public void timeSettingsAreReadAndSaved() {
        setTimeInternetlSmartActivity t = open(R.id.button12, setTimeInternetlSmartActivity.class);
        Spinner zone = t.findViewById(R.id.spinner2);
        assertTrue(Ui.waitFor(() -> zone.getSelectedItemPosition() == 13 && ((CheckBox) t.findViewById(R.id.CheckBox01)).isChecked(), 10000));
        zone.setSelection(14);
        ((CheckBox) t.findViewById(R.id.CheckBox02)).setChecked(true);
        t.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> "14".equals(rec.fuse) && "3".equals(rec.timeFlags) && !t.progressDialog2.isShowing(), 10000));
        // the first zones (index 0 and 1) are stored too and shown again on the next opening
        zone.setSelection(1);
        t.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> "1".equals(rec.fuse) && !t.progressDialog2.isShowing(), 10000));
        setTimeInternetlSmartActivity again = Robolectric.buildActivity(setTimeInternetlSmartActivity.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner2)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.CheckBox02)).isChecked());
    }

    @Test
    public void ddnsSettingsAreSaved() {
        setDDNSSmartActivity d = open(R.id.button15, setDDNSSmartActivity.class);
        Ui.waitFor(() -> false, 500);
        set(d, R.id.smtpuser, "rossi");
        set(d, R.id.smtppass, "Dyn123");
        set(d, R.id.emailMit, "rossi.dyndns.org");
        ((Spinner) d.findViewById(R.id.spinner2)).setSelection(1);
        d.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> "rossi.dyndns.org".equals(rec.ddns[2]) && "1".equals(rec.ddns[3]), 10000));
    }

    @Test
    public void restartAndReset() {
        StrumentiSmartActivity s = open(R.id.button14, StrumentiSmartActivity.class);
        s.findViewById(R.id.Button02).performClick();
        assertTrue(Ui.waitFor(() -> rec.actions.contains("restart fast"), 10000));
        s.findViewById(R.id.Button01).performClick();
        assertTrue(Ui.waitFor(() -> rec.actions.contains("reset"), 10000));
    }

    /** Wrong credentials (3) and no recorder (not found) answer with the code's messages. */
    @Test
    public void wrongCredentialsAndNoRecorder() {
        setDDNSSmartActivity d = open(R.id.button15, setDDNSSmartActivity.class);
        Ui.waitFor(() -> false, 500);
        rec.password = "Altra";
        d.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> d.getString(R.string.uspwderrSmart).equals(message()), 10000));
        rec.stop();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        d.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> d.getString(R.string.noSmartFound).equals(message()), 10000));
    }
}
