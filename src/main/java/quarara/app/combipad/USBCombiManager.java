package quarara.app.combipad;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.InserimentoCodiceInsDisActivity;
import com.quarara.simplyaandroidcloud.MainActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.SIPcloud;
import com.quarara.simplyaandroidcloud.Service.LinphoneService;
import com.quarara.simplyaandroidcloud.Service.NotificationBroadcastReceiver;
import com.quarara.simplyaandroidcloud.StatoZoneActivity;
import com.quarara.simplyaandroidcloud.VideoAllActivity;
import com.quarara.simplyaandroidcloud.VideoLiveActivity;
import com.quarara.simplyaandroidcloud.impostazioniDoorActivity;
import com.quarara.simplyaandroidcloud.item.ItemStatoImpianto;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.network.NetworkManager;
import quarara.app.combipad.programmazione.DatiAmbiente;
import quarara.app.combipad.programmazione.DatiImpianto;
import quarara.app.combipad.programmazione.DatiProgrammazione;
import quarara.app.combipad.programmazione.FunzioniUtili;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.ArrayUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

/*
 * Manages the link to a control panel: decodes the packets it sends,
 * answers them and raises the user notifications.
 */
public class USBCombiManager {
	/**
	 * Timer whose expiry sends the next state request. A new instance replaces it each time
	 * polling is rescheduled, so a cancel only stops the latest one, and a null check is needed
	 * before the first packet is handled.
	 */
	public timerState reqState;
	
	/**
	 * Equals the only message what value the private handler accepts; that handler compares
	 * against a literal 0 rather than this constant.
	 */
	private static final int USBAccessoryWhat = 0;
	
	public Impostazioni mImpostazioni=null;
	
	public static final int UPDATE_LED_SETTING=1;
	public static final int LEDTASTIERA_STATUS_CHANGE=2;
	public static final int DISPLAY_STATUS=4;

	/**
	 * Command codes as plain integers. The READ decoder switches on hex literals with the same
	 * values, for example 0x07 is COMMAND_UPDATE_PROG_DATA, 0x08 is COMMAND_UPDATE_STATUS, 0x0E is
	 * COMMAND_UPDATE_PERIODIC and 0x13 is COMMAND_UPDATE_TROUBLES.
	 */
	public static final int APP_CONNECT=128;
	public static final int APP_DISCONNECT=143;
	public static final int COMMAND_CHANGE_CODE=145;
	public static final int COMMAND_ENABLE_WIN_KEYPAD=6;
	public static final int COMMAND_ERASE_ALARM_MEMORY=34;
	public static final int COMMAND_EXEC_MACRO=43;
	public static final int COMMAND_INIT_BYPASS=37;
	public static final int COMMAND_INIT_CHIME=35;
	public static final int COMMAND_KEY_KEYPAD=5;
	public static final int COMMAND_POWER_CONNECT=133;
	public static final int COMMAND_POWER_DISCONNECT=134;
	public static final int COMMAND_READ_LOG=41;
	public static final int COMMAND_READ_PROG_DATA=80;
	public static final int COMMAND_READ_TIMER_PROG=44;
	public static final int COMMAND_REQ_CODE=42;
	public static final int COMMAND_REQ_STATE=31;
	public static final int COMMAND_RESET_TIME_LOAD_MEASURE=90;
	public static final int COMMAND_SAVE_TIMER_PROG=48;
	public static final int COMMAND_SET_ADDRESS=64;
	public static final int COMMAND_SET_ARMING=46;
	public static final int COMMAND_SET_ARMING_EXTRA=49;
	public static final int COMMAND_SET_BYPASS=38;
	public static final int COMMAND_SET_CHIME=36;
	public static final int COMMAND_SET_COMMAND=32;
	public static final int COMMAND_SET_COMMAND_THERM=50;
	public static final int COMMAND_SET_DATE=39;
	public static final int COMMAND_SET_SIM_EXPIRE=33;
	public static final int COMMAND_SET_STATUS_THERM=51;
	public static final int COMMAND_SET_TEMPERATURE=52;
	public static final int COMMAND_SET_TIME=40;
	public static final int COMMAND_SET_TIMER_STATUS=45;
	public static final int COMMAND_UPDATE_ALARM_MEMS=20;
	public static final int COMMAND_UPDATE_AREAS_EXTRA=18;
	public static final int COMMAND_UPDATE_BYPASS_CODE=22;
	public static final int COMMAND_UPDATE_COMM_STATUS=9;
	public static final int COMMAND_UPDATE_CURR_CODE=25;
	public static final int COMMAND_UPDATE_DATA_ENERGY=53;
	public static final int COMMAND_UPDATE_EXTRAS=17;
	public static final int COMMAND_UPDATE_GSM=16;
	public static final int COMMAND_UPDATE_LOG_DATA=23;
	public static final int COMMAND_UPDATE_MACRO=24;
	public static final int COMMAND_UPDATE_MISSED_ARM=28;
	public static final int COMMAND_UPDATE_PARAM_COMM=11;
	public static final int COMMAND_UPDATE_PARAM_OUT=10;
	public static final int COMMAND_UPDATE_PARAM_PANEL=12;
	public static final int COMMAND_UPDATE_PERIODIC=14;
	public static final int COMMAND_UPDATE_PROG_DATA=7;
	public static final int COMMAND_UPDATE_REQUEST=21;
	public static final int COMMAND_UPDATE_STATUS=8;
	public static final int COMMAND_UPDATE_THERM=30;
	public static final int COMMAND_UPDATE_THERMIC=27;
	public static final int COMMAND_UPDATE_TIMER_PROG=26;
	public static final int COMMAND_UPDATE_TROUBLES=19;
	public static final int COMMAND_UPDATE_ZONES=13;
	public static final int COMMAND_UPDATE_ZONES_EXTRA=15;
	public static final int COMMAND_UPDATE_ZONE_ARMING=29;
	public static final int COMMAND_ZONE_ARMING=47;
	public static final int GRANT_PROGR=132;

	/**
	 * Reply codes. 0xE6 (inOK) and 0xF5 (inErr) are the second byte of the 4-byte positive and
	 * negative acknowledgements built in the READ handler. busy (0xF9), in_manut (0xFE), not_allow
	 * (0xFB), not_allow_cent (0xF6) and not_conn_cloud (0xF8) match decoder cases that drop or
	 * mark the link as not connected.
	 */
	public static final int busy=249;
	public static final int cloud_sim_scad=244;
	public static final int cloud_sync=242;
	public static final int enable_premium=129;
	public static final int enable_premium_used=255;
	public static final int get_premium_state=131;
	public static final int inErr=245;
	public static final int inOK=230;
	public static final int in_manut=254;
	public static final int not_allow=251;
	public static final int not_allow_cent=246;
	public static final int not_conn_cloud=248;

	/**
	 * Registry of managers keyed by plant id, created by initInstance. A LinkedHashMap keeps
	 * database order when iterated. Several static methods dereference it without a null check, so
	 * initInstance must run first.
	 */
	static private LinkedHashMap<Integer, USBCombiManager> um = null;

	private PowerManager.WakeLock wl=null;
	

	/**
	 * Link to the panel. Its reads feed the READ loop and its writes carry every acknowledgement
	 * and request; several write calls run on short-lived threads.
	 */
	private  NetworkManager netManager = null;
	
	/**
	 * UI-side handler set by attach and cleared by detach. Decoded packets and connection states
	 * are forwarded to it inside a block synchronized on the handler, and a null value means no
	 * screen is listening.
	 */
	public Handler mainHandler = null;
	/**
	 * Programming data decoded from 0x07 and 0x0C packets or from the stored programming. The
	 * constructor links the same instance into datiImpianto and funzioniUtili.
	 */
	public DatiProgrammazione datiprog=null;
	
	/**
	 * Cleared whenever polling stops after a final flag or after the resend limit.
	 */
	public volatile boolean send = false;
	/**
	 * Command code of the last packet whose checksum was correct. A negative acknowledgement
	 * echoes this value rather than the code of the corrupt packet, which cannot be trusted.
	 */
	private byte lastTD;
	
	/**
	 * True between attach and the startPolling countdown or CaricaImpostazioni. The READ loop uses
	 * it to decide whether to keep polling or close the link, and other managers read it to decide
	 * whether the app may exit.
	 */
	public volatile boolean isAppForeground = false;
				  
	/**
	 * Latch for the chime sound. It goes false while a chime plays so that repeated status packets
	 * with AvvisoChime above 0 do not restart the sound, and it returns to true when AvvisoChime
	 * drops to 0.
	 */
	private boolean chimeBool = true;
	/**
	 * Lock around the camera configuration load started in attach, so that two plants attaching
	 * close together do not load at the same time.
	 */
	public static  Object startCamSync = new Object();
	/**
	 * Single player shared by every manager, because the field is static. A new chime releases any
	 * previous player first.
	 */
	private static MediaPlayer mp;
	private static boolean isPlayCam = false;
	private static AudioManager am;
	/**
	 * Last negative acknowledgement sent for a failed programming packet; fail3state resends it.
	 */
	private byte[] lastFail;
	
	/**
	 * Timeout for a code check. If no answer clears the pending state within 20 s, checkCodeBack
	 * goes back to 0, so the next final flag can ask again.
	 */
	CountDownTimer nullCheckCodeBack = new CountDownTimer(20000, 20000) {

        public void onTick(long millisUntilFinished) {
       }
        public void onFinish() {
       	 mImpostazioni.checkCodeBack = 0;
        }
     };
	/**
	 * Started by detach. If attach does not cancel it within 20 s, it closes the link, forgets the
	 * baseline status and troubles both in memory and in the database, and exits the app unless
	 * another plant still needs it.
	 */
	public CountDownTimer startPolling = new CountDownTimer(20000, 20000) {

        public void onTick(long millisUntilFinished) {
       }
        public void onFinish() {
        	mImpostazioni.isCloudPrg=false;
        	Log.e("CombiPad","close2!");
        	netManager.disable(ctx);
        	InitZoneAllarmBack=false;
        	InitTroubles=false;
        	zoneAllarmBack = null;
        	isPeriodicArrived=false;
        	Troubles = null;
        	mImpostazioni.SalvaLastStatus(null);
        	mImpostazioni.SalvaLastTroubles(null);
        	boolean isOk=false;
        	// keep the app open while another plant is in foreground or any is in cloud programming
        	for(Integer key:um.keySet())
        	{
        		// Because this manager's isCloudPrg was cleared a few lines above, only other
        		// managers can set isOk here: another plant in foreground, or any plant in cloud
        		// programming.
        		if((mImpostazioni.id_impianto != key && um.get(key).isAppForeground)||
        		um.get(key).mImpostazioni.isCloudPrg == true)
        		{
        			isOk = true;
        		}
        	}
        	if(isOk == false)
        	{
        		setActiveImp(-1);
        		mImpostazioni.showFreeMess=false;
        		Log.e("CombiPad","close22!");
        		utility.EsciApp();
        	}
        	// Reset so that the next attach reloads the camera configuration.
        	isCamLoaded=false;
        	isAppForeground=false;
        	
       }
        
     };
     
     /**
      * Delay between a finished exchange and the next state request. timeFailState is the wait
      * before each resend of a failed negative acknowledgement.
      */
     public static int timeReqState = 800; //ms
     public static int timeFailState = 10000; //ms
     
     /**
      * Remaining resends for fail3state. It counts down from 2 and is restored to 2 when the
      * resends run out.
      */
     private int fail3statecont = 2;
  	 

	/**
	 * When false, a new code check is due once 15 minutes have passed since lastLogin. It is
	 * loaded from preferences by getEnableCode and changed by saveEnableCode.
	 */
	public static boolean enableStartCode =true;
	public static int lastStartCodeImp; 

	public FunzioniUtili funzioniUtili;
	
	/**
	 * Accumulates the raw programming blocks between a 0x0C packet and the final 0x07 block, so
	 * that they can be stored as a single hex string.
	 */
	public DatiProgs datiprogs;

    // resends the last failed packet until fail3statecont runs out
    public CountDownTimer fail3state = new CountDownTimer(
	    USBCombiManager.timeFailState,
	    USBCombiManager.timeFailState) {
	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
	    // Trace from 2: the first expiry resends and leaves 1, the second resends and leaves 0,
	    // and the third finds 0, restores 2 and stops polling. That gives two resends and about 30
	    // s in all after the first negative acknowledgement.
	    if (fail3statecont == 0) {
		fail3statecont = 2;
		if (reqState != null)
		    reqState.cancel();
		send = false;
	    } else {

		// The write runs on its own thread, and this callback does not wait for it before rearming
		// the timer.
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		    		if (netManager != null)
		    			netManager.write(lastFail);
		    }
		}).start();

		fail3statecont--;
		fail3state.start();
	    }
	}
    };

    private boolean isCamLoaded = false;
    /**
     * Counts onResume calls made while disconnected; it drives the back-off in onResume and is
     * reset once the link is up.
     */
    private int DisconnectRetry = 0;
    /**
     * Counts onResume calls made while no screen of this plant is attached; every eleventh call
     * checks whether the app may exit.
     */
    private int DisconnectStartApp = 0;
    public volatile boolean enterOnresume = false;
    /**
     * Set by onPause and cleared by onResume.
     */
    private boolean isPause = false;
    /**
     * Rolling counter from 0 to 99 that forms the low part of each notification id. It is
     * persisted per plant, and countBadges sums it over all plants to get the launcher badge.
     */
    public int notifyId = 0;
    private int retryConn = 0;
    /**
     * Time of the last notification saved by salvaNotifica.
     */
    public long last_time_notify = 0;
    private boolean deviceAttached = false;
    /**
     * Bytes received but not yet consumed. It carries a partial packet from one READ message to
     * the next.
     */
    Queue<Byte> myQ = new LinkedList<Byte>();
    /**
     * Status saved before a restart and loaded by setRestarted. The next 0x08 packet decodes it
     * first, so that the new status is compared against it.
     */
    private byte[] zoneAllarmBack = null;
    /**
     * Trouble data saved before a restart and loaded by setRestarted; the next 0x13 packet uses it
     * the same way as zoneAllarmBack.
     */
    private byte[] Troubles = null;
    /**
     * True once a baseline status is known. Without it, the first status after connecting would
     * report every armed area as a change.
     */
    public boolean InitZoneAllarmBack = false;
    /**
     * True once a baseline trouble list is known; until then, trouble changes raise no
     * notification.
     */
    public boolean InitTroubles = false;
    public boolean isPeriodicArrived = false;
    /**
     * Runs on the thread that created the manager. It reassembles and decodes packets for READ
     * messages and forwards connection-state messages to mainHandler.
     */
    private Handler handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    final int arg1 = msg.arg1;
	    // Messages with any what other than 0 are dropped without processing.
	    if (msg.what != 0)
		return;

	    switch (((USBAccessoryManagerMessage) msg.obj).type) {
	    case READ: {
		// set when the next state request has to go out at once
		boolean fastRequest = false;
		// set when the panel reports a configuration that is not allowed
		boolean notAllowed = false;
		// last data byte of the packet, it steers the next state request
		byte flagByte = 0;

		// Each pass reads what the link has available and handles at most one packet. The loop
		// ends when too little data is left, on a checksum failure, or on a decoder that returns.
		while (true) {
		    int readed = USBCombiManager.this.netManager.available();
		    // With fewer than 2 new bytes and nothing queued there is no packet to start, so the
		    // loop stops.
		    if (readed < 2 && USBCombiManager.this.myQ.size() == 0)
			break;
		    // Sized to the bytes available now. The same variable is later reused for the packet
		    // body.
		    byte[] buffer = new byte[readed];

		    if (readed > 0)
			USBCombiManager.this.netManager.read(buffer);

		    for (int i = 0; i < buffer.length; i++)
			USBCombiManager.this.myQ.add(buffer[i]);

		    // A packet needs at least 3 bytes, so this waits for the next READ message; the bytes
		    // stay queued.
		    if (USBCombiManager.this.myQ.size() < 3)
			return;
		    // Queue size before the packet is taken; it is used only in the log lines.
		    int counterPacket = USBCombiManager.this.myQ.size();
		    // The first byte is the total packet length, counting itself and the trailing
		    // checksum. For example, an acknowledgement 04 E6 07 E1 is 4 bytes long.
		    int packetLeng = (USBCombiManager.this.myQ.remove() & 0xFF);
		    int packetSize;
		    int cks;
		    byte[] ackPacket;

		    // Lengths of 2 or less cannot hold a command and a checksum, so they take the
		    // rejection branch below.
		    if (packetLeng > 2) {
			cks = 0;
			packetSize = 0;
			byte commandCode = 0;
			int theByte = 1;
			ackPacket = null;
			while (!USBCombiManager.this.myQ.isEmpty()) {
			    byte nowByte = USBCombiManager.this.myQ.remove();
			    // Running XOR of every byte after the length, the checksum included, so an intact
			    // packet ends at 0. Example 04 E6 07 E1: E6^07 gives E1, and E1^E1 gives 0.
			    cks = cks & 0xFF ^ nowByte & 0xFF;

			    // The first body byte is the command code; the body buffer holds the command and
			    // its data, without the length and the checksum.
			    if (theByte == 1) {
				if (packetLeng == 0)
				    packetSize = USBCombiManager.this.myQ.size() + 3;
				else
				    packetSize = packetLeng;
				// Example: a 6-byte packet [06][cmd][d1][d2][d3][cks] gives a 4-byte body holding
				// cmd, d1, d2 and d3.
				if (packetSize > 2) {
				    buffer = new byte[packetSize - 2];
				    buffer[0] = nowByte;

				} else
				    buffer = new byte[packetSize];
				commandCode = nowByte;

			    } else if (theByte == packetSize - 1) {
				// This byte is the checksum, so the running XOR now decides the acknowledgement.
				ackPacket = new byte[4];
				// Positive acknowledgement: length 4, inOK, the command code, and the XOR of the
				// two as its checksum. It is sent only after the decoder has run, and the decoder
				// may replace it or clear it.
				if (cks == 0) {
				    ackPacket[0] = 0x04;
				    ackPacket[1] = (byte) 0xE6;
				    ackPacket[2] = commandCode;
				    ackPacket[3] = (byte) ((ackPacket[1] & 0xFF) ^ (ackPacket[2] & 0xFF));
				    
				    // Recorded only for intact packets, so that a later negative acknowledgement
				    // can name the last command that was received correctly.
				    lastTD = commandCode;
				} else {
				    // Negative acknowledgement built in the same layout, with inErr in place of
				    // inOK and lastTD as the named command.
				    ackPacket[0] = 0x04;
				    ackPacket[1] = (byte) 0xF5;
				    ackPacket[2] = lastTD;
				    ackPacket[3] = (byte) ((ackPacket[1] & 0xFF) ^ (ackPacket[2] & 0xFF));
				    Log.e("CombiPad",
						"FALLITO: commandPacket[0]: " + buffer[0] + " cks="
							+ cks + " Lunghezza = " + buffer.length + " " + counterPacket
							+ " " + packetSize + " " + Hex.encodeHex(buffer));
				    // These values are COMMAND_UPDATE_PROG_DATA, COMMAND_UPDATE_PARAM_PANEL,
				    // COMMAND_UPDATE_LOG_DATA and COMMAND_UPDATE_TIMER_PROG, the multi-block
				    // transfers. For them the negative acknowledgement is sent at once and
				    // repeated by fail3state.
				    if(lastTD == 0x0C || lastTD == 0x07 || lastTD == 0x17 || lastTD == 0x1A){
					final byte[] sendR = ackPacket;

					new Thread(new Runnable() {
					    @Override
					    public void run() {
						if (netManager != null)
						    netManager.write(sendR);
					    }
					}).start();

					// Kept so that fail3state can resend the same bytes after each timeout.
					lastFail = ackPacket;

					// Starts the first 10 s wait before a resend.
					fail3state.start();
					ackPacket = null;
				    }else{
					// For other commands the pending state request is stopped, except after a 0x30
					// packet.
					if(lastTD!=0x30&&reqState!=null)reqState.cancel();
				    }
				}

				// The queue is emptied at the checksum byte, so any bytes of a following packet
				// that were already queued are discarded together with this packet.
				USBCombiManager.this.myQ.clear();
			    } else {
				buffer[theByte - 1] = nowByte;
			    }

			    // Stops once theByte reaches packetSize - 1, that is, right after the checksum
			    // byte has been consumed.
			    if (theByte > 0 && (buffer.length + 1) <= theByte)
				break;
			    theByte++;
			}
		    } else {

			// Rejection for a length byte of 2 or less, with the same negative acknowledgement and
			// retry rules as a checksum failure.
			final byte[] sendR = new byte[4];
			sendR[0] = 0x04;
			sendR[1] = (byte) 0xF5;
			sendR[2] = lastTD;
			sendR[3] = (byte) ((sendR[1] & 0xFF) ^ (sendR[2] & 0xFF));
			    Log.e("CombiPad",
				    "FALLITO: commandPacket[0]: " + buffer[0] + " cks=1 Lunghezza = "
					    + buffer.length + " " + counterPacket + " 0 " + Hex.encodeHex(buffer));
			    if(lastTD == 0x0C || lastTD == 0x07 || lastTD == 0x17 || lastTD == 0x1A){

				new Thread(new Runnable() {
				    @Override
				    public void run() {
					if (netManager != null)
					    netManager.write(sendR);
				    }
				}).start();

				lastFail = sendR;

				fail3state.start();
				ackPacket = null;

				
			    }else{
				if(lastTD!=0x30&&reqState!=null)reqState.cancel();
				ackPacket = sendR;
			    }
			    // cks is forced to 1 so that the check below returns without decoding.
			    packetSize = 0;
			    cks = 1;
		    }

		    // Any checksum failure returns here and waits for the next READ message. Polling may
		    // have been cancelled above, so only fail3state or a later packet restarts it.
		    if (cks != 0) {
			return;
		    }

		    // A valid packet stops the pending state request; the code after the decoder schedules
		    // the next one from the flag byte.
		    if (reqState != null)
			reqState.cancel();

		    // An empty body ends the loop without forwarding anything.
		    if (buffer.length < 1)
			break;

		    ((USBAccessoryManagerMessage) msg.obj).commandPacket = buffer;

		    Log.w("CombiPad",
			    new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + ": commandPacket[0]: "
				    + Hex.encodeHex(new byte[] { buffer[0] }) + " cks=" + cks
				    + " Lunghezza = " + buffer.length + " " + counterPacket + " "
				    + packetSize + " " + Hex.encodeHex(buffer));

		    // Unsigned command code, so that values such as 0xF5 match their case labels.
		    int dectU = buffer[0] & 0xFF;

		    try {
			switch (dectU) {
			// Packets in these groups end with a flag byte. It is removed before decoding and
			// later decides how polling continues.
			case 0x02:
			case 0x04:
			case 0x15:
			case 0x30: {
			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;
			    // 0x15 with a second byte of 0 is the answer to a code check; it only counts while
			    // a code packet is pending (checkCodeBack 2).
			    if (buffer1[0] == 0x15 && buffer1[1] == 0 && mImpostazioni.checkCodeBack == 2) {
				nullCheckCodeBack.cancel();
				// NumeroCodice -1 closes the check without further action. A number from 1 to
				// Max_Codici + 1 counts as a valid login and restarts the 15 minute window; any
				// other number asks the screen for a new code.
				if (datiImpianto.CodiceInserito.NumeroCodice == -1) {
				    mImpostazioni.checkCodeBack = 0;
				} else if (datiImpianto.CodiceInserito.NumeroCodice != 0
					&& datiImpianto.CodiceInserito.NumeroCodice <= datiprog.Max_Codici + 1) {
				    mImpostazioni.lastLogin = System.currentTimeMillis();
				    mImpostazioni.checkCodeBack = 0;
				} else {
				    if (mainHandler != null) {
					synchronized (mainHandler) {
					    mainHandler
						    .obtainMessage(
							    msg.what,
							    new USBAccessoryManagerMessage(
								    USBAccessoryManagerMessage.MessageType.code_change))
						    .sendToTarget();
					}
				    }
				    // State 3 means the code-change screen has been requested; neither code branch
				    // after the flag byte runs until something resets it.
				    mImpostazioni.checkCodeBack = 3;
				}
			    }
			    break;
			}
			// 0x07 carries one block of programming data.
			case 0x07: {
			    // Flag 2 leaves any pending state request running instead of cancelling it or
			    // firing early.
			    flagByte = 2;
			    if (netManager != null)
				netManager.bRichProgr = false;

			    boolean progSaved = false;
			    try {
				// Each block is stored as [body length + 1][body], the layout
				// CaricaDatiProgrammazioneDaString reads back. For example, a 10-byte body is
				// stored as 0B followed by the 10 bytes.
				datiprogs.add((byte) (buffer.length + 1));
				datiprogs.addAll(buffer);
				// A block whose second byte is 0 ends the transfer. If bytes 4 and 5 are 01 06,
				// all accumulated blocks are saved; otherwise the acknowledgement becomes 04 F5 07
				// F2 (F5^07 = F2) and is sent at once.
				if ((buffer[1] & 0xFF) == 0) {
				    if (buffer[4] == 0x01 && buffer[5] == 0x06) {
					mImpostazioni.SalvaProgrammazione(ArrayUtils.toPrimitive(datiprogs.progbytes
						.toArray(new Byte[datiprogs.progbytes.size()])));
					progSaved = true;
				    } else {
					ackPacket[0] = (byte) 0x04;
					ackPacket[1] = (byte) 0xF5;
					ackPacket[2] = (byte) 0x07;
					ackPacket[3] = (byte) ((ackPacket[1] & 0xFF) ^ (ackPacket[2] & 0xFF));

					final byte[] sendR1 = ackPacket;
					Thread th1 = new Thread(new Runnable() {
					    @Override
					    public void run() {
						netManager.write(sendR1);
					    }
					});
					th1.start();
					// Waits for the write to finish before the decoder continues.
					try {
					    th1.join();
					} catch (InterruptedException e1) {
					    e1.printStackTrace();
					}
					ackPacket = null;
				    }
				}
			    } catch (Exception e) {
			    }

			    // After saving, the panel checksum recorded during the 0x50 handshake becomes the
			    // stored one, so the next handshake reports a match. A state request then goes out
			    // after 20 ms.
			    if (progSaved) {
				try {
				    mImpostazioni.SalvaCHK(mImpostazioni.tempchk);
				    datiprogs.count = 0;
				} catch (Exception e) {
				}
				fastRequest = true;
			    }

			    try {
				// Every block is decoded into datiprog, whether or not it ends the transfer.
				datiprog.deserialize(buffer);
			    } catch (Exception e2) {
				e2.printStackTrace();
				Log.e("CombiPad", "COMMAND_UPDATE_PROG_DATA - ERRORE!!!!!!!!!!!! "
					+ e2.getMessage());
			    }
			    break;
			}
			// 0x08 (COMMAND_UPDATE_STATUS) is the full system status, and changes in armed areas
			// between two statuses become a notification.
			case 0x08: {
			    // A status saved before a restart is decoded first and then dropped, so the
			    // comparison below uses it as the baseline.
			    if (zoneAllarmBack != null) {
				try {
					
				    NetworkManager.appendLog(USBCombiManager.this.mImpostazioni.id_impianto,
					    "Imp:"
						    + USBCombiManager.this.mImpostazioni.id_impianto
						    + "-"
						    + new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS").format(new Date())
						    + "\r\n" + ": Dati ricevuti prev: " + Hex.encodeHex(zoneAllarmBack)
						    + "\r\n");
				    datiImpianto.deserialize(zoneAllarmBack);

				} catch (Exception e) {
				    Log.e("CombiPad",
					    "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
						    + e.getMessage());

				}
				zoneAllarmBack = null;
				InitZoneAllarmBack = true;
				NetworkManager.appendLog(USBCombiManager.this.mImpostazioni.id_impianto,
					"Imp:"
						+ USBCombiManager.this.mImpostazioni.id_impianto
						+ "-"
						+ new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS").format(new Date())
						+ "\r\n" + ": SAVENULLVAR: " + (zoneAllarmBack == null) + "\r\n");
			    }

			    // Armed areas before decoding the new status; the boolean returned by
			    // CreaListaAreeInserite is used in the total arm and total disarm tests below.
			    final LinkedList<ItemStatoImpianto> areeInserite = new LinkedList<ItemStatoImpianto>();
			    boolean esclusoAree = funzioniUtili.CreaListaAreeInserite(areeInserite);

			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;
			    try {

				// Decodes the status without its flag byte; the same bytes are saved as the
				// baseline at the end of the case.
				datiImpianto.deserialize(buffer1);

				final LinkedList<ItemStatoImpianto> copyAree = new LinkedList<ItemStatoImpianto>();
				boolean esclusoAreeNew = funzioniUtili.CreaListaAreeInserite(copyAree);
				// LinkedList.equals compares elements in order, so the same areas in a different
				// order also count as a change.
				final boolean sameArees = areeInserite.equals(copyAree);
				// No notification before a baseline is known, so connecting with no stored status
				// stays silent.
				final boolean showNtf = InitZoneAllarmBack && !sameArees;
				if (showNtf) {
				    String vociDisinserite = "";
				    String vociInserite;
				    // Total arm: no area armed before and some armed after, with the two boolean
				    // results as shown and insCheck enabled. Total disarm is the mirror case with
				    // disCheck enabled.
				    if (mImpostazioni.backC && mImpostazioni.insCheck && !esclusoAree && areeInserite.isEmpty() && esclusoAreeNew && !copyAree.isEmpty())
								    			vociInserite = ctx.getString(R.string.insTotale) + " ";
				    else if (	mImpostazioni.backC && mImpostazioni.disCheck && esclusoAree && !areeInserite.isEmpty() && !esclusoAreeNew && copyAree.isEmpty())
									vociInserite = ctx.getString(R.string.disTotale)+" ";
					else{
					    vociInserite = "";
					    // Disarmed areas are the entries of the old list that are missing from the
					    // new one.
					    if(mImpostazioni.backC && mImpostazioni.disCheck && areeInserite.size()>0){
					    List<Integer> filterStr1 = new ArrayList<Integer>();

					    for (int ii = 0; ii < areeInserite.size(); ii++) {
						boolean isThere = false;
						for (int k = 0; k < copyAree.size(); k++)
						    if (areeInserite.get(ii).equals(copyAree.get(k))) {
							isThere = true;
							break;
						    }

						if ((!isThere)) {
						    filterStr1.add(ii);
						}
					    }
					    if (!filterStr1.isEmpty()) {
						vociDisinserite = ctx.getString(R.string.areeDisNotify)+" ";
						for (int idx = 0; idx < filterStr1.size(); idx++) {
						    ItemStatoImpianto itm = areeInserite.get(filterStr1.get(idx));
						    String label = itm.getLabel();
						    // For panel type 0x30 (48), disarmed area labels come from the second
						    // half of LabelAree, offset by Max_Aree.
						    if(datiprog.TipoCentrale == 0x30) label = datiprog.LabelAree[itm.getId()+datiprog.Max_Aree]; 
						    if (idx == filterStr1.size() - 1) {
							 vociDisinserite += label+" ";
						    }else{
							 vociDisinserite += label+", ";
						    }
						}
					    }
				    }
					    
					    
					    // Armed areas are the entries of the new list that are missing from the
					    // old one.
					    if(mImpostazioni.backC && mImpostazioni.insCheck && copyAree.size()>0){
							List<Integer> filterStr1 = new ArrayList<Integer>();

							for (int ii = 0; ii < copyAree.size(); ii++) {
							    boolean isThere = false;
							    for (int k = 0; k < areeInserite.size(); k++)
								if (areeInserite.get(k).equals(copyAree.get(ii))) {
								    isThere = true;
								    break;
								}

							    if ((!isThere)) {
								filterStr1.add(ii);
							    }
							}
							if (!filterStr1.isEmpty()) {
							    vociInserite = ctx.getString(R.string.areeInsNotify)+" ";
							    for (int idx = 0; idx < filterStr1.size(); idx++) {
								ItemStatoImpianto itm = copyAree.get(filterStr1.get(idx));
								if (idx == filterStr1.size() - 1) {
								     vociInserite += itm.getLabel()+" ";
								}else{
								     vociInserite += itm.getLabel()+", ";
								}
							    }
							}
						    }

					    // When both lists have entries, the disarm line comes first and the arm
					    // line follows on a new line.
					    if(!vociDisinserite.isEmpty() && !vociInserite.isEmpty() ){
						vociInserite=vociDisinserite+"\n"+vociInserite;
					    }else if(!vociDisinserite.isEmpty()){
						vociInserite=vociDisinserite;
					    }
					}

				    
					if(!vociInserite.isEmpty()){
						    // The text describing how the change was made is appended before the
						    // notification is raised.
						    String tipoInserimento = funzioniUtili.SetTipoInserimentoCloud(datiImpianto.EventoAuxNotifica);
						    vociInserite+=tipoInserimento;
							gestioneNotificaAreeInserite(vociInserite);
					    }
					}
			    } catch (Exception e) {
				e.printStackTrace();
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }
			    
			    // From now on, status changes notify; the stripped status is stored so that
			    // setRestarted can restore it.
			    InitZoneAllarmBack = true;
			    mImpostazioni.SalvaLastStatus(buffer1);
			    break;
			}
			// Status updates with a flag byte and no notification. 0x12 also refreshes the room
			// data, and 0x19 also drives the code verification.
			case 0x09:
			case 0x0A:
			case 0x0B:
			case 0x0D:
			case 0x0F:
			case 0x10:
			case 0x11:
			case 0x12:
			case 0x14:
			case 0x16:
			case 0x18:
			case 0x19:
			case 0x1B:
			case 0x1C:
			case 0x1D:
			case 0x1E: {
			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;

			    try {
				datiImpianto.deserialize(buffer1);
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }

			    if (buffer1[0] == 0x12)
				funzioniUtili.AggiornaDatiAmbienti();

			    // Two-step check on 0x19 (COMMAND_UPDATE_CURR_CODE) while a code packet is
			    // pending. The first packet only arms checkCodeBackLastVerify; the next one asks
			    // for a new code when the current code number is 0 or above Max_Codici + 1, then
			    // resets the step.
			    if (buffer1[0] == 0x19) {
				if (mImpostazioni.checkCodeBackLastVerify == 1) {
				    if ((datiImpianto.CodiceInserito.NumeroCodice == 0
					    || datiImpianto.CodiceInserito.NumeroCodice > datiprog.Max_Codici
						    + 1) && mainHandler != null) {
					synchronized (mainHandler) {
					    mainHandler
						    .obtainMessage(
							    msg.what,
							    new USBAccessoryManagerMessage(
								    USBAccessoryManagerMessage.MessageType.code_change))
						    .sendToTarget();
					}
				    }
				    mImpostazioni.checkCodeBackLastVerify = 0;
				} else if (mImpostazioni.checkCodeBackLastVerify == 0
					&& mImpostazioni.checkCodeBack == 2)
				    mImpostazioni.checkCodeBackLastVerify = 1;
			    }
			    break;
			}
			// 0x0C (COMMAND_UPDATE_PARAM_PANEL) starts a new programming transfer, so the
			// accumulated blocks are cleared before this one is stored.
			case 0x0C:
			    flagByte = 2;
			    try {
				datiprogs.clear();
				datiprogs.add((byte) (buffer.length + 1));
				datiprogs.addAll(buffer);
			    } catch (Exception e) {
			    }
			    try {
				// Sets the size limits used when the following 0x07 blocks are decoded.
				datiprog.setMax(buffer);
			    } catch (Exception e) {
				Log.e("CombiPad",
					"COMMAND_UPDATE_PARAM_PANEL - ERRORE!!!!!!!!!!!! "
						+ e.getMessage());
			    }
			    break;
			// 0x0E (COMMAND_UPDATE_PERIODIC) is the periodic status; its arrival is recorded in
			// isPeriodicArrived.
			case 0x0E: {
			    isPeriodicArrived = true;

			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;
			    try {
				datiImpianto.deserialize(buffer1);
				// Bytes 29, 30 and 31 of the stripped body are read only when they exist. A
				// non-zero byte 29 sets the expiry warning, byte 30 is stored as the warning item,
				// and byte 31 as prgTeckTime; values are saved only when they change.
				if (buffer1.length > 31) {
				    boolean warnScad = (buffer1[29] & 0xFF) > 0;
				    if (warnScad != mImpostazioni.cloudWarnScad)
					mImpostazioni.setCloudWarnScad(warnScad);
				    if ((buffer1[30] & 0xFF) != mImpostazioni.cloudWarnScadVoce)
					mImpostazioni.setCloudWarnScadVoce(buffer1[30] & 0xFF);
				    if (mImpostazioni.prgTeckTime != (buffer1[31] & 0xFF))
					mImpostazioni.prgTeckTime = buffer1[31] & 0xFF;
				}
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }

			    // A notification is raised only on a change of jamming state, start or end, and
			    // the new state is persisted so that repeated packets stay silent.
			    boolean allarmeJamming = datiImpianto.getAllarmeJamming();
			    if (allarmeJamming != mImpostazioni.jamming) {
				if (allarmeJamming)
				    gestioneNotificaJamming(ctx.getString(R.string.warnAllJamm));
				else
				    gestioneNotificaJamming(ctx.getString(R.string.endAllJamm));
				mImpostazioni.SalvaJamming(allarmeJamming);
			    }
			    // Static flag shared with the room data; it is consumed here so that the rooms are
			    // refreshed once per change.
			    if (DatiAmbiente.NuoviDatiAmbiente) {
				DatiAmbiente.NuoviDatiAmbiente = false;
				funzioniUtili.AggiornaDatiAmbienti();
				Log.e("Ambienti", "Aggiorna dati ambienti");
			    }
			    break;
			}
			// 0x13 (COMMAND_UPDATE_TROUBLES) follows the same before and after pattern as the
			// status, using trouble description lists.
			case 0x13: {
			    if (Troubles != null) {
				try {
				    datiImpianto.deserialize(Troubles);

				} catch (Exception e3) {
				    Log.e("CombiPad",
					    "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
						    + e3.getMessage());
				}

				Troubles = null;
				InitTroubles = true;
			    }
			    final LinkedList<String> anom1Lis1 = new LinkedList<String>();
			    funzioniUtili.ListaAnomalie(anom1Lis1);

			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;

			    try {

				datiImpianto.deserialize(buffer1);
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }

			    final LinkedList<String> anom1Lis2 = new LinkedList<String>();
			    funzioniUtili.ListaAnomalie(anom1Lis2);

			    // Ordered comparison; any difference, including order, sends the code into the
			    // detailed diff below.
			    boolean eguali = anom1Lis1.equals(anom1Lis2);
			    if (InitTroubles && !eguali) {

				String ntfStr = "";
				String ntfStr2 = "";
				if (!anom1Lis2.isEmpty()) {
				    final List<String> filterStr1 = new ArrayList<String>();

				    for (int ii = 0; ii < anom1Lis2.size(); ii++) {
					boolean isThere = false;
					for (int k = 0; k < anom1Lis1.size(); k++)
					    if (anom1Lis2.get(ii).equals(anom1Lis1.get(k))) {
						isThere = true;
						break;
					    }

					// New troubles are those missing from the old list. Any entry containing "gsm"
					// is skipped while jamming is active, because the jamming notification already
					// covers it.
					if ((!isThere) && !(anom1Lis2.get(ii).toString().toLowerCase()
						.contains("gsm") && mImpostazioni.jamming)) {
					    filterStr1.add(anom1Lis2.get(ii));
					}
				    }
				    if (!filterStr1.isEmpty()) {
					// Message layout: warning text, the trouble label, then the entries joined by
					// ", " with a final "." — for two entries, "… A, B.".
					ntfStr = ctx.getString(R.string.warning) + "! "
						+ ctx.getString(R.string.anomDot) + " ";
					int hh = 0;
					int endVal = filterStr1.size() - 1;
					for (String d : filterStr1) {
					    if (hh == endVal)
						ntfStr += d + ".";
					    else
						ntfStr += d + ", ";
					    hh++;
					}
				    }
				}

				// Restored troubles are entries of the old list missing from the new one, with the
				// same gsm rule.
				if (!anom1Lis1.isEmpty()) {
				    List<String> filterStr1 = new ArrayList<String>();

				    for (int ii = 0; ii < anom1Lis1.size(); ii++) {
					boolean isThere = false;
					for (int k = 0; k < anom1Lis2.size(); k++)
					    if (anom1Lis2.get(k).equals(anom1Lis1.get(ii))) {
						isThere = true;
						break;
					    }

					if ((!isThere) && !(anom1Lis1.get(ii).toString().toLowerCase()
						.contains("gsm") && mImpostazioni.jamming)) {
					    filterStr1.add(anom1Lis1.get(ii));
					}
				    }
				    if (!filterStr1.isEmpty()) {
					ntfStr2 = ctx.getString(R.string.riprAnomDot) + " ";
					int hh = 0;
					int endVal = filterStr1.size() - 1;
					for (String d : filterStr1) {
					    if (hh == endVal)
						ntfStr2 += d + ".";
					    else
						ntfStr2 += d + ", ";
					    hh++;
					}
				    }

				}

				// New troubles come first and restored ones follow on a new line; if there are no
				// new troubles, the restored line is used alone.
				if (ntfStr.isEmpty() && !ntfStr2.isEmpty())
				    ntfStr = ntfStr2;
				else if (!ntfStr.isEmpty() && !ntfStr2.isEmpty())
				    ntfStr += "\n" + ntfStr2;

				if(!ntfStr.isEmpty()){
				gestioneNotificaAnomalie(ntfStr);
				}
			    }

			    // From now on, trouble changes notify; the stripped data is stored for
			    // setRestarted.
			    InitTroubles = true;
			    mImpostazioni.SalvaLastTroubles(buffer1);
			    break;
			}
			// 0x17 and 0x1A are multi-block transfers that are not accumulated. They use the same
			// end marker as 0x07 and answer a bad end with 04 F5 07.
			case 0x17:
			case 0x1A:
			    flagByte = 2;
			    if ((buffer[1] & 0xFF) == 0) {
				if (buffer[4] == 0x01 && buffer[5] == 0x06) {
				    fastRequest = true;
				} else {
				    ackPacket[0] = (byte) 0x04;
				    ackPacket[1] = (byte) 0xF5;
				    ackPacket[2] = (byte) 0x07;
				    ackPacket[3] = (byte) ((ackPacket[1] & 0xFF) ^ (ackPacket[2] & 0xFF));

				    final byte[] sendR1 = ackPacket;
				    Thread th1 = new Thread(new Runnable() {
					@Override
					public void run() {
					    netManager.write(sendR1);
					}
				    });
				    th1.start();
				    try {
					th1.join();
				    } catch (InterruptedException e1) {
					e1.printStackTrace();
				    }
				    ackPacket = null;
				}
			    }

			    try {
				datiImpianto.deserialize(buffer);
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }
			    break;
			// 0x35 has no flag byte, so the whole body is decoded.
			case 0x35:
			    flagByte = 2;
			    ackPacket = null;
			    try {
				datiImpianto.deserialize(buffer);
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }
			    break;
			// 0x40 strips and uses its flag byte like the status group.
			case 0x40: {
			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    try {
				datiImpianto.deserialize(buffer1);
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }
			    ackPacket = null;
			    break;
			}
			// 0x50 (COMMAND_READ_PROG_DATA) is the opening handshake. It carries the panel's
			// programming checksum and is answered with whether the stored programming matches it.
			case 0x50: {
			    // Shifts bind weaker than additions, so bytes 2 to 4 form the top three bytes of a
			    // big-endian 32-bit value. For example, 01 02 03 gives 0x01020300, and byte 5 = 04
			    // then gives 0x01020304. The result is never negative because the arithmetic is
			    // done in long.
			    long chkHigh = ((0L + (buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF) << 8)
				    + (buffer[4] & 0xFF) << 8;
			    byte chkLow = buffer[5];
			    flagByte = 2;
			    long chkCentrale = chkHigh + (chkLow & 0xFF);
			    // A byte 6 other than 1 or 2 closes the link. notAllowed then makes the loop send
			    // ERROR to the screen instead of an acknowledgement.
			    if (buffer.length > 6 && (buffer[6] & 0xFF) != 1 && (buffer[6] & 0xFF) != 2) {
				netManager.disable(ctx);
				InitZoneAllarmBack = false;
				InitTroubles = false;
				isPeriodicArrived = false;
				notAllowed = true;
				break;
			    }
			    if (buffer.length > 7 && (buffer[7] & 0xFF) == 1)
				mImpostazioni.isNew = true;

			    // The stored chk starts at -1, which no panel checksum can equal, so a plant with
			    // no saved checksum always reports a mismatch. tempchk holds the new value until
			    // the transfer is saved.
			    boolean sameChk = mImpostazioni.chk == chkCentrale;
			    if (!sameChk)
				mImpostazioni.tempchk = chkCentrale;

			    // byte 5 tells the panel whether the stored checksum matches
			    ackPacket = new byte[8];
			    ackPacket[0] = 0x08;
			    ackPacket[1] = 0x0C;
			    ackPacket[2] = 0x30;
			    ackPacket[3] = 0x01;
			    ackPacket[4] = (byte) 0xFF;
			    ackPacket[5] = (byte) (sameChk ? 1 : 0);
			    ackPacket[6] = (byte) 0x11;
			    // Checksum is the XOR of bytes 1 to 6, the same rule as every other outgoing
			    // packet.
			    ackPacket[7] = (byte) ((ackPacket[1] & 0xFF)
				    ^ (ackPacket[2] & 0xFF) ^ (ackPacket[3] & 0xFF)
				    ^ (ackPacket[4] & 0xFF) ^ (ackPacket[5] & 0xFF) ^ (ackPacket[6] & 0xFF));
			    break;
			}
			case 0x83:
			    // 0x83 only contributes its flag byte.
			    flagByte = buffer[buffer.length - 1];
			    ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;
			    break;
			// Three little-endian 32-bit values from bytes 2 to 5, 6 to 9 and 10 to 13. For
			// example, 10 27 00 00 gives 0x10 + 0x27 * 256 = 10000. Byte 14 sets the expiry
			// warning.
			case 0x91: {
			    long cloudDateScadH = (buffer[2] & 0xFF) + 0L
				    + (buffer[3] & 0xFF) * 256
				    + (buffer[4] & 0xFF) * 256 * 256
				    + (buffer[5] & 0xFF) * 256 * 256 * 256;
			    long cloudDateScadM = (buffer[6] & 0xFF) + 0L
				    + (buffer[7] & 0xFF) * 256
				    + (buffer[8] & 0xFF) * 256 * 256
				    + (buffer[9] & 0xFF) * 256 * 256 * 256;
			    long cloudDateScadL = (buffer[10] & 0xFF) + 0L
				    + (buffer[11] & 0xFF) * 256
				    + (buffer[12] & 0xFF) * 256 * 256
				    + (buffer[13] & 0xFF) * 256 * 256 * 256;
			    // The values are stored in the order att, rinn, scad under one preference key.
			    mImpostazioni.setCloudDateScad(cloudDateScadH, cloudDateScadM, cloudDateScadL);
			    mImpostazioni.setCloudWarnScad((buffer[14] & 0xFF) != 0);
			    flagByte = 0;
			    ackPacket = null;
			    break;
			}
			// 0xE6 is a positive acknowledgement from the panel; flag 0 marks the exchange as
			// complete.
			case 0xE6:
			    flagByte = 0;
			    ackPacket = null;
			    break;
			case 0xF5:
			case 0xFF:
			    // A negative answer (0xF5) while a code packet is pending ends the check.
			    // NumeroCodice -1 resets it, an invalid number moves to the code-change state, and
			    // in every case the two-step verification is reset.
			    if ((buffer[0] & 0xFF) == 0xF5 && mImpostazioni.checkCodeBack == 2) {
				nullCheckCodeBack.cancel();
				if (datiImpianto.CodiceInserito.NumeroCodice == -1) {
				    mImpostazioni.checkCodeBack = 0;
				} else if (datiImpianto.CodiceInserito.NumeroCodice == 0
					|| datiImpianto.CodiceInserito.NumeroCodice > datiprog.Max_Codici + 1) {
				    mImpostazioni.checkCodeBack = 3;
				}
				mImpostazioni.checkCodeBackLastVerify = 0;
			    }
			    flagByte = 0;
			    ackPacket = null;
			    break;
			// 0xF6 closes the link and posts NOT_ALLOWED_CENT to this handler; its own case
			// forwards the message to the screen.
			case 0xF6:
			    ackPacket = null;
			    netManager.disable(ctx);
			    InitZoneAllarmBack = false;
			    InitTroubles = false;
			    isPeriodicArrived = false;
			    // Posted to this handler rather than to mainHandler, so it is handled after the
			    // current message.
			    USBCombiManager.this.handler.obtainMessage(0,
				    new USBAccessoryManagerMessage(
					    USBAccessoryManagerMessage.MessageType.NOT_ALLOWED_CENT))
				    .sendToTarget();
			    return;
			// 0xF8 marks the panel as not connected and resets the stored sub-port, then forwards
			// the packet unchanged.
			case 0xF8:
			    ackPacket = null;
			    netManager.connectedCent = false;
			    netManager.saveSubPort(0);
			    netManager.handleChange = 1;
			    InitZoneAllarmBack = false;
			    InitTroubles = false;
			    isPeriodicArrived = false;
			    try {
				if (mainHandler != null) {
				    synchronized (mainHandler) {
					mainHandler
						.obtainMessage(msg.what,
							msg.obj)
						.sendToTarget();
				    }
				}
			    } catch (Exception e) {
				e.printStackTrace();
			    }
			    return;
			// 0xF9 and 0xFE mark the panel as not connected and forward the packet, leaving the
			// link enabled.
			case 0xF9:
			case 0xFE:
			    ackPacket = null;
			    netManager.connectedCent = false;
			    InitZoneAllarmBack = false;
			    InitTroubles = false;
			    isPeriodicArrived = false;
			    try {
				if (mainHandler != null) {
				    synchronized (mainHandler) {
					mainHandler
						.obtainMessage(msg.what,
							msg.obj)
						.sendToTarget();
				    }
				}
			    } catch (Exception e) {
				e.printStackTrace();
			    }
			    return;
			// 0xFB closes the link and reports NOT_ALLOWED through this handler.
			case 0xFB:
			    ackPacket = null;
			    netManager.disable(ctx);
			    InitZoneAllarmBack = false;
			    InitTroubles = false;
			    isPeriodicArrived = false;
			    USBCombiManager.this.handler.obtainMessage(0,
				    new USBAccessoryManagerMessage(
					    USBAccessoryManagerMessage.MessageType.NOT_ALLOWED))
				    .sendToTarget();
			    return;
			default:
			    break;
			}
		    } catch (Exception e2) {
			Log.e("CombiPad", "errrr");
			e2.printStackTrace();
		    }

		    if (!notAllowed) {
			// The acknowledgement is written and awaited before polling is scheduled, so the panel
			// sees it before the next state request.
			if (ackPacket != null) {
			    final byte[] sendR = ackPacket;
			    Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
				    netManager.write(sendR);
				}
			    });
			    thread.start();
			    try {
				thread.join();
			    } catch (InterruptedException e1) {
				e1.printStackTrace();
			    }
			}

			// Scheduling by flag byte: 1, or fastRequest, requests again in 20 ms; 0 ends the
			// exchange; 2 keeps the pending request; any other value cancels it without scheduling
			// a new one.
			if (flagByte != 1 && !fastRequest) {
			    if (flagByte == 0) {
				// Flag 0 also ends any cloud programming session.
				mImpostazioni.isCloudPrg = false;
				if (reqState != null)
				    reqState.cancel();
				send = false;
				if (isAppForeground) {
				    // && binds before ||. Example: checkCodeBack 0, enableStartCode false and
				    // lastLogin 16 minutes ago (960000 ms, which is above 900000) take the code
				    // branch; checkCodeBack 1 takes it regardless of the other terms.
				    if (mImpostazioni.checkCodeBack == 0 && !enableStartCode
					    && System.currentTimeMillis() - mImpostazioni.lastLogin > 900000L
					    || mImpostazioni.checkCodeBack == 1) {
					final String cod = InserimentoCodiceInsDisActivity.getCod(ctx);
					// No stored code means the screen is asked for one; polling continues
					// meanwhile at the normal interval.
					if (cod.isEmpty()) {
					    if (mainHandler != null) {
						synchronized (mainHandler) {
						    mainHandler
							    .obtainMessage(
								    msg.what,
								    new USBAccessoryManagerMessage(
									    USBAccessoryManagerMessage.MessageType.code_change))
							    .sendToTarget();
						}
					    }
					    mImpostazioni.checkCodeBack = 3;
					    reqState = new timerState(timeReqState, timeReqState);
					    reqState.start();
					} else {
					    // State 2 is a code packet awaiting its answer; the 0x15, 0xF5 and 0x19
					    // cases resolve it.
					    mImpostazioni.checkCodeBack = 2;
					    new Thread(new Runnable() {
						@Override
						public void run() {
						    byte[] bytes = cod.getBytes();
						    byte[] codePacket;
						    // Layout [length][0x2A][digit count][digits][01][checksum]: 9 bytes
						    // for 4 digits, 11 otherwise. Example "1234": 09 2A 04 31 32 33 34 01
						    // 2B, since 2A^04^31^32^33^34^01 = 2B.
						    if (cod.length() == 4) {
							codePacket = new byte[9];
							codePacket[0] = 0x09;
							codePacket[1] = 0x2A;
							codePacket[2] = (byte) cod.length();
							codePacket[3] = bytes[0];
							codePacket[4] = bytes[1];
							codePacket[5] = bytes[2];
							codePacket[6] = bytes[3];
							codePacket[7] = 0x01;
						    } else {
							codePacket = new byte[11];
							codePacket[0] = 0x0B;
							codePacket[1] = 0x2A;
							codePacket[2] = (byte) cod.length();
							codePacket[3] = bytes[0];
							codePacket[4] = bytes[1];
							codePacket[5] = bytes[2];
							codePacket[6] = bytes[3];
							codePacket[7] = bytes[4];
							codePacket[8] = bytes[5];
							codePacket[9] = 0x01;
						    }
						    // checksum: xor of every byte after the length
						    int last = codePacket.length - 1;
						    codePacket[last] = 0;
						    for (int i = 1; i < last; i++)
							codePacket[last] ^= codePacket[i];
						    // Any pending state request is stopped so that it does not interleave
						    // with the code packet.
						    if (reqState != null)
							reqState.cancel();
						    netManager.write(codePacket);
						}
					    }).start();
					    // Restarted, not just started, so that each code packet gets a full 20 s
					    // before checkCodeBack falls back to 0.
					    nullCheckCodeBack.cancel();
					    nullCheckCodeBack.start();
					}
				    } else {
					// Normal case: the next state request goes out after timeReqState (800 ms).
					reqState = new timerState(timeReqState, timeReqState);
					reqState.start();
				    }
				} else {
				    // With no screen attached, flag 0 closes the link and clears the baselines,
				    // like the startPolling countdown.
				    Log.e("CombiPad", "close3!");
				    netManager.disable(ctx);
				    InitZoneAllarmBack = false;
				    InitTroubles = false;
				    isPeriodicArrived = false;
				    zoneAllarmBack = null;
				    Troubles = null;
				    mImpostazioni.SalvaLastStatus(null);
				    mImpostazioni.SalvaLastTroubles(null);
				    boolean otherActive = false;
				    for (Integer key : um.keySet()) {
					int idImpianto = key;
					// Parsed as (another plant && foreground) || isCloudPrg. This manager's
					// isCloudPrg was cleared above, so only other plants keep the app running.
					if (mImpostazioni.id_impianto != idImpianto
						&& um.get(idImpianto).isAppForeground
						|| um.get(idImpianto).mImpostazioni.isCloudPrg) {
					    otherActive = true;
					}
				    }
				    if (!otherActive) {
					USBCombiManager.setActiveImp(-1);
					mImpostazioni.showFreeMess = false;
					utility.EsciApp();
				    }
				}
			    } else if (flagByte != 2 && reqState != null)
				reqState.cancel();
			} else {
			    if (reqState != null)
				reqState.cancel();
			    send = false;
			    // A 20 ms delay makes the next state request go out almost at once.
			    reqState = new timerState(20, 20);
			    reqState.start();
			}

			try {
			    // Every accepted packet goes to the screen with its message, whose commandPacket
			    // now holds the body.
			    if (mainHandler != null) {
				synchronized (mainHandler) {
				    mainHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
				}
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
			// Goes back to read any further data before returning from the READ message.
			continue;
		    }

		    try {
			// Reached only after a refused handshake; the screen receives ERROR in place of the
			// packet.
			if (mainHandler != null) {
			    synchronized (mainHandler) {
				mainHandler
					.obtainMessage(
						msg.what,
						new USBAccessoryManagerMessage(
							USBAccessoryManagerMessage.MessageType.ERROR))
					.sendToTarget();
			    }
			}
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
		break;
	    }

	    // Connection-state messages are passed to the screen unchanged; without an attached screen
	    // they are dropped.
	    case CONNECTED:
		Log.e("CombiPad", "USB CONNECTED!");
		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}
		break;
	    case READY:
		Log.e("CombiPad", "USB READY!");

		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}

		break;
	    case TRYCONNECTION:
		Log.e("CombiPad", "USB READY!");

		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}

		break;
	    case OFFLINE:
		Log.e("CombiPad", "USB DISCONNECTED!");
		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}
		break;
	    // Refusals and disconnections, including those this handler posts to itself, all reach the
	    // screen as they are.
	    case ERROR:
	    case NOT_ALLOWED:
	    case NOT_MULTI_IMP:
	    case NOT_ALLOWED_CENT:
	    case NOT_MULTI_USER:
	    case DISCONNECTED:
		Log.e("CombiPad", "USB DISCONNECTED!");

		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}

		break;
	    default:
		break;
	    }
	}
    };


    /**
     * Builds the data objects before the settings, because the settings constructor decodes the
     * stored programming into datiprog. The link is created last and receives this manager's
     * handler.
     */
    private USBCombiManager(int id_impianto) {
	
	Log.e("CombiPad", "USBManager avviata!");
	if (datiprogs == null)
	    datiprogs = new DatiProgs();

	// On a new instance these fields are still null, so each object is created once and linked to
	// the shared datiprog.
	if (datiprog == null) {
	    datiprog = new DatiProgrammazione();
	    if (datiImpianto == null) {
		datiImpianto = new DatiImpianto();
		datiImpianto.id_impianto = id_impianto;
		// Loads this plant's archived data before anything is received.
		datiImpianto.deserializeArch();
		if (funzioniUtili == null) {
		    funzioniUtili = new FunzioniUtili();
		    funzioniUtili.id_impianto = id_impianto;
		}
		datiImpianto.datiprog = datiprog;
		funzioniUtili.datiprog = datiprog;
		funzioniUtili.datiImpianto = datiImpianto;
	    }
	}

	// Must follow the creation of datiprog; the stored programming is decoded into it during this
	// call.
	if (mImpostazioni == null)
	    CaricaImpostazioni(id_impianto);

	if (netManager == null) {
	    // The link reports through the private handler, so every received packet passes through
	    // the READ decoder.
	    netManager = new NetworkManager(handler, 0);
	    netManager.id_impianto = id_impianto;
	}

    }

	/**
	 * Id of the plant whose screen is active, or -1 for none. It is static, so there is one value
	 * for the whole app, and attach uses it to choose which cameras to load.
	 */
	public volatile static int active_imp = -1;
	public   DatiImpianto datiImpianto = null; //needed to store updatemacro and updatecode
	/**
	 * Returns the link to callers as a DatiManager.
	 */
	public DatiManager accessoryManager() {
		return netManager;}
	public PowerManager.WakeLock getPowerLock(){return this.wl;}

	public static void setActiveImp(int id){
	    USBCombiManager.active_imp = id;
    }
    /**
     * Persists a plant's notification counter under "notifyId" plus the plant id, so that the
     * numbering resumes after a restart.
     */
    public static void setNotifyId(int id, int nId)
    {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        try
        {
            e.putInt("notifyId"+id, nId);
            e.commit();
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }
    /**
     * Returns 0 when nothing has been saved for that plant.
     */
    public static int  getNotifyId(int id)
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("notifyId"+id, 0);
    }
    /**
     * The static flag changes only if the preference commit does not throw.
     */
    public static void saveEnableCode(Boolean state){
    	
    	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        try
        {
            e.putBoolean("enableStartCode", state);
            e.commit();
            enableStartCode = state;
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }
    /**
     * Defaults to true when the preference is missing, so the code re-check is off by default.
     */
    public static void getEnableCode(){
    	
    	enableStartCode =  PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enableStartCode", true);
    	
    }
    /**
     * Returns null before initInstance has created the registry.
     */
    public static Integer[] getIds(){
        if(um != null) return um.keySet().toArray(new Integer[um.size()]);
        return null;
    }
    public static void removeId(int id){
        if(um.containsKey(id))
            um.remove(id);
    }
    /**
     * Sets the badge to the sum of all plants' counters minus the given value.
     */
    public static void removeBadges(int id){
        ShortcutBadger.applyCount(ctx, countBadges() - id);
    }
     /**
      * Sums the rolling counters of every plant, so the badge shows notification numbers that have
      * not yet wrapped back to 0.
      */
     public static int countBadges(){
        int nBadges = 0;
        for (USBCombiManager u: um.values())
        {
            nBadges+= u.notifyId;
        }
        return nBadges;
    }
	/**
	 * Stores the context that all static helpers use, so it must be called before any of them. It
	 * creates a manager for each plant row, or reloads the settings of an existing one, and then
	 * restores cached panel data.
	 */
	public static void initInstance(Context c){
		ctx = c;
		if (um == null)
			um = new LinkedHashMap<Integer, USBCombiManager>();

		active_imp = -1;

		MyDatabase dbv = new MyDatabase(ctx);
		dbv.open();
		Cursor tableImpianti = dbv.fetchImpTecn();
		if (tableImpianti.getCount() > 0)
		{
			while (tableImpianti.moveToNext())
			{
				// Column 1 of the plant rows is the plant id used as the registry key.
				int _id = tableImpianti.getInt(1);

				if(!um.containsKey(_id))
					um.put(_id, new USBCombiManager(_id));
				else{
					// For a plant that already exists, the link is closed before the settings are
					// reloaded, so the next onResume reconnects with fresh settings.
					um.get(_id).netManager.disable(ctx);
				    um.get(_id).CaricaImpostazioni(_id);

				}
				 // Restores the counter, so new notifications do not reuse ids still on screen.
				 um.get(_id).notifyId = getNotifyId(_id);
			}
		}
		tableImpianti.close();
		dbv.close();
        getEnableCode();
        for (USBCombiManager u: um.values()) {
            // Restores the output, communication, fault, macro and code data saved from earlier
            // packets, so the screens have values before the panel sends new ones.
            u.datiImpianto.setParamOut(u.mImpostazioni.GetLastParamOut());
            u.datiImpianto.setParamComm(u.mImpostazioni.GetLastParamComm());
            u.datiImpianto.setParamGuasto(u.mImpostazioni.GetLastParamGuasto());
            u.datiImpianto.setUpdateMacro(u.mImpostazioni.GetLastUpdateMacro());
            u.datiImpianto.setUpdateCode(u.mImpostazioni.GetLastUpdateCode());
        }

	}
	
	/**
	 * Returns null for an unknown plant id.
	 */
	public static USBCombiManager getInstance(int id){
		
		return um.get(id);
		
	}
    /**
     * Cancels ids id * 100 up to id * 100 + notifyId - 1. Example: plant 3 with counter 4 cancels
     * 300 to 303. Ids above the counter that remain after a wrap are not covered.
     */
    public void removeNotify(){
        NotificationManager Notifmanager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < notifyId ; i++)
        {
            Notifmanager.cancel(mImpostazioni.id_impianto*100 + i);
        }

    }

	/**
	 * Reloads the settings from the database, together with the plant's label, address, camera
	 * mode, notification switch and premium level. It also marks the plant as not in foreground
	 * and stops the close countdown. Errors are only printed, and the previous settings object is
	 * kept if construction fails.
	 */
	public void CaricaImpostazioni(int id){

		try{ 
			MyDatabase dbv = new MyDatabase(CombiTablet.getAppContext());
			dbv.open();
				
			dbv.InitImpostazioni(id);		
			Cursor tableImpst = dbv.GetImpostazioni(id);
			
			mImpostazioni = new Impostazioni(id, tableImpst);
			
			tableImpst.close();

            Cursor tableTecn = dbv.getImpTecn(id);
            // Column positions of the plant row: 2 label, 3 address, 4 serial, 5 port, 14 camera
            // mode, 15 notification switch, 17 and 18 cloud credentials, 19 premium level.
            if(tableTecn.moveToFirst()){
                mImpostazioni.labelc = tableTecn.getString(2);
                mImpostazioni.ddnsc = tableTecn.getString(3);
                mImpostazioni.snc = tableTecn.getString(4);
                mImpostazioni.portc = tableTecn.getString(5);
                mImpostazioni.modalitaCam = tableTecn.getInt(14);
                // In the lite build, backC is forced to false, which closes every notification
                // gate that tests it.
                if(!CombiTablet.liteVersione)
                    mImpostazioni.backC = tableTecn.getInt(15) == 1;
                else
                    mImpostazioni.backC = false;
                mImpostazioni.uscloud = tableTecn.getString(17);
                mImpostazioni.pswcloud = tableTecn.getString(18);
                mImpostazioni.isPremium = tableTecn.getInt(19);
            }
            tableTecn.close();
            dbv.close();


            if (startPolling!= null) startPolling.cancel();


            isAppForeground = false;


        }
		catch (Exception e){
			e.printStackTrace();
		}
        
	}

	/**
	 * Called when a screen of this plant comes to the foreground. It sets mainHandler, tells the
	 * screen the current link state, marks the plant as foreground and cancels the close
	 * countdown.
	 */
	public void attach(final Handler _h) {

        // Starts the keep-alive service after 300 ms unless it is already running.
        _h.postDelayed(new Runnable() {
            public void run() {
                if(RimaniAttivo.srvRimAttivo == null){
                    CombiTablet.getAppContext().startService(new Intent(CombiTablet.getAppContext(), RimaniAttivo.class));
                }
            }
        }, 300);

            /* manage CAMERA SERVICE*/
            if (!isCamLoaded) {

                // Loads the camera configuration once per attach cycle on a worker thread. It
                // waits for the camera service to finish its own initialisation, then loads under
                // startCamSync for the plant in active_imp.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("SimplyaSmart", "333 ---------------------------------------" + System.currentTimeMillis());
                        // Polls every 100 ms until the camera service reports that its
                        // initialisation is over.
                        while (CamereService.init == true) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        synchronized (startCamSync) {
                            Log.e("SimplyaSmart", "444 ---------------------------------------" + System.currentTimeMillis());
                            CamereService.dbv.open();
                            CamereService.MiaIstanza.cm.InitCams(active_imp);
                            CamereService.MiaIstanza.cm.InitEmailSmart(active_imp);
                            CamereService.MiaIstanza.cm.InitEmailBit(active_imp);
                            CamereService.MiaIstanza.cm.InitDDNSSmart(active_imp);
                            CamereService.MiaIstanza.cm.InitTimeSmart(active_imp);
                            CamereService.dbv.close();

                            Log.e("SimplyaSmart", "555 ---------------------------------------" + System.currentTimeMillis());
                            try {
                                CamereService.MiaIstanza.CaricaTutti(active_imp);
                            } catch (Exception e) {
                                Log.e("SimplyaSmart", "errr666 ---------------------------------------" + System.currentTimeMillis());
                            }
                            Log.e("SimplyaSmart", "666 ---------------------------------------" + System.currentTimeMillis());
                        }
                    }
                }).start();


                // Set as soon as the thread starts, not when it finishes, so a second attach in
                // the meantime does not start another load.
                isCamLoaded = true;
            }  /* END CAMERA*/

            this.mainHandler = _h;


            // The screen gets READY only when both the link and the panel are connected; otherwise
            // it gets TRYCONNECTION.
            USBAccessoryManagerMessage.MessageType msgType = USBAccessoryManagerMessage.MessageType.TRYCONNECTION;

            if (this.mainHandler != null) {
                synchronized (this.mainHandler) {
                    if (netManager != null)
                        if (netManager.isConnected() && netManager.connectedCent)
                            msgType = USBAccessoryManagerMessage.MessageType.READY;
                        else if (netManager.isEnabled())
                            msgType = USBAccessoryManagerMessage.MessageType.TRYCONNECTION;

                    this.mainHandler.obtainMessage(0, new USBAccessoryManagerMessage(msgType, new byte[2])).sendToTarget();
                }
            }

            isAppForeground = true;
            Log.e("CombiPad", "ATTACH" + String.valueOf(isAppForeground));
            if (startPolling != null)
                startPolling.cancel();

    }
	
	 /**
	  * Called when the screen leaves. Dropping mainHandler stops all forwarding, and the 20 s
	  * countdown closes the link unless attach runs first.
	  */
	 public void detach() { 
		 
                mainHandler = null;
                Log.e("CombiPad", "DETACH");
		 if (startPolling != null)
			startPolling.start();
		 
	}


	 /**
	  * Called repeatedly to keep the link alive; each call either counts towards exiting the app
	  * or tries to reconnect with a back-off.
	  */
	 public void onResume(){ 
		 	
                
	 		isPause = false;

	       // The exit counting applies when no screen is attached or another plant is active,
	       // except during cloud programming.
	       if((mainHandler == null || active_imp != mImpostazioni.id_impianto) && !mImpostazioni.isCloudPrg)
	      {
	    	   Log.e("CombiPad", "closeDisc!");
	    	  
	    	   // after repeated calls, quit the app if no site is in foreground
	    	   if(DisconnectStartApp == 10){
                    // The counter goes from 0 to 10 on the first ten calls, and the eleventh call
                    // runs this check, so the exit test runs every eleventh consecutive call.
                    DisconnectStartApp = 0;
                    Log.e("CombiPad", "closeeee2!");
                    boolean isAnyAppForeground = false;
                    for(Integer _id: um.keySet()){
               	 		if(um.get(_id).isAppForeground)
               	 			isAnyAppForeground = true;
                    }
                    if(!isAnyAppForeground){
                    	 Log.e("CombiPad", "closeeeeee22!"); 
                    	 utility.EsciApp();
                   	 
                    }
                    
                }else
                	DisconnectStartApp++;
	      
	      }
	      else{
	       DisconnectStartApp = 0;
	       try {
		    	
		    	// A working link resets the reconnect back-off.
		    	if(netManager.isConnected() && netManager.connectedCent == true)
		    		DisconnectRetry = 0;
		    	else {
		    		// In background, reconnects run on every call while DisconnectRetry is 0 to
		    		// 60, then only at 66, 72 and so on. The calls in between clear isCloudPrg
		    		// instead. In foreground, every call reconnects.
		    		if ((DisconnectRetry < 60||isAppForeground) || ((DisconnectRetry >= 60) && (DisconnectRetry - 60) % 6 == 0))
		    		{
                        // Any pending code check is dropped, so the new session starts without
                        // stale state.
                        mImpostazioni.checkCodeBack = 0;
                        mImpostazioni.checkCodeBackLastVerify = 0;
                        nullCheckCodeBack.cancel();
                        netManager.enable(handler,ctx);
                    }
					else
		    		{
						if(mImpostazioni.isCloudPrg)
							mImpostazioni.isCloudPrg = false;
		    		}
		    	
		    		DisconnectRetry++;
		    	}
	        
	       } catch (Exception e) {
                	
		       e.printStackTrace();
		       
	       }} 
	       
	    }
	 
    
	 public void onPause(){ 
		 
		 onPause(true); 
		    	
	 }

	    /**
	     * The argument is not read; the call only marks the manager as paused.
	     */
	    public void onPause(boolean all){ 
        	   
	    	if(!isPause){
	    		isPause = true;
	    	}
	        
	    }
        

	
	
    /**
     * Notifies, for plants whose premium level is neither 0 nor 3, that loads were exceeded at the
     * given time. It also sets the cloud warning flag and saves the message.
     */
    public void invioNotificaCarichiLoadOver(long date){

        if(mImpostazioni.isPremium != 0 && mImpostazioni.isPremium != 3){
            String siteLabel = (!mImpostazioni.labelc.isEmpty())?mImpostazioni.labelc:ctx.getString(R.string.labelImpianto)+" "+ String.valueOf(mImpostazioni.id_impianto);
            String titleShort = siteLabel;
            String section = ctx.getString(R.string.carichiLoadNotify);
            String text = section;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            String date_s = df.format(new Date(date));

            Intent forintent = new Intent(ctx, MainActivity.class);
            forintent.putExtra("id_imp", mImpostazioni.id_impianto);

            // The event time, cast to int, serves as the request code, so events at different
            // times get separate pending intents.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, (int)date, forintent, 0);
            // A time-based id lets updateOrCreateChannel create a fresh channel when the existing
            // one must be replaced.
            String channelId = "arm/troubles" + (int)System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            channelId = updateOrCreateChannel(channelId, "arm/troubles",R.raw.anom);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(ctx, channelId)
                    .setContentTitle(titleShort)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                    .setContentIntent(contentIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(-1);

            // Before API 26 the sound is set on each notification, because there are no channels
            // to carry it.
            if(Build.VERSION.SDK_INT < 26 && mImpostazioni.audiocx) {
                Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558401");
                notification.setSound(sound);
                notification.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }

			/* delete old with same id */
            notificationManager.cancel(mImpostazioni.id_impianto);
            // Id = counter + plant id * 100. Example: plant 2 with counter 5 posts id 205; the
            // counter then rises and wraps from 100 to 0 and is persisted.
            notificationManager.notify(notifyId+mImpostazioni.id_impianto*100,notification.build());
            notifyId++;
            ShortcutBadger.applyCount(ctx, countBadges());
            if(notifyId >= 100) notifyId = 0;
            setNotifyId(mImpostazioni.id_impianto,notifyId); //il numero di notifiche
            mImpostazioni.setCloudWarnScad(true);
            salvaNotifica(date_s, section);


        }
    }
    /**
     * Same flow as the load notification, for the cloud renewal message; premium level 2 shows the
     * word PREMIUM SIM in place of PREMIUM.
     */
    public void invioNotificaScadenzaCloud(long date){

        if(mImpostazioni.isPremium != 0 && mImpostazioni.isPremium != 3){
            String siteLabel = (!mImpostazioni.labelc.isEmpty())?mImpostazioni.labelc:ctx.getString(R.string.labelImpianto)+" "+ String.valueOf(mImpostazioni.id_impianto);
            String titleShort = siteLabel;
            String section = ctx.getString(R.string.cloudRenewNotify);
            String text = section;
            if(mImpostazioni.isPremium == 2)
                text = text.replace("PREMIUM","PREMIUM SIM");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            String date_s = df.format(new Date(date));

            Intent forintent = new Intent(ctx, MainActivity.class);
            forintent.putExtra("id_imp", mImpostazioni.id_impianto);

            PendingIntent contentIntent = PendingIntent.getActivity(ctx, (int)date, forintent, 0);
            String channelId = "arm/troubles" + (int)System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            channelId = updateOrCreateChannel(channelId, "arm/troubles",R.raw.anom);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(ctx, channelId)
                    .setContentTitle(titleShort)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                    .setContentIntent(contentIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(-1);

            if(Build.VERSION.SDK_INT < 26 && mImpostazioni.audiocx) {
                Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558401");
                notification.setSound(sound);
                notification.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }

			/* delete old with same id */
            notificationManager.cancel(mImpostazioni.id_impianto);
            notificationManager.notify(notifyId+mImpostazioni.id_impianto*100,notification.build());
            notifyId++;
            ShortcutBadger.applyCount(ctx, countBadges());
            if(notifyId >= 100) notifyId = 0;
            setNotifyId(mImpostazioni.id_impianto,notifyId); //il numero di notifiche
            mImpostazioni.setCloudWarnScad(true);
            salvaNotifica(date_s, text);


        }
    }
	/**
	 * Connection notices: type 0 is Wi-Fi missing, 2 is connection to the panel lost, 3 is
	 * connection restored. Any other type leaves the title and text empty.
	 */
	public void invioNotificaAnomalieConnessione(int tipoAnom, long date){
        if(mImpostazioni.isPremium != 0 && mImpostazioni.isPremium != 3){
            String siteLabel = !mImpostazioni.labelc.isEmpty()?mImpostazioni.labelc:ctx.getString(R.string.labelImpianto)+" "+ String.valueOf(mImpostazioni.id_impianto);
            String titleShort = "";
            String section = "";
            if (tipoAnom == 0){

                String wifi = ctx.getString(R.string.mainNotWifi);
                wifi = wifi.toLowerCase();
                titleShort = siteLabel + ": " + wifi.toLowerCase();
                section += ctx.getString(R.string.verifyWifi);
            }

            if (tipoAnom == 2){
                titleShort = siteLabel + ": " + ctx.getString(R.string.anomConn);
                section = ctx.getString(R.string.mancatoCOllCentr);
            }
            if (tipoAnom == 3){
                titleShort = siteLabel + ": " + ctx.getString(R.string.riprCOllCentrTitle);
                section += ctx.getString(R.string.riprCOllCentr);
            }
            // For panel type 48, the panel word is replaced with the dialer word, in both its
            // capitalised and lower-case forms.
            if(datiprog.TipoCentrale == 48){
                //sostituire Centrale con Combinatore
                if(section.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr))){
                    section = section.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore));
                }

                if(section.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase())){
                    section = section.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase(), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore).toLowerCase());
                }
            }
            String text = section;

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            String date_s = df.format(new Date(date));
            // The text is built first, but nothing is shown or saved unless both backC and
            // connCheck are on.
            if(mImpostazioni.backC) {
                if(mImpostazioni.connCheck) {

                    Intent forintent = new Intent(ctx, MainActivity.class);
                    forintent.putExtra("id_imp", mImpostazioni.id_impianto);

                    PendingIntent contentIntent = PendingIntent.getActivity(ctx, (int) date, forintent, 0);
                    String channelId = "arm/troubles" + (int)System.currentTimeMillis();
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                    channelId = updateOrCreateChannel(channelId, "arm/troubles",R.raw.anom);
                    NotificationCompat.Builder notification = new NotificationCompat.Builder(ctx, channelId)
                            .setContentTitle(titleShort)
                            .setContentText(text)
                            .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                            .setContentIntent(contentIntent)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setAutoCancel(true)
                            .setDefaults(-1);

                    if(Build.VERSION.SDK_INT < 26 && mImpostazioni.audiocx) {
                        Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558401");
                        notification.setSound(sound);
                        notification.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                    }

			/* delete old with same id */
                    notificationManager.cancel(mImpostazioni.id_impianto);
                    notificationManager.notify(notifyId+mImpostazioni.id_impianto*100,notification.build());
                    notifyId++;
                    ShortcutBadger.applyCount(ctx, countBadges());
                    if(notifyId >= 100) notifyId = 0;
                    setNotifyId(mImpostazioni.id_impianto,notifyId); //il numero di notifiche
                    salvaNotifica(date_s, section);
                }

            }
        }

	}
	
    //----------------------------------------
    // Variabili ALLARMI e NOTIFICHE
    //----------------------------------------
    private int notId;
    //---------------------------------------
    //	Variabili Classi
    //--------------------------------------//
    private NotificationManager notificationManager;

    private static Context ctx;
    /**
     * Local alarm notification, gated by premium level, backC and allCheck. When a camera is
     * given, it reuses the previous id and adds live-video and video-list actions.
     */
    public void gestioneBipAllarme(String messaggio, int telecamera) {
        // For central type 48, replace zone/central labels with input/dialer labels
        if (datiprog.TipoCentrale == 48) {
            if (messaggio.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona))) {
                messaggio = messaggio.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona), CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso));
            }
            if (messaggio.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase())) {
                messaggio = messaggio.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase(), CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso).toLowerCase());
            }
            if (messaggio.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr))) {
                messaggio = messaggio.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore));
            }
            if (messaggio.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase())) {
                messaggio = messaggio.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase(), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore).toLowerCase());
            }
        }
        if (mImpostazioni.isPremium != 0 && mImpostazioni.isPremium != 3) {
            if (mImpostazioni.backC && mImpostazioni.allCheck) {

                Intent not_intent = new Intent(ctx, MainActivity.class);
                not_intent.putExtra("id_imp", mImpostazioni.id_impianto);
                int camera = telecamera;
                // Steps the counter back one, with wrap, so that the camera notification takes the
                // id of the previous one and replaces it. Example: 5 becomes 4, and 0 becomes 99.
                if (camera != -1) {
                    notifyId = (notifyId + 99) % 100;
                }
                String label;
                if (!mImpostazioni.labelc.isEmpty())
                    label = mImpostazioni.labelc;
                else {
                    label = ctx.getString(R.string.labelImpianto) + " " + String.valueOf( mImpostazioni.id_impianto);
                }
                PendingIntent pending_intent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), not_intent, 0);
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                String CHANNEL_ID = "alarms" + (int) System.currentTimeMillis();
                String channelID = updateOrCreateChannel(CHANNEL_ID, "alarms", R.raw.allarm);

                NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, channelID);

                int lblZ;
                if(datiprog.TipoCentrale==48) {
                    lblZ = R.string.allIng;
                } else {
                    lblZ = R.string.allZona;
                }

                // The title uses the input label for panel type 48 and the zone label otherwise.
                n.setContentTitle( label + ": " + ctx.getString(lblZ) )
                        .setContentText(messaggio)
                        .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                        .setContentIntent(pending_intent)
                        .setVisibility(1)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);

                if (camera != -1) {
                    Intent callIntent = new Intent(ctx, VideoLiveActivity.class);
                    callIntent.putExtra("id_imp", mImpostazioni.id_impianto);
                    callIntent.putExtra("cam", camera);
                    PendingIntent pendingIntCall = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), callIntent, 0);

                    Intent videoVis = new Intent(ctx, VideoAllActivity.class);
                    videoVis.putExtra("id_imp", mImpostazioni.id_impianto);
                    videoVis.putExtra("cam", camera);
                    PendingIntent pendingIntVideoVis = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), videoVis, 0);

                    n.addAction(0, ctx.getString(R.string.lblImpianto), pending_intent);
                    n.addAction(0, ctx.getResources().getStringArray(R.array.menuMain)[6], pendingIntCall);
                    n.addAction(0, ctx.getString(R.string.vAllLbl), pendingIntVideoVis);
                }
                if (Build.VERSION.SDK_INT < 26) {
                    if (mImpostazioni.audiocx) {
                        n.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558400"));
                        n.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                }
                // Notification IDs are grouped per system: id_impianto * 100 + counter
                notificationManager.notify(notifyId + (mImpostazioni.id_impianto * 100), n.build());
                notifyId++;

                ShortcutBadger.applyCount(ctx, countBadges());

                if (notifyId >= 100) {
                    notifyId = 0;
                }
                setNotifyId(mImpostazioni.id_impianto, notifyId);
                // Only alarms without a camera are saved to the notification history.
                if(camera==-1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
                    String formattedDate = df.format(c.getTime());
                    salvaNotifica(formattedDate, messaggio);
                }
            }
        }
    }
    /**
     * Cloud variant of the alarm notification: it shows the event time and saves every alarm, with
     * or without a camera, using that time.
     */
    public void gestioneBipAllarmeCloud(String messaggio, Date dataHora, int telecamera) {
        // For central type 48, replace zone/central labels with input/dialer labels
        if (datiprog.TipoCentrale == 48) {
            if (messaggio.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona))) {
                messaggio = messaggio.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona), CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso));
            }
            if (messaggio.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase())) {
                messaggio = messaggio.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase(), CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso).toLowerCase());
            }
            if (messaggio.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr))) {
                messaggio = messaggio.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore));
            }
            if (messaggio.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase())) {
                messaggio = messaggio.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase(), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore).toLowerCase());
            }
        }
        if (mImpostazioni.isPremium != 0 && mImpostazioni.isPremium != 3) {
            if (mImpostazioni.backC && mImpostazioni.allCheck) {


                Intent not_intent = new Intent(ctx, MainActivity.class);
                not_intent.putExtra("id_imp", mImpostazioni.id_impianto);
                int camera = telecamera;
                if (camera != -1) {
                    notifyId = (notifyId + 99) % 100;
                }
                String label;
                if (!mImpostazioni.labelc.isEmpty())
                    label = mImpostazioni.labelc;
                else {
                    label = ctx.getString(R.string.labelImpianto) + " " + String.valueOf( mImpostazioni.id_impianto);
                }
                PendingIntent pending_intent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), not_intent, 0);

                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                String CHANNEL_ID = "alarms" + (int) System.currentTimeMillis();
                String channelID = updateOrCreateChannel(CHANNEL_ID, "alarms", R.raw.allarm);

                NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, channelID);

                n.setWhen(dataHora.getTime())
                        .setShowWhen(true);

                int lblZ;
                if (datiprog.TipoCentrale == 48) {
                    lblZ = R.string.allIng;
                } else {
                    lblZ = R.string.allZona;
                }

                n.setContentTitle(label + ": " + ctx.getString(lblZ))
                        .setContentText(messaggio)
                        .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                        .setContentIntent(pending_intent)
                        .setVisibility(1)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);


                if (camera != -1) {
                    Intent callIntent = new Intent(ctx, VideoLiveActivity.class);
                    callIntent.putExtra("id_imp", mImpostazioni.id_impianto);
                    callIntent.putExtra("cam", camera);
                    PendingIntent pendingIntCall = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), callIntent, 0);

                    Intent videoVis = new Intent(ctx, VideoAllActivity.class);
                    videoVis.putExtra("id_imp", mImpostazioni.id_impianto);
                    videoVis.putExtra("cam", camera);
                    PendingIntent pendingIntVideoVis = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), videoVis, 0);

                    n.addAction(0, ctx.getString(R.string.lblImpianto), pending_intent);
                    n.addAction(0, ctx.getResources().getStringArray(R.array.menuMain)[6], pendingIntCall);
                    n.addAction(0, ctx.getString(R.string.vAllLbl), pendingIntVideoVis);
                }

                if (Build.VERSION.SDK_INT < 26) {
                    if (mImpostazioni.audiocx) {
                        n.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558400"));
                        n.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                }
                notificationManager.notify(notifyId + (mImpostazioni.id_impianto * 100), n.build());
                notifyId++;

                ShortcutBadger.applyCount(ctx, countBadges());

                if (notifyId >= 100) {
                    notifyId = 0;
                }
                setNotifyId(mImpostazioni.id_impianto, notifyId);

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
                String formattedDate = df.format(dataHora);
                salvaNotifica(formattedDate, messaggio);
            }
        }
    }

    /**
     * Answer action: a broadcast carrying plant, address, notification id and caller name, with
     * the action "accetta".
     */
    public static NotificationCompat.Action getCallAnswerAction(int idImp, String callAddress, int notid, String nomcit) {
        Intent intent = new Intent(ctx, NotificationBroadcastReceiver.class);
        intent.putExtra("id_imp", idImp);
        intent.putExtra("callAddress", callAddress);
        intent.putExtra("notid", notid);
        intent.putExtra("nomcit", nomcit);

        intent.setAction("accetta");

        // A time-based request code together with FLAG_UPDATE_CURRENT gives each call its own
        // pending intent with current extras.
        PendingIntent pendingIntAccept = PendingIntent.getBroadcast(ctx, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(R.drawable.call_audio_start_notif, ctx.getString(R.string.accept), pendingIntAccept);
        return builder.build();
    }

    /**
     * Observe action, built like the answer action, with the action "osserva".
     */
    public static NotificationCompat.Action getCallEarlyAction(int idImp, String callAddress, int notid, String nomcit) {
        Intent intent = new Intent(ctx, NotificationBroadcastReceiver.class);

        intent.setAction("osserva");
        intent.putExtra("id_imp", idImp);
        intent.putExtra("callAddress", callAddress);
        intent.putExtra("notid", notid);
        intent.putExtra("nomcit", nomcit);

        PendingIntent pendingIntEarly = PendingIntent.getBroadcast(ctx, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action.Builder earlyBuilder = new NotificationCompat.Action.Builder(R.drawable.osserva_notif, ctx.getString(R.string.observe), pendingIntEarly);
        return earlyBuilder.build();
    }

    /**
     * Decline action; it carries only the notification id and the address.
     */
    public static NotificationCompat.Action getCallDeclineAction(String callAddress ,int notid){
        Intent intentD = new Intent(ctx, NotificationBroadcastReceiver.class);
        intentD.setAction("rifiuta");
        intentD.putExtra("notid", notid);
        intentD.putExtra("callAddress", callAddress);
        PendingIntent pendingIntD = PendingIntent.getBroadcast(ctx, (int) System.currentTimeMillis(), intentD,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action.Builder builderD = new NotificationCompat.Action.Builder(R.drawable.call_hangup_notif, ctx.getString(R.string.decline), pendingIntD);

        return builderD.build();
    }
    /**
     * Missed door call notice, shown only with backC and doorCheck on. It uses a fixed channel and
     * is saved to history with the door-call text.
     */
    public void CallLostNotif(String sipid, long when, int creator) {
        if (mImpostazioni.backC && mImpostazioni.doorCheck) {
            Intent not_intent = new Intent(ctx, SIPcloud.class);
            not_intent.putExtra("id_imp", mImpostazioni.id_impianto);
            not_intent.putExtra("notifNumcit", creator);

            String label;
            if (!mImpostazioni.labelc.isEmpty())
                label = mImpostazioni.labelc;
            else {
                label = ctx.getString(R.string.labelImpianto) + " " + String.valueOf( mImpostazioni.id_impianto);
            }

            PendingIntent pending_intent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), not_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Computed from the counter before the increment, like every other notification id.
            notId = notifyId + (mImpostazioni.id_impianto * 100);

            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            Bitmap str= BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sip1);

            CharSequence name = "CallLostNotif";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String CHANNEL_ID = "CallLostNotif";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder n  = new NotificationCompat.Builder(ctx, CHANNEL_ID);
            n.setStyle(new NotificationCompat.BigTextStyle())
                    .setColor(ctx.getResources().getColor(R.color.main_gray));

            n .setWhen(when)
                    .setShowWhen(true)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setPriority(1)
                    .setCategory("msg")
                    .setContentTitle(label)
                    .setContentText(ctx.getString(R.string.doorLostCall).replace("@name@", sipid))
                    .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                    .setLargeIcon(str)
                    .setContentIntent(pending_intent)
                    .setVisibility(1)
                    .setDefaults(Notification.DEFAULT_ALL);

            notificationManager.notify(notId, n.build());
            notifyId++;
            ShortcutBadger.applyCount(ctx, countBadges());

            if (notifyId >= 100) {
                notifyId = 0;
            }
            setNotifyId(mImpostazioni.id_impianto, notifyId);

            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            String formattedDate = df.format(when);

            salvaNotifica(formattedDate, ctx.getString(R.string.doorCall).replace("@name@", sipid));
        }
    }


    /**
     * Door call notification on a silent channel, synchronized so that concurrent calls do not
     * share the counter or the channel. It wakes the screen when locked, shows call actions or a
     * simpler card, records the ringing entry and saves the call.
     */
    @SuppressLint("WrongConstant")
    public synchronized void gestioneBipDoor(String nomcit, long tmz, int numcit, String addrc, boolean showclose){

        Log.e("GestioneBipDoor","Message:numcit = " + numcit + " nome: " + nomcit + " addr: " + addrc);

        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

        // Held for at most 10 s, and only while the keyguard restricts input.
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "MyLock");

        if (km.inKeyguardRestrictedInputMode()) {
            if (mWakeLock != null) { if (mWakeLock.isHeld()) { mWakeLock.release(); } mWakeLock.acquire(10000); }
        }
        // The wake lock is taken before this gate, so the screen wakes even when no notification
        // follows.
        if (mImpostazioni.isPremium ==0 || mImpostazioni.isPremium ==3) {
            return;
        }

        if (mImpostazioni.backC  && mImpostazioni.doorCheck){

            Intent notificationIntent = new Intent(ctx, NotificationBroadcastReceiver.class);
            notificationIntent.putExtra("id_imp",mImpostazioni.id_impianto);
            notificationIntent.putExtra("nomcit", nomcit);
            notificationIntent.putExtra("callAddress", addrc);
            notificationIntent.setAction("content");
            String tickerMessage=(!mImpostazioni.labelc.isEmpty())?mImpostazioni.labelc:ctx.getString(R.string.labelImpianto)+" "+mImpostazioni.id_impianto;

            notificationManager = ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
            NotificationChannel channel=null;
            String CHANNEL_ID = "incomingCall"+(int)System.currentTimeMillis();
            // Reuses an existing silent incomingCall channel. A channel with a sound is deleted
            // and replaced with a silent one under the new time-based id, and a new silent channel
            // is made if none exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean bchan=false;
                List<NotificationChannel> listchannel = notificationManager.getNotificationChannels();
                for (int i=0;i<listchannel.size();i++){
                    if (listchannel.get(i).getName().equals("incomingCall")) {
                        if (listchannel.get(i).getSound() == null) {
                            CHANNEL_ID = listchannel.get(i).getId();
                        } else {
                            notificationManager.deleteNotificationChannel(listchannel.get(i).getId());
                            channel = new NotificationChannel(CHANNEL_ID, "incomingCall", NotificationManager.IMPORTANCE_HIGH);
                            channel.enableVibration(false);
                            channel.setSound(null, null);
                            notificationManager.createNotificationChannel(channel);
                        }
                        bchan=true;
                    }
                }
                if (!bchan){
                    channel = new NotificationChannel(CHANNEL_ID, "incomingCall", NotificationManager.IMPORTANCE_HIGH);
                    channel.enableVibration(false);
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            PendingIntent c;

            Log.e("GestioneBipDoor","Message:notifyId = " + notifyId);

            // notification ids are unique per plant: notifyId (0..99) + plant id * 100
            notId = notifyId +  mImpostazioni.id_impianto * 100;


            // The notification id travels in the content intent so that the receiver can cancel
            // this notification.
            notificationIntent.putExtra("notid",notId);
            c = PendingIntent.getBroadcast(ctx, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.e("GestioneBipDoor","Message:notId = " + notId);

        Bitmap icon;
        icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sip1);
        // mBuilder carries the three call actions; mBuilder2 is the same card without actions.
        NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(ctx,CHANNEL_ID);
        NotificationCompat.Builder mBuilder2=new NotificationCompat.Builder(ctx,CHANNEL_ID);
        mBuilder2.setStyle( new NotificationCompat.BigTextStyle());
        mBuilder.setStyle( new NotificationCompat.BigTextStyle());
        mBuilder2.setWhen(tmz);
        mBuilder.setWhen(tmz);
        mBuilder2.setShowWhen(true);
        mBuilder.setShowWhen(true);
        mBuilder2.setOngoing(true);
        mBuilder.setOngoing(true);
        mBuilder2.setAutoCancel(false);
        mBuilder.setAutoCancel(false);
        mBuilder2.setColorized(true);
        mBuilder.setColorized(true);
        mBuilder2.setColor(ContextCompat.getColor(ctx, R.color.notification_color));
        mBuilder.setColor(ContextCompat.getColor(ctx, R.color.notification_color));
        mBuilder2.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        mBuilder2.setCategory(Notification.CATEGORY_CALL);
        mBuilder.setCategory(Notification.CATEGORY_CALL);
        mBuilder2.setContentTitle(tickerMessage);
        mBuilder.setContentTitle(tickerMessage);
        mBuilder2.setContentText(ctx.getString(R.string.doorCall).replace("@name@",nomcit));
        mBuilder.setContentText(ctx.getString(R.string.doorCall).replace("@name@",nomcit));
        mBuilder2.setSmallIcon(R.drawable.ic_launcher_not_nosfondo);
        mBuilder.setSmallIcon(R.drawable.ic_launcher_not_nosfondo);
        mBuilder2.setLargeIcon(icon);
        mBuilder.setLargeIcon(icon);

            mBuilder.addAction(getCallDeclineAction(addrc, notId))
                    .addAction(getCallEarlyAction(mImpostazioni.id_impianto, addrc, notId, nomcit))
                    .addAction(getCallAnswerAction(mImpostazioni.id_impianto, addrc, notId, nomcit));
        mBuilder.setFullScreenIntent(c, true);
        mBuilder2.setSound(null);
        mBuilder.setSound(null);
        mBuilder2.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);


            // Without showclose the card with actions is posted. Otherwise the simpler card is
            // used: full-screen when no call screen exists and lockscreen mode is on, or as a tap
            // target in the other cases.
            if (!showclose) {
                notificationManager.notify( notId, mBuilder.build());
            }else {
                if (SIPcloud.getInstance() == null) {
                    if (impostazioniDoorActivity.getLockscreenMode(ctx)) {
                        mBuilder2.setFullScreenIntent(c, true);
                        notificationManager.notify( notId, mBuilder2.build());
                    } else {
                        mBuilder2.setContentIntent(c);
                        notificationManager.notify( notId, mBuilder2.build());
                    }
                } else {
                    mBuilder2.setContentIntent(c);
                    notificationManager.notify( notId, mBuilder2.build());
                }
            }
                // Maps the caller address to [notification id, plant id] in the call service's
                // ringing list, so that the call handling can find this notification.
                Object[] obb={notId,mImpostazioni.id_impianto};
            LinphoneService.getInstance().getRingingNotifList().put(addrc, obb);
            notifyId++;
            ShortcutBadger.applyCount(ctx, countBadges());
            if (notifyId>=100){ notifyId=0;}
            setNotifyId(mImpostazioni.id_impianto,notifyId);
            Log.e("Message: setNotify", ""+notifyId);

            Calendar.getInstance();
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            salvaNotifica(sdf.format(tmz), ctx.getString(R.string.doorCall).replace("@name@",nomcit));
        }
    }

    /**
     * Records the time of the call and inserts the message into the history table; database errors
     * are only printed.
     */
    public void salvaNotifica(String data,String messaggio){
        last_time_notify = System.currentTimeMillis();
            try {
            MyDatabase mDb = new MyDatabase(CombiTablet.getAppContext());
            mDb.open();
            mDb.insertNotifica(mImpostazioni.id_impianto, data, messaggio);
            mDb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        }

    /**
     * Local arm or disarm notification with the text already built by the status decoder,
     * timestamped now.
     */
    public void gestioneNotificaAreeInserite(String messaggio){
        if (mImpostazioni.isPremium ==0||mImpostazioni.isPremium ==3)
            return;

        Date time;
        Calendar cal = Calendar.getInstance();
        time = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        notificationIntent.putExtra("id_imp", mImpostazioni.id_impianto);
        String tickerMessage=(!mImpostazioni.labelc.isEmpty())?mImpostazioni.labelc:ctx.getString(R.string.labelImpianto)+" "+mImpostazioni.id_impianto;
        PendingIntent c = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), notificationIntent, 0);
        String CHANNEL_ID = "arm/troubles"+(int)System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        CHANNEL_ID=updateOrCreateChannel(CHANNEL_ID, "arm/troubles", R.raw.anom);
        NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(ctx,CHANNEL_ID);
        mBuilder.setStyle( new NotificationCompat.BigTextStyle().bigText(messaggio));
        mBuilder.setContentText(messaggio);
        mBuilder.setContentTitle(tickerMessage +": "+ ctx.getString(R.string.stImp));
        mBuilder.setContentIntent(c);
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setSmallIcon(R.drawable.ic_launcher_not_nosfondo);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if ( (mImpostazioni.audiocx)){
                Uri soundUri = Uri.parse("android.resource://"+ ctx.getPackageName()+"/"+ R.raw.anom);
                mBuilder.setSound(soundUri);
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        }
        notificationManager.notify(notifyId+100*(mImpostazioni.id_impianto), mBuilder.build());

        notifyId++;
        ShortcutBadger.applyCount(ctx, countBadges());
        if (notifyId>=100){ notifyId=0;}
        setNotifyId(mImpostazioni.id_impianto,notifyId);


        salvaNotifica(sdf.format(time),messaggio);
    }

    /**
     * Cloud arm or disarm notification built from flags and area bitmasks. Total arm wins over
     * total disarm, and both win over the lists of areas.
     */
    public void gestioneNotificaAreeInseriteCloud(boolean bins, boolean bdis, byte[] ausins, byte[] ausdis, Date tmz, byte[] raw){
        if (mImpostazioni.isPremium ==0||mImpostazioni.isPremium ==3)
            return;

        String messaggio="";
        String strins="";
        String strdis="";

        if ((mImpostazioni.backC && mImpostazioni.insCheck)&&bins){
            strins=ctx.getString(R.string.insTotale)+" ";
            messaggio=strins;
        }
        else{
            if ((mImpostazioni.backC && mImpostazioni.disCheck)&&bdis){
                strdis=ctx.getString(R.string.disTotale)+" ";
                messaggio=strdis;
            }
            else{

                if ((mImpostazioni.backC &&  mImpostazioni.disCheck) && (ausdis != null) && (ausdis.length>0)){
                    Log.d("simplyaSmartCloud","dis1");
                    strdis="";
                    ArrayList<String> listcouno=new ArrayList<String>();
                    for (int i=0;i<ausdis.length;i++){
                        // Index j + i * 8 is tested with GetStatoBit. Example: byte 1, bit 3 is
                        // area index 11, whose fallback label is the area word followed by 12.
                        for (int j=0;j<8;j++){
                            try {
                                if (datiImpianto.GetStatoBit(j + i * 8, ausdis) == true) {

                                    String nomearea=datiprog.LabelAree[j+i*8];
                                    // Only the disarm list uses the offset labels for panel type
                                    // 48; the arm list always reads the first half of LabelAree.
                                    if (datiprog.TipoCentrale== 48)
                                        nomearea=datiprog.LabelAree[datiprog.Max_Aree+(j+i*8)];
                                    if ((nomearea==null) || (nomearea.length()==0))
                                    {
                                        nomearea=CombiTablet.getAppContext().getString(R.string.lblArea)+" "+Integer.toString((j+i*8)+1);
                                    }
                                    listcouno.add(nomearea);
                                }
                            }
                            catch (Exception e){e.printStackTrace();break;}
                        }
                    }

                    if(!listcouno.isEmpty()) {
                        strdis = ctx.getString(R.string.areeDisNotify)+" ";
                        for (int i = 0; i < listcouno.size(); i++) {
                            if (i == listcouno.size() - 1) {
                                strdis += listcouno.get(i)+" ";
                            } else {
                                strdis += listcouno.get(i)+ ", ";
                            }
                        }
                    }
                }
                if ((mImpostazioni.backC &&  mImpostazioni.insCheck) && (ausins != null) && (ausins.length>0)){
                    Log.d("simplyaSmartCloud","ins1");
                    strins="";
                    ArrayList<String> listcouno=new ArrayList<String>();
                    for (int i=0;i<ausins.length;i++){
                        for (int j=0;j<8;j++){
                            try {
                                if (datiImpianto.GetStatoBit(j + i * 8, ausins) == true) {

                                    String nomearea=datiprog.LabelAree[j+i*8];
                                    if ((nomearea==null) || (nomearea.length()==0))
                                    {
                                        nomearea=CombiTablet.getAppContext().getString(R.string.lblArea)+" "+Integer.toString((j+i*8)+1);
                                    }
                                    listcouno.add(nomearea);
                                }
                            }
                            catch (Exception e){e.printStackTrace();break;}
                        }
                    }
                    Log.d("simplyaSmartCloud","ins"+listcouno.size());

                    if(!listcouno.isEmpty()) {
                        strins = ctx.getString(R.string.areeInsNotify)+" ";
                        for (int i = 0; i < listcouno.size(); i++) {
                            if (i == listcouno.size() - 1) {
                                strins += listcouno.get(i)+" ";
                            } else {
                                strins += listcouno.get(i)+ ", ";
                            }
                        }
                    }

                }
                // The disarm line comes first when both exist; if only the arm line exists it is
                // used alone, and otherwise the disarm line (possibly empty) is used.
                if (strdis.isEmpty() && !strins.isEmpty()){
                    messaggio=strins;
                }
                else{
                    if ((strdis.isEmpty()==false) && (strins.isEmpty()==false)){
                        messaggio=strdis+"\n"+strins;
                    }
                    else
                    {
                        messaggio=strdis;
                    }
                }
            }
        }


        if (messaggio.isEmpty()==false) {
            // The arming-type text is appended only when the raw event data is given.
            if (raw!=null) {
                messaggio += funzioniUtili.SetTipoInserimentoCloud(raw);
            }
            Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            String data = sdf.format(tmz);
            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.putExtra("id_imp", mImpostazioni.id_impianto);
            String tickerMessage = (!mImpostazioni.labelc.isEmpty()) ? mImpostazioni.labelc : ctx.getString(R.string.labelImpianto) + " " + mImpostazioni.id_impianto;
            PendingIntent c = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), notificationIntent, 0);
            String CHANNEL_ID = "arm/troubles" + (int) System.currentTimeMillis();

            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            CHANNEL_ID = updateOrCreateChannel(CHANNEL_ID, "arm/troubles", R.raw.anom);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, CHANNEL_ID);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messaggio));
            mBuilder.setWhen(tmz.getTime());
            mBuilder.setShowWhen(true);
            mBuilder.setContentText(messaggio);
            mBuilder.setContentTitle(tickerMessage + ": " + ctx.getString(R.string.stImp));
            mBuilder.setContentIntent(c);
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            mBuilder.setSmallIcon(R.drawable.ic_launcher_not_nosfondo);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if ((mImpostazioni.audiocx)) {
                    Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.anom);
                    mBuilder.setSound(soundUri);
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
            }
            notificationManager.notify(notifyId + 100 * (mImpostazioni.id_impianto), mBuilder.build());

            notifyId++;
            ShortcutBadger.applyCount(ctx, countBadges());
            if (notifyId >= 100) {
                notifyId = 0;
            }
            setNotifyId(mImpostazioni.id_impianto, notifyId);

            salvaNotifica(data, messaggio);
        }
    }

    // Reuses the channel called "name" or recreates it so that its sound follows the audio setting;
    // returns the id of the channel to use.
    private String updateOrCreateChannel(String cHANNEL_ID, String name, int r_raw) {
        // On API 26 and later it looks up the channel by display name and makes its sound match
        // audiocx. A channel that has to change is deleted and created again under the fresh id
        // passed in, because a deleted channel id cannot take new sound settings.
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            boolean bchan=false;
            List<NotificationChannel> listchannel = notificationManager.getNotificationChannels();
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            for (int i=0;i<listchannel.size();i++){
                if (listchannel.get(i).getName().equals(name)) {
                    // A sound whose host equals the literal package name is taken as this app's
                    // own sound. Audio on keeps the channel, and audio off replaces it with a
                    // silent one.
                    if (listchannel.get(i).getSound() != null && "com.quarara.simplyaandroidcloud".equals(listchannel.get(i).getSound().getHost())) {
                        if (mImpostazioni.audiocx) {
                            cHANNEL_ID = listchannel.get(i).getId();
                        } else {
                            notificationManager.deleteNotificationChannel(listchannel.get(i).getId());
                            channel = new NotificationChannel(cHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                            notificationManager.createNotificationChannel(channel);
                        }
                    } else {
                        // A channel without the app's sound is replaced with one playing r_raw
                        // when audio is on, and kept as it is when audio is off.
                        if (mImpostazioni.audiocx) {
                            notificationManager.deleteNotificationChannel(listchannel.get(i).getId());
                            channel = new NotificationChannel(cHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                            channel.enableVibration(true);
                            channel.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + r_raw),audioAttributes);
                            notificationManager.createNotificationChannel(channel);
                        }else{
                            cHANNEL_ID = listchannel.get(i).getId();
                        }
                    }
                    bchan=true;
                    break;
                }
            }
            // No channel with that name exists yet, so one is created, with sound and vibration
            // only when audio is on.
            if (!bchan) {
                channel = new NotificationChannel(cHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                if (mImpostazioni.audiocx) {
                    channel.enableVibration(true);
                    channel.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + r_raw), audioAttributes);
                }
                notificationManager.createNotificationChannel(channel);
            }

        }
        // Returns either the id of the reused channel or the fresh id; callers must build with the
        // returned value.
        return cHANNEL_ID;
    }



    /**
     * Local trouble notification, gated by premium level, backC and anomCheck. For panel type 48
     * the title uses the dialer word.
     */
    public void gestioneNotificaAnomalie(String anomalia) {

        if (mImpostazioni.isPremium == 0 || mImpostazioni.isPremium == 3) return;

        if (mImpostazioni.backC && mImpostazioni.anomCheck){

            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");

            String strDate = sdf.format(c.getTime());
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("id_imp",mImpostazioni.id_impianto);
            String tit =  (!mImpostazioni.labelc .isEmpty()) ? mImpostazioni.labelc  : ctx.getString(R.string.labelImpianto)+ " " + String.valueOf(mImpostazioni.id_impianto);
            PendingIntent pIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);

            String CHANNEL_ID = "arm/troubles";
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            CHANNEL_ID += (int)System.currentTimeMillis();

            String name = updateOrCreateChannel(CHANNEL_ID,"arm/troubles", R.raw.anom);


            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(ctx,name)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(anomalia))
                    .setContentTitle(tit +": "+((datiprog.TipoCentrale==48)?ctx.getString(R.string.anomCent).replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase(),CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore).toLowerCase()):ctx.getString(R.string.anomCent)))
                    .setContentText(anomalia)
                    .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                    .setContentIntent(pIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);
            if(Build.VERSION.SDK_INT<26 && mImpostazioni.audiocx) {
                mNotifyBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558401"));
                mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            Notification anomalie = mNotifyBuilder.build();

            mNotificationManager.notify(notifyId+(mImpostazioni.id_impianto*100), anomalie);
            notifyId += 1;
            ShortcutBadger.applyCount(ctx, countBadges());

            if (notifyId >= 100) notifyId = 0;
            setNotifyId(mImpostazioni.id_impianto,notifyId);

            salvaNotifica(strDate,anomalia);

        }

    }

    /**
     * Cloud variant of the trouble notification, with the event time; its title keeps the panel
     * word for every panel type.
     */
    public void gestioneNotificaAnomalieCloudSMV(String anomalia,Date d) {

        if (mImpostazioni.isPremium == 0 || mImpostazioni.isPremium == 3) return;

        if (mImpostazioni.backC && mImpostazioni.anomCheck){
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            c.setTime(d);
            String strDate = sdf.format(c.getTime());
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("id_imp",mImpostazioni.id_impianto);
            String tit =  (!mImpostazioni.labelc .isEmpty()) ? mImpostazioni.labelc  : ctx.getString(R.string.labelImpianto)+ " " + String.valueOf(mImpostazioni.id_impianto);
            PendingIntent pIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);

            String CHANNEL_ID = "arm/troubles";
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            CHANNEL_ID += (int)System.currentTimeMillis();


            String name = updateOrCreateChannel(CHANNEL_ID,"arm/troubles", R.raw.anom);


            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(ctx,name)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(anomalia))
                    .setWhen(d.getTime())
                    .setShowWhen(true)
                    .setContentTitle( tit+": "+ctx.getString(R.string.anomCent))
                    .setContentText(anomalia)
                    .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                    .setContentIntent(pIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);
            if(Build.VERSION.SDK_INT<26 && mImpostazioni.audiocx) {
                mNotifyBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558401"));
                mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            Notification anomalie = mNotifyBuilder.build();

            mNotificationManager.notify(notifyId+(mImpostazioni.id_impianto*100), anomalie);
            notifyId += 1;
            ShortcutBadger.applyCount(ctx, countBadges());

            if (notifyId >= 100) notifyId = 0;
            setNotifyId(mImpostazioni.id_impianto,notifyId);

            salvaNotifica(strDate,anomalia);

        }

    }

    /**
     * Builds trouble text from cloud trouble and restore codes, in the same layout as the local
     * diff, and notifies only when text results and anomCheck is on.
     */
    public void gestioneNotificaAnomalieCloud(byte[] tipoTastiera, int[] anomalia, int[] ripranom,Date dataOra) {

        if (mImpostazioni.isPremium == 0 || mImpostazioni.isPremium == 3) return;

        // The keypad types are stored before any description is built with DescrizioneAnomalia.
        datiImpianto.tipoTastiera=tipoTastiera;
        String sanomalia="";

        if(anomalia!=null && anomalia.length>0)
        {
            List<String> a = new ArrayList<>();
            for(int i=0;i<anomalia.length;i++){
                a.add(funzioniUtili.DescrizioneAnomalia(anomalia[i]));
            }
            if(!a.isEmpty()){

                sanomalia=ctx.getString(R.string.warning)+"! "+ctx.getString(R.string.anomDot)+" ";
                int index=0;
                int last=a.size()-1;

                for(String s:a) {

                        if(index==last)
                            sanomalia += s+".";
                        else
                            sanomalia += s+", ";

                    index++;

                }

            }
        }
        String sriprist="";
        if(ripranom!=null && ripranom.length>0)
        {
            List<String> a = new ArrayList<>();
            for(int i=0;i<ripranom.length;i++){
                a.add(funzioniUtili.DescrizioneAnomalia(ripranom[i]));
            }
            if(!a.isEmpty()){

                sriprist=ctx.getString(R.string.riprAnomDot)+" ";
                int index=0;
                int last=a.size()-1;

                for(String s:a) {
                    if(index==last)
                        sriprist += s+".";
                    else
                        sriprist += s+", ";

                    index++;
                }

            }
        }
        // New troubles come first and restorations follow on a new line; restorations alone are
        // used when there are no new troubles.
        if(sanomalia.isEmpty() && !sriprist.isEmpty())
            sanomalia=sriprist;
        else if(!sanomalia.isEmpty() && !sriprist.isEmpty())
            sanomalia+="\n"+sriprist;


        if (!sanomalia.isEmpty() && mImpostazioni.backC && mImpostazioni.anomCheck){
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            c.setTime(dataOra);
            String strDate = sdf.format(c.getTime());
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("id_imp",mImpostazioni.id_impianto);
            String tit =  (!mImpostazioni.labelc .isEmpty()) ? mImpostazioni.labelc  : ctx.getString(R.string.labelImpianto)+ " " + String.valueOf(mImpostazioni.id_impianto);
            PendingIntent pIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);

            String CHANNEL_ID = "arm/troubles";
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            CHANNEL_ID += (int)System.currentTimeMillis();


            String name = updateOrCreateChannel(CHANNEL_ID,"arm/troubles", R.raw.anom);


            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(ctx,name)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(sanomalia))
                    .setWhen(dataOra.getTime())
                    .setShowWhen(true)
                    .setContentTitle(tit +": "+((datiprog.TipoCentrale==48)?ctx.getString(R.string.anomCent).replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase(),CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore).toLowerCase()):ctx.getString(R.string.anomCent)))
                    .setContentText(sanomalia)
                    .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                    .setContentIntent(pIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);
            if(Build.VERSION.SDK_INT<26 && mImpostazioni.audiocx) {
                mNotifyBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558401"));
                mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            Notification anomalie = mNotifyBuilder.build();

            mNotificationManager.notify(notifyId+(mImpostazioni.id_impianto*100), anomalie);
            notifyId += 1;
            ShortcutBadger.applyCount(ctx, countBadges());

            if (notifyId >= 100) notifyId = 0;
            setNotifyId(mImpostazioni.id_impianto,notifyId);

            salvaNotifica(strDate,sanomalia);

        }

    }
    /**
     * Generic notice with no premium or switch gate and a fixed channel "1"; it always sets a
     * sound on the builder.
     */
    public void gestioneNotificaGenerica(String testo) {


        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");

        String strDate = sdf.format(c.getTime());
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("id_imp",mImpostazioni.id_impianto);
        String tit =  (!mImpostazioni.labelc .isEmpty()) ? mImpostazioni.labelc  : ctx.getString(R.string.labelImpianto)+ " " + String.valueOf(mImpostazioni.id_impianto);
        PendingIntent pIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(ctx)
                .setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558401"))
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(testo))
                .setContentTitle(tit)
                .setContentText(testo)
                .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                .setContentIntent(pIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            final String id = "1";
            final int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(id, "1", importance);

            mNotifyBuilder.setChannelId(id);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }


        mNotificationManager.notify(notifyId+(mImpostazioni.id_impianto*100), mNotifyBuilder.build());
        notifyId += 1;
        ShortcutBadger.applyCount(ctx, countBadges());

        if (notifyId >= 100) notifyId = 0;
        setNotifyId(mImpostazioni.id_impianto,notifyId);


        salvaNotifica(strDate,testo);


    }
    /**
     * Jamming notice on the alarms channel, gated by premium level, backC and jammCheck.
     */
    public void gestioneNotificaJamming(String type) {

        if (mImpostazioni.isPremium == 0 || mImpostazioni.isPremium == 3) return;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");

        String strDate = sdf.format(c.getTime());
        if (mImpostazioni.backC && mImpostazioni.jammCheck){
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("id_imp",mImpostazioni.id_impianto);
            String tit =  (!mImpostazioni.labelc .isEmpty()) ? mImpostazioni.labelc  : ctx.getString(R.string.labelImpianto)+ " " + String.valueOf(mImpostazioni.id_impianto);
            PendingIntent pIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);
            String CHANNEL_ID = "alarms";
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            CHANNEL_ID += (int)System.currentTimeMillis();


            String name = updateOrCreateChannel(CHANNEL_ID,"alarms", R.raw.allarm);


            NotificationCompat.Builder  mNotifyBuilder = new NotificationCompat.Builder(ctx,name)
                    .setContentTitle(tit+": "+ctx.getString(R.string.anomCent))
                    .setContentText(type)
                    .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                    .setContentIntent(pIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);
            if(Build.VERSION.SDK_INT<26&& mImpostazioni.audiocx) {
                mNotifyBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558400"));
                mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            Notification anomalie = mNotifyBuilder.build();

            mNotificationManager.notify(notifyId+(mImpostazioni.id_impianto*100), anomalie);
            notifyId += 1;
            ShortcutBadger.applyCount(ctx, countBadges());

            if (notifyId >= 100) notifyId = 0;
            setNotifyId(mImpostazioni.id_impianto,notifyId);


            salvaNotifica(strDate,type);


        }


    }

    /**
     * Starts or stops the looping chime from the status. It starts when AvvisoChime rises above 0
     * and the keypad chime is enabled, and stops when AvvisoChime returns to 0.
     */
    public void gestioneBipChimeAnom() {
        am = (AudioManager)  ctx.getSystemService(Context.AUDIO_SERVICE);

        // Gestione dello stato del Chime e suoni per apertura/chiusura zone
        if (datiImpianto.AvvisoChime > 0)
        {
            // Suona se la sirena del Chime non stava gia' suonando

            if (chimeBool)
            {
                // Blocca eventuali altri chime in ingresso
                chimeBool = false;
                //Suona solo se chime abilitato sulla tastiera
                if(datiImpianto.ParamTast.isChimeEnabled()) {
                    int zona = datiImpianto.ZonaChime;
                    String zchime = "";

                    // The number shown is the ZoneSW of the chime zone (1-based index), while the
                    // label comes from LabelZone. Example: ZonaChime 3 with an empty LabelZone[2]
                    // and a datiZone[2].ZoneSW of 7 shows the zone word followed by 7.
                    if (zona > 0) zona = datiprog.datiZone[zona - 1].ZoneSW;
                    if (datiImpianto.ZonaChime > 0 && datiprog.LabelZone[datiImpianto.ZonaChime - 1].length() > 0) {
                        zchime = datiprog.LabelZone[datiImpianto.ZonaChime - 1].trim();
                    }

                    if (zchime.length() == 0) {
                        zchime = ctx.getString(R.string.lblZona) + " " + Integer.toString(zona);
                    }
                    String tit = (!mImpostazioni.labelc.isEmpty()) ? mImpostazioni.labelc : ctx.getString(R.string.labelImpianto) + " " + String.valueOf(mImpostazioni.id_impianto);
                    Intent intent = new Intent(ctx, StatoZoneActivity.class);
                    intent.putExtra("id_imp", mImpostazioni.id_impianto);
                    PendingIntent pIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);
                    NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(ctx)

                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentTitle(tit + ": " + ctx.getString(R.string.ChimeF))
                            .setContentText(ctx.getString(R.string.Allarme) + " " + zchime + "!")
                            .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                            .setContentIntent(pIntent)

                            .setAutoCancel(true);


                    NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        final String id = "1";
                        final int importance = NotificationManager.IMPORTANCE_HIGH;

                        NotificationChannel notificationChannel = new NotificationChannel(id, "1", importance);

                        mNotifyBuilder.setChannelId(id);
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }


                    mNotificationManager.notify(notifyId + (mImpostazioni.id_impianto * 100), mNotifyBuilder.build());
                    notifyId += 1;
                    ShortcutBadger.applyCount(ctx, countBadges());

                    if (notifyId >= 100) notifyId = 0;
                    setNotifyId(mImpostazioni.id_impianto, notifyId);


                    // The previous player is released before a new one is made, since only one is
                    // kept for all plants.
                    if (mp != null)
                        mp.release();
                    mp = MediaPlayer.create(ctx, R.raw.chime);
                    try {
                        mp.setLooping(true);

                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    mp.start();
                }


            }
        }
        else
        {
            // Se suonava, smetti
            if (!chimeBool) {
                // Unlatches even when no sound was started, so that the next rise of AvvisoChime
                // can chime.
                chimeBool = true;
                // The sound is stopped whenever a player is still present, even if the keypad
                // chime was disabled after it started.
                if(datiImpianto.ParamTast.isChimeEnabled() || mp != null) {
                    if (mp != null) {
                        mp.stop();
                        mp.release();
                        mp = null;
                    }
                }
            }
        }
    }

    /**
     * Replays stored programming: it reads each [length][body] record written during 0x07
     * transfers and feeds bodies starting with 7 to deserialize and those starting with 12 to
     * setMax.
     */
    private void CaricaDatiProgrammazioneDaString(byte[] arrayProg) {
        try {
            Queue<Byte> p = new LinkedList<>();
            byte[] puoi=arrayProg;
            for(int i=0;i<puoi.length;i++)
                p.add(puoi[i]);
            int cont=1;
            int size = puoi.length;
            while (p.size() != 0) {
                // il primo byte di ogni blocco ne indica la lunghezza
                byte da = p.remove();
                // ar is replaced when the first body byte arrives, so the stored array itself is
                // not written.
                byte[] ar = arrayProg;
                cont=1;
                while (!p.isEmpty()) {
                    byte x = p.remove();
                    if (cont != 1)
                        ar[cont - 1] = x;
                    else {
                        int dim = da & 0xFF;
                        // A length byte of d gives a body of d - 1 bytes, the reverse of the
                        // prefix written as body length + 1. Example: 0B reads back a 10-byte
                        // body.
                        if (dim == 0)
                            dim = p.size() + 2;
                        if (dim > 0) {
                            ar = new byte[dim - 1];
                            ar[0] = x;

                        } else
                            ar = new byte[size - 1];
                    }


                    if (cont > 0 && ar.length <= cont) {
                        break;
                    }
                    cont++;
                }
                arrayProg=ar;

                // An empty body stops the replay.
                if (arrayProg.length < 1)
                    return;
                int value=arrayProg[0] & 0xFF;
                // 7: COMMAND_UPDATE_PROG_DATA
                if (value == 7) {
                    try {
                        datiprog.deserialize(arrayProg);

                    } catch (Exception err) {
                        Log.e("CombiPad", "COMMAND_UPDATE_PROG_DATA da DB - ERRORE!!!!!!!!!!!! " + err.getMessage());
                    }

                // 12: COMMAND_UPDATE_PARAM_PANEL
                } else if (value == 12) {
                    try {
                        datiprog.setMax(arrayProg);
                    } catch (Exception err) {
                        Log.e("CombiPad", "COMMAND_UPDATE_PARAM_PANEL da DB - ERRORE!!!!!!!!!!!! " + err.getMessage());
                    }

                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }



    /**
     * Loads the last stored status and troubles as baselines, so changes made while the app was
     * not running are notified by the next 0x08 and 0x13 packets.
     */
    public void setRestarted() {
        zoneAllarmBack = mImpostazioni.GetLastStatus();
        Troubles = mImpostazioni.GetLastTroubles();
    }


    @Override
    protected void finalize() {
        Log.e("CombiPad", "USBCombiManager finalize COMBIPAD!");
    }


    /**
     * Per-plant settings. They come from the Impostazioni row, the plant row and shared
     * preferences, and each setter writes back to one of those stores.
     */
    public class Impostazioni {

        public int modalitaCam = 0;
        public boolean jamming = false;
        /**
         * Checksum of the stored programming; -1 means none is saved.
         */
        public long chk = -1;
        /**
         * Panel checksum seen in the last handshake that did not match; SalvaCHK makes it the
         * stored one once a transfer is saved.
         */
        public long tempchk = -1;

        public byte[] datiProgrs = new byte[0];
        public int id_impianto = 0;
        public String labelc = "";
        public String ddnsc = "";
        public String snc = "";
        public String portc = "";
        /**
         * Master switch; every notification path that tests it shows nothing when it is false.
         */
        public boolean backC = true;
        public String uscloud = "";
        public String pswcloud = "";

        /**
         * Premium level from the plant row. Levels 0 and 3 block most notifications, and 2 changes
         * the renewal text.
         */
        public int isPremium = -1;
        public long cloudDataAtt = 0;
        public long cloudDataRinn = 0;
        public long cloudDataScad = 0;

        public boolean cloudWarnScad = false;
        public int cloudWarnScadVoce = 0;

        /**
         * Per-type notification switches, stored in the Impostazioni row.
         */
        public boolean insCheck = true;
        public boolean disCheck = true;
        public boolean anomCheck = true;
        public boolean connCheck = true;
        public boolean allCheck = true;
        public boolean jammCheck = true;
        public boolean doorCheck = true;
        public boolean isNew = false;

        public int prgTeckTime = -1;

        /**
         * Code-check state: 0 idle, 1 check wanted, 2 code packet awaiting its answer, 3 code
         * change asked of the screen.
         */
        public int checkCodeBack = 0;
        /**
         * Step of the two-stage check on 0x19 packets: 1 after the first packet, reset to 0 after
         * the second.
         */
        public int checkCodeBackLastVerify = 0;

        /**
         * Cleared by a final flag or by the close paths; while true it keeps the app from exiting
         * and lets onResume reconnect with no screen attached.
         */
        public boolean isCloudPrg = false;
        /**
         * Time of the last valid code answer; with enableStartCode false, a new check is due
         * 900000 ms (15 minutes) after it.
         */
        public long lastLogin = 0;

        public boolean showFreeMess = false;

        /**
         * Whether notifications play the app's own sounds; it is kept per plant in shared
         * preferences.
         */
        public boolean audiocx = true;

        /**
         * Reads the first row of the cursor. It decodes the stored programming into datiprog,
         * reads the checksum and switches, then loads the preference values. Any error is only
         * printed and leaves the remaining fields at their defaults.
         */
        public Impostazioni(int id_impianto, Cursor c) {
            if (c != null) {
                this.id_impianto = id_impianto;
                try {
                    c.moveToNext();
                    String str = c.getString(c.getColumnIndex("valore"));
                    if (str != null && str.length() > 0) {
                        datiProgrs = Hex.decodeHex(str);
                    }
                    if (datiProgrs.length > 0) {
                        CaricaDatiProgrammazioneDaString(datiProgrs);
                    }
                    str = c.getString(c.getColumnIndex("chk"));
                    // An empty checksum string keeps chk at -1.
                    if (!str.isEmpty()) {
                        chk = Long.parseLong(str);
                    }
                    jamming = c.getInt(c.getColumnIndex("jamming")) == 1;
                    insCheck = c.getInt(c.getColumnIndex("ins_check")) == 1;
                    disCheck = c.getInt(c.getColumnIndex("dis_check")) == 1;
                    anomCheck = c.getInt(c.getColumnIndex("anom_check")) == 1;
                    connCheck = c.getInt(c.getColumnIndex("conn_check")) == 1;
                    jammCheck = c.getInt(c.getColumnIndex("jamming_check")) == 1;
                    allCheck = c.getInt(c.getColumnIndex("all_check")) == 1;
                    doorCheck = c.getInt(c.getColumnIndex("door_check")) == 1;

                    getAudioCx();

                    getCloudDateScad();
                    getCloudWarnScad();
                    getCloudWarnScadVoce();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The field changes only after the commit succeeds.
         */
        public void setAudioCx(Boolean val) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                editor.putBoolean("audiocx" + id_impianto, val);
                editor.commit();
                audiocx = val;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void getAudioCx() {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            audiocx = A.getBoolean("audiocx" + id_impianto, true);
        }


        public void setCloudWarnScad(Boolean val) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                editor.putBoolean("CloudWarnScad" + id_impianto, val);
                editor.commit();
                cloudWarnScad = val;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Defaults to true when nothing has been saved.
         */
        public void getCloudWarnScad() {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            cloudWarnScad = A.getBoolean("CloudWarnScad" + id_impianto, true);
        }


        public void setCloudWarnScadVoce(int val) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                editor.putInt("cloudWarnScadVoce" + id_impianto, val);
                editor.commit();
                cloudWarnScadVoce = val;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void getCloudWarnScadVoce() {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            cloudWarnScadVoce = A.getInt("cloudWarnScadVoce" + id_impianto, 0);
        }


        /**
         * Stored as one string "att@rinn@scad"; getCloudDateScad reads it back only when it has at
         * least three parts.
         */
        public void setCloudDateScad(long att, long rinn, long scad) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                editor.putString("CloudDateScad" + id_impianto, att + "@" + rinn + "@" + scad);
                editor.commit();

                cloudDataAtt = att;
                cloudDataRinn = rinn;
                cloudDataScad = scad;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void getCloudDateScad() {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("CloudDateScad" + id_impianto, "");

            if (!str.isEmpty()) {
                if (str.split("@").length > 2) {
                    cloudDataAtt = Long.parseLong(str.split("@")[0]);
                    cloudDataRinn = Long.parseLong(str.split("@")[1]);
                    cloudDataScad = Long.parseLong(str.split("@")[2]);
                }
            }
        }

        /**
         * Stores the concatenated programming blocks as hex in the Impostazioni row; the
         * constructor reads it back through CaricaDatiProgrammazioneDaString.
         */
        public void SalvaProgrammazione(byte[] vals) {
            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
            Hashtable<String, Object> data = new Hashtable<String, Object>();

            data.put("valore", Hex.encodeHex(vals));

            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }

        /**
         * Updates the switches in memory, in the Impostazioni row and, for backC, in the plant
         * row.
         */
        public void SalvaCheckNotify(boolean backCheck, boolean checkAll, boolean checkJamm, boolean checkIns, boolean checkDis, boolean checkAnom, boolean checkConn, boolean checkDoor) {
            backC = backCheck;
            insCheck = checkIns;
            disCheck = checkDis;
            anomCheck = checkAnom;
            connCheck = checkConn;
            allCheck = checkAll;
            jammCheck = checkJamm;
            doorCheck = checkDoor;

            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());

            Hashtable<String, Object> data = new Hashtable<String, Object>();

            data.put("all_check", allCheck ? 1 : 0);
            data.put("door_check", checkDoor ? 1 : 0);
            data.put("jamming_check", jammCheck ? 1 : 0);
            data.put("ins_check", insCheck ? 1 : 0);
            data.put("dis_check", disCheck ? 1 : 0);
            data.put("anom_check", anomCheck ? 1 : 0);
            data.put("conn_check", connCheck ? 1 : 0);

            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.updateImpCentraleBack(id_impianto, backC ? 1 : 0);
            db.close();
        }

        public void SalvaJamming(boolean jamm) {
            jamming = jamm;

            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());

            Hashtable<String, Object> data = new Hashtable<String, Object>();

            data.put("jamming", jamming ? 1 : 0);

            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }

        /**
         * Returns null when the stored text is empty, has only one character, or cannot be read,
         * so SalvaLastStatus(null) clears the baseline.
         */
        public byte[] GetLastStatus() {
            byte[] last_status_ret = null;
            try {

                MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
                db.open();
                Cursor c = db.GetImpostazioni(id_impianto);
                c.moveToNext();
                String str = c.getString(c.getColumnIndex("last_status"));
                c.close();
                db.close();

                NetworkManager.appendLog(mImpostazioni.id_impianto,
                        "Imp:" + mImpostazioni.id_impianto + "-" + new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS").format(new Date()) + "\r\n: GETNULL:" + str + "\r\n");
                if (str.length() > 1) {
                    last_status_ret = Hex.decodeHex(str);
                }
            } catch (Exception e) {

            }
            return last_status_ret;
        }

        /**
         * null is stored as an empty string, which GetLastStatus reads back as null.
         */
        public void SalvaLastStatus(byte[] vals) {
            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
            Hashtable<String, Object> data = new Hashtable<String, Object>();

            if (vals != null) {
                data.put("last_status", Hex.encodeHex(vals));
            } else {
                data.put("last_status", "");
            }
            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }

        /**
         * Same rules as GetLastStatus, for the trouble data.
         */
        public byte[] GetLastTroubles() {
            byte[] last_troubles_ret = null;
            try {

                MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
                db.open();
                Cursor c = db.GetImpostazioni(id_impianto);
                c.moveToNext();
                String str = c.getString(c.getColumnIndex("last_troubles"));
                c.close();
                db.close();
                if (str.length() > 1) {
                    last_troubles_ret = Hex.decodeHex(str);
                }
            } catch (Exception ee) {

            }
            return last_troubles_ret;
        }

        public void SalvaLastTroubles(byte[] vals) {
            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            if (vals != null) {
                data.put("last_troubles", Hex.encodeHex(vals));
            } else {
                data.put("last_troubles", "");
            }
            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }


        /**
         * Cached panel blocks are kept as hex under a key per plant; null is stored as an empty
         * string and read back as null.
         */
        public void SalvaUpdateCode(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_updatecode" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public byte[] GetLastUpdateCode() {
            byte[] last_updatecode_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_updatecode" + id_impianto, "");
            if (str.length() > 1) {
                last_updatecode_ret = Hex.decodeHex(str);
            }
            return last_updatecode_ret;
        }

        public void SalvaParamOut(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_paramout" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public byte[] GetLastParamOut() {
            byte[] last_updatecode_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_paramout" + id_impianto, "");
            if (str.length() > 1) {
                last_updatecode_ret = Hex.decodeHex(str);
            }
            return last_updatecode_ret;
        }

        public void SalvaParamGuasto(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_paramguasto" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public byte[] GetLastParamGuasto() {
            byte[] last_updatecode_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_paramguasto" + id_impianto, "");
            if (str.length() > 1) {
                last_updatecode_ret = Hex.decodeHex(str);
            }
            return last_updatecode_ret;
        }


        public void SalvaParamComm(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_paramcomm" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public byte[] GetLastParamComm() {
            byte[] last_updatecode_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_paramcomm" + id_impianto, "");
            if (str.length() > 1) {
                last_updatecode_ret = Hex.decodeHex(str);
            }
            return last_updatecode_ret;
        }


        public void SalvaUpdateMacro(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_updatemacro" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public byte[] GetLastUpdateMacro() {
            byte[] last_updatemacro_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_updatemacro" + id_impianto, "");
            if (str.length() > 1) {
                last_updatemacro_ret = Hex.decodeHex(str);
            }
            return last_updatemacro_ret;
        }

        /**
         * Sets the field first, then writes it as text to the Impostazioni row.
         */
        public void SalvaCHK(long chk) {
            this.chk = chk;
            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("chk", String.valueOf(chk));
            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }

    }

    /**
     * Collects raw programming blocks in the order they arrive.
     */
    class DatiProgs {
        public List<Byte> progbytes = new ArrayList<Byte>();
        /**
         * Number of blocks appended since the last clear.
         */
        public int count = 0;

        public DatiProgs() {
        }

        public void add(byte val) {
            progbytes.add(val);
        }

        /**
         * Counts the block even if copying it fails part way.
         */
        public void addAll(byte[] addbytes) {
            try {
                for (int i = 0; i < addbytes.length; i++) {
                    progbytes.add(addbytes[i]);
                }

            } catch (Exception e) {
            }
            count++;
        }

        public void clear() {
            count = 0;
            progbytes.clear();
        }
    }

    /**
     * One-shot timer; when it expires, it sends a single state request.
     */
    public class timerState extends CountDownTimer {
        public Thread sendth = null;

        public timerState(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendth = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Packet 04 1F E6 F9: length 4, COMMAND_REQ_STATE, inOK, and the checksum
                    // 1F^E6 = F9.
                    byte[] censendarray = new byte[4];
                    try {
                        censendarray[0] = (byte) 4;
                        censendarray[1] = (byte) 31;
                        censendarray[2] = (byte) 230;
                        censendarray[3] = (byte) ((censendarray[1] & 0xFF) ^ (censendarray[2] & 0xFF));    //checksum


                        if (netManager != null) {
                            netManager.write(censendarray);
                        }
                    } catch (Exception ee) {
                    }

                    // Cleared when the write ends, so a non-null value means a request is still
                    // being sent.
                    sendth = null;
                }
            });
            sendth.start();

        }

        @Override
        public void onTick(long millisUntilFinished) {
        }


    }

    /**
     * Integer status codes held in a class with no other members; values 25 to 28 are not defined.
     */
    public static class BUS485_STATUS {
        public final static int BUS485_NONE = 0;
        public final static int BUS485_WAIT_READ_PROGRAMMING = 1;
        public final static int BUS485_WAIT_PROGRAMMING = 2;
        public final static int BUS485_WAIT_READ_LOG = 3;
        public final static int BUS485_WAIT_ARMING = 4;
        public final static int BUS485_WAIT_COMMAND = 5;
        public final static int BUS485_WAIT_BYPASS = 6;
        public final static int BUS485_WAIT_CHIME = 7;
        public final static int BUS485_WAIT_TIMER = 8;
        public final static int BUS485_WAIT_ERASE_LOG = 9;
        public final static int BUS485_WAIT_ERASE_MEMORY = 10;
        public final static int BUS485_WAIT_SIREN = 11;
        public final static int BUS485_WAIT_CLOCK = 12;
        public final static int BUS485_WAIT_AAAAAAAAAAA = 13;
        public final static int BUS485_WAIT_DATA_SIM_EXPIRE = 14;
        public final static int BUS485_WAIT_MACRO = 15;
        public final static int BUS485_WAIT_REMOTE_READ_DATA = 16;
        public final static int BUS485_WAIT_REMOTE_PROG_DATA = 17;
        public final static int BUS485_WAIT_REMOTE_PROG_MESS = 18;
        public final static int BUS485_WAIT_REMOTE_ERASE_LOG = 19;
        public final static int BUS485_WAIT_REMOTE_GSM_BYPASS = 20;
        public final static int BUS485_WAIT_REQ_ACCESS = 21;
        public final static int BUS485_WAIT_THERM_COMMAND = 22;
        public final static int BUS485_WAIT_READ_TIMER_PROG = 23;
        public final static int BUS485_WAIT_SAVE_TIMER_PROG = 24;
        public final static int BUS485_WAIT_EX_ACC_REM = 29;
        public final static int BUS485_WAIT_RESET_TIME_LOAD_MEASURE = 30;


        public BUS485_STATUS() {

        }
    }

}
