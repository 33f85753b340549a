/*
 * Shows the alarm memory list of the active system and lets the user clear it by sending a command
 * over the accessory link. On resume it attaches its handler to the active USBCombiManager
 * instance, checks the login timeout and refills the list, and on pause it cancels the command
 * timer and detaches. Clearing runs from the button to a confirm dialog and then
 * InvioCancellazione, which writes a 4-byte packet on a worker thread, starts a 30 s TimerComandi,
 * sets attesa3 and shows a wait dialog. The handler then closes that wait when a type 21 packet
 * with second byte 0 arrives, and shows the confirmation, or when a type 245 packet arrives. The
 * fields attesa3, progressDialog2 and the static timersendcomm with its commandRun flag carry the
 * pending command between the handler, the send method and the timer.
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaVisAnomalieAdapter;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

/**
 * Reacts to packets from the active system only between onResume and onPause, because the handler
 * is attached and detached there.
 */
public class MemAllarmiActivity extends Activity {

    /**
     * Ids passed to showDialog and matched in onCreateDialog, which builds each dialog once and
     * lets the Activity reuse it on later calls.
     */
    protected static final int CANCELLA_DIALOG = 0;
    protected static final int CONFERMA_DIALOG = 1;
    protected static final int VUOTO_DIALOG = 2;
    protected static final int PROGRESS_DIALOG = 3;
    private DatiManager  accessoryManager;
    ProgressBar barTot;
    Dialog progressDialog;
    /**
     * Set true by InvioCancellazione and cleared only by the handler on a type 21 packet with
     * second byte 0 or a type 245 packet, so a reply that comes after the timer runs out still
     * closes the wait.
     */
    boolean attesa3;
    Dialog chimeDialog;
    /**
     * True while no chime alert is open, so repeated alarm packets do not stack dialogs.
     */
    boolean chimeBool = true;
    ProgressDialog progressDialog2, progressDialog3;
    ListView listView;
    List list;
    /**
     * Static, so any instance of this activity sees the same timer; onPause cancels it and sets it
     * to null so the next send can start a new one.
     */
    public static TimerComandi timersendcomm;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so layout inflation for this activity passes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Opens AntifurtoActivity before the default back handling finishes this screen.
        startActivity(new Intent(this, AntifurtoActivity.class));
        super.onBackPressed();
    }

    /**
     * Sends the user to the login screen when the start code is enabled and more than 900000 ms
     * (15 minutes) have passed since lastLogin, or when checkCodeBack is 3. For example, a login
     * 16 minutes ago gives 960000 > 900000, so the redirect happens.
     */
    void checkLogin(){
        if ((USBCombiManager.enableStartCode && ((System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > 900000L))
                ||  (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3))
        {
            Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            startActivity(intent);
            // Finishes so that going back from the login screen does not return to this list.
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mem_allarmi);
        // A value of -1 means no system is selected, so the user is sent to the selection screen
        // and the fields below stay unset, which is why onResume makes the same check.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
        } else {
            // Cached for the handler and InvioCancellazione, which check isConnected on it and
            // write the delete packet through it.
            accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

            // This dialog shows the progress of data reads from the control unit for type 80 and
            // type 7 packets.
            progressDialog = new Dialog(this);
            progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
            progressDialog.setTitle(getString(R.string.update));

            chimeDialog = new Dialog(this);

            progressDialog2 = new ProgressDialog(this);
            // Starts at 0, which the alarm branch of the handler takes as no write in progress.
            progressDialog2.setProgress(0);

            listView = (ListView) findViewById(R.id.ListView_Mem_allarmi);
            list = new LinkedList();

            Button button = (Button) findViewById(R.id.Button_CancellaMemoria_mem_allarmi);
            button.setOnClickListener(cancella);
        }
    }

    /**
     * Empties the list and has funzioniUtili fill it for the active system. An empty result opens
     * VUOTO_DIALOG, whose OK leaves for AntifurtoActivity, and otherwise a new adapter is bound.
     * It runs on each resume and on each full state packet (type 20).
     */
    void ControlloMemAllarmi() {
        list.clear();
        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaMemoriaAllarmi(list);
        if (list.isEmpty()) {
            this.showDialog(VUOTO_DIALOG);
        } else {
            ListaVisAnomalieAdapter visAnomalieAdapter = new ListaVisAnomalieAdapter(this, R.layout.item_stato_zone, list);
            listView.setAdapter(visAnomalieAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
        } else {
            // Attaching before the list is loaded lets packets sent in reply reach this handler;
            // onPause detaches it.
            USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
            // checkLogin may call finish, but the list is still loaded in this call.
            checkLogin();
            ControlloMemAllarmi();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timersendcomm != null) {
            timersendcomm.cancel();
            timersendcomm = null;
        }
        // Detaches only when a system is selected, matching the attach in onResume.
        if (USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }

    //----------------------------Handler comandi provenienti/diretti al bus
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int i = msg.arg1;
            switch (msg.what) // controllo se è arrivato un messaggio dalla
            // classe USBAccessoryManager
            {
                // Only message type 0 is handled, and the accessory message inside it tells a read
                // from a state change.
                case 0: //Tipo di messaggio letto o scritto (messaggi uguali tranne il fatto che quello in lettura o in scrittura diversifica in base alla direzione - READ - WRITE)
                    switch ((((USBAccessoryManagerMessage) msg.obj).type)) {
                        case READ: //messaggio in lettura (arrivato sul dispositivo)
                            // Read packets are dropped while the accessory is not connected.
                            if (accessoryManager.isConnected()) {
                                byte[] commandPacket = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
                                // The first byte, masked to 0..255, is the packet type that picks
                                // the branch below.
                                switch ((commandPacket[0] & 0xFF)) {
                                    case 14: //Allarme (tipo di messaggio 14 = allarme)
                                        // The chime alert is handled only while progressDialog2
                                        // reports progress 0, so an alarm does not interrupt a
                                        // write.
                                        if (progressDialog2.getProgress() == 0) { // quando progress dialog = 0 non sto scrivendo e quindi posso controllare quando arriva allarme
                                            // When AvvisoChime is above 0 a single alert opens,
                                            // and once it returns to 0 the open alert is closed
                                            // and chimeBool reset.
                                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                                int zonachime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                                int zonaAl = 0;
                                                String label = "";

                                                //recupero la label della zona
                                                if (zonachime > 0) {
                                                    // ZonaChime is 1-based, hence the index zonachime -
                                                    // 1. For example ZonaChime 3 with an empty label
                                                    // gives the text lblZona followed by
                                                    // datiZone[2].ZoneSW, and ZonaChime 0 gives lblZona
                                                    // followed by " 0".
                                                    zonaAl = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zonachime - 1].ZoneSW;
                                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonachime - 1].length() > 0) {
                                                        label = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonachime - 1].trim();
                                                    }
                                                }

                                                if (label.length() == 0) {
                                                    label = getString(R.string.lblZona) + " " + Integer.toString(zonaAl);
                                                }

                                                if (chimeBool){
                                                    chimeBool = false;
                                                    //creazione dialog di allarme
                                                    AlertDialog.Builder alert = new AlertDialog.Builder(MemAllarmiActivity.this);
                                                    alert.setTitle(getString(R.string.ChimeF));
                                                    alert.setMessage(getString(R.string.Allarme) + " " + label + "!");
                                                    alert.setCancelable(true);
                                                    chimeDialog = alert.create();
                                                    chimeDialog.show();
                                                }
                                            }else{
                                                if (!chimeBool) //il dialog e' ancora visualizzato e deve essere chiuso
                                                {
                                                    chimeBool = true;
                                                    chimeDialog.dismiss();
                                                }

                                            }
                                        }
                                        break;
                                    // A full state packet may change the alarm memory, so the list
                                    // is reloaded.
                                    case 20: //pacchetto stato completo
                                        ControlloMemAllarmi();
                                        break;
                                    case 21: //pacchetto stato parziale (pacchetto stato ridotto)
                                        // A second byte of 0 while a delete is pending means the
                                        // delete finished: the timer is stopped, commandRun
                                        // cleared so a new send is allowed, the wait closed and
                                        // the confirmation shown.
                                        if ((commandPacket[1] & 0xFF) == 0) {
                                            if (attesa3) {
                                                attesa3 = false;
                                                if (timersendcomm != null) {
                                                    timersendcomm.cancel();
                                                    timersendcomm.commandRun = false;
                                                }
                                                progressDialog2.dismiss();
                                                MemAllarmiActivity.this.showDialog(CONFERMA_DIALOG);
                                            }
                                        }
                                        int pTH = commandPacket[1];
                                        break;
                                    case 80: //comando di fasatura
                                        // Type 80 is passed to ActivityEx together with
                                        // progressDialog to show the read progress.
                                        ActivityEx.DialogAttesaReadDatiCentr(MemAllarmiActivity.this, commandPacket, progressDialog);
                                        break;

                                    case 245: //comando per il driver
                                        // Type 245 closes a pending wait without showing the
                                        // confirmation.
                                        if (attesa3) {
                                            attesa3 = false;
                                            if (timersendcomm != null) {
                                                timersendcomm.cancel();
                                                timersendcomm.commandRun = false;
                                            }
                                            progressDialog2.dismiss();
                                        }
                                        break;
                                    case 7: //comando per iniziare una scrittura su centrale
                                        // A second byte above 0 means a write is in progress.
                                        // Bytes 2 and 3 give the current and total step: the
                                        // packet 7,5,3,10 sets the bar to max 10 and progress 3,
                                        // shows "3" and "/10", and passes 5 as totalSteps. A
                                        // second byte of 0 ends the write and returns to
                                        // MainActivity.
                                        if ((commandPacket[1] & 0xFF) > 0) {
                                            int typeDialog2;
                                            final int curSequence = (int) (commandPacket[2]) & 0xFF;
                                            final int curStatus = (int) (commandPacket[3]) & 0xFF;
                                            //mostra il dialog
                                            typeDialog2 = commandPacket[1] & 0xFF;
                                            int totalSteps = typeDialog2;
                                            int curStep3 = curSequence;
                                            MemAllarmiActivity.this.progressDialog.setTitle(getString(R.string.update));
                                            ProgressBar progressBar = (ProgressBar) MemAllarmiActivity.this.progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                            progressBar.setMax(curStatus);
                                            progressBar.setProgress(curSequence);
                                            ActivityEx.DialogAttesaDatiCentr(MemAllarmiActivity.this, MemAllarmiActivity.this.progressDialog, totalSteps);
                                            TextView textView = (TextView) MemAllarmiActivity.this.progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                            textView.setText(Integer.toString(curStep3));
                                            String tSteps = "/" + Integer.toString(curStatus);
                                            ((TextView) MemAllarmiActivity.this.progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText(tSteps);
                                            MemAllarmiActivity.this.progressDialog.show();
                                        } else {
                                            MemAllarmiActivity.this.progressDialog2.dismiss();
                                            Context context = MemAllarmiActivity.this.getApplicationContext();
                                            Intent intent = new Intent(context, MainActivity.class);
                                            MemAllarmiActivity.this.startActivity(intent);
                                            MemAllarmiActivity.this.finish();
                                        }
                                        break;

                                    case 8:
                                    case 9:
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;
                        // Losing the link sends the user to MainActivity and closes this screen.
                        case OFFLINE:
                        case DISCONNECTED:
                            Intent intent = new Intent(MemAllarmiActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            break;

                        // A code change forces a new login, with a description of the reason
                        // passed to the code entry screen.
                        case code_change:
                            Intent intentInsCode = new Intent(MemAllarmiActivity.this, InserimentoCodiceInsDisActivity.class);
                            intentInsCode.putExtra("titolo", getString(R.string.insCode));
                            intentInsCode.putExtra("descrizione", getString(R.string.codeChangeLogin));
                            intentInsCode.putExtra("tipo", "login");
                            startActivity(intentInsCode);
                            finish();
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };
    //----------------------------Fine Handler-------------------------------------------

    View.OnClickListener cancella = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the delete confirmation; nothing is sent until its OK button calls
            // InvioCancellazione.
            MemAllarmiActivity.this.showDialog(CANCELLA_DIALOG);
        }
    };

    void InvioCancellazione() {
        // Sends only when both the accessory and the control unit link are up. The cast means this
        // path expects accessoryManager() of the active instance to be a NetworkManager.
        if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
            // At most one command is pending: a new send is refused while the timer exists and
            // commandRun is true.
            if (timersendcomm == null || !timersendcomm.commandRun) {
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Packet layout is length 4, command 34 repeated, then an XOR
                                // check of bytes 1 and 2. Here 34 ^ 34 gives 0, so the packet is
                                // 4, 34, 34, 0.
                                byte sendPacket[] = new byte[4];
                                sendPacket[0] = (byte) 4;
                                sendPacket[1] = 34;//cdReqAlarm
                                sendPacket[2] = sendPacket[1];
                                sendPacket[3] = 0;
                                for (int i = 1; i < 3; i++) {
                                    sendPacket[3] = (byte) (sendPacket[3] ^ sendPacket[i]);
                                }
                                // Cancels the instance's reqState before the write, when one
                                // exists.
                                if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState !=null){
                                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                }
                                // The write runs on this worker thread so the UI thread does not
                                // block on I/O.
                                accessoryManager.write(sendPacket);
                            }
                        }).start();
                // Duration and tick are both 30000 ms, so the timer acts as a 30 s timeout whose
                // work is in onFinish. It starts on the UI thread while the write may still be in
                // flight.
                timersendcomm = new TimerComandi(30000, 30000);
                timersendcomm.start();
                timersendcomm.commandRun = true;
                attesa3 = true;
                showDialog(PROGRESS_DIALOG);
            }
        }
    }

    /**
     * The Activity calls this once per id and then reuses the dialog. For PROGRESS_DIALOG,
     * ProgressDialog.show both builds and shows the dialog and replaces the progressDialog2 field,
     * so later dismiss calls from the handler and timer close this one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertdialog = null;
        switch (id) {
            case CANCELLA_DIALOG:
                AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
                alertbuilder.setMessage(getString(R.string.memAllDelTitle) + "\n\n(" + getString(R.string.confExecBody) + ")");
                alertbuilder.setCancelable(false);
                alertbuilder.setPositiveButton(getString(R.string.okButtonText),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Starts the delete; if the link is down or a command is pending,
                                // InvioCancellazione does nothing and only this dialog closes.
                                InvioCancellazione();
                                dialog.dismiss();
                            }
                        }
                );

                alertbuilder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                alertdialog = alertbuilder.create();

                break;
            case CONFERMA_DIALOG:
                alertbuilder = new AlertDialog.Builder(this);
                alertbuilder.setMessage(getString(R.string.memAllDelOk) + "\n\n(" + getString(R.string.confExecBody) + ")");
                alertbuilder.setCancelable(false);
                alertbuilder.setPositiveButton(getString(R.string.okButtonText),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // After a confirmed delete the user returns to AntifurtoActivity
                                // and this screen closes.
                                Intent intent = new Intent(getApplicationContext(), AntifurtoActivity.class);
                                MemAllarmiActivity.this.startActivity(intent);
                                MemAllarmiActivity.this.finish();
                            }
                        }
                );
                alertdialog = alertbuilder.create();
                break;
            case VUOTO_DIALOG:
                alertbuilder = new AlertDialog.Builder(this);
                alertbuilder.setMessage(getString(R.string.memAllEmpty) + "\n\n(" + getString(R.string.confExecBody) + ")");
                alertbuilder.setCancelable(false);
                alertbuilder.setPositiveButton(getString(R.string.okButtonText),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // With no stored alarms there is nothing to show, so OK leaves for
                                // AntifurtoActivity.
                                Intent intent = new Intent(getApplicationContext(), AntifurtoActivity.class);
                                MemAllarmiActivity.this.startActivity(intent);
                                MemAllarmiActivity.this.finish();
                            }
                        }
                );
                alertdialog = alertbuilder.create();
                break;
            case PROGRESS_DIALOG:
                progressDialog2 = ProgressDialog.show(this, "", getString(R.string.PleaseWait2) + "...");
                return progressDialog2;
        }
        return alertdialog;
    }

    /**
     * Countdown that limits the wait for a reply. commandRun marks a command as pending and is
     * read by InvioCancellazione to refuse another send.
     */
    public class TimerComandi extends CountDownTimer {
        public boolean commandRun = false;

        public TimerComandi(long mSec, long mEachTick) {
            super(mSec, mEachTick);
        }

        @Override
        public void onFinish() {
            // On timeout the wait closes and commandRun is cleared, but attesa3 stays set, so a
            // late type 21 or 245 reply is still handled.
            progressDialog2.dismiss();
            commandRun = false;
        }

        @Override
        public void onTick(long arg0) {

        }

    }

}
