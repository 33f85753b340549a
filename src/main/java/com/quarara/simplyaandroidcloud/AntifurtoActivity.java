/*
 * Shows the alarm-system menu for the selected installation as a grid and sends each tap to the
 * matching screen, after checking that the link to the control unit is up and that periodic data
 * has arrived. While resumed, the activity attaches its handler to the USBCombiManager instance of
 * the active installation. That handler reacts to incoming packets by their first byte: download
 * progress, command acknowledgements, a chime alert, and the two-step sequence that opens the
 * chime screen. The chime entry writes a four-byte command on a background thread and starts a
 * shared 30-second TimerComandi; either the handler or the timer's finish then closes the wait
 * dialog. onPause cancels that timer and detaches from the manager, and onResume attaches again.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ImageAntifurtoAdapter;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Almost every method reads state through USBCombiManager.getInstance(USBCombiManager.active_imp).
 * An active_imp of -1 means no installation is selected, and both onCreate and onResume then hand
 * over to the selection screen.
 */
public class AntifurtoActivity extends Activity {
    GridView gridView;
    TextView title;
    private DatiManager accessoryManager;
    Dialog progressDialog;
    /**
     * Static, so one pending-command timer is shared by every instance of this activity. Null
     * means no command is waiting, and commandRun tells whether the current one still awaits its
     * reply.
     */
    public static  TimerComandi timersendcomm;
    ProgressDialog progressDialog3;
    /**
     * attesa4 is set by a type 21 packet whose second byte is 0x15, and attesaChime by a tap on
     * the chime entry. Only with both true does a type 21 packet with second byte 0x00 open the
     * chime screen. chimeBool is true while no chime alert is showing.
     */
    boolean attesa4 = false, attesaChime = false, chimeBool = true;
    /**
     * Starts as an empty Dialog and is replaced by the alert built for packet type 14, which is
     * the one dismissed when the alert condition clears.
     */
    Dialog chimeDialog;

    /**
     * Wraps the base context with ViewPump so its interceptors apply to the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Used by the entries that need a premium level: it opens freeCloudActivity with this class
     * name as classeRit and type 1, then finishes this activity.
     */
    void showDialogFree() {
        Intent intent = new Intent(AntifurtoActivity.this, freeCloudActivity.class);
        intent.putExtra("classeRit", "com.quarara.simplyaandroidcloud.AntifurtoActivity");
        intent.putExtra("type", 1);
        startActivity(intent);
        finish();
    }

    /**
     * Starts MainActivity explicitly before the default back handling finishes this activity, so
     * back leads to MainActivity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(AntifurtoActivity.this,
                MainActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Java binds && tighter than ||. The login screen therefore opens when the start code is
     * enabled and more than 15 * 60 * 1000 = 900000 ms have passed since lastLogin, or whenever
     * checkCodeBack equals 3, whatever enableStartCode holds. Example: enableStartCode true,
     * lastLogin ten minutes ago and checkCodeBack 0 give no redirect.
     */
    void checkLogin() {
        if(USBCombiManager.enableStartCode &&
                ((System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > 15 * 60 * 1000)
                || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3)
        {
            Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            startActivity(intent);
            finish();
        }
    }

    /**
     * The two wait dialogs and the chime placeholder are built before the active_imp check because
     * onDestroy dismisses both wait dialogs even after the early redirect to installation
     * selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_antifurto);
        title = (TextView) findViewById(R.id.title);
        // Custom-layout dialog for the block download of packet type 7; the handler looks up its
        // progress bar and two text views by id.
        progressDialog = new Dialog(AntifurtoActivity.this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        // Spinner dialog shown while the chime command waits for its reply or its timeout.
        progressDialog3 = new ProgressDialog(this);
        progressDialog3.setTitle("");
        progressDialog3.setMessage(getString(R.string.PleaseWaitF));
        chimeDialog  = new Dialog(this);
        // changeImp is set to true on this path, while onResume sets it to false on the same
        // redirect.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = true;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
        } else {
            gridView = (GridView) findViewById(R.id.GridView_Antifurto);
            // For control unit type 48 the menu is trimmed. Entry 7 is relabelled stIngressi, then
            // entries 9, 8 and 3 are removed from the highest index down so the lower indices stay
            // valid. Without areas the first three remaining entries go too, and without input
            // zones the last one. If the array held exactly ten entries, the full trim leaves
            // original entries 4, 5 and 6.
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 48) {
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.checkAree()) {
                    title.setText(R.string.sysStatus);
                }
                String list[] = getResources().getStringArray(R.array.menuAntifurto);
                // The click listener matches entry 7 either by its resource text or by stIngressi,
                // so this relabelled tile still opens the input-status screen.
                list[7] = getString(R.string.stIngressi);
                String list2[] = ArrayUtils.remove(list, 9);
                list2 = ArrayUtils.remove(list2, 8);
                list2 = ArrayUtils.remove(list2, 3);
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.checkAree()) {
                    list2 = ArrayUtils.remove(list2, 0);
                    list2 = ArrayUtils.remove(list2, 0);
                    list2 = ArrayUtils.remove(list2, 0);
                }
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.checkZoneIng()) {
                    list2 = ArrayUtils.remove(list2, list2.length - 1);
                }
                gridView.setAdapter(new ImageAntifurtoAdapter(this, list2, USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale));
            } else {
                // Other control unit types get the full, untrimmed menu.
                gridView.setAdapter(new ImageAntifurtoAdapter(this, getResources().getStringArray(R.array.menuAntifurto), USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale));
            }
            // The listener resolves taps by tile text, so the trimmed type 48 grid needs no
            // position mapping.
            gridView.setOnItemClickListener(antifurtoBtn);
        }
    }

    /**
     * The accessory manager is fetched and the handler attached on every resume, matching the
     * detach in onPause. checkLogin may then redirect and finish. Both wait dialogs are dismissed
     * so neither stays up from before the pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
        } else {
            accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
            USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
            checkLogin();
            progressDialog.dismiss();
            progressDialog3.dismiss();
        }
    }

    /**
     * Cancelling and clearing the shared timer here means a command still pending at pause gets no
     * timeout message. A later type 245 reply handled by this activity finds timersendcomm null
     * and does nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(timersendcomm != null)
        {
            timersendcomm.cancel();
            timersendcomm = null;
        }
        // Detaching only when an installation is selected, since getInstance is called with
        // active_imp.
        if (USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }

    /**
     * Dismissing here closes whichever wait dialog is still showing when the activity is
     * destroyed, for example after one of the many finish() calls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
        progressDialog3.dismiss();
    }

    /**
     * Keeps the last error dialog so showDialogErr can skip building a second one while it is
     * visible.
     */
    AlertDialog dialogErr = null;

    /**
     * Does nothing while the previous error dialog is still showing. Id 1 gives a non-cancelable
     * notice with the waitDownDat message and an OK button that dismisses it.
     */
    void showDialogErr(final int id) {
        if (null != dialogErr && dialogErr.isShowing()) {
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(AntifurtoActivity.this);
            builder.setCancelable(false);
            if (id == 1) {
                builder.setTitle("");
                builder.setMessage(getString(R.string.waitDownDat));
                builder.setPositiveButton(
                        getString(R.string.okButtonText),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialogErr.dismiss();
                            }
                        });
            }

            dialogErr = builder.create(); // create dialog
            dialogErr.show(); // display alert message
            // Button -1 is DialogInterface.BUTTON_POSITIVE, and it is fetched after show() because
            // AlertDialog only returns its buttons once the dialog has been created.
            Button buttonbackground = dialogErr.getButton(-1);
            buttonbackground.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    /**
     * Created on the thread that builds the activity, so messages run on the UI thread and may
     * touch dialogs. Only messages with what 0 are processed, and their obj must be a
     * USBAccessoryManagerMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int size = msg.arg1;
            if (msg.what == 0) {
                switch (((USBAccessoryManagerMessage) msg.obj).type) {
                    // READ packets are dropped while the accessory reports no connection.
                    case READ:
                        if (!accessoryManager.isConnected()) {
                            break;
                        }
                        byte[] command = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
                        // the first byte identifies the packet type
                        switch (command[0] & 0xff) {
                            // Acted on only while a command timer is running. It clears attesa4
                            // and stops the timer. The wait dialog is dismissed at once, its
                            // message set to CentraleWait, and a second dismiss is posted for 4000
                            // ms later.
                            case 245:
                                if ((timersendcomm != null) && timersendcomm.commandRun) {
                                    attesa4 = false;
                                    if (timersendcomm != null) {
                                        timersendcomm.cancel();
                                        timersendcomm.commandRun = false;
                                    }
                                    progressDialog3.dismiss();
                                    progressDialog3.setMessage(getString(R.string.CentraleWait));
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog3.dismiss();
                                        }
                                    }, 4000);
                                }
                            break;
                            // The whole packet goes to ActivityEx.DialogAttesaReadDatiCentr
                            // together with the download dialog.
                            case 80:
                                ActivityEx.DialogAttesaReadDatiCentr(AntifurtoActivity.this, command, progressDialog);
                                break;
                            // With byte 1 above zero, byte 2 is shown as the current block and
                            // byte 3 as the total, on the bar and as text. For example, bytes 5
                            // and 20 show 5 and "/20". A byte 1 of zero closes the dialog and
                            // returns to MainActivity.
                            case 7:
                                int numero_rete = 0;
                                numero_rete = command[1] & 0xff;
                                if (numero_rete > 0) {
                                    int numero_blocchi_da_spedire = 0;
                                    numero_blocchi_da_spedire = command[1] & 0xff;
                                    int blocco_da_spedire = 0;
                                    blocco_da_spedire = command[2] & 0xff;
                                    int blocchi_indirizzo = 0;
                                    blocchi_indirizzo = command[3] & 0xff;
                                    progressDialog.setTitle(getString(R.string.update));
                                    ProgressBar progress = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                    progress.setMax(blocchi_indirizzo);
                                    progress.setProgress(blocco_da_spedire);
                                    ActivityEx.DialogAttesaDatiCentr(AntifurtoActivity.this, progressDialog, numero_rete);
                                    TextView newT = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                    newT.setText(Integer.toString(blocco_da_spedire));
                                    String tot = "/" + Integer.toString(blocchi_indirizzo);
                                    newT = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                    newT.setText(tot);
                                    progressDialog.show();
                                } else {
                                    progressDialog.dismiss();
                                    Intent intent = new Intent(AntifurtoActivity.this,
                                            MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                                break;
                            // Types 8, 9 and 23 are consumed here without any effect.
                            case 8:
                            case 9:
                                break;
                            case 23:

                                break;
                            // A second byte of 0x15 arms attesa4. A later second byte of 0x00
                            // opens FunzioneChimeActivity only if the chime entry was tapped,
                            // stopping the timer and the wait dialog first. Any other second byte
                            // leaves both flags unchanged.
                            case 21:
                                if((command[1] & 0xff) == 0x15)
                                {
                                    attesa4 = true;
                                }
                                if((command[1] & 0xff) == 0x00)
                                {
                                    Log.v("CombiPad Ricezione", "Sto chiudendo qualcosa... attesa4 = " + attesa4);
                                    if(attesa4 && attesaChime) {
                                        attesa4 = false;
                                        attesaChime = false;
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                        progressDialog3.dismiss();
                                        Intent intent = new Intent(AntifurtoActivity.this, FunzioneChimeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                                break;
                            // The decision reads stored installation state rather than the packet
                            // bytes. With AvvisoChime above zero, the alert names the trimmed
                            // label of zone ZonaChime - 1; if that label is empty, it uses lblZona
                            // plus the ZoneSW of that zone. A ZonaChime of 0 skips both lookups
                            // and yields lblZona followed by 0.
                            case 14:
                                if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0)
                                {
                                    int zonaChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                    String zonalbl = "";
                                    int zanumber = 0;
                                    if (zonaChime > 0)
                                        zanumber = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zonaChime - 1].ZoneSW ;
                                    if (zonaChime > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1].length() > 0) {
                                        zonalbl = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1].trim();
                                    }
                                    if(zonalbl.length() == 0)
                                    {
                                        zonalbl = getString(R.string.lblZona) + " " + Integer.toString(zanumber);
                                    }
                                    // chimeBool makes repeated type 14 packets leave the open
                                    // alert in place instead of stacking new ones. Once
                                    // AvvisoChime returns to 0, the alert is dismissed and the
                                    // flag re-armed.
                                    if(chimeBool) {
                                        chimeBool = false;
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(AntifurtoActivity.this);
                                        builder.setTitle(getString(R.string.ChimeF));
                                        builder.setMessage(getString(R.string.Allarme) + " " + zonalbl + "!");
                                        builder.setCancelable(true);
                                        chimeDialog  = builder.create(); // create dialog
                                        chimeDialog.show(); // display alert message
                                    }
                                }
                                else {
                                    if (!chimeBool) {
                                        chimeBool = true;
                                        chimeDialog.dismiss();

                                    }
                                }
                        }
                        break;
                    // A code change reported by the manager forces a new login, with
                    // codeChangeLogin as the description.
                    case code_change:
                        Intent intent = new Intent(AntifurtoActivity.this, InserimentoCodiceInsDisActivity.class);
                        intent.putExtra("titolo", getString(R.string.insCode));
                        intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
                        intent.putExtra("tipo", "login");
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        }


    };

    /**
     * Most branches first return silently if the accessory or the NetworkManager link to the
     * control unit is down, then show the id 1 notice until periodic data has arrived. The cast
     * requires accessoryManager() to return a NetworkManager. The branches are separate ifs, so
     * every matching one runs.
     */
    AdapterView.OnItemClickListener antifurtoBtn = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int IDvista,
                                long IDlistview) {
            TextView testo = (TextView) v
                    .findViewById(R.id.ItemTextView_Lista_impostazioni);
            String txt = (String) testo.getText();

            // Entry 0 opens StatoAreeActivity, but only once a user code is known. A NumeroCodice
            // of -1 shows the commNotExecWaitLogin toast instead.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[0])) {
                if (!accessoryManager.isConnected()
                        || !((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    return;
                }
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived) {
                    showDialogErr(1);
                } else {
                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice == -1)
                    {
                        Toast toast = Toast.makeText(v.getContext(), v.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0); // Mostra il
                        // Toast al centro
                        // dello schermo
                        toast.show();
                    }
                    else{
                        Intent intent = new Intent(v.getContext(),
                                StatoAreeActivity.class);
                        intent.putExtra("classeRit", "com.quarara.simplyaandroidcloud.AntifurtoActivity");
                        startActivity(intent);
                        finish();
                    }
                }
            }
            // Entry 1 opens code entry with tipo "inserimenti" and the insCodeIns description.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[1])) {
                if (!accessoryManager.isConnected()
                        || !((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    return;
                }
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived) {
                    showDialogErr(1);
                } else {
                    Intent intent = new Intent(v.getContext(),
                            InserimentoCodiceInsDisActivity.class);
                    intent.putExtra("titolo", getString(R.string.insCode));
                    intent.putExtra("descrizione", getString(R.string.insCodeIns));
                    intent.putExtra("tipo", "inserimenti");
                    startActivity(intent);
                    finish();
                }
            }
            // Entry 2 opens the same code entry with tipo "disinserimenti", the insCodeDis
            // description and bloccoTast false.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[2])) {
                if (!accessoryManager.isConnected()
                        || !((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    return;
                }
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived) {
                    showDialogErr(1);
                } else {
                    Intent intent = new Intent(v.getContext(),
                            InserimentoCodiceInsDisActivity.class);
                    intent.putExtra("titolo", getString(R.string.insCode));
                    intent.putExtra("descrizione", getString(R.string.insCodeDis));
                    intent.putExtra("tipo", "disinserimenti");
                    intent.putExtra("bloccoTast", false);
                    startActivity(intent);
                    finish();
                }
            }
            // Entry 3 opens DisinserimentiActivity with tipo "rapido", gated on NumeroCodice like
            // entry 0. onCreate removes this entry for type 48.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[3])) {
                if (!accessoryManager.isConnected()
                        || !((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    return;
                }
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived) {
                    showDialogErr(1);
                } else {
                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice == -1)
                    {
                        Toast toast = Toast.makeText(v.getContext(), v.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0); // Mostra il
                        // Toast al centro
                        // dello schermo
                        toast.show();
                    }
                    else{
                        Intent intent = new Intent(v.getContext(),
                                DisinserimentiActivity.class);
                        intent.putExtra("tipo", "rapido");
                        startActivity(intent);
                        finish();
                    }
                }
            }

            // For type 48 units the tile carries stIngressi, so both texts are accepted.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[7]) || txt.equals(getResources().getString(R.string.stIngressi))) {
                if (!accessoryManager.isConnected()
                        || !((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    return;
                }
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived) {
                    showDialogErr(1);
                } else {
                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice == -1)
                    {
                        Toast toast = Toast.makeText(v.getContext(), v.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0); // Mostra il
                        // Toast al centro
                        // dello schermo
                        toast.show();
                    }
                    else{
                        Intent intent = new Intent(v.getContext(),
                                StatoZoneActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            // Entry 8 checks only the connection, not periodic data, and passes its own label as
            // the title. onCreate removes it for type 48.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[8])) {
                if (!accessoryManager.isConnected()
                        || !((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    return;
                } else {
                    Intent intent = new Intent(v.getContext(),
                            InserimentoCodiceEsclZoneActivity.class);
                    intent.putExtra("titolo", getResources().getStringArray(R.array.menuAntifurto)[8]);
                    intent.putExtra("descrizione", getString(R.string.insCodeEscZn));
                    intent.putExtra("tipo", "");
                    startActivity(intent);
                    finish();
                }
            }
            // Entry 5 needs no connection. An isPremium of 1 or 2 opens ArchivioEventiActivity;
            // any other value, such as 0 or 3, goes to showDialogFree.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[5])) {
                if ((USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium > 0) && (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium < 3)) {
                    Intent intent = new Intent(AntifurtoActivity.this,
                            ArchivioEventiActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    showDialogFree();
                }
            }

            // Entry 9 applies the premium check first, then the connection and periodic-data
            // checks. It refuses with a toast when checkCodeBack is 1 or 2 or no code is known;
            // otherwise it sends the command.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[9])) {
                if ((USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium > 0) && (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium < 3)) {
                    if (!accessoryManager.isConnected()
                            || !((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                        return;
                    }
                    if (!USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived) {
                        showDialogErr(1);
                    } else {
                        if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 2 ||
                                USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 1 ||
                                USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice == -1)
                        {
                            Toast toast = Toast.makeText(v.getContext(), v.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0); // Mostra il
                            // Toast al centro
                            // dello schermo
                            toast.show();
                        }
                        else{
                            // attesaChime is set even when a command is already pending and
                            // nothing new is sent.
                            attesaChime = true;
                            if ((timersendcomm == null) || !timersendcomm.commandRun) {
                                // The write runs off the UI thread. The timer, flag and dialog are
                                // set right after start() without waiting for the write to finish.
                                Thread sendc = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The check byte is the XOR of bytes 1 and 2; with both at
                                        // 35 it is 35 ^ 35 = 0.
                                        byte[] comm = new byte[4];
                                        comm[0] = 4;
                                        comm[1] = 35;
                                        comm[2] = comm[1];
                                        comm[3] = 0;
                                        for (int i = 1; i < 3; i++) {
                                            comm[3] = (byte) ((comm[3] & 0xFF) ^ (comm[i] & 0xFF));
                                        }
                                        // Cancels the manager's reqState, when present, before
                                        // writing the command.
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                        accessoryManager.write(comm);
                                    }
                                });
                                sendc.start();
                                // With the interval equal to the total, only onFinish matters,
                                // after 30000 ms. commandRun blocks a second send until the reply
                                // or the timeout clears it.
                                timersendcomm = new TimerComandi(30000, 30000);
                                timersendcomm.start();
                                timersendcomm.commandRun = true;
                                progressDialog3.show();
                            }
                        }
                    }
                } else {
                    showDialogFree();
                }
            }

            // Entry 6 opens VisAnomalieActivity after the connection and periodic-data checks.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[6])) {
                if (!accessoryManager.isConnected()
                        || !((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    return;
                }
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived) {
                    showDialogErr(1);
                } else {
                    Intent intent = new Intent(v.getContext(),
                            VisAnomalieActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            // Entry 4 opens MemAllarmiActivity after the same checks.
            if (txt.equals(getResources().getStringArray(R.array.menuAntifurto)[4])) {
                if (!accessoryManager.isConnected()
                        || !((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    return;
                }

                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived) {
                    showDialogErr(1);
                } else {
                    Intent intent = new Intent(v.getContext(),
                            MemAllarmiActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }

    };
    /**
     * Inner class, so it reaches progressDialog3 of the activity that created it. On timeout it
     * sets the CentraleWait message, dismisses the dialog 4000 ms later and clears commandRun,
     * which lets the chime entry send again.
     */
    public class TimerComandi extends CountDownTimer {
        public boolean commandRun = false;

        public TimerComandi(long millisInFuture,
                            long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            progressDialog3.setMessage(getString(R.string.CentraleWait));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog3.dismiss();
                }
            }, 4000);
            commandRun = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
