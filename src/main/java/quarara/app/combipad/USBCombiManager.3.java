package quarara.app.combipad;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.MainActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.network.NetworkManager;
import quarara.app.combipad.programmazione.DatiImpianto;
import quarara.app.combipad.programmazione.DatiProgrammazione;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * One instance per site, kept in the static map um and keyed by the id from column 1 of the
 * technical sites table.
 */
public class USBCombiManager
{
	public int notifyId = 0;
	private static LinkedHashMap<Integer,USBCombiManager> um;
	private static Context ctx;
	private boolean isCamLoaded = false;
	public Impostazioni mImpostazioni = null;
	/**
	 * Volatile because the camera thread reads it. -1 means no active site, and initInstance
	 * resets it to -1.
	 */
	public volatile static int active_imp = -1;
	public static Object startCamSync = new Object();

    private PowerManager.WakeLock wl = null;

	private NetworkManager netManager = null;		
	public Handler mainHandler = null;
	private Handler handler;
	private int DisconnectRetry = 0;
	private int DisconnectStartApp = 0;
    public   DatiProgrammazione datiprog = null;
	public   DatiImpianto datiImpianto = null; //needed to store updatemacro and updatecode
	public DatiManager accessoryManager() {
		return netManager;}
	public PowerManager.WakeLock getPowerLock(){return this.wl;}

	public static void setActiveImp(int id){
	    USBCombiManager.active_imp = id;
    }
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
    public static int  getNotifyId(int id)
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("notifyId"+id, 0);
    }
    public static boolean enableStartCode = true;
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
    public static void getEnableCode(){
    	
    	enableStartCode =  PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enableStartCode", true);
    	
    }
    public static Integer[] getIds(){
        // Returns null, not an empty array, before initInstance has run.
        if(um != null) return um.keySet().toArray(new Integer[um.size()]);
        return null;
    }
    public static void removeId(int id){
        // Needs initInstance first, because um is null until then.
        if(um.containsKey(id))
            um.remove(id);
    }
    public static void removeBadges(int id){
        ShortcutBadger.applyCount(ctx, countBadges() - id);
    }
     /**
      * Sums the per-site notification counters, each normally 0..99.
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
	 * This must run before any static helper that uses ctx or um. Instances already in the map are
	 * kept, with their network manager disabled and their settings reloaded. Ids no longer in the
	 * table stay in the map.
	 */
	public static void initInstance(Context c){
		ctx = c;
		if (um == null)
			um = new LinkedHashMap<Integer, USBCombiManager>();

		active_imp = -1;

		MyDatabase dbv = new MyDatabase(ctx);
		dbv.open();
		if (dbv.fetchImpTecn().getCount() > 0)
		{
			Cursor tableImpianti = dbv.fetchImpTecn();

			while (tableImpianti.moveToNext())
			{
				int _id = tableImpianti.getInt(1);

				if(!um.containsKey(_id))
					um.put(_id, new USBCombiManager(_id));
				else{
					um.get(_id).netManager.disable(ctx);
				    um.get(_id).CaricaImpostazioni(_id);

				}
				 // A site with no stored value starts its notification counter at 0.
				 um.get(_id).notifyId = getNotifyId(_id);
			}

			tableImpianti.close();
		}
		dbv.close();
        getEnableCode();
        // This restores the last stored parameters for every instance in the map. It needs
        // mImpostazioni and datiImpianto to be set, but CaricaImpostazioni leaves mImpostazioni
        // unchanged when it throws.
        for (USBCombiManager u: um.values()) {
            u.datiImpianto.setParamOut(u.mImpostazioni.GetLastParamOut());
            u.datiImpianto.setParamComm(u.mImpostazioni.GetLastParamComm());
            u.datiImpianto.setParamGuasto(u.mImpostazioni.GetLastParamGuasto());
            u.datiImpianto.setUpdateMacro(u.mImpostazioni.GetLastUpdateMacro());
            u.datiImpianto.setUpdateCode(u.mImpostazioni.GetLastUpdateCode());
        }

	}
	
	public static USBCombiManager getInstance(int id){
		
		return um.get(id);
		
	}
    public void removeNotify(){
        NotificationManager Notifmanager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < notifyId ; i++)
        {
            // Each site owns a block of 100 notification ids, id_impianto*100 plus a counter kept
            // in 0..99. For example, site 3 uses 300 to 399.
            Notifmanager.cancel(mImpostazioni.id_impianto*100 + i);
        }

    }

	/**
	 * Exceptions are only printed. If the settings read fails, mImpostazioni keeps its previous
	 * value. Columns 2 to 19 are read by fixed position.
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
            if(tableTecn.moveToFirst()){
                mImpostazioni.labelc = tableTecn.getString(2);
                mImpostazioni.ddnsc = tableTecn.getString(3);
                mImpostazioni.snc = tableTecn.getString(4);
                mImpostazioni.portc = tableTecn.getString(5);
                mImpostazioni.modalitaCam = tableTecn.getInt(14);
                // Lite builds always force backC off, so connection anomaly notifications are
                // never posted there.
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


            // The site is treated as background until the next attach.
            isAppForeground = false;


        }
		catch (Exception e){
			e.printStackTrace();
		}
        
	}

	public volatile boolean isAppForeground = false;
	public void attach(final Handler _h) {

        // The keep-alive service is started 300 ms later, and only if it is not already running.
        _h.postDelayed(new Runnable() {
            public void run() {
                if(RimaniAttivo.srvRimAttivo == null){
                    CombiTablet.getAppContext().startService(new Intent(CombiTablet.getAppContext(), RimaniAttivo.class));
                }
            }
        }, 300);

            /* manage CAMERA SERVICE*/
            if (!isCamLoaded) {

                // Camera setup runs off the calling thread. It polls every 100 ms until
                // CamereService.init clears, then reads active_imp as it is at that moment, not
                // this instance's id.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("SimplyaSmart", "333 ---------------------------------------" + System.currentTimeMillis());
                        while (CamereService.init == true) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // This lock serialises camera setup across instances, so two sites never
                        // open and close CamereService.dbv at the same time.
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


                // The flag is set once the thread starts, not when it finishes. A failure inside
                // the thread is only logged and is never retried for this instance.
                isCamLoaded = true;
            }  /* END CAMERA*/

            this.mainHandler = _h;


            USBAccessoryManagerMessage.MessageType msgType = USBAccessoryManagerMessage.MessageType.TRYCONNECTION;

            // Only one message is sent. It is READY when both the link and the central are
            // connected, otherwise it is TRYCONNECTION, which is also the default when netManager
            // is null.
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

            // onResume reads this flag to keep reconnecting on every call.
            isAppForeground = true;
            Log.e("CombiPad", "ATTACH" + String.valueOf(isAppForeground));
            if (startPolling != null)
                startPolling.cancel();

    }
	
	 /**
	  * With the handler cleared, onResume takes the detached path for this site unless cloud
	  * programming is on.
	  */
	 public void detach() { 
		 
                mainHandler = null;
                Log.e("CombiPad", "DETACH");
		 if (startPolling != null)
			startPolling.start();
		 
	}


    private boolean isPause = false;
	 public void onResume(){ 
		 	
                
	 		isPause = false;

	       // This site counts as detached when it has no handler or is not the active site, unless
	       // it is in cloud programming. Any other call resets the exit counter.
	       if((mainHandler == null || active_imp != mImpostazioni.id_impianto) && !mImpostazioni.isCloudPrg)
	      {
	    	   Log.e("CombiPad", "closeDisc!");
	    	  
	    	   // after repeated calls, quit the app if no site is in foreground
	    	   if(DisconnectStartApp == 10){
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
		    	
		    	if(netManager.isConnected() && netManager.connectedCent == true)
		    		DisconnectRetry = 0;
		    	else {
		    		// Reconnect schedule: for the first 60 failed checks, or at any time while in
		    		// foreground, every call re-enables the link. After that only every sixth call
		    		// does, when DisconnectRetry is 60, 66, 72 and so on. Calls in between only
		    		// drop the cloud programming flag.
		    		if ((DisconnectRetry < 60||isAppForeground) || ((DisconnectRetry >= 60) && (DisconnectRetry - 60) % 6 == 0))
		    		{
                        // The code-check state is cleared and its pending 20 s timer cancelled
                        // before re-enabling, so a stale check cannot run against the new
                        // connection.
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
		    	
		    		// Counts only failed checks. A connected check resets the count to 0.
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
	     * The argument is ignored. The only effect is setting isPause.
	     */
	    public void onPause(boolean all){ 
        	   
	    	if(!isPause){
	    		isPause = true;
	    	}
	        
	    }
        

    /**
     * Single 20 s timer. Only onFinish matters: it clears checkCodeBack.
     */
    CountDownTimer nullCheckCodeBack = new CountDownTimer(20000, 20000) {
        public void onTick(long millisUntilFinished) {
            // not used
        }

        public void onFinish() {
            mImpostazioni.checkCodeBack = 0;
        }

    };
	
	
    /**
     * Sent only when isPremium is neither 0 nor 3.
     */
    public void invioNotificaCarichiLoadOver(long date){

        if(mImpostazioni.isPremium != 0 && mImpostazioni.isPremium != 3){
            String siteLabel = (!mImpostazioni.labelc.isEmpty())?mImpostazioni.labelc:ctx.getString(R.string.labelImpianto)+" "+ String.valueOf(mImpostazioni.id_impianto);
            String titleShort = siteLabel;
            String section = ctx.getString(R.string.carichiLoadNotify);
            String text = section;
            // The newline splits date and time into two lines in the saved entry.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            String date_s = df.format(new Date(date));

            Intent forintent = new Intent(ctx, MainActivity.class);
            forintent.putExtra("id_imp", mImpostazioni.id_impianto);

            // The request code is the low 32 bits of the timestamp, so each notification gets its
            // own PendingIntent instead of matching an earlier one with the same code.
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

            // Before API 26 there are no channels, so the sound is set on the notification.
            // Defaults are reduced to vibrate only so the default sound does not replace the
            // custom one.
            if(Build.VERSION.SDK_INT < 26 && mImpostazioni.audiocx) {
                Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558401");
                notification.setSound(sound);
                notification.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }

			/* delete old with same id */
            notificationManager.cancel(mImpostazioni.id_impianto);
            // The id uses the same per-site block that removeNotify cancels. The counter is
            // wrapped below 100 before it is persisted, so ids never spill into the next site's
            // block.
            notificationManager.notify(notifyId+mImpostazioni.id_impianto*100,notification.build());
            notifyId++;
            ShortcutBadger.applyCount(ctx, countBadges());
            if(notifyId >= 100) notifyId = 0;
            setNotifyId(mImpostazioni.id_impianto,notifyId); //il numero di notifiche
            mImpostazioni.setCloudWarnScad(true);
            salvaNotifica(date_s, section);


        }
    }
    public void invioNotificaScadenzaCloud(long date){

        if(mImpostazioni.isPremium != 0 && mImpostazioni.isPremium != 3){
            String siteLabel = (!mImpostazioni.labelc.isEmpty())?mImpostazioni.labelc:ctx.getString(R.string.labelImpianto)+" "+ String.valueOf(mImpostazioni.id_impianto);
            String titleShort = siteLabel;
            String section = ctx.getString(R.string.cloudRenewNotify);
            String text = section;
            // For isPremium 2 the wording changes, and the changed text is what gets saved below.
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
	 * Only tipoAnom 0, 2 and 3 set a title and text. Any other value leaves both empty. A
	 * notification is posted only when both backC and connCheck are set.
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
            // datiprog must be set here. For central type 48 the central label is replaced in both
            // its original and lower-case forms.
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
	
}
