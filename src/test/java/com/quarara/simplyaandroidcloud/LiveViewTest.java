/*
 * Drives VideoLiveActivity for a plant whose cameras sit behind a recorder or are ONVIF cameras
 * reached directly, checking the titles shown, the camera picker, the credentials error and the
 * PTZ controls. Recorder tests call recorderPlant and read what the recorder received from
 * rec.actions; the ONVIF test starts an OnvifCamera on a local port, writes two camera rows into
 * the camera database and reads cam.moves. The helpers build the activity with the plant id and an
 * optional camera index, read a title, send a bare touch event and pick an entry from the popup
 * list.
 */
package com.quarara.simplyaandroidcloud;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.CamereService;
import videostub.OnvifCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view (menu tile 6) and its PTZ panel, against the stand-in recorder and an ONVIF camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends VideoTest {

    static VideoLiveActivity live(int cam) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoLiveActivity.class).putExtra("id_imp", PLANT);
        // A negative cam leaves the "cam" extra out, so the activity opens with no camera chosen;
        // 0 or more is passed as given.
        if (cam >= 0)
            i.putExtra("cam", cam);
        return Robolectric.buildActivity(VideoLiveActivity.class, i).setup().get();
    }

    static String title(VideoLiveActivity v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void press(View b, int action) {
        // Only the action matters: the event is at point (1,1) with zero times and no meta state.
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    static void pick(VideoLiveActivity v, int position) {
        v.findViewById(R.id.button6).performClick();
        // The camera menu opened by button6 is read back as the latest popup window, whose content
        // is the ListView of cameras; the item click picks by position.
        ListView l = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(l).performItemClick(position);
    }

    @Test
    public void recorderCamerasAreShownAndPicked() {
        recorderPlant(1);
        VideoLiveActivity v = live(-1);
        // The first title is awaited for up to 10 s; the second is only checked once the first is
        // filled.
        assertTrue(Ui.waitFor(() -> "Ingresso".equals(title(v, R.id.rec2tcam1)), 10000));
        assertEquals("Garage", title(v, R.id.rec2tcam2));
        pick(v, 1);
        assertTrue(Ui.waitFor(() -> "Garage".equals(title(v, R.id.rec2tcam1)), 5000));
        // After picking position 1 a single camera is shown: the second content view is GONE and
        // the PTZ panel stays hidden.
        assertEquals(View.GONE, v.findViewById(R.id.rec2content2).getVisibility());
        assertEquals(View.GONE, v.ptz.getVisibility());
    }

    /** The recorder refuses the stored user and password: the live view says so and shows no camera. */
    @Test
    public void wrongRecorderCredentialsAreReported() {
        recorderPlant(1);
        // Changing the recorder's password after the plant was stored makes the stored credentials
        // wrong; CaricaTutti reloads the cameras and the wait for statoRecordia -2 comes before
        // the activity opens.
        rec.password = "Cambiata1";
        CamereService.MiaIstanza.CaricaTutti(PLANT);
        assertTrue(Ui.waitFor(() -> CamereService.recordiaOption2.get(PLANT).statoRecordia == -2, 10000));
        VideoLiveActivity v = live(-1);
        assertTrue(Ui.waitFor(() -> v.getString(R.string.uspwderrSmart).equals(RecorderSettingsTest.message()), 10000));
        // An empty first title shows that no camera was listed.
        assertEquals("", title(v, R.id.rec2tcam1));
    }

    @Test
    public void ptzOfARecorderCameraMovesIt() {
        recorderPlant(1);
        VideoLiveActivity v = live(0);
        assertTrue(Ui.waitFor(() -> v.ptz != null && v.ptz.getVisibility() == View.VISIBLE, 10000));
        // Two DOWN/UP press pairs, a preset button release and a preset pick must together produce
        // the four actions awaited below; containsAll ignores their order.
        press(v.ptz.btn2, MotionEvent.ACTION_DOWN);
        press(v.ptz.btn2, MotionEvent.ACTION_UP);
        press(v.ptz.btn5, MotionEvent.ACTION_DOWN);
        press(v.ptz.btn5, MotionEvent.ACTION_UP);
        // Only ACTION_UP is sent to the preset button; the list it fills must hold two entries,
        // and item 1 is expected to send "preset 1 2".
        press(v.ptz.btnpreset, MotionEvent.ACTION_UP);
        assertEquals(2, v.ptz.listpreset.getAdapter().getCount());
        shadowOf(v.ptz.listpreset).performItemClick(1);
        // rec.actions is the failure message, so a timeout prints what the recorder did receive.
        assertTrue(rec.actions.toString(), Ui.waitFor(() -> rec.actions.containsAll(java.util.Arrays.asList("move 1 up", "move 1 stop", "home 1", "preset 1 2")), 10000));
    }

    /** Mode 4, opened for the second camera (0-based extra, as the notification sends it): that camera is shown and its PTZ moves it. */
    @Test
    public void onvifCameraPickedIsShownAndMoved() throws Exception {
        // The port the camera actually listens on is read back with cam.port() for each row's
        // HTTP_PORT.
        OnvifCamera cam = OnvifCamera.start(0, "admin", "Onvif123");
        try {
            paidMain();
            MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
            db.open();
            db.updateImpRecordia(PLANT, "127.0.0.1", "0", 4);
            db.close();
            // Mode 4 is set both in the database and in mImpostazioni, and InitCams runs before
            // the camera rows are updated.
            plant().mImpostazioni.modalitaCam = 4;
            CamereService.cm.InitCams(PLANT);
            for (int slot = 1; slot <= 2; slot++) {
                Hashtable<String, Object> v = new Hashtable<>();
                v.put("CAMERA_NAME", slot == 1 ? "Portico" : "Retro");
                v.put("IP", "127.0.0.1");
                v.put("HTTP_PORT", "" + cam.port());
                v.put("URL_ID", 3);
                v.put("USERNAME", "admin");
                v.put("PASSWORD", "Onvif123");
                // inCiclico is 0 for the first slot and 1 for the second.
                v.put("inCiclico", slot - 1);
                CamereService.dbv.open();
                // Rows are keyed by PLANT * 16 + slot, so slots 1 and 2 update ids PLANT*16+1 and
                // PLANT*16+2; the database is opened and closed around each update.
                CamereService.dbv.update("CAMERA_CONFIGURATION", "CAMERA_ID", "" + (PLANT * 16 + slot), v);
                CamereService.dbv.close();
            }
            CamereService.MiaIstanza.CaricaTutti(PLANT);
            // live(1) passes the 0-based index, so the second camera, "Retro", must be the visible
            // one and the first must be GONE.
            VideoLiveActivity v = live(1);
            assertTrue(Ui.waitFor(() -> v.ptz.getVisibility() == View.VISIBLE, 10000));
            assertEquals(2, CamereService.ncam);
            assertEquals(View.VISIBLE, CamereService.cams.get(PLANT).get(1).conten.getVisibility());
            assertEquals(View.GONE, CamereService.cams.get(PLANT).get(0).conten.getVisibility());
            press(v.ptz.btn6, MotionEvent.ACTION_DOWN);
            // Holding btn6 down must reach the camera as "move 0.5 0 0"; releasing it must send
            // "stop".
            assertTrue(Ui.waitFor(() -> cam.moves.contains("move 0.5 0 0"), 10000));
            press(v.ptz.btn6, MotionEvent.ACTION_UP);
            assertTrue(Ui.waitFor(() -> cam.moves.contains("stop"), 10000));
        } finally {
            // The camera is stopped in finally so a failed assertion does not leave it running.
            cam.stop();
        }
    }
}
