/*
 * Each broadcast schedules this same receiver to fire again 20 seconds later and then calls
 * BootUpReceiver.startMain, so on API 19 and above it re-arms itself on every run.
 */
package quarara.app.combipad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class restartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager;
        PendingIntent pend;
        // setExact exists from API 19; below that no alarm is set. Type 0 is RTC_WAKEUP, a
        // wall-clock time.
        if(Build.VERSION.SDK_INT>=19){
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            pend= PendingIntent.getBroadcast(context,1234567,new Intent(context, restartReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setExact(0, System.currentTimeMillis() + 20000, pend);
        }
        BootUpReceiver.startMain(context,true);
    }
}
