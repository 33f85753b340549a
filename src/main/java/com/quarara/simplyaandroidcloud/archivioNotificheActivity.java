/*
 * Shows the stored notifications of the active system and lets the user delete them. onResume
 * loads rows from MyDatabase for USBCombiManager.active_imp, reformats each date, fills the list
 * and clears any pending notification id and badge. The delete button asks for confirmation,
 * removes all of the system's rows, and leaves through onBackPressed to MainActivity. While the
 * screen is in front, the handler attached in onResume shows chime and download-progress dialogs
 * and reacts to a code change. onPause detaches it again.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaArchivioEventiAdapter;
import com.quarara.simplyaandroidcloud.item.ItemArchivioEventi;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class archivioNotificheActivity extends Activity {

    ListView listView;
    List list;
    /**
     * Progress bar created in code and never added to the layout; the handler checks its progress
     * as a gate for chime alerts.
     */
    ProgressBar barTot;
    Dialog progressDialog, chimeDialog;
    ProgressDialog progressDialog2;
    private DatiManager accessoryManager;
    /**
     * True while no chime alert is open; it is flipped when the alert is shown or dismissed, so
     * only one chime dialog exists at a time.
     */
    boolean chimeBool = true;

    private static final int CONFIRM_DIALOG = 0;

    @Override
    public void onBackPressed() {
        // Starts MainActivity before the default back handling finishes this activity. Confirming
        // a delete also leaves through this method.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Click handler for the delete button. It shows a non-cancellable confirmation; only OK
     * deletes, and the negative button just closes the prompt.
     */
    View.OnClickListener cancella = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(v.getContext());
            myAlertDialog.setMessage(getString(R.string.notificheDelAll));
            myAlertDialog.setCancelable(false);
            myAlertDialog.setPositiveButton(getString(R.string.okButtonText),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The database is opened, emptied of this system's notifications and
                            // closed within this click, so no handle stays open after the dialog.
                            MyDatabase myDb = new MyDatabase(listView.getContext());

                            //apertura database
                            myDb.open();
                            //cancellazione di tutti i campi della tabella
                            myDb.deleteNotifiche(USBCombiManager.active_imp);
                            //chiusura database
                            myDb.close();
                            dialog.dismiss();
                            ((Activity) listView.getContext()).onBackPressed();
                        }
                    });

            myAlertDialog.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            myAlertDialog.create().show();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archivio_notifiche);
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        chimeDialog = new Dialog(this);
        barTot = new ProgressBar(this);
        // Set to 0 so that the chime check in the handler passes.
        barTot.setProgress(0);
        //Creazione e compilazione della lista
        list = new LinkedList();
        listView = (ListView) this.findViewById(R.id.ListView_ArchivioEventi);
        Button cancellaButton = (Button) this.findViewById(R.id.Button_CancellaMemoria_mem_notifiche);
        cancellaButton.setOnClickListener(cancella);


    }

    public void onResume() {
        super.onResume();
        // Without an active system there is nothing to load, so the user picks one first. The
        // early return skips getInstance(-1) and the database query.
        if(USBCombiManager.active_imp == -1){
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }
        // Clearing first stops rows from being added twice when the activity resumes more than
        // once.
        list.clear();
        // Assigned before attach so the handler's isConnected check never sees a null manager.
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
        checkLogin();
        MyDatabase dati;
        dati = new MyDatabase(this);

        dati.open();
        // Each row yields one list item built from its "data" and "evento" columns, in the order
        // the cursor returns them.
        Cursor mCursor = dati.fetchNotifiche(USBCombiManager.active_imp);

        while (mCursor.moveToNext()) {

            // The stored text holds the date and the time on two lines. sdf parses it in
            // year-month-day order, and sdf2 prints the same moment in day/month/year order, still
            // with the time on a second line.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy\nHH:mm:ss");
            Date date = null;
            try {
                date = sdf.parse(mCursor.getString(mCursor.getColumnIndex("data")));

                ItemArchivioEventi itemArchivioEventi = new ItemArchivioEventi(sdf2.format(date), mCursor.getString(mCursor.getColumnIndex("evento")));
                list.add(itemArchivioEventi);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        mCursor.close();
        dati.close();

        // With no rows, the alert that leads back to MainActivity is shown, while the empty
        // adapter is still set below.
        if (list.isEmpty()) {
            showDialog(CONFIRM_DIALOG);
        }

        ListaArchivioEventiAdapter adapter = new ListaArchivioEventiAdapter(
                this, R.layout.lista_archivio_eventi, list);
        listView.setAdapter(adapter);

        // Opening the archive counts as reading the notifications: the badge and the notification
        // are removed, and the id is reset both on the instance and through setNotifyId, together
        // with last_time_notify.
        if(USBCombiManager.getInstance(USBCombiManager.active_imp).notifyId > 0) {
            USBCombiManager.removeBadges(USBCombiManager.getInstance(USBCombiManager.active_imp).notifyId);
            USBCombiManager.getInstance(USBCombiManager.active_imp).removeNotify();
            USBCombiManager.getInstance(USBCombiManager.active_imp).notifyId = 0;
            USBCombiManager.setNotifyId(USBCombiManager.active_imp, 0);
            USBCombiManager.getInstance(USBCombiManager.active_imp).last_time_notify = 0;
        }

    }

    void checkLogin(){
        // A login is needed when the start code is enabled and more than 900000 ms (15 minutes)
        // have passed since lastLogin, or when checkCodeBack equals 3. The code-entry screen opens
        // in "login" mode and this activity finishes.
        if ((USBCombiManager.enableStartCode && System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin >  900000) || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
            Intent myIntent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            myIntent.putExtra("titolo", getString(R.string.insCode));
            myIntent.putExtra("tipo", "login");
            startActivity(myIntent);
            finish();
        }
    }

    public void onPause() {
        super.onPause();
        // The guard keeps getInstance from being called with -1 when onResume redirected before
        // attaching.
        if(USBCombiManager.active_imp != -1) {
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            // Created by the activity on the first showDialog call and reused afterwards. It
            // cannot be cancelled, so OK, which opens MainActivity and finishes, is the only way
            // out.
            case CONFIRM_DIALOG:
                //Creating the instance of AlertDialog.Builder
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                TextView uiNotificheNotPresent = new TextView(this);

                uiNotificheNotPresent.setGravity(Gravity.CENTER);
                uiNotificheNotPresent.setText(getString(R.string.notificheNotPresent));
                uiNotificheNotPresent.setTextSize(18);

                //Setting the View of the Dialog to uiNotificheNotPresent
                builder.setView(uiNotificheNotPresent);
                builder.setCancelable(false);

                builder.setPositiveButton(getString(R.string.okButtonText), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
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
     * The Handler is created on the main thread, so UI work in handleMessage is done there. Only
     * what == 0 is handled, and it carries a USBAccessoryManagerMessage.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int size = msg.arg1;

            switch (msg.what) {
                case 0: {
                    switch (((USBAccessoryManagerMessage) msg.obj).type) {
                        case READ: {
                            if (!accessoryManager.isConnected())
                                return;

                            // READ packets are dropped while the accessory manager reports no
                            // connection. The first byte, masked to 0–255, selects the case.
                            byte[] mCommandBuffer = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
                            // first byte is the command code of the received packet
                            switch (mCommandBuffer[0] & 0xFF) {

                                //Chime
                                case 14:

                                    // Chime alerts are handled only while barTot's progress is 0,
                                    // which is the value set in onCreate.
                                    if(barTot.getProgress() == 0) {
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {

                                            String allarmeStr = "";
                                            int zoneChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                            // For a zone above 0 the shown number is
                                            // datiZone[zone-1].ZoneSW; for example, zone 4 reads
                                            // datiZone[3]. With no zone the number falls back to
                                            // 0.
                                            int indexChime = zoneChime > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zoneChime - 1].ZoneSW : 0;

                                            //Etichetta Zona
                                            if (zoneChime > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zoneChime - 1].length() > 0)
                                                allarmeStr = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zoneChime - 1].trim();

                                            // This also covers a label made only of spaces: its
                                            // length is above 0, but the trimmed result is empty,
                                            // so the zone number is used.
                                            if (allarmeStr.length() == 0) //Nessuna label
                                                allarmeStr = getString(R.string.lblZona) + " " + Integer.toString(indexChime);

                                            if (chimeBool) {
                                                chimeBool = false;
                                                AlertDialog.Builder builder = new AlertDialog.Builder(archivioNotificheActivity.this);
                                                builder.setTitle(getString(R.string.ChimeF));

                                                builder.setMessage(getString(R.string.Allarme) + " " + allarmeStr + "!");
                                                builder.setCancelable(true);

                                                chimeDialog = builder.create();
                                                chimeDialog.show();
                                            }
                                        }
                                        else if (!chimeBool) {
                                            // The chime flag has cleared, so the alert is closed
                                            // and the flag is reset. A new alert can then open on
                                            // the next chime.
                                            chimeBool = true;
                                            chimeDialog.dismiss();
                                        }
                                    }
                                    break;

                                case 7: {
                                    // Byte 1 is the packet count and bytes 2 and 3 are current and
                                    // total. For example, {7, 3, 1, 4} shows "1" and "/4" on a bar
                                    // with max 4.
                                    if ((mCommandBuffer[1] & 0xFF) > 0) {
                                        int numPacket = mCommandBuffer[1] & 0xFF;
                                        int currentPacket = mCommandBuffer[2] & 0xFF;
                                        int totalPacketNumber = mCommandBuffer[3] & 0xFF;

                                        progressDialog.setTitle(getString(R.string.update));
                                        ProgressBar bar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                        bar.setMax(totalPacketNumber);
                                        bar.setProgress(currentPacket);

                                        ActivityEx.DialogAttesaDatiCentr(archivioNotificheActivity.this, progressDialog, numPacket);

                                        TextView txt = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                        txt.setText(Integer.toString(currentPacket));

                                        String totale = "/" + Integer.toString(totalPacketNumber);
                                        txt = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                        txt.setText(totale);

                                        progressDialog.show();
                                    } else {
                                        // A zero count ends the transfer: the dialog closes and
                                        // the app returns to MainActivity.
                                        progressDialog.dismiss();
                                        archivioNotificheActivity myIntent;
                                        myIntent = archivioNotificheActivity.this;
                                        startActivity(new Intent(archivioNotificheActivity.this, MainActivity.class));
                                        finish();

                                    }

                                    break;
                                }

                                case 8:
                                case 9:
                                    break;

                                case 80:
                                    // The whole buffer and the shared progress dialog are handed
                                    // to ActivityEx, which handles this command.
                                    ActivityEx.DialogAttesaReadDatiCentr(archivioNotificheActivity.this, mCommandBuffer, progressDialog);
                                    break;

                            }
                            break;
                        }

                        case code_change: {
                            // A changed code forces a new login, with a description of why it is
                            // asked.
                            Intent intent = new Intent(archivioNotificheActivity.this, InserimentoCodiceInsDisActivity.class);
                            intent.putExtra("titolo", getString(R.string.insCode));
                            intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
                            intent.putExtra("tipo", "login");
                            startActivity(intent);
                            finish();
                        }
                        break;

                        // Message types without a case here, including OFFLINE and DISCONNECTED,
                        // are ignored by this screen.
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
