/*
 * Runs a numeric keypad screen where a user enters a code to act on an alarm or a delay of the
 * active plant, with a title, a description and an exit-delay countdown. Each digit press adds to
 * a hidden buffer. When the buffer reaches the plant's code length, the code is sent on a
 * background thread and a 30-second TimerComandi guards the wait. Replies come through the
 * handler, which moves through the flags attesa4, attesaGenerale and attesaSetArming: the code
 * check reply leads to an arming frame (byte 46 or 49) or to a choice dialog, and the arming reply
 * closes the screen. onResume attaches the handler and onPause detaches it, and the static
 * timersendcomm is shared by the senders, the reply cases and the timer callbacks.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;

/**
 * Screen state lives in plain fields that the click listeners, the handler and the two inner
 * timers use on the main thread. Only the command-writing runnables run on other threads, where
 * they read NuovoStatoAree and plant data.
 */
public class InserimentoCodiceAllarmiActivity extends Activity {

    /**
     * Link to the active plant, fetched again in each onResume. The handler and the keypad call
     * isConnected on it, and the sending runnables write frames to it.
     */
    private DatiManager accessoryManager;
    /**
     * Digits typed so far, as text. It never grows past the plant's CifreCodice, and it is emptied
     * by CLR, by a busy reply or timeout, and after each code check reply.
     */
    String buffer = "";
    Dialog progressDialog;
    ProgressDialog progressDialog2;
    ProgressDialog progressDialog3;
    /**
     * Masked echo of buffer with one asterisk per digit. It is kept the same length as buffer and
     * is shown on the display instead of the digits.
     */
    String asterisco = "";
    TextView title;
    TextView descrizione;
    TextView display;
    TextView tempoRit;
    String titolo = "";
    String tipo = "";
    String descr;
    String insDis;
    /**
     * True from sending an arming frame (byte 46 or 49) until its reply, a busy reply or the
     * 30-second timeout. While it is true, a zero status in reply 21 is read as the arming result.
     */
    boolean attesaSetArming = false;
    /**
     * True from sending the code in InviaComandoMacro until the code check reply is handled, a
     * busy reply arrives or the timeout fires.
     */
    boolean attesa4;
    /**
     * Locks the keypad, so digit presses are ignored while it is true. It is set once reply 21
     * reports progress, and cleared on a rejected code, a busy reply, the timeout or CLR.
     */
    boolean attesaGenerale;
    /**
     * Set in onResume when tipo is "allarme". Together with rit, it lets reply 14 leave the screen
     * once no alarm or delay is left.
     */
    boolean allarme;
    boolean ritardoIngresso;
    boolean ritardoUscita;
    boolean chimeBool = true;
    LinearLayout tempRLl;
    /**
     * Static, so one guard timer is shared by every instance of this screen. A frame is sent only
     * when this is null or its commandRun is false, which keeps a second frame from going out
     * while one awaits its reply.
     */
    public static TimerComandi timersendcomm;
    /**
     * True when the screen shows a delay: tipo "ritardo", or title "Preallarme" with the entry
     * beep enabled. Reply 14 reads it to decide when to close.
     */
    boolean rit = false;
    /**
     * Picks where a completed arming frame leads: InserimentiActivity when true, MainActivity when
     * false. It also stops reply 14 from leaving when no alarm or delay remains.
     */
    boolean retValBool = false;
    /**
     * Exit-delay countdown. Both start sites check for null first, so at most one runs. Reply 14
     * cancels and clears it once the delay ends.
     */
    private timerRitardoClass timerRitardo = null;
    /**
     * Four bytes of area bits for frame 46: the current area state with the entered code's areas
     * cleared. It is filled on the main thread before the sending thread starts, and that thread
     * then reads it.
     */
    byte[] NuovoStatoAree;


    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to the views this
     * activity inflates. This has to happen here, before setContentView runs in onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Starts MainActivity explicitly, then lets the default back handling finish this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Applies the same orientation rule as onCreate to the display row when the activity handles
     * the change itself: vertical in portrait, horizontal otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = InserimentoCodiceAllarmiActivity.this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((LinearLayout) findViewById(R.id.InserimentoCodice_display_allarmi_linear)).setOrientation(LinearLayout.VERTICAL);
        } else {
            ((LinearLayout) findViewById(R.id.InserimentoCodice_display_allarmi_linear)).setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    /**
     * Builds the keypad and reads the launching intent's extras. The titolo and tipo extras must
     * be present, because onResume, the listeners and the handler call equals on them. Nothing
     * talks to the plant until onResume attaches the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inserimento_codice_allarmi);

        int orientation = InserimentoCodiceAllarmiActivity.this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((LinearLayout) findViewById(R.id.InserimentoCodice_display_allarmi_linear)).setOrientation(LinearLayout.VERTICAL);
        } else {
            ((LinearLayout) findViewById(R.id.InserimentoCodice_display_allarmi_linear)).setOrientation(LinearLayout.HORIZONTAL);
        }

        Intent event = getIntent();
        titolo = event.getStringExtra("titolo");
        tipo = event.getStringExtra("tipo");
        descr = event.getStringExtra("descrizione");
        title = findViewById(R.id.TextView_titolo_inserimento_codice_allarmi);
        descrizione = findViewById(R.id.TextView_descrizione_allarmi);
        descrizione.setText(descr);
        title.setText(titolo);
        // Progress dialog reused by reply 7 and passed to ActivityEx for reply 80. It is built
        // once here, so the handler only fills it in and shows it.
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        tempRLl = findViewById(R.id.LinearLayout_tempoDiRitardo_allarmi);
        tempoRit = findViewById(R.id.TextView_tempoDiRitardo_allarmi);
        Button b1 = findViewById(R.id.InserimentoCodice_uno_allarmi);
        b1.setOnClickListener(uno);
        Button b2 = (Button) findViewById(R.id.InserimentoCodice_due_allarmi);
        b2.setOnClickListener(due);
        Button b3 = (Button) findViewById(R.id.InserimentoCodice_tre_allarmi);
        b3.setOnClickListener(tre);
        Button b4 = (Button) findViewById(R.id.InserimentoCodice_quattro_allarmi);
        b4.setOnClickListener(quattro);
        Button b5 = (Button) findViewById(R.id.InserimentoCodice_cinque_allarmi);
        b5.setOnClickListener(cinque);
        Button b6 = (Button) findViewById(R.id.InserimentoCodice_sei_allarmi);
        b6.setOnClickListener(sei);
        Button b7 = (Button) findViewById(R.id.InserimentoCodice_sette_allarmi);
        b7.setOnClickListener(sette);
        Button b8 = (Button) findViewById(R.id.InserimentoCodice_otto_allarmi);
        b8.setOnClickListener(otto);
        Button b9 = (Button) findViewById(R.id.InserimentoCodice_nove_allarmi);
        b9.setOnClickListener(nove);
        Button b0 = (Button) findViewById(R.id.InserimentoCodice_zero_allarmi);
        b0.setOnClickListener(zero);
        Button bc = (Button) findViewById(R.id.InserimentoCodice_clr_allarmi);
        bc.setOnClickListener(clr);
        // Key labels are set in code.
        b1.setText("1");
        b2.setText("2");
        b3.setText("3");
        b4.setText("4");
        b5.setText("5");
        b6.setText("6");
        b7.setText("7");
        b8.setText("8");
        b9.setText("9");
        b0.setText("0");
        bc.setText("CLR");
        // Shows the asterisks while typing, and status or error text afterwards.
        display = (TextView) findViewById(R.id.InserimentoCodice_display_allarmi);
        // The font asset is loaded once and shared by all eleven keys.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nevis.ttf");
        b1.setTypeface(font);
        b2.setTypeface(font);
        b3.setTypeface(font);
        b4.setTypeface(font);
        b5.setTypeface(font);
        b6.setTypeface(font);
        b7.setTypeface(font);
        b8.setTypeface(font);
        b9.setTypeface(font);
        b0.setTypeface(font);
        bc.setTypeface(font);
    }

    /**
     * Rebinds to the active plant each time the screen returns, and derives the delay and alarm
     * flags from tipo, titolo and the keypad beep settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // With no plant selected, this hands over to the plant chooser and returns before any
        // getInstance call with index -1.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            Intent selImp = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(selImp);
            this.finish();
            return;
        }

        // accessoryManager is fetched before attach, because the handler calls isConnected on it
        // as soon as a READ arrives. onPause detaches the handler again.
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

        // Resumes the exit-delay countdown from MainActivity.remain seconds; for example, 25 gives
        // a 25000 ms timer that ticks each second. It is skipped if a countdown already exists or
        // nothing remains.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoUscita()) {
            if (MainActivity.remain > 0) {
                if (timerRitardo == null) {
                    timerRitardo = new timerRitardoClass(MainActivity.remain * 1000, 1000);
                    timerRitardo.start();
                }
            }
        }

        // Entry and exit beep settings from the keypad parameters. Of the two, only
        // ritardoIngresso changes behaviour below.
        ritardoIngresso = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ParamTast.isBipIngEnabled();
        ritardoUscita = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ParamTast.isBipUscEnabled();

        // A Preallarme screen counts as a delay only when the entry beep is on.
        if (titolo.equals("Preallarme")) if (ritardoIngresso) rit = true;
        if (tipo.equals("ritardo")) if (ritardoUscita) ;
        // The delay row is red whether it shows the countdown or the alarm memory list.
        tempoRit.setTextColor(Color.RED);
        // A "ritardo" screen shows the delay row and marks itself as a delay. Other types hide the
        // row with INVISIBLE, which keeps its space in the layout.
        if (tipo.equals("ritardo")) {
            tempRLl.setVisibility(View.VISIBLE);
            rit = true;
        } else tempRLl.setVisibility(View.INVISIBLE);
        if (tipo.equals("allarme")) allarme = true;
    }

    /**
     * Cancels and clears the shared command timer, then detaches the handler from the plant. This
     * matches the attach in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (timersendcomm != null) {
            timersendcomm.cancel();
            timersendcomm = null;
        }
        if (allarme || rit) {
            if (retValBool) {
                ;
            }
        }
        // The guard is needed because onResume returns to the plant chooser without attaching when
        // no plant is selected.
        if (USBCombiManager.active_imp != -1) {
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
        }
    }

    /**
     * Created while the activity is constructed, so it is bound to the main looper and may update
     * views. Only what == 0 messages carrying a USBAccessoryManagerMessage are handled. For READ,
     * the first packet byte selects the reply, and READs are skipped while the link reports not
     * connected.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int rep = msg.arg1;
            if (msg.what == 0) {
                final USBAccessoryManagerMessage message = (USBAccessoryManagerMessage) msg.obj;
                switch (message.type) {
                    // Losing the plant link, whether offline or disconnected, returns to
                    // MainActivity and closes this screen.
                    case OFFLINE:
                    case DISCONNECTED:
                        Intent disconnectedIntent = new Intent(InserimentoCodiceAllarmiActivity.this, MainActivity.class);
                        startActivity(disconnectedIntent);
                        finish();
                        break;
                    case READ:
                        if (accessoryManager.isConnected()) {
                            // Masking with 0xFF makes reply codes compare as unsigned values, so
                            // 245 matches its case.
                            byte response = message.commandPacket[0];
                            int r = response & 0xFF;
                            switch (r) {
                                // Reply 7 reports reading progress. Byte 1 is a nonzero address
                                // while reading, and bytes 2 and 3 are the current and total
                                // counts; for example, dato 12 and total 40 set the bar to 12 of
                                // 40 and show "12" and "/40". A zero address ends the read, closes
                                // the dialog and returns to MainActivity.
                                case 7: // avanzamento lettura dati centrale
                                    if ((message.commandPacket[1] & 0xFF) > 0) {
                                        int addr = message.commandPacket[1] & 0xFF;
                                        int dato = message.commandPacket[2] & 0xFF;
                                        int total = message.commandPacket[3] & 0xFF;
                                        progressDialog.setTitle(getString(R.string.update));
                                        ProgressBar pBar = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                        pBar.setMax(total);
                                        pBar.setProgress(dato);
                                        // ActivityEx receives the dialog and the address before
                                        // the counts are written and the dialog is shown.
                                        ActivityEx.DialogAttesaDatiCentr(InserimentoCodiceAllarmiActivity.this, progressDialog, addr);
                                        TextView datoCorrente = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                        datoCorrente.setText(Integer.toString(dato));
                                        String totalText = "/" + Integer.toString(total);
                                        TextView datoTotale = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                        datoTotale.setText(totalText);
                                        progressDialog.show();
                                    } else {
                                        progressDialog.dismiss();
                                        Context ctx = getApplicationContext();
                                        Intent intent = new Intent(ctx, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                    break;
                                // Reply 80 is handled entirely by ActivityEx, using the raw packet
                                // and the shared dialog.
                                case 80:
                                    ActivityEx.DialogAttesaReadDatiCentr(InserimentoCodiceAllarmiActivity.this, message.commandPacket, progressDialog);
                                    break;
                                // Busy reply: the active wait is dropped, the timer is cancelled
                                // and commandRun is cleared so a new frame may be sent, the typed
                                // code is discarded and the keypad unlocks. With neither wait
                                // active, the reply is ignored.
                                case 245: // centrale occupata
                                    // The code check wait is tested first, so if both flags were
                                    // set, only attesa4 is cleared here.
                                    if (attesa4) {
                                        attesa4 = false;
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                        display.setText(getString(R.string.netErrorBusy));
                                        buffer = "";
                                        asterisco = "";
                                        attesaGenerale = false;
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                    } else if (attesaSetArming) {
                                        attesaSetArming = false;
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                        display.setText(getString(R.string.netErrorBusy));
                                        buffer = "";
                                        asterisco = "";
                                        attesaGenerale = false;
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                    }
                                    break;
                                // Reply 14 refreshes the alarm memory and the delays, then may
                                // leave the screen. Memory entries are joined as "a; b; " and
                                // shown in red; an empty list leaves the row as it was.
                                case 14: // memoria allarmi e stato ritardi
                                    String all = "";
                                    LinkedList<String> list = new LinkedList<String>();
                                    USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaMemoriaAllarmi(list);
                                    for (int i = 0; i < list.size(); i++) {
                                        all = all + list.get(i).toString() + "; ";
                                    }
                                    if (!all.isEmpty()) {
                                        tempoRit.setTextColor(Color.RED);
                                        tempoRit.setText(all);
                                        tempRLl.setVisibility(View.VISIBLE);
                                    }
                                    // While the exit delay is active, one countdown of
                                    // RitardoUscita seconds starts (for example, 20 gives 20000
                                    // ms), showing the full value until the first tick overwrites
                                    // it. Once the delay ends, the countdown is cancelled and
                                    // cleared so a later delay can start a fresh one.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoUscita() == true) {
                                        if (timerRitardo == null) {
                                            timerRitardo = new timerRitardoClass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.RitardoUscita * 1000, 1000);
                                            tempoRit.setText(getString(R.string.postAllarme).toUpperCase() + ": " + Integer.toString(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.RitardoUscita) + " " + getString(R.string.sec));
                                            timerRitardo.start();
                                        }
                                    } else {
                                        if (timerRitardo != null) {
                                            timerRitardo.cancel();
                                            timerRitardo = null;
                                        }
                                    }
                                    // With no alarm and no delay left, the screen returns to
                                    // MainActivity. This happens only if it was opened for an
                                    // alarm or a delay and retValBool is false.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getStatoAllarme() == false && USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoIngresso() == false && USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoUscita() == false) {
                                        // nessun allarme né ritardo attivo: torno alla schermata principale
                                        if (allarme || rit) {
                                            if (!retValBool) {
                                                Intent inizio = new Intent(InserimentoCodiceAllarmiActivity.this, MainActivity.class);
                                                startActivity(inizio);
                                                finish();
                                            }
                                        }
                                    } else {
                                        // If the alarm is still active but both delays are over, a
                                        // delay screen has nothing left to count and returns to
                                        // MainActivity, while an alarm screen stays.
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getStatoAllarme() == true && (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoIngresso() == false) && USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoUscita() == false) {
                                            if (rit) {
                                                Intent inizio = new Intent(InserimentoCodiceAllarmiActivity.this, MainActivity.class);
                                                startActivity(inizio);
                                                finish();
                                            }
                                        }
                                    }
                                    break;
                                // Byte 1 carries the status. Values 21 (only while attesa4 is set)
                                // and 4 show the wait text and lock the keypad. Value 0 is read as
                                // the code check result when attesa4 and attesaGenerale are both
                                // set, and otherwise as the arming result when attesaSetArming is
                                // set.
                                case 21: // risposta al codice inserito
                                    if ((message.commandPacket[1] & 0xFF) == 21 && attesa4) {
                                        display.setText(getString(R.string.PleaseWait2).toUpperCase() + "...");
                                        attesaGenerale = true;
                                    }
                                    if ((message.commandPacket[1] & 0xFF) == 4) {
                                        display.setText(getString(R.string.PleaseWait2).toUpperCase() + "...");
                                        attesaGenerale = true;
                                    }
                                    // Only zero is tested, so the signed byte needs no mask here.
                                    if (message.commandPacket[1] == 0x00) {
                                        // Once the code check is done, its timer stops and the
                                        // code the plant data holds in CodiceInseritoTemp is
                                        // judged. attesaGenerale stays true, so the keypad stays
                                        // locked while an arming frame may follow.
                                        if (attesa4 && attesaGenerale) {
                                            attesa4 = false;
                                            attesaGenerale = true;
                                            if (timersendcomm != null) {
                                                timersendcomm.cancel();
                                                timersendcomm.commandRun = false;
                                            }
                                            // Code number 0 shows the error and unlocks the
                                            // keypad.
                                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == 0) {
                                                display.setText(getString(R.string.codeErrTast));
                                                attesaGenerale = false;
                                            } else {
                                                // Only alarm and delay screens act on the code; for
                                                // other tipo values the buffer is just cleared
                                                // below.
                                                if (tipo.equals("ritardo") || tipo.equals("allarme")) {
                                                    // Numbers above Max_Codici + 1 are refused; for
                                                    // example, with Max_Codici 30, code 31 passes and 32
                                                    // is refused.
                                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice > USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1) {
                                                        display.setText(getString(R.string.codeErrTast));
                                                        attesaGenerale = false;
                                                    } else {
                                                        // The returned value picks the action: 1 or 2 opens
                                                        // the choice dialog, 0 is an error, 3 sends area
                                                        // frame 46, and any other value sends frame 49
                                                        // carrying the value itself.
                                                        int retVal = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.GestioneCodiceInserito();
                                                        Log.e("reVal", "retVal = " + Integer.toString(retVal));
                                                        // For 1 or 2, the user picks how to go on in
                                                        // dialogAllarm, which sends through bloccoAllarm.
                                                        if (retVal >= 1 && retVal <= 2) {
                                                            dialogAllarm(retVal);

                                                        } else if (retVal == 0) {
                                                            display.setText(getString(R.string.codeErrTast));
                                                            attesaGenerale = false;

                                                        } else if ((retVal >= 1 && retVal <= 3)) {
                                                            // The new area state is the current areas with the
                                                            // code's areas cleared; for example, StatoAree 0x0F
                                                            // and Aree 0x05 give 0x0A.
                                                            NuovoStatoAree = new byte[4];
                                                            for (int i = 0; i < NuovoStatoAree.length; i++) {
                                                                NuovoStatoAree[i] = (byte) (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoAree[i] & ~USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.Aree[i]);
                                                            }
                                                            // The frame is sent only when no other frame is in
                                                            // flight.
                                                            if (timersendcomm == null || !timersendcomm.commandRun) {
                                                                Runnable runnable = new Runnable() {
                                                                    public void run() {
                                                                        USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;
                                                                        // The 14-byte frame holds the length, 46, the code
                                                                        // number, 0, the InserimentoForzato() value, two
                                                                        // zeros, 1 if Autocoercizione, 1 if retVal is 1,
                                                                        // four area bytes and the checksum.
                                                                        byte[] msg = new byte[14];
                                                                        msg[0] = (byte) msg.length;
                                                                        msg[1] = 46; // inserimento/disinserimento aree
                                                                        msg[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
                                                                        msg[3] = 0x00;
                                                                        msg[4] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InserimentoForzato();
                                                                        msg[5] = 0;
                                                                        msg[6] = 0;
                                                                        msg[7] = 0;
                                                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.Autocoercizione) {
                                                                            msg[7] = 1;
                                                                        }
                                                                        msg[8] = 0x00;
                                                                        // On this path retVal is 3, so byte 8 stays 0;
                                                                        // bloccoAllarm uses the same layout and can set it.
                                                                        if (retVal == 1) {
                                                                            msg[8] = 1;
                                                                        }
                                                                        for (int j = 0; j < NuovoStatoAree.length; j++) {
                                                                            msg[j + 9] = NuovoStatoAree[j];
                                                                        }
                                                                        // The checksum is the XOR of every byte between the
                                                                        // length and itself (bytes 1 to 12 here), stored in
                                                                        // the last byte.
                                                                        msg[msg.length - 1] = 0;
                                                                        for (int k = 1; k < msg.length - 1; k++) {
                                                                            msg[msg.length - 1] = (byte) (msg[msg.length - 1] ^ msg[k]);  //Calcolo checksum
                                                                        }
                                                                        // Any pending reqState is cancelled just before the
                                                                        // write, on the sending thread.
                                                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                                                                            USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                                                        } // annullo il reqState
                                                                        // accessoryManager was fetched in onResume, and this
                                                                        // write runs off the main thread.
                                                                        accessoryManager.write(msg);
                                                                    }
                                                                };
                                                                // The write runs on its own thread while the main
                                                                // thread arms the guard at once. If no reply comes,
                                                                // onFinish clears the wait and shows the busy text.
                                                                Thread thread = new Thread(runnable);
                                                                thread.start();
                                                                // With 30000 ms in total and a 30000 ms interval,
                                                                // the timer produces no useful ticks, only onFinish
                                                                // after 30 seconds.
                                                                timersendcomm = new TimerComandi(30000, 30000);  //30 sec massimo per ricevere il comando
                                                                timersendcomm.start();
                                                                timersendcomm.commandRun = true;
                                                                attesaSetArming = true;
                                                            }
                                                            // insDis is the toast text shown when the arming
                                                            // reply comes back.
                                                            insDis = getString(R.string.disExec);
                                                        } else {
                                                            if (timersendcomm == null || !timersendcomm.commandRun) {
                                                                Runnable runnable = new Runnable() {
                                                                    public void run() {
                                                                        USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;
                                                                        // The 5-byte frame holds the length, 49, the code
                                                                        // number, retVal and the checksum; for example, code
                                                                        // 3 and retVal 4 give 49 ^ 3 ^ 4 = 54 in the last
                                                                        // byte.
                                                                        byte[] msg = new byte[5];
                                                                        msg[0] = (byte) msg.length;
                                                                        msg[1] = 49; // inserimento/disinserimento totale
                                                                        msg[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
                                                                        // retVal is assigned once, so the runnable can
                                                                        // capture it.
                                                                        msg[3] = (byte) retVal;
                                                                        msg[4] = 0;
                                                                        // msg[4] is already 0 from the allocation, so XOR
                                                                        // over bytes 1 to 3 lands there without an explicit
                                                                        // reset.
                                                                        for (int k = 1; k < msg.length - 1; k++) {
                                                                            msg[msg.length - 1] = (byte) (msg[msg.length - 1] ^ msg[k]);  //Calcolo checksum
                                                                        }
                                                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                                                                            USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                                                        } // annullo il reqState
                                                                        accessoryManager.write(msg);
                                                                    }
                                                                };
                                                                Thread thread = new Thread(runnable);
                                                                thread.start();
                                                                timersendcomm = new TimerComandi(30000, 30000);  //30 sec massimo per ricevere il comando
                                                                timersendcomm.start();
                                                                timersendcomm.commandRun = true;
                                                                attesaSetArming = true;
                                                            }
                                                            insDis = getString(R.string.operExec);
                                                            // Clearing retValBool sends the later arming reply
                                                            // to MainActivity.
                                                            retValBool = false;
                                                        }
                                                    }
                                                }
                                            }
                                            // The typed code is discarded after every completed
                                            // code check, whether it was accepted or not.
                                            buffer = "";
                                            asterisco = "";
                                        } else if (attesaSetArming) {
                                            display.setText("");
                                            attesaSetArming = false;
                                            if (timersendcomm != null) {
                                                timersendcomm.cancel();
                                                timersendcomm.commandRun = false;
                                            }
                                            // insDis was chosen when the frame was sent: disExec
                                            // for frame 46, operExec for frame 49.
                                            Toast.makeText(InserimentoCodiceAllarmiActivity.this, insDis, Toast.LENGTH_LONG).show();
                                            if (retValBool) {
                                                Intent intent = new Intent(InserimentoCodiceAllarmiActivity.this, InserimentiActivity.class);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                Intent inizio = new Intent(InserimentoCodiceAllarmiActivity.this, MainActivity.class);
                                                startActivity(inizio);
                                                finish();
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Key 1. Each digit key acts only while the keypad is unlocked and both the link and the
     * central connection are up; the cast expects the plant's manager to be a NetworkManager.
     * Digits are added until the buffer holds CifreCodice of them, and further presses are ignored
     * until the buffer is cleared.
     */
    View.OnClickListener uno = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "1";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        // On the last digit (the fourth when CifreCodice is 4), the wait text
                        // replaces the asterisks and alarm or delay screens send the code. The
                        // keypad lock is set later, when reply 21 arrives.
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Key 2, with the same rules as key 1, adding "2".
     */
    View.OnClickListener due = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "2";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Key 3, with the same rules as key 1, adding "3".
     */
    View.OnClickListener tre = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "3";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Key 4, with the same rules as key 1, adding "4".
     */
    View.OnClickListener quattro = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "4";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Key 5, with the same rules as key 1, adding "5".
     */
    View.OnClickListener cinque = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "5";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }

    };

    /**
     * Key 6, with the same rules as key 1, adding "6".
     */
    View.OnClickListener sei = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "6";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Key 7, with the same rules as key 1, adding "7".
     */
    View.OnClickListener sette = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "7";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Key 8, with the same rules as key 1, adding "8".
     */
    View.OnClickListener otto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "8";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Key 9, with the same rules as key 1, adding "9".
     */
    View.OnClickListener nove = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "9";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Key 0, with the same rules as key 1, adding "0".
     */
    View.OnClickListener zero = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!attesaGenerale) {
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    int n = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    if (buffer.length() < n) {
                        buffer = buffer + "0";
                        asterisco = asterisco + "*";
                        display.setText(asterisco);
                        if (buffer.length() == n) {
                            display.setText(getString(R.string.PleaseWait2).toUpperCase());
                            if (tipo.equals("allarme") || tipo.equals("ritardo")) {
                                InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Clears the typed code and unlocks the keypad. It leaves the command timer, attesa4 and
     * attesaSetArming alone, so a pending reply is still handled.
     */
    View.OnClickListener clr = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attesaGenerale = false;
            buffer = "";
            asterisco = "";
            display.setText(asterisco);
        }
    };

    /**
     * Carries out the choice made in dialogAllarm with the same branches as the retVal handling in
     * reply 21: 0 shows the error, 1 to 3 send area frame 46, and other values send frame 49. The
     * dialog calls it with its own retVal (1 or 2) or with 8.
     */
    private void bloccoAllarm(int retVal) {
        // 0 follows the same error path as reply 21 and leaves the keypad unlocked.
        if (retVal == 0) {
            display.setText(getString(R.string.codeErrTast));
            attesaGenerale = false;
        } else if ((retVal >= 1 && retVal <= 3)) {
            // The masking matches reply 21; for example, StatoAree 0xFF and Aree 0x30 give 0xCF.
            NuovoStatoAree = new byte[4];
            for (int i = 0; i < NuovoStatoAree.length; i++) {
                NuovoStatoAree[i] = (byte) (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoAree[i] & ~USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.Aree[i]);
            }
            if (timersendcomm == null || !timersendcomm.commandRun) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;
                        byte[] msg = new byte[14];
                        msg[0] = (byte) msg.length;
                        msg[1] = 46; // inserimento/disinserimento aree
                        msg[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
                        msg[3] = 0x00;
                        msg[4] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InserimentoForzato();
                        msg[5] = 0;
                        msg[6] = 0;
                        msg[7] = 0;
                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.Autocoercizione) {
                            msg[7] = 1;
                        }
                        msg[8] = 0x00;
                        // Byte 8 is 1 only when retVal is 1, so the two area choices the dialog
                        // can pass differ here.
                        if (retVal == 1) {
                            msg[8] = 1;
                        }
                        for (int i = 0; i < NuovoStatoAree.length; i++) {
                            msg[i + 9] = NuovoStatoAree[i];
                        }
                        msg[msg.length - 1] = 0;
                        // XOR of bytes 1 to 12 goes into byte 13, the same checksum as every frame
                        // on this screen.
                        for (int i = 1; i < msg.length - 1; i++) {
                            msg[msg.length - 1] = (byte) (msg[msg.length - 1] ^ msg[i]);  //Calcolo checksum
                        }
                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                            USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                        } // annullo il reqState
                        accessoryManager.write(msg);
                    }
                };
                // Same send-and-guard pattern as in the handler: a background write, a 30-second
                // TimerComandi, and attesaSetArming set so the next zero status in reply 21
                // completes it.
                Thread thread = new Thread(runnable);
                thread.start();
                timersendcomm = new TimerComandi(30000, 30000);  //30 sec massimo per ricevere il comando
                timersendcomm.start();
                timersendcomm.commandRun = true;
                attesaSetArming = true;
            }
            insDis = getString(R.string.disExec);
        } else {
            if (timersendcomm == null || !timersendcomm.commandRun) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;
                        // From the dialog this path carries 8, so byte 3 is 8 and, for example,
                        // code 2 gives a checksum of 49 ^ 2 ^ 8 = 59.
                        byte[] msg = new byte[5];
                        msg[0] = (byte) msg.length;
                        msg[1] = 49; // inserimento/disinserimento totale
                        msg[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
                        msg[3] = (byte) retVal;
                        msg[4] = 0;
                        for (int i = 1; i < msg.length - 1; i++) {
                            msg[msg.length - 1] = (byte) (msg[msg.length - 1] ^ msg[i]);  //Calcolo checksum
                        }
                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                            USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                        } // annullo il reqState
                        accessoryManager.write(msg);
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
                timersendcomm = new TimerComandi(30000, 30000);  //30 sec massimo per ricevere il comando
                timersendcomm.start();
                timersendcomm.commandRun = true;
                attesaSetArming = true;
            }
            insDis = getString(R.string.operExec);
            retValBool = false;
        }
    }

    /**
     * Asks how to act on a code whose check returned 1 or 2. The dialog cannot be cancelled, so
     * the user must pick an option, and every option dismisses it first.
     */
    private void dialogAllarm(int retVal) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_blocco);
        dialog.setTitle(getString(R.string.AllarmeRun));
        dialog.setCancelable(false);

        // The condition reduces to retVal being 1 and either TipoCentrale not being 48 or the code
        // number being at least Max_Codici + 1. Only then is Lista_bloc shown, so retVal 2 always
        // hides it.
        if ((retVal == 1) && ((retVal != 1) || ((USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale != 48) || (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice >= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1)))) {
            dialog.findViewById(R.id.Lista_bloc).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.Lista_bloc).setVisibility(View.GONE);
        }
        dialog.findViewById(R.id.Lista_bloc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Lista_bloc sends frame 49 with value 8 through bloccoAllarm.
                bloccoAllarm(8);

            }
        });
        dialog.findViewById(R.id.Lista_tot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Lista_tot sends area frame 46 with the check's own retVal, so byte 8 is 1 when
                // that value is 1.
                bloccoAllarm(retVal);

            }
        });
        // Lista_dis is hidden when InsDisRapido() is true. Otherwise it opens InserimentiActivity
        // without sending anything.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InsDisRapido()) {
            dialog.findViewById(R.id.Lista_dis).setVisibility(View.GONE);
        } else {
            dialog.findViewById(R.id.Lista_dis).setVisibility(View.VISIBLE);
        }
        dialog.findViewById(R.id.Lista_dis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(InserimentoCodiceAllarmiActivity.this, InserimentiActivity.class);
                startActivity(intent);
                finish();

            }
        });
        // Shown from the handler, on the main thread.
        dialog.show();

    }

    /**
     * Sends the typed code for checking with command byte 42, unless another frame is in flight,
     * and sets attesa4 so that reply 21 is read as the check result. cifreCodice picks the frame:
     * 4 gives 9 bytes, and any other value gives 11 bytes with six digits read.
     */
    void InviaComandoMacro(int cifreCodice, String codiceCentrale) {
        if (timersendcomm == null || !timersendcomm.commandRun) {
            Runnable runnable = new Runnable() {
                public void run() {
                    byte CR = 42;
                    byte[] msg;
                    // Digits go out as their character bytes; for example, "1234" becomes 0x31
                    // 0x32 0x33 0x34.
                    byte[] digit = codiceCentrale.getBytes();
                    // The 4-digit frame holds the length 9, the command, the digit count, four
                    // digits, a zero byte and the checksum.
                    if (cifreCodice == 4) {
                        msg = new byte[9];
                        msg[0] = (byte) msg.length;
                        msg[1] = CR;
                        msg[2] = (byte) cifreCodice;
                        msg[3] = digit[0];
                        msg[4] = digit[1];
                        msg[5] = digit[2];
                        msg[6] = digit[3];
                        msg[7] = 0;
                    } else {
                        msg = new byte[11];
                        msg[0] = (byte) msg.length;
                        msg[1] = CR;
                        msg[2] = (byte) cifreCodice;
                        msg[3] = digit[0];
                        msg[4] = digit[1];
                        msg[5] = digit[2];
                        msg[6] = digit[3];
                        msg[7] = digit[4];
                        msg[8] = digit[5];
                        msg[9] = 0;
                    }
                    // For "1234" the checksum is 42 ^ 4 ^ 0x31 ^ 0x32 ^ 0x33 ^ 0x34 ^ 0 = 0x2A.
                    msg[msg.length - 1] = 0;
                    for (int k = 1; k < msg.length - 1; k++) {
                        msg[msg.length - 1] = (byte) (msg[msg.length - 1] ^ msg[k]);  //Calcolo checksum
                    }
                    // Before writing, the thread polls every 10 ms while checkCodeBack equals 2.
                    // The guard timer is already running, so a wait longer than 30 seconds ends in
                    // the busy message.
                    while (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 2) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                        USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                    } // annullo il reqState
                    accessoryManager.write(msg);
                }
            };
            // The frame is built and written on a new thread, while the guard timer starts at once
            // on the main thread.
            Thread thread = new Thread(runnable);
            thread.start();
            timersendcomm = new TimerComandi(30000, 30000);  //30 sec massimo per ricevere il comando
            timersendcomm.start();
            timersendcomm.commandRun = true;
            // attesa4 is set only when the frame is actually sent.
            attesa4 = true;
        }
    }

    /**
     * Guards one sent frame. Because its interval equals its total, onTick does nothing useful and
     * onFinish fires once after the timeout.
     */
    public class TimerComandi extends CountDownTimer {
        /**
         * Marks a frame in flight. Senders set it right after start() and check it before sending,
         * and reply handlers clear it when they cancel.
         */
        public boolean commandRun = false;

        public TimerComandi(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // On timeout the arming wait is checked before the code check wait; either way the
            // busy message is shown, the code is discarded and the keypad unlocks. commandRun is
            // cleared in every case so a new frame can be sent.
            if (attesaSetArming) {
                attesaSetArming = false;
                display.setText(getString(R.string.netErrorBusy));
                buffer = "";
                asterisco = "";
                attesaGenerale = false;
            } else if (attesa4) {
                attesa4 = false;
                display.setText(getString(R.string.netErrorBusy));
                buffer = "";
                asterisco = "";
                attesaGenerale = false;
            }
            commandRun = false;
        }
    }

    /**
     * Exit-delay countdown shown in tempoRit. It keeps no state of its own and leaves the last
     * text in place when it finishes.
     */
    public class timerRitardoClass extends CountDownTimer {

        public timerRitardoClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds, rounded down; for example, 12500 ms left shows 12.
            tempoRit.setText(getString(R.string.postAllarme).toUpperCase() + ": " + Long.toString(millisUntilFinished / 1000) + " " + getString(R.string.sec));
        }

        @Override
        public void onFinish() {
        }
    }
}
