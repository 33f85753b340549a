package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import quarara.app.combipad.CamereService;
import quarara.app.combipad.RecordiaOption2;
import videostub.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the video tests: the relay plus the stand-in recorder (8 camera slots) on loopback. */
public abstract class VideoTest extends RelayTest {
    Recorder rec;
    MainActivity main;

    @Before
    public void startRecorder() throws Exception {
        CamereService.MiaIstanza = null;
        rec = Recorder.start(0, 8);
    }

    @After
    public void stopRecorder() {
        rec.stop();
        CamereService.cm.DelSMARTWEB_VIDEO_CONFIGURATIONImp(PLANT);
        CamereService.cm.DelEmailSettingsImp(PLANT);
        CamereService.cm.DelEmailBit(PLANT);
        CamereService.cm.DelTimeInternetSmart(PLANT);
        CamereService.cm.DelDDNSSmartt(PLANT);
        CamereService.cm.DelCamereImp(PLANT);
        CamereService.MiaIstanza = null;
        CamereService.recordiaOption2.clear();
        CamereService.recordiaOption.clear();
        CamereService.cams.clear();
        CamereService.camStringOnvif.clear();
    }

    /** The main screen connected, the plan made paid here (test code only) and the camera service running. */
    MainActivity paidMain() {
        MainActivity m = main = openMain();
        plant().mImpostazioni.isPremium = 1;
        assertTrue("camera service", Ui.waitFor(() -> CamereService.MiaIstanza != null && !CamereService.init, 10000));
        return m;
    }

    /** Stores the recorder as the camera settings do (mode 1 or 2, address, user, password) and waits for its lists. */
    RecordiaOption2 recorderPlant(int mode) {
        paidMain();
        MyDatabase db = new MyDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        db.open();
        db.updateImpRecordia(PLANT, "127.0.0.1", "" + rec.port(), mode);
        db.close();
        plant().mImpostazioni.modalitaCam = mode;
        CamereService.cm.insertNetSmartwebVideoUsPWD(PLANT, mode, rec.user, rec.password);
        CamereService.cm.InitCams(PLANT);
        CamereService.cm.InitEmailSmart(PLANT);
        CamereService.cm.InitEmailBit(PLANT);
        CamereService.cm.InitDDNSSmart(PLANT);
        CamereService.cm.InitTimeSmart(PLANT);
        CamereService.MiaIstanza.CaricaTutti(PLANT);
        RecordiaOption2 r = CamereService.recordiaOption2.get(PLANT);
        assertTrue("recorder loaded", Ui.waitFor(() -> !CamereService.init && r.listDoor != null, 10000));
        return r;
    }

    /** The settings grid entry with this id, then the installer code on the code screen; returns the screen it opens. */
    <T extends Activity> T installer(int entry, Class<T> screen) {
        ConfiguraActivity c = Robolectric.buildActivity(ConfiguraActivity.class).setup().get();
        GridView g = c.findViewById(R.id.ListView_Configura);
        for (int i = 0; i < g.getAdapter().getCount(); i++)
            if (Integer.valueOf(entry).equals(((Map<?, ?>) g.getAdapter().getItem(i)).get("id")))
                shadowOf(g).performItemClick(i);
        Intent code = shadowOf(c).getNextStartedActivity();
        assertEquals(InserimentoCodiceInsDisActivity.class.getName(), code.getComponent().getClassName());
        InserimentoCodiceInsDisActivity k = Robolectric.buildActivity(InserimentoCodiceInsDisActivity.class, code).setup().get();
        for (int i = 0; i < 4; i++)
            k.findViewById(R.id.InserimentoCodice_nove_ins_dis).performClick();
        assertTrue("installer code accepted", Ui.waitFor(() -> screen.getName().equals(Ui.next(k)), 10000));
        return Robolectric.buildActivity(screen, shadowOf(k).getNextStartedActivity()).setup().get();
    }

    /** The door settings as a user saves them: the rows read from the recorder, door 1 and 2's addresses, door 1's command, the SIP account "casa". */
    static void saveDoors(impostazioniDoorActivity s, String password, String domain, String address1, String address2) {
        s.findViewById(R.id.citSetUpButton).performClick();
        assertTrue(Ui.waitFor(() -> "Portone".equals(((TextView) s.impostaCitofoni.findViewById(R.id.nameCit2)).getText().toString()), 10000));
        ((EditText) s.impostaCitofoni.findViewById(R.id.editaddr1)).setText(address1);
        ((EditText) s.impostaCitofoni.findViewById(R.id.editaddr2)).setText(address2);
        ((Spinner) s.impostaCitofoni.findViewById(R.id.CommandSpinner1)).setSelection(1);
        s.impostaCitofoni.findViewById(R.id.button1).performClick();
        ((EditText) s.findViewById(R.id.editTextUser)).setText("casa");
        ((EditText) s.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) s.findViewById(R.id.editTextDomain)).setText(domain);
        s.findViewById(R.id.button4).performClick();
        assertTrue(Ui.waitFor(() -> s.getString(R.string.saveAlert).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** Back on the main screen (its tiles follow the camera mode now set), taps the tile of menuMain[index] and opens the screen it starts. */
    <T extends Activity> T tile(int index, Class<T> screen) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView g = main.findViewById(R.id.GridView_Main);
        String label = main.getResources().getStringArray(R.array.menuMain)[index];
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            android.view.View v = g.getAdapter().getView(i, null, g);
            if (label.equals(((android.widget.TextView) v.findViewById(R.id.ItemTextView_Lista_impostazioni)).getText().toString()))
                g.performItemClick(v, i, i);
        }
        return next(main, screen);
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }
}
