/*
 * Shows and edits the stored settings of up to 16 cameras for the active USBCombiManager entry,
 * one camera at a time. Tapping one of the 16 camera buttons highlights it and loads that camera's
 * row from CamereService.cams into the form. It then applies the field visibility rules for the
 * camera's type, both directly and through the type spinner's listener. The save button writes the
 * form to the CAMERA_CONFIGURATION table under CAMERA_ID (camSelected + 1) + active_imp * 16; for
 * URL_ID 11 with a non-empty dns it first probes the device on a worker thread, behind a progress
 * dialog, to derive the stream path and RTSP port. onResume attaches the USB message handler, and
 * onPause detaches it and reloads the cameras; with active_imp at -1 the activity starts
 * selezionaImpiantoActivity and finishes.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.WiresharkOnvif;
import quarara.app.combipad.database.VideoDatabase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.freedesktop.gstreamer.tutorial_3.Tutorial3;

/**
 * Holds the selected camera index and the widget wiring in instance fields, so the button
 * listener, the spinner listener and the save handler all read the same camSelected and dns.
 */
public class SetCameraActivity extends Activity {
    /**
     * View ids of the 16 camera buttons, in camera order; index i here matches index i in the two
     * image arrays below and in CamereService.cams. All entries stay 0 until SetTastiCamere fills
     * them.
     */
    int[] idCams = new int[16];
    /**
     * Image shown on each camera button while it is not selected.
     */
    int[] idCamsI = new int[16];
    /**
     * Image shown on the camera button that is selected; exactly one button carries it after a tap
     * that matches an id.
     */
    int[] idCamsIb = new int[16];
    /**
     * Created in onCreate and not cancelable by the user, so it stays up until one of the worker
     * thread's UI runnables dismisses it.
     */
    ProgressDialog loadOnvif = null;
    /**
     * Taken from the launching intent's "dns" extra. It is written as the IP column on save, used
     * as host for the ONVIF probe and passed to CaricaTelecamere in onPause.
     */
    String dns = "";
    /**
     * Index 0..15 of the last tapped camera button; the 1-based camera number is camSelected + 1,
     * and the database id adds active_imp * 16 (camSelected 2 with active_imp 1 gives 3 + 16 =
     * 19).
     */
    int camSelected = 0;
    /**
     * Taken from USBCombiManager in onCreate only when active_imp is not -1; the handler uses it
     * to check the connection before reading a packet.
     */
    private DatiManager accessoryManager;
    /**
     * Root view of activity_set_camera, inflated by hand in onCreate and passed to setContentView.
     */
    private View wind;
    /**
     * Shared by all 16 camera buttons; it tells them apart only by comparing the clicked view's id
     * with idCams.
     */
    View.OnClickListener tastiCamereEv = new View.OnClickListener() {

        // Scans every slot, so one pass both sets the selected image on the match and resets the
        // others to their normal image.
        @Override
        public void onClick(View v) {
            // Stays -1 when the clicked id is not in idCams, which hides the settings zone at the
            // end.
            int trovato = -1;
            for (int i = 0; i < idCams.length; i++) {
                if (v.getId() == idCams[i]) {
                    camSelected = i;
                    trovato = i;
                    ((ImageView) findViewById(idCams[i]))
                            .setImageResource(idCamsIb[i]);
                    // A button whose index has no entry in the active camera list only changes its
                    // image; the form fields keep what they held before.
                    if (CamereService.cams.get(USBCombiManager.active_imp).size() > i) {
                        // Reads the column values straight from the returned cursor, so it must
                        // already be positioned on the camera's row.
                        Cursor cur = CamereService.cams.get(USBCombiManager.active_imp).get(i).getCamSetCursor();
                        // Captured as a final local so the spinner listener created below keeps
                        // this camera's stored RTSP port for later selections.
                        final String rtspp = cur.getString(cur.getColumnIndex("RTSP_PORT"));
                        ((EditText) findViewById(R.id.ImpCamCAMERA_NAME)).setText(cur.getString(cur.getColumnIndex("CAMERA_NAME")));
                        ((EditText) findViewById(R.id.ImpCamHTTP_PORT)).setText(cur.getString(cur.getColumnIndex("HTTP_PORT")));

                        ((CheckBox) findViewById(R.id.checkPtz)).setChecked(cur.getInt(cur.getColumnIndex("inCiclico")) > 0);

                        ((Spinner) findViewById(R.id.ImpCamURL_ID)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            // Replaced on every camera tap. Positions 0, 1 and 10 show the RTSP,
                            // HTTP and checkPtz fields; position 1 hides the user and password
                            // rows; position 11 shows only HTTP plus the extra string field; any
                            // other position shows only HTTP.
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                // Both RTSP-capable positions fill the RTSP field from the
                                // captured stored value, falling back to 554 when that value is
                                // null or empty.
                                if (pos == 0) {
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.VISIBLE);

                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                                    ((TextView) findViewById(R.id.textPtz)).setVisibility(View.VISIBLE);
                                    ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.VISIBLE);

                                    if (rtspp != null && !rtspp.isEmpty()) {
                                        ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText(rtspp);
                                    } else {
                                        ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText("554");
                                    }

                                    // Credentials are needed for this position, so both rows are
                                    // shown.
                                    findViewById(R.id.ImpCamRowUser).setVisibility(View.VISIBLE);
                                    findViewById(R.id.ImpCamRowPW).setVisibility(View.VISIBLE);

                                    // The extra string field belongs only to position 11 and is
                                    // hidden for every other type.
                                    findViewById(R.id.ImpCamString_TEXT).setVisibility(View.GONE);
                                    findViewById(R.id.ImpCamString_EDIT).setVisibility(View.GONE);
                                } else if (pos == 1) {
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.VISIBLE);

                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                                    ((TextView) findViewById(R.id.textPtz)).setVisibility(View.VISIBLE);
                                    ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.VISIBLE);

                                    // Same port filling as position 0; this position differs only
                                    // by hiding the credentials rows below.
                                    if (rtspp != null && !rtspp.isEmpty()) {
                                        ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText(rtspp);
                                    } else {
                                        ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText("554");
                                    }

                                    // Hides the user and password rows for this type; the save
                                    // handler still reads and stores whatever text those fields
                                    // hold.
                                    findViewById(R.id.ImpCamRowUser).setVisibility(View.GONE);
                                    findViewById(R.id.ImpCamRowPW).setVisibility(View.GONE);

                                    findViewById(R.id.ImpCamString_TEXT).setVisibility(View.GONE);
                                    findViewById(R.id.ImpCamString_EDIT).setVisibility(View.GONE);
                                } else if (pos == 10) {
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.VISIBLE);

                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                                    ((TextView) findViewById(R.id.textPtz)).setVisibility(View.VISIBLE);
                                    ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.VISIBLE);

                                    // A stored RTSP value of -1 hides the RTSP field and label
                                    // instead of showing the number; any other non-empty value is
                                    // parsed and shown as is.
                                    if (rtspp != null && !rtspp.isEmpty()) {
                                        if (Integer.parseInt(rtspp) == -1) {
                                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.GONE);
                                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.GONE);
                                        } else {
                                            ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText(rtspp);
                                        }
                                    } else {
                                        ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText("554");
                                    }

                                    // Credentials are shown for this type, as for position 0.
                                    findViewById(R.id.ImpCamRowUser).setVisibility(View.VISIBLE);
                                    findViewById(R.id.ImpCamRowPW).setVisibility(View.VISIBLE);

                                    findViewById(R.id.ImpCamString_TEXT).setVisibility(View.GONE);
                                    findViewById(R.id.ImpCamString_EDIT).setVisibility(View.GONE);
                                } else if (pos == 11) {
                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                                    ((TextView) findViewById(R.id.textPtz)).setVisibility(View.GONE);
                                    ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.GONE);

                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.GONE);

                                    ((EditText) findViewById(R.id.ImpCamString_EDIT)).setText(
                                            CamereService.camStringOnvif.get((camSelected + 1) + USBCombiManager.active_imp * 16));

                                    // Credentials and the extra string field are shown; the string
                                    // field was filled just above from camStringOnvif under key
                                    // (camSelected + 1) + active_imp * 16.
                                    findViewById(R.id.ImpCamRowUser).setVisibility(View.VISIBLE);
                                    findViewById(R.id.ImpCamRowPW).setVisibility(View.VISIBLE);

                                    findViewById(R.id.ImpCamString_TEXT).setVisibility(View.VISIBLE);
                                    findViewById(R.id.ImpCamString_EDIT).setVisibility(View.VISIBLE);
                                } else {
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.GONE);

                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                                    ((TextView) findViewById(R.id.textPtz)).setVisibility(View.GONE);
                                    ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.GONE);

                                    // Puts 80 in the HTTP field only when it is empty, so a port
                                    // loaded from the database or typed by the user is kept.
                                    String httpp = ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
                                    if (httpp.isEmpty()) {
                                        ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setText("80");
                                    }

                                    findViewById(R.id.ImpCamRowUser).setVisibility(View.VISIBLE);
                                    findViewById(R.id.ImpCamRowPW).setVisibility(View.VISIBLE);

                                    findViewById(R.id.ImpCamString_TEXT).setVisibility(View.GONE);
                                    findViewById(R.id.ImpCamString_EDIT).setVisibility(View.GONE);
                                }
                            }

                            // Nothing is changed when the selection is cleared, so the fields keep
                            // their last visibility.
                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                        // Maps the stored URL_ID to the CamType's index, which setSelection below
                        // uses as the spinner position. This works only while each index equals
                        // that type's position in the adapter list built in onCreate.
                        int url_id = CamereService.camStrings.get(cur.getInt(cur.getColumnIndex("URL_ID"))).index;
                        // Applies the same visibility rules as the listener but keyed on the
                        // stored type; setSelection may not call the listener when the position
                        // does not change, so the form is set up here first.
                        if (url_id == 0) {
                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.VISIBLE);

                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                            ((TextView) findViewById(R.id.textPtz)).setVisibility(View.VISIBLE);
                            ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.VISIBLE);

                            // Same RTSP fallback as the listener: the stored value when present,
                            // otherwise 554.
                            if (rtspp != null && !rtspp.isEmpty()) {
                                ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText(rtspp);
                            } else {
                                ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText("554"); //hardcoded :-)
                            }

                            // Reads the HTTP field after it was filled from the cursor, so 80 is
                            // set only when the stored value was empty.
                            final String httpp = ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
                            if (httpp.isEmpty()) {
                                ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setText("80");
                            }

                            // Credentials rows are shown for this type and the extra string field
                            // is hidden.
                            findViewById(R.id.ImpCamRowUser).setVisibility(View.VISIBLE);
                            findViewById(R.id.ImpCamRowPW).setVisibility(View.VISIBLE);

                            findViewById(R.id.ImpCamString_TEXT).setVisibility(View.GONE);
                            findViewById(R.id.ImpCamString_EDIT).setVisibility(View.GONE);
                        } else if (url_id == 1) {
                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.VISIBLE);

                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                            ((TextView) findViewById(R.id.textPtz)).setVisibility(View.VISIBLE);
                            ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.VISIBLE);

                            // Fills the RTSP field for this type the same way as index 0.
                            if (rtspp != null && !rtspp.isEmpty()) {
                                ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText(rtspp);
                            } else {
                                ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText("554"); //hardcoded :-)
                            }

                            // HTTP default of 80 applies only to an empty field, as in the other
                            // branches.
                            final String httpp = ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
                            if (httpp.isEmpty()) {
                                ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setText("80");
                            }

                            // This type hides the credentials rows; their text is still filled
                            // below from the cursor.
                            findViewById(R.id.ImpCamRowUser).setVisibility(View.GONE);
                            findViewById(R.id.ImpCamRowPW).setVisibility(View.GONE);

                            findViewById(R.id.ImpCamString_TEXT).setVisibility(View.GONE);
                            findViewById(R.id.ImpCamString_EDIT).setVisibility(View.GONE);
                        } else if (url_id == 10) {
                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.VISIBLE);

                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                            ((TextView) findViewById(R.id.textPtz)).setVisibility(View.VISIBLE);
                            ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.VISIBLE);

                            // A stored RTSP value of -1 hides the field and label; otherwise the
                            // stored text is shown, and an empty value becomes 554.
                            if (rtspp != null && !rtspp.isEmpty()) {
                                if (Integer.parseInt(rtspp) == -1) {
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.GONE);
                                } else {
                                    ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText(rtspp);
                                }
                            } else {
                                ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText("554"); //hardcoded :-)
                            }

                            // Same HTTP default rule as the other branches.
                            final String httpp = ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
                            if (httpp.isEmpty()) {
                                ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setText("80");
                            }

                            // Credentials rows are shown and the extra string field hidden for
                            // this type.
                            findViewById(R.id.ImpCamRowUser).setVisibility(View.VISIBLE);
                            findViewById(R.id.ImpCamRowPW).setVisibility(View.VISIBLE);

                            findViewById(R.id.ImpCamString_TEXT).setVisibility(View.GONE);
                            findViewById(R.id.ImpCamString_EDIT).setVisibility(View.GONE);

                            findViewById(R.id.ImpCamRowUser).setVisibility(View.VISIBLE);
                            findViewById(R.id.ImpCamRowPW).setVisibility(View.VISIBLE);
                        } else if (url_id == 11) {
                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                            ((TextView) findViewById(R.id.textPtz)).setVisibility(View.GONE);
                            ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.GONE);

                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.GONE);

                            // RTSP and checkPtz are hidden for this type, leaving HTTP; it gets 80
                            // only when empty.
                            final String httpp = ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
                            if (httpp.isEmpty()) {
                                ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setText("80");
                            }

                            findViewById(R.id.ImpCamRowUser).setVisibility(View.VISIBLE);
                            findViewById(R.id.ImpCamRowPW).setVisibility(View.VISIBLE);
                            // The extra string field is shown here and then filled from
                            // camStringOnvif for this camera's id.
                            findViewById(R.id.ImpCamString_TEXT).setVisibility(View.VISIBLE);
                            findViewById(R.id.ImpCamString_EDIT).setVisibility(View.VISIBLE);

                            ((EditText) findViewById(R.id.ImpCamString_EDIT)).setText(
                                    CamereService.camStringOnvif.get((camSelected + 1) + USBCombiManager.active_imp * 16));
                        } else { //Altre telecamere
                            ((TextView) findViewById(R.id.textPtz)).setVisibility(View.GONE);
                            ((CheckBox) findViewById(R.id.checkPtz)).setVisibility(View.GONE);

                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.GONE);

                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);

                            // Types not handled above show only HTTP, with 80 when the field is
                            // empty.
                            final String httpp = ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
                            if (httpp.isEmpty()) {
                                ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setText("80");
                            }

                            // Credentials rows are shown and the extra string field is hidden for
                            // these types.
                            findViewById(R.id.ImpCamRowUser).setVisibility(View.VISIBLE);
                            findViewById(R.id.ImpCamRowPW).setVisibility(View.VISIBLE);

                            // Hidden here because only index 11 uses the extra string field.
                            findViewById(R.id.ImpCamString_TEXT).setVisibility(View.GONE);
                            findViewById(R.id.ImpCamString_EDIT).setVisibility(View.GONE);
                        }
                        ((Spinner) findViewById(R.id.ImpCamURL_ID)).setSelection(url_id);
                        ((EditText) findViewById(R.id.ImpCamUSERNAME)).setText(cur.getString(cur.getColumnIndex("USERNAME")));
                        ((EditText) findViewById(R.id.ImpCamPASSWORD)).setText(cur.getString(cur.getColumnIndex("PASSWORD")));
                    }
                } else
                    ((ImageView) findViewById(idCams[i]))
                            .setImageResource(idCamsI[i]);
            }

            // The settings zone is shown only when the click matched one of the 16 buttons.
            ZoneCam.setVisibility(trovato == -1 ? View.GONE : View.VISIBLE);
        }
    };
    /**
     * Container that receives the set_zone_cam layout in onCreate; its visibility follows the
     * camera selection.
     */
    private View ZoneCam;
    /**
     * Receives messages from the USBCombiManager instance while attached between onResume and
     * onPause; it runs on the thread whose looper created it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgLength = msg.arg1;

            // Only what == 0 is handled; other message kinds fall through with no effect.
            switch (msg.what) {
                case 0:

                    // The payload is cast to USBAccessoryManagerMessage, so a what-0 message must
                    // carry that type in obj.
                    switch (((USBAccessoryManagerMessage) msg.obj).type) {
                        case READ:
                            // A READ that arrives after the accessory disconnects is dropped
                            // before its packet is touched.
                            if (!accessoryManager.isConnected())
                                return;

                            // Reads the first byte of the command packet; nothing else in this
                            // handler acts on it.
                            byte azione = ((USBAccessoryManagerMessage) msg.obj).commandPacket[0];
                            break;
                    }
                    break;
            }
        }
    };

    // Controllo Codice d'avviamento
    void checkLogin() {

        // Sends the user to the code entry screen when start codes are enabled and more than 5 *
        // 60 * 3 * 1000 = 900,000 ms have passed since mImpostazioni.lastLogin of the active
        // entry.
        if (USBCombiManager.enableStartCode && (System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > (5 * 60 * 3 * 1000))) // 15 Minuti
        {
            // The extras tell the code entry screen its title and that this is a "login" check.
            Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            startActivity(intent);
            // Finishes this screen so it is not left under the code entry screen.
            finish();
        }
    }

    /**
     * Wraps the base context with ViewPump so every view inflated by this activity goes through
     * its interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Opens impostazioniTelecamereActivity explicitly before the default back handling finishes
     * this activity.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(SetCameraActivity.this,
                impostazioniTelecamereActivity.class);
        startActivity(i);
        super.onBackPressed();
    }

    /**
     * Builds the form and selects camera 1. When active_imp is -1 it leaves at once, before any
     * view lookups or listener setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent, so the layout's root layout parameters are not applied from
        // a parent.
        wind = inflater.inflate(R.layout.activity_set_camera, null);
        setContentView(wind);

        // getStringExtra gives null when the extra is missing; the later uses of dns call methods
        // on it and concatenate it.
        dns = getIntent().getStringExtra("dns");

        // Without an active entry there is no camera list or accessory manager to use, so the
        // activity hands over to selezionaImpiantoActivity with changeImp false and returns.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            Intent intent = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(intent);
            finish();
            return;
        } else
            accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

        // Looked up before the zone layout is inflated into it and before SetTastiCamere, whose
        // listener toggles its visibility.
        ZoneCam = findViewById(R.id.ImpCam_ZoneSettings);

        // Built once and reused for every ONVIF save; it is shown on the UI thread and dismissed
        // from runnables posted back by the worker thread.
        loadOnvif = new ProgressDialog(this);
        loadOnvif.setTitle(getString(R.string.PleaseWait2));
        loadOnvif.setMessage(getString(R.string.IdentifyOnvif));
        loadOnvif.setCancelable(false);

        // Inflates set_zone_cam as children of the ZoneCam container.
        inflater.inflate(R.layout.set_zone_cam,
                (ViewGroup) ZoneCam);
        // Must run before the performClick below, because it fills idCams; before that every entry
        // is 0.
        SetTastiCamere();

        Spinner spin = (Spinner) findViewById(R.id.ImpCamURL_ID);

        // Spinner order is the iteration order of camStrings.values(); the index field of each
        // CamType has to match that order for setSelection(url_id) to land on the right type.
        LinkedList<CamereService.CamType> typs = new LinkedList<>(CamereService.camStrings.values());
        ArrayAdapter<CamereService.CamType> adapter = new ArrayAdapter<>(this.getBaseContext(),
                R.layout.spinner_item, typs);
        spin.setAdapter(adapter);
        // Hands the activity to ActivityEx once the form is set up.
        ActivityEx.ActivityCreate(this);

        // Simulates a tap on the first camera button so the form opens filled with camera 1.
        findViewById(idCams[0]).performClick();
    }

    /**
     * Re-checks the active entry on every resume, since it can change while this activity is in
     * the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Same hand-over as in onCreate but with changeImp true; the return keeps getInstance from
        // being called with -1.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = true;
            Intent intent = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Pairs with detach in onPause, so USB messages reach the handler only while this activity
        // is in front.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
        // Runs after attach, so a timed-out login still finishes this activity through checkLogin.
        checkLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipped when active_imp is -1, the case where onResume finished without attaching.
        if (USBCombiManager.active_imp != -1) {
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
            // Reloads the cameras of the active entry with dns after the handler is detached.
            CamereService.MiaIstanza.CaricaTelecamere(USBCombiManager.active_imp, dns);
        }
    }

    /**
     * Fills the three parallel id arrays in camera order, attaches the shared button listener and
     * installs the save handler. Any exception is only printed, which would leave later buttons
     * without listeners.
     */
    protected void SetTastiCamere() {
        try {

            // Button i here must be camera i + 1, since the click handler derives the camera
            // number and database id from the array index.
            idCams[0] = R.id.ImpCam_cam1;
            idCams[1] = R.id.ImpCam_cam2;
            idCams[2] = R.id.ImpCam_cam3;
            idCams[3] = R.id.ImpCam_cam4;
            idCams[4] = R.id.ImpCam_cam5;
            idCams[5] = R.id.ImpCam_cam6;
            idCams[6] = R.id.ImpCam_cam7;
            idCams[7] = R.id.ImpCam_cam8;
            idCams[8] = R.id.ImpCam_cam9;
            idCams[9] = R.id.ImpCam_cam10;
            idCams[10] = R.id.ImpCam_cam11;
            idCams[11] = R.id.ImpCam_cam12;
            idCams[12] = R.id.ImpCam_cam13;
            idCams[13] = R.id.ImpCam_cam14;
            idCams[14] = R.id.ImpCam_cam15;
            idCams[15] = R.id.ImpCam_cam16;

            // Creo le combinazioni
            idCamsI[0] = R.drawable.cam1;
            // Normal images in the same camera order as idCams.
            idCamsI[1] = R.drawable.cam2;
            idCamsI[2] = R.drawable.cam3;
            idCamsI[3] = R.drawable.cam4;
            idCamsI[4] = R.drawable.cam5;
            idCamsI[5] = R.drawable.cam6;
            idCamsI[6] = R.drawable.cam7;
            idCamsI[7] = R.drawable.cam8;
            idCamsI[8] = R.drawable.cam9;
            idCamsI[9] = R.drawable.cam10;
            idCamsI[10] = R.drawable.cam11;
            idCamsI[11] = R.drawable.cam12;
            idCamsI[12] = R.drawable.cam13;
            idCamsI[13] = R.drawable.cam14;
            idCamsI[14] = R.drawable.cam15;
            idCamsI[15] = R.drawable.cam16;

            // Selected images in the same camera order.
            idCamsIb[0] = R.drawable.cam1b;
            idCamsIb[1] = R.drawable.cam2b;
            idCamsIb[2] = R.drawable.cam3b;
            idCamsIb[3] = R.drawable.cam4b;
            idCamsIb[4] = R.drawable.cam5b;
            idCamsIb[5] = R.drawable.cam6b;
            idCamsIb[6] = R.drawable.cam7b;
            idCamsIb[7] = R.drawable.cam8b;
            idCamsIb[8] = R.drawable.cam9b;
            idCamsIb[9] = R.drawable.cam10b;
            idCamsIb[10] = R.drawable.cam11b;
            idCamsIb[11] = R.drawable.cam12b;
            idCamsIb[12] = R.drawable.cam13b;
            idCamsIb[13] = R.drawable.cam14b;
            idCamsIb[14] = R.drawable.cam15b;
            idCamsIb[15] = R.drawable.cam16b;

            // Every button gets the same listener, which matches the clicked id against idCams.
            for (int i = 0; i < idCams.length; i++) {
                findViewById(idCams[i])
                        .setOnClickListener(tastiCamereEv);
            }

            // Reads all form fields on the UI thread, then saves either synchronously or, for the
            // ONVIF type, on a worker thread.
            findViewById(R.id.SetZone_btnSalva).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            try {
                                // camSelected is the index of the last tapped button, 0 to 15.
                                if (camSelected > -1) {
                                    VideoDatabase dbv = CamereService.dbv;

                                    final Hashtable<String, Object> fileValues = new Hashtable<>();
                                    // The save branches go by the selected CamType's URL_ID, while
                                    // the display branches above go by spinner position.
                                    final int uri_id = Integer.valueOf(((CamereService.CamType) ((Spinner) findViewById(R.id.ImpCamURL_ID)).getSelectedItem()).URL_ID);
                                    // All field texts are read here, on the UI thread, into final
                                    // locals so the worker thread never touches the views.
                                    final String httpp = ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
                                    final String rtspp = ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).getText().toString();
                                    final String camName = ((TextView) findViewById(R.id.ImpCamCAMERA_NAME)).getText().toString();
                                    final String us = ((TextView) findViewById(R.id.ImpCamUSERNAME)).getText().toString();
                                    final String pw = ((TextView) findViewById(R.id.ImpCamPASSWORD)).getText().toString();
                                    final String stringOnvif = ((TextView) findViewById(R.id.ImpCamString_EDIT)).getText().toString();
                                    // Stored as the inCiclico column, the same column the load
                                    // step reads to tick checkPtz.
                                    final int checkPTZ = ((CheckBox) findViewById(R.id.checkPtz)).isChecked() ? 1 : 0;

                                    // The probe needs a host, so with an empty dns a URL_ID 11
                                    // save takes the synchronous path below.
                                    if (uri_id == 11 && !dns.isEmpty()) {
                                        loadOnvif.show();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Asks the device at dns:httpp for a stream URI with
                                                // the typed credentials; a null result moves on to
                                                // the snapshot URI branch.
                                                String uri = WiresharkOnvif.getUri(dns + ":" + httpp, us, pw);
                                                if (uri != null) {
                                                    // Stays 554 unless the URI names a port or, without
                                                    // one, the RTSP field holds an integer.
                                                    int RTSP_PORT_ONVIF = 554;
                                                    String uriOnvif = uri.replace("rtsp://", "");
                                                    if (uriOnvif.contains(":")) {
                                                        int x = uriOnvif.indexOf(":");
                                                        int y = uriOnvif.indexOf("/");
                                                        RTSP_PORT_ONVIF = Integer.parseInt(uriOnvif.substring(x + 1, y));
                                                    } else {
                                                        // Without a port in the URI, the RTSP field is
                                                        // used when it holds an integer; otherwise 554 stays.
                                                        try {
                                                            // A non-numeric field throws and leaves 554.
                                                            RTSP_PORT_ONVIF = Integer.parseInt(rtspp);
                                                        } catch (NumberFormatException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    // Keeps the path from the first '/' and turns HTML
                                                    // entities back into characters, e.g.
                                                    // "/live?a=1&amp;b=2" becomes "/live?a=1&b=2".
                                                    String stringUri = StringEscapeUtils.unescapeHtml4(uriOnvif.substring(uriOnvif.indexOf("/"), uriOnvif.length()));
                                                    // Builds a test URL from dns, the derived port and
                                                    // the path, so the host always comes from dns rather
                                                    // than from the URI the device returned.
                                                    boolean start = Tutorial3.startCamId(camSelected + 1, "rtsp://" + dns + ":" + (RTSP_PORT_ONVIF) + stringUri,
                                                            us, pw, false);
                                                    // When the test stream cannot be started the path is
                                                    // stored with the "@@@0" suffix without trying
                                                    // playback.
                                                    if (start) {
                                                        Tutorial3.PlayId(camSelected + 1);
                                                        try {
                                                            // Waits one second after PlayId, then polls IsPlay
                                                            // every 500 ms for up to 3000 ms, about four seconds
                                                            // at most.
                                                            Thread.sleep(1000);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                        long now = System.currentTimeMillis();
                                                        while (System.currentTimeMillis() - now < 3000 && !Tutorial3.IsPlay(camSelected + 1)) {
                                                            try {
                                                                Thread.sleep(500);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        // The suffix records the result of the test: "@@@1"
                                                        // when the stream was playing, "@@@0" when it was
                                                        // not.
                                                        if (Tutorial3.IsPlay(camSelected + 1)) {
                                                            Log.e("CombiPad", "onvif play!");
                                                            // The test stream is stopped whether or not it
                                                            // started playing.
                                                            Tutorial3.stopCamId(camSelected + 1);
                                                            // Key is the same number used as CAMERA_ID, e.g.
                                                            // camSelected 0 and active_imp 2 give 1 + 32 = 33.
                                                            CamereService.camStringOnvif.put((camSelected + 1) + USBCombiManager.active_imp * 16, stringUri + "@@@1");
                                                        } else {
                                                            Tutorial3.stopCamId(camSelected + 1);
                                                            CamereService.camStringOnvif.put((camSelected + 1) + USBCombiManager.active_imp * 16, stringUri + "@@@0");
                                                        }
                                                    } else {
                                                        CamereService.camStringOnvif.put((camSelected + 1) + USBCombiManager.active_imp * 16, stringUri + "@@@0");
                                                    }
                                                    // Called after the map entry is set, before the
                                                    // database row is updated.
                                                    CamereService.serializeStringOnvif();

                                                    VideoDatabase dbv = CamereService.dbv;
                                                    final Hashtable<String, Object> fileValues = new Hashtable<>();

                                                    fileValues.put("CAMERA_NAME", camName);
                                                    fileValues.put("IP", dns);
                                                    fileValues.put("HTTP_PORT", httpp);
                                                    // Stores the derived port as an int, not the text
                                                    // typed in the RTSP field.
                                                    fileValues.put("RTSP_PORT", RTSP_PORT_ONVIF);
                                                    fileValues.put("URL_ID", uri_id);
                                                    fileValues.put("USERNAME", us);
                                                    fileValues.put("PASSWORD", pw);
                                                    fileValues.put("inCiclico", checkPTZ);
                                                    dbv.open();
                                                    // The row is picked by CAMERA_ID (camSelected + 1) +
                                                    // active_imp * 16, passed as a string.
                                                    dbv.update("CAMERA_CONFIGURATION", "CAMERA_ID", String.valueOf((camSelected + 1) + (USBCombiManager.active_imp * 16)), fileValues);
                                                    dbv.close();

                                                    // Copied to a final local because RTSP_PORT_ONVIF is
                                                    // reassigned, and the runnable below can only
                                                    // capture an effectively final value.
                                                    final int RTSP_PORT = RTSP_PORT_ONVIF;
                                                    // View changes and the toast run on the UI thread;
                                                    // this code runs on the worker thread.
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                // Dismissed first so the dialog closes even if a
                                                                // later step in this block throws; any exception
                                                                // here is ignored.
                                                                loadOnvif.dismiss();
                                                                ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.VISIBLE);
                                                                ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.VISIBLE);
                                                                ((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText(String.valueOf(RTSP_PORT));
                                                                // Reloads this one camera, given active_imp and the
                                                                // 1-based camera number, after its row and string
                                                                // entry are stored.
                                                                CamereService.MiaIstanza.CaricaTelecamera(USBCombiManager.active_imp, camSelected + 1);
                                                                Toast.makeText(loadOnvif.getContext(),
                                                                        R.string.SalvaOK, Toast.LENGTH_SHORT).show();
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // Fallback when no stream URI came back: asks for a
                                                    // snapshot URI with the same host and credentials.
                                                    String uriSnap = WiresharkOnvif.getUriSnap(dns + ":" + httpp, us, pw);
                                                    if (uriSnap != null) {
                                                        String uriOnvif = uriSnap.replace("http://", "");
                                                        // Saved as -1, the value the type-10 display
                                                        // branches treat as hiding the RTSP field.
                                                        int RTSP_PORT = -1;
                                                        String stringUri = StringEscapeUtils.unescapeHtml4(uriOnvif.substring(uriOnvif.indexOf("/"), uriOnvif.length()));
                                                        CamereService.camStringOnvif.put((camSelected + 1) + USBCombiManager.active_imp * 16, stringUri);
                                                        CamereService.serializeStringOnvif();
                                                        VideoDatabase dbv = CamereService.dbv;
                                                        final Hashtable<String, Object> fileValues = new Hashtable<>();

                                                        fileValues.put("CAMERA_NAME", camName);
                                                        fileValues.put("IP", dns);
                                                        fileValues.put("HTTP_PORT", httpp);
                                                        // Stores -1 in RTSP_PORT for a camera that gave only
                                                        // a snapshot URI.
                                                        fileValues.put("RTSP_PORT", RTSP_PORT);
                                                        fileValues.put("URL_ID", uri_id);
                                                        fileValues.put("USERNAME", us);
                                                        fileValues.put("PASSWORD", pw);
                                                        fileValues.put("inCiclico", checkPTZ);

                                                        dbv.open();
                                                        dbv.update("CAMERA_CONFIGURATION", "CAMERA_ID", String.valueOf((camSelected + 1) + (USBCombiManager.active_imp * 16)), fileValues);
                                                        dbv.close();
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                try {
                                                                    loadOnvif.dismiss();
                                                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.GONE);
                                                                    ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.GONE);
                                                                    CamereService.MiaIstanza.CaricaTelecamera(USBCombiManager.active_imp, camSelected + 1);
                                                                    Toast.makeText(loadOnvif.getContext(),
                                                                            R.string.SalvaOK, Toast.LENGTH_SHORT).show();
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        // With neither URI found, nothing is saved; the
                                                        // dialog is closed and an error toast shown.
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                try {
                                                                    loadOnvif.dismiss();
                                                                    Toast.makeText(loadOnvif.getContext(),
                                                                            R.string.ErrIdentifyOnvif, Toast.LENGTH_SHORT).show();
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }).start();
                                    } else {
                                        // Synchronous save for every case other than URL_ID 11
                                        // with a non-empty dns.
                                        fileValues.put("CAMERA_NAME", camName);
                                        fileValues.put("IP", dns);

                                        // Only URL_ID 1 and 2 store the RTSP field text and keep
                                        // the RTSP field visible.
                                        if (uri_id == 1 || uri_id == 2) {
                                            fileValues.put("HTTP_PORT", httpp);
                                            fileValues.put("RTSP_PORT", rtspp);
                                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.VISIBLE);
                                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.VISIBLE);

                                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);
                                        } else {
                                            // RTSP_PORT is not put in the values for other types,
                                            // so this update does not pass it.
                                            fileValues.put("HTTP_PORT", httpp);
                                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT)).setVisibility(View.GONE);
                                            ((TextView) findViewById(R.id.ImpCamRTSP_PORT_TEXT)).setVisibility(View.GONE);

                                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT)).setVisibility(View.VISIBLE);
                                            ((TextView) findViewById(R.id.ImpCamHTTP_PORT_TEXT)).setVisibility(View.VISIBLE);
                                        }
                                        // These columns are written for every type in this path.
                                        fileValues.put("URL_ID", uri_id);
                                        fileValues.put("USERNAME", us);
                                        fileValues.put("PASSWORD", pw);
                                        fileValues.put("inCiclico", checkPTZ);

                                        dbv.open();
                                        // Updates the same CAMERA_ID row that the ONVIF path
                                        // writes.
                                        dbv.update("CAMERA_CONFIGURATION", "CAMERA_ID", String.valueOf((camSelected + 1) + (USBCombiManager.active_imp * 16)), fileValues);
                                        dbv.close();
                                        // For URL_ID 12 the extra string text is stored as typed
                                        // under this camera's key, with no suffix, and then
                                        // serialized.
                                        if (uri_id == 12) {
                                            CamereService.camStringOnvif.put((camSelected + 1) + USBCombiManager.active_imp * 16, stringOnvif);
                                            CamereService.serializeStringOnvif();
                                        }
                                        // Reloads only this camera, as in the ONVIF path.
                                        CamereService.MiaIstanza.CaricaTelecamera(USBCombiManager.active_imp, camSelected + 1);
                                        Toast.makeText(v.getContext(), R.string.SalvaOK,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception ex) {
                                // Any failure in the save is only printed; no error toast is shown
                                // and the dialog is not dismissed.
                                ex.printStackTrace();
                            }
                        }
                    });

        } catch (Exception e) {
            // A failure while wiring ids or listeners is only printed.
            e.printStackTrace();
        }
    }

}
