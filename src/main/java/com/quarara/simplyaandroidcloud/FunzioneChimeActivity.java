/*
 * Shows a grid of chime items built from the active installation's data and keeps it in step with
 * packets from the USB accessory. onResume sends the user to installation selection when none is
 * active; otherwise it attaches the handler, checks whether a new login is needed and rebuilds the
 * list. onPause cancels the adapter's static command timer, resets posizione and detaches the
 * handler. The handler dispatches on the first byte of each READ packet. It drives a progress
 * dialog and an alarm dialog, refreshes item states, and tracks a pending toggle through
 * attesaCentraleCh, posizione and that shared timer. DISCONNECTED, OFFLINE and code_change
 * messages leave for another activity.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaFunzioneChimeAdapter;
import com.quarara.simplyaandroidcloud.item.ItemFunzioneChime;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class FunzioneChimeActivity extends Activity {

    /**
     * Filled by CreaListaChime with ItemFunzioneChime entries; the adapter is given this same list
     * object, so the handler's edits to items are what the grid redraws.
     */
    List list = new LinkedList();
    GridView gridView;
    public static int posizione;   // Se diverso da -1, indica la zona in cui si sta cambiando lo stato Chime
    /**
     * Static title that packet 245 puts back on the waiting item; nothing in this class assigns
     * it.
     */
    public static String titoloDiAttesa;
    Dialog progressDialog;
    ProgressDialog progressDialog2;
    /**
     * Index of the item named by packet 21 with second byte 7; 0 means no confirmed change is
     * pending.
     */
    int attesaCentraleCh;

    private final static int ATTESA_FINESTRA_DIALOG = 0;
    /**
     * Looked up again in every onResume; READ packets are dropped while it reports not connected.
     */
    private DatiManager accessoryManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes view inflation through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back opens AntifurtoActivity, then the super call finishes this activity.
        Intent ls = new Intent(this, AntifurtoActivity.class);
        startActivity(ls);
        super.onBackPressed();
    }

    /**
     * True while no alarm dialog is open, so repeated packet 14 messages do not stack dialogs.
     */
    boolean chimeBool = true;
    Dialog chimeDialog;

    /**
     * Opens the login screen and finishes when the start code is enabled and the last login is too
     * old, or when checkCodeBack equals 3.
     */
    void checkLogin() {
        if ((USBCombiManager.enableStartCode  // se ho scelto la richiesta di inserimento codice Master all'avvio
                && System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 900000) ||  // se sono trascorsi piu di 15 minuti
                (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3))
        {
            Intent ls = new Intent(this, InserimentoCodiceInsDisActivity.class);
            ls.putExtra("titolo", getString(R.string.insCode));
            ls.putExtra("tipo", "login");
            startActivity(ls);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funzione_chime);
        // Built once and reused by packets 7 and 80; its layout supplies the progress bar and the
        // two text views looked up in the handler.
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        chimeDialog = new Dialog(this);
        gridView = (GridView) findViewById(R.id.GridView_FunzioneChime);
    }

    /**
     * Clears the list and lets funzioniUtili refill it. On the first call it creates the adapter;
     * later calls repoint the adapter at the list and notify it. Exceptions are only printed, so a
     * failed fill leaves the grid unrefreshed.
     */
    void CreaListaChime() {
        try {
            list.clear();
            USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaChime(list);
            if (adat == null) {
                adat = new ListaFunzioneChimeAdapter(this, list);
                gridView.setAdapter(adat);
            } else {
                adat.objects = list;
                adat.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the first CreaListaChime; packets 15, 21 and 245 call adat.getView, so they
     * depend on onResume having built it.
     */
    ListaFunzioneChimeAdapter adat = null;

    void ControlloAttesa() {
        CreaListaChime();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (USBCombiManager.active_imp == -1) {                          // Se non ho nessun impianto selezionato
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            this.finish();
            // Returning here skips getInstance with index -1 and leaves the handler unattached.
            return;
        }
        accessoryManager = (USBCombiManager.getInstance(USBCombiManager.active_imp)).accessoryManager();

        // From here the handler receives the manager's messages until detach in onPause.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

        checkLogin();
        ControlloAttesa();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The timer is static and shared with the adapter. Cancelling it stops a pending send
        // while paused, and nulling it makes packet 15 treat no command as running.
        if (ListaFunzioneChimeAdapter.timersendcomm != null) {
            ListaFunzioneChimeAdapter.timersendcomm.cancel();
            ListaFunzioneChimeAdapter.timersendcomm = null;
        }

        posizione = -1;

        // onResume can finish early with no installation, so detach is guarded the same way.
        if (USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();

    }

    /**
     * Handles only messages whose what is 0, each carrying a USBAccessoryManagerMessage in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int incomingMessage;                 //Use this to hold incoming message
            incomingMessage = msg.arg1;

            if (msg.what == 0) {
                USBAccessoryManagerMessage message = (USBAccessoryManagerMessage) msg.obj;
                switch (message.type) {

                    case DISCONNECTED:
                    case OFFLINE:
                        Intent next = new Intent(FunzioneChimeActivity.this, MainActivity.class);
                        startActivity(next);
                        FunzioneChimeActivity.this.finish();
                        break;
                    case READ:
                        if (!accessoryManager.isConnected()) return;

                        byte[] readComando = message.commandPacket;
                        // Masking gives the unsigned value 0..255, so a byte read as -11 becomes
                        // 245 and matches case 245.
                        int comando = readComando[0] & 0xff;
                        switch (comando) {
                            case 7:

                                // A nonzero second byte means a transfer is running: byte 1 is the
                                // peripheral, byte 2 the current item and byte 3 the total. A zero
                                // closes the dialog and returns to MainActivity. Example: 7,3,5,20
                                // sets the bar to 5 of 20 and shows "5" and "/20".
                                if ((readComando[1] & 0xff) > 0) {
                                    int periferica = readComando[1] & 0xff;
                                    int n_dato = readComando[2] & 0xff;
                                    int numeroDati = readComando[3] & 0xff;

                                    progressDialog.setTitle(getString(R.string.update));
                                    ProgressBar pb = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                    pb.setMax(numeroDati);
                                    pb.setProgress(n_dato);
                                    ActivityEx.DialogAttesaDatiCentr(FunzioneChimeActivity.this, progressDialog, periferica);

                                    TextView txtNdato = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                    txtNdato.setText(Integer.toString(n_dato));
                                    String dati_tot = "/" + Integer.toString(numeroDati);
                                    TextView txtNDati = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                    txtNDati.setText(dati_tot);
                                    progressDialog.show();
                                } else {
                                    progressDialog.dismiss();

                                    Context c = getApplicationContext();
                                    final Intent intent = new Intent(c, MainActivity.class);
                                    FunzioneChimeActivity.this.startActivity(intent);
                                    FunzioneChimeActivity.this.finish();
                                }
                                break;
                            case 8:
                            // Consumed with no effect on this screen.
                            case 9:
                                break;
                            case 14:
                                // ZonaChime is 1-based. Zone 3 reads datiZone[2] and LabelZone[2];
                                // zone 0 skips both arrays and ZoneSW stays 0.
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                    int zonaChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                    int ZoneSW = (zonaChime > 0) ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zonaChime - 1].ZoneSW : zonaChime;
                                    String descrizioneZona = (zonaChime > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1].length() > 0) ?
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1].trim() : "";
                                    // A label of only spaces passes the length check but trims to
                                    // empty, so it also falls back to the zone word plus ZoneSW.
                                    if (descrizioneZona.length() == 0)
                                        descrizioneZona = getString(R.string.lblZona) + " " + Integer.toString(ZoneSW);
                                    if (chimeBool) {
                                        chimeBool = false;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(FunzioneChimeActivity.this);
                                        builder.setTitle(getString(R.string.ChimeF));
                                        builder.setMessage(getString(R.string.Allarme) + " " + descrizioneZona + "!");
                                        builder.setCancelable(true);
                                        chimeDialog = builder.create();
                                        chimeDialog.show();
                                    }
                                } else {
                                    // Once AvvisoChime drops to 0, the open dialog is dismissed
                                    // and the flag re-armed for the next alarm.
                                    if (!chimeBool) {
                                        chimeBool = true;
                                        chimeDialog.dismiss();
                                    }
                                }
                                break;
                            case 15:
                                // Syncs each item with datiImpianto.ZonaChime. An item that
                                // differs is updated, except the pending posizione item while the
                                // timer exists and commandRun is true. Example: posizione 4 with a
                                // running command leaves item 4 unchanged but updates the others.
                                for (int i = 0; i < list.size(); i++) {
                                    ItemFunzioneChime ii = (ItemFunzioneChime) list.get(i);
                                    int statoV = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime(ii.getIndice()) ? 1 : 0;
                                    if ((ii.getStato() != statoV) && ((ii.getIndice() != posizione) || //Ignora il messaggio se sto aspettando un comando per questa stessa indice e il timer non è ancora scattato
                                            (posizione == ii.getIndice()) && ((ListaFunzioneChimeAdapter.timersendcomm == null) || (!ListaFunzioneChimeAdapter.timersendcomm.commandRun)))) {
                                        ii.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime(ii.getIndice()) ? 1 : 0);
                                        int primoVisibile = gridView.getFirstVisiblePosition();
                                        // Rebinds only this row, using the on-screen child; with
                                        // first visible 10, item 12 uses child 2. This avoids a
                                        // full notifyDataSetChanged.
                                        adat.getView(i, gridView.getChildAt(i - primoVisibile), gridView);
                                    }
                                }
                                break;
                            case 21:
                                if ((readComando[1] & 0xff) == 7) {   // se richiesto modifica di una indice
                                    // Two bytes form the index high byte first: bytes 1 and 2 give
                                    // 1*256+2 = 258.
                                    attesaCentraleCh = ((readComando[2] & 0xff) * 256) + (readComando[3] & 0xff);
                                    if (attesaCentraleCh > 0) {
                                        for (int i = 0; i < list.size(); i++) {
                                            ItemFunzioneChime ii = (ItemFunzioneChime) list.get(i);
                                            int iii = ii.getIndice();
                                            if (ii.getIndice() == attesaCentraleCh) {
                                                // Flips the matching item's state locally and
                                                // redraws it.
                                                if (ii.getStato() == 0) ii.setStato(1);
                                                else ii.setStato(0);
                                                int primoVisibile = gridView.getFirstVisiblePosition();
                                                adat.getView(i, gridView.getChildAt(i - primoVisibile), gridView);
                                            }
                                        }
                                    }
                                } else if ((readComando[1] & 0xff) == 0) {
                                    // Clears the pending change: the timer is stopped, commandRun
                                    // is cleared and both markers are reset, with no item redrawn.
                                    if (attesaCentraleCh > 0) {
                                        if (ListaFunzioneChimeAdapter.timersendcomm != null) {
                                            ListaFunzioneChimeAdapter.timersendcomm.cancel();
                                            ListaFunzioneChimeAdapter.timersendcomm.commandRun = false;
                                        }
                                        posizione = -1;
                                        attesaCentraleCh = 0;
                                    }
                                }
                                break;
                            case 80:
                                // Delegated to ActivityEx together with the reused progress
                                // dialog.
                                ActivityEx.DialogAttesaReadDatiCentr(FunzioneChimeActivity.this, readComando, progressDialog);
                                break;
                            case 245:
                                // With a pending change, the timer is stopped and the item's state
                                // is reloaded from datiImpianto. Its title is restored from
                                // titoloDiAttesa, it is redrawn, and both markers are cleared.
                                if (attesaCentraleCh > 0) {
                                    if (ListaFunzioneChimeAdapter.timersendcomm != null) {
                                        ListaFunzioneChimeAdapter.timersendcomm.cancel();
                                        ListaFunzioneChimeAdapter.timersendcomm.commandRun = false;
                                    }
                                    for (int i = 0; i < list.size(); i++) {
                                        ItemFunzioneChime ii = (ItemFunzioneChime) list.get(i);
                                        if (ii.getIndice() == attesaCentraleCh) {
                                            ii.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime(ii.getIndice()) ? 1 : 0);
                                            ii.setTitolo(titoloDiAttesa);
                                            int primoVisibile = gridView.getFirstVisiblePosition();
                                            adat.getView(i, gridView.getChildAt(i - primoVisibile), gridView);
                                        }
                                    }
                                    posizione = -1;
                                    attesaCentraleCh = 0;
                                } else {
                                    // With no pending change, the timer still stops. If posizione
                                    // is set, only that item's title is restored; its state is
                                    // left as it was.
                                    if (ListaFunzioneChimeAdapter.timersendcomm != null) {
                                        ListaFunzioneChimeAdapter.timersendcomm.cancel();
                                        ListaFunzioneChimeAdapter.timersendcomm.commandRun = false;
                                    }
                                    if (posizione > -1) {
                                        for (int i = 0; i < list.size(); i++) {
                                            ItemFunzioneChime ii = (ItemFunzioneChime) list.get(i);
                                            if (ii.getIndice() == posizione) {
                                                ii.setTitolo(titoloDiAttesa);
                                                int primoVisibile = gridView.getFirstVisiblePosition();
                                                adat.getView(i, gridView.getChildAt(i - primoVisibile), gridView);
                                            }
                                        }
                                        posizione = -1;
                                        attesaCentraleCh = 0;
                                    }
                                }
                                break;
                        }
                        break;
                    case code_change:
                        // Same login screen as checkLogin, with an added description explaining
                        // that the code changed.
                        Intent ls = new Intent(FunzioneChimeActivity.this, InserimentoCodiceInsDisActivity.class);
                        ls.putExtra("titolo", getString(R.string.insCode));
                        ls.putExtra("descrizione", getString(R.string.codeChangeLogin));
                        ls.putExtra("tipo", "login");
                        startActivity(ls);
                        FunzioneChimeActivity.this.finish();
                        break;
                }
            }
        }
    };
}
