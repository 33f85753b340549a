/*
 * Collects a numeric user code on an on-screen keypad and sends it over the active plant's
 * connection as one command packet. It then waits for the control unit's reply before opening the
 * zone-exclusion screen. The digit listeners append to buffer and show one asterisk per digit.
 * When the configured digit count is reached on a screen opened for menu entry 8 with an empty
 * tipo, InviaComandoBypass builds a checksummed packet, writes it from a worker thread and arms a
 * shared 30 second timer. Replies arrive through handler, which is attached in onResume and
 * detached in onPause; it drives the attesa4 and attesaGenerale flags, reports busy or wrong-code
 * results, shows progress and chime dialogs, and leaves the screen on disconnection.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class InserimentoCodiceEsclZoneActivity extends Activity {
    /**
     * buffer holds the typed digits and asterisco the same number of asterisks shown in their
     * place; both are cleared together after each send outcome and by CLR. titolo, tipo and descr
     * are copied from the launching Intent in onCreate, and titolo and tipo decide whether a full
     * code is sent.
     */
    String
            buffer = "",
            asterisco = "",
            titolo = "",
            tipo = "",
            descr;
    /**
     * attesa4 is true from the moment a code is sent until a reply or the timer ends the wait.
     * attesaGenerale blocks every digit key while the control unit reports that it is processing.
     * chimeBool is true while no chime dialog is on screen, so each chime event shows at most one
     * dialog.
     */
    boolean
            attesa4,
            attesaGenerale = false,
            chimeBool = true;
    /**
     * progressDialog is built once in onCreate with the central-data wait layout and reused for
     * every progress update. chimeDialog starts as an empty Dialog and is replaced by the
     * AlertDialog created when a chime starts.
     */
    Dialog
            progressDialog,
            chimeDialog;
    private DatiManager accessoryManager;
    ProgressDialog
            progressDialog2,
            progressDialog3;
    /**
     * Static, so the timer of a pending command is shared by every instance of this screen.
     * onPause cancels it and sets it to null, and InviaComandoBypass reads its commandRun flag to
     * refuse a second send while one is outstanding.
     */
    public static TimerComandi timersendcomm;
    TextView
            title,
            descrizione,
            display;
    /**
     * Reply timeout for a sent code. It is created with an interval equal to its duration, so only
     * onFinish does any work and onTick is left empty.
     */
    public class TimerComandi extends CountDownTimer
    {
        /**
         * Set by InviaComandoBypass right after the timer starts, and cleared on finish or when a
         * reply cancels the timer; while it is true, new sends are ignored.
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
            // Reaching the end of the countdown with attesa4 still set means neither a final nor a
            // busy reply came. The same busy message and reset as a 245 reply are applied, and the
            // keypad is released.
            if (attesa4) {
                display.setText(getString(R.string.netErrorBusy));
                attesaGenerale = false;
                buffer = "";
                asterisco = "";
                attesa4 = false;
            }

            // Cleared whether or not a send was pending, so the next full code can be sent.
            commandRun = false;
        }

    }
    /**
     * Created while the activity is constructed on the main thread, so messages are handled on the
     * UI thread, the same thread that sets attesa4 after a send. A reply therefore cannot be
     * processed before the wait flags exist. Only messages with what equal to 0 and carrying a
     * USBAccessoryManagerMessage are acted upon.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            int silentUpdate = msg.arg1;

            switch (msg.what)
            {
                case 0:
                    switch (((USBAccessoryManagerMessage) msg.obj).type)
                    {
                        // Losing the link or going offline sends the user back to MainActivity and
                        // closes this screen.
                        case DISCONNECTED:
                        case OFFLINE:
                            startActivity(new Intent(InserimentoCodiceEsclZoneActivity.this, MainActivity.class));
                            finish();
                            break;
                        case READ:

                            // Reads are ignored once the accessory reports that it is no longer
                            // connected. The first packet byte, read as unsigned, selects the kind
                            // of reply.
                            if (!accessoryManager.isConnected())
                                return;
                            byte [] data;
                            data = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
                            switch (data[0]&0xff)
                            {
                                case 7:
                                    // A nonzero second byte means data is still loading, and bytes
                                    // 2 and 3 are the current and total counts used for both the
                                    // bar and the labels. For example 12 of 40 sets progress 12 on
                                    // a bar of max 40 and shows 12 and /40. A zero second byte
                                    // ends loading: the dialog closes and the user returns to
                                    // MainActivity.
                                    if ((data[1] & 0xff) > 0) {
                                        int currItem = data[1] & 0xff;
                                        int datoCorrente = data[2] & 0xff;
                                        int datiTotali = data[3] & 0xff;
                                        progressDialog.setTitle(getString(R.string.update));
                                        ((ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar)).setMax(datiTotali);
                                        ((ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar)).setProgress(datoCorrente);
                                        // ActivityEx fills the dialog for currItem before the
                                        // counters are written and the dialog is shown.
                                        ActivityEx.DialogAttesaDatiCentr(InserimentoCodiceEsclZoneActivity.this, progressDialog, currItem);
                                        ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(datoCorrente));
                                        String totale = "/" + Integer.toString(datiTotali);
                                        ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText(totale);
                                        progressDialog.show();
                                    }
                                    else {
                                        progressDialog.dismiss();
                                        Context context = getApplicationContext();
                                        Intent intent = new Intent(context, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                    break;

                                case 80:
                                    // Handled by ActivityEx, which receives the whole packet and
                                    // the shared progressDialog.
                                    ActivityEx.DialogAttesaReadDatiCentr(InserimentoCodiceEsclZoneActivity.this, data, progressDialog);
                                    break;

                                case 245:
                                    // Busy reply. It only has an effect while a code send is
                                    // pending; then the timeout is cancelled, the busy message
                                    // shown and the typed code discarded so the user can retry.
                                    if (attesa4)
                                    {
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                        display.setText(getString(R.string.netErrorBusy));
                                        attesaGenerale = false;
                                        buffer = "";
                                        asterisco = "";
                                        attesa4 = false;
                                    }
                                    break;

                                case 14:
                                {
                                    // While AvvisoChime is positive, the zone in ZonaChime is
                                    // named by its trimmed label or, if the label is empty, by the
                                    // localised zone word plus its ZoneSW number. For example zone
                                    // 3 with an empty LabelZone[2] shows datiZone[2].ZoneSW. Zone
                                    // 0 skips both array lookups and is shown with the number 0.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                        int zona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                        int sw = zona > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zona -1 ].ZoneSW : zona;
                                        String etichetta = "";
                                        if (zona > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona - 1].length() > 0)
                                            etichetta = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona -1 ].trim();
                                        if (etichetta.length() == 0)
                                            etichetta = getString(R.string.lblZona) + " " + Integer.toString(sw);
                                        // chimeBool stops the alert from being rebuilt on every
                                        // repeated status packet. When AvvisoChime drops back to
                                        // 0, the dialog is dismissed once and chimeBool reset, so
                                        // the next chime shows again.
                                        if (chimeBool) {
                                            chimeBool = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(InserimentoCodiceEsclZoneActivity.this);
                                            builder.setTitle(getString(R.string.ChimeF));
                                            builder.setMessage(getString(R.string.Allarme) + " " + etichetta + "!");
                                            builder.setCancelable(true);
                                            chimeDialog = builder.create();
                                            chimeDialog.show();
                                        }
                                    }
                                    else
                                    {
                                        if (!chimeBool)
                                        {
                                            chimeBool = true;
                                            chimeDialog.dismiss();
                                        }
                                    }
                                }
                                    break;

                                case 21:
                                    // Two-step reply to the sent code. A second byte of 21 means
                                    // the control unit is working: the display shows the wait text
                                    // and attesaGenerale blocks the keypad. A later second byte of
                                    // 0 ends the wait, but only if that first step was seen.
                                    if (((data[1] & 0xff) == 21) && attesa4) {
                                        display.setText(getString(R.string.PleaseWait2).toUpperCase() + "...");
                                        attesaGenerale = true;
                                    }

                                    if (((data[1] & 0xff) == 0) && attesa4 && attesaGenerale) {
                                        attesa4 = false;
                                        attesaGenerale = true;

                                        // The reply arrived in time, so the timeout must not later
                                        // overwrite the display with the busy message.
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }

                                        // A NumeroCodice of 0 in the temporary code record is
                                        // reported as a code error. Any other value opens the
                                        // zone-exclusion screen only when this screen was launched
                                        // with the title of menu entry 8; otherwise the same code
                                        // error is shown.
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == 0) {
                                            display.setText(getString(R.string.codeErrTast));
                                            attesaGenerale = false;
                                        }
                                        else {
                                            String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                                            if (titolo.equals(titoli[8])) {  //escludi zone
                                                Intent intent = new Intent(InserimentoCodiceEsclZoneActivity.this, EscludiZoneActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                            else {
                                                display.setText(getString(R.string.codeErrTast));
                                                attesaGenerale = false;
                                            }
                                        }
                                        // The typed code is discarded whatever the outcome, so the
                                        // next attempt starts from an empty entry.
                                        buffer = "";
                                        asterisco = "";
                                    }
                                    break;
                            }
                    }
            }
        }
    };
    /**
     * Digit key listener; the nine other digit listeners repeat these steps with their own digit.
     * Input is refused while the control unit is processing, when the accessory is disconnected,
     * or when the code already has CifreCodice digits.
     */
    View.OnClickListener uno = new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (attesaGenerale)
                        return;
                    if (!accessoryManager.isConnected())
                        return;
                    // The cast requires the active plant's accessory manager to be a
                    // NetworkManager, and its connectedCent flag must be true for any digit to be
                    // accepted.
                    if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                        return;

                    int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
                    // With CifreCodice 4, the fourth press fills the buffer and triggers the send.
                    // A fifth press returns here without changing anything until CLR empties the
                    // buffer.
                    if (buffer.length() >= cifre)
                        return;
                    buffer += "1";
                    asterisco += "*";

                    display.setText(asterisco);
                    // On the last digit the display switches to the wait text. The code is sent
                    // only for menu entry 8 with tipo equal to the empty string; otherwise nothing
                    // is sent and further digits are refused until CLR.
                    if (buffer.length() == cifre)
                    {
                        display.setText(getString(R.string.PleaseWait2).toUpperCase());
                        String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                        if (titolo.equals(titoli[8]) && tipo.equals("")) {
                            InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                        }
                    }
                }
            };

    /**
     * Identical to uno except for the digit appended, so a change to the entry rules must be made
     * in all ten digit listeners.
     */
    View.OnClickListener due = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (attesaGenerale)
                return;
            if (!accessoryManager.isConnected())
                return;
            if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                return;

            int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
            if (buffer.length() >= cifre)
                return;
            buffer += "2";
            asterisco += "*";

            display.setText(asterisco);
            if (buffer.length() == cifre)
            {
                display.setText(getString(R.string.PleaseWait2).toUpperCase());
                String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                if (titolo.equals(titoli[8]) && tipo.equals("")) {
                    InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                }
            }
        }
    };

    View.OnClickListener tre = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (attesaGenerale)
                return;
            if (!accessoryManager.isConnected())
                return;
            if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                return;

            int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
            if (buffer.length() >= cifre)
                return;
            buffer += "3";
            asterisco += "*";

            display.setText(asterisco);
            if (buffer.length() == cifre)
            {
                display.setText(getString(R.string.PleaseWait2).toUpperCase());
                String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                if (titolo.equals(titoli[8]) && tipo.equals("")) {
                    InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                }
            }
        }
    };

    View.OnClickListener quattro = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (attesaGenerale)
                return;
            if (!accessoryManager.isConnected())
                return;
            if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                return;

            int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
            if (buffer.length() >= cifre)
                return;
            buffer += "4";
            asterisco += "*";

            display.setText(asterisco);
            if (buffer.length() == cifre)
            {
                display.setText(getString(R.string.PleaseWait2).toUpperCase());
                String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                if (titolo.equals(titoli[8]) && tipo.equals("")) {
                    InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                }
            }
        }
    };
    View.OnClickListener cinque = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (attesaGenerale)
                return;
            if (!accessoryManager.isConnected())
                return;
            if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                return;

            int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
            if (buffer.length() >= cifre)
                return;
            buffer += "5";
            asterisco += "*";

            display.setText(asterisco);
            if (buffer.length() == cifre)
            {
                display.setText(getString(R.string.PleaseWait2).toUpperCase());
                String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                if (titolo.equals(titoli[8]) && tipo.equals("")) {
                    InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                }
            }
        }
    };

    View.OnClickListener sei = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (attesaGenerale)
                return;
            if (!accessoryManager.isConnected())
                return;
            if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                return;

            int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
            if (buffer.length() >= cifre)
                return;
            buffer += "6";
            asterisco += "*";

            display.setText(asterisco);
            if (buffer.length() == cifre)
            {
                display.setText(getString(R.string.PleaseWait2).toUpperCase());
                String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                if (titolo.equals(titoli[8]) && tipo.equals("")) {
                    InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                }
            }
        }
    };
    View.OnClickListener sette = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (attesaGenerale)
                return;
            if (!accessoryManager.isConnected())
                return;
            if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                return;

            int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
            if (buffer.length() >= cifre)
                return;
            buffer += "7";
            asterisco += "*";

            display.setText(asterisco);
            if (buffer.length() == cifre) {
                display.setText(getString(R.string.PleaseWait2).toUpperCase());
                String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                if (titolo.equals(titoli[8]) && tipo.equals("")) {
                    InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                }
            }
        }
    };

    View.OnClickListener otto = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (attesaGenerale)
                return;
            if (!accessoryManager.isConnected())
                return;
            if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                return;

            int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
            if (buffer.length() >= cifre)
                return;
            buffer += "8";
            asterisco += "*";

            display.setText(asterisco);
            if (buffer.length() == cifre)
            {
                display.setText(getString(R.string.PleaseWait2).toUpperCase());
                String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                if (titolo.equals(titoli[8]) && tipo.equals("")) {
                    InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                }
            }
        }
    };

    View.OnClickListener nove = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (attesaGenerale)
                return;
            if (!accessoryManager.isConnected())
                return;
            if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                return;

            int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
            if (buffer.length() >= cifre)
                return;
            buffer += "9";
            asterisco += "*";

            display.setText(asterisco);
            if (buffer.length() == cifre)
            {
                display.setText(getString(R.string.PleaseWait2).toUpperCase());
                String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                if (titolo.equals(titoli[8]) && tipo.equals("")) {
                    InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                }
            }
        }
    };

    View.OnClickListener zero = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (attesaGenerale)
                return;
            if (!accessoryManager.isConnected())
                return;
            if (!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
                return;

            int cifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
            if (buffer.length() >= cifre)
                return;
            buffer += "0";
            asterisco += "*";

            display.setText(asterisco);
            if (buffer.length() == cifre) {
                display.setText(getString(R.string.PleaseWait2).toUpperCase());
                String titoli[] = getResources().getStringArray(R.array.menuAntifurto);
                if (titolo.equals(titoli[8]) && tipo.equals("")) {
                    InviaComandoBypass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                }
            }
        }
    };

    /**
     * Clears the typed code and attesaGenerale, so the keypad works again even during a wait.
     * attesa4 and the timer are left as they are, so a late reply or the timeout for a code
     * already sent is still handled.
     */
    View.OnClickListener clr = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            attesaGenerale = false;
            buffer = "";
            asterisco = "";
            display.setText(asterisco);
        }
    };

    /**
     * Wraps the base context with ViewPump so that views inflated by this activity pass through
     * ViewPump's interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Starts AntifurtoActivity before the default back handling finishes this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(InserimentoCodiceEsclZoneActivity.this, AntifurtoActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }
    /**
     * Re-applies the orientation of the display row after a configuration change: vertical in
     * portrait and horizontal otherwise, the same rule onCreate uses for the first layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            LinearLayout ll = (LinearLayout) findViewById(R.id.InserimentoCodice_display_esczone_linear);
            ll.setOrientation(LinearLayout.VERTICAL);
        }
        else
        {
            LinearLayout ll = (LinearLayout) findViewById(R.id.InserimentoCodice_display_esczone_linear);
            ll.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    /**
     * Builds the layout, the reusable dialogs and the keypad, and reads titolo, tipo and
     * descrizione from the Intent. display is looked up here, before any listener or handler path
     * that writes to it can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inserimento_codice_escl_zone);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            LinearLayout ll = (LinearLayout) findViewById(R.id.InserimentoCodice_display_esczone_linear);
            ll.setOrientation(LinearLayout.VERTICAL);
        }
        else
        {
            LinearLayout ll = (LinearLayout) findViewById(R.id.InserimentoCodice_display_esczone_linear);
            ll.setOrientation(LinearLayout.HORIZONTAL);
        }
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        chimeDialog = new Dialog(this);
        title = (TextView) findViewById(R.id.TextView_titolo_inserimento_codice_escl_zone);
        descrizione = (TextView) findViewById(R.id.TextView_descrizione_escl_zone);

        // titolo is compared with menu entry 8 both before sending and after the reply, and tipo
        // must equal the empty string for a send, so these extras decide what the screen does.
        Intent intent = getIntent();
        titolo = intent.getStringExtra("titolo");
        tipo = intent.getStringExtra("tipo");
        descr = intent.getStringExtra("descrizione");
        descrizione.setText(descr);
        title.setText(titolo);

        Button b1 = (Button) findViewById(R.id.InserimentoCodice_uno_escl_zone);
        b1.setOnClickListener(uno);
        Button b2 = (Button) findViewById(R.id.InserimentoCodice_due_escl_zone);
        b2.setOnClickListener(due);
        Button b3 = (Button) findViewById(R.id.InserimentoCodice_tre_escl_zone);
        b3.setOnClickListener(tre);
        Button b4 = (Button) findViewById(R.id.InserimentoCodice_quattro_escl_zone);
        b4.setOnClickListener(quattro);
        Button b5 = (Button) findViewById(R.id.InserimentoCodice_cinque_escl_zone);
        b5.setOnClickListener(cinque);
        Button b6 = (Button) findViewById(R.id.InserimentoCodice_sei_escl_zone);
        b6.setOnClickListener(sei);
        Button b7 = (Button) findViewById(R.id.InserimentoCodice_sette_escl_zone);
        b7.setOnClickListener(sette);
        Button b8 = (Button) findViewById(R.id.InserimentoCodice_otto_escl_zone);
        b8.setOnClickListener(otto);
        Button b9 = (Button) findViewById(R.id.InserimentoCodice_nove_escl_zone);
        b9.setOnClickListener(nove);
        Button b10 = (Button) findViewById(R.id.InserimentoCodice_zero_escl_zone);
        b10.setOnClickListener(zero);
        Button bclr = (Button) findViewById(R.id.InserimentoCodice_clr_escl_zone);
        bclr.setOnClickListener(clr);


        b1.setText("1");
        b2.setText("2");
        b3.setText("3");
        b4.setText("4");
        b5.setText("5");
        b6.setText("6");
        b7.setText("7");
        b8.setText("8");
        b9.setText("9");
        b10.setText("0");
        bclr.setText("CLR");

        display = (TextView) this.findViewById(R.id.InserimentoCodice_display_escl_zone);
        // One typeface loaded from the app assets is shared by all eleven keys.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/nevis.ttf");
        b1.setTypeface(tf);
        b2.setTypeface(tf);
        b3.setTypeface(tf);
        b4.setTypeface(tf);
        b5.setTypeface(tf);
        b6.setTypeface(tf);
        b7.setTypeface(tf);
        b8.setTypeface(tf);
        b9.setTypeface(tf);
        b10.setTypeface(tf);
        bclr.setTypeface(tf);
    }

    /**
     * With no active plant (active_imp of -1), the user is sent to plant selection with changeImp
     * set to false, and this screen closes. Otherwise the accessory manager is fetched and handler
     * attached, so replies are only delivered while the screen is in the foreground.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (USBCombiManager.active_imp == -1)
        {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(InserimentoCodiceEsclZoneActivity.this, selezionaImpiantoActivity.class));
            finish();
            return;
        }
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
    }
    /**
     * Cancels and drops the shared timer so that a pending timeout cannot fire on a paused screen,
     * then detaches handler if a plant is active. Because the timer becomes null, the next
     * InviaComandoBypass call is not blocked by the previous send.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (InserimentoCodiceEsclZoneActivity.timersendcomm != null)
        {
            InserimentoCodiceEsclZoneActivity.timersendcomm.cancel();
            InserimentoCodiceEsclZoneActivity.timersendcomm = null;
        }
        if (USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }
    /**
     * Sends the typed code unless an earlier send is still waiting. Packet building, waiting and
     * writing run on a new thread, while the timer and wait flags are set on the calling UI thread
     * right after that thread starts.
     */
    void InviaComandoBypass(final int cifreCodice, final String codiceCentrale)
    {
        if (InserimentoCodiceEsclZoneActivity.timersendcomm != null && InserimentoCodiceEsclZoneActivity.timersendcomm.commandRun)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte [] commandPacket = null;
                byte codiceCentraleByte[];
                // Keypad digits encode as one byte each, from 0x30 to 0x39, so index i holds the
                // i-th typed digit.
                codiceCentraleByte = codiceCentrale.getBytes();

                // last byte is the XOR checksum of the bytes after the length
                if (cifreCodice == 4) {
                    // For four digits the packet has 8 bytes, and its first byte 0x08 equals that
                    // length. For code 1234: 0x25 ^ 0x04 ^ 0x31 ^ 0x32 ^ 0x33 ^ 0x34 gives 0x25 as
                    // the final byte.
                    commandPacket = new byte[]{0x08, 0x25, (byte) cifreCodice, codiceCentraleByte[0], codiceCentraleByte[1], codiceCentraleByte[2], codiceCentraleByte[3], 00};
                    for (int i = 1; i < 7; i++) {
                        commandPacket[7] ^= commandPacket[i];
                    }
                } else {
                    // Any other digit count builds a 10-byte packet whose first byte 0x0A equals
                    // that length. It copies six code bytes, so the buffer must hold at least six
                    // digits on this path.
                    commandPacket = new byte[]{0x0A, 0x25, (byte) cifreCodice, codiceCentraleByte[0], codiceCentraleByte[1], codiceCentraleByte[2], codiceCentraleByte[3], codiceCentraleByte[4], codiceCentraleByte[5], 00};
                    for (int i = 1; i < 9; i++) {
                        commandPacket[9] ^= commandPacket[i];
                    }
                }
                // Polls every 10 ms until checkCodeBack leaves the value 2, holding the write
                // until then. An interrupt is only logged and the loop goes on.
                while (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 2)
                {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Any pending reqState task of the plant is cancelled before the code is written.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                InserimentoCodiceEsclZoneActivity.this.accessoryManager.write(commandPacket);
            }
        }).start();
        // A 30 second timeout with a single interval equal to its duration. commandRun is set on
        // this thread right away, so a second full code entered before the reply cannot start
        // another send.
        InserimentoCodiceEsclZoneActivity.timersendcomm = new TimerComandi(1000 * 30, 1000 * 30);
        InserimentoCodiceEsclZoneActivity.timersendcomm.start();

        InserimentoCodiceEsclZoneActivity.timersendcomm.commandRun = true;
        // Marks the send as pending, so replies 21 and 245 and the timer act on it.
        attesa4 = true;
    }
}
