/*
 * Lists the current anomalies of the active system and reacts to packets from the connected
 * control unit while the screen is in front. onCreate and onResume first send the user to system
 * selection when no system is active (USBCombiManager.active_imp is -1). onResume attaches the
 * handler to the active USBCombiManager instance, checks whether a new login is due and fills the
 * list through ControlloAnomalie. onPause detaches the handler, so packets reach this screen only
 * between onResume and onPause. The handler refreshes the list on command 19, shows chime and
 * download-progress dialogs, and leaves the screen when the link drops or the code changes.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaVisAnomalieAdapter;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class VisAnomalieActivity extends Activity {

    ListView listView;
    List list;
    private DatiManager accessoryManager;
    /**
     * progressDialog is built once in onCreate from the waiting layout and reused for every
     * progress packet; chimeDialog holds the chime alert currently on screen so a later packet can
     * dismiss it.
     */
    Dialog progressDialog, chimeDialog;
    ProgressDialog progressDialog2;
    /**
     * True while no chime alert is open. The handler sets it to false when it shows one and back
     * to true when it dismisses it, so repeated chime packets never stack dialogs.
     */
    boolean chimeBool = true;
    String classePrecedente;

    /**
     * Id passed to showDialog; onCreateDialog builds the "no anomalies" alert for it.
     */
    private static final int CONFIRM_DIALOG = 0;

    @Override
    public void onBackPressed() {
        // Starts AntifurtoActivity before the default back handling finishes this activity, so
        // going back leads to the alarm screen.
        Intent intent = new Intent(this, AntifurtoActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with ViewPump so that layouts inflated by this activity pass through
        // ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void checkLogin(){
        // A new login is required either when the start code is enabled and more than 900000 ms
        // (15 minutes) have passed since lastLogin, or when checkCodeBack equals 3. The code-entry
        // screen then opens in "login" mode and this activity finishes.
        if ((USBCombiManager.enableStartCode && System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin >  900000) || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
            Intent myIntent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            myIntent.putExtra("titolo", getString(R.string.insCode));
            myIntent.putExtra("tipo", "login");
            startActivity(myIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vis_anomalie);
        classePrecedente = getIntent().getStringExtra("classeRit");
        // Both dialogs are created before the active-system check, so they exist even if the
        // activity finishes right away.
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        chimeDialog = new Dialog(this);
        // With no active system there is no USBCombiManager instance to query, so the user picks a
        // system first. The early return skips getInstance(-1).
        if(USBCombiManager.active_imp == -1){
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }
        // Cached for the handler, which drops READ packets while this manager reports no
        // connection.
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        listView = (ListView) this.findViewById(R.id.ListView_VisualizzaAnomalie);
        //Creazione e compilazione della lista
        list = new LinkedList();

    }

    public void onResume() {

        super.onResume();
        // The active system can change while the activity is paused, so it is checked again before
        // the handler is attached.
        if(USBCombiManager.active_imp == -1){
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }
        // Attaching before ControlloAnomalie means packets arriving during the list refresh are
        // already delivered to this screen's handler.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
        checkLogin();
        //Analisi anomalie

        ControlloAnomalie();

    }

    public void onPause() {
        super.onPause();
        // The guard keeps getInstance from being called with -1 when onResume redirected without
        // attaching.
        if(USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {

            // The activity creates this dialog on the first showDialog call and reuses it later.
            // It cannot be cancelled, so the only way out is OK, which opens AntifurtoActivity and
            // finishes this screen.
            case CONFIRM_DIALOG:
                //Creating the instance of AlertDialog.Builder
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                TextView uiNoAnom = new TextView(this);
                uiNoAnom.setGravity(Gravity.CENTER);
                uiNoAnom.setText(getString(R.string.anomRegular) + "\n\n(" + getString(R.string.confExecBody) + ")");
                uiNoAnom.setTextSize(18);

                //Setting the View of the Dialog to uiNoAnom
                builder.setView(uiNoAnom);
                builder.setCancelable(false);

                builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent myIntent = new Intent(getApplicationContext(), AntifurtoActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                dialog = alert;
                break;

            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Rebuilds the list from scratch: clearing first keeps entries from piling up across resumes
     * and refreshes, and ListaAnomalie then fills the same list. A new adapter is set on every
     * call, even when the list is empty.
     */
    void ControlloAnomalie(){
        list.clear();
        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalie(list);
        // For example, with no anomalies reported, the list stays empty, the confirmation alert
        // appears, and the empty adapter is still attached behind it.
        if(list.isEmpty()){
            showDialog(CONFIRM_DIALOG);
        }
        ListaVisAnomalieAdapter adapter = new ListaVisAnomalieAdapter(this, R.layout.item_stato_zone, list);
        listView.setAdapter(adapter);
    }

    /**
     * The Handler is created on the main thread, so handleMessage runs there and may touch views
     * directly. Only what == 0 carries a USBAccessoryManagerMessage in obj.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int size = msg.arg1;

            switch (msg.what) {
                case 0: {
                    switch (((USBAccessoryManagerMessage)msg.obj).type) {
                        case READ: {
                            if(!accessoryManager.isConnected())
                                return;

                            byte[] mCommandBuffer = ((USBAccessoryManagerMessage)msg.obj).commandPacket;
                            // first byte is the command code of the received packet
                            switch(mCommandBuffer[0] & 0xFF) {

                                //Chime
                                case 14:
                                    // For example, ZonaChime 3 reads datiZone[2].ZoneSW as the
                                    // shown zone number and LabelZone[2] as the label. A zero zone
                                    // skips both arrays and keeps zoneChime itself as the number.
                                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                        String allarmeStr = "";
                                        int zoneChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                        int indexChime = zoneChime > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zoneChime-1].ZoneSW : zoneChime;

                                        //Etichetta Zona
                                        if(zoneChime > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zoneChime-1].length() > 0)
                                            allarmeStr = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zoneChime-1].trim();

                                        // This branch also runs when the label contains only
                                        // spaces: its length is above 0, but the trimmed result is
                                        // empty, so the zone number is used.
                                        if(allarmeStr.length() == 0) //Nessuna label
                                            allarmeStr = getString(R.string.lblZona) + " " + Integer.toString(indexChime);

                                        if(chimeBool){
                                            chimeBool = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(VisAnomalieActivity.this);
                                            builder.setTitle(getString(R.string.ChimeF));

                                            builder.setMessage(getString(R.string.Allarme) + " " + allarmeStr + "!");
                                            builder.setCancelable(true);
                                            chimeDialog = builder.create();
                                            chimeDialog.show();
                                        }
                                    }
                                    else if(!chimeBool) {
                                        // The chime flag has cleared, so the open alert is closed.
                                        // If the user cancelled the alert, chimeBool stays false
                                        // until this branch runs.
                                        chimeBool = true;
                                        chimeDialog.dismiss();
                                    }
                                    break;

                                case 7: {
                                    // Bytes 1 to 3 are unsigned counters. For example, packet {7,
                                    // 5, 2, 10} sets the bar to max 10 and progress 2, and shows
                                    // "2" and "/10".
                                    if((mCommandBuffer[1] & 0xFF) > 0) {
                                        int numPacket = mCommandBuffer[1] & 0xFF;
                                        int currentPacket = mCommandBuffer[2] & 0xFF;
                                        int totalPacketNumber = mCommandBuffer[3] & 0xFF;

                                        progressDialog.setTitle(getString(R.string.update));
                                        ProgressBar bar = (ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                        bar.setMax(totalPacketNumber);
                                        bar.setProgress(currentPacket);

                                        ActivityEx.DialogAttesaDatiCentr(VisAnomalieActivity.this, progressDialog, numPacket);

                                        TextView txt = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                        txt.setText(Integer.toString(currentPacket));

                                        String totale = "/" + Integer.toString(totalPacketNumber);
                                        txt = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                        txt.setText(totale);

                                        progressDialog.show();
                                    }
                                        else{
                                        // A zero packet count ends the transfer: the dialog closes
                                        // and the app returns to MainActivity.
                                        progressDialog.dismiss();
                                        Context context = getApplicationContext();
                                        Intent myIntent = new Intent(context, MainActivity.class);
                                        startActivity(myIntent);
                                        finish();
                                    }

                                    break;
                                }

                                case 8:
                                case 9:
                                    break;

                                case 80:
                                    ActivityEx.DialogAttesaReadDatiCentr(VisAnomalieActivity.this, mCommandBuffer, progressDialog);
                                    break;

                                case 19:
                                   // Command 19 re-reads the anomaly list, so the screen follows
                                   // changes reported by the control unit.
                                   ControlloAnomalie();

                                    break;

                            }
                            break;
                        }

                        case OFFLINE:
                        case DISCONNECTED: {
                            // Losing the link sends the user back to MainActivity and finishes
                            // this screen.
                            Intent myIntent = new Intent(VisAnomalieActivity.this, MainActivity.class);
                            startActivity(myIntent);
                            finish();
                        }
                        break;

                        case code_change: {
                            // A changed code forces a fresh login, with a description explaining
                            // why.
                            Intent intent = new Intent(VisAnomalieActivity.this, InserimentoCodiceInsDisActivity.class);
                            intent.putExtra("titolo", getString(R.string.insCode));
                            intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
                            intent.putExtra("tipo", "login");
                            startActivity(intent);
                            finish();
                        }
                        break;

                        default:

                            break;
                    }
                }
                break;

                default: {
                }
                break;
            }
        }
    };

}
