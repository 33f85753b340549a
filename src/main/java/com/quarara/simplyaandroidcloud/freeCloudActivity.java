/*
 * Shows cloud-service text chosen by the panel's isPremium level and the launch "type" extra, then
 * collects a 16-character code in four fields and sends it to the connected device from a
 * background thread. Replies come back through the handler, which is attached in onResume and
 * detached in onPause. Each send starts a 20-second timer and a blocking progress dialog, and a
 * reply tagged 0x81 ends both. A reply accepting the code leads, after its dialog is confirmed, to
 * disabling the accessory and returning to MainActivity.
 */
package com.quarara.simplyaandroidcloud;

import static com.quarara.simplyaandroidcloud.selezionaImpiantoActivity.changeImp;
import static quarara.app.combipad.USBCombiManager.active_imp;
import static quarara.app.combipad.USBCombiManager.enableStartCode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class freeCloudActivity extends Activity {
    /**
     * Fetched again on every onResume, and null until the first one; the click handler and the
     * reply handler both read it.
     */
    private DatiManager accessoryManager;
    Context ctx;
    /**
     * Class name from the "classeRit" extra, loaded by name in onBackPressed to return to the
     * caller.
     */
    private String classePrecedente = "";

    /**
     * False until the first button click, which only reveals the code fields; once set it is never
     * cleared, so every later click tries to send.
     */
    boolean sendCode = false;
    /**
     * From the "type" extra, default 0: 2 picks the voice variants of texts and messages, 1 and 3
     * pick the free-tier body text, and 3 also changes back navigation.
     */
    int type = 0;
    /**
     * Started after each send and cancelled by any matching reply or by onDestroy, so onFinish
     * runs only when no answer arrived within 20000 ms.
     */
    CountDownTimer TimerComandi = new CountDownTimer(20000, 20000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Closes the progress dialog shown at send time before reporting the timeout, picking
            // the voice message when type is 2.
            progressDialog2.dismiss();
            if (type == 2)
                showDialogErr(false, getString(R.string.cloudFailActiveVoce));
            else
                showDialogErr(false, getString(R.string.cloudFailActive));
        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes view inflation through the ViewPump wrapper so its interceptors apply to this
        // screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Sends the user to the code-entry screen in "login" mode and finishes this one. This happens
     * when the start code is enabled and more than 900000 ms (15 minutes) have passed since
     * lastLogin, or when checkCodeBack is 3; e.g. a login 16 minutes ago gives 960000 > 900000.
     */
    void checkLogin() {
        if ((enableStartCode && (System.currentTimeMillis() - USBCombiManager.getInstance(active_imp).mImpostazioni.lastLogin) > 900000L)
                || USBCombiManager.getInstance(active_imp).mImpostazioni.checkCodeBack == 3) {
            Intent i = new Intent(this, InserimentoCodiceInsDisActivity.class);
            i.putExtra("titolo", getString(R.string.insCode));
            i.putExtra("tipo", "login");
            startActivity(i);
            finish();
        }
    }


    View disclaimerLayout;
    View codeLayout;
    EditText codeEditText1;
    EditText codeEditText2;
    EditText codeEditText3;
    EditText codeEditText4;
    ProgressDialog progressDialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_cloud);

        // Kept so the dialog's click listener can pass this activity to disable().
        ctx = this;

        Intent localIntent = getIntent();
        classePrecedente = localIntent.getStringExtra("classeRit");
        type = localIntent.getIntExtra("type", 0);

        disclaimerLayout = findViewById(R.id.textDisclaimerLinear);
        codeLayout = findViewById(R.id.codeLine);

        codeEditText1 = findViewById(R.id.editText);
        codeEditText2 = findViewById(R.id.editText2);
        codeEditText3 = findViewById(R.id.editText3);
        codeEditText4 = findViewById(R.id.editText4);
        // Only the first three fields get a watcher, each moving focus to the next field; the
        // fourth is the last one and needs none.
        codeEditText1.addTextChangedListener(codeWatcher1);
        codeEditText2.addTextChangedListener(codeWatcher2);
        codeEditText3.addTextChangedListener(codeWatcher3);

        // Created once and reused for every send, so show and dismiss always act on the same
        // dialog.
        progressDialog2 = new ProgressDialog(this);
    }


    TextWatcher codeWatcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Focus moves only when the length is exactly 4, so other lengths, such as pasted
            // longer text, leave focus where it is.
            if (s.length() == 4) {
                codeEditText2.requestFocus();
            }
        }
    };

    TextWatcher codeWatcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 4) {
                codeEditText3.requestFocus();
            }
        }
    };

    TextWatcher codeWatcher3 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 4) {
                codeEditText4.requestFocus();
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        // -1 means no installation is selected; the return leaves before any
        // getInstance(active_imp) call below can run with it.
        if (active_imp == -1) {
            changeImp = true;
            Intent j = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(j);
            finish();
            return;
        }

        accessoryManager = USBCombiManager.getInstance(active_imp).accessoryManager();
        // Uses the custom label when it is not empty, otherwise the generic label plus the index,
        // e.g. index 2 gives the generic text followed by " 2".
        if (USBCombiManager.getInstance(active_imp) != null && !USBCombiManager.getInstance(active_imp).mImpostazioni.labelc.isEmpty())
            ((TextView) findViewById(R.id.label_imp)).setText(USBCombiManager.getInstance(active_imp).mImpostazioni.labelc);
        else ((TextView) findViewById(R.id.label_imp)).setText(getString(R.string.labelImpianto) + " " + String.valueOf(active_imp));

        // Attached here and detached in onPause, so replies reach this activity only while it is
        // in the foreground.
        USBCombiManager.getInstance(active_imp).attach(handler);
        // Runs after attach and may finish the activity; the rest of onResume still runs in that
        // case.
        checkLogin();

        ((TextView) findViewById(R.id.label_imp)).setSelected(true);

        // Masking with 0xFF compares isPremium as an unsigned value; 0, 1, 2 and 3 each rewrite
        // the title's "%s%" placeholder, and any other value keeps the layout's own texts.
        if ((USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium & 0xFF) == 0) {
            ((TextView) findViewById(R.id.textDisclaimerTitle)).setText(getString(R.string.cloudFreeTextTitle).replace("%s%", "FREE"));
            // With level 0, only types 1 and 3 change the body; other types keep the layout
            // default.
            if (type == 1)
                ((TextView) findViewById(R.id.textDisclaimerBody)).setText(getString(R.string.cloudFreeTextBodyFunc));
            if (type == 3)
                ((TextView) findViewById(R.id.textDisclaimerBody)).setText(getString(R.string.cloudFreeTextBodyMulti));
        }

        if ((USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium & 0xFF) == 1) {
            ((TextView) findViewById(R.id.textDisclaimerTitle)).setText(getString(R.string.cloudFreeTextTitle).replace("%s%", "PREMIUM"));
            ((TextView) findViewById(R.id.textDisclaimerBody)).setText(getString(R.string.cloudRenewText));
            ((TextView) findViewById(R.id.textDisclaimerFooter)).setText(getString(R.string.cloudRenewTextFooter));
            ((Button) findViewById(R.id.button2)).setText(getString(R.string.cloudRenew));
        }

        if ((USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium & 0xFF) == 2) {
            ((TextView) findViewById(R.id.textDisclaimerTitle)).setText(getString(R.string.cloudFreeTextTitle).replace("%s%", "PREMIUM SIM"));
            ((TextView) findViewById(R.id.textDisclaimerBody)).setText(getString(R.string.cloudRenewText));
            ((TextView) findViewById(R.id.textDisclaimerFooter)).setText(getString(R.string.cloudRenewTextFooter).replace("PREMIUM", "PREMIUM SIM"));
            ((Button) findViewById(R.id.button2)).setText(getString(R.string.cloudRenew).replace("PREMIUM", "PREMIUM SIM"));
            // Voice variant at level 2: the body is hidden and the footer and button get voice
            // texts.
            if (type == 2) {
                ((TextView) findViewById(R.id.textDisclaimerBody)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.textDisclaimerFooter)).setText(getString(R.string.cloudRenewVoceFooter));
                ((Button) findViewById(R.id.button2)).setText(getString(R.string.cloudRenewVoce));
            }
        }

        // At level 3 the button is hidden, so the code fields can never be opened from this
        // screen.
        if ((USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium & 0xFF) == 3) {
            ((TextView) findViewById(R.id.textDisclaimerTitle)).setText(getString(R.string.cloudFreeTextTitle).replace("%s%", "PREMIUM SIM"));
            ((TextView) findViewById(R.id.textDisclaimerBody)).setText(getString(R.string.cloudFreeTextBodyScad));
            ((TextView) findViewById(R.id.textDisclaimerFooter)).setText(getString(R.string.cloudFreeTextFooterScad));
            ((Button) findViewById(R.id.button2)).setVisibility(View.GONE);
        }

        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click swaps the text block for the code fields and relabels the
                // button; it sends nothing.
                if (!sendCode) {
                    disclaimerLayout.setVisibility(View.GONE);
                    codeLayout.setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.button2)).setText(getString(R.string.cloudSendCode));
                    sendCode = true;
                } else {
                    final String code = codeEditText1.getText().toString() +
                            codeEditText2.getText().toString() +
                            codeEditText3.getText().toString() +
                            codeEditText4.getText().toString();
                    // Only the combined length is checked, so fields of 8, 8, 0 and 0 characters
                    // also pass; e.g. four full fields give 4+4+4+4 = 16.
                    if (code.isEmpty() || code.length() != 16) {
                        showDialogErr(false, getString(R.string.cloudLengtCodeNotValid));
                    } else {
                        // When the device is not connected the click does nothing: no error, no
                        // timer, no dialog.
                        if (!accessoryManager.isConnected())
                            return;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Layout: byte 0 is the length 19, byte 1 the command 0x81, bytes
                                // 2 to 17 the 16 code characters as values relative to '0' ('7'
                                // becomes 7, 'A' becomes 17), and byte 18 the checksum. The length
                                // check above guarantees the indexes fit.
                                byte[] packet = new byte[19];
                                packet[0] = (byte) packet.length;
                                packet[1] = (byte) 0x81;
                                for (int i = 0; i < code.length(); i++) {
                                    packet[i + 2] = (byte) (code.charAt(i) - '0');
                                }
                                // last byte is the XOR checksum of the bytes after the length
                                for (int i = 1; i < packet.length - 1; i++) {
                                    // Byte 18 starts at 0 because new arrays are zero-filled, so
                                    // the XOR covers bytes 1 to 17 only; a code of sixteen '0'
                                    // characters gives 0x81.
                                    packet[packet.length - 1] ^= packet[i];
                                }
                                if (USBCombiManager.getInstance(active_imp).reqState != null)
                                    USBCombiManager.getInstance(active_imp).reqState.cancel();
                                accessoryManager.write(packet);
                            }
                        }).start();
                        // The timer and dialog start on the UI thread right after the thread is
                        // launched, possibly before the write finishes. The non-cancelable dialog
                        // blocks further clicks until a reply or the timeout.
                        TimerComandi.start();
                        progressDialog2.setTitle(getString(R.string.PleaseWait2).toUpperCase());
                        progressDialog2.setCancelable(false);
                        progressDialog2.setMessage(getString(R.string.waitOp));
                        progressDialog2.show();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches onResume, which returns before attaching when active_imp is -1.
        if (active_imp != -1)
            USBCombiManager.getInstance(active_imp).detach();
    }

    AlertDialog dialogErr = null;

    /**
     * Drops the call if a dialog is already showing, so at most one is visible at a time. With
     * back true, OK disables the accessory, opens MainActivity and finishes this screen; otherwise
     * OK only closes the dialog.
     */
    void showDialogErr(boolean back, String text) {
        if (dialogErr != null && dialogErr.isShowing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.cloudPanelTitle));
        builder.setMessage(text);
        builder.setPositiveButton(getString(R.string.okButtonText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogErr.dismiss();
                        if (back) {
                            USBCombiManager.getInstance(active_imp).accessoryManager().disable(ctx);

                            Intent j = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(j);
                            finish();
                        }
                    }
                });
        dialogErr = builder.create();
        dialogErr.show();
        // The positive button is resized after show(), since AlertDialog creates its buttons only
        // when shown.
        dialogErr.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    @Override
    public void onDestroy() {
        // Cancelled so a pending onFinish cannot touch dialogs of a destroyed activity.
        TimerComandi.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With type 3, back leads to installation selection instead of the calling screen.
        if (type == 3) {
            changeImp = true;
            Intent j = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(j);
            finish();
            return;
        }


        Class c = null;
        try {
            // If the class cannot be found, back falls to MainActivity; either way the target is
            // started, and super.onBackPressed then closes this screen.
            c = getClass().getClassLoader().loadClass(classePrecedente);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            c = MainActivity.class;
        }
        Intent i = new Intent(this, c);
        startActivity(i);

        super.onBackPressed();
    }

    /**
     * Only messages with what 0 are handled. For READ packets, byte 0 is the reply code and byte 1
     * must equal 0x81, the command sent by the button. 0xFF means the code was already used, 0xF5
     * invalid, and 0xE6 valid, the only one opening a dialog with back true.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int msgArg1 = msg.arg1;
            switch (msg.what) {
                case 0:
                    switch (((USBAccessoryManagerMessage) msg.obj).type) {
                        case READ:
                            // Packets received while disconnected are ignored, leaving the timer
                            // running.
                            if (!accessoryManager.isConnected())
                                break;
                            USBAccessoryManagerMessage message = (USBAccessoryManagerMessage) msg.obj;
                            byte[] commandPacket = message.commandPacket;
                            switch (commandPacket[0] & 0xFF) {
                                case 0xFF:
                                    if ((commandPacket[1] & 0xFF) == 0x81) {
                                        progressDialog2.dismiss();
                                        TimerComandi.cancel();
                                        if (type == 2)
                                            showDialogErr(false, getString(R.string.cloudVoceCodeUsed));
                                        else
                                            showDialogErr(false, getString(R.string.cloudCodeUsed));
                                    }
                                    break;
                                case 0XF5:
                                    if ((commandPacket[1] & 0xFF) == 0x81) {
                                        progressDialog2.dismiss();
                                        TimerComandi.cancel();
                                        if (type == 2)
                                            showDialogErr(false, getString(R.string.cloudVoceCodeNotValid));
                                        else
                                            showDialogErr(false, getString(R.string.cloudCodeNotValid));
                                    }
                                    break;
                                case 0XE6:
                                    if ((commandPacket[1] & 0xFF) == 0x81) {
                                        progressDialog2.dismiss();
                                        TimerComandi.cancel();
                                        if (type == 2)
                                            showDialogErr(true, getString(R.string.cloudVoceCodeValid));
                                        else
                                            showDialogErr(true, getString(R.string.cloudCodeValid));
                                    }
                                    break;
                                // 0x50 is consumed without effect, so the timer and progress
                                // dialog stay active.
                                case 0X50:
                                    break;
                            }
                            break;
                        // On code_change, opens the login code screen with the change description
                        // and finishes this activity, leaving any pending send to its timer.
                        case code_change:

                            Intent i = new Intent(freeCloudActivity.this, InserimentoCodiceInsDisActivity.class);
                            i.putExtra("titolo", getString(R.string.insCode));
                            i.putExtra("descrizione", getString(R.string.codeChangeLogin));
                            i.putExtra("tipo", "login");
                            startActivity(i);
                            finish();
                            break;
                    }
                    break;
            }
        }
    };
}
