/*
 * Sets up process-wide state once at start: ViewPump with a Calligraphy default font, the Firebase
 * instance token in fbtoken (filled in asynchronously), the USBCombiManager singleton and the
 * static application context. Below Android O it also starts the RimaniAttivo service when that
 * service's static instance is null. initSingletons compares the package versionCode with the code
 * saved in the default SharedPreferences. When the installed code is higher, it runs a one-time
 * database update for two specific codes and then saves the new code, so the update does not
 * repeat.
 */
package com.quarara.simplyaandroidcloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.quarara.simplyaandroidcloud.util.MyDatabase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import quarara.app.combipad.RimaniAttivo;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class CombiTablet extends MultiDexApplication{

    /**
     * Shared slot for a VideoLiveActivity, written and read through the two static accessors.
     */
    public static VideoLiveActivity VideoLiveInstance;

    public static VideoLiveActivity getVideoLiveInstance() {
        return VideoLiveInstance;
    }
    public static void setVideoLiveInstance(VideoLiveActivity aVideoLiveInstance) {
        VideoLiveInstance = aVideoLiveInstance;
    }

    public static boolean liteVersione;

    private static Context context;
    private static boolean misOK;

    /**
     * commit writes synchronously; any exception is printed and not rethrown.
     */
    public void setVersionCode(int number){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = sp.edit();
        try {
            edit.putInt("versioncode", number);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getVersionCode(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default of 0 before any save means the first run of any positive installed code
        // counts as an upgrade.
        int ver = pref.getInt("versioncode", 0); // 0 valore di default
        return ver;
    }

    /**
     * Stays null until the Firebase task succeeds; a failed task leaves it unchanged.
     */
    public static String fbtoken;

    @Override
    public void onCreate() {
        super.onCreate();
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/klavika.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if(!task.isSuccessful())
                    return;
                fbtoken = task.getResult().getToken();
            }
        });

        initSingletons();

        Log.e("CombiPad", "CombiTablet extends Application avviata!");

        if (context == null){
            context = getApplicationContext();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (RimaniAttivo.srvRimAttivo==null) //se il servizio non è attivo, lo avvia
                context.startService(new Intent(this, RimaniAttivo.class));
        }
    }

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onTerminate() {
        System.gc();
        Log.e("CombiPad", "CombiTablet 1 extends Application onTerminate!");
        super.onTerminate();
    }

    protected void initSingletons()
    {
        // The static context is set before USBCombiManager is initialised.
        context=this.getApplicationContext();
        USBCombiManager.initInstance(getBaseContext());
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionn = packageInfo.versionCode;
            // Example: with 14 stored and 15 installed, every row from fetchImpTecn whose column
            // 14 is positive is rewritten with that value plus one, using the index from column 1,
            // user from 6 and pass from 13, and then 15 is saved. With 16 installed, only the save
            // happens.
            if (versionn>getVersionCode()){
                if (versionn==15||versionn==21){
                    MyDatabase myDatabase = new MyDatabase(getApplicationContext());
                    myDatabase.open();
                    Cursor c = myDatabase.fetchImpTecn();
                    if (c.getCount() > 0)
                    {
                        while (c.moveToNext())
                        {
                            int indice = c.getInt(1);
                            String user = c.getString(6);
                            String pass = c.getString(13);
                            int q=c.getInt(14);
                            if (q>0){
                                q++;
                                myDatabase.updateImpRecordia(indice,user,pass,q);
                            }
                        }
                    }
                    c.close();
                    myDatabase.close();
                }
                setVersionCode(versionn);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
