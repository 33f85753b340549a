/*
 * Edits up to ten e-mail slots for the entry selected by USBCombiManager.active_imp; each slot
 * holds a destination address and two nine-bit masks. Each slot lives in listc as a record built
 * from local database rows. That record is replaced by the device's copy when no slot has an
 * address, or when the read button is pressed. All slot buttons share one editor panel:
 * tastiCamereEv writes the panel back into the record at camSelected before loading the clicked
 * slot, so camSelected must be reset to -1 whenever listc is replaced. Device calls run on plain
 * threads that report back through runOnUiThread, and successful results are written to the
 * EmailBit table under ID_EMAIL = active_imp * 10 + slot number.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Activity for one entry's e-mail slot settings; it keeps the working copy of all slots in listc
 * and persists it only after a device read or a successful device write.
 */
public class SetEmailBitSmartActivity extends Activity {

    /**
     * Root view inflated from activity_set_emailbit_smart and passed to setContentView.
     */
    private View wind;
    /**
     * Accessory manager of the active entry; the handler checks its connection state before it
     * looks at READ messages.
     */
    private DatiManager accessoryManager;
    /**
     * Container for the per-slot editor (address field and the eighteen checkboxes); it is visible
     * only while a slot button is selected.
     */
    private View ZoneCam;
    /**
     * Single progress dialog reused by waitGst for every device call; it is created in onCreate
     * before anything can show it.
     */
    ProgressDialog progressDialog2;
    /**
     * Last dialog built by showErr; its OK button dismisses whatever this field holds at click
     * time.
     */
    AlertDialog dialog114;
    int[] idCams = new int[10]; //массив идентификаторов кнопок с камерами
    // one record per e-mail slot, fields separated by char 2
    ArrayList<String> listc = new ArrayList<String>();
    /**
     * Address read from column 4 of GetNetSmartwebVideo; it is passed to every device read and
     * write.
     */
    String myip = "";
    /**
     * Value read from column 6 of the same row; it is passed alongside myip to the device calls.
     */
    String myhttps = "";

    /**
     * Wraps the base context with ViewPump, so every view inflated by this activity passes through
     * ViewPump's interceptors.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Shows a non-cancelable message with a single OK button; the dialog is kept in dialog114 so
     * the button's listener can dismiss it.
     */
    public void showErr(String mess)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("");
        builder.setMessage(mess);

        builder.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d2, int arg01) {
                dialog114.dismiss();
            }
        });
        dialog114 = builder.create();
        dialog114.show();
        // getButton returns the button only after show(), so the text size can only be set here,
        // after the dialog is on screen.
        dialog114.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Back is ignored while a device call's progress dialog is up; otherwise it opens
     * impostazioniDeviceSmart and then finishes this activity.
     */
    @Override
    public void onBackPressed() {
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            return;
        }
        Intent intent = new Intent(this, impostazioniDeviceSmart.class);
        this.startActivity(intent);
        super.onBackPressed();
    }
    /**
     * Shows or hides the shared progress dialog; callers on worker threads always reach it through
     * runOnUiThread.
     */
    public void waitGst(boolean Show) {
        if (Show) {
            progressDialog2.setTitle("");
            progressDialog2.setMessage(getString(R.string.PleaseWait2) + "...");
            progressDialog2.setCancelable(false);
            progressDialog2.show();
        } else {
            progressDialog2.dismiss();
        }
    }

    /**
     * When start codes are enabled and more than 15 * 60 * 1000 = 900000 ms have passed since the
     * last login, replaces this screen with the code entry screen in login mode.
     */
    void checkLogin() {
        if (USBCombiManager.enableStartCode) {
            long timeCorr = System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin;
            if (timeCorr > 15 * 60 * 1000) {
                startActivity(new Intent(this, InserimentoCodiceInsDisActivity.class).putExtra("titolo", getString(R.string.insCode)).putExtra("tipo", "login"));
                finish();
            }
        }
    }

    /**
     * Builds the screen, loads the slots from the local database, and fetches them from the device
     * when no slot has an address.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        wind = inflater.inflate(R.layout.activity_set_emailbit_smart, null);
        setContentView(wind);
        // Created before the active_imp check, so onBackPressed and waitGst always find a dialog
        // object.
        progressDialog2 = new ProgressDialog(this);

        // With no active entry there is nothing to edit; the selection screen opens with changeImp
        // false and this activity ends.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }

        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        ZoneCam = this.findViewById(R.id.ImpCam_ZoneSettings);

        // Fills ZoneCam with the editor layout; the checkbox and emailDest lookups in the
        // listeners depend on these views existing.
        inflater.inflate(R.layout.set_emailbit_smartweb, (ViewGroup) ZoneCam);

        // Listeners must be attached after both layouts are inflated, because SetTastiCamere looks
        // up the slot buttons and the read/save buttons.
        SetTastiCamere();
        CamereService.MiaIstanza.dbv.open();
        Cursor CV = CamereService.MiaIstanza.cm.GetNetSmartwebVideo(USBCombiManager.active_imp);
        // Only the first row is used; if there is none, myip and myhttps stay empty strings.
        if (CV.moveToFirst()) {myip = CV.getString(4); myhttps = CV.getString(6);}
        CV.close();

        // i counts database rows so that only the first ten become slots, and ecount counts slots
        // whose address is not empty.
        int i = 0;
        int ecount = 0;
        Cursor C = CamereService.MiaIstanza.cm.GetEmailBit(USBCombiManager.active_imp);
        while (C.moveToNext()) {
            i++;
            String destinazione = C.getString(C.getColumnIndex("Dest"));
            if (i <= 10) {
                // Field separator for records: flag, ALLBIT, RIPBIT, a fixed 4294967295, address.
                String ts = Character.toString((char) 2);
                // The flag is "0" for a slot without an address and "96" for one with an address,
                // matching what tastiCamereEv writes on save.
                String sss = "0" + ts;
                if (destinazione != null) {
                    if (!destinazione.isEmpty()) {
                        sss = "96" + ts;
                        ecount++;
                    }
                }
                sss += C.getString(C.getColumnIndex("ALLBIT")) + ts;
                // Concatenating a null column yields the text "null", and this strips it. For
                // example, flag "0", ALLBIT null, RIPBIT 5 and a null address give the record "0",
                // "", "5", "4294967295", "".
                sss = sss.replaceAll("null", "");
                sss += C.getString(C.getColumnIndex("RIPBIT")) + ts;
                sss = sss.replaceAll("null", "");
                sss += "4294967295" + ts;
                // A null address is skipped rather than appended, so the last field is empty
                // instead of "null".
                if (destinazione != null) sss += destinazione;
                listc.add(sss);
            }
        }
        C.close();
        CamereService.MiaIstanza.dbv.close();


        // no destination stored locally: read the configuration from the device
        if (ecount==0) {
            waitGst(true);
            new Thread(new Runnable() {
                public void run() {
                    try {

                        // Blocking device read on a worker thread; it returns one record per slot
                        // in the same layout as listc.
                        ArrayList<String> res = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaGetEmailBit(myip, myhttps);

                        // A null result is turned into an exception so the catch below reports
                        // noSmartFound.
                        if (res==null)   throw new Exception();
                        if (res.size()>0) {
                            // A first record of "accesserror" (case-insensitive) means the device
                            // refused the credentials; the user sees uspwderrSmart and nothing is
                            // stored.
                            if (res.get(0).toString().toLowerCase().equals("accesserror")) {
                                runOnUiThread(new Runnable() {public void run() {
                                    waitGst(false);
                                    showErr(getString(R.string.uspwderrSmart));
                                }});
                                return;
                            }
                        }
                        // Device records replace listc entries by position. listc must already
                        // hold at least res.size() entries, or set throws and the catch reports
                        // noSmartFound.
                        for (int i = 0; i < res.size(); i++) {
                            listc.set(i, res.get(i));
                        }
                        int ee = 0;
                        CamereService.MiaIstanza.dbv.open();
                        for (String p : res) {
                            // The limit of -1 keeps trailing empty fields, so a record ending in
                            // an empty address still splits into five parts and e[4] exists.
                            String[] e = p.split(Character.toString((char) 2), -1);
                            Hashtable<String, Object> v = new Hashtable<String, Object>();
                            v.put("ALLBIT", e[1]);
                            v.put("RIPBIT", e[2]);
                            v.put("Dest", e[4]);
                            ee++;
                            // Record k (counting from 1) updates row active_imp * 10 + k; for
                            // example, entry 2's third slot is ID_EMAIL 23.
                            CamereService.MiaIstanza.dbv.update("EmailBit", "ID_EMAIL", String.valueOf(USBCombiManager.active_imp * 10 + ee), v);
                        }
                        CamereService.MiaIstanza.dbv.close();
                        camSelected=-1;



                        // Clearing the selection stops the click below from writing the panel's
                        // stale contents over the freshly loaded slot 0.
                        camSelected=-1;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                waitGst(false);
                                // Simulates a tap on the first slot button so the panel shows the
                                // new data.
                                findViewById(idCams[0]).performClick();
                            }
                        });



                    } catch (Exception e) {
                        // Any failure in the read or the database writes ends with the same
                        // noSmartFound message.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {public void run() {
                            waitGst(false);
                            showErr(getString(R.string.noSmartFound));
                    } });
                    }
                }
            }).start();
        }
        ActivityEx.ActivityCreate(this);
        // Selects slot 0 on start; camSelected is still -1 here, so nothing is written back before
        // loading.
        findViewById(idCams[0]).performClick();

    }

    //обработчик нажатий на кнопки выбора камер
    int camSelected = -1;
    /**
     * Shared click handler for the ten slot buttons; it saves the panel into the previously
     * selected slot, then loads the clicked slot.
     */
    View.OnClickListener tastiCamereEv = new View.OnClickListener() {
        public void onClick(View v) {

            // Write-back of the panel into the current slot's record, so edits survive switching
            // slots before a save.
            if (camSelected>-1) {
                String[] e = listc.get(camSelected).split(Character.toString((char) 2), -1);
                // Each of the nine checkboxes adds one bit; for example, AF, AM and ACam checked
                // give 1 | 2 | 256 = 259.
                int alb = 0;
                alb|=((CheckBox)findViewById(R.id.checkBoxAF)).isChecked()?1:0;
                alb|=((CheckBox)findViewById(R.id.checkBoxAM)).isChecked()?2:0;
                alb|=((CheckBox)findViewById(R.id.checkBoxAA)).isChecked()?4:0;
                alb|=((CheckBox)findViewById(R.id.checkBoxAI)).isChecked()?8:0;
                alb|=((CheckBox)findViewById(R.id.checkBoxAG)).isChecked()?16:0;
                alb|=((CheckBox)findViewById(R.id.checkBoxAS)).isChecked()?32:0;
                alb|=((CheckBox)findViewById(R.id.checkBoxAC)).isChecked()?64:0;
                alb|=((CheckBox)findViewById(R.id.checkBoxAR)).isChecked()?128:0;
                alb|=((CheckBox)findViewById(R.id.checkBoxACam)).isChecked()?256:0;

                int alr = 0;
                alr|=((CheckBox)findViewById(R.id.checkBoxRF)).isChecked()?1:0;
                alr|=((CheckBox)findViewById(R.id.checkBoxRM)).isChecked()?2:0;
                alr|=((CheckBox)findViewById(R.id.checkBoxRA)).isChecked()?4:0;
                alr|=((CheckBox)findViewById(R.id.checkBoxRI)).isChecked()?8:0;
                alr|=((CheckBox)findViewById(R.id.checkBoxRG)).isChecked()?16:0;
                alr|=((CheckBox)findViewById(R.id.checkBoxRS)).isChecked()?32:0;
                alr|=((CheckBox)findViewById(R.id.checkBoxRC)).isChecked()?64:0;
                alr|=((CheckBox)findViewById(R.id.checkBoxRR)).isChecked()?128:0;
                alr|=((CheckBox)findViewById(R.id.checkBoxRCam)).isChecked()?256:0;
                // Fields 1, 2 and 4 come from the panel; field 3 is kept from the existing record.
                e[1] = String.valueOf(alb);
                e[2] = String.valueOf(alr);
                e[4] = ((EditText)findViewById(R.id.emailDest)).getText().toString();
                // The flag follows the address: an empty address gives "0", any text gives "96".
                e[0] = e[4].isEmpty() ? "0" : "96";
                listc.set(camSelected, TextUtils.join(Character.toString((char) 2), e));
            }
            // nc stays -1 unless the clicked view is one of idCams, and in that case the editor is
            // hidden.
            int nc = -1;
            // Marks the clicked button with the selected background and resets the other nine.
            for (int i = 0; i < idCams.length; i++) {
                if (v.getId() == idCams[i]) {
                    nc = i;
                    camSelected = i;
                    ((TextView) findViewById(idCams[i])).setBackgroundResource(R.drawable.back_email_badge_sel);
                    // When listc has no record for this slot, the panel keeps whatever it showed
                    // before.
                    if (listc.size()>i) {
                        // Bit k of field 1 drives the A checkbox and bit k of field 2 drives the R
                        // checkbox; for example, field 1 = "5" checks AF (1) and AA (4).
                        String[] e = listc.get(i).split(Character.toString((char) 2), -1);
                        ((EditText)findViewById(R.id.emailDest)).setText(e[4]);
                        ((CheckBox)findViewById(R.id.checkBoxAF)).setChecked((Integer.parseInt(e[1])&1)>0);
                        ((CheckBox)findViewById(R.id.checkBoxRF)).setChecked((Integer.parseInt(e[2])&1)>0);
                        ((CheckBox)findViewById(R.id.checkBoxAM)).setChecked((Integer.parseInt(e[1])&2)>0);
                        ((CheckBox)findViewById(R.id.checkBoxRM)).setChecked((Integer.parseInt(e[2])&2)>0);
                        ((CheckBox)findViewById(R.id.checkBoxAA)).setChecked((Integer.parseInt(e[1])&4)>0);
                        ((CheckBox)findViewById(R.id.checkBoxRA)).setChecked((Integer.parseInt(e[2])&4)>0);
                        ((CheckBox)findViewById(R.id.checkBoxAI)).setChecked((Integer.parseInt(e[1])&8)>0);
                        ((CheckBox)findViewById(R.id.checkBoxRI)).setChecked((Integer.parseInt(e[2])&8)>0);
                        ((CheckBox)findViewById(R.id.checkBoxAG)).setChecked((Integer.parseInt(e[1])&16)>0);
                        ((CheckBox)findViewById(R.id.checkBoxRG)).setChecked((Integer.parseInt(e[2])&16)>0);
                        ((CheckBox)findViewById(R.id.checkBoxAS)).setChecked((Integer.parseInt(e[1])&32)>0);
                        ((CheckBox)findViewById(R.id.checkBoxRS)).setChecked((Integer.parseInt(e[2])&32)>0);
                        ((CheckBox)findViewById(R.id.checkBoxAC)).setChecked((Integer.parseInt(e[1])&64)>0);
                        ((CheckBox)findViewById(R.id.checkBoxRC)).setChecked((Integer.parseInt(e[2])&64)>0);
                        ((CheckBox)findViewById(R.id.checkBoxAR)).setChecked((Integer.parseInt(e[1])&128)>0);
                        ((CheckBox)findViewById(R.id.checkBoxRR)).setChecked((Integer.parseInt(e[2])&128)>0);
                        ((CheckBox)findViewById(R.id.checkBoxACam)).setChecked((Integer.parseInt(e[1])&256)>0);
                        ((CheckBox)findViewById(R.id.checkBoxRCam)).setChecked((Integer.parseInt(e[2])&256)>0);
                    }
                } else {
                    ((TextView) findViewById(idCams[i])).setBackgroundResource(R.drawable.back_email_badge);
                }
            }
            // ZoneCam is shown only when a slot was matched.
            if (nc != -1)  ZoneCam.setVisibility(View.VISIBLE);
            else  ZoneCam.setVisibility(View.GONE);
        }
    };

    //Установка кнопок камер
    protected void SetTastiCamere() {
        // Registers the slot buttons, the read button and the save button; any exception while
        // wiring is only printed.
        try {

            idCams[0] = R.id.ImpEmail1;
            idCams[1] = R.id.ImpEmail2;
            idCams[2] = R.id.ImpEmail3;
            idCams[3] = R.id.ImpEmail4;
            idCams[4] = R.id.ImpEmail5;
            idCams[5] = R.id.ImpEmail6;
            idCams[6] = R.id.ImpEmail7;
            idCams[7] = R.id.ImpEmail8;
            idCams[8] = R.id.ImpEmail9;
            idCams[9] = R.id.ImpEmail10;

            // All ten buttons share tastiCamereEv, which tells them apart by view id.
            for (int i = 0; i < idCams.length; i++) {
                this.findViewById(idCams[i]).setOnClickListener(tastiCamereEv);
            }

            // Read button: fetches all slots from the device, resets the local rows, and rebuilds
            // listc from the device data.
            this.findViewById(R.id.SetZone_btnLeggi).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    waitGst(true);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                ArrayList<String> res = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaGetEmailBit(myip, myhttps);

                                // As in onCreate, a null result is reported as noSmartFound and an
                                // access error as uspwderrSmart, before the database is touched.
                                if (res==null)   throw new Exception();
                                if (res.size()>0) {
                                    if (res.get(0).toString().toLowerCase().equals("accesserror")) {
                                        runOnUiThread(new Runnable() {public void run() {
                                            waitGst(false);
                                            showErr(getString(R.string.uspwderrSmart));
                                        }});
                                        return;
                                    }
                                }
                                CamereService.MiaIstanza.dbv.open();
                                // Deletes and re-creates this entry's EmailBit rows, so listc is
                                // rebuilt from freshly initialised rows rather than old edits.
                                CamereService.MiaIstanza.cm.DelEmailBit(USBCombiManager.active_imp);
                                CamereService.MiaIstanza.cm.InitEmailBit(USBCombiManager.active_imp);
                                // Must be emptied before the rebuild, or the new records would be
                                // appended after the old ones.
                                listc.clear();
                                CamereService.MiaIstanza.dbv.open();
                                Cursor C = CamereService.MiaIstanza.cm.GetEmailBit(USBCombiManager.active_imp);
                                int i = 0;
                                while (C.moveToNext()) {
                                    i++;
                                    String destinazione = C.getString(C.getColumnIndex("Dest"));
                                    // Same ten-record cap and record layout as in onCreate.
                                    if (i <= 10) {
                                        String ts = Character.toString((char) 2);
                                        String sss = "0" + ts;
                                        if (destinazione != null) {
                                            if (!destinazione.isEmpty()) {
                                                sss = "96" + ts;
                                            }
                                        }
                                        sss += C.getString(C.getColumnIndex("ALLBIT")) + ts;
                                        sss = sss.replaceAll("null", "");
                                        sss += C.getString(C.getColumnIndex("RIPBIT")) + ts;
                                        sss = sss.replaceAll("null", "");
                                        sss += "4294967295" + ts;
                                        // Unlike onCreate, the address is appended even when null;
                                        // the replaceAll below then removes the resulting "null"
                                        // text.
                                        sss += C.getString(C.getColumnIndex("Dest"));
                                        sss = sss.replaceAll("null", "");
                                        listc.add(sss);
                                    }
                                }
                                C.close();
                                CamereService.MiaIstanza.dbv.close();
                                // Device records then overwrite the rebuilt entries by position;
                                // this again needs listc to be at least as long as res.
                                for (int i1 = 0; i1 < res.size(); i1++) {
                                    listc.set(i1,res.get(i1));
                                }
                                int ee = 0;
                                CamereService.MiaIstanza.dbv.open();
                                for (String p : res) {
                                    String[] e = p.split(Character.toString((char) 2), -1);
                                    Hashtable<String, Object> v = new Hashtable<String, Object>();
                                    v.put("ALLBIT", e[1]);
                                    v.put("RIPBIT", e[2]);
                                    v.put("Dest", e[4]);
                                    ee++;
                                    // Persists each device record under active_imp * 10 + k, with
                                    // k counted from 1.
                                    CamereService.MiaIstanza.dbv.update("EmailBit", "ID_EMAIL", String.valueOf(USBCombiManager.active_imp * 10 + ee), v);
                                }
                                CamereService.MiaIstanza.dbv.close();


                                // Reset before the simulated click, so the old selection is not
                                // written into the new data.
                                camSelected=-1;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        waitGst(false);
                                        findViewById(idCams[0]).performClick();
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {public void run() {
                                    waitGst(false);
                                    showErr(getString(R.string.noSmartFound));
                                } });
                            }
                        }
                    }).start();

                }
            });


            // Save button: captures the panel into the selected slot, sends every slot to the
            // device, and stores them locally on success.
            this.findViewById(R.id.SetZone_btnSalva).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    try {

                            // The device write starts only inside this branch, so pressing save
                            // with no slot selected does nothing.
                            if (camSelected>-1) {
                                String[] e = listc.get(camSelected).split(Character.toString((char) 2), -1);
                                int alb = 0;
                                alb|=((CheckBox)findViewById(R.id.checkBoxAF)).isChecked()?1:0;
                                alb|=((CheckBox)findViewById(R.id.checkBoxAM)).isChecked()?2:0;
                                alb|=((CheckBox)findViewById(R.id.checkBoxAA)).isChecked()?4:0;
                                alb|=((CheckBox)findViewById(R.id.checkBoxAI)).isChecked()?8:0;
                                alb|=((CheckBox)findViewById(R.id.checkBoxAG)).isChecked()?16:0;
                                alb|=((CheckBox)findViewById(R.id.checkBoxAS)).isChecked()?32:0;
                                alb|=((CheckBox)findViewById(R.id.checkBoxAC)).isChecked()?64:0;
                                alb|=((CheckBox)findViewById(R.id.checkBoxAR)).isChecked()?128:0;
                                alb|=((CheckBox)findViewById(R.id.checkBoxACam)).isChecked()?256:0;

                                int alr = 0;
                                alr|=((CheckBox)findViewById(R.id.checkBoxRF)).isChecked()?1:0;
                                alr|=((CheckBox)findViewById(R.id.checkBoxRM)).isChecked()?2:0;
                                alr|=((CheckBox)findViewById(R.id.checkBoxRA)).isChecked()?4:0;
                                alr|=((CheckBox)findViewById(R.id.checkBoxRI)).isChecked()?8:0;
                                alr|=((CheckBox)findViewById(R.id.checkBoxRG)).isChecked()?16:0;
                                alr|=((CheckBox)findViewById(R.id.checkBoxRS)).isChecked()?32:0;
                                alr|=((CheckBox)findViewById(R.id.checkBoxRC)).isChecked()?64:0;
                                alr|=((CheckBox)findViewById(R.id.checkBoxRR)).isChecked()?128:0;
                                alr|=((CheckBox)findViewById(R.id.checkBoxRCam)).isChecked()?256:0;
                                e[1] = String.valueOf(alb);
                                e[2] = String.valueOf(alr);
                                e[4] = ((EditText)findViewById(R.id.emailDest)).getText().toString();
                                // Same flag rule as in tastiCamereEv, so a save without switching
                                // slots still sends the current panel.
                                e[0] = e[4].isEmpty() ? "0" : "96";
                                listc.set(camSelected, TextUtils.join(Character.toString((char) 2), e));



                            waitGst(true);
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // Sends all of listc, not only the selected slot; the
                                        // returned code decides the message below.
                                        int res = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaSetEmailBit(myip, myhttps, listc);
                                        // Code 3 is reported with the same uspwderrSmart message
                                        // used for "accesserror" on reads.
                                        if (res==3)
                                        {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    waitGst(false);
                                                    showErr(getString(R.string.uspwderrSmart));
                                                }
                                            });
                                        } else
                                        if (res==0) {
                                            // Code 0 gives noSmartFound, the same message as an
                                            // exception.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    waitGst(false);
                                                    showErr(getString(R.string.noSmartFound));
                                                }
                                            });
                                        } else
                                        if (res==1) {
                                            // Code 1 gives errorSmartWebV.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    waitGst(false);
                                                    showErr(getString(R.string.errorSmartWebV));
                                                }
                                            });
                                        } else {
                                            // Any other code is treated as success, and every slot
                                            // in listc is written to its row active_imp * 10 + k.
                                            int ee = 0;
                                            CamereService.MiaIstanza.dbv.open();
                                            for (String p : listc) {
                                                String[] e = p.split(Character.toString((char) 2), -1);
                                                Hashtable<String, Object> v = new Hashtable<String, Object>();
                                                v.put("ALLBIT", e[1]);
                                                v.put("RIPBIT", e[2]);
                                                v.put("Dest", e[4]);
                                                ee++;
                                                CamereService.MiaIstanza.dbv.update("EmailBit", "ID_EMAIL", String.valueOf(USBCombiManager.active_imp * 10 + ee), v);
                                            }
                                            CamereService.MiaIstanza.dbv.close();

                                            // On success the progress dialog simply closes, with
                                            // no confirmation message.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    waitGst(false);
                                                }
                                            });
                                        }

                                    } catch (Exception e) {
                                        // Exceptions from the device call or the database end with
                                        // noSmartFound.
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {public void run() {
                                            waitGst(false);
                                            showErr(getString(R.string.noSmartFound));
                                        } });
                                    }
                                }
                            }).start();
                            }

                    } catch (Exception ex) {
                        // Failures while reading the panel or starting the thread are only
                        // printed, and no dialog appears.
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks the active entry again on each return to the foreground, connects the USB handler,
     * and checks the login age.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When the active entry was cleared while this screen was away, the selection screen opens
        // with changeImp true.
        if (USBCombiManager.active_imp==-1) {
            selezionaImpiantoActivity.changeImp = true;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }
        // Only the foreground activity receives USB messages; onPause detaches again.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

        checkLogin();
    }

    /**
     * Detaches from the USB manager, guarded because there is no manager instance when active_imp
     * is -1.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (USBCombiManager.active_imp!=-1) USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }

    // messages from the USB accessory manager
    private Handler handler = new Handler() {

        // Only what == 0 carries a USBAccessoryManagerMessage in obj; other messages are ignored.
        public void handleMessage(Message msg) {
            int arg1 = msg.arg1;

            if (msg.what == 0) {
                final USBAccessoryManagerMessage m = (USBAccessoryManagerMessage)msg.obj;

                switch (m.type) {
                    case READ:
                        // READ packets are dropped when the accessory is no longer connected.
                        if (!accessoryManager.isConnected()) return;
                        // The first byte of the packet selects the command; no command is handled
                        // on this screen.
                        switch(m.commandPacket[0]) {
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    };

}
