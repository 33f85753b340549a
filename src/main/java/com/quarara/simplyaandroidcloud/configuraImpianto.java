/*
 * An Android activity that lets the user enter or edit a plant's serial, TCP port, remote host and
 * cloud credentials, saves them to the local database and, for a new plant, checks them over the
 * network before opening the main screen. onCreate fills the fields from the USBCombiManager
 * instance for id_imp. salva validates the fields and writes the row, then either reinitialises
 * the existing instance (edit mode) or calls verificaCod. verificaCod connects a NetworkManager
 * whose messages reach handler; handler rebuilds XOR-checked frames, acknowledges them and sets
 * codOk, which a background thread polls for up to 40 seconds. timerState sends one fixed frame
 * when its countdown ends.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.Hex;
import quarara.app.combipad.RimaniAttivo;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.lang3.ArrayUtils;

public class configuraImpianto extends Activity {
    /**
     * The message.what value that handler acts on; messages with any other what are ignored.
     */
    private static final int USBAccessoryWhat = 0;
    EditText serialeC;
    EditText tcp;
    EditText ipCentraleRem;
    EditText username;
    EditText password;
    TextView label;
    String ipc;
    /**
     * Set by a 0x15 frame whose byte 1 is 0x15, and cleared by a later 0x15 frame whose byte 1 is
     * 0x00, which then decides between codOk 1 and 2.
     */
    boolean attesa4 = false;
    private ProgressDialog progressDialog2;
    /**
     * Zero means no result yet. handler writes it and the verificaCod thread polls it, so it is
     * volatile; each nonzero value selects one outcome or message in verificaCod.
     */
    volatile int codOk = 0;
    public timerState reqState;
    /**
     * max_code is byte 1 of the last 0x40 frame and num_cod is byte 1 of the last 0x19 frame;
     * verification passes only when num_cod equals max_code + 2.
     */
    int max_code;
    int num_cod;
    NetworkManager netManager;
    boolean edit = false;
    int id_imp;
    /**
     * Type byte of the last frame whose checksum passed; it is echoed in 0xF5 replies so the peer
     * sees which frame was last accepted.
     */
    private byte lastTD;
    /**
     * Holds the latest validation dialog so its OK listener can dismiss it.
     */
    AlertDialog dialog114=null;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    // Multivox serials: characters 2 and 3 (after zero padding to 11) read 579 as a base-36 value
    private boolean isMultivoxSN(String sn) {
        // Any serial outside 10 to 11 characters fails the test, so the text watcher sets port
        // 2970 for it.
        if ((sn.length() < 10) || (sn.length() > 11)){
            return false;
        }
        // A 10-character serial gets one leading '0', so index 1 of the padded string is its first
        // character.
        if (sn.length()<11) {
            StringBuilder sb = new StringBuilder();
            for (int i=0;i<(11-sn.length());i++)
                sb.append('0');
            sn=sb.toString()+sn;
        }
        String cod = sn.substring(1);
        int ret = 0;
        int weight;
        byte fc;
        // Two-digit base-36 value where characters below 'A' count as digits and 'A' counts as 10.
        // Example: "G3" gives 16*36 + 3 = 579. Lowercase letters fall outside the range, because
        // 'g' gives 48.
        for(int i = 0; i <= 1; i++) {
            fc = (byte)cod.charAt(i);
            weight = (i==0?36:1);
            ret += weight* (byte)(fc - (fc < 65 ? 48 : 55));
        }
        if (ret != 579)
            return false;
        return true;
    }

    /**
     * Stores the UTF-8 bytes of codimp as Base64 under a key ending in the active plant id. commit
     * writes synchronously, and any failure is only printed.
     */
    public void savePreferencesData(String codimp) {
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        try {
            String code = Base64.encodeToString(codimp.getBytes("UTF-8"), Base64.DEFAULT);
            editor.putString("codimp" + USBCombiManager.active_imp, code);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        if (!edit) {
            Intent i = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(i);
        } else {
            USBCombiManager.setActiveImp(id_imp);
            Intent i = new Intent(this, ConfiguraActivity.class);
            startActivity(i);
        }
        super.onBackPressed();
    }
    /**
     * Returns one more than the largest value in column 1 of the fetchImpTecn rows. An empty table
     * gives 1, and ids 1 and 3 give 4.
     */
    private int getIdImp() {
        MyDatabase dbHelper= new MyDatabase(this);
        dbHelper.open();

        int max = 0;
        Cursor c = dbHelper.fetchImpTecn();
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                int id_imp = c.getInt(1);
                if (id_imp > max)
                    max = id_imp;
            }
        }
        c.close();
        dbHelper.close();
        return max+1;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();
        // edit is true only when the extra exists and holds true; a missing Bundle means a new
        // plant.
        edit = extra!=null && extra.getBoolean("edit");
        // Edit mode reuses the active plant id. A new plant takes the next free id now, before
        // salva inserts its row with that id.
        if (edit)
            id_imp = USBCombiManager.active_imp;
        else{
            id_imp = getIdImp();
        }
        // Created here so the verificaCod thread can cancel it once it has a result.
        progressDialog2 = new ProgressDialog(configuraImpianto.this);
        setContentView(R.layout.fragment_centrale);

        Button confirm = (Button) findViewById(R.id.SetImp_btnSalva);
        confirm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                salva();
            }
        });

        serialeC = (EditText) findViewById(R.id.EditText_ipCentrale);
        // The watcher reads tcp, so tcp must be assigned before the serial text first changes; the
        // first change is the prefill further down, after tcp is found.
        serialeC.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editTxt) {
                if (isMultivoxSN(editTxt.toString())) {
                    // The port is written only when it differs, so an unchanged serial leaves the
                    // port field alone.
                    if (!tcp.getText().toString().equals("2901")) {
                        tcp.setText("2901");
                    }
                } else {
                    if (!tcp.getText().toString().equals("2970")) {
                        tcp.setText("2970");
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        username = (EditText) findViewById(R.id.EditText_USCLOUD);
        password = (EditText) findViewById(R.id.EditText_PSWCLOUD);
        // The port and remote host fields cannot take focus, so the user never types a port; it
        // follows the serial.
        tcp = (EditText) findViewById(R.id.EditText_portaTCPAmica);
        tcp.setFocusable(false);
        ipCentraleRem = (EditText) findViewById(R.id.EditText_ipCentraleRem);
        ipCentraleRem.setFocusable(false);
        label = (TextView) findViewById(R.id.EditText01);

        // Setting the serial runs the watcher, but the stored port set just after overrides the
        // port the watcher picked.
        if (USBCombiManager.getInstance(id_imp) != null) {
            if (!USBCombiManager.getInstance(id_imp).mImpostazioni.snc.isEmpty())
                serialeC.setText(USBCombiManager.getInstance(id_imp).mImpostazioni.snc);
        }
        if (USBCombiManager.getInstance(id_imp) != null) {
            if (!USBCombiManager.getInstance(id_imp).mImpostazioni.portc.isEmpty())
                tcp.setText(USBCombiManager.getInstance(id_imp).mImpostazioni.portc);
        }
        if (USBCombiManager.getInstance(id_imp) != null) {
            if (!USBCombiManager.getInstance(id_imp).mImpostazioni.ddnsc.isEmpty())
                ipCentraleRem.setText(USBCombiManager.getInstance(id_imp).mImpostazioni.ddnsc);
        }

        // The stored label is appended to the layout text; with no label the view is hidden.
        if (USBCombiManager.getInstance(id_imp) != null && !USBCombiManager.getInstance(id_imp).mImpostazioni.labelc.isEmpty()) {
            label.setVisibility(View.VISIBLE);
            String labelS = label.getText().toString();
            labelS+=" " + USBCombiManager.getInstance(id_imp).mImpostazioni.labelc;
            label.setText(labelS);
        }
        else{
            label.setVisibility(View.GONE);
        }
        if (USBCombiManager.getInstance(id_imp) != null) {
            if (!USBCombiManager.getInstance(id_imp).mImpostazioni.uscloud.isEmpty())
                username.setText(USBCombiManager.getInstance(id_imp).mImpostazioni.uscloud);
        }
        if (USBCombiManager.getInstance(id_imp) != null) {
            if (!USBCombiManager.getInstance(id_imp).mImpostazioni.pswcloud.isEmpty())
                password.setText(USBCombiManager.getInstance(id_imp).mImpostazioni.pswcloud);
        }
    }


    AlertDialog dialog;

    /**
     * Bytes read from the network collect here across READ messages until a whole frame is
     * present.
     */
    Queue<Byte> myQ = new LinkedList<Byte>();
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            byte[] commandPacket;
            int i;
            int cks;
            byte b;
            int expectLen;
            int arg2 = message.arg1;
            if (message.what == USBAccessoryWhat) {
                switch (((USBAccessoryManagerMessage) message.obj).type) {
                    // Byte 1 of the connect data selects a failure code; any other value leaves
                    // codOk at 0, so polling goes on.
                    case CONNECTED:
                        i = ((USBAccessoryManagerMessage) message.obj).data[1] & 0xFF;
                        if (i == 0xf9) {
                            codOk = 0x06;
                        } else if (i == 0xf8) {
                            codOk = 0x03;
                        } else if (i == 0xfe) {
                            codOk = 0x07;
                        } else if (i == 0xf4) {
                            codOk = 0x08;
                        }
                        break;
                    case NOT_ALLOWED:
                        codOk = 0x05;
                        break;
                    case NOT_ALLOWED_CENT:
                        codOk = 0x09;
                        break;
                    case NOT_MULTI_USER:
                        codOk = 0x0A;
                        break;
                    // Each READ message drains the network into myQ and handles one frame per loop
                    // pass. It stops when data runs out, a frame is incomplete or fails its
                    // checksum, or a frame has no payload.
                    case READ:
                        if (!netManager.isConnected()) {
                            break;
                        }
                        byte navValue = (byte) 0xFF;
                        while (true) {
                            int bodyLen = netManager.available();
                            // Stops when fewer than 2 bytes are waiting and nothing is queued.
                            if (bodyLen < 2 && myQ.size() == 0) {
                                break;
                            }
                            byte c2[] = new byte[bodyLen];
                            if (bodyLen > 0)
                                netManager.read(c2);
                            for (i = 0; i < c2.length; i++) {
                                myQ.add(c2[i]);
                            }
                            // A frame needs at least a length byte, a type byte and a checksum
                            // byte.
                            if (myQ.size() < 3) {
                                break;
                            }
                            int packetLen = myQ.size();
                            // The first byte is the total frame length: length byte, expectLen - 2
                            // payload bytes, then a checksum that makes the XOR of payload and
                            // checksum zero. Example: 04 1F E6 F9, since 0x1F ^ 0xE6 = 0xF9.
                            expectLen = myQ.remove() & 0xFF;
                            // reply frame: 0xE6 when the checksum matches, 0xF5 otherwise
                            byte[] packet = null;
                            // A length of 2 or less leaves no room for a payload. An 0xF5 reply is
                            // built and cks is forced to 1 so the pass ends.
                            if (expectLen > 2) {
                                cks = 0;
                                byte TD = 0;
                                // Bytes are taken until the queue empties or payload and checksum
                                // have been read; c2 is resized to hold only the payload.
                                for (int i2 = 1; !(myQ.isEmpty()); i2++) {
                                    b = myQ.remove();
                                    cks = (cks & 0xff) ^ (b & 0xff);
                                    if (i2 == 1) {
                                        TD = b;
                                        if (expectLen == 0) {
                                            expectLen = myQ.size() + 3;
                                        }
                                        if (expectLen > 2) {
                                            c2 = new byte[expectLen - 2];
                                            c2[0] = b;
                                        } else {
                                            c2 = new byte[expectLen];
                                        }
                                    } else {
                                        // At the checksum position the reply is chosen, and any
                                        // bytes left in the queue are dropped.
                                        if (i2 == expectLen - 1) {
                                            packet = new byte[4];
                                            if (cks == 0) {
                                                packet[0] = 0x04;
                                                packet[1] = (byte) 0xE6;
                                                packet[2] = TD;
                                                // The reply uses the same framing: length 4 and XOR
                                                // of bytes 1 and 2 as its checksum.
                                                packet[3] = (byte) ((packet[1] & 0xff) ^ (packet[2] & 0xff));
                                                lastTD = TD;
                                            } else {
                                                packet[0] = 0x04;
                                                packet[1] = (byte) 0xF5;
                                                packet[2] = lastTD;
                                                packet[3] = (byte) ((packet[1] & 0xff) ^ (packet[2] & 0xff));
                                                Log.e("CombiPad", "FALLITO: commandPacket[0]: " + c2[0] + " cks=" + cks + " Lunghezza = " + c2.length + " " + packetLen + " " + expectLen + " " + Hex.encodeHex(c2));
                                            }
                                            myQ.clear();
                                        } else {
                                            c2[i2 - 1] = b;
                                        }
                                    }
                                    // Stops after c2.length payload bytes plus the checksum byte.
                                    if (i2 > 0 && c2.length + 1 <= i2) {
                                        break;

                                    }
                                }
                            } else {
                                packet = new byte[4];
                                packet[0] = 0x04;
                                packet[1] = (byte) 0xF5;
                                packet[2] = lastTD;
                                packet[3] = (byte) ((packet[1] & 0xff) ^ (packet[2] & 0xff));
                                Log.e("CombiPad", "FALLITO: commandPacket[0]: " + c2[0] + " cks=" + "1" + " Lunghezza = " + c2.length + " " + packetLen + " " + "0" + " " + Hex.encodeHex(c2));
                                cks = 0x01;
                            }
                            // A nonzero running XOR ends this READ message's work without
                            // dispatching the frame.
                            if (cks != 0) {
                                break; //aspetta altri dati
                            }
                            if (c2.length < 1) {
                                break;
                            }
                            // The payload, type byte first, is dispatched and also stored on the
                            // message object.
                            commandPacket = c2;
                            ((USBAccessoryManagerMessage) message.obj).commandPacket = commandPacket;
                            Log.w("CombiPad", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + ": commandPacket[0]: " + Hex.encodeHex(new byte[]{commandPacket[0]}) + " cks=" + cks + " Lunghezza = " + commandPacket.length + " " + packetLen + " " + expectLen + " " + Hex.encodeHex(commandPacket));

                            byte[] reply = null;
                            try {
                                int sss = commandPacket[0] & 0xFF;
                                switch (sss) {
                                    // For 0x15 the last byte is the navigation value and is
                                    // removed first. Example: with max_code 10, a later 0x00 frame
                                    // gives codOk 1 only if num_cod is 12.
                                    case 0x15:
                                        navValue = commandPacket[commandPacket.length - 1];
                                        commandPacket = ArrayUtils.remove(commandPacket, commandPacket.length - 1);
                                        try {
                                            if ((commandPacket[1] & 0xFF) == 0x15)
                                                attesa4 = true;
                                            if ((commandPacket[1] & 0xFF) == 0x0 && attesa4) {
                                                attesa4 = false;
                                                if (num_cod == max_code + 2) {
                                                    codOk = 0x01;
                                                } else {
                                                    codOk = 0x02;
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e("CombiPad", "errrr");
                                            e.printStackTrace();
                                        }
                                        break;
                                    // The last byte is the navigation value and is removed before
                                    // byte 1 is read as num_cod.
                                    case 0x19:
                                        navValue = commandPacket[commandPacket.length - 1];
                                        commandPacket = ArrayUtils.remove(commandPacket, commandPacket.length - 1);
                                        num_cod = commandPacket[1] & 0xFF;
                                        break;
                                    // Byte 1 sets max_code. A byte 6 other than 1 or 2 sets codOk
                                    // 4, and navValue 2 then marks success only when codOk is not
                                    // 4.
                                    case 0x40:
                                        navValue = 0x02;
                                        max_code = commandPacket[1] & 0xFF;
                                        if (commandPacket.length > 6) {
                                            if ((commandPacket[6] & 0xFF) == 0x02 || (commandPacket[6] & 0xFF) == 0x01) {

                                            } else {
                                                codOk = 0x04;
                                            }
                                        }
                                        navValue = 0x02;
                                        break;

                                    // These types only supply a navigation value in their last
                                    // byte; no reply is sent.
                                    case 0x08:
                                    case 0x09:
                                    case 0x0A:
                                    case 0x0B:
                                    case 0x0D:
                                    case 0x0E:
                                    case 0x0F:
                                    case 0x10:
                                    case 0x11:
                                    case 0x12:
                                    case 0x13:
                                    case 0x14:
                                    case 0x16:
                                    case 0x18:
                                    case 0x1B:
                                    case 0x1C:
                                    case 0x1D:
                                    case 0x1E:
                                        navValue = commandPacket[commandPacket.length - 1];
                                        break;

                                    // Only types not listed above, or a frame too short to index,
                                    // get the 0xE6 or 0xF5 reply.
                                    default:
                                        reply = packet;
                                        break;
                                }
                            } catch (Exception e) {
                                Log.e("CombiPad", "errrr");
                                e.printStackTrace();
                                reply = packet;
                            }
                            final byte[] sendresp = reply;
                            if ((sendresp != null) && (netManager != null)) {
                                // The write runs on its own thread, and handler waits for it with
                                // join before it reads the next frame.
                                Thread writeW = new Thread(new Runnable() {
                                    public void run() {
                                        netManager.write(sendresp);
                                    }
                                });
                                writeW.start();
                                try {
                                    writeW.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // navValue 1 starts a 20 ms timer and 0 starts a 100 ms one,
                            // cancelling any pending timer, so at most one is pending. The initial
                            // 0xFF leaves the timer as it is.
                            if (navValue == (byte) 0x01) {
                                if (reqState != null)
                                    reqState.cancel();
                                reqState = new timerState(20, 20);
                                reqState.start();
                            } else if (navValue == (byte) 0x00) {
                                if (reqState != null)
                                    reqState.cancel();
                                reqState = new timerState(100, 100);
                                reqState.start();
                            } else if (navValue == (byte) 0x02) {
                                if (codOk != 0x04) {
                                    codOk = 0x01; //OK
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Frame layout: length, 0x2A, digit count, the code bytes, a zero, then a checksum. Four
     * digits give a 9-byte frame and any other count gives 11 bytes with six code bytes.
     * codiceCentrale must supply that many bytes, and netManager must be set.
     */
    void InviaComandoMacro(int cifreCodice,String codiceCentrale) {
        Thread verify = new Thread(new Runnable() {
            public void run() {
                byte[] command;
                byte[] keypadValue;
                int lenP = (cifreCodice==4?9:11);
                keypadValue = codiceCentrale.getBytes();
                command = new byte[lenP];
                command[0] = (byte)(lenP);
                command[1] = (byte)0x2A;
                command[2] = (byte) (cifreCodice);
                if (cifreCodice == 4) {
                    command[3] = keypadValue[0];
                    command[4] = keypadValue[1];
                    command[5] = keypadValue[2];
                    command[6] = keypadValue[3];
                    command[7] = 0;
                } else {
                    command[3] = keypadValue[0];
                    command[4] = keypadValue[1];
                    command[5] = keypadValue[2];
                    command[6] = keypadValue[3];
                    command[7] = keypadValue[4];
                    command[8] = keypadValue[5];
                    command[9] = 0;
                }
                // The checksum is the XOR of bytes 1 to length - 2, the same rule handler checks
                // on incoming frames.
                command[command.length - 1] = 0;
                for (int i = 1; i < command.length - 1; i++)
                    command[command.length - 1] ^= command[i];

                if (reqState != null)
                    reqState.cancel();
                netManager.write(command);

            }
        });
        verify.start();
    }
    private void verificaCod() {
        // A fresh manager is bound to handler, so every frame it reports goes through the READ
        // logic above.
        netManager = new NetworkManager(handler, 0);
        netManager.id_impianto = id_imp;
        netManager.handleChange = 0x01;
        netManager.isAdd = true;
        // codOk is reset before the thread starts, so the poll waits for a new result.
        codOk = 0;
        final Context ct = this;
        Thread verify = new Thread(new Runnable() {
            public void run() {
                netManager.enable(handler, ct);
                long time = System.currentTimeMillis();
                // Polls every 10 ms until a result arrives or 40000 ms pass; a timeout leaves
                // codOk at 0.
                while (System.currentTimeMillis()-time<40000 && codOk==0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (reqState != null)
                    reqState.cancel();
                netManager.disable(ct);
                progressDialog2.cancel();
                // On success the plant managers are rebuilt with this plant active and
                // MainActivity replaces this screen.
                if(codOk==1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            RimaniAttivo.delIds();
                            USBCombiManager.initInstance(getBaseContext());
                            USBCombiManager.getInstance(id_imp).isAppForeground = true;
                            RimaniAttivo.reloadIds();
                            USBCombiManager.setActiveImp(id_imp);
                            Intent intent = new Intent(ct, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    // On failure the row salva inserted is deleted, and the dialog text follows
                    // codOk; a value with no matching case leaves the dialog without a message.
                    MyDatabase dbHelper = new MyDatabase(ct);
                    dbHelper.open();
                    dbHelper.deleteImp_Tech(id_imp);
                    dbHelper.close();
                    netManager.saveSubPort(0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ct);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.connFail));
                    if(codOk==0)
                        builder.setMessage(getString(R.string.verifyNetParam));
                    if(codOk==2)
                        builder.setMessage(getString(R.string.tekCodeNotValid));
                    if(codOk==3)
                        builder.setMessage(getString(R.string.centraleNotCOnnect));
                    if(codOk==5)
                        builder.setMessage(getString(R.string.uspswNotValid));
                    if(codOk==6)
                        builder.setMessage(getString(R.string.centraleBusy));
                    if(codOk==7)
                        builder.setMessage(getString(R.string.centraleManut));
                    if (codOk==8)
                        builder.setMessage(getString(R.string.cloudFreeTextScadMain).replace("PREMIUM","PREMIUM SIM"));
                    if(codOk==9)
                        builder.setMessage(getString(R.string.uspswNotValidCent));
                    if(codOk==10)
                        builder.setMessage(getString(R.string.cloudFreeTextUserMulti));
                    if (codOk==4)
                        builder.setMessage(getString(R.string.webModuleNotValid));
                    builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            // For code 2 the user is also sent back, as with the back button.
                            if(codOk==2)
                                onBackPressed();
                        }
                    });
                    // The dialog is built from this thread but created and shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog = builder.create();
                            dialog.show();
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }
                    });
                }
                // Clearing the field makes a later timerState write do nothing.
                netManager = null;
            }
        });
        verify.start();
    }

    public void salva() {
        // The serial must be exactly 11 characters even though the port test also accepts 10. Then
        // the port and both credentials must be non-empty; each failure shows its own dialog.
        if (serialeC.getText().toString().length() == 11) {
            if (tcp.getText().toString().length() > 0) {
                if (username.getText().toString().length() > 0 && password.getText().toString().length() > 0) {

                    ipc = serialeC.getText().toString();
                    String tcps = tcp.getText().toString();
                    String DDNS = ipCentraleRem.getText().toString();
                    String US = username.getText().toString();
                    String PSW = password.getText().toString();
                    MyDatabase dbHelper = new MyDatabase(this);
                    dbHelper.open();
                    // A new plant is inserted with id_imp for both id arguments and fixed
                    // defaults; edit mode only updates the connection fields.
                    if (!edit)
                        dbHelper.insertImpTecn(id_imp, id_imp, "", DDNS, 0, ipc, tcps, "", "", 0, 0, "", 0, 0, "", 1, US, PSW);
                    else
                        dbHelper.updateImpCentrale(id_imp, ipc, tcps, DDNS, US, PSW);
                    dbHelper.close();
                    // Edit mode skips verification. It resets the existing instance's
                    // NetworkManager, clears the plant's notification state, rebuilds the managers
                    // and opens MainActivity.
                    if (edit) {
                        ((NetworkManager) (USBCombiManager.getInstance(id_imp).accessoryManager())).saveSubPort(0);
                        ((NetworkManager) (USBCombiManager.getInstance(id_imp).accessoryManager())).handleChange = 0x01;
                        USBCombiManager.removeBadges(USBCombiManager.getInstance(id_imp).notifyId);
                        USBCombiManager.getInstance(id_imp).removeNotify();
                        USBCombiManager.getInstance(id_imp).notifyId = 0;
                        USBCombiManager.setNotifyId(id_imp, 0);
                        USBCombiManager.initInstance(getBaseContext());
                        USBCombiManager.setActiveImp(id_imp);
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // New mode shows a dialog the user cannot cancel and then verifies;
                        // verificaCod closes it.
                        progressDialog2.setTitle(getString(R.string.connWait));
                        progressDialog2.setMessage(getString(R.string.verifyConn));
                        progressDialog2.setCancelable(false);
                        progressDialog2.show();
                        verificaCod();
                    }
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setCancelable(false);
                    dialog.setTitle(getString(R.string.impSetParam));
                    dialog.setMessage(getString(R.string.uspswNotValid));
                    dialog.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            dialog114.dismiss();
                        }
                    });
                    dialog114 = dialog.create();
                    dialog114.show();
                    dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                }

            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setCancelable(false);
                dialog.setTitle(getString(R.string.impSetParam));
                dialog.setMessage(getString(R.string.insPortCentr));
                dialog.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        dialog114.dismiss();
                    }
                });
                dialog114 = dialog.create();
                dialog114.show();
                dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setTitle(getString(R.string.impSetParam));
            dialog.setMessage(getString(R.string.snNotValid));
            dialog.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    dialog114.dismiss();
                }
            });
            dialog114 = dialog.create();
            dialog114.show();
            dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        }
    }

    /**
     * One-shot countdown whose only work happens in onFinish; ticks are ignored.
     */
    public class timerState extends CountDownTimer {
        public timerState(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            try {
                Thread verify = new Thread(new Runnable() {
                    public void run() {
                        byte[] command;
                        command = new byte[4];
                        command[0] = 0x04;
                        command[1] = 0x1F;
                        command[2] = (byte) 0xE6;
                        // Checksum is 0x1F ^ 0xE6 = 0xF9, so the frame passes the receiver's XOR
                        // rule.
                        command[3] = (byte) (((command[1] & 0xff) ^ (command[2] & 0xff)) & 0xff);
                        // netManager is read once into nm, so verificaCod setting it to null
                        // between the check and the write cannot cause a call on null.
                        NetworkManager nm = netManager;
                        if (nm != null)
                            nm.write(command);
                    }
                });
                verify.start();
            } catch (Exception ec) {
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
