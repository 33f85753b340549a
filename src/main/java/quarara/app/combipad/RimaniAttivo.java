/*
 * Runs a background thread that, every three seconds, calls onResume on the USBCombiManager
 * instance for each installation id read from the database. Static fields hold the single current
 * thread and flags shared with other classes. srvRimAttivo is set on start and cleared on destroy,
 * so BootUpReceiver.startMain can tell whether the service is running. Each start cancels the
 * previous thread, starts a new one, and starts CamereService when its static reference is null.
 */
package quarara.app.combipad;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import java.util.ArrayList;

public class RimaniAttivo extends Service {

	private static RiapriThread rThread;
	public static boolean isDebug = false;
	public static boolean byAllarm = false;
	public static boolean isAdmin = false;
	public static Intent srvRimAttivo;

	
	// Riavvia il thread con il contesto precedente, ricaricando gli id
	
	public static void reloadIds(){
		Context OldC = null;
		if (rThread!=null){
			OldC = rThread.mContext;
			rThread.cancel();
			rThread = null;
		}
		if (OldC!=null){
			rThread = new RiapriThread(OldC);
			rThread.start();
		}		
	}
	
	/**
	 * rThread is kept after cancelling, so a later reloadIds can still restart with the same
	 * context.
	 */
	public static void delIds(){
		if (rThread!=null){
			rThread.cancel();
		}		
	}
	
	public static class RiapriThread extends Thread {
		@Override
		protected void finalize(){
			Log.e("CombiPad", "RiapriThread finalize COMBIPAD!");
		}

		public static Boolean bNonRiaprire=false;
		private boolean continueRunning = true;
		
		private ArrayList<Integer> ids = new ArrayList<Integer>( );
		
		// Costruttore
		Context mContext = null;
		public RiapriThread(Context c){
			super();
			mContext = c;
			loadIds();
		}
		
		public void loadIds(){
			MyDatabase managerDB = new MyDatabase(mContext);
			managerDB.open();
			Cursor cursImpTec = managerDB.fetchImpTecn();
			
			// The cursor is queried again before reading. With no rows, ids stays empty and the
			// loop only sleeps.
			if(cursImpTec.getCount()>0){
				cursImpTec.close();
				cursImpTec = managerDB.fetchImpTecn();
				while (cursImpTec.moveToNext()) 
				{
					int idImp = cursImpTec.getInt(1);
					ids.add(idImp);
				}
	    	}	
			cursImpTec.close();
			managerDB.close();
		}
		
		@Override
		public void run() {	
			Log.e("CombiPad","Applicativo avviato!!! " + TextUtils.join(", ", ids));
			while (continueRunning) {
				try {
					bNonRiaprire = false;
					for(int j=0;j<ids.size();j++){
						if (continueRunning) {
							
							// When byAllarm is set, every instance gets setRestarted in that one
							// pass, and the flag is cleared right after the pass.
							if (byAllarm){
								USBCombiManager.getInstance(ids.get(j)).setRestarted();
							}
							
							// Instances whose enterOnresume is already true are skipped; the flag
							// stays set for the duration of this onResume call.
							if (!USBCombiManager.getInstance(ids.get(j)).enterOnresume){
								USBCombiManager.getInstance(ids.get(j)).enterOnresume = true;
								USBCombiManager.getInstance(ids.get(j)).onResume();
								USBCombiManager.getInstance(ids.get(j)).enterOnresume = false;
							}

						}
					}
					
					if (byAllarm)
					{
						byAllarm = false;
					}
					// Waits 3000 ms between passes; an interruption is logged and the loop goes on
					// while continueRunning holds.
					sleep(3000, 0);
					} 
				catch (InterruptedException e) {
						Log.e("CombiPad","RimaniAttivo errore in run! " + e.getMessage());
				}
			}
		}
		
		public void cancel() {
			this.continueRunning = false;
		 }
	}
	
	public RimaniAttivo() {}
	
	@Override
	public void onCreate() {
		Log.e("CombiPad","RimaniAttivo onCreate!");
	}
	  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		srvRimAttivo = intent;  // for explicitly started
		
		Log.e("CombiPad","RimaniAttivo onStart!");
		
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		
		if (rThread!=null){
			rThread.cancel();
			rThread = null;
		}
		
		rThread = new RiapriThread(this);
		rThread.start();
		
		if (CamereService.camereService==null){
			Intent intent2 = new Intent(this, CamereService.class);
			startService(intent2);
		}
		
	    // START_NOT_STICKY means the system does not recreate the service on its own after killing
	    // it.
	    return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		
		rThread.cancel();
		
		Log.e("CombiPad","RimaniAttivo onDestroy!");
		
		srvRimAttivo = null;
		super.onDestroy();
	}
	  
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
