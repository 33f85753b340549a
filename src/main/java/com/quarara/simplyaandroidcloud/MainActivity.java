/*
 * Drives the home screen of a security-panel client for the active system
 * (USBCombiManager.active_imp): it shows the connection, arming, open-zone, anomaly and alarm
 * banners, a menu grid, and quick-access rows for commands, scenarios and stay/away. onResume
 * binds accessoryManager, reads the quick items from MyDatabase, attaches the Handler and may
 * start the manager's own resume on a worker thread; onPause detaches the handler and cancels
 * pending timers. Incoming USBAccessoryManagerMessage objects drive the live updates through
 * handleMessage on the UI thread. Commands and scenarios are written on short-lived threads. A
 * 30-second TimerComandi, together with the static flags attesa1, attesa10 and posizione, tracks
 * each request until a type 21 or 245 reply packet, or the timer, ends it.
 */
package com.quarara.simplyaandroidcloud;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarara.simplyaandroidcloud.Service.LinphoneService;
import com.quarara.simplyaandroidcloud.adapter.ImageMainAdapter;
import com.quarara.simplyaandroidcloud.adapter.ListaComandiRapidiAdapter;
import com.quarara.simplyaandroidcloud.adapter.ListaScenariRapidiAdapter;
import com.quarara.simplyaandroidcloud.adapter.ListaStayAwayAdapter;
import com.quarara.simplyaandroidcloud.item.ItemComandi;
import com.quarara.simplyaandroidcloud.item.ItemComandoLuce;
import com.quarara.simplyaandroidcloud.item.ItemLuci;
import com.quarara.simplyaandroidcloud.item.ItemScenari;
import com.quarara.simplyaandroidcloud.item.ItemStatoImpianto;
import com.quarara.simplyaandroidcloud.item.ItemStatoZone;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends Activity
{
    /**
     * Connection for the active system, taken from USBCombiManager in onResume. The click
     * listeners and the READ branch of the handler call isConnected() on it, so they rely on
     * onResume having set it first.
     */
    private DatiManager accessoryManager;

    /**
     * Views found in onCreate. statoLL, zoneAperteLL, anomLL, allarmeLL and connLL are the status
     * banners that the handler shows and hides. comRapLl holds the quick-access rows in portrait
     * and comRapLiLan holds them in landscape. sceRapLvPort, comRapLvPort and stayawayRapLvPort
     * are the individual portrait rows.
     */
    LinearLayout rootMain, grigliaMain, comRapLl, comRapLiLan, sceRapLvPort, comRapLvPort, stayawayRapLvPort, statoLL, zoneAperteLL, anomLL, allarmeLL , connLL;
    GridView gridView;
    ImageView iconaImpianto, iconaZone, iconaAnom;
    TextView statoImpianto, anomalieTv, zoneAperteTv, amicaConn, allarmBlock;
    /**
     * Shared blinking fade, built at the end of onCreate. Banners start it when they show a
     * warning and clear it when they hide or turn green.
     */
    Animation anim ;
    /**
     * Read only in the refresh guards of packet types 8 and 14, where the guard fails only when
     * this is true and listaStatoImp is empty.
     */
    boolean statoCentrale;

    /**
     * Filled by upgradeStatoImpianto with the armed areas. It is null until that method first
     * runs, so in the handler every guard that calls isEmpty() on it comes after an
     * upgradeStatoImpianto call.
     */
    List listaStatoImp;  //lista stati impianti
    /**
     * Scenario index and label of the stay and away shortcuts, read in onResume from getImpTecn:
     * columns 9 and 7 for stay, columns 12 and 10 for away. An empty label leaves that shortcut
     * out of the row.
     */
    int indiceStay, indiceAway;
    String titoloStay, titoloAway;
    /**
     * Both flags are set true at every onResume. The first of onResume, a READY message or a type
     * 14 packet to find both connections up and a user code loads the quick commands (or
     * scenarios) from the database and clears the flag, so each resume reads them once.
     */
    boolean scenariRapidiBool, comandiRapidiBool;
    /**
     * chimeBool is true while no chime dialog is open. The type 14 handler shows one dialog and
     * sets it false, then sets it back to true and dismisses the dialog when AvvisoChime drops to
     * 0.
     */
    boolean chimeBool = true,
            datiCompleti=false;
    Dialog chimeDialog;
    /**
     * Spinner shown while a confirmed scenario or stay/away waits for its reply. It is dismissed
     * by the type 21 completion, by the 245 failure, or by TimerComandi.onFinish when isSce is
     * true. It is also passed to the landscape scenario and stay/away adapters.
     */
    private ProgressDialog progressDialog2;
    List listaAnomalie; //Lista Anomalie
    List listaZoneAperte; //Lista Zone Aperte
    /**
     * Last confirmation dialog built by the stay/away and scenario rows, kept in a field so its
     * buttons can be resized after show().
     */
    AlertDialog dialog;
    /**
     * Full command/light and scenario lists built by funzioniUtili when the quick entries load.
     * Being public static, the last lists built outlive this instance. Quick entries are new
     * objects copied from matching items, not the same objects.
     */
    public static List listaComandi, listaScenari;
    /**
     * listacomRap and listaSceRap hold the quick entries shown on screen; each onResume replaces
     * them with empty lists. State and title changes carried by reply packets are made on the
     * items of listacomRap.
     */
    List listacomRap, listaSceRap, listaTemperatura;
    ListView comRapLv, scenariRapLv, stayawayRapLv;
    /**
     * Data-download dialog. Type 7 packets fill its progress bar and counters, and type 80 packets
     * pass it to ActivityEx.
     */
    Dialog progressDialog;
    /**
     * contatore2 and contatore3 pace how often type 14 packets refresh the anomaly and open-zone
     * text. onResume sets all three counters to 30, which is the value at which the text is
     * redrawn.
     */
    int numPacchetto, contatore, contatore2, contatore3;
    /**
     * attesa1 marks a quick command waiting for its reply, and attesa10 marks a waiting scenario.
     * They are static, so they outlive a recreated activity; onPause clears both.
     */
    public static boolean attesa1, attesa10;
    /**
     * Index of the quick command waiting for its reply, or -1 when none is pending. While a
     * command timer runs, ComandUpdateStatus and ComandUpdateCommStatus skip the item with this
     * index, so periodic state packets do not overwrite it.
     */
    public static int posizione=-1;
    /**
     * Title shown in the scenario spinner and in the result toast. It is reset to "" once the
     * reply or the timeout has been handled.
     */
    public static String scenarioInEsecuzione;
    /**
     * Shared by showDialogErr, showDialogCit and showDialogCam. While one of these dialogs is on
     * screen, the others return without building a new one.
     */
    AlertDialog dialogErr = null;
    /**
     * 1-based command number taken from a type 21 packet whose packet[1] is 5. It is set back to 0
     * when the wait ends.
     */
    int attesaComando;
    /**
     * Title of the pending quick command. The reply, a 245 failure or the timer restores it on the
     * row when the wait ends.
     */
    public static String titoloAttesaComando;
    /**
     * 30-second wait timer for commands and scenarios sent from this screen. Its commandRun flag
     * is what the tap guards test to refuse a second request.
     */
    public static TimerComandi timersendcomm;
    /**
     * Seconds left in the exit-delay countdown, written on every tick. It is static, so a new
     * instance can restart the countdown from where it stood.
     */
    public static int remain;
    /**
     * Running exit-delay countdown, or null when none runs. The type 14 handler creates one only
     * when this is null, and sets it back to null when the delay ends.
     */
    private timerRitardoClass timerRitardo=null;
    /**
     * Full-screen, non-cancelable dialog shown while type 14 packets report
     * getProgrammazioneLocale() as true.
     */
    private Dialog progLocDialog;

    /**
     * Checks both storage permissions and, when either is missing, requests both together with
     * request code 123. The user's answer arrives later through the system permission callback.
     */
    private boolean checkReadWriteStorageAllowed() {

        int readPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(readPermission == PackageManager.PERMISSION_GRANTED &&
                writePermission == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {

            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 123);

            return true;
        }
    }


    //mostra dialog error
    void showDialogErr(int tipo) {
        // The shared dialogErr makes this a no-op while any of the three notice dialogs is
        // showing, so notices never stack.
        if (dialogErr==null || !dialogErr.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            // Any tipo other than 1 is treated as a failed connection, and its OK button also
            // finishes the activity. tipo 1 is the wait-for-data notice, whose OK only closes the
            // dialog.
            if (tipo!=1) {
                builder.setTitle(getString(R.string.connFail));
                builder.setMessage(getString(R.string.webModuleNotValid));
                builder.setPositiveButton(getString(R.string.okButtonText),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,  int id) {
                                // Dismisses through the field, which by the time the button is
                                // pressed holds the dialog created below.
                                dialogErr.dismiss();
                                finish();
                            }
                        });
            } else  {
                builder.setTitle("");
                builder.setMessage(getString(R.string.waitDownDat));
                builder.setPositiveButton(getString(R.string.okButtonText),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,  int id) {
                                dialogErr.dismiss();
                            }
                        });
            }
            dialogErr = builder.create();
            dialogErr.show();
            // AlertDialog.getButton returns the button only once the dialog has been shown, so the
            // size change has to follow show().
            dialogErr.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
        }
    }

    /**
     * Notice opened from grid entry 9 when the SIP account or the stored address is missing. It
     * shares dialogErr, so it is skipped while another notice is showing.
     */
    void showDialogCit() {
        if (dialogErr==null || !dialogErr.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.SipCloudAlertTitle));
            builder.setMessage(getString(R.string.SipCloudAlertMessage));
            builder.setPositiveButton(getString(R.string.okButtonText),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,  int id) {
                            dialogErr.dismiss();
                        }
                    });
            dialogErr = builder.create();
            dialogErr.show();
            dialogErr.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
        }
    }

    //mostra dialog modulo video non impostato
    void showDialogCam(final boolean chiamata) {
        // chiamata only picks the title: true for the live-video entry (grid entry 6), false for
        // entries 7, 8 and 10. The message text is the same for both.
        if (dialogErr==null || !dialogErr.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            if (chiamata) builder.setTitle(getString(R.string.notAccessCam));
            else builder.setTitle(getString(R.string.notAccessVAll));
            builder.setMessage(getString(R.string.moduloVideoNotSet));
            builder.setPositiveButton(getString(R.string.okButtonText),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,  int id) {
                            dialogErr.dismiss();
                        }
                    });
            dialogErr = builder.create();
            dialogErr.show();
            dialogErr.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
        }
    }


    //apre la schermata della versione free
    void showDialogFree(int tipo) {
        // Opens freeCloudActivity with this class as classeRit and tipo as type, then finishes.
        // The handler passes 0 for its expiry prompts, the grid passes 1 for premium-only entries,
        // and NOT_MULTI_IMP passes 3.
        Intent intent = new Intent(getApplicationContext(), freeCloudActivity.class);
        intent.putExtra("classeRit","com.quarara.simplyaandroidcloud.MainActivity");
        intent.putExtra("type",tipo);
        startActivity(intent);
        finish();
    }


    void checkLogin(){
        // Goes to code entry when start codes are enabled and more than 15*1000*60 = 900000 ms
        // have passed since lastLogin, or when checkCodeBack is 3. For example, a lastLogin 16
        // minutes old gives 960000 > 900000. The activity finishes after starting the login
        // screen.
        if ((USBCombiManager.enableStartCode && System.currentTimeMillis()-USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin>15*1000*60)
                || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==3){
            Intent intent = new Intent(getApplicationContext(), InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo",getString(R.string.insCode));
            intent.putExtra("tipo","login");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so views inflated by this activity pass through
        // the library's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Builds only the dialogs and the listeners. The active system, accessoryManager and the
        // handler are bound in onResume, and every listener reads the accessoryManager that
        // onResume set.
        super.onCreate(savedInstanceState);
        /*Inizializzazioni*/
        setContentView(R.layout.activity_main);
        //  Dialog progress bar
        progressDialog = new Dialog(MainActivity.this);
        // This layout holds the progress bar and the two counter texts that type 7 packets fill.
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));

        // Full-screen and non-cancelable, so the user cannot dismiss it while local programming is
        // reported.
        progLocDialog = new Dialog(MainActivity.this,R.style.FullscreenTheme);
        progLocDialog.setCancelable(false);
        progLocDialog.setContentView(R.layout.dialog_attesa);

        // A blank dialog, so chimeDialog is non-null before the first chime; type 14 packets
        // replace it with an AlertDialog.
        chimeDialog=new Dialog(this);

        progressDialog2 = new ProgressDialog(MainActivity.this);
        /*Riferimenti*/
        statoImpianto = (TextView)findViewById(R.id.TextView_stato_impianto_main);
        iconaImpianto = (ImageView)findViewById(R.id.Imageview_stato_impianto_main);
        connLL=(LinearLayout) findViewById(R.id.ListaMain_stato_connessioneLL);
        amicaConn = (TextView)findViewById(R.id.connessione_main);
        allarmeLL=(LinearLayout)findViewById(R.id.ListaMain_allarmeLL);
        allarmBlock=(TextView)findViewById(R.id.allarme);
        // Opens the code screen matching the banner's current text. The three tests compare
        // against the strings that the type 14 handler and the countdown write into allarmBlock.
        allarmeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens unless both the link and the panel side (connectedCent on the
                // NetworkManager returned by accessoryManager()) are connected.
                if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                    // The live-alarm banner, in either its plain or its bloccoAllLiveAvv form,
                    // leads to the alarm code screen with tipo allarme.
                    if (allarmBlock.getText().equals(getString(R.string.bloccoAllLive)) || allarmBlock.getText().equals(getString(R.string.bloccoAllLiveAvv))) {
                        Intent intent = new Intent(getApplicationContext(), InserimentoCodiceAllarmiActivity.class);
                        intent.putExtra("titolo", getString(R.string.AllarmeRun));
                        intent.putExtra("descrizione", getString(R.string.AllarmeCode));
                        intent.putExtra("tipo", "allarme");
                        startActivity(intent);
                        finish();
                    }
                    // The entry-delay banner uses the same screen and tipo, but with the
                    // AllarmeCodeRit description.
                    if (allarmBlock.getText().equals(getString(R.string.bloccoPreAllLive))) {
                        Intent intent = new Intent(getApplicationContext(), InserimentoCodiceAllarmiActivity.class);
                        intent.putExtra("titolo", getString(R.string.preAllarme));
                        intent.putExtra("descrizione", getString(R.string.AllarmeCodeRit));
                        intent.putExtra("tipo", "allarme");
                        startActivity(intent);
                        finish();
                    }
                    // The exit-delay banner has a countdown appended after the uppercased
                    // postAllarme text: for example that text, then ": 25 ", then the sec label.
                    // It is therefore matched with contains rather than equals, and this path
                    // passes tipo ritardo.
                    if (allarmBlock.getText().toString().contains(getString(R.string.postAllarme).toUpperCase())) {
                        Intent intent = new Intent(getApplicationContext(), InserimentoCodiceAllarmiActivity.class);
                        intent.putExtra("titolo", getString(R.string.postAllarme));
                        intent.putExtra("descrizione", getString(R.string.AllarmeCodeRit));
                        intent.putExtra("tipo", "ritardo");
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });

        LinearLayout changeImp=(LinearLayout) findViewById(R.id.btn_imp_change);
        changeImp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set true before opening the selector. onResume sets it false when it redirects
                // there because no system is active.
                selezionaImpiantoActivity.changeImp =true;
                Intent intent = new Intent(view.getContext(), selezionaImpiantoActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // The switch button stays hidden unless more than one system id is stored.
        if (USBCombiManager.getIds().length>1){
            changeImp.setVisibility(View.VISIBLE);
        }
        iconaZone = (ImageView)findViewById(R.id.Imageview_zoneAperte_main);
        iconaAnom = (ImageView)findViewById(R.id.Imageview_anomalie_main);
        gridView = (GridView)findViewById(R.id.GridView_Main);
        // Grid taps go to mainBtn, which matches the tapped tile's text against menuMain.
        gridView.setOnItemClickListener(mainBtn);
        anomalieTv = (TextView)findViewById(R.id.ListaMain_anomalie);
        zoneAperteTv = (TextView)findViewById(R.id.ListaMain_zoneAperte);
        comRapLiLan = (LinearLayout)findViewById(R.id.LinearLayout_accessi_rapidi);
        comRapLl = (LinearLayout)findViewById(R.id.LinearLayout_comandi_rapidi);
        comRapLv = (ListView)findViewById(R.id.ListView_ComandiRapidi);
        stayawayRapLv = (ListView)findViewById(R.id.ListView_StayAway);
        scenariRapLv = (ListView)findViewById(R.id.ListView_ScenariRapidi);
        sceRapLvPort = (LinearLayout)findViewById(R.id.LinearLayout_ScenariRapidi);
        comRapLvPort = (LinearLayout)findViewById(R.id.LinearLayout_ComandiRapidi);
        stayawayRapLvPort = (LinearLayout)findViewById(R.id.LinearLayout_StayAway);
        rootMain = (LinearLayout)findViewById(R.id.LinearLayout_root_main);
        grigliaMain = (LinearLayout)findViewById(R.id.LinearLayout_griglia_main);
        statoLL = (LinearLayout)findViewById(R.id.ListaMain_stato_impiantoLL);
        statoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The areas screen opens only when both connections are up, the first periodic
                // status has arrived (isPeriodicArrived) and a user code is known.
                if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
                    if( !USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived ){
                        showDialogErr(1);
                        return;
                    }
                    // A NumeroCodice still at -1 blocks the screen; a centered
                    // commNotExecWaitLogin toast is shown instead.
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice==-1){
                        Toast myMessage = Toast.makeText(v.getContext(), v.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        myMessage.setGravity(Gravity.CENTER, 0, 0);
                        myMessage.show();
                    }else{
                        Intent intent = new Intent(v.getContext(), StatoAreeActivity.class);
                        // classeRit carries this class name to the opened screen, as it does for
                        // the other detail screens.
                        intent.putExtra("classeRit","com.quarara.simplyaandroidcloud.MainActivity");
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        zoneAperteLL = (LinearLayout)findViewById(R.id.ListaMain_zoneAperteLL);
        zoneAperteLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same three gates as the areas row, leading to StatoZoneActivity.
                if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
                    if( !USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived ){
                        showDialogErr(1);
                        return;
                    }
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice==-1) {
                        Toast myMessage = Toast.makeText(v.getContext(), v.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        myMessage.setGravity(Gravity.CENTER, 0, 0);
                        myMessage.show();
                    }else {
                        Intent intent = new Intent(v.getContext(), StatoZoneActivity.class);
                        intent.putExtra("classeRit", "com.quarara.simplyaandroidcloud.MainActivity");
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        anomLL = (LinearLayout)findViewById(R.id.ListaMain_anomalieLL);
        anomLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anomalies screen needs only the connections and the first periodic status,
                // not a user code.
                if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
                    if( !USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived ){
                        showDialogErr(1);
                        return;
                    }
                    Intent intent = new Intent(v.getContext(), VisAnomalieActivity.class);
                    intent.putExtra("classeRit","com.quarara.simplyaandroidcloud.MainActivity");
                    startActivity(intent);
                    finish();
                }
            }
        });

        //inizializzazione animazione
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
    }

    /*funzione per Invio Comando Comprensiva di Start Timer*/
    void InviaComandoComandi(final byte CodUtente, final byte NumComando,final byte valore){

        // Sends one command on a worker thread and starts the 30-second reply timer right away.
        // The UI thread does not wait, so the timer and commandRun are set whether or not the
        // frame has been written yet.
        Thread sendCommandComandir=new Thread(new Runnable() {
            @Override
            public void run() {
                // If a state request exists, loops in 2 ms sleeps until its sendth thread
                // reference is gone, then cancels the request. writeComando therefore runs only
                // after that send has ended.
                if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null) {
                    while (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.sendth != null) {
                        try {
                            Log.e("CombiPadInvio", "datiwaitcmd");
                            Thread.sleep(2);
                        }catch (InterruptedException ex){
                            ex.printStackTrace();
                        }
                    }
                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                }
                // CodUtente is the entered user code, NumComando the 1-based command number, and
                // valore the target state chosen by setViewComRap.
                accessoryManager.writeComando(CodUtente,NumComando,valore);
            }
        });
        sendCommandComandir.start();
        // The interval equals the duration, so only onFinish matters, 30 s later. With isSce false
        // it rebuilds the portrait quick commands, restores the waiting title and clears attesa1.
        timersendcomm = new TimerComandi(30000, 30000);//un timer di 30 sec
        timersendcomm.isSce=false;
        timersendcomm.start();
        // commandRun is set after start(). The tap guards read it to refuse another command while
        // this one is waiting.
        timersendcomm.commandRun=true;
    }

    /**
     * Builds one portrait quick-command row from lista_comandi_rapidi. onResume, the READY branch
     * and the READ redraw call it for each item in listacomRap, and TimerComandi.onFinish calls it
     * when a command wait times out.
     */
    public View setViewComRap(final ItemComandoLuce c) {

        LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the caller adds the view to comRapLvPort.
        final View view = mInflater.inflate(R.layout.lista_comandi_rapidi, null);

        final LinearLayout lv = (LinearLayout)view.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        lv.setOrientation(LinearLayout.VERTICAL);

        final TextView t = (TextView)view.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
        ImageView imageView = (ImageView) view.findViewById(R.id.ItemImageView_lista_comandi_rapidi);

        t.setText(c.getTitolo());
        imageView.setImageResource(c.getIcon());

        // State 0 shows yellow text and any other state shows red; for example, an item in state 7
        // is red.
        if( c.getStato() == 0 ) {
            t.setTextColor(Color.YELLOW);
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30){
                // For TipoCentrale 0x30 the text comes from LabelComandi, offset by Max_Uscite.
                // With Max_Uscite 16, index 2 reads LabelComandi[18].
                t.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelComandi[c.getIndice() + USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]);//per single
            }
        }
        else {
            t.setTextColor(Color.RED);
        }
        // An item whose stored title is PleaseWait2 followed by "..." stays yellow whatever its
        // state.
        if( c.getTitolo().equals(getString(R.string.PleaseWait2)+"...") ) {
            t.setTextColor(Color.YELLOW);
        }

        lv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap sends only when both connections are up, checkCodeBack is neither 1 nor 2,
                // and no command timer is running; otherwise it does nothing.
                if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent
                        && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack!=2
                        && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack!=1
                        && (timersendcomm == null || !timersendcomm.commandRun)){
                    // attesa1, posizione and titoloAttesaComando are set before sending. The type
                    // 21 handler, the 245 handler and the timer use them to find this row and
                    // restore its title.
                    attesa1=true;
                    posizione=c.getIndice();
                    titoloAttesaComando=c.getTitolo();
                    // Only the row's text changes; the item keeps its own title.
                    t.setText(getString(R.string.PleaseWait2));
                    byte stato=0;
                    // Sends the opposite state to the 1-based command number: state 0 sends 7, and
                    // any other state sends 0. For example, index 4 in state 0 goes out as (code,
                    // 5, 7).
                    if (c.getStato()==0) stato=7;
                    InviaComandoComandi((byte)USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice,(byte)(c.getIndice()+1),stato);
                }
            }
        });
        return view;

    }


    /**
     * Builds one stay or away row from a string of the form index, hyphen, label, as onResume
     * builds it from indiceStay or indiceAway and the stay or away text.
     */
    public View setViewStay(final String c) {

        LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = mInflater.inflate(R.layout.lista_comandi_rapidi, null);

        final LinearLayout lv = (LinearLayout)view.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        lv.setOrientation(LinearLayout.VERTICAL);

        final TextView t = (TextView)view.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
        ImageView imageView = (ImageView) view.findViewById(R.id.ItemImageView_lista_comandi_rapidi);

        // split("-")[1] keeps only the text up to the next hyphen, so the stay and away strings
        // must contain no hyphen for the label tests below to match.
        t.setText(c.split("-")[1]);
        t.setTextColor(Color.YELLOW);

        // The icon follows the label; a label that matches neither string keeps the layout's
        // default image.
        if(c.split("-")[1].equals(getString(R.string.stay))){   // se il titolo è stay
            imageView.setImageResource(R.drawable.add_ico_sto_uscendo);
        }
        else if(c.split("-")[1].equals(getString(R.string.away))){   // se il titolo è away
            imageView.setImageResource(R.drawable.add_ico_sto_entrando);
        }


        lv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as the command rows: connections up, no command timer running, and
                // checkCodeBack not 1 or 2.
                if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent
                        && (timersendcomm == null || !timersendcomm.commandRun)
                        && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack!=2
                        && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack!=1){
                    if(c.split("-")[1].equals(getString(R.string.stay))){   // se il titolo è stay
                        // The index part selects the entry in datiImpianto.Scenari. If that
                        // scenario requires a code, the code-entry screen receives the scenario id
                        // and this activity finishes.
                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[Integer.parseInt(c.split("-")[0])].RichiestaCodice()) { // Richiesta codice presente
                            Intent intent = new Intent(v.getContext(), InserimentoCodiceScenariActivity.class);
                            intent.putExtra("titolo", getString(R.string.stay));
                            intent.putExtra("descrizione", getString(R.string.insCode));
                            intent.putExtra("tipo", "scenario");
                            intent.putExtra("idScenario", Integer.parseInt(c.split("-")[0]));
                            intent.putExtra("classeRit", "com.quarara.simplyaandroidcloud.MainActivity");
                            v.getContext().startActivity(intent);
                            ((Activity)v.getContext()).finish();
                        }else { // Richiesta codice non presente
                            // Without a code the user confirms first; the frame is sent only from
                            // the OK button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setCancelable(false);
                            builder.setTitle(getString(R.string.confExecTitle)+"?");
                            builder.setMessage("(" + getString(R.string.confExecBody) + ")");
                            builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // attesa10 and scenarioInEsecuzione let the type 21 and 245
                                    // handlers recognise this scenario and name it in their toast.
                                    attesa10 = true;
                                    scenarioInEsecuzione=getString(R.string.stay);

                                    Thread sendCommandComandir=new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Unlike InviaComandoComandi, this cancels any state
                                            // request at once, without waiting for its send to
                                            // finish.
                                            if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null) USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                            // Five-byte frame: length, opcode '+', the 1-based
                                            // scenario number, state 0, and a checksum byte that
                                            // starts at 0.
                                            byte msg[] = new byte[5];
                                            msg[0] ='\005';   //Lunghezza Messaggio
                                            msg[1] ='+';//43
                                            msg[2]=(byte) (Integer.parseInt(c.split("-")[0]) + 1); //Indice Comando
                                            msg[3]=0;   //Stato Comando
                                            msg[4]=0; 	//CheckSum

                                            // XORs bytes 1 to 3 into the last byte. For index part
                                            // 2, msg[2] is 3 and the checksum is 43 ^ 3 ^ 0 = 40.
                                            for (byte x = 1; x < (msg.length - 1); x++)
                                            {
                                                msg[msg.length - 1] ^= msg[x];
                                            }
                                            accessoryManager.write(msg);
                                        }
                                    });
                                    sendCommandComandir.start();

                                    // With isSce true, onFinish dismisses the spinner and shows
                                    // scenarioNotExec if no reply arrives within 30 s.
                                    timersendcomm = new TimerComandi(30000, 30000);//un timer di 30 sec
                                    timersendcomm.isSce=true;
                                    timersendcomm.start();
                                    timersendcomm.commandRun=true;

                                    // The spinner, titled with the scenario name, stays up until a
                                    // reply or the timer ends the wait.
                                    progressDialog2.setTitle(scenarioInEsecuzione);
                                    progressDialog2.setMessage(getString(R.string.scenarioWaitExec));
                                    progressDialog2.show();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            // Kept in the dialog field. The buttons are resized only after show(),
                            // when getButton can return them.
                            dialog = builder.create();
                            dialog.show();
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
                        }
                    }
                    else if(c.split("-")[1].equals(getString(R.string.away))){ // se il titolo è away
                        // Away follows the same steps as stay, using the away label as both the
                        // screen title and scenarioInEsecuzione.
                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[Integer.parseInt(c.split("-")[0])].RichiestaCodice()) { // Richiesta codice presente
                            Intent intent = new Intent(v.getContext(), InserimentoCodiceScenariActivity.class);
                            intent.putExtra("titolo", getString(R.string.away));
                            intent.putExtra("descrizione", getString(R.string.insCode));
                            intent.putExtra("tipo", "scenario");
                            intent.putExtra("idScenario",  Integer.parseInt(c.split("-")[0]));
                            intent.putExtra("classeRit","com.quarara.simplyaandroidcloud.MainActivity");
                            v.getContext().startActivity(intent);
                            ((Activity)v.getContext()).finish();
                        }else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setCancelable(false);
                            builder.setTitle(getString(R.string.confExecTitle)+"?");
                            builder.setMessage("(" + getString(R.string.confExecBody) + ")");
                            builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    attesa10 = true;
                                    scenarioInEsecuzione=getString(R.string.away);

                                    Thread sendCommandComandir=new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null) USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                            // The away scenario goes out as the same 5-byte frame
                                            // as stay: length, opcode '+', the 1-based scenario
                                            // index, state 0 and the XOR of bytes 1 to 3.
                                            byte msg1[] = new byte[5];
                                            msg1[0] = '\005';
                                            msg1[1] = '+';
                                            msg1[2] = (byte) (Integer.parseInt(c.split("-")[0]) + 1);
                                            msg1[3] = 0;
                                            for (byte x = 1; x < (msg1.length - 1); x++)
                                                msg1[msg1.length - 1] ^= msg1[x];
                                            accessoryManager.write(msg1);
                                        }
                                    });
                                    sendCommandComandir.start();

                                    // Same 30-second scenario wait as the stay path, so only one
                                    // command or scenario can be pending at a time from these
                                    // rows.
                                    timersendcomm = new TimerComandi(30000, 30000);//un timer di 30 sec
                                    timersendcomm.isSce=true;
                                    timersendcomm.start();
                                    timersendcomm.commandRun=true;

                                    progressDialog2.setTitle(scenarioInEsecuzione);
                                    progressDialog2.setMessage(getString(R.string.scenarioWaitExec));
                                    progressDialog2.show();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            dialog = builder.create();
                            dialog.show();
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
                        }
                    }
                }
            }
        });
        return view;

    }


    /**
     * Builds one portrait quick-scenario row. A tap runs the scenario either through the code
     * screen or after a confirmation, just as the stay/away rows do.
     */
    public View setViewScenari(final ItemScenari c) {

        LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = mInflater.inflate(R.layout.lista_comandi_rapidi, null);

        final LinearLayout lv = (LinearLayout)view.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        lv.setOrientation(LinearLayout.VERTICAL);

        final TextView t = (TextView)view.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
        ImageView imageView = (ImageView) view.findViewById(R.id.ItemImageView_lista_comandi_rapidi);

        t.setText(c.getTitolo());
        t.setTextColor(Color.YELLOW);
        imageView.setImageResource(c.getIcona());

        lv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as the other quick rows.
                if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent
                        && (timersendcomm==null || !timersendcomm.commandRun)
                        && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack!=2
                        && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack!=1){
                    // A scenario that requires a code goes to the code screen with its own title
                    // and id.
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[c.getIndice()].RichiestaCodice()) { // Richiesta codice presente
                        Intent intent = new Intent(v.getContext(), InserimentoCodiceScenariActivity.class);
                        intent.putExtra("titolo", c.getTitolo());
                        intent.putExtra("descrizione", getString(R.string.insCode));
                        intent.putExtra("tipo", "scenario");
                        intent.putExtra("idScenario", c.getIndice());
                        intent.putExtra("classeRit","com.quarara.simplyaandroidcloud.MainActivity");
                        v.getContext().startActivity(intent);
                        ((Activity)v.getContext()).finish();
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.confExecTitle)+"?");
                        builder.setMessage("(" + getString(R.string.confExecBody) + ")");
                        builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                attesa10 = true;
                                scenarioInEsecuzione=c.getTitolo();

                                Thread sendCommandComandir=new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null) USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                        // writeMacro receives the 1-based number and state 0, so a
                                        // scenario with indice 0 goes out as number 1.
                                        accessoryManager.writeMacro((byte) (c.getIndice() + 1), (byte) 0);
                                    }
                                });
                                sendCommandComandir.start();

                                // Same 30-second scenario wait as stay and away.
                                timersendcomm = new TimerComandi(30000, 30000);//un timer di 30 sec
                                timersendcomm.isSce=true;
                                timersendcomm.start();
                                timersendcomm.commandRun=true;

                                progressDialog2.setTitle(scenarioInEsecuzione);
                                progressDialog2.setMessage(getString(R.string.scenarioWaitExec));
                                progressDialog2.show();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        dialog = builder.create();
                        dialog.show();
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
                    }
                }

            }
        });
        return view;

    }

    /**
     * Binds to the active system, rebuilds the stay/away rows, attaches the handler and, when
     * connected with a user code, reloads the quick commands and scenarios. Every step reads
     * USBCombiManager.active_imp after the intent may have changed it.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // An id_imp extra switches the active system; the default -1 keeps the current one.
        int idIMp= getIntent().getIntExtra("id_imp",-1);
        if(idIMp!=-1){
            USBCombiManager.setActiveImp(idIMp);
        }
        // With no active system the selector opens, and nothing else in onResume runs.
        if(USBCombiManager.active_imp==-1) {
            selezionaImpiantoActivity.changeImp =false;
            Intent intent = new Intent(getApplicationContext(), selezionaImpiantoActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Must come before the attach and before every connection check below.
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        // A blank labelc falls back to labelImpianto plus the system number, for example that text
        // followed by " 2" for system 2.
        if(USBCombiManager.getInstance(USBCombiManager.active_imp)!=null&& !USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.labelc.isEmpty()) {
            ((TextView) findViewById(R.id.label_imp)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.labelc);
        }else{
            ((TextView) findViewById(R.id.label_imp)).setText(getString(R.string.labelImpianto)+" "+String.valueOf(USBCombiManager.active_imp));
        }
        /*Database che richiede i comandi e scenari rapidi per aggiornare le liste*/
        MyDatabase mydb = new MyDatabase(MainActivity.this);
        mydb.open();
        // Both flags start true and both lists start empty, so the quick rows are rebuilt from the
        // database once per resume.
        comandiRapidiBool=true;
        scenariRapidiBool=true;
        listacomRap = new LinkedList();
        listaSceRap = new LinkedList();
        /*Dati relativi a stay e away*/
        Cursor cr2 = mydb.getImpTecn(USBCombiManager.active_imp);
        // Columns 7 and 9 give the stay label and index, and columns 10 and 12 the away label and
        // index. With no row, the previous values are kept.
        if (cr2.moveToFirst()){
            titoloStay=cr2.getString(7);
            indiceStay=cr2.getInt(9);
            titoloAway=cr2.getString(10);
            indiceAway=cr2.getInt(12);
        }
        cr2.close();
        mydb.close();
        // Builds entries such as "4-" followed by the stay text when indiceStay is 4. Only
        // shortcuts with a non-empty label are added.
        if( (!titoloStay.equals("") || !titoloAway.equals("")) ) {
            List<String> listastayaway=new ArrayList<>();
            if(!titoloStay.equals("")){
                listastayaway.add(indiceStay+"-"+getString(R.string.stay));
            }
            if(!titoloAway.equals("")){
                listastayaway.add(indiceAway+"-"+getString(R.string.away));
            }

            // Cleared first, so repeated resumes do not stack duplicate rows.
            stayawayRapLvPort.removeAllViews();
            // Portrait adds one view per entry to the linear container. Landscape uses
            // ListaStayAwayAdapter in a ListView sized to fit all of its rows.
            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
                for (String s : listastayaway) {
                    stayawayRapLvPort.addView(setViewStay(s));    //creo le view di articoli
                    comRapLl.setVisibility(View.VISIBLE);   //cerco il contenitore generale e lo "accendo"
                    stayawayRapLvPort.setVisibility(View.VISIBLE);  //cerco il contenitore dei singoli articoli e lo "accendo"
                    comRapLiLan.setVisibility(View.GONE);
                }
            }
            else{
                ListaStayAwayAdapter comRapAdapter = new ListaStayAwayAdapter(this, R.layout.lista_comandi_rapidi, listastayaway, false,progressDialog2);
                stayawayRapLv.setAdapter(comRapAdapter);
                // calculateHeight with -1 gives the ListView the full height of all its rows, so
                // every entry shows without the list scrolling.
                stayawayRapLv.getLayoutParams().height = calculateHeight(stayawayRapLv,-1);
                stayawayRapLv.setVisibility(View.VISIBLE);
                comRapLl.setVisibility(View.GONE);
                comRapLiLan.setVisibility(View.VISIBLE);
            }

        }
        // 30 is the value at which type 14 packets redraw the anomaly and zone text, so the first
        // packet after a resume updates them at once.
        contatore = 30;
        contatore2 = 30;
        contatore3 = 30;
        // The grid labels come from menuMain and are kept in the static ICONE_GRIGLIA, so a type
        // 18 packet can rebuild the grid from them.
        ICONE_GRIGLIA = getResources().getStringArray(R.array.menuMain);
        gridView.setAdapter(new ImageMainAdapter(MainActivity.this, ICONE_GRIGLIA));

        // Closes any data-download dialog left open from a previous visit.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // From here on, messages from the active system arrive in handler until onPause detaches
        // it.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

        // When an id was passed, the manager's own onResume runs on a worker thread unless one is
        // already running. enterOnresume marks it busy until that call returns.
        if(idIMp!=-1 && !USBCombiManager.getInstance(idIMp).enterOnresume){
            USBCombiManager.getInstance(idIMp).enterOnresume=true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    USBCombiManager.getInstance(idIMp).onResume();
                    USBCombiManager.getInstance(idIMp).enterOnresume=false;
                }
            }).start();
        }
        // checkLogin may open the login screen and finish. finish() does not stop this method, so
        // the steps below still run.
        checkLogin();

        // If the exit delay is still active and no countdown is running, a countdown resumes from
        // the stored remain seconds. The first tick replaces the initial RitardoUscita text with
        // the actual remaining time.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoUscita()){
            if (remain>0 && timerRitardo==null){
                timerRitardo = new timerRitardoClass(remain*1000,1000);
                allarmeLL.setVisibility(View.VISIBLE);
                allarmBlock.setText(getString(R.string.postAllarme).toUpperCase()+": "+Integer.toString(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.RitardoUscita)+" "+getString(R.string.sec));
                allarmBlock.startAnimation(anim);
                timerRitardo.start();
            }
        }

        ((TextView)findViewById(R.id.label_imp)).setSelected(true);
        // Quick lists load here only when both connections are up and NumeroCodice is above 0;
        // otherwise they wait for the READY branch or a type 14 packet.
        if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice>0) {
            boolean reload=false;
            // The flag is cleared before reading, so the later READY or type 14 checks do not load
            // the same rows again.
            if (comandiRapidiBool) { // Salvile in un lista

                comandiRapidiBool=false;

                MyDatabase db = new MyDatabase(this);
                db.open();
                Log.v("ComandiRapidi", "Sto leggendo dal DB!!!!!!!!!!!!!!!!!!!!!!!!!");
                // Existence check: countAndClose closes this cursor, and a second, identical query
                // is iterated below.
                if (countAndClose(db.fetchComandiRapidi(USBCombiManager.active_imp))!=0) {
                    listaComandi = new LinkedList();
                    try{
                        // Commands and lights are appended to the same list, so a stored index can
                        // match an item of either kind.
                        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(0, listaComandi); // Quindi creo una lista con i comandi
                        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(0, listaComandi); // Quindi creo una lista con le luci
                        if (!listaComandi.isEmpty()) {
                            int index;
                            Cursor cr1 = db.fetchComandiRapidi(USBCombiManager.active_imp);
                            // Rows follow the cursor order, and every item whose index equals the
                            // row's value is copied, not only the first one.
                            while (cr1.moveToNext()) {
                                index = cr1.getInt(0);
                                for (ItemComandoLuce c : (List<ItemComandoLuce>)listaComandi){
                                    if (c.getIndice() == index) {
                                        if(c instanceof ItemComandi){
                                            // Each quick item is a new object built from the
                                            // matching item's fields, so state changes on quick
                                            // items leave listaComandi untouched.
                                            listacomRap.add(new ItemComandi(c.getTitolo(), c.getTipoComando(), c.getIndice(), ((ItemComandi) c).getSeekBar(),((ItemComandi) c).getPotenza(),((ItemComandi) c).getIsTapparella()));
                                        }
                                        else{
                                            listacomRap.add(new ItemLuci(c.getTitolo(), c.getTipoComando(), ((ItemLuci) c).getSeekBar(), c.getIndice(),((ItemLuci) c).getPotenza()));
                                        }
                                        reload=true;
                                    }
                                }
                            }
                            cr1.close();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                db.close();
                // Both update methods run before drawing, so the new items carry the current
                // output and actuator states.
                if (reload) {
                    ComandUpdateStatus();
                    ComandUpdateCommStatus();
                }

            }
            boolean scenariChanged = false;
            // Scenarios load the same way, matching stored indices against the list from
            // CreaListaScenari.
            if (scenariRapidiBool){ // Salvile in un lista

                scenariRapidiBool=false;

                MyDatabase db = new MyDatabase(this);
                db.open();
                if (countAndClose(db.fetchScenariRapidi(USBCombiManager.active_imp))!=0) {
                    try{
                        listaScenari = new LinkedList();
                        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaScenari(listaScenari);// Quindi creo una lista con gli scenari
                        if (!listaScenari.isEmpty()) {
                            int index;
                            Cursor cr1 = db.fetchScenariRapidi(USBCombiManager.active_imp);
                            while (cr1.moveToNext()) {
                                index = cr1.getInt(0);
                                // Every scenario whose indice equals the stored value is copied
                                // into listaSceRap.
                                for (ItemScenari c : (List<ItemScenari>)listaScenari) {
                                    if (c.getIndice() == index) {
                                        listaSceRap.add(new ItemScenari(c.getTitolo(), c.getIcona(), c.getIndice()));
                                        scenariChanged=true;
                                    }
                                }
                            }
                            cr1.close();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                db.close();
            }
            MyDatabase myDatabase = new MyDatabase(MainActivity.this);
            myDatabase.open();
            boolean elementsunvisible;
            // elementsunvisible decides whether the quick-access container shows. It starts true
            // when stay or away is configured, and becomes true below when either quick list has
            // entries.
            if (!titoloStay.equals("") || !titoloAway.equals("")) elementsunvisible=true;
            else elementsunvisible=false;
            // reload means new command items were just loaded, so their views are rebuilt.
            // Otherwise an empty list hides the row, and a non-empty list is left as already
            // drawn.
            if(reload) {
                /*Popolo la Listview per i comandi*/
                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {   //portrait
                    comRapLvPort.removeAllViews();
                    for (ItemComandoLuce c : (List<ItemComandoLuce>) listacomRap) {
                        comRapLvPort.addView(setViewComRap(c));    //creo le view di articoli
                    }
                    comRapLvPort.setVisibility(View.VISIBLE);
                }
                else{
                    // Landscape builds a fresh ListaComandiRapidiAdapter each time instead of
                    // using setViewComRap.
                    ListaComandiRapidiAdapter comRapAdapter = new ListaComandiRapidiAdapter(MainActivity.this, R.layout.lista_comandi_rapidi, listacomRap, false);
                    comRapLv.setAdapter(comRapAdapter);
                    // Sized to the sum of its rows, as for stay/away.
                    comRapLv.getLayoutParams().height = calculateHeight(comRapLv,-1);
                    comRapLv.setVisibility(View.VISIBLE);
                }
                elementsunvisible=true;
            }else if (listacomRap.isEmpty()){
                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) comRapLvPort.setVisibility(View.GONE);
                else comRapLv.setVisibility(View.GONE);
            }else{
                elementsunvisible=true;
            }
            // Same rules for the scenario row, using setViewScenari in portrait and
            // ListaScenariRapidiAdapter in landscape.
            if(scenariChanged) {
                /*Popolo la ListView per le scenari*/
                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {   //portrait
                    sceRapLvPort.removeAllViews();
                    for (ItemScenari c : (List<ItemScenari>)listaSceRap) {
                        sceRapLvPort.addView(setViewScenari(c));  //creo le view di articoli
                    }
                    sceRapLvPort.setVisibility(View.VISIBLE);
                }
                else{
                    ListaScenariRapidiAdapter comRapAdapter = new ListaScenariRapidiAdapter(MainActivity.this, R.layout.lista_comandi_rapidi, listaSceRap, false,progressDialog2);
                    scenariRapLv.setAdapter(comRapAdapter);
                    scenariRapLv.getLayoutParams().height = calculateHeight(scenariRapLv,-1);
                    scenariRapLv.setVisibility(View.VISIBLE);
                }
                elementsunvisible=true;
            }else if (listaSceRap.isEmpty()){
                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT)  sceRapLvPort.setVisibility(View.GONE);
                else scenariRapLv.setVisibility(View.GONE);
            }else{
                elementsunvisible=true;
            }
            // The outer container for the current orientation follows elementsunvisible.
            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                if (elementsunvisible) comRapLl.setVisibility(View.VISIBLE);
                else comRapLl.setVisibility(View.GONE);
            }else{
                if (elementsunvisible) comRapLiLan.setVisibility(View.VISIBLE);
                else comRapLiLan.setVisibility(View.GONE);
            }

            /*Chiudo Database MainMenu*/
            myDatabase.close();
        }

    }

    /*termina i timer*/
    @Override
    public void onPause()
    {
        // Stops message delivery and cancels the command and scenario wait timers, so a later
        // resume starts with nothing pending. The stay/away adapter's timer is cancelled only in
        // onDestroy.
        super.onPause();
        if (USBCombiManager.active_imp!=-1) {
            // After the detach, replies to pending requests no longer reach handler, so the waits
            // below are cancelled rather than left running.
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
            // The adapters' timers are cancelled and released. This class's own timer is only
            // cancelled and marked idle, so timersendcomm keeps its object.
            if (ListaComandiRapidiAdapter.timersendcomm!=null) {
                ListaComandiRapidiAdapter.timersendcomm.cancel();
                ListaComandiRapidiAdapter.timersendcomm.commandRun=false;
                ListaComandiRapidiAdapter.timersendcomm=null;
                posizione=-1;
            }
            if (ListaScenariRapidiAdapter.timersendcomm!=null) {
                ListaScenariRapidiAdapter.timersendcomm.cancel();
                ListaScenariRapidiAdapter.timersendcomm.commandRun=false;
                ListaScenariRapidiAdapter.timersendcomm=null;
            }
        }
        if (timersendcomm!=null) {
            timersendcomm.cancel();
            timersendcomm.commandRun=false;
        }
        // posizione and both wait flags are reset even when no system is active.
        posizione=-1;
        attesa1=false;
        attesa10=false;
        // Stops the alarm banner's blink; the next resume or type 14 packet starts it again when
        // needed.
        if(allarmBlock!=null) allarmBlock.clearAnimation();
    }

    /** Stops the timers of a scenario awaiting its reply: the main screen's, the quick scenarios' and stay/away's. */
    private static void endScenarioWait() {
        // Called by both the type 21 completion and the 245 failure. The timers are cancelled and
        // marked idle but kept, so the tap guards see commandRun as false.
        if (timersendcomm!=null) {
            timersendcomm.cancel();
            timersendcomm.commandRun=false;
        }
        if (ListaScenariRapidiAdapter.timersendcomm!=null) {
            ListaScenariRapidiAdapter.timersendcomm.cancel();
            ListaScenariRapidiAdapter.timersendcomm.commandRun=false;
        }
        if (ListaStayAwayAdapter.timersendcomm!=null) {
            ListaStayAwayAdapter.timersendcomm.cancel();
            ListaStayAwayAdapter.timersendcomm.commandRun=false;
        }
    }

    /** Returns the row count of a cursor and closes it. */
    static int countAndClose(Cursor c) {
        // Used as an existence check; callers run the same fetch again when they need to iterate
        // the rows.
        int n = c.getCount();
        c.close();
        return n;
    }

    /*HANDLER +++++++ BUFFER INPUT FLUX ++++++ +++*/

    private Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Everything below runs while holding the handler's monitor.
            synchronized(handler) {

                // Only what 0 is handled, with msg.obj as a USBAccessoryManagerMessage; other
                // values are ignored.
                if (msg.what == 0) {
                // The message type picks the branch. Connection states rewrite the amicaConn line
                // and show or hide the status rows; READ carries panel data packets.
                switch (((USBAccessoryManagerMessage) msg.obj).type)
                {
                    /*Gestione degli Stati*/
                    case CONNECTED: {
                        // The second data byte carries a status code. Only 244, 254, 248 and 249
                        // change the screen; any other value leaves it as it is.
                        switch (((USBAccessoryManagerMessage) msg.obj).data[1] & 0xFF) {
                            case 244:
                                // Each status compares the current text first, so a repeated
                                // status does not restart the blink or reset the marquee.
                                if (!amicaConn.getText().toString().equals(getString(R.string.cloudFreeTextScadMain).replace("PREMIUM", "PREMIUM SIM"))) {
                                    amicaConn.setTextColor(Color.RED);
                                    // Shows cloudFreeTextScadMain with PREMIUM replaced by PREMIUM
                                    // SIM.
                                    amicaConn.setText(getString(R.string.cloudFreeTextScadMain).replace("PREMIUM", "PREMIUM SIM"));
                                    amicaConn.startAnimation(anim);
                                    amicaConn.setSelected(true);
                                }
                                // The connection line stays visible, while the arming, zone,
                                // anomaly and alarm rows hide and the alarm blink stops.
                                connLL.setVisibility(View.VISIBLE);
                                statoLL.setVisibility(View.GONE);
                                zoneAperteLL.setVisibility(View.GONE);
                                anomLL.setVisibility(View.GONE);
                                allarmeLL.setVisibility(View.GONE);
                                allarmBlock.clearAnimation();
                                // The free-version screen opens only once, tracked by
                                // showFreeMess; showDialogFree also finishes this activity.
                                if(!USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.showFreeMess){
                                    USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.showFreeMess=true;
                                    showDialogFree(0);
                                }
                                break;
                            // 254 shows centraleManut in red and hides the same rows.
                            case 254:
                                if (!amicaConn.getText().toString().equals(getString(R.string.centraleManut))) {
                                    amicaConn.setTextColor(Color.RED);
                                    amicaConn.setText(getString(R.string.centraleManut));
                                    amicaConn.startAnimation(anim);
                                    amicaConn.setSelected(true);
                                }
                                connLL.setVisibility(View.VISIBLE);
                                statoLL.setVisibility(View.GONE);
                                zoneAperteLL.setVisibility(View.GONE);
                                anomLL.setVisibility(View.GONE);
                                allarmeLL.setVisibility(View.GONE);
                                allarmBlock.clearAnimation();
                                break;
                            // 248 shows centraleNotCOnnect in red and hides the same rows.
                            case 248:
                                if (!amicaConn.getText().toString().equals(getString(R.string.centraleNotCOnnect))) {
                                    amicaConn.setTextColor(Color.RED);
                                    amicaConn.setText(getString(R.string.centraleNotCOnnect));
                                    amicaConn.startAnimation(anim);
                                    amicaConn.setSelected(true);
                                }
                                connLL.setVisibility(View.VISIBLE);
                                statoLL.setVisibility(View.GONE);
                                zoneAperteLL.setVisibility(View.GONE);
                                anomLL.setVisibility(View.GONE);
                                allarmeLL.setVisibility(View.GONE);
                                allarmBlock.clearAnimation();
                                break;
                            // 249 shows centraleBusy; unlike the other codes here, it leaves the
                            // anomalies row as it is.
                            case 249:
                                if (!amicaConn.getText().toString().equals(getString(R.string.centraleBusy))) {
                                    amicaConn.setTextColor(Color.RED);
                                    amicaConn.setText(getString(R.string.centraleBusy));
                                    amicaConn.startAnimation(anim);
                                    amicaConn.setSelected(true);
                                }
                                connLL.setVisibility(View.VISIBLE);
                                statoLL.setVisibility(View.GONE);
                                zoneAperteLL.setVisibility(View.GONE);
                                allarmeLL.setVisibility(View.GONE);
                                allarmBlock.clearAnimation();
                                break;
                        }
                        break;
                    }
                    // ERROR shows the failed-connection dialog, whose OK button finishes the
                    // activity.
                    case ERROR:
                        showDialogErr(0);
                        break;

                    // READY turns the connection line green, refreshes the arming row and, when a
                    // user code is set, loads the quick lists if onResume could not.
                    case READY:

                        if (!amicaConn.getText().toString().equals(getString(R.string.mainConnesso))) {
                            amicaConn.setTextColor(Color.GREEN); //che è connesso
                            amicaConn.setText(getString(R.string.mainConnesso));
                            // clearAnimation stops any blink left by an earlier red or yellow
                            // status.
                            amicaConn.clearAnimation();
                        }
                        connLL.setVisibility(View.VISIBLE);
                        statoLL.setVisibility(View.VISIBLE);
                        // Also fills listaStatoImp and sets the statoLL visibility.
                        upgradeStatoImpianto();

                        // Quick entries load here only once NumeroCodice is above 0.
                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice>0){

                            /*Database che legge i comandi rapidi dal database e richiama i metodi necessari a creare la lista*/
                            boolean reload=false;
                            // Same load as in onResume; the flag ensures only the first of the
                            // loaders reads the database.
                            if (comandiRapidiBool) { // Salvile in un lista

                                comandiRapidiBool=false;

                                MyDatabase db = new MyDatabase(MainActivity.this);
                                db.open();
                                Log.v("ComandiRapidi", "Sto leggendo dal DB!!!!!!!!!!!!!!!!!!!!!!!!!");
                                // Existence check first, then a second fetch for iteration.
                                if (countAndClose(db.fetchComandiRapidi(USBCombiManager.active_imp))!=0) {
                                    listaComandi = new LinkedList();
                                    try{
                                        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(0, listaComandi); // Quindi creo una lista con i comandi
                                        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(0, listaComandi); // Quindi creo una lista con le luci
                                        if (!listaComandi.isEmpty()) {
                                            int index;
                                            Cursor cr1 = db.fetchComandiRapidi(USBCombiManager.active_imp);
                                            while (cr1.moveToNext()) {
                                                index = cr1.getInt(0);
                                                // Each matching item, whether command or light, is
                                                // copied into listacomRap.
                                                for (ItemComandoLuce c : (List<ItemComandoLuce>)listaComandi){
                                                    if (c.getIndice() == index) {
                                                        if(c instanceof ItemComandi){
                                                            listacomRap.add(new ItemComandi(c.getTitolo(), c.getTipoComando(), c.getIndice(), ((ItemComandi) c).getSeekBar(),((ItemComandi) c).getPotenza(),((ItemComandi) c).getIsTapparella()));
                                                        }
                                                        else{
                                                            listacomRap.add(new ItemLuci(c.getTitolo(), c.getTipoComando(), ((ItemLuci) c).getSeekBar(), c.getIndice(),((ItemLuci) c).getPotenza()));
                                                        }
                                                        reload=true;
                                                    }
                                                }
                                            }
                                            cr1.close();
                                        }
                                    }catch(Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                                db.close();
                                // States are synced before the rows are drawn.
                                if (reload) {
                                    //aggiorno lo stato comandi
                                    ComandUpdateStatus();
                                    ComandUpdateCommStatus();
                                }

                            }
                            boolean scenariChanged = false;
                            // Scenario load, following the same pattern as in onResume.
                            if (scenariRapidiBool){ // Salvile in un lista

                                scenariRapidiBool=false;

                                MyDatabase db = new MyDatabase(MainActivity.this);
                                db.open();
                                if (countAndClose(db.fetchScenariRapidi(USBCombiManager.active_imp))!=0) {
                                    try{
                                        listaScenari = new LinkedList();
                                        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaScenari(listaScenari);// Quindi creo una lista con gli scenari
                                        if (!listaScenari.isEmpty()) {
                                            int index;
                                            Cursor cr2 = db.fetchScenariRapidi(USBCombiManager.active_imp);
                                            while (cr2.moveToNext()) {
                                                index = cr2.getInt(0);
                                                for (ItemScenari s : (List<ItemScenari>)listaScenari) {
                                                    if (s.getIndice() == index) {
                                                        listaSceRap.add(new ItemScenari(s.getTitolo(), s.getIcona(), s.getIndice()));
                                                        scenariChanged=true;
                                                    }
                                                }
                                            }
                                            cr2.close();
                                        }
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                                db.close();
                            }

                            MyDatabase myDatabase = new MyDatabase(MainActivity.this);
                            myDatabase.open();
                            boolean elementsunvisible;
                            // Same visibility rules as in onResume.
                            if (!titoloStay.equals("") || !titoloAway.equals("")) elementsunvisible=true;
                            else elementsunvisible=false;
                            // Command rows are rebuilt only when items were just loaded.
                            if(reload) {
                                /*Popolo la Listview per i comandi*/
                                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {   //portrait
                                    comRapLvPort.removeAllViews();
                                    for (ItemComandoLuce c : (List<ItemComandoLuce>) listacomRap) {
                                        comRapLvPort.addView(setViewComRap(c));    //creo le view di articoli
                                    }
                                    comRapLvPort.setVisibility(View.VISIBLE);
                                }
                                else{
                                    // Landscape adapter, sized below to all of its rows.
                                    ListaComandiRapidiAdapter comRapAdapter = new ListaComandiRapidiAdapter(MainActivity.this, R.layout.lista_comandi_rapidi, listacomRap, false);
                                    comRapLv.setAdapter(comRapAdapter);
                                    comRapLv.getLayoutParams().height = calculateHeight(comRapLv,-1);
                                    comRapLv.setVisibility(View.VISIBLE);
                                }
                                elementsunvisible=true;
                            }else if (listacomRap.isEmpty()){
                                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) comRapLvPort.setVisibility(View.GONE);
                                else comRapLv.setVisibility(View.GONE);
                            }else{
                                elementsunvisible=true;
                            }
                            // Scenario row, rebuilt only when scenarios were just loaded.
                            if(scenariChanged) {
                                /*Popolo la ListView per le scenari*/
                                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {   //portrait
                                    sceRapLvPort.removeAllViews();
                                    for (ItemScenari c : (List<ItemScenari>)listaSceRap) {
                                        sceRapLvPort.addView(setViewScenari(c));  //creo le view di articoli
                                    }
                                    sceRapLvPort.setVisibility(View.VISIBLE);
                                }
                                else{
                                    ListaScenariRapidiAdapter comRapAdapter = new ListaScenariRapidiAdapter(MainActivity.this, R.layout.lista_comandi_rapidi, listaSceRap, false,progressDialog2);
                                    scenariRapLv.setAdapter(comRapAdapter);
                                    scenariRapLv.getLayoutParams().height = calculateHeight(scenariRapLv,-1);
                                    scenariRapLv.setVisibility(View.VISIBLE);
                                }
                                elementsunvisible=true;
                            }else if (listaSceRap.isEmpty()){
                                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) sceRapLvPort.setVisibility(View.GONE);
                                else scenariRapLv.setVisibility(View.GONE);
                            }else{
                                elementsunvisible=true;
                            }

                            // The container for the current orientation follows elementsunvisible.
                            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                                if(elementsunvisible) comRapLl.setVisibility(View.VISIBLE);
                                else comRapLl.setVisibility(View.GONE);
                            }else {
                                if (elementsunvisible) comRapLiLan.setVisibility(View.VISIBLE);
                                else comRapLiLan.setVisibility(View.GONE);
                            }

                            /*Chiudo Database MainMenu*/
                            myDatabase.close();
                        }
                        break;

                    // DISCONNECTED shows mainNotConnesso in blinking red and hides the status
                    // rows.
                    case DISCONNECTED:
                        if (!amicaConn.getText().toString().equals(getString(R.string.mainNotConnesso))) {
                            amicaConn.setTextColor(Color.RED); //che non è connesso
                            amicaConn.setText(getString(R.string.mainNotConnesso));
                            amicaConn.startAnimation(anim);
                            amicaConn.setSelected(true);
                        }
                        connLL.setVisibility(View.VISIBLE);
                        statoLL.setVisibility(View.GONE);
                        zoneAperteLL.setVisibility(View.GONE);
                        anomLL.setVisibility(View.GONE);
                        allarmeLL.setVisibility(View.GONE);
                        allarmBlock.clearAnimation();
                        break;



                    // OFFLINE is handled the same way, with mainNotWifi as the text.
                    case OFFLINE:
                        if (!amicaConn.getText().toString().equals(getString(R.string.mainNotWifi))) {
                            amicaConn.setTextColor(Color.RED); //che non è connesso
                            amicaConn.setText(getString(R.string.mainNotWifi));
                            amicaConn.startAnimation(anim);
                            amicaConn.setSelected(true);
                        }
                        connLL.setVisibility(View.VISIBLE);
                        statoLL.setVisibility(View.GONE);
                        zoneAperteLL.setVisibility(View.GONE);
                        anomLL.setVisibility(View.GONE);
                        allarmeLL.setVisibility(View.GONE);
                        allarmBlock.clearAnimation();
                        break;


                    // TRYCONNECTION shows mainRunConnesso in blinking yellow and hides the status
                    // rows.
                    case TRYCONNECTION:
                        if (!amicaConn.getText().toString().equals(getString(R.string.mainRunConnesso))) {
                            amicaConn.setTextColor(Color.YELLOW); // in connessione
                            amicaConn.setText(getString(R.string.mainRunConnesso));
                            amicaConn.startAnimation(anim);
                            amicaConn.setSelected(true);
                        }
                        connLL.setVisibility(View.VISIBLE);
                        statoLL.setVisibility(View.GONE);
                        zoneAperteLL.setVisibility(View.GONE);
                        anomLL.setVisibility(View.GONE);
                        allarmeLL.setVisibility(View.GONE);
                        allarmBlock.clearAnimation();
                        break;

                    // READ carries a data packet whose first byte selects the type. Every packet
                    // that passes the connection check then runs the common redraw at the end of
                    // this branch, driven by reload and scenariChanged.
                    case READ: {
                        // Packets that arrive while the link is down are dropped entirely, redraw
                        // included.
                        if (!accessoryManager.isConnected()) return;
                        byte packet[] =((USBAccessoryManagerMessage) msg.obj).commandPacket;
                        // reload asks the common redraw to rebuild the command rows, and
                        // scenariChanged asks it to rebuild the scenario rows.
                        boolean reload=false;          // comandi rapidi da ridisegnare
                        boolean scenariChanged=false;  // scenari rapidi da ridisegnare
                        switch (packet[0] & 0xFF)
                        {
                            // Type 7 reports download progress. A packet[1] above 0 is the current
                            // step, packet[2] the count done and packet[3] the total; a packet[1]
                            // of 0 closes the dialog.
                            case 7: { //messaggio dati impianto
                                if ((packet[1] & 0xFF) > 0) {

                                    numPacchetto = (packet[1] & 0xFF);
                                    int progresso = packet[2] & 0xFF;
                                    int totale = packet[3] & 0xFF;

                                    // For example, the packet 7, 1, 40, 200 sets the bar to 40 of
                                    // 200 and shows "40" and "/200".
                                    final ProgressBar pb = ((ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar));
                                    pb.setMax(totale);
                                    pb.setProgress(progresso);

                                    // ActivityEx prepares the dialog for step packet[1].
                                    ActivityEx.DialogAttesaDatiCentr(MainActivity.this, progressDialog, (packet[1] & 0xFF));

                                    ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(progresso));
                                    ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText("/" + Integer.toString(totale));

                                    // Shown once; later packets update it in place.
                                    if (!progressDialog.isShowing()) progressDialog.show();

                                } else {
                                    // Closed 500 ms later on the handler; any exception thrown by
                                    // dismiss is caught and logged.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                progressDialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 500);
                                }
                                break;
                            }

                            // Type 8 carries the arming state. Output states are synced, the
                            // arming row is redrawn and the open-zone line is rebuilt; reload
                            // follows whether any output state changed.
                            case 8: { //stato impianto
                                boolean cmdUpg = false;
                                // With no quick commands there is nothing to sync, and cmdUpg
                                // stays false.
                                if (!listacomRap.isEmpty()) {
                                    cmdUpg = ComandUpdateStatus();
                                }

                                upgradeStatoImpianto();

                                /*Gestione testo zone aperte Live*/
                                if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale!=0x30 || USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale==0x30 && USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.checkZoneIng()){
                                    // The test above reads as TipoCentrale not 0x30, or 0x30 with
                                    // checkZoneIng() true, since && binds before ||. zoneInReg is
                                    // the all-regular text: ingressiDot for 0x30, zoneDot
                                    // otherwise, followed by regular.
                                    String zoneInReg;

                                    zoneInReg = (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30 ? getString(R.string.ingressiDot) : getString(R.string.zoneDot)) + " " + getString(R.string.regular);
                                    listaZoneAperte = new LinkedList();

                                    // CreaListaZone fills listaZoneAperte from the areas in
                                    // ParamTast.Aree using the "Allarme" filter; the list is
                                    // rebuilt on every packet.
                                    USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZone(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ParamTast.Aree, 0, listaZoneAperte, "Allarme");

                                    // Since && binds before ||, this holds when listaStatoImp has
                                    // entries, or when it is empty and statoCentrale is false.
                                    if (!statoCentrale && listaStatoImp.isEmpty() || !listaStatoImp.isEmpty()) {

                                        if (!listaZoneAperte.isEmpty()) {
                                            // Builds, for example, the zoneDot text, a space, then
                                            // "A, B." for open zones titled A and B: commas
                                            // between titles and a period after the last one.
                                            String list = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30 ? getString(R.string.ingressiDot) + " " : getString(R.string.zoneDot) + " ";
                                            int size = listaZoneAperte.size() - 1;//per togliere l'ultima virgola
                                            int count = 0;
                                            for (ItemStatoZone s : (List<ItemStatoZone>)listaZoneAperte) {
                                                if (count == size) list += s.getTitolo() + ".";
                                                else list += s.getTitolo() + ", ";
                                                count++;
                                            }

                                            // The open icon depends on the panel: inputs for
                                            // TipoCentrale 0x30, doors otherwise.
                                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30) {
                                                iconaZone.setImageResource(R.drawable.add_ico_ing_on);
                                            } else {
                                                iconaZone.setImageResource(R.drawable.add_ico_porta_on);
                                            }

                                            // Type 8 updates this text at once, whereas type 14
                                            // redraws it only every 31st packet.
                                            zoneAperteTv.setText(list);
                                            zoneAperteTv.setTextColor(Color.RED);
                                            zoneAperteTv.setSelected(true);
                                        } else {

                                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30) {
                                                iconaZone.setImageResource(R.drawable.add_ico_ing_off);
                                            } else {
                                                iconaZone.setImageResource(R.drawable.add_ico_porta_off);
                                            }

                                            // With no open zones, the green regular text and the
                                            // closed icon are shown.
                                            zoneAperteTv.setText(zoneInReg);
                                            zoneAperteTv.setTextColor(Color.GREEN);
                                        }
                                    }
                                    // The row becomes visible once the zone logic applies to this
                                    // panel.
                                    if (zoneAperteLL.getVisibility() != View.VISIBLE)
                                        zoneAperteLL.setVisibility(View.VISIBLE);
                                }
                                // reload follows whether any output state changed, so the command
                                // rows are redrawn only on a change.
                                reload = cmdUpg;
                                break;
                            }

                            // Type 9 carries actuator command states; reload is true only if an
                            // item changed.
                            case 9:
                                if (!listacomRap.isEmpty()) {
                                    reload = ComandUpdateCommStatus();
                                }
                                break;

                            // Type 14 is the periodic status. It clears stale notifications;
                            // drives the chime, local-programming, alarm and delay banners;
                            // refreshes arming, anomalies and open zones; may load the quick
                            // lists; and may show the free-version prompt.
                            case 14: {
                                // A notification is cleared once more than 30000 ms have passed
                                // since last_time_notify, for example 31 s after it was recorded.
                                if(USBCombiManager.getInstance(USBCombiManager.active_imp).notifyId>0 && (System.currentTimeMillis()-USBCombiManager.getInstance(USBCombiManager.active_imp).last_time_notify)>30000)
                                {
                                    // While LinphoneService is ready, the badge and notification
                                    // are kept as long as it lists a ringing notification. When
                                    // the service is not ready, they are cleared.
                                    if(LinphoneService.isReady()){
                                        if(LinphoneService.getInstance().getRingingNotifList().size()==0) {
                                            USBCombiManager.removeBadges(USBCombiManager.getInstance(USBCombiManager.active_imp).notifyId);
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).removeNotify();
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).notifyId = 0;
                                            Log.e("Message:clearnotifyid", "111");
                                            USBCombiManager.setNotifyId(USBCombiManager.active_imp,0);
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).last_time_notify = 0;
                                        }
                                    }else{
                                        USBCombiManager.removeBadges(USBCombiManager.getInstance(USBCombiManager.active_imp).notifyId);
                                        USBCombiManager.getInstance(USBCombiManager.active_imp).removeNotify();
                                        USBCombiManager.getInstance(USBCombiManager.active_imp).notifyId = 0;
                                        Log.e("Message:clearnotifyid", "111");
                                        USBCombiManager.setNotifyId(USBCombiManager.active_imp,0);
                                        USBCombiManager.getInstance(USBCombiManager.active_imp).last_time_notify = 0;
                                    }
                                }
                                // The chime warning names the zone: its trimmed label when that is
                                // non-empty, otherwise lblZona followed by the zone's ZoneSW
                                // number.
                                String labelChime="";
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0 ){
                                    int areaChime=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                    // ZonaChime is 1-based: a value of 3 reads datiZone[2] and
                                    // LabelZone[2], while 0 gives ZoneSW 0 and no label.
                                    int zoneSwChime=areaChime>0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[areaChime-1].ZoneSW : 0;
                                    if (areaChime>0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[areaChime-1].length()>0) {
                                        labelChime=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[areaChime-1].trim();
                                    }
                                    // A label made only of spaces passes the length check but
                                    // trims to empty, so it also falls back to the numbered name.
                                    if(labelChime.length()==0) {
                                        labelChime=getString(R.string.lblZona)+" "+Integer.toString(zoneSwChime);
                                    }
                                    // One dialog per chime: chimeBool turns false when the dialog
                                    // shows, so later packets with AvvisoChime above 0 do not
                                    // stack dialogs.
                                    if (chimeBool) {
                                        chimeBool = false;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle(getString(R.string.ChimeF));
                                        builder.setMessage(getString(R.string.Allarme)+" "+ labelChime + "!");
                                        builder.setCancelable(true);
                                        chimeDialog = builder.create();
                                        chimeDialog.show();
                                    }
                                }
                                else if (!chimeBool){
                                    // When the chime ends, the flag resets and the dialog closes,
                                    // so the next chime opens a new one.
                                    chimeBool = true;
                                    chimeDialog.dismiss();
                                }

                                // The full-screen local-programming dialog follows
                                // getProgrammazioneLocale() on each packet.
                                if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getProgrammazioneLocale()){
                                    if(progLocDialog!=null) {
                                        if (!progLocDialog.isShowing())progLocDialog.show();
                                    }
                                }else {
                                    if(progLocDialog!=null && progLocDialog.isShowing()) progLocDialog.dismiss();
                                }

                                /*Gestione blocco Allarme Live*/
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getStatoAllarme()){ //Stato Allarme è Vero
                                    // The alarm, entry-delay and exit-delay banners share
                                    // allarmBlock and run in that order, so a later active state
                                    // overwrites an earlier one's text. Each banner is hidden only
                                    // while the block still shows its own text.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getAvvenutoAllarme()){ //Se è avvenuto allarme
                                        // The text check avoids restarting the blink when the same
                                        // banner is already on screen.
                                        if (!(allarmeLL.getVisibility()==View.VISIBLE && allarmBlock.getText().equals(getString(R.string.bloccoAllLiveAvv)))) {
                                            allarmeLL.setVisibility(View.VISIBLE);
                                            allarmBlock.setText(getString(R.string.bloccoAllLiveAvv));
                                            allarmBlock.startAnimation(anim);
                                        }
                                    }else { // non è avvenuto allarme
                                        if (!(allarmeLL.getVisibility()==View.VISIBLE && allarmBlock.getText().equals(getString(R.string.bloccoAllLive)))) {
                                            allarmeLL.setVisibility(View.VISIBLE);
                                            allarmBlock.setText(getString(R.string.bloccoAllLive));
                                            allarmBlock.startAnimation(anim);
                                        }
                                    }
                                }else {
                                    // When the alarm clears, the banner hides only if it still
                                    // shows one of the alarm texts, so a delay banner stays in
                                    // place.
                                    if (allarmeLL.getVisibility() != View.GONE && allarmBlock.getText().equals(getString(R.string.bloccoAllLive))) {
                                        allarmeLL.setVisibility(View.GONE);
                                        allarmBlock.clearAnimation();
                                    }
                                    if (allarmeLL.getVisibility() != View.GONE && allarmBlock.getText().equals(getString(R.string.bloccoAllLiveAvv))) {
                                        allarmeLL.setVisibility(View.GONE);
                                        allarmBlock.clearAnimation();
                                    }
                                }


                                // An active entry delay shows bloccoPreAllLive, unless that banner
                                // is already up.
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoIngresso()){ //Stato Ritardo Ingresso è Vero
                                    if (!(allarmeLL.getVisibility()==View.VISIBLE && allarmBlock.getText().equals(getString(R.string.bloccoPreAllLive)))) {
                                        allarmeLL.setVisibility(View.VISIBLE);
                                        allarmBlock.setText(getString(R.string.bloccoPreAllLive));
                                        allarmBlock.startAnimation(anim);
                                    }
                                }else {
                                    if (allarmeLL.getVisibility() != View.GONE && allarmBlock.getText().equals(getString(R.string.bloccoPreAllLive))) {
                                        allarmeLL.setVisibility(View.GONE);
                                        allarmBlock.clearAnimation();
                                    }
                                }

                                // An exit delay starts one countdown; later packets leave it
                                // running, and its ticks keep the text current.
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoUscita()){ //Stato Ritardo Uscita è Vero
                                    if (timerRitardo==null) {
                                        // RitardoUscita is in seconds: 30 gives a 30000 ms
                                        // countdown ticking every 1000 ms.
                                        timerRitardo = new timerRitardoClass(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.RitardoUscita * 1000, 1000);
                                        allarmeLL.setVisibility(View.VISIBLE);
                                        allarmBlock.setText(getString(R.string.postAllarme).toUpperCase() + ": " + Integer.toString(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.RitardoUscita) + " " + getString(R.string.sec));
                                        allarmBlock.startAnimation(anim);
                                        timerRitardo.start();
                                    }
                                }else {
                                    // When the delay ends while its banner is up, the countdown is
                                    // cancelled, remain is set to 0 and the banner hides.
                                    if (allarmeLL.getVisibility() != View.GONE && allarmBlock.getText().toString().contains(getString(R.string.postAllarme).toUpperCase())) {
                                        if (timerRitardo!=null){
                                            timerRitardo.cancel();
                                            timerRitardo=null;
                                            remain=0;
                                        }
                                        allarmeLL.setVisibility(View.GONE);
                                        allarmBlock.clearAnimation();
                                    }
                                }

                                // Refreshes the arming row and fills listaStatoImp, which the zone
                                // and quick-list guards below read.
                                upgradeStatoImpianto();

                                String sysInReg = getString(R.string.system) + " " + getString(R.string.regular);
                                listaAnomalie = new LinkedList();
                                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalie(listaAnomalie);
                                // A carichiRipristino value above 0 puts carichiRiprAnom at the
                                // front of the anomaly list.
                                if( (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.carichiRipristino & 0xFF) > 0 ) listaAnomalie.add(0, getString(R.string.carichiRiprAnom));
                                if (!listaAnomalie.isEmpty()) {
                                    // The text is the warning string, then "! ", then the
                                    // anomalies joined by commas, with a period after the last.
                                    String list = getString(R.string.warning) + "! ";
                                    int size = listaAnomalie.size() - 1;//per togliere l'ultima virgola
                                    int count = 0;
                                    for (String s : (List<String>)listaAnomalie) {
                                        if (count == size) list += s + ".";
                                        else list += s + ", ";
                                        count++;
                                    }
                                    // Redrawn only when contatore2 is 30. It counts down by one
                                    // per packet; at 0 it is set to 31 and decremented back to 30.
                                    // The text therefore refreshes on packets 1, 32, 63, and so
                                    // on: every 31 packets while anomalies remain.
                                    if (contatore2 == 30) {

                                        anomalieTv.setText(list);
                                        iconaAnom.setImageResource(R.drawable.add_ico_attenzione_stato);
                                        anomLL.setVisibility(View.VISIBLE);
                                        anomalieTv.setTextColor(Color.RED);
                                        anomalieTv.setSelected(true);

                                    }
                                    if (contatore2 == 0) { //quando arrivo a zero lo reinizializzo
                                        contatore2 = 31;
                                    }
                                    contatore2--;

                                } else {

                                    // With no anomalies the row hides and shows the regular text
                                    // with the off icon; contatore2 keeps its value.
                                    anomLL.setVisibility(View.GONE);
                                    anomalieTv.setText(sysInReg);
                                    iconaAnom.setImageResource(R.drawable.add_ico_attenzione_stato_off);
                                    anomalieTv.setTextColor(Color.GREEN);
                                }

                                /*Gestione testo zone aperte Live*/

                                if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale!=0x30 || USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale==0x30 && USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.checkZoneIng()){
                                    // Same zone text as in type 8, but paced by contatore3.
                                    String zoneInReg = (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30 ? getString(R.string.ingressiDot) : getString(R.string.zoneDot)) + " " + getString(R.string.regular);
                                    listaZoneAperte = new LinkedList();

                                    // Here CreaListaZone runs inside the guard, so a failed guard
                                    // leaves listaZoneAperte empty and the zone text unchanged.
                                    if (!statoCentrale && listaStatoImp.isEmpty() || !listaStatoImp.isEmpty()) {
                                        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZone(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ParamTast.Aree, 0, listaZoneAperte, "Allarme");
                                        if (!listaZoneAperte.isEmpty()) {
                                            String list = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30 ? getString(R.string.ingressiDot) + " " : getString(R.string.zoneDot) + " ";
                                            int size = listaZoneAperte.size() - 1;//per togliere l'ultima virgola
                                            int count = 0;
                                            for (ItemStatoZone s : (List<ItemStatoZone>)listaZoneAperte) {
                                                if (count == size) list += s.getTitolo() + ".";
                                                else list += s.getTitolo() + ", ";
                                                count++;
                                            }
                                            // Same 31-packet cycle as the anomalies, counted by
                                            // contatore3.
                                            if (contatore3 == 30) {

                                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30) {
                                                    iconaZone.setImageResource(R.drawable.add_ico_ing_on);
                                                } else {
                                                    iconaZone.setImageResource(R.drawable.add_ico_porta_on);
                                                }

                                                zoneAperteTv.setText(list);
                                                zoneAperteTv.setTextColor(Color.RED);
                                                zoneAperteTv.setSelected(true);
                                            }
                                            if (contatore3 == 0)
                                                contatore3 = 31; //quando arriva a zero lo reimposto
                                            contatore3--;

                                        } else {

                                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30) {
                                                iconaZone.setImageResource(R.drawable.add_ico_ing_off);
                                            } else {
                                                iconaZone.setImageResource(R.drawable.add_ico_porta_off);
                                            }

                                            // Resetting to 30 makes the next open zone appear on
                                            // its first packet.
                                            contatore3 = 30;
                                            zoneAperteTv.setText(zoneInReg);
                                            zoneAperteTv.setTextColor(Color.GREEN);
                                        }
                                    }
                                    if (zoneAperteLL.getVisibility() != View.VISIBLE)
                                        zoneAperteLL.setVisibility(View.VISIBLE);
                                }

                                // comandiChanged records whether quick commands were loaded from
                                // this packet; it becomes reload for the redraw.
                                boolean comandiChanged=false;
                                // Quick commands load here when NumeroCodice is above 0 and the
                                // arming guard holds, at most once per resume thanks to
                                // comandiRapidiBool.
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice>0 && (!statoCentrale && listaStatoImp.isEmpty() || !listaStatoImp.isEmpty())) {
                                    if (comandiRapidiBool) { // Salvile in un lista

                                        comandiRapidiBool=false;

                                        MyDatabase db = new MyDatabase(MainActivity.this);
                                        db.open();
                                        Log.v("ComandiRapidi", "Sto leggendo dal DB!!!!!!!!!!!!!!!!!!!!!!!!!");
                                        // Existence check first, then a second fetch for
                                        // iteration, as in onResume.
                                        if (countAndClose(db.fetchComandiRapidi(USBCombiManager.active_imp))!=0) {
                                            listaComandi = new LinkedList();
                                            try{
                                                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(0, listaComandi); // Quindi creo una lista con i comandi
                                                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(0, listaComandi); // Quindi creo una lista con le luci
                                                if (!listaComandi.isEmpty()) {
                                                    int index;
                                                    Cursor cr1 = db.fetchComandiRapidi(USBCombiManager.active_imp);
                                                    while (cr1.moveToNext()) {
                                                        index = cr1.getInt(0);
                                                        for (ItemComandoLuce c : (List<ItemComandoLuce>)listaComandi){
                                                            if (c.getIndice() == index) {
                                                                if(c instanceof ItemComandi){
                                                                    listacomRap.add(new ItemComandi(c.getTitolo(), c.getTipoComando(), c.getIndice(), ((ItemComandi) c).getSeekBar(),((ItemComandi) c).getPotenza(),((ItemComandi) c).getIsTapparella()));
                                                                }
                                                                else{
                                                                    listacomRap.add(new ItemLuci(c.getTitolo(), c.getTipoComando(), ((ItemLuci) c).getSeekBar(), c.getIndice(),((ItemLuci) c).getPotenza()));
                                                                }
                                                                comandiChanged=true;
                                                            }
                                                        }
                                                    }
                                                    cr1.close();
                                                }
                                            }catch(Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }
                                        db.close();
                                        // States are synced before the rows are drawn.
                                        if (comandiChanged) {
                                            //aggiorno lo stato comandi
                                            ComandUpdateStatus();
                                            ComandUpdateCommStatus();
                                        }

                                    }
                                }
                                // Quick scenarios follow the same guard; scenariChanged asks the
                                // redraw to rebuild their row.
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice>0 && (!statoCentrale && listaStatoImp.isEmpty() || !listaStatoImp.isEmpty())) {
                                    if (scenariRapidiBool){ // Salvile in un lista

                                        scenariRapidiBool=false;

                                        MyDatabase db = new MyDatabase(MainActivity.this);
                                        db.open();
                                        if (countAndClose(db.fetchScenariRapidi(USBCombiManager.active_imp))!=0) {
                                            try{
                                                listaScenari = new LinkedList();
                                                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaScenari(listaScenari);// Quindi creo una lista con gli scenari
                                                if (!listaScenari.isEmpty()) {
                                                    int index;
                                                    Cursor cr2 = db.fetchScenariRapidi(USBCombiManager.active_imp);
                                                    while (cr2.moveToNext()) {
                                                        index = cr2.getInt(0);
                                                        for (ItemScenari s : (List<ItemScenari>)listaScenari) {
                                                            if (s.getIndice() == index) {
                                                                listaSceRap.add(new ItemScenari(s.getTitolo(), s.getIcona(), s.getIndice()));
                                                                scenariChanged=true;
                                                            }
                                                        }
                                                    }
                                                    cr2.close();
                                                }
                                            }catch (Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }
                                        db.close();
                                    }
                                }

                                // The free-version prompt is considered only while no exit delay,
                                // entry delay or alarm is active.
                                if(!USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoUscita() && !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getRitardoIngresso() && !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getStatoAllarme()){
                                    // An isPremium & 0xff of 0 prompts; 1 or 2 prompts only when
                                    // cloudWarnScad is set; 3 and above does not prompt here.
                                    // showFreeMess limits the prompt to once, and
                                    // showDialogFree(0) finishes this activity.
                                    if((USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff)==0){
                                        if(!USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.showFreeMess){
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.showFreeMess=true;
                                            showDialogFree(0);
                                        }
                                    }else if((USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff)>0 && (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff)<3){
                                        if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudWarnScad) {
                                            if(!USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.showFreeMess) {
                                                USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.showFreeMess=true;
                                                showDialogFree(0);
                                            }
                                        }
                                    }
                                }
                                // reload follows only the quick-command load here; state changes
                                // are picked up by types 8 and 9.
                                reload = comandiChanged;
                                break;
                            }

                            // Type 21 is the command-state reply. A packet[1] of 5 reports one
                            // command; a packet[1] of 0 ends the pending command or scenario.
                            case 21: { //messaggio stato comandi (risposta a richiesta singoli comandi)
                                if( (packet[1] & 0xFF) == 5 ) {
                                    // The 1-based number is kept so the completion (packet[1] ==
                                    // 0) branch can restore the title of item attesaComando-1.
                                    attesaComando=packet[2];
                                    // packet[2] is a signed byte, so only numbers 1 to 127 pass;
                                    // the matched item has index packet[2]-1.
                                    if(packet[2]>0) {
                                        for (ItemComandoLuce c : (List<ItemComandoLuce>) listacomRap) {
                                            if (c.getIndice() == packet[2]-1) {
                                                // The title is saved unless it is the waiting text,
                                                // so the real name is the one that gets restored.
                                                if(!(getString(R.string.PleaseWait2)+"...").equals(c.getTitolo())){
                                                    titoloAttesaComando=c.getTitolo();
                                                }
                                                // The item's state flips between 0 and 7, and reload
                                                // redraws the rows.
                                                if(c.getStato()==0) {
                                                    c.setStato(7);
                                                }else{
                                                    c.setStato(0);
                                                }
                                            }
                                        }
                                        reload=true;
                                    }
                                }
                                else if( (packet[1] & 0xFF) == 0 ) {
                                    // A pending scenario finishes here: the spinner closes, a
                                    // success toast names it, and every scenario timer stops.
                                    if (attesa10 == true) {

                                        attesa10 = false;
                                        progressDialog2.dismiss();

                                        Toast mess1 = Toast.makeText(MainActivity.this, scenarioInEsecuzione + " " + getString(R.string.exec), Toast.LENGTH_LONG);
                                        mess1.setGravity(Gravity.CENTER, 0, 0);
                                        mess1.show();
                                        scenarioInEsecuzione="";
                                        endScenarioWait();
                                    }
                                    // A pending command finishes here: both command timers stop,
                                    // and the item at attesaComando-1 gets its saved title back.
                                    if (attesa1 == true) {
                                        if (ListaComandiRapidiAdapter.timersendcomm!=null) {
                                            ListaComandiRapidiAdapter.timersendcomm.cancel();
                                            ListaComandiRapidiAdapter.timersendcomm.commandRun=false;
                                        }

                                        if (timersendcomm!=null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun=false;
                                        }
                                        attesa1 = false;
                                        for (ItemComandoLuce c : (List<ItemComandoLuce>)listacomRap) {
                                            if (c.getIndice()==attesaComando-1) {
                                                c.setTitolo(titoloAttesaComando);
                                                reload=true;
                                            }
                                        }
                                        // posizione and attesaComando are reset, so the update
                                        // methods stop skipping that item.
                                        posizione=-1;
                                        attesaComando=0;
                                    }
                                }
                                break;
                            }

                            // Type 80 is passed to ActivityEx together with the data-download
                            // dialog.
                            case 80:
                                ActivityEx.DialogAttesaReadDatiCentr(MainActivity.this, packet, progressDialog);
                                break;

                            // Type 245 reports that the pending command or scenario failed. A
                            // pending command has its title restored through posizione, the index
                            // stored at the tap; a pending scenario gets the scenarioNotExec
                            // toast.
                            case 245:
                                if (attesa1) {
                                    if (ListaComandiRapidiAdapter.timersendcomm!=null) {
                                        ListaComandiRapidiAdapter.timersendcomm.cancel();
                                        ListaComandiRapidiAdapter.timersendcomm.commandRun=false;
                                    }
                                    if (timersendcomm!=null) {
                                        timersendcomm.cancel();
                                        timersendcomm.commandRun=false;
                                    }
                                    for (ItemComandoLuce c : (List<ItemComandoLuce>)listacomRap) {
                                        if (c.getIndice()==posizione) {
                                            c.setTitolo(titoloAttesaComando);
                                            reload=true;
                                        }
                                    }
                                    attesa1 = false;
                                    posizione=-1;
                                    attesaComando=0;
                                }
                                if (attesa10) {
                                    attesa10 = false;
                                    progressDialog2.dismiss();
                                    scenarioInEsecuzione="";
                                    Toast mess1 = Toast.makeText(MainActivity.this, getString(R.string.scenarioNotExec), Toast.LENGTH_LONG);
                                    mess1.setGravity(Gravity.CENTER, 0, 0);
                                    mess1.show();
                                    endScenarioWait();
                                }
                                break;

                            // Type 254 repeats the CONNECTED handling of the same code, here
                            // arriving in a data packet.
                            case 254:
                                if (!amicaConn.getText().toString().equals(getString(R.string.centraleManut))) {
                                    amicaConn.setTextColor(Color.RED);
                                    amicaConn.setText(getString(R.string.centraleManut));
                                    amicaConn.startAnimation(anim);
                                    amicaConn.setSelected(true);
                                }
                                connLL.setVisibility(View.VISIBLE);
                                statoLL.setVisibility(View.GONE);
                                zoneAperteLL.setVisibility(View.GONE);
                                anomLL.setVisibility(View.GONE);
                                allarmeLL.setVisibility(View.GONE);
                                allarmBlock.clearAnimation();
                                break;

                            // Type 18 rebuilds the grid from ICONE_GRIGLIA for TipoCentrale 0x30;
                            // other panels ignore it.
                            case 18:
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30) {
                                    gridView.setAdapter(new ImageMainAdapter(MainActivity.this, ICONE_GRIGLIA));
                                }
                                break;

                            // Type 19 redraws the anomalies at once, without the contatore2
                            // pacing. An empty list hides the row and clears its text.
                            case 19: {
                                listaAnomalie = new LinkedList();
                                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalie(listaAnomalie);
                                if( (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.carichiRipristino & 0xFF) > 0 ) listaAnomalie.add(0, getString(R.string.carichiRiprAnom));
                                if (!listaAnomalie.isEmpty()) {
                                    String list = getString(R.string.warning) + "! ";
                                    int size = listaAnomalie.size() - 1;//per togliere l'ultima virgola
                                    int count = 0;
                                    for (String s : (List<String>)listaAnomalie) {
                                        if (count == size) list += s + ".";
                                        else list += s + ", ";
                                        count++;
                                    }
                                    anomLL.setVisibility(View.VISIBLE);
                                    iconaAnom.setImageResource(R.drawable.add_ico_attenzione_stato);
                                    anomalieTv.setText(list);
                                    anomalieTv.setTextColor(Color.RED);
                                    anomalieTv.setSelected(true);
                                } else {
                                    anomLL.setVisibility(View.GONE);
                                    iconaAnom.setImageResource(R.drawable.add_ico_attenzione_stato_off);
                                    anomalieTv.setText("");
                                }
                                break;
                            }

                            // Same handling as CONNECTED code 248.
                            case 248:
                                if (!amicaConn.getText().toString().equals(getString(R.string.centraleNotCOnnect))) {
                                    amicaConn.setTextColor(Color.RED);
                                    amicaConn.setText(getString(R.string.centraleNotCOnnect));
                                    amicaConn.startAnimation(anim);
                                    amicaConn.setSelected(true);
                                }
                                connLL.setVisibility(View.VISIBLE);
                                statoLL.setVisibility(View.GONE);
                                zoneAperteLL.setVisibility(View.GONE);
                                anomLL.setVisibility(View.GONE);
                                allarmeLL.setVisibility(View.GONE);
                                allarmBlock.clearAnimation();
                                break;

                            // Same as CONNECTED code 249, except that here the anomalies row is
                            // hidden too.
                            case 249:
                                if (!amicaConn.getText().toString().equals(getString(R.string.centraleBusy))) {
                                    amicaConn.setTextColor(Color.RED);
                                    amicaConn.setText(getString(R.string.centraleBusy));
                                    amicaConn.startAnimation(anim);
                                    amicaConn.setSelected(true);
                                }
                                connLL.setVisibility(View.VISIBLE);
                                statoLL.setVisibility(View.GONE);
                                zoneAperteLL.setVisibility(View.GONE);
                                anomLL.setVisibility(View.GONE);
                                allarmeLL.setVisibility(View.GONE);
                                allarmBlock.clearAnimation();
                                break;
                        }

                        // Common redraw for every READ packet that reaches this point. Rows are
                        // rebuilt only when reload or scenariChanged is set, and the container's
                        // visibility follows elementsunvisible.
                        MyDatabase myDatabase = new MyDatabase(MainActivity.this);
                        myDatabase.open();
                        boolean elementsunvisible;
                        if (!titoloStay.equals("") || !titoloAway.equals("")) elementsunvisible=true;
                        else elementsunvisible=false;

                        // With reload false, a non-empty command row stays as already drawn.
                        if(reload) {
                            /*Popolo la Listview per i comandi*/
                            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {   //portrait
                                comRapLvPort.removeAllViews();
                                for (ItemComandoLuce c : (List<ItemComandoLuce>) listacomRap) {
                                    comRapLvPort.addView(setViewComRap(c));    //creo le view di articoli
                                }
                                comRapLvPort.setVisibility(View.VISIBLE);
                            }
                            else{
                                ListaComandiRapidiAdapter comRapAdapter = new ListaComandiRapidiAdapter(MainActivity.this, R.layout.lista_comandi_rapidi, listacomRap, false);
                                comRapLv.setAdapter(comRapAdapter);
                                comRapLv.getLayoutParams().height = calculateHeight(comRapLv,-1);
                                comRapLv.setVisibility(View.VISIBLE);
                            }
                            elementsunvisible=true;
                        }else if (listacomRap.isEmpty()){
                            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) comRapLvPort.setVisibility(View.GONE);
                            else comRapLv.setVisibility(View.GONE);
                        }else{
                            elementsunvisible=true;
                        }
                        if(scenariChanged) {
                            /*Popolo la ListView per le scenari*/
                            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {   //portrait
                                sceRapLvPort.removeAllViews();
                                for (ItemScenari c : (List<ItemScenari>)listaSceRap) {
                                    sceRapLvPort.addView(setViewScenari(c));  //creo le view di articoli
                                }
                                sceRapLvPort.setVisibility(View.VISIBLE);
                            }
                            else{
                                ListaScenariRapidiAdapter comRapAdapter = new ListaScenariRapidiAdapter(MainActivity.this, R.layout.lista_comandi_rapidi, listaSceRap, false,progressDialog2);
                                scenariRapLv.setAdapter(comRapAdapter);
                                scenariRapLv.getLayoutParams().height = calculateHeight(scenariRapLv,-1);
                                scenariRapLv.setVisibility(View.VISIBLE);
                            }
                            elementsunvisible=true;
                        }else if (listaSceRap.isEmpty()){
                            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT)  sceRapLvPort.setVisibility(View.GONE);
                            else scenariRapLv.setVisibility(View.GONE);
                        }else{
                            elementsunvisible=true;
                        }
                        // The container for the current orientation follows elementsunvisible.
                        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                            if (elementsunvisible) comRapLl.setVisibility(View.VISIBLE);
                            else comRapLl.setVisibility(View.GONE);
                        }else{
                            if (elementsunvisible) comRapLiLan.setVisibility(View.VISIBLE);
                            else comRapLiLan.setVisibility(View.GONE);
                        }

                        /*Chiudo Database MainMenu*/
                        myDatabase.close();
                        break;
                    }

                    // code_change opens the login code screen with the codeChangeLogin description
                    // and finishes this activity.
                    case code_change: {

                        Intent intent = new Intent(getApplicationContext(), InserimentoCodiceInsDisActivity.class);
                        intent.putExtra("titolo",getString(R.string.insCode));
                        intent.putExtra("descrizione",getString(R.string.codeChangeLogin));
                        intent.putExtra("tipo","login");
                        startActivity(intent);
                        finish();

                        break;
                    }

                    // NOT_ALLOWED shows uspswNotValid in blinking red and hides the status rows.
                    // NOT_ALLOWED_CENT and NOT_MULTI_USER below differ only in their text.
                    case NOT_ALLOWED:
                        if (!amicaConn.getText().toString().equals(getString(R.string.uspswNotValid))) {
                            amicaConn.setTextColor(Color.RED);
                            amicaConn.setText(getString(R.string.uspswNotValid));
                            amicaConn.startAnimation(anim);
                            amicaConn.setSelected(true);
                        }
                        connLL.setVisibility(View.VISIBLE);
                        statoLL.setVisibility(View.GONE);
                        zoneAperteLL.setVisibility(View.GONE);
                        anomLL.setVisibility(View.GONE);
                        allarmeLL.setVisibility(View.GONE);
                        allarmBlock.clearAnimation();

                        break;
                    case NOT_ALLOWED_CENT:
                        if (!amicaConn.getText().toString().equals(getString(R.string.uspswNotValidCent))) {
                            amicaConn.setTextColor(Color.RED);
                            amicaConn.setText(getString(R.string.uspswNotValidCent));
                            amicaConn.startAnimation(anim);
                            amicaConn.setSelected(true);
                        }
                        connLL.setVisibility(View.VISIBLE);
                        statoLL.setVisibility(View.GONE);
                        zoneAperteLL.setVisibility(View.GONE);
                        anomLL.setVisibility(View.GONE);
                        allarmeLL.setVisibility(View.GONE);
                        allarmBlock.clearAnimation();

                        break;
                    case NOT_MULTI_USER:
                        if (!amicaConn.getText().toString().equals(getString(R.string.cloudFreeTextUserMulti))) {
                            amicaConn.setTextColor(Color.RED);
                            amicaConn.setText(getString(R.string.cloudFreeTextUserMulti));
                            amicaConn.startAnimation(anim);
                            amicaConn.setSelected(true);
                        }
                        connLL.setVisibility(View.VISIBLE);
                        statoLL.setVisibility(View.GONE);
                        zoneAperteLL.setVisibility(View.GONE);
                        anomLL.setVisibility(View.GONE);
                        allarmeLL.setVisibility(View.GONE);
                        allarmBlock.clearAnimation();

                        break;
                    // NOT_MULTI_IMP opens the free-version screen with type 3 and finishes.
                    case NOT_MULTI_IMP:
                        showDialogFree(3);
                        break;

                    // Any other type is ignored.
                    default:
                        break;
                }
                }

            }

        }

    };

    /**
     * Grid labels. The array starts with a single "" entry and is replaced in onResume from
     * menuMain; it is static, so type 18 rebuilds use the last set loaded.
     */
    static String ICONE_GRIGLIA[] = {""};

    /* Gestore click icone griglia */
    AdapterView.OnItemClickListener mainBtn = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
        {
            // The tapped tile is identified by its text, compared with menuMain entries by
            // position; a text that matches no branch does nothing.
            TextView tView = (TextView)arg1.findViewById(R.id.ItemTextView_Lista_impostazioni);
            String MenuVoice = (String)tView.getText();

            // Entry 0, or the sysStatus text, opens AntifurtoActivity with no connection or
            // premium check.
            if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[0]) || MenuVoice.equals(getString(R.string.sysStatus))){
                Intent intent = new Intent(getApplicationContext(), AntifurtoActivity.class);
                startActivity(intent);
                finish();
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[1])&&accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
                // Entries 1 to 5 also need both connections up. Premium means isPremium above 0
                // and isPremium & 0xff below 3: values 1 and 2 pass, while 0 and 3 or more open
                // the free screen with type 1. A code of -1 shows the wait-for-login toast
                // instead.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice==-1){
                        Toast myMessage = Toast.makeText(arg1.getContext(), arg1.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        myMessage.setGravity(Gravity.CENTER, 0, 0);
                        myMessage.show();
                    }else {
                        Intent intent = new Intent(getApplicationContext(), ScenariActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[2])&&accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice==-1){
                        Toast myMessage = Toast.makeText(arg1.getContext(), arg1.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        myMessage.setGravity(Gravity.CENTER, 0, 0);
                        myMessage.show();
                    }else {
                        // The light and command screens open at their top level: indietro home, an
                        // empty title and id 0.
                        Intent intent = new Intent(getApplicationContext(), LuceActivity.class);
                        intent.putExtra("indietro", "home");
                        intent.putExtra("titolo", "");
                        intent.putExtra("id", 0);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[3])&&accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice==-1){
                        Toast myMessage = Toast.makeText(arg1.getContext(), arg1.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        myMessage.setGravity(Gravity.CENTER, 0, 0);
                        myMessage.show();
                    }else {
                        Intent intent = new Intent(getApplicationContext(), ComandiActivity.class);
                        intent.putExtra("indietro", "home");
                        intent.putExtra("titolo", "");
                        intent.putExtra("id", 0);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[4])&&accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
                // Entries 4 and 5 first require the first periodic status; before it arrives, the
                // wait notice shows and nothing else is checked.
                if( !USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived ){
                    showDialogErr(1);
                    return;
                }
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice==-1){
                        Toast myMessage = Toast.makeText(arg1.getContext(), arg1.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        myMessage.setGravity(Gravity.CENTER, 0, 0);
                        myMessage.show();
                    }else {
                        Intent intent = new Intent(getApplicationContext(), CarichiActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[12])){
                // Entry 12 opens configuration with no check at all.
                Intent intent = new Intent(getApplicationContext(), ConfiguraActivity.class);
                startActivity(intent);
                finish();
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[11])) {   // archivio notifiche
                // Entry 11 needs premium only, not a connection.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    Intent intent = new Intent(getApplicationContext(), archivioNotificheActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[9])) {
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3) {
                    // Entry 9 needs premium, a stored account whose first three fields are
                    // non-empty, and a stored address for this system; otherwise showDialogCit is
                    // shown.
                    final String Account[] = impostazioniDoorActivity.getAccountShared(MainActivity.this);
                    String citAddress = impostazioniDoorActivity.getSharedCitAddress(USBCombiManager.active_imp, MainActivity.this);
                    if(Account==null || citAddress==null || Account[0].isEmpty() || Account[1].isEmpty() || Account[2].isEmpty()) {
                        showDialogCit();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), SIPcloud.class);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[10])) {
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    // Video entries 10, 6, 7 and 8 need premium and a modalitaCam above 0;
                    // otherwise showDialogCam runs, with true only for entry 6.
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam>0) {
                        Intent intent = new Intent(getApplicationContext(), VideoDoorMessActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        showDialogCam(false);
                    }
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals("LOG")) {
                // A tile labelled LOG opens log.txt in external storage with ACTION_VIEW as
                // text/plain; unlike the other entries, this activity stays open.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String filename = Environment.getExternalStorageDirectory()+"/"+"log.txt";  // get path to external storage.
                intent.setDataAndType(Uri.fromFile(new File(filename)), "text/plain");
                startActivity(intent);
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[6])) {
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam>0) {
                        Intent intent = new Intent(getApplicationContext(), VideoLiveActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        showDialogCam(true);
                    }
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[7])) {
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam>0) {
                        Intent intent = new Intent(getApplicationContext(), VideoAllActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        showDialogCam(false);
                    }
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[8])) {
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam>0) {
                        Intent intent = new Intent(getApplicationContext(), recH24Activity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        showDialogCam(false);
                    }
                }else{
                    showDialogFree(1);
                }
            }
            else if(MenuVoice.equals(getResources().getStringArray(R.array.menuMain)[5])&&accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
                // Entry 5 follows the same rules as entry 4 and opens AmbientiActivity.
                if( !USBCombiManager.getInstance(USBCombiManager.active_imp).isPeriodicArrived ){
                    showDialogErr(1);
                    return;
                }
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium>0&&(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isPremium&0xff) < 3){
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice==-1){
                        Toast myMessage = Toast.makeText(arg1.getContext(), arg1.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        myMessage.setGravity(Gravity.CENTER, 0, 0);
                        myMessage.show();
                    }else {
                        Intent intent = new Intent(getApplicationContext(), AmbientiActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    showDialogFree(1);
                }
            }
        }
    };
    /**
     * Exit-delay countdown. Each tick rewrites the banner and remain; onFinish does nothing, and
     * the type 14 handler hides the banner once the panel reports the delay over.
     */
    public class timerRitardoClass extends CountDownTimer {
        public timerRitardoClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }
        @Override public void onFinish() {
        }
        /**
         * With 12500 ms left, the banner shows 12 and remain becomes 12, because integer division
         * rounds down.
         */
        @Override public void onTick(final long millisUntilFinished) {
            allarmeLL.setVisibility(View.VISIBLE);
            allarmBlock.setText(getString(R.string.postAllarme).toUpperCase()+": "+Long.toString(millisUntilFinished/1000)+" "+getString(R.string.sec));
            remain=(int) (millisUntilFinished/1000);
            // Calling startAnimation each second restarts the blink from its beginning.
            allarmBlock.startAnimation(anim);
        }
    }

    /**
     * Syncs the output-type quick items (index below Max_Uscite) with their bit in StatoUscite: a
     * set bit gives 7 and a clear bit gives 0. Returns whether any item changed.
     */
    boolean ComandUpdateStatus() {  //aggiorna stato comandi
        boolean valueChanged=false;
        for (ItemComandoLuce c: (List<ItemComandoLuce>)listacomRap) {
            int index = c.getIndice();
            // Items at or above Max_Uscite are actuator commands, which ComandUpdateCommStatus
            // handles.
            if (c.getIndice()<USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
                if (c.getStato()!=(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(index, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ?  7 : 0)) {
                    // The pending item keeps its state while either command timer runs, so its
                    // toggled state is not overwritten before the reply arrives.
                    if (posizione == c.getIndice()) {
                        if (posizione == c.getIndice() && (ListaComandiRapidiAdapter.timersendcomm != null && ListaComandiRapidiAdapter.timersendcomm.commandRun == true)) {
                            continue;
                        }else if (timersendcomm!=null && timersendcomm.commandRun==true){
                            continue;
                        }
                    }
                    Log.e("CombiPadDebug","pos:"+String.valueOf(posizione)+"id:"+String.valueOf(c.getIndice()));
                    // For example, with bit 3 set, an item with index 3 in state 0 becomes 7.
                    c.setStato((USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(index, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite)) ?  7 : 0);
                    valueChanged=true;
                }
            }
        }
        return valueChanged;
    }
    /**
     * Syncs actuator items (index Max_Uscite and above) with StatoComandiAttuatori, with the index
     * offset by Max_Uscite. Returns whether any item changed.
     */
    boolean ComandUpdateCommStatus() {
        boolean valueChanged=false;
        for (ItemComandoLuce c: (List<ItemComandoLuce>)listacomRap) {
            int index = c.getIndice();
            if (c.getIndice()>=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
                // With Max_Uscite 16, an item with index 18 reads StatoComandiAttuatori[2].
                index-=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite;
                if (c.getStato()!=(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[index])) {
                    // Same pending-item skip as in ComandUpdateStatus.
                    if ( posizione==c.getIndice() ) {
                        if (posizione == c.getIndice() && (ListaComandiRapidiAdapter.timersendcomm != null && ListaComandiRapidiAdapter.timersendcomm.commandRun == true)) {
                            continue;
                        }
                        if (timersendcomm!=null && timersendcomm.commandRun==true){
                            continue;
                        }
                    }
                    c.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[index]);
                    valueChanged=true;
                }
            }
        }
        return valueChanged;
    }

    /**Timer di attesa (30 sec) della risposta a un comando o a uno scenario**/
    public class TimerComandi extends CountDownTimer{
        /**
         * True from just after start() until onFinish or a cancel elsewhere sets it false; it is
         * the flag that the tap guards and the update methods test.
         */
        public boolean commandRun=false;
        /**
         * Selects the onFinish path: true for scenarios and stay/away, false for quick commands.
         */
        public boolean isSce=false;
        public TimerComandi(long millisInFuture, long countDownInterval){
            super(millisInFuture,countDownInterval);
        }
        /**
         * Runs when no reply has arrived within 30 s.
         */
        @Override public void onFinish() {
            // Scenario timeout: attesa10 clears, the spinner closes and a scenarioNotExec toast
            // shows.
            if (isSce){
                attesa10=false;
                progressDialog2.dismiss();
                Context context = getApplicationContext();
                String message = context.getString(R.string.scenarioNotExec);
                scenarioInEsecuzione="";
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }else {
                // Command timeout: the portrait command row is rebuilt, and the item at posizione
                // gets its saved title back if its title is the waiting text.
                comRapLvPort.removeAllViews();
                for (ItemComandoLuce c : (List<ItemComandoLuce>) listacomRap) {
                    if (c.getIndice() == posizione) {
                        if (c.getTitolo().equals(getApplicationContext().getString(R.string.PleaseWait2))) {
                            c.setTitolo(titoloAttesaComando);
                        }
                    }
                    comRapLvPort.addView(setViewComRap(c));    //creo le view di articoli
                }
                // attesa1 clears, so a later type 21 completion does not restore the title again.
                attesa1 = false;
            }
            commandRun=false;
        }
        /**
         * The interval equals the duration, so ticks carry no work.
         */
        @Override public void onTick(long millisUntilFinished){}
    }


    /**
     * Writes the arming row from CreaListaAreeInserite, which fills listaStatoImp with the armed
     * areas and returns whether all areas are armed.
     */
    private void upgradeStatoImpianto() {
        String areeIns = getString(R.string.areeIns);
        listaStatoImp = new LinkedList();
        boolean tutteInserite=USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeInserite(listaStatoImp);

        // All armed with a non-empty list: insTotale in red, with testImpianto on the line above
        // while the system test is on.
        if (tutteInserite && !listaStatoImp.isEmpty()) { //inserito Totalmente
            String testIns;
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getTestImpianto()) testIns=getString(R.string.testImpianto)+"\r\n"+getString(R.string.insTotale);
            else testIns=getString(R.string.insTotale);

            // The text check avoids resetting the marquee and icon when nothing has changed.
            if (!statoImpianto.getText().toString().equals(testIns)) {
                statoImpianto.setText(testIns);
                statoImpianto.setTextColor(Color.RED);
                iconaImpianto.setImageResource(R.drawable.add_ico_inserisci);
            }
        }
        // None armed and an empty list: disTotale in green.
        if (!tutteInserite && listaStatoImp.isEmpty()) { //disinserito Totalmente
            String testIns;
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getTestImpianto()) testIns=getString(R.string.testImpianto)+"\r\n"+getString(R.string.disTotale);
            else testIns=getString(R.string.disTotale);
            if (!statoImpianto.getText().toString().equals(testIns)) {
                statoImpianto.setText(testIns);
                statoImpianto.setTextColor(Color.GREEN);
                iconaImpianto.setImageResource(R.drawable.add_ico_disinserisci);
            }
        }
        // Partly armed: areeIns followed by the labels, for example "A, B." for areas A and B.
        if (!tutteInserite && !listaStatoImp.isEmpty()) { //Inserito Parzialmente
            int size= listaStatoImp.size() - 1;//per togliere l'ultima virgola
            int count = 0;
            String testIns=areeIns;
            for (ItemStatoImpianto s : (List<ItemStatoImpianto>)listaStatoImp) {
                if (count == size) testIns+= s.getLabel() +".";
                else testIns+= s.getLabel() + ", ";
                count++;
            }
            if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getTestImpianto()) testIns=getString(R.string.testImpianto)+"\r\n"+testIns;
            if (!statoImpianto.getText().toString().equals(testIns)) {
                statoImpianto.setText(testIns);
                statoImpianto.setTextColor(Color.RED);
                statoImpianto.setSelected(true);
                iconaImpianto.setImageResource(R.drawable.add_ico_inserisci);
            }
        }

        // The fourth combination, all armed with an empty list, hides the row; every other
        // combination shows it.
        if (tutteInserite && listaStatoImp.isEmpty()) {
            if (statoLL.getVisibility()!=View.GONE) statoLL.setVisibility(View.GONE);
        } else {
            if (statoLL.getVisibility()!=View.VISIBLE) statoLL.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Computes the height a ListView needs to show its first elementsList rows without scrolling;
     * -1 means all rows.
     */
    private int calculateHeight(ListView v,int elementsList){
        int totalHeight = 0;
        if (elementsList==-1) elementsList = v.getCount();
        for (int j = 0; j < elementsList; j++) {
            // Each row is built fresh through the adapter with a null convertView, then measured
            // without constraints.
            View listItem = v.getAdapter().getView(j, null, v);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        // One divider per row is added: 3 rows of 120 px with 2 px dividers give 360 + 6 = 366.
        return totalHeight + (v.getDividerHeight() * (elementsList));
    }

    @Override
    public void onDestroy() {
        Log.e("CombiPad","MainActivity onDestroy and call app termination");
        // The stay/away adapter's wait timer is cancelled and released only here, not in onPause.
        if (ListaStayAwayAdapter.timersendcomm!=null) {
            ListaStayAwayAdapter.timersendcomm.cancel();
            ListaStayAwayAdapter.timersendcomm.commandRun=false;
            ListaStayAwayAdapter.timersendcomm=null;
        }
        super.onDestroy();
    }

    /**
     * Back press keeps the default behaviour of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
