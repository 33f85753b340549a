/*
 * Shows the event archive of the active installation in a list and lets the user request a fresh
 * copy from the control unit. A request is a four-byte packet written on a background thread, sent
 * by the button or automatically by onResume when no archive date is stored yet. A shared
 * 30-second TimerComandi and the attesaLog flag mark a request in flight, so a second one is not
 * sent while it runs. Replies arrive through the handler attached in onResume and detached in
 * onPause, which moves the progress dialogs and rebuilds the list. The replies also drive the zone
 * chime alert, the login redirect and the return to MainActivity.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ListaArchivioEventiAdapter;
import com.quarara.simplyaandroidcloud.item.ItemArchivioEventi;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

/**
 * Screen for one installation, picked through USBCombiManager.active_imp; every lookup goes
 * through getInstance(active_imp), so the index must not be -1 once onResume has passed its first
 * check.
 */
public class ArchivioEventiActivity extends Activity {

    Button butArch;
    TextView textArch;
    ListView listView;
    List list;
    ProgressBar barTot;
    /**
     * True while no chime alert from this screen is on display; it stops the chime dialog being
     * rebuilt for each repeated status reply.
     */
    boolean chimeBool = true;
    /**
     * Holds the chime alert once built. It starts as an empty Dialog so that dismiss() in the
     * no-chime branch always has an object to act on.
     */
    Dialog chimeDialog;
    /**
     * Dialog with a custom layout showing current/total counts for the type 7 replies; it is also
     * handed to ActivityEx for type 80 replies.
     */
    Dialog progressDialog;
    /**
     * Set when an archive request is sent and cleared by the reply, the busy reply or onResume;
     * type 80 and 245 replies behave differently while it is set.
     */
    boolean attesaLog = false;
    /**
     * Static, so the timer outlives this instance. A new request is allowed only when it is null
     * or its commandRun is false, and onPause sets it to null.
     */
    public static TimerComandi timersendcomm;
    /**
     * Horizontal bar tracking archive packets, driven by ItemArchivioEventi.currPacchetto and
     * totPacchetti in the type 23 replies.
     */
    ProgressDialog progressDialog2;
    /**
     * Spinner shown right after a request is sent; closed by a type 21 status reply or when the
     * activity pauses and resumes.
     */
    ProgressDialog progressDialog3;

    @Override
    public void onBackPressed() {
        startActivity(new Intent(ArchivioEventiActivity.this, AntifurtoActivity.class));
        super.onBackPressed();
    }

    void checkLogin() {
        // Forces a new code entry if start codes are enabled and the last login is over 900000 ms
        // old (15 minutes), or if checkCodeBack equals 3. This screen is finished, so it is left
        // out of the back stack.
        if ((USBCombiManager.enableStartCode && System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 900000) || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
            Intent i = new Intent(ArchivioEventiActivity.this, InserimentoCodiceInsDisActivity.class);
            i.putExtra("titolo", getString(R.string.insCode));
            i.putExtra("tipo", "login");
            startActivity(i);
            ArchivioEventiActivity.this.finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archivio_eventi);

        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));

        progressDialog2 = new ProgressDialog(this);
        progressDialog3 = new ProgressDialog(this);
        progressDialog3.setTitle("");
        progressDialog3.setMessage(getString(R.string.PleaseWaitF));

        chimeDialog = new Dialog(this);

        // Never added to the layout; its progress stays 0 in the code here and is only read as the
        // gate for the chime check in the type 14 reply.
        barTot = new ProgressBar(this);
        barTot.setProgress(0);

        listView = (ListView) findViewById(R.id.ListView_ArchivioEventi);
        // The adapter is bound to the list held by the installation data, so any archive already
        // loaded shows at once. It is replaced after a completed transfer.
        list = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.iArchEv;
        ListaArchivioEventiAdapter lista = new ListaArchivioEventiAdapter(ArchivioEventiActivity.this, R.layout.lista_archivio_eventi, list);
        listView.setAdapter(lista);

        butArch = (Button) findViewById(R.id.button_arch_eventi);
        textArch = (TextView) findViewById(R.id.textView_arch_eventi);

        butArch.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // Sends only when the accessory link is up and the
                                           // network manager reports the control unit connected;
                                           // otherwise the click does nothing. The cast assumes
                                           // the accessory manager is a NetworkManager.
                                           if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                                               // Blocks a second request while the timer from an
                                               // earlier one is still running.
                                               if (timersendcomm == null || !timersendcomm.commandRun) {
                                                   // The write runs off the UI thread; the timer, flag
                                                   // and dialog below are set straight away on the UI
                                                   // thread without waiting for it.
                                                   Thread a = new Thread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           byte[] tempReq = new byte[4];
                                                           // Byte 0 is the packet length (4), bytes 1 and 2
                                                           // hold the command, and byte 3 is the XOR of bytes
                                                           // 1..2. Here 0x29 ^ 0x29 gives 0.
                                                           tempReq[0] = (byte) (tempReq.length);
                                                           tempReq[1] = 0x29;
                                                           tempReq[2] = tempReq[1];
                                                           tempReq[3] = 0;
                                                           for (int i = 1; i < tempReq.length - 1; i++)
                                                               tempReq[3] ^= tempReq[i];

                                                           // Cancels any pending reqState on the manager before
                                                           // writing, so it does not run alongside the archive
                                                           // request.
                                                           if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                                                               USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

                                                           accessoryManager.write(tempReq);
                                                       }
                                                   });
                                                   a.start();
                                                   attesaLog = true;
                                                   // 30000 ms with a 30000 ms tick, so onTick gives
                                                   // nothing useful. If no reply clears it, onFinish
                                                   // shows the wait toast and frees commandRun.
                                                   timersendcomm = new TimerComandi(30000, 30000);
                                                   timersendcomm.start();
                                                   timersendcomm.commandRun = true;
                                                   progressDialog3.setMessage(getString(R.string.PleaseWaitF));
                                                   progressDialog3.show();
                                               }
                                           }
                                       }
                                   }
        );

    }

    /**
     * Runs on the main thread with messages posted by USBCombiManager. Only what == 0 is handled,
     * and obj must be a USBAccessoryManagerMessage. Replies are sorted by their first byte read
     * unsigned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int message_type;

            message_type = msg.arg1;
            if (msg.what == 0) {
                switch (((USBAccessoryManagerMessage) msg.obj).type) {
                    case code_change:
                        // The manager reports that the code changed, so the user is sent to code
                        // entry with an explanatory description and this screen is closed.
                        if (true) {
                            Intent i = new Intent(ArchivioEventiActivity.this, InserimentoCodiceInsDisActivity.class);
                            i.putExtra("titolo", getString(R.string.insCode));
                            i.putExtra("descrizione", getString(R.string.codeChangeLogin));
                            i.putExtra("tipo", "login");
                            startActivity(i);
                            ArchivioEventiActivity.this.finish();

                        }
                        break;

                    case READ:
                        // Replies are ignored if the link dropped after they were queued.
                        if (accessoryManager.isConnected()) {

                            byte[] response = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
                            // Masking with 0xFF makes the type 0..255, so values such as 245 match
                            // even though Java bytes are signed.
                            int c = response[0] & 0xFF;

                            switch (c) {
                                case 14: {
                                    // The chime check runs only while barTot reads 0.
                                    if (barTot.getProgress() == 0) {

                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                            int nzch = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                            DatiZone[] zoneimp = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
                                            String lz = "";
                                            // Uses the zone's own label, trimmed, when one is set.
                                            // For example ZonaChime = 3 reads LabelZone[2];
                                            // ZonaChime = 0 skips the label and falls back with
                                            // the number 0.
                                            if (nzch > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[nzch - 1].length() > 0) {
                                                lz = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[nzch - 1].trim();
                                            }
                                            if (lz.length() == 0) {
                                                // Fallback text is the generic zone word plus the
                                                // zone's ZoneSW number, taken from the same 1-based
                                                // index, so ZonaChime = 3 uses zoneimp[2].
                                                lz = getString(R.string.lblZona) + " " + Integer.toString(nzch > 0 ? zoneimp[nzch - 1].ZoneSW : 0);
                                            }
                                            // The alert is built only on the first active chime
                                            // reply; later ones leave it alone until a reply
                                            // without chime resets the flag.
                                            if (chimeBool) {
                                                chimeBool = false;
                                                final AlertDialog.Builder builder = new AlertDialog.Builder(ArchivioEventiActivity.this);
                                                builder.setTitle(getString(R.string.ChimeF));
                                                builder.setMessage(getString(R.string.Allarme) + " " + lz + "!");
                                                builder.setCancelable(true);
                                                chimeDialog = builder.create();
                                                chimeDialog.show();

                                            }
                                        } else {
                                            // When the chime clears, the alert is closed once and
                                            // the flag re-armed for the next chime.
                                            if (!chimeBool) {
                                                chimeBool = true;
                                                chimeDialog.dismiss();
                                            }
                                        }
                                    }
                                }
                                break;
                                case 80: {
                                    // While an archive request is pending, a type 80 reply whose
                                    // second byte is 0x03 is dropped and does not reach the shared
                                    // dialog helper.
                                    if ((response[1] & 0xFF) == 0x03 && attesaLog) {
                                        break;
                                    }
                                    ActivityEx.DialogAttesaReadDatiCentr(ArchivioEventiActivity.this, response, progressDialog);
                                }
                                break;
                                case 245:
                                    // The control unit answered busy. The timer is stopped without
                                    // its own toast, and this toast tells the user to wait;
                                    // attesaLog is cleared so later replies are treated normally.
                                    if (attesaLog) {
                                        timersendcomm.cancel();
                                        timersendcomm.commandRun = false;
                                        Toast toast = Toast.makeText(ArchivioEventiActivity.this, getString(R.string.CentraleWait), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        attesaLog = false;
                                    }
                                    break;
                                case 23:
                                    if (true) {
                                        // A packet counter of 0 takes the finishing branch: the
                                        // bar is reset, the adapter is rebuilt from the stored
                                        // archive and the last archive date is shown.
                                        if (ItemArchivioEventi.currPacchetto == 0) {
                                            progressDialog2.dismiss();
                                            progressDialog2.setProgress(0);
                                            list = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.iArchEv;
                                            ListaArchivioEventiAdapter lista = new ListaArchivioEventiAdapter(ArchivioEventiActivity.this, R.layout.lista_archivio_eventi, list);
                                            listView.setAdapter(lista);
                                            textArch.setText(getString(R.string.updateEventLastDate) + "\n" + USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.lastArch);
                                            // The request is no longer in flight, so the shared
                                            // timer stops and the button may send again.
                                            if (attesaLog) {
                                                timersendcomm.cancel();
                                                timersendcomm.commandRun = false;
                                                attesaLog = false;
                                            }
                                        } else {
                                            // The bar is set up once, the first time it is not
                                            // showing, and the generic update dialog is closed so
                                            // the two do not stack.
                                            if (!progressDialog2.isShowing()) {
                                                if (progressDialog != null) {
                                                    if (progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                }
                                                progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                progressDialog2.setMessage(getString(R.string.attesaArchivio));
                                                progressDialog2.setCancelable(true);
                                            }

                                            // Progress is set before max. With currPacchetto 5 and
                                            // totPacchetti 20, the bar shows 5 of 20.
                                            progressDialog2.setProgress(ItemArchivioEventi.currPacchetto);
                                            progressDialog2.setMax(ItemArchivioEventi.totPacchetti);
                                            if (!progressDialog2.isShowing()) {
                                                progressDialog2.show();
                                            }
                                            Log.v("archEv", "Dati Correnti = " + Integer.toString(ItemArchivioEventi.currPacchetto) + " Totale Dati: " + Integer.toString(ItemArchivioEventi.totPacchetti));
                                        }
                                    }
                                    break;
                                case 21:
                                    if (true) {
                                        // Only status replies with 0x03 in the second byte are
                                        // examined; the third byte then selects the action.
                                        if ((response[1] & 0xFF) == 0x03) {
                                            switch (response[2] & 0xFF) {
                                                case 0x00:
                                                    break;
                                                case 0x01:
                                                // Status values 0x01 and 0x02 end the wait: the
                                                // spinner closes and the timer stops, freeing new
                                                // requests. Values 0x00 and 0x03 leave everything as
                                                // it is.
                                                case 0x02:
                                                    progressDialog3.dismiss();
                                                    if (timersendcomm != null) {
                                                        timersendcomm.cancel();
                                                        timersendcomm.commandRun = false;
                                                    }
                                                    break;
                                                case 0x03:
                                                    break;
                                            }

                                        }
                                    }
                                    break;
                                case 7:

                                    if (true) {
                                        // A nonzero count means a data update is running. Bytes 1,
                                        // 2 and 3 are the item count, the current position and the
                                        // total, all read unsigned.
                                        if ((response[1] & 0xFF) > 0) {
                                            int numdatitot = response[1] & 0xFF;
                                            int datori = response[2] & 0xFF;
                                            int datotot = response[3] & 0xFF;
                                            progressDialog.setTitle(getString(R.string.update));
                                            ProgressBar pbar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                            // Max is set before progress so the current value is
                                            // not clipped by an older max. For example datori 4
                                            // and datotot 10 show "4" and "/10".
                                            pbar.setMax(datotot);
                                            pbar.setProgress(datori);
                                            ActivityEx.DialogAttesaDatiCentr(ArchivioEventiActivity.this, progressDialog, numdatitot);
                                            TextView dcorr = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                            dcorr.setText(Integer.toString(datori));
                                            String slatot = "/" + Integer.toString(datotot);
                                            TextView dtot = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                            dtot.setText(slatot);
                                            progressDialog.show();
                                        } else {
                                            // A count of 0 closes the dialog and returns to
                                            // MainActivity, finishing this screen.
                                            progressDialog.dismiss();
                                            Intent i = new Intent(ArchivioEventiActivity.this, MainActivity.class);
                                            startActivity(i);
                                            ArchivioEventiActivity.this.finish();
                                        }

                                    }
                                    break;

                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Set in onResume for the active installation; both the click handler and the reply handler
     * read it, so neither may run before onResume.
     */
    private DatiManager accessoryManager;

    @Override
    public void onResume() {
        super.onResume();

        // No installation is selected, so the user is sent to pick one. Returning here skips every
        // lookup below, which would use index -1.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            Intent i = new Intent(ArchivioEventiActivity.this, selezionaImpiantoActivity.class);
            startActivity(i);
            ArchivioEventiActivity.this.finish();
            return;
        }

        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

        // Replies reach this activity's handler only between this attach and the detach in
        // onPause.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
        checkLogin();

        // Any wait left from before the pause is dropped and its dialogs closed, since onPause
        // already cancelled the timer.
        attesaLog = false;

        progressDialog2.dismiss();
        progressDialog2.setProgress(0);
        progressDialog3.dismiss();
        // An empty last-archive date means no archive has been fetched yet, so a request is sent
        // at once on the same conditions as the button.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.lastArch.isEmpty()) {
            if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                if (timersendcomm == null || !timersendcomm.commandRun) {
                    Thread a = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] tempReq = new byte[4];
                            tempReq[0] = (byte) (tempReq.length);
                            tempReq[1] = 0x29;
                            tempReq[2] = tempReq[1];
                            tempReq[3] = 0;
                            for (int i = 1; i < tempReq.length - 1; i++)
                                tempReq[3] ^= tempReq[i];

                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                                USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

                            accessoryManager.write(tempReq);
                        }
                    });
                    a.start();
                    attesaLog = true;
                    timersendcomm = new TimerComandi(30000, 30000);
                    timersendcomm.start();
                    timersendcomm.commandRun = true;
                    progressDialog3.setMessage(getString(R.string.PleaseWaitF));
                    progressDialog3.show();
                }
            }
        } else {
            // An archive is already held, so only its date is shown and no request is sent.
            textArch.setText(getString(R.string.updateEventLastDate) + "\n" + USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.lastArch);
        }
    }

    /**
     * Inner class, so onFinish can show a toast through this activity. commandRun must be set by
     * the caller after start(), as the two request paths do.
     */
    public class TimerComandi extends CountDownTimer {
        public boolean commandRun = false;

        public TimerComandi(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            Toast toast = Toast.makeText(ArchivioEventiActivity.this, getString(R.string.CentraleWait), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            commandRun = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

    }

    @Override
    public void onPause() {
        // Detaches so replies are not delivered to a paused screen. The guard avoids calling
        // getInstance with index -1.
        super.onPause();
        if (USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
        // Cancelling stops a late onFinish toast, and setting the field to null lets the next
        // resume or click send a new request.
        if (timersendcomm != null) {
            timersendcomm.cancel();
            timersendcomm = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses all three dialogs so none stays attached to the window of a destroyed
        // activity.
        super.onDestroy();
        progressDialog.dismiss();
        progressDialog2.dismiss();
        progressDialog3.dismiss();
    }
}
