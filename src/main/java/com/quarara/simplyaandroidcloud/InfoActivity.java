/*
 * Shows facts about the active control panel and its cloud subscription, all read from the
 * singleton USBCombiManager instance picked by active_imp. On resume it attaches a Handler to that
 * instance. If the link to the panel is down, it renders the subscription state straight from
 * stored settings. Otherwise it writes a query packet on a background thread and shows a wait
 * dialog until a 0x83 reply reaches the handler or a 10-second timer runs out; both paths then
 * render from the same stored settings. The handler also raises a chime alert, tracks a
 * progressive data download and sends the user to login on a code change.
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
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.RimaniAttivo;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoActivity extends Activity {
    /**
     * Set in onResume from the active instance. The handler checks isConnected on it before
     * touching any READ packet, and the query thread writes through it.
     */
    private DatiManager accessoryManager;
    /**
     * progressDialog uses the dialog_attesa_dati_centrale layout and shows the download driven by
     * 0x07 and 0x50 packets. chimeDialog keeps the chime alert so it can be dismissed once the
     * chime clears.
     */
    Dialog progressDialog,chimeDialog;
    /**
     * Modal wait dialog for the subscription query. Whichever comes first closes it: the 0x83
     * reply in the handler or TimerComandi.onFinish.
     */
    ProgressDialog progressDialog2;
    Button rinnova, sincBtn;
    /**
     * True while no chime alert is open. The handler sets it to false when it opens one, so
     * repeated 0x0E packets show a single dialog, and back to true when AvvisoChime returns to 0.
     */
    boolean chimeBool = true;
    /**
     * Works as a 10-second timeout: total and interval are both 10000 ms and onTick is empty, so
     * the only work happens in onFinish. If no 0x83 reply cancels it first, it closes the wait
     * dialog and renders whatever isPremium value is stored, so the screen is filled even without
     * an answer.
     */
    CountDownTimer TimerComandi = new CountDownTimer(10000, 10000) {
        public void onTick(long millisUntilFinished) { }

        public void onFinish() {
            progressDialog2.dismiss();
            // The & 0xFF mask reads the stored value as 0–255, so a byte of -1 becomes 255. Any
            // nonzero value outside 1 to 3 matches no case and leaves the labels as they were;
            // only 0 shows FREE.
            int tmpIsPremium = USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium & 0xFF;
            if (tmpIsPremium !=0 ){
                switch (tmpIsPremium) {
                    // Case 1 fills the status row plus start and expiry dates. Dates are stored as
                    // seconds since the epoch and are widened to long before the * 1000, which
                    // keeps large values from overflowing int. For example, 86400 becomes
                    // 86,400,000 ms, one day after 1 January 1970, shown in the device's default
                    // time zone. A stored 0 shows N/D.
                    case 1:
                        ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("PREMIUM");
                        findViewById(R.id.row2).setVisibility(View.VISIBLE);
                        findViewById(R.id.row3).setVisibility(View.VISIBLE);
                        findViewById(R.id.row4).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.active));
                        ((TextView) findViewById(R.id.ListaInfo_terRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt == 0 ? "N/D" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt) * 1000)));
                        ((TextView) findViewById(R.id.ListaInfo_quaRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad != 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad) * 1000)) : "N/D");
                        // The expiry warning flag only adds the renew button here; the status row
                        // keeps the active text.
                        if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudWarnScad){
                            rinnova.setVisibility(View.VISIBLE);
                            rinnova.setText(getString(R.string.cloudRenew));
                            ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.active));
                        }
                        break;
                    // Case 2 repeats case 1 under the PREMIUM SIM label. With the warning flag
                    // set, the renew text has PREMIUM replaced by PREMIUM SIM and the status row
                    // switches to the inscad string.
                    case 2:
                        ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("PREMIUM SIM");
                        findViewById(R.id.row2).setVisibility(View.VISIBLE);
                        findViewById(R.id.row3).setVisibility(View.VISIBLE);
                        findViewById(R.id.row4).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.active));
                        ((TextView) findViewById(R.id.ListaInfo_terRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt == 0 ? "N/D" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt) * 1000)));
                        ((TextView) findViewById(R.id.ListaInfo_quaRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad != 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad) * 1000)) : "N/D");
                        if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudWarnScad){
                            rinnova.setVisibility(View.VISIBLE);
                            rinnova.setText(getString(R.string.cloudRenew).replace("PREMIUM", "PREMIUM SIM"));
                            ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.inscad));
                        }
                        break;
                    // Case 3 makes only row2 visible, with a fixed status text, although both date
                    // texts are still written.
                    case 3:
                        ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("PREMIUM SIM");
                        findViewById(R.id.row2).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText("SCADUTO");
                        ((TextView) findViewById(R.id.ListaInfo_terRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt == 0 ? "N/D" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt) * 1000)));
                        ((TextView) findViewById(R.id.ListaInfo_quaRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad != 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad) * 1000)) : "N/D");
                        break;
                }
            } else {
                ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("FREE");
                // A value of 0 means free. The same button, which always opens freeCloudActivity,
                // is labelled to enable premium instead of renew.
                rinnova.setVisibility(View.VISIBLE);
                rinnova.setText(getString(R.string.cloudEnablePremium));
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump sends this Activity's layout inflation through
        // ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void onBackPressed() {
        // Back explicitly opens ConfiguraActivity, then lets super finish this screen.
        Intent intent = new Intent(this, ConfiguraActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Sends the user to the code-entry screen in "login" mode and finishes this one in two cases:
     * the start code is enabled and the last login is too old, or checkCodeBack equals 3, which
     * forces it whatever the time.
     */
    void checkLogin(){
        // 15*60*1000 is 900,000 ms. With lastLogin 1,000,000 and a current time of 1,900,001 the
        // gap is 900,001, which is over the limit, so login is required. A gap of exactly 900,000
        // does not trigger it.
        if((USBCombiManager.enableStartCode && System.currentTimeMillis()-USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 15*60*1000)
                || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
            Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_info);
        // Both dialogs are built once here and reused. onResume, the timer and the handler only
        // show, update or dismiss them.
        progressDialog = new Dialog( this );
        progressDialog.setContentView( R.layout.dialog_attesa_dati_centrale );
        progressDialog.setTitle( getString( R.string.update));
        progressDialog2 = new ProgressDialog( this );
        rinnova = (Button) findViewById(R.id.button5);
        sincBtn = (Button) findViewById(R.id.Sinc_Button);
        // Renew and enable-premium share this button. The target receives this class's full name
        // under classeRit, and this screen finishes straight away.
        rinnova.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(InfoActivity.this, freeCloudActivity.class);
                intent.putExtra("classeRit", "com.quarara.simplyaandroidcloud.InfoActivity");
                startActivity(intent);
                finish();
            }
        });
        // Resets the link to the active panel and restarts from MainActivity. The order of steps
        // below matters because the instance is re-created in the middle.
        sincBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The index is captured first so that setActiveImp can restore it after
                // initInstance.
                int UCIx = USBCombiManager.active_imp;
                // lastLogin is saved here and written back at the end. The 15-minute window in
                // checkLogin therefore keeps its earlier start across the reset.
                long tempTime = USBCombiManager.getInstance(UCIx).mImpostazioni.lastLogin;
                // SalvaCHK(0xFF) and delIds run on the old instance before its accessory is
                // disabled. reloadIds runs only after initInstance.
                USBCombiManager.getInstance(UCIx).mImpostazioni.SalvaCHK( 0xFF);
                RimaniAttivo.delIds();

                // disable is called through the instance fetched before initInstance. The
                // foreground flag, the restored index and lastLogin are then set through
                // getInstance after it.
                USBCombiManager.getInstance(UCIx).accessoryManager().disable( v.getContext() );
                USBCombiManager.initInstance( getBaseContext() );
                USBCombiManager.getInstance(UCIx).isAppForeground = true;
                RimaniAttivo.reloadIds();
                USBCombiManager.setActiveImp(UCIx);
                USBCombiManager.getInstance(UCIx).mImpostazioni.lastLogin = tempTime;
                Intent intent = new Intent(v.getContext(), MainActivity.class );
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A value of -1 means no panel is selected. The screen jumps to panel selection with
        // changeImp false and returns, because everything below indexes the instance by
        // active_imp.
        if(USBCombiManager.active_imp == -1 ){
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(InfoActivity.this, selezionaImpiantoActivity.class));
            finish();
            return;
        }
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        // Attaching happens before the query is sent so the 0x83 reply can reach handler. onPause
        // detaches it.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
        // checkLogin may finish this Activity, yet the rest of onResume still runs, so the query
        // and wait dialog below can start anyway. onDestroy cancels them.
        checkLogin();
        String tmp = getString(R.string.simND);
        String scad = getString(R.string.simND);
        // Offline path, taken when the accessory link or connectedCent on the NetworkManager is
        // down. The stored isPremium is shown at once and no query is sent.
        if(!accessoryManager.isConnected() || !((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
            // Renders like TimerComandi.onFinish with two differences: 0 is an explicit case, and
            // case 3 also shows rows 3 and 4 with the scad string. Values above 3 change nothing.
            switch ((int) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium & 0xFF) {
                case 1:
                    ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("PREMIUM");
                    findViewById(R.id.row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.row3).setVisibility(View.VISIBLE);
                    findViewById(R.id.row4).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.active));
                    ((TextView) findViewById(R.id.ListaInfo_terRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt == 0 ? "N/D" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt) * 1000)));
                    ((TextView) findViewById(R.id.ListaInfo_quaRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad != 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad) * 1000)) : "N/D");
                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudWarnScad){
                        rinnova.setVisibility(View.VISIBLE);
                        rinnova.setText(getString(R.string.cloudRenew));
                        ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.inscad));
                    }
                    break;
                case 2:
                    ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("PREMIUM SIM");
                    findViewById(R.id.row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.row3).setVisibility(View.VISIBLE);
                    findViewById(R.id.row4).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.active));
                    ((TextView) findViewById(R.id.ListaInfo_terRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt == 0 ? "N/D" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt) * 1000)));
                    ((TextView) findViewById(R.id.ListaInfo_quaRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad != 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad) * 1000)) : "N/D");
                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudWarnScad){
                        rinnova.setVisibility(View.VISIBLE);
                        rinnova.setText(getString(R.string.cloudRenew).replace("PREMIUM", "PREMIUM SIM"));
                        ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.inscad));
                    }
                    break;
                case 3:
                    ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("PREMIUM SIM");
                    findViewById(R.id.row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.row3).setVisibility(View.VISIBLE);
                    findViewById(R.id.row4).setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.scad));
                    ((TextView) findViewById(R.id.ListaInfo_terRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt == 0 ? "N/D" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt) * 1000)));
                    ((TextView) findViewById(R.id.ListaInfo_quaRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad != 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad) * 1000)) : "N/D");
                    break;
                case 0:
                    ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("FREE");
                    rinnova.setVisibility(View.VISIBLE);
                    rinnova.setText(getString(R.string.cloudEnablePremium));
                    break;
            }
        }else{

            // Online path. The packet is written from a new thread, so the write does not run on
            // the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    // The last byte starts at 0 and becomes the XOR of the bytes at indices 1 and
                    // 2. The first byte is not included in it.
                    final byte ID[] = {0x04, -0x7D, -0x1A, 0x00};
                    for (int i = 1; i < ID.length - 1; i++)
                        ID[ID.length - 1] ^= ID[i];
                    // Any pending reqState is cancelled before this packet is written.
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                    accessoryManager.write(ID);
                }
            }).start();
            //Attesa
            TimerComandi.start();
            progressDialog2.setTitle(getString(R.string.PleaseWait2));
            // The dialog cannot be cancelled, so it stays until the 0x83 reply or the 10-second
            // timeout closes it.
            progressDialog2.setCancelable(false);
            progressDialog2.setMessage("Caricamento dati in corso...");
            progressDialog2.show();
        }

        // Maps panel type codes 1–8, 32 and 48 to fixed model names; any other code keeps the
        // simND text. For types 6, 4, 3 and 2, the dots are stripped from VerHW and the digits
        // parsed. "2.5" gives 25, which lies in 20–29, so " LTE" is added; "1.9" gives 19 and
        // "3.0" gives 30, and neither gets the suffix. If VerHW keeps non-digits after the dots
        // are removed, parseInt throws NumberFormatException.
        if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 8)
            tmp = "Midya";
        else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 7)
            tmp = "Wilma";
        else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 5)
            tmp = "Eva 8/24";
        else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 6)
            tmp = "Elisa 8" + (Integer.parseInt(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerHW.replace(".", ""))<20 ||
                    Integer.parseInt(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerHW.replace(".", ""))>=30 ? "" : " LTE");
        else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 4)
            tmp = "Elisa 24" + (Integer.parseInt(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerHW.replace(".", ""))<20 ||
                    Integer.parseInt(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerHW.replace(".", ""))>=30 ? "" : " LTE");
        else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 3)
            tmp = "Amica 64" + (Integer.parseInt(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerHW.replace(".", ""))<20 ||
                    Integer.parseInt(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerHW.replace(".", ""))>=30 ? "" : " LTE");
        else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 2)
            tmp = "Amica 128" + (Integer.parseInt(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerHW.replace(".", ""))<20 ||
                    Integer.parseInt(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerHW.replace(".", ""))>=30 ? "" : " LTE");
        else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 1)
            tmp = "Amica 324";
        else if((USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale & 0xff) == 48)
            tmp= "Multivox LTE";
        else if((USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale & 0xff) == 32)
            tmp= "Wilma Micro Plus";


        // GSM is set first and PSTN overrides it; when both are present the text becomes GSM/PSTN.
        // When neither is present, the simND text held in scad remains.
        String tmpVer = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GsmPresente() ? "GSM" : scad;
        tmpVer = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.PstnPresente() ? "PSTN" : tmpVer;
        tmpVer = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GsmPresente() && USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.PstnPresente() ? "GSM/PSTN" : tmpVer;

        ((TextView) findViewById(R.id.ListaInfo_titoloC)).setText(tmp);
        ((TextView) findViewById(R.id.ListaInfo_primaRigaC)).setText("ver. "+ tmpVer);
        ((TextView) findViewById(R.id.ListaInfo_secondaRigaC2)).setText("firmware ver. "+USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerFirmware);
        ((TextView) findViewById(R.id.ListaInfo_secondaRigaC)).setText("S/N: "+USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.snc);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the attach in onResume. It is skipped when active_imp is -1, the case where
        // onResume returned before attaching.
        if(USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }

    @Override
    protected void onDestroy() {
        // The wait for the subscription query may still run when the screen closes (checkLogin
        // finishes it right after the query is sent): its timer and dialog go with it.
        TimerComandi.cancel();
        progressDialog2.dismiss();
        super.onDestroy();
    }

    /**
     * Receives messages from the instance attached in onResume. Only what == 0 is handled, with
     * obj a USBAccessoryManagerMessage whose type selects READ or code_change.
     */
    private android.os.Handler handler = new android.os.Handler() {
        public void handleMessage( Message msg )
        {
            int mIx = msg.arg1;
            if(msg.what == 0) {
                switch (((USBAccessoryManagerMessage) msg.obj).type) {
                    case READ: {
                        // READ packets are dropped while the accessory is disconnected. Otherwise
                        // the first byte, read as 0–255, selects the packet kind.
                        if (!accessoryManager.isConnected())
                            break;
                        byte[] commandPacket = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
                        switch (commandPacket[0] & 0xFF) {
                            case 0x83://IsPremium
                                // The rendering reads isPremium from stored settings, not from
                                // commandPacket. Cancelling the timer keeps onFinish from
                                // rendering a second time.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog2.dismiss();
                                        TimerComandi.cancel();
                                        int tmpIsPremium = USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium & 0xFF;
                                        if (tmpIsPremium !=0 ){
                                            switch (tmpIsPremium) {
                                                case 1:
                                                    ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("PREMIUM");
                                                    findViewById(R.id.row2).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.row3).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.row4).setVisibility(View.VISIBLE);
                                                    ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.active));
                                                    ((TextView) findViewById(R.id.ListaInfo_terRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt == 0 ? "N/D" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt) * 1000)));
                                                    ((TextView) findViewById(R.id.ListaInfo_quaRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad != 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad) * 1000)) : "N/D");
                                                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudWarnScad){
                                                        rinnova.setVisibility(View.VISIBLE);
                                                        rinnova.setText(getString(R.string.cloudRenew));
                                                        ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.inscad));
                                                    }
                                                    break;
                                                case 2:
                                                    ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("PREMIUM SIM");
                                                    findViewById(R.id.row2).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.row3).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.row4).setVisibility(View.VISIBLE);
                                                    ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.active));
                                                    ((TextView) findViewById(R.id.ListaInfo_terRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt == 0 ? "N/D" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt) * 1000)));
                                                    ((TextView) findViewById(R.id.ListaInfo_quaRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad != 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad) * 1000)) : "N/D");
                                                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudWarnScad){
                                                        rinnova.setVisibility(View.VISIBLE);
                                                        rinnova.setText(getString(R.string.cloudRenew).replace("PREMIUM", "PREMIUM SIM"));
                                                        ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.inscad));
                                                    }
                                                    break;
                                                case 3:
                                                    ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("PREMIUM SIM");
                                                    findViewById(R.id.row2).setVisibility(View.VISIBLE);

                                                    ((TextView) findViewById(R.id.ListaInfo_secRigaCl)).setText(getString(R.string.scad));
                                                    ((TextView) findViewById(R.id.ListaInfo_terRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt == 0 ? "N/D" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataAtt) * 1000)));
                                                    ((TextView) findViewById(R.id.ListaInfo_quaRigaCl)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad != 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(((long) USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudDataScad) * 1000)) : "N/D");
                                                    break;
                                            }
                                        } else {
                                            ((TextView) findViewById(R.id.ListaInfo_primaRigaCl)).setText("FREE");
                                            rinnova.setVisibility(View.VISIBLE);
                                            rinnova.setText(getString(R.string.cloudEnablePremium));
                                        }
                                    }
                                });

                                break;

                            case 0x0E:{
                                // A chime is active while AvvisoChime is above 0. Its zone label
                                // is then built for the alert.
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                    int zChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                    // ZonaChime is 1-based. A value of 0 gives zone number 0 and
                                    // no label, and a value of n reads index n-1 of datiZone and
                                    // LabelZone. For example, ZonaChime 3 with a blank label and
                                    // ZoneSW 5 gives the lblZona text followed by " 5".
                                    int tZone = zChime > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zChime -1].ZoneSW : 0;
                                    String Tzone2 = zChime > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zChime - 1].length() > 0 ?
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zChime - 1].trim() : "";
                                    Tzone2 = Tzone2.length() == 0 ? getString(R.string.lblZona) + " " + Integer.toString(tZone) : Tzone2;

                                    // Only the first 0x0E packet of an active chime opens the
                                    // alert. Later packets find chimeBool false and leave it as
                                    // is.
                                    if (chimeBool) {
                                        chimeBool = false;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
                                        builder.setTitle(getString(R.string.ChimeF));
                                        builder.setMessage(getString(R.string.Allarme) + " " + Tzone2 + "!");
                                        builder.setCancelable(true);
                                        chimeDialog = builder.create();
                                        chimeDialog.show();
                                    }
                                } else {
                                    // When the chime clears, the open alert is dismissed and the
                                    // flag is reset, so the next chime can show a new one.
                                    if(!chimeBool){
                                        chimeBool = true;
                                        chimeDialog.dismiss();
                                    }
                                }
                            }
                            break;
                            // These two packet kinds are accepted and nothing is done with them.
                            case 0x09:
                            case 0x08:
                                break;

                            case 0x50:
                                // Packet 0x50 is passed with progressDialog to ActivityEx, which
                                // updates the download dialog from it.
                                ActivityEx.DialogAttesaReadDatiCentr(InfoActivity.this, commandPacket, progressDialog);
                                break;
                            case 0x07://num dati progressivo
                                // A nonzero byte 1 means data is still coming; byte 2 counts the
                                // items read and byte 3 the total. For example, [0x07, 5, 3, 10]
                                // sets the bar to max 10 and progress 3, shows "3" and "/10", and
                                // passes 5 as append to ActivityEx. A byte 1 of 0 ends the
                                // download: the dialog closes, MainActivity starts and this screen
                                // finishes.
                                int tmpLen = commandPacket[1] & 0xFF;
                                if (tmpLen > 0) {
                                    int append = commandPacket[1] & 0xFF;
                                    int appReaded = commandPacket[2] & 0xFF;
                                    int appToRead = commandPacket[3] & 0xFF;
                                    progressDialog.setTitle(getString(R.string.update));

                                    ((ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar)).setMax(appToRead);
                                    ((ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar)).setProgress(appReaded);
                                    ActivityEx.DialogAttesaDatiCentr(InfoActivity.this, progressDialog, append);
                                    ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(appReaded));
                                    ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText("/" + Integer.toString(appToRead));
                                    progressDialog.show();
                                } else {
                                    progressDialog.dismiss();
                                    Context context = getApplicationContext();
                                    Intent intent = new Intent(context, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                        }
                    }
                    break;
                    // A code change sends the user to the code-entry screen in login mode with the
                    // codeChangeLogin description, then finishes this screen.
                    case code_change:

                        Intent intent = new Intent(InfoActivity.this, InserimentoCodiceInsDisActivity.class);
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
}
