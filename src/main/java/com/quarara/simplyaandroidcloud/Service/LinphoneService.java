/*
 * Runs the SIP engine as a background service that registers one account and plays ring and
 * vibration for incoming intercom calls. onCreate builds the core, hooks a listener into it,
 * configures codecs and media, starts a 50 ms iterate loop on the main looper and then loads the
 * account. Door data arrives through onStartCommand or setNotifContent into pendingNotifContent,
 * keyed by the caller's SIP URI. When an incoming call matches a stored intercom, a waiting thread
 * pairs it with that data. The listener, the accept/early/decline methods and drawRegistration
 * push call and registration state into the SIPcloud singleton while it exists.
 */
package com.quarara.simplyaandroidcloud.Service;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.SIPcloud;
import com.quarara.simplyaandroidcloud.impostazioniDoorActivity;

import quarara.app.combipad.USBCombiManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.AVPFMode;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.Transports;
import org.linphone.core.VideoActivationPolicy;


public class LinphoneService extends Service {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so isReady and getCore report a service
     * only after its core and account were configured.
     */
    private static LinphoneService sInstance;
    private Core mCore;
    private Timer mTimer;
    private Handler mHandler;
    private CoreListenerStub mCoreListener;
    private static final String START_LINPHONE_LOGS = " ==== Device information dump ====";
    /**
     * Door data keyed by "sip:<user>@<domain>", each value laid out as {Integer city id, Integer
     * door number, String name, Date time}; LostNotification and the wait thread cast in exactly
     * that order, so every writer must keep it.
     */
    private HashMap<String, Object[]> pendingNotifContent;
    private String[] SipAccount;
    private RegistrationState AccountState;
    /**
     * Values hold the notification id at index 0; call end and onDestroy cancel that notification
     * and log the call as lost, while StreamsRunning removes the entry without logging.
     */
    private HashMap<String, Object[]> RingingNotifList;
    private Vibrator vibrator;
    private MediaPlayer mp;
    private ProxyConfig config;
    /**
     * True while the "connected" status is drawn; drawRegistration redraws Ok only on false, and
     * Failed or None only on true, so repeated identical states do not redraw.
     */
    private Boolean ThState=false;
    private AudioManager audioManager;
    private KeyguardManager myKM;
    private AudioManager mAudioManager;
    private AuthInfo authInfo=null;
    /**
     * Guards the one-time video re-invite while a call is streaming; reset at every call end.
     */
    private boolean update=false;
    /**
     * Chooses, at the end of the displayed call, between finishing SIPcloud (false) and only
     * resetting its accepted-call screen (true).
     */
    private Boolean inApp=false;
    /**
     * When set and the app is not in foreground, the next end of the displayed call skips finish()
     * once and clears the flag.
     */
    public Boolean anothercall=false;
    public boolean inLock=false;
    public int taskid=-1;


    /**
     * Lets callers force the next Ok, Failed or None state to redraw, since drawRegistration
     * compares against this flag.
     */
    public void setThState(Boolean th){
        ThState=th;
    }

    //Ritorna informazioni notifiche in pending alla UI
    public HashMap<String, Object[]> getPendingNotifContent() {

        return pendingNotifContent;
    }

    /**
     * Only stores the flag and logs it; the call-end branch of the listener reads it.
     */
    public void setInApp(Boolean inApp) {
        this.inApp = inApp;
        Log.e("simplyaSmartCloud","setinapp="+inApp);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ndoor;
        String NomeCit;
        String citAddress;
        int id_citta;
        Date datetime;

        // START_STICKY lets the system restart the service with a null intent, and SipAccount is
        // null when shared preferences held no account, so both cases skip storing.
        if(intent!=null && SipAccount!=null){
            id_citta=intent.getIntExtra("id",-1);
            NomeCit=intent.getStringExtra("nomcit");
            datetime=(Date)intent.getSerializableExtra("datetime");
            ndoor=intent.getIntExtra("ndoor",-1);
            // Builds the same URI form the core reports as remote address, using the account
            // domain in SipAccount[2], so the wait thread can match a call to this entry by plain
            // key lookup.
            citAddress="sip:"+intent.getStringExtra("citAddress")+"@"+SipAccount[2];
            Object[] temp={id_citta,ndoor,NomeCit,datetime};
            // A missing "ndoor" extra reads as -1, so intents without a door number store nothing.
            if(ndoor!=-1){// non è una register non valida
                pendingNotifContent.put(citAddress,temp);
            }
        }

        Log.e("simplyaSmartCloud","Message onstartcommand linphone service");
        // Asks the system to recreate the service after it is killed, which is why the intent may
        // be null above.
        return START_STICKY;
    }

    //Funzione per l'update del pending notificcontent quando arriva una nuova notifica
    public void setNotifContent(String citAdd,Object[] notifContent){

        String citAddress;
        // Same key format as onStartCommand; a later entry for the same intercom replaces the
        // earlier one.
        citAddress="sip:"+citAdd+"@"+SipAccount[2];
        pendingNotifContent.put(citAddress,notifContent);

    }

    public RegistrationState getAccountState() {
        return AccountState;
    }

    /**
     * Ready means onCreate has finished.
     */
    public static boolean isReady() {
        return sInstance != null;
    }

    public static LinphoneService getInstance() {
        return sInstance;
    }

    /**
     * Null before onCreate completes and after onDestroy.
     */
    public static Core getCore() {
        return sInstance != null ? sInstance.mCore : null;
    }

    public void configureAccount() {

        // Index 0 is used as user name, 1 as password and 2 as SIP domain in the auth info and
        // identity below.
        SipAccount = impostazioniDoorActivity.getAccountShared(this);

        if (SipAccount != null) {
            // Any empty field, like a missing account, only raises the account alert on SIPcloud
            // when it exists; no proxy config is created then.
            if (SipAccount[0].isEmpty() || SipAccount[1].isEmpty() || SipAccount[2].isEmpty()) {
                if(SIPcloud.getInstance() != null){
                    SIPcloud.getInstance().setAccountAlert();
                }
            } else {

                // Auth info is created with only user name, password and domain; ha1 and algorithm
                // are cleared so the password is used.
                authInfo=Factory.instance().createAuthInfo(SipAccount[0],null,SipAccount[1],null,null,SipAccount[2]);
                authInfo.setHa1(null);
                authInfo.setAlgorithm (null);

                config= mCore.createProxyConfig();
                String identity="sip:"+SipAccount[0]+"@"+SipAccount[2];
                Address identityAddr =Factory.instance().createAddress(identity);
                config.edit();
                config.setIdentityAddress(identityAddr);
                config.setAvpfMode(AVPFMode.Disabled);
                // The registrar is the account domain with TLS transport, and AVPF is turned off
                // for this proxy.
                Address serverAddr = Factory.instance().createAddress( "<sip:" + SipAccount[2] + ";transport=tls>");
                config.setServerAddr(serverAddr.asStringUriOnly());
                Transports transport=mCore.getTransports();
                transport.setUdpPort(-1);
                transport.setTcpPort(-1);
                transport.setTlsPort(-1);
                mCore.setTransports(transport);
                // Changes between edit() and done() are applied as one batch; registration is
                // enabled here and performed by refreshRegisters below.
                config.enableRegister(true);
                config.done();

                mCore.addAuthInfo(authInfo);
                mCore.addProxyConfig(config);
                mCore.setDefaultProxyConfig(config);
                // Registration results come back through onRegistrationStateChanged in the
                // listener.
                mCore.refreshRegisters();
            }
        }else{
            if(SIPcloud.getInstance()!=null){
                SIPcloud.getInstance().setAccountAlert();
            }
        }

    }

    /**
     * Returns the live map, not a copy, so entries added by callers are seen by the listener and
     * onDestroy.
     */
    public HashMap<String, Object[]> getRingingNotifList() {

        return RingingNotifList;
    }

    //funzione di verifica dell'appartenenza del sip URI a uno dei citofoni configurati
    private boolean isInShared(Call call) {

        //Contenitore credenziali sip
        String[] SipAddress;

        //contenitore valori condivisi
        SharedPreferences prefAddress = PreferenceManager.getDefaultSharedPreferences(this);
        prefAddress.edit();
        Map<String, ?> keyMap = prefAddress.getAll();
        String citAddress;
        String citStored;
        // Only the bare URI of the caller is compared, so display names or URI parameters do not
        // affect the match.
        String citAddressCall = call.getRemoteAddress().asStringUriOnly();

        // scansione dei valori condivisi presenti
        for (String key : keyMap.keySet()) {

            // isolamento chiave di riferimento al citofono secondario di interesse
            if (key.contains("ListCit")){
                // Every preference whose key contains "ListCit" holds a stored intercom list;
                // getAddressFromShared splits it into user parts, each expanded to
                // "sip:<user>@<account domain>".
                citStored= prefAddress.getString(key,null);
                if(citStored != null) {
                    SipAddress = impostazioniDoorActivity.getAddressFromShared(citStored);

                    // aggiungo URL e dominio a ogni sip URI
                    for(int i=0; i<SipAddress.length;i++){

                        citAddress="sip:"+SipAddress[i]+"@"+this.SipAccount[2];

                        // Case-insensitive, so a caller URI differing only in letter case still
                        // counts as a configured intercom; the first match returns true and
                        // otherwise the scan ends with false.
                        if(citAddressCall.equalsIgnoreCase(citAddress)){
                            return true;
                        }
                    }
                }

            }

        }
        return false;

    }
    //funzione rimozione suoni
    public void rimozioneSuoni(){

        // Both objects are released and nulled so launchVibration recreates them on the next ring;
        // a released MediaPlayer cannot be started again.
        if (mp!=null){
            mp.stop();
            mp.release();
            mp=null;
        }
        if(vibrator!=null){
            vibrator.cancel();
            vibrator=null;
        }

    }

    //funzione per lanciare vibrazione/suoneria
    public void launchVibration(){

        // Lazy creation covers the case where rimozioneSuoni nulled these after a previous call.
        if(vibrator==null){
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        if(mp==null){
            // notifica sonora
            mp =  MediaPlayer.create(LinphoneService.this, R.raw.ring_default);
        }

        // With the phone ringer in normal mode the ring tone loops until rimozioneSuoni; in silent
        // or vibrate mode the device vibrates instead, if it has a vibrator.
        if(audioManager.getRingerMode()== AudioManager.RINGER_MODE_NORMAL) {
            mp.setLooping(true);
            mp.start();
        }else if(vibrator.hasVibrator()){

            // pattern di vibrazione Android attuale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(!vibrator.hasAmplitudeControl()){
                    org.linphone.core.tools.Log.e("Message Vibrator Service","Device not support amplitudeControl of vibration");
                }
                // Waveform of 1000 ms off then 1000 ms on; repeat index 0 restarts it from the
                // first entry, so it runs until cancel().
                long[] patternOreo = { 1000, 1000};
                vibrator.vibrate(VibrationEffect.createWaveform(patternOreo,0)); //0 for the repetition of vibration
            }else {
                // per Android 26- Oreo Version
                long[] pattern = {1000, 1000};
                // Older API levels take the same pattern and repeat index through the deprecated
                // vibrate(long[], int).
                vibrator.vibrate(pattern, 0);
            }
        }else{
            org.linphone.core.tools.Log.e("Message Vibrator Service","Device not support vibrator");

        }

    }

    @Override
    public void onCreate(){

        super.onCreate();

        //Dichiarazione contenitore audio
        mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        //Dichiarazioni varibili per la disattivazione della suoneria quando le suonerie smartphone sono silenziate
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // The ring player and vibrator are created up front, so the first ring does not wait on
        // creation.
        mp =  MediaPlayer.create(LinphoneService.this, R.raw.ring_default);
        //Servizio vibrator
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        //Inizializing mappa per valori in pending di doorNotification
        pendingNotifContent = new HashMap<>();

        RingingNotifList=new HashMap<>();

        Factory.instance().setDebugMode(true, "Linphone Mini");

        // Listener callbacks come from mCore.iterate(), which runs on the main looper through
        // mHandler, so it can touch the SIPcloud views directly.
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                Log.e("simplyaSmartCloud","State: " + state + " Message: " + message + " address: " +
                        call.getRemoteAddress().asStringUriOnly() +  "HEX" +
                        Integer.toHexString(System.identityHashCode(call)) + " ----> n-call:" + mCore.getCalls().length);

                // Incoming calls from URIs not stored as intercoms get no ring and no door data;
                // matching calls start a thread that waits for their notification data.
                if (call.getState() == Call.State.IncomingReceived){

                    //Verifica della presenza nella shared dell'indirizzo della chiamata in input
                    if (isInShared(call)) {

                        new ServiceWaitNotification(call).start();

                    }

                }

                // On any call end, sounds stop and audio routing returns to normal before the UI
                // and ringing notifications are cleared.
                if (state == Call.State.End){

                    update=false;

                    rimozioneSuoni();
                    // rimozione del display dalla modalità vivavoce
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);

                    if (SIPcloud.getInstance()!= null) {
                        if(call == SIPcloud.getInstance().getCall()){

                            SIPcloud.getInstance().setBackgroundBar(false,false);
                            SIPcloud.getInstance().setCall(null);

                            // The displayed call has ended: outside the app SIPcloud is finished
                            // unless anothercall is set; inside the app only the accepted-call
                            // screen and stored address are reset.
                            if(!inApp){

                                if(!anothercall){
                                    SIPcloud.getInstance().finish();
                                }else{
                                    anothercall=false;
                                }

                            }else{

                                SIPcloud.getInstance().setAcceptedCallScreen(false);
                                SIPcloud.getInstance().setNotifCallAddress(null);
                            }
                        }
                    }
                    // A call that ends while still listed as ringing is treated as missed: its
                    // notification is cancelled, a lost-call entry is logged from
                    // pendingNotifContent, and the entry is removed.
                    if(RingingNotifList.size()>0){
                        if(RingingNotifList.containsKey(call.getRemoteAddress().asStringUriOnly())){
                            Object[] citData=RingingNotifList.get(call.getRemoteAddress().asStringUriOnly());
                            int notificationId= (int)citData[0];
                            NotificationManager notificationManager =(NotificationManager) LinphoneService.sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
                            if(notificationManager!=null) {
                                // Clear the notification
                                notificationManager.cancel(notificationId );
                                LostNotification(call.getRemoteAddress().asStringUriOnly());
                                RingingNotifList.remove(call.getRemoteAddress().asStringUriOnly());
                            }
                        }
                    }
                }else if (state == Call.State.StreamsRunning){

                    // Once media flows the call is answered, so it leaves the ringing list without
                    // a lost-call log, and ringing stops.
                    if(RingingNotifList.size()>0){

                        if(RingingNotifList.containsKey(call.getRemoteAddress().asStringUriOnly())){

                            RingingNotifList.remove(call.getRemoteAddress().asStringUriOnly());
                        }
                    }

                    // gestione della suoneria
                    rimozioneSuoni();

                    // attivazione del display nella modalità vivavoce
                    mAudioManager.setSpeakerphoneOn(true);
                    // Speakerphone with communication mode routes the answered intercom audio to
                    // the loudspeaker.
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                }else if(state == Call.State.IncomingEarlyMedia ){

                }

                if (state==Call.State.OutgoingInit){
                    SIPcloud.getInstance().setProgressBar(true);
                }

                // Redraws SIPcloud only for the call it displays, based on that call's current
                // state.
                if(SIPcloud.getInstance() != null){
                    if(call == SIPcloud.getInstance().getCall()){
                        if(SIPcloud.getInstance().getCall().getState()!=Call.State.End){
                            if(SIPcloud.getInstance().getCall() != null) {
                                if(SIPcloud.getInstance().getCall().getState() == Call.State.IncomingEarlyMedia){
                                    SIPcloud.getInstance().setProgressBar(false);
                                }
                                if (SIPcloud.getInstance().getCall().getState() == Call.State.StreamsRunning) {
                                    // When more than one call exists, the streaming call is
                                    // re-invited once with video enabled; update blocks repeats
                                    // until the call ends.
                                    if(!update) {
                                        if (LinphoneService.this.mCore.getCalls().length > 1) {
                                            CallParams params = LinphoneService.this.mCore.createCallParams(call);
                                            params.enableVideo(true);
                                            call.update(params);
                                            update = true;
                                        }
                                    }
                                    SIPcloud.getInstance().setProgressBar(false);
                                    SIPcloud.getInstance().setBackgroundBar(true,true);
                                    SIPcloud.getInstance().setDeclineVisibility(true);
                                }else{
                                    // Early media or early updating shows the bar in its early
                                    // form; any other non-streaming state hides the decline
                                    // control and the bar.
                                    if (SIPcloud.getInstance().getCall().getState() == Call.State.IncomingEarlyMedia||
                                            SIPcloud.getInstance().getCall().getState() == Call.State.EarlyUpdating) {
                                        SIPcloud.getInstance().setBackgroundBar(false, true);
                                    }else{
                                        SIPcloud.getInstance().setDeclineVisibility(false);
                                        SIPcloud.getInstance().setBackgroundBar(false,false);
                                    }
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public void onRegistrationStateChanged(Core mCore, ProxyConfig config, RegistrationState state, String message) {
                Log.e("simplyaSmartCloud","Message reg: "+message + "Stato: "+state);
                // Keeps the latest proxy config so onDestroy can unregister it, and the state so
                // earlyCall and acceptCall can redraw it later.
                LinphoneService.this.config=config;
                // attributo registrazione di servizio
                AccountState=state;

                if (SIPcloud.getInstance()!= null) {
                    SIPcloud.getInstance().setAccountState(state);
                    drawRegistration(AccountState);
                }
            }
        };

        // Logged once as a start marker in the core's log.
        org.linphone.core.tools.Log.i(START_LINPHONE_LOGS);

        mHandler = new Handler(Looper.getMainLooper());
        // The core is created without config files, so every setting comes from configureCore and
        // configureAccount.
        mCore = Factory.instance().createCore(null, null, this);

        mCore.addListener(mCoreListener);

        // Settings are applied before start so the core begins with its codecs, media files and
        // policies already in place.
        configureCore();

        mCore.start();

        // The core only processes network events and fires callbacks when iterate() is called; the
        // timer thread posts each tick to the main looper so iterate and all callbacks run there,
        // about 20 times a second with the 50 ms period.
        TimerTask lTask =
                new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCore != null) {
                                            mCore.iterate();
                                        }
                                    }
                                });
                    }
                };

        mTimer = new Timer("Linphone scheduler");
        mTimer.schedule(lTask, 0, 50);

        // cancello il servizio in caso non ci siano call attive entro 20 secondi
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked every 20 seconds: with no calls and no SIPcloud instance the service
                    // stops, otherwise the check is rescheduled; once onDestroy nulls mCore the
                    // chain ends.
                    if (mCore != null) {
                        if (mCore.getCalls().length == 0&&SIPcloud.getInstance()==null) {
                            stopSelf();
                            Log.e("simplyaSmartCloud", "Message stopselftimer");
                        } else {
                            mHandler.postDelayed(this, 20000);
                        }
                    }

                }
            }, 20000);

         Log.e("simplyaSmartCloud","Message oncreate linphone service");

        // ottenere le credenziali per l'account sip da account shared preference
        configureAccount();

        // Published last, so other code only sees the service after core, timer and account are
        // set up.
        sInstance = this;
    }

    //funzione per la chiamata pseudo-diretta
    public void earlyCall(int id_citta,String citAddressCall){

        // Builds the door list for the city's stored intercom entry, shown later in a spinner.
        String SipCat[] = impostazioniDoorActivity.getDoorFromShared(impostazioniDoorActivity.getSharedCitAddress(id_citta, this));
        boolean UnlockDoor = getUnlockedDoorFromAddress(id_citta, citAddressCall);
        Integer Commands=getCommandsDoorFromAddress(id_citta, citAddressCall);

        ArrayAdapter<String> dataAdapterCit = new ArrayAdapter<>(LinphoneService.this, R.layout.activity_listview, SipCat);

        org.linphone.core.tools.Log.e("Message early address:", citAddressCall+"");
        // Looks up the ringing call by the same "sip:<user>@<domain>" URI used as notification
        // key.
        Call call=mCore.findCallFromUri(citAddressCall);

        if(call!=null){
            org.linphone.core.tools.Log.e("Message early address2:", call.getRemoteAddress().asStringUriOnly()+Integer.toHexString(System.identityHashCode(call)));
        }

        if(mCore!=null){
            // Early media lets audio and video arrive before answering; the local camera is turned
            // off so video only comes from the intercom.
            if(mCore.getCalls().length > 0 && call!=null){
                if (SIPcloud.getInstance() != null) {
                    SIPcloud.getInstance().setCall(call);
                }
                call.acceptEarlyMedia();
                call.enableCamera(false);
            }
        }

        if (SIPcloud.getInstance()!= null) {
            // Pushes the current registration state, then the call address, door list, unlock flag
            // and command value into SIPcloud; earlyCall also makes the early controls visible.
            drawRegistration(getAccountState());

            SIPcloud.getInstance().setNotifCallAddress(citAddressCall);
            SIPcloud.getInstance().setSpinnerAdapter(dataAdapterCit);
            SIPcloud.getInstance().setEarlyVisibility();
            SIPcloud.getInstance().setApriPorta(UnlockDoor);
            SIPcloud.getInstance().setDoorCommand(Commands);
            SIPcloud.getInstance().setAcceptedCallScreen(true);
        }

    }

    //Ritorna i comandi associati a un citofono a partire dal suo indirizzo
    public Integer getCommandsDoorFromAddress(int id_citta, String address){

        //forzo l'update del prefDoor in caso di modifiche ancora non tradotte in variabili
        String citAddressConc = impostazioniDoorActivity.getSharedCitAddress(id_citta, this);

        // Address list and command list are parallel arrays from the same stored entry, matched by
        // index.
        String SipCat[] = impostazioniDoorActivity.getAddressFromShared(citAddressConc);
        Integer Commands[] = impostazioniDoorActivity.getCommandFromShared(citAddressConc);

        // allineo indirizzo della chiamata in early allo stesso formato di notifica
        for(int i=0;i<SipCat.length;i++){        //aggiungo URL e dominio a ogni sip URI
            // Rewrites each user part into a full URI with the account domain, e.g. user "12" on
            // domain "d" becomes "sip:12@d", then compares ignoring case.
            SipCat[i]= "sip:"+SipCat[i]+"@"+SipAccount[2];

            if(SipCat[i].equalsIgnoreCase(address)){

                return Commands[i];
            }
        }

        // Returns 0 when no stored intercom has this address.
        return 0;
    }

    //Ritorna lo stato di sblocco/non sblocco associato a un citofono a partire dal suo indirizzo
    public boolean getUnlockedDoorFromAddress(int id_citta, String citAddress){

        //forzo l'update del prefDoor in caso di modifiche ancora non tradotte in variabili
        String citAddressConc = impostazioniDoorActivity.getSharedCitAddress(id_citta, this);

        // Unlock flags are indexed like the address list, so position i belongs to address i.
        String SipCat[] = impostazioniDoorActivity.getAddressFromShared(citAddressConc);
        boolean unlockdoor[] = impostazioniDoorActivity.getUnlockDoorFromShared(citAddressConc);

        // allineo indirizzo della chiamata in early allo stesso formato di notifica
        for(int i=0;i<SipCat.length;i++){        //aggiungo URL e dominio a ogni sip URI
            SipCat[i]= "sip:"+SipCat[i]+"@"+SipAccount[2];

            if(SipCat[i].equalsIgnoreCase(citAddress)){

                // The first matching address decides; false when none match.
                return unlockdoor[i];
            }
        }

        return false;
    }

    //funzione per accettazione chiamata
    public void acceptCall(int id_citta,String citAddressCall){

        // Same UI data as earlyCall, but the call is answered fully with accept() instead of early
        // media.
        String SipCat[] = impostazioniDoorActivity.getDoorFromShared(impostazioniDoorActivity.getSharedCitAddress(id_citta, this));
        boolean UnlockDoor = getUnlockedDoorFromAddress(id_citta, citAddressCall);
        Integer Commands=getCommandsDoorFromAddress(id_citta, citAddressCall);

        ArrayAdapter<String> dataAdapterCit = new ArrayAdapter<>(LinphoneService.this, R.layout.activity_listview, SipCat);

        Log.e("Message mCore is null2?",""+(mCore==null));
        org.linphone.core.tools.Log.e("Message accept address:", citAddressCall+"");
        Call call=this.mCore.findCallFromUri(citAddressCall);

        if(mCore!=null){
            if(mCore.getCalls().length > 0 && call!=null) {
                if (SIPcloud.getInstance() != null) {
                    SIPcloud.getInstance().setCall(call);
                }
                // Answering moves the call towards StreamsRunning, where the listener stops
                // ringing and switches to speakerphone.
                call.accept();
                call.enableCamera(false);
            }
        }

        if (SIPcloud.getInstance()!= null) {

            drawRegistration(getAccountState());

            SIPcloud.getInstance().setNotifCallAddress(citAddressCall);
            SIPcloud.getInstance().setSpinnerAdapter(dataAdapterCit);
            SIPcloud.getInstance().setApriPorta(UnlockDoor);
            SIPcloud.getInstance().setDoorCommand(Commands);
            SIPcloud.getInstance().setAcceptedCallScreen(true);
        }

    }

    //funzione per rifiuto chiamata
    public void declineCall(String citAddressCall){

        Call call = mCore.findCallFromUri(citAddressCall);

        if(mCore!=null) {
            // Declines with Reason.Declined only when the core holds calls and the URI was found.
            if (mCore.getCalls().length > 0 && call!=null) {
                call.decline(Reason.Declined);
            }
        }
    }
    //funzione disegno del servizio in base allo stato d'account nella registrazione
    public void drawRegistration(RegistrationState state) {

        // Ok, Failed and None redraw only on a change of ThState; Progress redraws every time.
        if (state == RegistrationState.Ok) {
            // Shows the registered user name with only led_c visible.
            if (!ThState) {
                SIPcloud.getInstance().setConnectionState(getString(R.string.mainConnesso)+": "+authInfo.getUsername(), true,R.color.inserimento_color);
                SIPcloud.getInstance().led_c.setVisibility(View.VISIBLE);
                SIPcloud.getInstance().led_d.setVisibility(View.INVISIBLE);
                SIPcloud.getInstance().led.setVisibility(View.INVISIBLE);
                SIPcloud.getInstance().led_p.setVisibility(View.INVISIBLE);
                ThState = true;
            }
        } else if (state == RegistrationState.Failed) {
            if (ThState) {
                SIPcloud.getInstance().setConnectionState(""+getString(R.string.doorFailure), false,R.color.allarmeArea_color);
                SIPcloud.getInstance().led_c.setVisibility(View.INVISIBLE);
                SIPcloud.getInstance().led_d.setVisibility(View.VISIBLE);
                SIPcloud.getInstance().led.setVisibility(View.INVISIBLE);
                SIPcloud.getInstance().led_p.setVisibility(View.INVISIBLE);
                ThState = false;
            }
        } else if (state == RegistrationState.Progress) {
            // Progress shows led_p without touching ThState, so a later Ok or Failed still redraws
            // according to the previous flag.
            SIPcloud.getInstance().setConnectionState(getString(R.string.mainRunConnesso)+"...", false, R.color.notification_color);
            SIPcloud.getInstance().led_c.setVisibility(View.INVISIBLE);
            SIPcloud.getInstance().led_d.setVisibility(View.INVISIBLE);
            SIPcloud.getInstance().led_p.setVisibility(View.VISIBLE);
            SIPcloud.getInstance().led.setVisibility(View.INVISIBLE);
        } else if (state == RegistrationState.None) {

            // None shows the not-connected message with led_d, the same indicator as Failed.
            if (ThState) {
                SIPcloud.getInstance().setConnectionState(""+getString(R.string.mainNotWifi), false, R.color.allarmeArea_color);
                SIPcloud.getInstance().led_c.setVisibility(View.INVISIBLE);
                SIPcloud.getInstance().led_d.setVisibility(View.VISIBLE);
                SIPcloud.getInstance().led.setVisibility(View.INVISIBLE);
                SIPcloud.getInstance().led_p.setVisibility(View.INVISIBLE);
                ThState=false;
            }
        }
    }

    //funzione per inserimento della notifica nel log delle perse
    public void LostNotification(String CitUrl){

        // Reads the door data stored for this URI by onStartCommand or setNotifContent, in the
        // layout {city id, door number, name, time}.
        Object[] tempdataCit = pendingNotifContent.get(CitUrl);

        int id_city=(int)tempdataCit[0];
        int ndoor=(int)tempdataCit[1];
        String citLogName=(String)tempdataCit[2];
        Date dataTempC=(Date)tempdataCit[3];

        // Passes name, call time in milliseconds and door number to the manager of that city id.
        USBCombiManager.getInstance(id_city).CallLostNotif(citLogName, dataTempC.getTime(), ndoor);

    }

    //Distruzione del servizio
    @Override
    public void onDestroy() {

        // Every ringing notification still present is cancelled and logged as lost, so stopping
        // the service during a ring leaves a missed-call entry.
        for(Map.Entry<String, Object[]>entry : RingingNotifList.entrySet()){
            Object[] citData=RingingNotifList.get(entry.getKey());
            int notificationId=(int)citData[0];
            NotificationManager notificationManager=
                    (NotificationManager) LinphoneService.this.getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager!=null) {
                notificationManager.cancel(notificationId);
                LostNotification(entry.getKey().toString());
            }
        }

        // With the device locked, the SIPcloud instance is finished together with the service.
        if(myKM.inKeyguardRestrictedInputMode()) {
            if (SIPcloud.getInstance() != null) {
                SIPcloud.getInstance().finish();
            }
        }

        // Registration is disabled and refreshed before the core stops so the server is told the
        // account is gone.
        if (config != null) {
            config.edit();
            config.enableRegister(false);
            config.done();
            mCore.setDefaultProxyConfig(config);
            mCore.refreshRegisters();
        }
        // Stops new iterate posts; runnables already queued check mCore for null and do nothing
        // after it is cleared below.
        mTimer.cancel();
        rimozioneSuoni();

        // The core is stopped before its listener is removed and the field cleared, which also
        // ends the 20-second self-stop loop.
        if (mCore != null) {
            mCore.stop();
            mCore.removeListener(mCoreListener);
            mCore = null;
        }
        sInstance = null;
        super.onDestroy();

        Log.e("simplyaSmartCloud" , "Message: Servizio distrutto");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service, which runs onDestroy.
        stopSelf();
        org.linphone.core.tools.Log.e("service ontaskremoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static String getDeviceName(Context context) {

        // Tries the global device name (API 17 and later), then the Bluetooth adapter name, then
        // the "bluetooth_name" secure setting, and finally manufacturer plus model, each only if
        // the previous gave null.
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (name == null) {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice != null) {
                name = myDevice.getName();
            }
        }
        if (name == null) {
            name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        }
        if (name == null) {
            name = Build.MANUFACTURER + " " + Build.MODEL;
        }

        return name;
    }

    private void configureCore() {

        // The user agent sent to the SIP server combines the app name and version with this device
        // name and the SDK version and branch strings.
        String userAgentDetails = "SIP Cloud/" + "2.08 " + "(" + getDeviceName(this) + ") LinphoneSDK";
        mCore.setUserAgent(
                userAgentDetails,
                getString(R.string.linphone_sdk_version) + " (" + getString(R.string.linphone_sdk_branch) + ")");

        // Creates the user-certs folder under the app's files directory on first run; a failure is
        // only logged and the path is still handed to the core.
        String basePath = getFilesDir().getAbsolutePath();
        String userCerts = basePath + "/user-certs";
        final File file = new File(userCerts);
        if (!file.exists()) {
            if (!file.mkdir()) {
                org.linphone.core.tools.Log.e(userCerts + " can't be created.");
            }
        }

        // Local capture is off, while the policy below accepts and starts video, so video is
        // received but not sent.
        mCore.enableVideoCapture(false);

        mCore.setUserCertificatesPath(userCerts);

        initLinphoneCoreValues(basePath);

        VideoActivationPolicy vap = mCore.getVideoActivationPolicy();
        vap.setAutomaticallyAccept(true);
        vap.setAutomaticallyInitiate(true);
        mCore.setVideoActivationPolicy(vap);

        mCore.enableEchoCancellation(true);

        mCore.enableAdaptiveRateControl(true);

        // Caps download bandwidth at 256, with adaptive rate control set above.
        mCore.setDownloadBandwidth(256);

        // Incoming call timeout of 130 seconds before the core ends an unanswered call.
        mCore.setIncTimeout(130);

        // alloco i payloadType audio
        PayloadType[] audioPayloadTypes = mCore.getAudioPayloadTypes();

        // Only the entries at positions 3 and 4 of the core's audio codec list stay enabled and
        // all others are disabled; with fewer than four entries none remain enabled.
        for (int i=0; i<audioPayloadTypes.length;i++) {
            if (i==3 || i==4) {
                audioPayloadTypes[i].enable(true);
            } else {
                audioPayloadTypes[i].enable(false);
            }
        }

        // Writes the changed enable flags back to the core.
        mCore.setAudioPayloadTypes(audioPayloadTypes);
    }

    private void initLinphoneCoreValues(String basePath) {

        // The core plays no ring of its own; ringing comes from launchVibration once door data has
        // arrived.
        mCore.setRing(null);
        mCore.setRingback(basePath+ "/ringback.wav");

        mCore.setPlayFile(basePath + "/toy_mono.wav");

    }

    //Classe thread che permette di attendere l'arrivo della notifica relativa a una chiamata
    private class ServiceWaitNotification extends Thread {
        /**
         * Remote URI taken once at construction, used as the key into pendingNotifContent.
         */
        String callAddress= "";
        private final Call mCall;

        ServiceWaitNotification(Call call) {
            mCall = call;
            callAddress = call.getRemoteAddress().asStringUriOnly();

        }

        @Override
        public void run() {

            boolean singalReceived=false;

            Long start=System.currentTimeMillis();

            // Polls every 10 ms for up to 10000 ms, about 1000 checks, until door data for this
            // URI appears.
            while (((System.currentTimeMillis()-start)<10000)&&!singalReceived){//attesa massima di 10 secondi
                singalReceived=pendingNotifContent.containsKey(callAddress);
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Without data within 10 seconds nothing happens and the call neither rings nor
            // vibrates.
            if (singalReceived){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String NomeCit;
                        int id_citta,ndoor;
                        Date datetime;
                        Object[] temp=pendingNotifContent.get(callAddress);
                        // Re-checks on the main looper that the data is present, the core is alive
                        // and the call is still ringing, since it may have ended during the wait.
                        if (temp!= null && mCore != null && mCall.getState() == Call.State.IncomingReceived){
                            id_citta=(int)temp[0];
                            ndoor=(int)temp[1];
                            NomeCit=(String)temp[2];
                            datetime=(Date)temp[3];

                            // The last argument tells gestioneBipDoor whether the device is
                            // locked.
                            if(!myKM.inKeyguardRestrictedInputMode()) {
                                USBCombiManager.getInstance(id_citta).gestioneBipDoor(NomeCit, datetime.getTime(), ndoor,callAddress,false);
                            }else{
                                USBCombiManager.getInstance(id_citta).gestioneBipDoor(NomeCit, datetime.getTime(), ndoor,callAddress,true);
                            }
                            // Starts ring or vibration, which runs until rimozioneSuoni on answer,
                            // end or destroy.
                            launchVibration();
                        }
                    }
                });
            }

        }
    }

}
