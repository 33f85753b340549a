/*
 * Shows the active installation's time programs in a grid and lets the user open one for editing.
 * The same screen runs scenarios from a popup menu and shows lights and commands in dialogs.
 * onResume attaches the handler to the installation's USBCombiManager and rebuilds every item list
 * from its data; onPause detaches it and stops any pending send timer. The handler reads packets
 * from the control unit, chooses by their first byte, and updates flags, titles and grids. The
 * flags attesaComando, attesaLuce, attesaSc and attesa10, with the indices attesa1 and
 * attesaCentrale, record what is being awaited. TimerComandi resends a scenario or gives up when
 * no answer arrives.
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
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ListaComandiAdapter;
import com.quarara.simplyaandroidcloud.adapter.ListaLuceAdapter;
import com.quarara.simplyaandroidcloud.adapter.ListaModProgOrarAdapter;
import com.quarara.simplyaandroidcloud.item.ItemComandi;
import com.quarara.simplyaandroidcloud.item.ItemLuci;
import com.quarara.simplyaandroidcloud.item.ItemProgOrario;
import com.quarara.simplyaandroidcloud.item.ItemScenari;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class ModProgOrarActivity extends Activity {

    /**
     * Time-program items (ItemProgOrario) rebuilt on every onResume. The grid adapter, the item
     * click listener and comandUpdateStatus all read this list.
     */
    List list;
    GridView gridView;
    TextView data_ora;
    /**
     * Cached in onCreate. The handler and the send paths check isConnected on it before reading
     * packets or writing commands.
     */
    private DatiManager accessoryManager;

    Dialog chimeDialog;
    Dialog luciDialog;
    Dialog cmdDialog;
    /**
     * Built once in onCreate with the data-update layout and reused by packets 7 and 80.
     * progressDialog2, by contrast, is created fresh each time a scenario is accepted.
     */
    Dialog progressDialog;
    ProgressDialog progressDialog2;
    /**
     * Static, so the timer is shared by every instance of the activity. It is null when no send is
     * pending, and onPause cancels it and sets it back to null.
     */
    public static TimerComandi timersendcomm;
    /**
     * Title of the scenario being sent. It is used as the wait dialog title and in the result
     * toast, and it is reset to an empty string when the scenario ends.
     */
    String scenarioInEsecuzione;
    /**
     * True while no chime alert is on screen. It stops repeated 14 packets from stacking alerts,
     * and it lets the alert be dismissed once when the chime warning clears.
     */
    boolean chimeBool = true;
    /**
     * attesaSc is set while a scenario macro is being sent and may need resending. attesaComando
     * and attesaLuce are set while their dialogs are open, so 21 acknowledgements are matched
     * against those lists.
     */
    boolean attesaSc = false;
    boolean attesaComando = false;
    boolean attesaLuce = false;
    String attesaLuciComandi;
    /**
     * Index of the command awaited from the control unit, counted from 1 as in rxBuff[2]; 0 means
     * none. The matching item has indice attesa1 - 1.
     */
    int attesa1;
    /**
     * Same as attesa1 but for the lights list. Zero means no light is awaited.
     */
    int attesaCentrale;
    /**
     * The real title of the item that was replaced by the wait text, kept so it can be restored
     * when the command completes or is refused.
     */
    String titoloAttesa;
    int posizione;
    /**
     * Set when a 0x0F acknowledgement says the control unit accepted a scenario and is running it.
     * It is cleared on completion (sub-code 0), on refusal (245) or when the wait timer expires.
     */
    boolean attesa10;

    /**
     * These grids live inside the dialogs and stay null until a dialog is first opened. The
     * handler's setAdapter calls on them are therefore wrapped in try blocks.
     */
    GridView luciGridView;
    GridView cmdGrid;

    List listaLuci;
    List listaComandi;
    List listaScenari;

    /**
     * Wraps the base context with ViewPump, so every view this activity inflates passes through
     * that library's interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Back is disabled with a toast. Leaving the screen happens only through the on-screen
     * buttons, each of which finishes this activity.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Back disattivato.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the user to code entry and finishes when the start code is enabled and more than 15 *
     * 60 * 1000 = 900000 ms have passed since lastLogin. It does the same whenever checkCodeBack
     * equals 3, whatever the time.
     */
    void checkLogin() {
        if ((USBCombiManager.enableStartCode
                && ((System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > 15 * 60 * 1000)) ||
                (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3)) {
            Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds the views and dialogs and wires the buttons. No list data is loaded here; onResume
     * fills the lists every time the screen becomes visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mod_prog_orar);

        // An active_imp of -1 means no installation is selected. The activity hands over to the
        // selection screen and returns before touching USBCombiManager.getInstance.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        } else {
            accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

            checkLogin();

            // Created up front because the handler may show update progress at any time once
            // attached.
            progressDialog = new Dialog(this);
            progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
            progressDialog.setTitle(getString(R.string.update));

            // Placeholder dialogs. chimeDialog is replaced by an AlertDialog when a chime arrives,
            // and luciDialog and cmdDialog get their content each time their popup opens.
            chimeDialog = new Dialog(this);
            luciDialog = new Dialog(this);
            cmdDialog = new Dialog(this);

            LinearLayout homepage = findViewById(R.id.LinearLayout_home_mod_prog_orario);
            homepage.setOnClickListener(this.homepage);

            LinearLayout indietro = findViewById(R.id.LinearLayout_indietro_mod_prog_orario);
            indietro.setOnClickListener(this.indietro);

            LinearLayout btnScenari = findViewById(R.id.LinearLayout_scenari_mod_prog_orario);
            btnScenari.setOnClickListener(popUpScenari);

            LinearLayout btnLuci = findViewById(R.id.LinearLayout_luci_mod_prog_orario);
            btnLuci.setOnClickListener(popUpLuci);

            LinearLayout btnComandi = findViewById(R.id.LinearLayout_comandi_mod_prog_orario);
            btnComandi.setOnClickListener(popUpComandi);

            data_ora = findViewById(R.id.TextView_data_ora_mod_prog_orario);
            gridView = findViewById(R.id.GridView_ModificaProgrammaOrario);

            new LinkedList();
            gridView.setOnItemClickListener(lista);

            Button onOff = findViewById(R.id.Button_ModificaProgramma_prog_orario);
            onOff.setOnClickListener(this.onOff);
        }
    }

    /**
     * Checks the active installation again, since it can change while the activity is paused, then
     * attaches the handler so packets are delivered here. The lists are rebuilt from the manager
     * each time, so the screen reflects the current state after returning.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        } else {
            USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

            list = new LinkedList();
            USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaProgOrario(list);
            // With no time programs only a toast is shown. The adapter is neither created nor
            // updated in that case, so the grid stays empty.
            if (list.isEmpty()) {
                Toast.makeText(this, "Nessun programma orario presente!!!", Toast.LENGTH_LONG).show();
            } else {
                ApplicaImageInserimentiAdapter();
            }
            // Failures while building the lights, commands and scenarios lists are only printed.
            // Any list may stay partly filled, and later loops then work on whatever was added.
            try {
                listaLuci = new LinkedList();
                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(0, listaLuci);
                listaComandi = new LinkedList();
                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(0, listaComandi);
                listaScenari = new LinkedList();
                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaScenari(listaScenari);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Created on the first non-empty load and reused afterwards.
     */
    ListaModProgOrarAdapter adat = null;

    /**
     * The first call creates the adapter and binds it to the grid. Later calls swap the adapter's
     * backing list for the current one and notify it, so the grid redraws without a new adapter.
     */
    void ApplicaImageInserimentiAdapter() {
        try {
            if (adat == null) {
                adat = new ListaModProgOrarAdapter(this, list);
                gridView.setAdapter(adat);
            } else {
                adat.objects = list;
                adat.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The static timer is cancelled and cleared here so a retry cannot resend a scenario after the
     * screen is left. Detaching stops packets from reaching this handler.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (timersendcomm != null) {
            timersendcomm.cancel();
            timersendcomm = null;
        }
        if (USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }

    /**
     * Opens the edit screen for the item whose id equals the clicked grid position, passing its
     * title and id. If no item has that id, the click does nothing.
     */
    AdapterView.OnItemClickListener lista = new AdapterView.OnItemClickListener() {
        String titolo;

        public void onItemClick(AdapterView av, View v, int pos, long id) {
            for (Object aList : list) {
                if (((ItemProgOrario) aList).getId() == pos) {
                    titolo = ((ItemProgOrario) aList).getTitolo();
                    Intent intent = new Intent(v.getContext(), ModificaFasciaOrarActivity.class);
                    intent.putExtra("titolo", titolo);
                    intent.putExtra("indice", ((ItemProgOrario) aList).getId());
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    /**
     * Opens the main time-program screen and closes this one.
     */
    View.OnClickListener onOff = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), ProgrammaOrarioActivity.class);
            startActivity(intent);
            finish();
        }
    };

    View.OnClickListener homepage = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    View.OnClickListener indietro = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), ConfiguraActivity.class);
            startActivity(intent);
            finish();
        }
    };

    View.OnClickListener popUpScenari = new View.OnClickListener() {
        public void onClick(View v) {
            showPopupMenuScenari(v);
        }
    };

    /**
     * Refreshes light states from the manager data before the dialog is built, covering both the
     * output bits and the actuator states. The dialog cannot be cancelled: only Esci closes it,
     * and Esci also clears attesaLuce so later 21 packets stop changing light titles.
     */
    View.OnClickListener popUpLuci = new View.OnClickListener() {
        public void onClick(View v) {
            CommandUpdateCommStatusLuci();
            CommandUpdateStatusLuci();
            attesaLuce = true;
            luciDialog.setContentView(R.layout.dialog_luci);
            luciDialog.setTitle("Luci");
            luciDialog.setCancelable(false);
            luciGridView = (GridView) luciDialog.findViewById(R.id.DialogLuci_gridview);
            Button btn = (Button) luciDialog.findViewById(R.id.DialogLuci_esci);
            btn.setText("Esci");
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    luciDialog.dismiss();
                    attesaLuce = false;
                }
            });
            // Any failure here is only printed, and the dialog is then not shown.
            try {
                luciGridView.setAdapter(new ListaLuceAdapter(luciDialog.getContext(), listaLuci));
                luciDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Mirrors popUpLuci for commands. Output and actuator states are refreshed first, and
     * attesaComando stays true until Esci is pressed.
     */
    View.OnClickListener popUpComandi = new View.OnClickListener() {
        public void onClick(View v) {
            ComandUpdateStatusComandi();
            ComandUpdateCommStatusComandi();
            attesaComando = true;
            cmdDialog.setContentView(R.layout.dialog_comandi);
            cmdDialog.setTitle("Comandi");
            cmdDialog.setCancelable(false);
            cmdGrid = cmdDialog.findViewById(R.id.DialogComandi_gridview);
            Button btn = cmdDialog.findViewById(R.id.DialogComandi_esci);
            btn.setText("Esci");
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cmdDialog.dismiss();
                    attesaComando = false;
                }
            });
            try {
                cmdGrid.setAdapter(new ListaComandiAdapter(cmdDialog.getContext(), listaComandi));
                cmdDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    //ricezione comandi dal server
    private Handler handler = new Handler() {
        // Only messages with what == 0 carrying a USBAccessoryManagerMessage are handled. A
        // code_change message forces a new login; READ messages are dispatched on the packet's
        // first byte. Each case only raises change flags, and the grids are re-adapted once after
        // the switch, and only for the lists that changed.
        @Override
        public void handleMessage(Message msg) {
            final int arg1 = msg.arg1;
            boolean statusChanged;
            boolean luciChanged;
            boolean cmdChanged;
            if (msg.what == 0) {
                USBAccessoryManagerMessage message = (USBAccessoryManagerMessage) msg.obj;
                cmdChanged = false;
                luciChanged = false;
                statusChanged = false;
                switch (message.type) {
                    case code_change:
                        Intent intent = new Intent(ModProgOrarActivity.this, InserimentoCodiceInsDisActivity.class);
                        intent.putExtra("titolo", getString(R.string.insCode));
                        intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
                        intent.putExtra("tipo", "login");
                        startActivity(intent);
                        finish();
                        break;
                    case READ:
                        // While disconnected the packet is dropped and the method returns, so no
                        // grid is refreshed either.
                        if(!accessoryManager.isConnected())
                            return;

                        byte[] rxBuff = message.commandPacket;
                        // The mask makes the byte unsigned so codes above 127 can match. For
                        // example, the byte -11 becomes 245.
                        switch (rxBuff[0] & 0xFF) {
                            // avanzamento aggiornamento dati centrale
                            case 7:
                                // A non-zero rxBuff[1] means an update is in progress, with type,
                                // current and total in bytes 1 to 3. For example, 3, 10, 40 sets
                                // the bar to 10 of 40 and shows "10" and "/40". Zero means the
                                // update ended, and the app returns to MainActivity.
                                if((rxBuff[1] & 0xFF) > 0) {
                                    int Tipo = (rxBuff[1] & 0xFF);
                                    int current = (rxBuff[2] & 0xFF);
                                    int total = (rxBuff[3] & 0xFF);
                                    progressDialog.setTitle(getString(R.string.update));
                                    ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                    progressBar.setMax(total);
                                    progressBar.setProgress(current);
                                    ActivityEx.DialogAttesaDatiCentr(ModProgOrarActivity.this, progressDialog, Tipo);
                                    TextView currentValue = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                    currentValue.setText(Integer.toString(current));
                                    TextView datiTotale = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                    String total_ = "/" + Integer.toString(total);
                                    datiTotale.setText(total_);
                                    progressDialog.show();
                                } else {
                                    progressDialog.dismiss();
                                    Context context = getApplicationContext();
                                    Intent intent2 = new Intent(context, MainActivity.class);
                                    startActivity(intent2);
                                    finish();
                                }
                                break;
                            // lettura dati centrale
                            case 80:
                                ActivityEx.DialogAttesaReadDatiCentr(ModProgOrarActivity.this, rxBuff, progressDialog);
                                break;
                            // risposta ai comandi inviati
                            case 21:
                                // Sub-code 5 says the control unit is working on a command, whose
                                // 1-based index is in rxBuff[2]. For example, rxBuff[2] = 4 marks
                                // the item with indice 3 with the wait text. The adapter's timer
                                // is restarted so its timeout counts from this acknowledgement.
                                if ((rxBuff[1] & 0xFF) == 5) {
                                    if (attesaComando) {
                                        attesa1 = (rxBuff[2] & 0xFF);
                                        if (attesa1 > 0) {
                                            if (ListaComandiAdapter.timersendcomm != null) {
                                                ListaComandiAdapter.timersendcomm.cancel();
                                                ListaComandiAdapter.timersendcomm.commandRun = false;
                                                ListaComandiAdapter.timersendcomm.start();
                                                ListaComandiAdapter.timersendcomm.commandRun = true;
                                            }
                                            for (Object aListaComandi : listaComandi) {
                                                if (((ItemComandi) aListaComandi).getIndice() == attesa1 - 1) {
                                                    // The title is saved only if it is not already the
                                                    // wait text. A repeated 5 acknowledgement then
                                                    // cannot overwrite the real title with the
                                                    // placeholder.
                                                    if (!(getString(R.string.PleaseWait2) + "...").equals(((ItemComandi) aListaComandi).getTitolo()))
                                                        titoloAttesa = ((ItemComandi) aListaComandi).getTitolo();
                                                    posizione = ((ItemComandi) aListaComandi).getIndice();
                                                    ((ItemComandi) aListaComandi).setTitolo(getString(R.string.PleaseWait2) + "...");
                                                }
                                            }
                                        }
                                        cmdChanged = true;
                                    }
                                    // When both dialogs' flags are set, the same rxBuff[2] value
                                    // is matched against the lights list as well.
                                    if (attesaLuce) {
                                        attesaCentrale = (rxBuff[2] & 0xFF);
                                        if (attesaCentrale > 0) {
                                            for (Object aListaLuci : listaLuci) {
                                                if (((ItemLuci) aListaLuci).getIndice() == attesaCentrale - 1) {
                                                    if (!(getString(R.string.PleaseWait2) + "...").equals(((ItemLuci) aListaLuci).getTitolo()))
                                                        titoloAttesa = ((ItemLuci) aListaLuci).getTitolo();
                                                    posizione = ((ItemLuci) aListaLuci).getIndice();
                                                    ((ItemLuci) aListaLuci).setTitolo(getString(R.string.PleaseWait2) + "...");
                                                }
                                            }
                                        }
                                        luciChanged = true;
                                    }
                                }
                                // Sub-code 0 means the command finished. Saved titles are
                                // restored, the awaited indices return to 0 and the adapter's
                                // timer is stopped.
                                if ((rxBuff[1] & 0xFF) == 0) {
                                    if (attesaComando) {
                                        if (attesa1 > 0) {
                                            for (Object aListaComandi : listaComandi) {
                                                if (((ItemComandi) aListaComandi).getIndice() == attesa1 - 1) {
                                                    posizione = ((ItemComandi) aListaComandi).getIndice();
                                                    ((ItemComandi) aListaComandi).setTitolo(titoloAttesa);
                                                    cmdChanged = true;
                                                }
                                            }
                                            if (ListaComandiAdapter.timersendcomm != null) {
                                                ListaComandiAdapter.timersendcomm.cancel();
                                                ListaComandiAdapter.timersendcomm.commandRun = false;
                                            }
                                            attesa1 = 0;
                                        }
                                    }
                                    if (attesaLuce) {
                                        if (attesaCentrale > 0) {
                                            for (Object aListaLuci : listaLuci) {
                                                if (((ItemLuci) aListaLuci).getIndice() == attesaCentrale - 1) {
                                                    posizione = ((ItemLuci) aListaLuci).getIndice();
                                                    ((ItemLuci) aListaLuci).setTitolo(titoloAttesa);
                                                    luciChanged = true;
                                                }
                                            }
                                            attesaCentrale = 0;
                                        }
                                    }
                                    // A scenario was accepted earlier (0x0F) and has now finished.
                                    // The wait dialog closes, a success toast is shown and all
                                    // scenario state is reset.
                                    if (attesa10) {
                                        attesa10 = false;
                                        progressDialog2.dismiss();
                                        Toast toast = Toast.makeText(ModProgOrarActivity.this, scenarioInEsecuzione + " " + getString(R.string.exec), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        scenarioInEsecuzione = "";
                                        attesaSc = false;
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                    }
                                }
                                // Sub-code 0x0F means the control unit accepted the scenario. The
                                // timer is restarted from full with wait set, so if it expires,
                                // onFinish reports failure instead of resending. A new
                                // ProgressDialog is created for every 0x0F.
                                if ((rxBuff[1] & 0xFF) == 0x0F) {
                                    attesa10 = true;
                                    if (timersendcomm != null) {
                                        timersendcomm.cancel();
                                        timersendcomm.commandRun = false;
                                        timersendcomm.start();
                                        timersendcomm.wait = true;
                                        timersendcomm.commandRun = true;
                                    }
                                    progressDialog2 = new ProgressDialog(ModProgOrarActivity.this);
                                    progressDialog2.setTitle(scenarioInEsecuzione);
                                    progressDialog2.setMessage(getString(R.string.scenarioWaitExec));
                                    progressDialog2.show();
                                }
                                break;
                            // comando non eseguito dalla centrale
                            case 245:
                                if (attesa1 > 0) {
                                    if (ListaComandiAdapter.timersendcomm != null) {
                                        ListaComandiAdapter.timersendcomm.cancel();
                                        ListaComandiAdapter.timersendcomm.commandRun = false;
                                    }
                                    for (Object aListaComandi : listaComandi) {
                                        if (((ItemComandi) aListaComandi).getIndice() == attesa1 - 1) {
                                            posizione = ((ItemComandi) aListaComandi).getIndice();
                                            ((ItemComandi) aListaComandi).setTitolo(titoloAttesa);
                                            cmdChanged = true;
                                        }
                                    }
                                    attesa1 = 0;
                                } else if (attesaCentrale > 0) {
                                    for (Object aListaLuci : listaLuci) {
                                        if (((ItemLuci) aListaLuci).getIndice() == attesaCentrale - 1) {
                                            posizione = ((ItemLuci) aListaLuci).getIndice();
                                            ((ItemLuci) aListaLuci).setTitolo(titoloAttesa);
                                            luciChanged = true;
                                        }
                                    }
                                    attesaCentrale = 0;
                                } else if (!attesaLuce) {
                                    if (attesaComando) {
                                        if (ListaComandiAdapter.timersendcomm != null) {
                                            // The adapter's timer is restarted so the command
                                            // keeps its pending state until that timer expires.
                                            ListaComandiAdapter.timersendcomm.start();
                                            ListaComandiAdapter.timersendcomm.commandRun = true;
                                        }
                                    } else if (attesa10) {
                                        attesa10 = false;
                                        progressDialog2.dismiss();
                                        Toast toast = Toast.makeText(ModProgOrarActivity.this, "Scenario non eseguito!", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        scenarioInEsecuzione = "";
                                        attesaSc = false;
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                    } else if (attesaSc && timersendcomm != null) {
                                        // nuovo tentativo di invio dello scenario
                                        restart(200);
                                        timersendcomm.start();
                                        timersendcomm.commandRun = true;
                                    }
                                }
                                break;
                            // stato programmi orari e uscite
                            case 8:
                                // Status packet: time-program states are compared with the grid
                                // items and output bits with the lights. Commands are checked only
                                // while their dialog is open.
                                statusChanged = comandUpdateStatus();
                                luciChanged = CommandUpdateStatusLuci();
                                if (attesaComando)
                                    cmdChanged = ComandUpdateStatusComandi();
                                break;
                            // stato comandi attuatori
                            case 9:
                                // Actuator state packet: lights are always checked, commands only
                                // while their dialog is open.
                                luciChanged = CommandUpdateCommStatusLuci();
                                if (attesaComando)
                                    cmdChanged = ComandUpdateCommStatusComandi();
                                break;
                            // data/ora e avviso chime
                            case 14:
                                // When AvvisoChime is positive, ZonaChime is a 1-based zone
                                // number. For example, ZonaChime 2 reads datiZone[1].ZoneSW, and
                                // if LabelZone[1] is empty the message becomes the zone label text
                                // followed by that ZoneSW value.
                                data_ora.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.strOrario);
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                    int chimeSens = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                    DatiZone[] datiZone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
                                    int chimeMask = chimeSens > 0 ? datiZone[chimeSens - 1].ZoneSW : 0;

                                    String LabelZone = "";
                                    if (chimeSens > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[chimeSens - 1].length() > 0)
                                        LabelZone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[chimeSens - 1].trim();
                                    if (LabelZone.length() == 0)
                                        LabelZone = getString(R.string.lblZona) + " " + Integer.toString(chimeMask);
                                    // Only one chime alert is built while the warning lasts. When
                                    // AvvisoChime drops to 0, the else branch dismisses it and
                                    // re-arms chimeBool.
                                    if (chimeBool) {
                                        chimeBool = false;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ModProgOrarActivity.this);
                                        builder.setTitle(getString(R.string.ChimeF));
                                        builder.setMessage(getString(R.string.Allarme) + " " + LabelZone + "!");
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
                        break;
                    default:
                        break;
                }
                // If the lights dialog was never opened, luciGridView is null; the exception is
                // caught and printed, and the list changes are kept.
                if (luciChanged) {
                    try {
                        luciGridView.setAdapter(new ListaLuceAdapter(luciDialog.getContext(), listaLuci));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (statusChanged)
                    ApplicaImageInserimentiAdapter();
                if (cmdChanged) {
                    try {
                        cmdGrid.setAdapter(new ListaComandiAdapter(cmdDialog.getContext(), listaComandi));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Uses each item's id as the index into progOrario and copies the state over when it differs.
     * It returns true if any item changed, which tells the handler to refresh the grid.
     */
    boolean comandUpdateStatus() {
        boolean changed = false;
        for (Object aGridView : list) {
            int indice = ((ItemProgOrario) aGridView).getId();
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].getState() !=
                    ((ItemProgOrario) aGridView).isStato()) {
                ((ItemProgOrario) aGridView).setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].getState());
                changed = true;
            }
        }
        return changed;
    }

    //ricevuto stato ingressi/uscite dal server
    boolean CommandUpdateStatusLuci() {
        // Only items with indice below Max_Uscite are treated as outputs. Their state becomes 7
        // when the output bit in StatoUscite is set and 0 otherwise, and it is written only when
        // it differs.
        boolean changed = false;
        for (Object aListaLuci : listaLuci) {
            int indice = ((ItemLuci) aListaLuci).getIndice();
            if (((ItemLuci) aListaLuci).getIndice() < USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)
                if (((ItemLuci) aListaLuci).getStato() !=
                        (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(indice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7 : 0)) {
                    ((ItemLuci) aListaLuci).setStato((USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(indice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7 : 0));
                    changed = true;
                }
        }
        return changed;
    }

    /**
     * Items with indice at or above Max_Uscite are actuator commands, offset by Max_Uscite. For
     * example, with Max_Uscite 16, indice 18 reads StatoComandiAttuatori[2]. The stored value is
     * copied as is rather than mapped to 7 or 0.
     */
    boolean CommandUpdateCommStatusLuci() {
        boolean changed = false;
        for (Object aListaLuci : listaLuci) {
            int indice = ((ItemLuci) aListaLuci).getIndice();
            int indiceStato;
            if (indice >= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
                indiceStato = indice - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite;
                if (((ItemLuci) aListaLuci).getStato() != USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[indiceStato]) {
                    ((ItemLuci) aListaLuci).setStato((USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[indiceStato]));
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Same output mapping as CommandUpdateStatusLuci, applied to the commands list. It returns
     * whether any state changed.
     */
    boolean ComandUpdateStatusComandi() {
        boolean changed = false;
        for (Object aListaComandi : listaComandi) {
            int indice = ((ItemComandi) aListaComandi).getIndice();
            if (((ItemComandi) aListaComandi).getIndice() < USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
                if (((ItemComandi) aListaComandi).getStato() !=
                        (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(indice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7 : 0)) {
                    ((ItemComandi) aListaComandi).setStato((USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(indice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7 : 0));
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Same actuator offset as CommandUpdateCommStatusLuci, applied to the commands list.
     */
    boolean ComandUpdateCommStatusComandi() {
        boolean changed = false;
        for (Object aListaComandi : listaComandi) {
            int indice = ((ItemComandi) aListaComandi).getIndice();
            int indiceStato;
            if (indice >= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
                indiceStato = indice - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite;
                if (((ItemComandi) aListaComandi).getStato() != USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[indiceStato]) {
                    ((ItemComandi) aListaComandi).setStato((USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[indiceStato]));
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Replaces the static timer with a new one whose total and tick interval both equal delay. It
     * carries over retry and scIdx, and uses retry 3 and index 0 when no timer existed. The new
     * timer is not started: callers call start and set commandRun. Because the constructor sets
     * wait to false, a restart always ends a wait phase.
     */
    public void restart(int delay) {
        int retry = 3;
        byte scIdx = 0;
        byte scVal = 0;
        if (timersendcomm != null) {
            retry = timersendcomm.retry;
            scIdx = timersendcomm.scIdx;
            scVal = timersendcomm.scVal;
            timersendcomm.cancel();
        }
        // Creating a new timer changes the static field, so code that later reads timersendcomm,
        // including onFinish, uses this instance.
        timersendcomm = new TimerComandi(delay, delay);
        timersendcomm.retry = retry;
        timersendcomm.scIdx = scIdx;
        timersendcomm.scVal = 0;
    }

    /**
     * Lists every scenario title in the menu. A click is matched back by title, so every scenario
     * whose title equals the clicked text is processed. Scenarios that need a code are handed to
     * the code-entry screen, which gets this class name to return to. The rest are sent directly
     * with a 30 second timer and 3 retries.
     */
    private void showPopupMenuScenari(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        for (Object aListaScenari : listaScenari) {
            popup.getMenu().add(((ItemScenari) aListaScenari).getTitolo());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String titolo = item.toString();
                for (Object aListaScenari : listaScenari) {
                    if (((ItemScenari) aListaScenari).getTitolo().equals(titolo)) {
                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[((ItemScenari) aListaScenari).getIndice()].RichiestaCodice()) {
                            scenarioInEsecuzione = ((ItemScenari) aListaScenari).getTitolo();
                            Intent intent = new Intent(ModProgOrarActivity.this, InserimentoCodiceScenariActivity.class);
                            intent.putExtra("titolo", ((ItemScenari) aListaScenari).getTitolo());
                            intent.putExtra("descrizione", "Inserire il codice");
                            intent.putExtra("tipo", "scenario");
                            intent.putExtra("idScenario", ((ItemScenari) aListaScenari).getIndice());
                            intent.putExtra("classeRit", "com.quarara.simplyaandroidcloud.ModProgOrarActivity");
                            startActivity(intent);
                            finish();
                        } else {
                            if(!accessoryManager.isConnected())
                                return false;
                            // While an earlier send still has commandRun set, the click is
                            // skipped, so only one scenario is in flight at a time.
                            if ((timersendcomm != null) && timersendcomm.commandRun)
                                continue;
                            scenarioInEsecuzione = ((ItemScenari) aListaScenari).getTitolo();

                            // Cancels the manager's pending state request before the macro is
                            // written.
                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                                USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                            attesaSc = true;
                            // The macro is sent with the 1-based scenario index (list indice + 1)
                            // and value 0. The same index goes into scIdx so that retries resend
                            // the same scenario.
                            accessoryManager.writeMacro((byte)(((ItemScenari) aListaScenari).getIndice() + 1), (byte)0);
                            restart(30000);
                            timersendcomm.scIdx = (byte) (((ItemScenari) aListaScenari).getIndice() + 1);
                            timersendcomm.scVal = 0;
                            timersendcomm.retry = 3;
                            timersendcomm.start();
                            timersendcomm.commandRun = true;
                        }
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Sends nothing while disconnected. Otherwise it passes the code number, channel and value
     * straight to writeComando.
     */
    void InviaComandoComandi(byte indexCode, byte channel, byte configToWrite) {
        if(!accessoryManager.isConnected())
            return;
        accessoryManager.writeComando(indexCode, channel, configToWrite);
    }

    /**
     * Labels each command with its state, using " (OFF)" or " (ON) ", both 6 characters long. The
     * click handler cuts the last 6 characters to recover the title: "Gate (ON) " becomes "Gate".
     * The command is sent with the entered code number, channel indice + 1, and 7 to switch it on
     * if it is off, otherwise 0.
     */
    private void showPopupMenuComandi(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        String stringaPopUp;
        for (Object aListaComandi : listaComandi) {
            if (((ItemComandi) aListaComandi).getStato() == 0)
                stringaPopUp = ((ItemComandi) aListaComandi).getTitolo() + " (OFF)";
            else
                stringaPopUp = ((ItemComandi) aListaComandi).getTitolo() + " (ON) ";
            popup.getMenu().add(stringaPopUp);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String titolo = item.getTitle().toString().substring(0, item.getTitle().length() - 6);
                for (Object aListaComandi : listaComandi) {
                    if (titolo.equals(((ItemComandi) aListaComandi).getTitolo())) {
                        // A send still pending blocks a new one. The loop then moves on without
                        // sending.
                        if((timersendcomm != null)){
                            if(timersendcomm.commandRun == true)
                                continue;
                        }
                        attesaLuciComandi = ((ItemComandi) aListaComandi).getTitolo() + " " + getString(R.string.exec);
                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                            USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                        InviaComandoComandi((byte) (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice),
                                (byte) (((ItemComandi) aListaComandi).getIndice() + 1),
                                (byte) ((((ItemComandi) aListaComandi).getStato() == 0) ? 7 : 0));
                        restart(30000);
                        timersendcomm.retry = 3;
                        timersendcomm.start();
                        timersendcomm.commandRun = true;
                        attesaComando = true;
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * CountDownTimer whose only action is in onFinish. commandRun marks a pending send and is
     * checked by the menus to block new ones. wait means the control unit accepted a scenario and
     * its result is awaited. retry counts the resends that remain.
     */
    public class TimerComandi extends CountDownTimer {
        public boolean commandRun = false;
        public boolean wait = false;
        public int retry = 3;
        public byte scIdx;
        public byte scVal;

        public TimerComandi(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            wait = false;
            retry = 3;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // In the wait phase the scenario is reported as not executed if it is still awaited,
            // and commandRun is cleared so new sends are allowed.
            if (wait) {
                if (attesa10) {
                    attesa10 = false;
                    progressDialog2.dismiss();
                    Toast toast = Toast.makeText(ModProgOrarActivity.this, "Scenario non eseguito!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    scenarioInEsecuzione = "";
                    attesaSc = false;
                }
                commandRun = false;
            } else {
                // Each expiry with retries left uses up one retry, resends the macro if a scenario
                // is being sent, and starts a fresh 30 second timer with the lower count. From 3,
                // the macro is resent at about 30, 60 and 90 seconds, and at 120 seconds
                // commandRun is cleared. For commands, nothing is resent; the chain only keeps
                // commandRun set.
                if (retry > 0) {
                    retry--;

                    if (attesaSc) {
                        accessoryManager.writeMacro(scIdx, scVal);
                    }
                    restart(30000);
                    timersendcomm.commandRun = true;
                    timersendcomm.start();
                } else {
                    timersendcomm.commandRun = false;
                }
            }
        }
    }
}
