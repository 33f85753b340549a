/*
 * Tests the installer's camera settings against two stubs: the recorder stub rec and an ONVIF
 * camera stub started before each test with fixed credentials and stopped after it. Mode 1 must
 * store the recorder's address, port and mode and lead to its cameras being fetched. Mode 4 must
 * store a camera identified over ONVIF, while a camera that stops answering must give the error
 * toast and store nothing.
 */
package com.quarara.simplyaandroidcloud;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import quarara.app.combipad.CamereService;
import videostub.OnvifCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Camera settings (installer code): the camera mode and recorder, and the mode-4 ONVIF cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends VideoTest {
    OnvifCamera cam;

    @Before
    public void startCamera() throws Exception {
        // The stub's real port is read back with cam.port() wherever the app is given it.
        cam = OnvifCamera.start(0, "admin", "Onvif123");
    }

    @After
    public void stopCamera() {
        cam.stop();
    }

    static String[] impTecn() {
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.getImpTecn(PLANT);
        c.moveToFirst();
        // Columns 6, 13 and 14 of the plant's technical row, the last turned from int to text; the
        // first test expects them to read address, port and 1.
        String[] r = { c.getString(6), c.getString(13), "" + c.getInt(14) };
        c.close();
        db.close();
        return r;
    }

    @Test
    public void recorderModeSavesAddressAndCredentials() {
        paidMain();
        impostazioniTelecamereActivity s = installer(9, impostazioniTelecamereActivity.class);
        ((Spinner) s.findViewById(R.id.spinnerVideoDispositivo)).setSelection(1);
        // Gives the spinner's selection time to be handled before its fields are filled.
        Ui.waitFor(() -> false, 100);
        ((EditText) s.findViewById(R.id.EditTextipRecordia)).setText("127.0.0.1");
        ((EditText) s.findViewById(R.id.EditTextportRecordia)).setText("" + rec.port());
        ((EditText) s.findViewById(R.id.editTextportRecordia4)).setText("admin");
        ((EditText) s.findViewById(R.id.editTextportRecordia5)).setText("Video2024");
        s.findViewById(R.id.button4).performClick();
        assertEquals("127.0.0.1 " + rec.port() + " 1", String.join(" ", impTecn()));
        assertEquals(1, plant().mImpostazioni.modalitaCam);
        assertTrue(s.findViewById(R.id.button7).isEnabled());
        assertTrue("cameras of the recorder", Ui.waitFor(() -> CamereService.recordiaOption2.get(PLANT).statoRecordia == 3, 10000));
        assertEquals("admin", CamereService.recordiaOption2.get(PLANT).us);
    }

    @Test
    public void onvifCameraIsFoundAndStored() {
        paidMain();
        impostazioniTelecamereActivity s = installer(9, impostazioniTelecamereActivity.class);
        ((Spinner) s.findViewById(R.id.spinnerVideoDispositivo)).setSelection(4);
        Ui.waitFor(() -> false, 100);
        ((EditText) s.findViewById(R.id.EditTextipCam)).setText("127.0.0.1");
        s.findViewById(R.id.button4).performClick();
        s.findViewById(R.id.progCams2).performClick();
        SetCameraActivity c = next(s, SetCameraActivity.class);
        c.findViewById(R.id.ImpCam_cam1).performClick();
        Spinner type = c.findViewById(R.id.ImpCamURL_ID);
        // The camera type is picked through camStrings entry 11's own spinner index rather than a
        // fixed position.
        type.setSelection(CamereService.camStrings.get(11).index);
        ((EditText) c.findViewById(R.id.ImpCamCAMERA_NAME)).setText("Portico");
        ((EditText) c.findViewById(R.id.ImpCamHTTP_PORT)).setText("" + cam.port());
        ((EditText) c.findViewById(R.id.ImpCamUSERNAME)).setText("admin");
        ((EditText) c.findViewById(R.id.ImpCamPASSWORD)).setText("Onvif123");
        c.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> c.getString(R.string.SalvaOK).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Camera 1 of this plant is keyed 1 + PLANT * 16, so each plant has a block of 16 keys;
        // the value holds the stub's port and profile.
        assertEquals("/" + cam.port() + "/Profile_1@@@1", CamereService.camStringOnvif.get(1 + PLANT * 16));
        assertEquals("Portico", CamereService.cams.get(PLANT).get(0).tag);

        // a camera that answers nothing: the code's error, nothing stored
        c.findViewById(R.id.ImpCam_cam2).performClick();
        type.setSelection(CamereService.camStrings.get(11).index);
        // Stopping the stub before saving camera 2 makes identification fail; the 20 s wait allows
        // for the app's attempt to give up.
        cam.stop();
        c.findViewById(R.id.SetZone_btnSalva).performClick();
        assertTrue(Ui.waitFor(() -> c.getString(R.string.ErrIdentifyOnvif).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Key 2 + PLANT * 16 is camera 2's slot, which must stay empty.
        assertEquals(null, CamereService.camStringOnvif.get(2 + PLANT * 16));
    }
}
