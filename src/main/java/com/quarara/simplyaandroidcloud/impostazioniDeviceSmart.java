/*
 * Settings hub for the smart video device tied to the active system, `USBCombiManager.active_imp`.
 * On create it reads the stored device name from the local database through `CamereService`, and
 * it enables the eight setting buttons only if that name is non-empty. Each setting button opens
 * its own sub-screen and finishes this activity. The search button runs `findDevice` on a worker
 * thread, stores the MAC, name and addresses it returns, and updates the views back on the UI
 * thread. While resumed, `handler` is attached to the system's `USBCombiManager` instance and
 * reacts to incoming packets for update progress, chime alerts and central-data reads; it is
 * detached on pause.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class impostazioniDeviceSmart extends Activity {
    /**
     * The code only ever enables the eight non-search buttons, here in onCreate when a stored name
     * exists and again after a successful search; it never disables them.
     */
    private Button btnNet,btnCam,btnSearch,btnSec,btnEmail,btnEmailDest,btnTimeInternet,btnDDNS,btnStrumenti;
    private TextView nametxt;
    /**
     * Stays empty until a database row or a successful search fills it; the search thread writes
     * it and the UI thread then reads it inside runOnUiThread.
     */
    private String  name="";
    /**
     * Holds the dialog most recently built by showErr; the OK listener dismisses whatever this
     * field points to at click time, so a second showErr before the first is closed re-points it.
     */
    AlertDialog dialog114;
    ProgressDialog progress;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets views inflated by this activity pass through ViewPump's
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Shows or dismisses the search wait dialog; it needs progressDialog2 from onCreate and is
     * only called on the UI thread, from the click handler or from runOnUiThread.
     */
    public void waitGst(boolean show){
        if(show) {
            progressDialog2.setTitle("");
            progressDialog2.setMessage(getString(R.string.searchSmart));
            progressDialog2.show();
        }else{
            progressDialog2.dismiss();
        }
    }

    /**
     * Builds a non-cancelable dialog with one neutral OK button, so the user must press OK to
     * close it.
     */
    public void showErr(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setNeutralButton(getString(R.string.okButtonText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog114.dismiss();
                    }
                });
        dialog114 = builder.create();
        dialog114.show();
        // The button text size is set after show() because AlertDialog creates its buttons only
        // when the dialog is shown.
        dialog114.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Spinner shown only while a device search is running.
     */
    ProgressDialog progressDialog2;

    @Override
    public void onBackPressed() {
        // Opens the camera settings screen first; super then finishes this activity.
        startActivity(new Intent(this, impostazioniTelecamereActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_prg_smarteweb);
        // The dialogs are created before the active-system check, so chimeDialog is never null
        // when the handler later dismisses it.
        progressDialog2=new ProgressDialog(this);
        progressDialog=new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        chimeDialog=new Dialog(this);
        btnSearch=(Button)findViewById(R.id.button8);
        btnNet=(Button)findViewById(R.id.button);
        btnCam=(Button)findViewById(R.id.button2);
        btnSec=(Button)findViewById(R.id.button9);
        btnEmail=(Button)findViewById(R.id.button10);
        btnEmailDest=(Button)findViewById(R.id.button11);
        btnTimeInternet=(Button)findViewById(R.id.button12);
        btnDDNS=(Button)findViewById(R.id.button15);
        btnStrumenti=(Button)findViewById(R.id.button14);
        nametxt=(TextView)findViewById(R.id.textView9);
        // With no system selected (-1) the user is sent to the selection screen and the method
        // returns before any database, cursor or accessoryManager lookup that is indexed by
        // active_imp.
        if(USBCombiManager.active_imp==-1){
            selezionaImpiantoActivity.changeImp=false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }
        progress=new ProgressDialog(this);
        // The database is opened only around the cursor read and closed right after it.
        CamereService.MiaIstanza.dbv.open();
        Cursor c=CamereService.MiaIstanza.cm.GetNetSmartwebVideo(USBCombiManager.active_imp);
        // Only the first row is used, with column 1 as the device name; with no row, name stays
        // empty and the buttons keep their layout state.
        if (c.moveToFirst()) {
            name=c.getString(1);
            nametxt.setText(name);
        }
        c.close();
        CamereService.MiaIstanza.dbv.close();
        if(name!=null&&!name.isEmpty()) {
            btnCam.setEnabled(true);
            btnNet.setEnabled(true);
            btnSec.setEnabled(true);
            btnEmail.setEnabled(true);
            btnEmailDest.setEnabled(true);
            btnTimeInternet.setEnabled(true);
            btnDDNS.setEnabled(true);
            btnStrumenti.setEnabled(true);
        }
        btnNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each setting button starts its screen and finishes this activity, so returning
                // here reruns onCreate and reloads the stored name.
                startActivity(new Intent(impostazioniDeviceSmart.this ,setNetSmartActivity.class));
                finish();
            }
        });
        btnSec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(impostazioniDeviceSmart.this ,setSecSmartActivity.class));
                finish();
            }
        });
        btnCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(impostazioniDeviceSmart.this ,SetCameraSmartActivity.class));
                finish();
            }
        });
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(impostazioniDeviceSmart.this ,setEmailSmartActivity.class));
                finish();
            }
        });

        btnEmailDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(impostazioniDeviceSmart.this ,SetEmailBitSmartActivity.class));
                finish();
            }
        });

        btnTimeInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(impostazioniDeviceSmart.this ,setTimeInternetlSmartActivity.class));
                finish();
            }
        });
        btnDDNS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(impostazioniDeviceSmart.this ,setDDNSSmartActivity.class));
                finish();
            }
        });

        btnStrumenti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(impostazioniDeviceSmart.this ,StrumentiSmartActivity.class));
                finish();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait dialog is shown on the UI thread before the worker starts; every path
                // of the worker ends in waitGst(false) through runOnUiThread.
                waitGst(true);
                Thread t=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The result must have at least five entries: [0] MAC, [1] name, [2]
                            // IP, [4] local IP, with [3] not read here. For example, a
                            // five-element array stores entries 0, 1, 2 and 4.
                            String[] str_search=CamereService.recordiaOption2.get(USBCombiManager.active_imp).findDevice();
                            // A null or shorter result stores nothing and shows the not-found
                            // message.
                            if(str_search!=null&&str_search.length >= 5) {
                                String MAC=str_search[0];
                                // Overwrites the field from the worker thread; the UI runnable
                                // below then displays the same value.
                                name=str_search[1];
                                String IP=str_search[2];
                                String localIP=str_search[4];

                                // Both updates run on the worker thread between one open and one
                                // close, saving MAC and name first, then the two addresses.
                                CamereService.MiaIstanza.dbv.open();
                                CamereService.MiaIstanza.cm.updateMacNameSmartwebVideo(USBCombiManager.active_imp, MAC, name);
                                CamereService.MiaIstanza.cm.updateIpHelloSmartwebVideo(USBCombiManager.active_imp, IP,localIP);
                                CamereService.MiaIstanza.dbv.close();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nametxt.setText(name);
                                        btnCam.setEnabled(true);
                                        btnNet.setEnabled(true);
                                        btnSec.setEnabled(true);
                                        btnEmail.setEnabled(true);
                                        btnEmailDest.setEnabled(true);
                                        btnTimeInternet.setEnabled(true);
                                        btnDDNS.setEnabled(true);
                                        btnStrumenti.setEnabled(true);
                                        waitGst(false);
                                    }
                                });
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        waitGst(false);
                                        showErr(getString(R.string.noSmartFound));
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    waitGst(false);
                                    showErr(getString(R.string.noSmartFound));
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });
        // Set at the end of onCreate, before onResume attaches the handler, so the READ branch can
        // call isConnected on it.
        accessoryManager=USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
    }
    Dialog chimeDialog,progressDialog;
    private DatiManager accessoryManager;
    /**
     * True means no chime alert is on screen; it flips to false when an alert is shown so repeated
     * status packets do not stack dialogs.
     */
    private boolean chimeBool=true;
    /**
     * Created as a field initializer on the main thread, so the no-argument Handler constructor
     * binds it to the main looper and handleMessage may touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg4) {
            int bytes = msg4.arg1;
            // Only what == 0 messages of type READ are handled; everything else falls through to
            // break.
            switch (msg4.what) {
                case 0:
                    switch (((USBAccessoryManagerMessage)msg4.obj).type) {
                        case READ:
                            // Packets that arrive while the accessory is disconnected are dropped.
                            if(!accessoryManager.isConnected()) return;
                            byte[] buffer = ((USBAccessoryManagerMessage)msg4.obj).commandPacket;
                            // Byte 0, masked to 0–255, selects the command.
                            int iComando = (buffer[0] & 0xFF);
                            switch (iComando) {
                                // A non-zero byte 1 means an update is in progress: byte 2 is the
                                // current count and byte 3 the total. For example, [7,3,10,40]
                                // gives a bar of 10 out of 40, labels "10" and "/40", and passes 3
                                // to DialogAttesaDatiCentr. A zero byte 1 closes the dialog, opens
                                // MainActivity and finishes this screen.
                                case 7:{//update progress
                                    if ((buffer[ 1] & 0xFF) > 0) {
                                        int nPag = (buffer[ 1] & 0xFF);
                                        int nPagRxOld = (buffer[ 2] & 0xFF);
                                        int backupavm_speechmallocRxTotale = (buffer[ 3] & 0xFF);
                                        progressDialog.setTitle(getString(R.string.update));
                                        ProgressBar pb2 = (ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                        pb2.setMax(backupavm_speechmallocRxTotale);
                                        pb2.setProgress(nPagRxOld);
                                        ActivityEx.DialogAttesaDatiCentr(impostazioniDeviceSmart.this, progressDialog, (nPag & 0xFF));
                                        TextView txt = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                        txt.setText(Integer.toString(nPagRxOld));
                                        TextView txt2 = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                        String strTot = "/"+Integer.toString(backupavm_speechmallocRxTotale);
                                        txt2.setText(strTot);
                                        progressDialog.show();

                                    } else {

                                        progressDialog.dismiss();
                                        Intent startNewActivityOpen = new Intent(getApplicationContext(), MainActivity.class);
                                        impostazioniDeviceSmart.this.startActivity(startNewActivityOpen);
                                        impostazioniDeviceSmart.this.finish();

                                    }
                                    break;
                                }
                                // Commands 9 and 8 are received but deliberately ignored.
                                case 9:

                                case 8:
                                    break;
                                case 14://Status
                                {
                                    // A positive AvvisoChime means a chime alarm. ZonaChime is
                                    // 1-based, with 0 meaning no zone, hence the index nZonaCorr -
                                    // 1 into datiZone and LabelZone.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                        int nZonaCorr =USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                        int dataz_datiZoneNumZ = (nZonaCorr > 0) ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[nZonaCorr - 1].ZoneSW : 0;
                                        String strZona = "";
                                        if (nZonaCorr > 0) {
                                            // The label is trimmed here, so a whitespace-only
                                            // label becomes empty and falls through to the
                                            // fallback below.
                                            strZona = (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[nZonaCorr - 1].length() <= 0) ? "" : USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[nZonaCorr - 1].trim();
                                        }
                                        // Without a usable label the text is the zone word plus
                                        // ZoneSW. For example, ZonaChime 2 with an empty
                                        // LabelZone[1] and datiZone[1].ZoneSW 5 reads "<lblZona>
                                        // 5"; with ZonaChime 0 the number is 0.
                                        strZona = (strZona.length() > 0) ? strZona :getString(R.string.lblZona) + " " + Integer.toString(dataz_datiZoneNumZ);
                                        if (chimeBool) {
                                            chimeBool = false;
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(impostazioniDeviceSmart.this);
                                            dialog.setTitle(getString(R.string.ChimeF));
                                            dialog.setMessage(getString(R.string.Allarme) + " " + strZona + "!");
                                            dialog.setCancelable(true);
                                            chimeDialog = dialog.create();
                                            chimeDialog.show();
                                        }

                                    } else {
                                        // When the alarm clears, the alert is dismissed and
                                        // chimeBool is re-armed so the next alarm shows a new
                                        // dialog.
                                        if (!chimeBool) {
                                            chimeBool = true;
                                            chimeDialog.dismiss();
                                        }
                                    }
                                }
                                break;
                                case 80: //read central data
                                    // The whole packet goes to ActivityEx together with the shared
                                    // progress dialog.
                                    ActivityEx.DialogAttesaReadDatiCentr(impostazioniDeviceSmart.this,buffer,progressDialog);
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The check is repeated because the active system may have been cleared while this screen
        // was not visible; returning skips attach.
        if(USBCombiManager.active_imp==-1){
            selezionaImpiantoActivity.changeImp=false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }

        // The handler receives accessory messages only between this attach and the detach in
        // onPause.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guarded because getInstance is indexed by active_imp.
        if(USBCombiManager.active_imp!=-1) {
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
        }
    }

}
