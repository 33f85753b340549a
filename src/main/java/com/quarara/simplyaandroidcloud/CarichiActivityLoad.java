/*
 * Shows a grid of items built by funzioniUtili.CreaListaCarichiLoad for one of five views picked
 * by the "menu" intent extra, and keeps each item's on/off state and consumption figure in step
 * with the shared data of the active USBCombiManager instance. onResume builds the list and
 * adapter, attaches the handler, checks the login timeout and runs a first sync; onPause detaches
 * the handler and cancels the adapter's shared command timer. The handler reacts to disconnection
 * and code-change messages by leaving the screen, and dispatches READ packets on their first byte.
 * Those packets drive the progress dialogs, chime alerts, refreshes and the confirmation or
 * failure of a pending command. The pending command is tracked jointly by attesaCentrale,
 * attesaCentraleReset, the static posizione and ListaCarichiAdapter.timersendcomm.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ListaCarichiAdapter;
import com.quarara.simplyaandroidcloud.item.ItemCarichi;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class CarichiActivityLoad extends Activity {

    public static String titoloAttesa;
    /**
     * Static index of the item whose command is awaiting an answer, or -1 once it completes, fails
     * or the screen pauses. ComandUpdateCarichi compares it with getIndice() so it does not
     * overwrite the state of that item while its timer is still running.
     */
    public static int posizione;
    /**
     * Taken from the active instance in each onResume. READ packets are dropped and the reset
     * button does nothing while it reports not connected.
     */
    private DatiManager accessoryManager;
    /**
     * The "menu" extra, 0 to 4. It picks the title, which widgets are visible, which consumption
     * figure each item gets and the unit of the total. It is also passed to the adapter and to the
     * plot screen.
     */
    int type = 0;
    /**
     * Custom dialog with a progress bar and current/total text views, filled by packets 7 and 80.
     */
    Dialog progressDialog;
    Dialog chimeDialog;
    /**
     * Created on the first confirmed reset and reused afterwards. It is dismissed when packet 21
     * confirms or packet 245 rejects the pending reset.
     */
    ProgressDialog progressDialog2;
    Button btn1,btn2;
    /**
     * Raw list of ItemCarichi rebuilt on each resume. The adapter gets this same list, so items
     * changed here are what getView redraws.
     */
    List list;
    GridView listView;
    TextView title, loadtext;
    /**
     * True while no chime alert is on screen, so repeated packet 14s do not stack new dialogs.
     */
    boolean chimeBool = true;
    /**
     * 0 when no toggle is pending; otherwise byte 2 of a packet 21 whose byte 1 is 5, which is one
     * more than the getIndiceusc() of the waiting item.
     */
    int attesaCentrale = 0;
    /**
     * -1 when no reset is pending; otherwise byte 2 of a packet 21 whose byte 1 is 30, matched as
     * one more than an item's getIndice(). A value of 0 takes its own branch in packet 245.
     */
    int attesaCentraleReset = -1;
    ListaCarichiAdapter adapter = null;
    /**
     * Created by the no-argument constructor during Activity construction, so it runs messages on
     * the main thread and can touch views and dialogs directly.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            int ret = msg.arg1;

            // Only what == 0 carries a USBAccessoryManagerMessage; other messages are ignored.
            if (msg.what == 0) {
                USBAccessoryManagerMessage mess = (USBAccessoryManagerMessage) msg.obj;

                switch (mess.type) {
                    // Both cases return to MainActivity and close this screen.
                    case OFFLINE:
                    case DISCONNECTED: {
                        Intent intent = new Intent(CarichiActivityLoad.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    }
                    // A code change forces a fresh login: the code-entry screen opens in "login"
                    // mode and this screen closes.
                    case code_change: {

                        Intent intent = new Intent(CarichiActivityLoad.this, InserimentoCodiceInsDisActivity.class);
                        intent.putExtra("titolo", CarichiActivityLoad.this.getString(R.string.insCode));
                        intent.putExtra("descrizione", CarichiActivityLoad.this.getString(R.string.codeChangeLogin));
                        intent.putExtra("tipo", "login");
                        startActivity(intent);

                        finish();
                        break;
                    }
                    case READ:
                        if (!CarichiActivityLoad.this.accessoryManager.isConnected())
                            return;

                        byte[] pkt = mess.commandPacket;
                        // Bytes are signed in Java, so & 0xFF turns them into 0 to 255 before
                        // matching. For example, byte -11 becomes 245.
                        switch (pkt[0] & 0xFF) {
                            case 7: {
                                // A nonzero byte 1 means a wait is in progress and the dialog is
                                // updated and shown. Zero closes it and returns to MainActivity.
                                if ((pkt[1] & 0xFF) > 0) {
                                    final int statoattesa = pkt[1] & 0xFF;

                                    final int datoCorrente = pkt[2] & 0xFF;
                                    final int datoTotale = pkt[3] & 0xFF;

                                    progressDialog.setTitle(getString(R.string.update));

                                    ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                    // Max is set before progress, because ProgressBar clamps
                                    // progress to the current max.
                                    progressBar.setMax(datoTotale);
                                    progressBar.setProgress(datoCorrente);
                                    ActivityEx.DialogAttesaDatiCentr(CarichiActivityLoad.this, progressDialog, statoattesa);
                                    ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(datoCorrente));
                                    // With bytes 2 and 3 equal to 3 and 12, the dialog reads "3"
                                    // and "/12".
                                    String dt = "/" + Integer.toString(datoTotale);
                                    ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText(dt);
                                    progressDialog.show();
                                } else {
                                    progressDialog.dismiss();
                                    Context context = getApplicationContext();
                                    Intent intent = new Intent(context, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                                break;
                            }
                            case 80:
                                // The whole packet and the same dialog are handed to
                                // ActivityEx.DialogAttesaReadDatiCentr.
                                ActivityEx.DialogAttesaReadDatiCentr(CarichiActivityLoad.this, pkt, progressDialog);
                                break;

                            case 8:
                                break;

                            case 21:

                                if ((pkt[1] & 0xFF) == 0) {
                                    if (attesaCentrale > 0) {
                                        if (ListaCarichiAdapter.timersendcomm != null) {
                                            ListaCarichiAdapter.timersendcomm.cancel();
                                            ListaCarichiAdapter.timersendcomm.commandRun = false;
                                        }
                                        posizione = -1;
                                        attesaCentrale = 0;
                                    }
                                    // A confirmed reset also closes the reset wait dialog, if one
                                    // is showing.
                                    if (attesaCentraleReset > -1) {
                                        if (ListaCarichiAdapter.timersendcomm != null) {
                                            ListaCarichiAdapter.timersendcomm.cancel();
                                            ListaCarichiAdapter.timersendcomm.commandRun = false;
                                        }
                                        posizione = -1;
                                        attesaCentraleReset = -1;
                                        if ((progressDialog2 != null) && (progressDialog2.isShowing())) {
                                            progressDialog2.dismiss();
                                        }
                                    }
                                }

                                // Byte 1 of 30 records a pending reset and redraws the item with
                                // getIndice() equal to byte 2 minus 1. For example, byte 2 = 4
                                // matches getIndice() 3.
                                if ((pkt[1] & 0xFF) == 30) {
                                    attesaCentraleReset = pkt[2] & 0xFF;
                                    if (attesaCentraleReset > 0) {
                                        for (int i = 0; i < list.size(); i++) {
                                            ItemCarichi curCarico = (ItemCarichi) list.get(i);
                                            int indiceusc = curCarico.getIndice();
                                            if (indiceusc == attesaCentraleReset - 1) {
                                                // Converts a list position to an index among the
                                                // visible children. With first visible 5 and i = 7,
                                                // child 2 is rebound in place by getView; off-screen
                                                // rows get null.
                                                int firstPosition = listView.getFirstVisiblePosition();
                                                int wantedChild = i - firstPosition;

                                                adapter.getView(i, listView.getChildAt(wantedChild), listView);
                                            }
                                        }
                                    }
                                }

                                // Byte 1 of 5 records a pending toggle on the item with
                                // getIndiceusc() equal to byte 2 minus 1. It flips the shown state
                                // locally: 0 becomes 7 and any other value becomes 0.
                                if ((pkt[1] & 0xFF) == 5) {
                                    attesaCentrale = pkt[2] & 0xFF;
                                    if (attesaCentrale > 0) {
                                        for (int i = 0; i < list.size(); i++) {
                                            ItemCarichi curCarico = (ItemCarichi) list.get(i);
                                            int indiceusc = curCarico.getIndiceusc();
                                            if (indiceusc == attesaCentrale - 1) {

                                                if (curCarico.getStato() == 0) {
                                                    curCarico.setStato(7);
                                                } else {
                                                    curCarico.setStato(0);
                                                }

                                                int firstPosition = listView.getFirstVisiblePosition();
                                                int wantedChild = i - firstPosition;

                                                adapter.getView(i, listView.getChildAt(wantedChild), listView);
                                            }
                                        }
                                    }
                                }
                                break;

                            case 14: {

                                int pos = 0;
                                // Chime data comes from the shared installation data, not the
                                // packet. ZonaChime is 1-based into datiZone and LabelZone, and 0
                                // means no zone.
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {

                                    pos = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;

                                    int stato_uscita = pos > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[pos - 1].ZoneSW : 0;

                                    String Lbl = "";

                                    if (pos > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[pos - 1].length() > 0)
                                        Lbl = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[pos - 1].trim();

                                    // With no zone label, the text falls back to lblZona followed
                                    // by a number.
                                    if (Lbl.length() == 0)
                                        Lbl = getString(R.string.lblZona) + " " + Integer.toString(stato_uscita);

                                    // The alert is built only once until AvvisoChime returns to 0.
                                    // chimeDialog then refers to that alert, and the else branch
                                    // dismisses it.
                                    if (chimeBool) {
                                        chimeBool = false;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(CarichiActivityLoad.this);
                                        builder.setTitle(getString(R.string.ChimeF));
                                        builder.setMessage(getString(R.string.Allarme) + " " + Lbl + "!");
                                        builder.setCancelable(true);
                                        chimeDialog = builder.create();
                                        chimeDialog.show();
                                    }
                                } else {
                                    if (!chimeBool) {
                                        chimeBool = true;
                                        chimeDialog.dismiss();
                                    }
                                }
                                break;
                            }
                            // These packets only trigger a re-read of the shared data into the
                            // list.
                            case 9:
                            case 17:
                            case 53: {
                                ComandUpdateCarichi();
                                break;
                            }

                            // Packet 245 reports that the pending command was not executed. The
                            // branches are tried in order: a reset with index 0, a reset of one
                            // item, a toggle, then a plain posizione. Each branch cancels the
                            // shared timer and shows commNotExecF5Multi.
                            case 245: {

                                // Index 0 is the case that owns progressDialog2, so it closes the
                                // wait dialog without touching any item.
                                if (attesaCentraleReset == 0) {
                                    if (ListaCarichiAdapter.timersendcomm != null) {
                                        ListaCarichiAdapter.timersendcomm.cancel();
                                        ListaCarichiAdapter.timersendcomm.commandRun = false;
                                    }

                                    Context context = CarichiActivityLoad.this;
                                    CharSequence text = getString(R.string.commNotExecF5Multi);
                                    int duration = Toast.LENGTH_LONG;

                                    Toast toast = Toast.makeText(context, text, duration);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    attesaCentraleReset = -1;
                                    if ((progressDialog2 != null) && (progressDialog2.isShowing())) {
                                        progressDialog2.dismiss();
                                    }

                                } else if (attesaCentraleReset > 0) {
                                    if (ListaCarichiAdapter.timersendcomm != null) {
                                        ListaCarichiAdapter.timersendcomm.cancel();
                                        ListaCarichiAdapter.timersendcomm.commandRun = false;
                                    }

                                    Context context = CarichiActivityLoad.this;
                                    CharSequence text = getString(R.string.commNotExecF5Multi);
                                    int duration = Toast.LENGTH_LONG;

                                    Toast toast = Toast.makeText(context, text, duration);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    // The rejected item is restored and given
                                    // CarichiActivity.titoloAttesa as its title.
                                    for (int i = 0; i < list.size(); i++) {
                                        ItemCarichi curCarico = (ItemCarichi) list.get(i);
                                        int indice = curCarico.getIndice();
                                        if (indice == attesaCentraleReset - 1) {
                                            // Restores the state from the stored actuator array at
                                            // the item's getIndiceusc() minus Max_Uscite.
                                            int idScenario = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[curCarico.getIndiceusc() - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite];
                                            curCarico.setStato(idScenario);
                                            curCarico.setTitolo(CarichiActivity.titoloAttesa);

                                            int firstPosition = listView.getFirstVisiblePosition();
                                            int wantedChild = i - firstPosition;

                                            adapter.getView(i, listView.getChildAt(wantedChild), listView);
                                        }
                                    }

                                    attesaCentraleReset = -1;
                                    posizione = -1;
                                } else if (attesaCentrale > 0) {
                                    if (ListaCarichiAdapter.timersendcomm != null) {
                                        ListaCarichiAdapter.timersendcomm.cancel();
                                        ListaCarichiAdapter.timersendcomm.commandRun = false;
                                    }

                                    Context context = CarichiActivityLoad.this;
                                    CharSequence text = getString(R.string.commNotExecF5Multi);
                                    int duration = Toast.LENGTH_LONG;

                                    Toast toast = Toast.makeText(context, text, duration);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    for (int i = 0; i < list.size(); i++) {
                                        ItemCarichi curCarico = (ItemCarichi) list.get(i);
                                        int indice = curCarico.getIndiceusc();
                                        if (indice == attesaCentrale - 1) {

                                            // The item matched on getIndiceusc() == attesaCentrale
                                            // - 1, so this is the same array slot
                                            // ComandUpdateCarichi reads. For example, if
                                            // Max_Uscite were 16, attesaCentrale 20 matches
                                            // getIndiceusc() 19 and array index 3.
                                            int idScenario = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[attesaCentrale - 1 - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite];
                                            curCarico.setStato(idScenario);
                                            curCarico.setTitolo(CarichiActivity.titoloAttesa);

                                            int firstPosition = listView.getFirstVisiblePosition();
                                            int wantedChild = i - firstPosition;

                                            adapter.getView(i, listView.getChildAt(wantedChild), listView);
                                        }
                                    }
                                    attesaCentrale = 0;
                                    posizione = -1;
                                } else {
                                    // The timer is cancelled even when nothing is pending. The
                                    // toast and title restore happen only when posizione is set,
                                    // and match getIndice() against CarichiActivity.posizione.
                                    if (ListaCarichiAdapter.timersendcomm != null) {
                                        ListaCarichiAdapter.timersendcomm.cancel();
                                        ListaCarichiAdapter.timersendcomm.commandRun = false;
                                    }

                                    if (posizione > -1) {
                                        Context context = CarichiActivityLoad.this;
                                        CharSequence text = getString(R.string.commNotExecF5Multi);
                                        int duration = Toast.LENGTH_LONG;

                                        Toast toast = Toast.makeText(context, text, duration);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();

                                        for (int i = 0; i < list.size(); i++) {
                                            ItemCarichi curCarico = (ItemCarichi) list.get(i);
                                            int indice = curCarico.getIndice();
                                            if (indice == CarichiActivity.posizione) {
                                                curCarico.setTitolo(CarichiActivity.titoloAttesa);

                                                int firstPosition = listView.getFirstVisiblePosition();
                                                int wantedChild = i - firstPosition;

                                                adapter.getView(i, listView.getChildAt(wantedChild), listView);
                                            }
                                        }
                                        attesaCentrale = 0;
                                        attesaCentraleReset = -1;
                                        posizione = -1;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so every view inflated by this Activity passes
        // through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back navigation goes to CarichiActivityOpt instead of the previous screen.
        super.onBackPressed();
        Context context = CarichiActivityLoad.this;
        Intent intent = new Intent(context, CarichiActivityOpt.class);
        startActivity(intent);
        finish();
    }

    /**
     * Forces the code screen when enableStartCode is on and more than 15 * 60 * 1000 = 900000 ms
     * have passed since lastLogin. Because && binds tighter than ||, checkCodeBack == 3 forces it
     * on its own.
     */
    void checkLogin() {

        if (USBCombiManager.enableStartCode && System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 15 * 60 * 1000
               || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3//Check code abilitato
                ) {
            Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            startActivity(intent);

            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only views and dialogs are set up here. The list and adapter are built in onResume,
        // since they depend on the active instance.
        setContentView(R.layout.activity_carichi_load);

        btn1 = (Button)findViewById(R.id.button);
        btn2 = (Button)findViewById(R.id.button3);
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        chimeDialog = new Dialog(this);

        title = (TextView) findViewById(R.id.textView2);
        listView = (GridView) findViewById(R.id.GridView_Comandi);
        loadtext = (TextView) findViewById(R.id.textView4);
        // Defaults to 0 when the extra is missing.
        type = getIntent().getIntExtra("menu", 0);
        // Hidden by default; only type 0 makes it visible below.
        btn1.setVisibility(View.GONE);
        switch (type) {
            case 0:
                // The %data% placeholder is replaced with the date returned by getCaricoTimeTot().
                // ComandUpdateCarichi rebuilds the same title later.
                String Stitle = getString(R.string.loadCaricoTot).replace("%data%", USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getCaricoTimeTot());
                title.setText(Stitle);
                btn1.setVisibility(View.VISIBLE);
                // Asks for confirmation, then sends a reset to every item and shows
                // progressDialog2 until packet 21 or 245 answers.
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setCancelable(false);

                        builder.setTitle(getString(R.string.confExecTitle) + "?");
                        builder.setMessage("(" + getString(R.string.confExecBody) + ")");

                        builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //Invio comando di Reset carichi testacentralina

                                if (accessoryManager.isConnected() && ((NetworkManager) (USBCombiManager.getInstance(USBCombiManager.active_imp)).accessoryManager()).connectedCent) {
                                    // NumeroCodice -1 means no code has been entered yet, so the
                                    // user is told to wait for login.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice == -1) {

                                        Context context = getApplicationContext();
                                        CharSequence text = context.getString(R.string.commNotExecWaitLogin);
                                        int duration = Toast.LENGTH_LONG;

                                        Toast toast = Toast.makeText(context, text, duration);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        // A new reset is sent only when no command timer is
                                        // running. Any reqState timer is cancelled first.
                                        if (ListaCarichiAdapter.timersendcomm == null || !ListaCarichiAdapter.timersendcomm.commandRun) {
                                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                                                USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

                                            // adapter is null only before the first onResume.
                                            if (adapter != null)
                                                adapter.InviaReset((byte) 0, (byte) 0);

                                            if (progressDialog2 == null)
                                                progressDialog2 = new ProgressDialog(CarichiActivityLoad.this);

                                            progressDialog2.setTitle(getString(R.string.carichiResetTot));
                                            progressDialog2.setMessage(getString(R.string.PleaseWaitF));

                                            progressDialog2.show();
                                        }
                                    }
                                }

                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // Text sizes are set after show(), once the dialog's buttons exist.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                });

                break;
            case 1:
                title.setText(R.string.loadCaricoPart);
                // Views 1 and 4 hide the total, since ComandUpdateCarichi writes a total only for
                // types 0, 2 and 3.
                loadtext.setVisibility(View.GONE);
                break;
            case 2:
                title.setText(R.string.loadCaricoOra);
                break;
            case 3:
                title.setText(R.string.loadCaricoDay);
                break;
            case 4:
                title.setText(R.string.loadCaricoWeek);
                loadtext.setVisibility(View.GONE);
                break;
        }

        // Opens the plot screen for the same view type and closes this one.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarichiActivityLoad.this, CarichiActivityLoadPlot.class);
                intent.putExtra("menu", type);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no installation selected, it goes to the selection screen and returns before any
        // getInstance(-1) call.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            Intent intent = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        // A new list on each resume makes the items start from the current shared data.
        list = new LinkedList();

        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaCarichiLoad(list, type);
        adapter = new ListaCarichiAdapter(this, list, type, this);

        listView.setAdapter(adapter);

        // Attached after the adapter is set, so packets reaching the handler always find list and
        // adapter in place.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(this.handler);

        checkLogin();

        // Initial sync, so the grid does not wait for the first packet 9, 17 or 53.
        ComandUpdateCarichi();
    }

    /**
     * Copies each item's state from StatoComandiAttuatori[getIndiceusc() - Max_Uscite] and its
     * consumption for the current type, redrawing only changed rows. It returns true when any row
     * changed and also updates the total and title text.
     */
    boolean ComandUpdateCarichi() {
        boolean refresh = false;
        int total = 0;
        for (int i = 0; i < list.size(); i++) {
            ItemCarichi curCarico = (ItemCarichi) list.get(i);
            int pos = curCarico.getIndiceusc() - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite;
            if (curCarico.getStato() != USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[pos]) {
                // This amounts to skipping the item only when it is the posizione item and its
                // command timer is still running, so a pending command's displayed state is kept.
                if (posizione != curCarico.getIndice() ||
                        posizione == curCarico.getIndice() && (ListaCarichiAdapter.timersendcomm == null || !ListaCarichiAdapter.timersendcomm.commandRun)) {

                    curCarico.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[pos]);

                    int firstPosition = listView.getFirstVisiblePosition();
                    int wantedChild = i - firstPosition;

                    adapter.getView(i, listView.getChildAt(wantedChild), listView);
                    refresh = true;
                }
            }
            switch (type) {
                case 0:

                    int tott = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getCaricoConsumoTot(curCarico.getIndice());
                    total = total + tott;
                    if (curCarico.getCon() != tott) {
                        curCarico.setCon(tott);
                        int firstPosition = listView.getFirstVisiblePosition();
                        int wantedChild = i - firstPosition;
                        adapter.getView(i, listView.getChildAt(wantedChild), listView);
                        refresh = true;
                    }
                    break;
                case 1:

                    int tot = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getCaricoConsumoPart(curCarico.getIndice());
                    String strdate = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getCaricoTimePart(curCarico.getIndice());

                    if (curCarico.getCon() != tot || !curCarico.getDataPart().equals(strdate)) {
                        curCarico.setCon(tot);
                        curCarico.setDataPart(strdate);
                        int firstPosition = listView.getFirstVisiblePosition();
                        int wantedChild = i - firstPosition;
                        adapter.getView(i, listView.getChildAt(wantedChild), listView);
                        refresh = true;
                    }
                    break;
                case 2:

                    // Hourly and daily figures are scaled by 10 before being stored and summed.
                    // For example, a reading of 37 becomes 370.
                    int h = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getCaricoConsumoHour(curCarico.getIndice()) * 10;
                    total = total + h;
                    if (curCarico.getCon() != h) {
                        curCarico.setCon(h);
                        int firstPosition = listView.getFirstVisiblePosition();
                        int wantedChild = i - firstPosition;
                        adapter.getView(i, listView.getChildAt(wantedChild), listView);
                        refresh = true;
                    }
                    break;
                case 3:

                    h = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getCaricoConsumoDay(curCarico.getIndice()) * 10;
                    total = total + h;
                    if (curCarico.getCon() != h) {
                        curCarico.setCon(h);
                        int firstPosition = listView.getFirstVisiblePosition();
                        int wantedChild = i - firstPosition;
                        adapter.getView(i, listView.getChildAt(wantedChild), listView);
                        refresh = true;
                    }
                    break;
                case 4:
                    break;
            }
        }
        if (type == 0) {
            // The total is shown in KWh. For example, 12345 becomes "[ 12.345 KWh ]".
            String s = "[ " + String.valueOf(total / 1000f) + " KWh ]";
            // The text is set only when it differs, to avoid needless relayout on every refresh.
            if (!loadtext.getText().toString().equals(s)) {
                loadtext.setText(s);
            }
            String Stitle = getString(R.string.loadCaricoTot).replace("%data%", USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getCaricoTimeTot());
            if (!title.getText().toString().equals(Stitle)) {
                title.setText(Stitle);
            }
        }
        if (type == 2) {
            // The hourly total is shown as the raw sum in Wh.
            String s = "[ " + String.valueOf(total) + " Wh ]";
            if (!loadtext.getText().toString().equals(s)) {
                loadtext.setText(s);
            }
        }
        if (type == 3) {
            String s = "[ " + String.valueOf(total / 1000f) + " KWh ]";
            if (!loadtext.getText().toString().equals(s)) {
                loadtext.setText(s);
            }
        }

        return refresh;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Guarded because onResume may have finished early with no active installation.
        if (USBCombiManager.active_imp != -1) {
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
        }

        // Drops the shared timer so it cannot fire after this screen leaves, and clears posizione
        // so the next sync updates every item.
        if (ListaCarichiAdapter.timersendcomm != null) {
            ListaCarichiAdapter.timersendcomm.cancel();
            ListaCarichiAdapter.timersendcomm.commandRun = false;
            ListaCarichiAdapter.timersendcomm = null;

            posizione = -1;
        }
    }
}
