package quarara.app.combipad;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import quarara.app.combipad.network.NetworkManager;
import quarara.app.combipad.programmazione.DatiImpianto;
import quarara.app.combipad.programmazione.DatiProgrammazione;
import quarara.app.combipad.programmazione.FunzioniUtili;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;

public class USBCombiManager {
	public timerState reqState;
	
	private static final int USBAccessoryWhat = 0;
	
	public Impostazioni mImpostazioni=null;
	
	public static final int UPDATE_LED_SETTING=1;
	public static final int LEDTASTIERA_STATUS_CHANGE=2;
	public static final int DISPLAY_STATUS=4;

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
	 * Keyed by plant id, and compared against mImpostazioni.id_impianto when deciding whether to
	 * exit.
	 */
	static private LinkedHashMap<Integer, USBCombiManager> um = null;

	private PowerManager.WakeLock wl=null;
	

	private  NetworkManager netManager = null;
	
	public Handler mainHandler = null;
	public DatiProgrammazione datiprog=null;
	public DatiImpianto datiImpianto=null;
	
	public volatile boolean send = false;
	private byte lastTD;
	
	public volatile boolean isAppForeground = false;
	public static volatile int active_imp = -1;
	private int DisconnectRetry;
	private int DisconnectStartApp;
	private     NotificationManager notificationManager;
	private int notId;
				  
	private boolean chimeBool = true;
	public static  Object startCamSync = new Object();
	private static MediaPlayer mp;
	private static boolean isPlayCam = false;
	public long last_time_notify;
	private boolean isCamLoaded;
	private static AudioManager am;
	public volatile boolean enterOnresume;
	private boolean deviceAttached;
	private boolean isPause;
	private byte[] lastFail;
	private static Context ctx;
	
	/**
	 * After 20 s, checkCodeBack is reset to 0. The tick interval equals the duration, so onTick
	 * does no useful work.
	 */
	CountDownTimer nullCheckCodeBack = new CountDownTimer(20000, 20000) {

        public void onTick(long millisUntilFinished) {
       }
        public void onFinish() {
       	 mImpostazioni.checkCodeBack = 0;
        }
     };
	/**
	 * Runs 20 s after start unless cancelled. It disables the network, drops cached zone and
	 * trouble state, and closes the app unless another plant still needs it.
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
        	// Saving null clears the persisted last status, so a restart doesn't show stale data.
        	mImpostazioni.SalvaLastStatus(null);
        	mImpostazioni.SalvaLastTroubles(null);
        	boolean isOk=false;
        	// keep the app open while another plant is in foreground or any is in cloud programming
        	for(Integer key:um.keySet())
        	{
        		// Another plant in foreground keeps the app open, but this plant's own foreground
        		// flag does not count.
        		if((mImpostazioni.id_impianto != key && um.get(key).isAppForeground)||
        		um.get(key).mImpostazioni.isCloudPrg == true)
        		{
        			isOk = true;
        		}
        	}
        	if(isOk == false)
        	{
        		// -1 is the same value active_imp starts with, before any plant is selected.
        		setActiveImp(-1);
        		mImpostazioni.showFreeMess=false;
        		Log.e("CombiPad","close22!");
        		utility.EsciApp();
        	}
        	// These flags are reset even when the app stays open, so this plant reloads on its
        	// next use.
        	isCamLoaded=false;
        	isAppForeground=false;
        	
       }
        
     };
     
     /**
      * Delay before a state request is sent.
      */
     public static int timeReqState = 800; //ms
     public static int timeFailState = 10000; //ms
     
     private int retryConn;
     public int notifyId;
     private int fail3statecont = 2;
  	 public  CountDownTimer fail3state;
  	 
	 Queue<Byte> myQ;
	 private Handler handler;

	public static boolean enableStartCode =true;
	public static int lastStartCodeImp; 

	private byte[] zoneAllarmBack;
	private byte[] Troubles;
	public boolean InitZoneAllarmBack, InitTroubles;
	public boolean isPeriodicArrived;
	public FunzioniUtili funzioniUtili;
	/**
	 * One-shot timer whose onFinish sends a single REQ STATE frame to the panel, on a new thread
	 * so the network write stays off the thread running the timer callbacks.
	 */
	public class timerState extends CountDownTimer {
		public Thread sendth = null;

		public timerState(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

	    @Override public void onFinish() {
	    	sendth = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Frame layout is length (4), command, value, checksum.
						byte bb[] = new byte[4];
						bb[0] = 4;

						// REQ STATE
						bb[1] = (byte) 31;
						bb[2] = (byte) 230;

						// end REQ STATE

						bb[3] = (byte) ((bb[1] & 0xFF) ^ (bb[2] & 0xFF));

						if (netManager != null)
						   netManager.write(bb);
						
					} catch (Exception e) {

					}
					// Cleared once the send ends, whether it succeeded or threw, so a non-null
					// sendth means a send is still running.
					sendth = null ;
				}
			});
	    	
	    	sendth.start();
	    	
	          }

	    @Override public void onTick(long millisUntilFinished) {}
	    
	   }
	
	/**
	 * Accumulates programming bytes across several reads. count is the number of addAll calls, not
	 * the number of bytes: two calls of 3 bytes give count 2 and 6 bytes.
	 */
	class DatiProgs {
		public List<Byte> progbytes = new ArrayList<Byte>();;
		public int count=0;
		public DatiProgs()
		{
		}
		public void add(byte ee)
		{
			progbytes.add(ee);
		}
		public void addAll(byte[] ee)
		{
			try{
			for (int i=0; i<ee.length; i++) {
				progbytes.add(ee[i]);
			}
			}catch(Exception e){}
			// Incremented even if the copy loop threw, for example on a null array.
			count++;
		}
		public void clear()
		{
			// Both the count and the bytes must be reset together, or count no longer matches the
			// chunks held.
			count = 0;
			progbytes.clear();
		}
	}
	
	public DatiProgs datiprogs;
}
