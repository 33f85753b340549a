/*
 * Starts the RimaniAttivo service when a broadcast arrives, if any row returned by fetchImpTecn
 * has column 15 equal to 1. Static helpers let other code start that service with an alarm flag,
 * relaunch the app's launcher activity, or open VideoLiveActivity in a fresh task. Whether the
 * service is started depends on RimaniAttivo.srvRimAttivo, which the service sets when it starts
 * and clears when it is destroyed.
 */
package quarara.app.combipad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.quarara.simplyaandroidcloud.VideoLiveActivity;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

/**
 * BootUpReceiver Start the {@link RimaniAttivo} service.
 */
public class BootUpReceiver extends BroadcastReceiver {

	public static Intent mainIntent;
	
    /**
     * On receiving a broadcast, this will start the service
     * if at least one stored installation has auto start enabled.
     * @param argContext
     *            Reference to the context, in which receiver is running.
     *
     * @param argIntent
     *            intent
     */
    @Override
    public void onReceive(Context argContext, Intent argIntent) {

    	MyDatabase managerDB = new MyDatabase(argContext);
		managerDB.open();
		Cursor cursImpTec = managerDB.fetchImpTecn();

		boolean autoStart = false;
		// Every row is scanned, and one flagged row is enough; an empty cursor leaves autoStart
		// false.
		while (cursImpTec.moveToNext()) {
			if (cursImpTec.getInt(15)==1){
				autoStart= true;
			}
		}
		cursImpTec.close();
		managerDB.close();
		if (autoStart) {
			startMain(argContext,false);
        }
	   
    }

    public static synchronized void startMain(Context argContext, boolean bIfAllarm) {

		// The flag travels as the "byAllarm" extra. The service is started only while srvRimAttivo
		// is null, so a running service gets no second start, and synchronized serializes
		// concurrent callers.
		Intent mainIntent = new Intent(argContext, RimaniAttivo.class);
		mainIntent.putExtra("byAllarm", bIfAllarm); 
		Log.i("LocalService", "Receive: " + String.valueOf(bIfAllarm) + ":::" + RimaniAttivo.srvRimAttivo);
		if (RimaniAttivo.srvRimAttivo==null)
			argContext.startService(mainIntent);
	}
    
    public static synchronized void RestartApp(Context argContext) {
    	PackageManager manager = argContext.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(argContext.getPackageName());
        // CLEAR_TOP brings an existing launcher activity to the front and removes the activities
        // above it, instead of stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);       
        argContext.startActivity(i);
    }
    
    public static synchronized void ShowCamere(Context argContext) {
    	Intent targetedShareIntent = new Intent(argContext,VideoLiveActivity.class);
      	// NEW_TASK allows starting from a non-activity context such as a receiver. Combined with
      	// CLEAR_TASK, it empties any existing task before the video activity starts.
      	targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      	argContext.startActivity(targetedShareIntent);
    
    }
    
}
