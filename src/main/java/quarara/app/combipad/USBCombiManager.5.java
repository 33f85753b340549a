package quarara.app.combipad;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.MainActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.SIPcloud;
import com.quarara.simplyaandroidcloud.Service.LinphoneService;
import com.quarara.simplyaandroidcloud.Service.NotificationBroadcastReceiver;
import com.quarara.simplyaandroidcloud.impostazioniDoorActivity;
import com.quarara.simplyaandroidcloud.util.MyDatabase;
import quarara.app.combipad.programmazione.DatiImpianto;
import quarara.app.combipad.programmazione.DatiProgrammazione;
import quarara.app.combipad.programmazione.FunzioniUtili;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Posts the door-call and arm/disarm notifications for one plant. Notification ids are notifyId
 * (0..99) plus id_impianto * 100, so each plant has its own block of 100 ids, and every post is
 * also stored through salvaNotifica.
 */
public class USBCombiManager {
    private static Context ctx;
    private int notId;
    public Impostazioni mImpostazioni = null;
    public DatiProgrammazione datiprog = null;
    private NotificationManager notificationManager;


    public DatiImpianto datiImpianto=null;
    public int notifyId;
    public long last_time_notify;
    public FunzioniUtili funzioniUtili;

    /**
     * Shows a door call from nomcit. tmz is in milliseconds and is used as the notification time
     * and the stored date. With showclose false the notification gets decline, early and answer
     * actions; with showclose true it has no actions.
     */
    @SuppressLint("WrongConstant")
    public synchronized void gestioneBipDoor(String nomcit, long tmz, int numcit, String addrc, boolean showclose){

        Log.e("GestioneBipDoor","Message:numcit = " + numcit + " nome: " + nomcit + " addr: " + addrc);

        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

        // A full wake lock held for at most 10000 ms turns the screen on. It is acquired only
        // while the keyguard is locked, and the timeout releases it.
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "MyLock");

        if (km.inKeyguardRestrictedInputMode()) {
            if (mWakeLock != null) { if (mWakeLock.isHeld()) { mWakeLock.release(); } mWakeLock.acquire(10000); }
        }
        // This check runs after the wake lock, so the screen still wakes for isPremium 0 or 3 even
        // though nothing is posted.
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
            // The channel id carries the current time, so a channel made here never reuses the id
            // of a deleted one. Android restores the old settings, sound included, when a deleted
            // channel id is created again.
            String CHANNEL_ID = "incomingCall"+(int)System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean bchan=false;
                List<NotificationChannel> listchannel = notificationManager.getNotificationChannels();
                for (int i=0;i<listchannel.size();i++){
                    // Channels are matched by their name, not their id, because the ids differ on
                    // every run. A silent "incomingCall" channel is reused. One that has a sound
                    // is deleted and replaced by a silent one under the new id.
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


            // notId goes with the broadcast to the receiver. For example, notifyId 7 on plant 3
            // gives 307.
            notificationIntent.putExtra("notid",notId);
            // A time-based request code gives each call its own PendingIntent. With a fixed code,
            // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier pending call.
            c = PendingIntent.getBroadcast(ctx, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.e("GestioneBipDoor","Message:notId = " + notId);

        Bitmap icon;
        icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sip1);
        NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(ctx,CHANNEL_ID);
        // mBuilder2 repeats mBuilder without the actions and without a fixed full-screen intent.
        // It is used only when showclose is true.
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
                Object[] obb={notId,mImpostazioni.id_impianto};
            // The entry is keyed by call address and holds {notId, plant id}. A second call from
            // the same address replaces the first entry.
            LinphoneService.getInstance().getRingingNotifList().put(addrc, obb);
            // The badge is counted after the increment, and the wrap to 0 happens before the value
            // is saved. 99 becomes 100, then 0.
            notifyId++;
            ShortcutBadger.applyCount(ctx, countBadges());
            if (notifyId>=100){ notifyId=0;}
            setNotifyId(mImpostazioni.id_impianto,notifyId);
            Log.e("Message: setNotify", ""+notifyId);

            Calendar.getInstance();
            SimpleDateFormat sdf;
            // The stored date keeps the date and the time on two lines.
            sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
            salvaNotifica(sdf.format(tmz), ctx.getString(R.string.doorCall).replace("@name@",nomcit));
        }
    }

    public void salvaNotifica(String data,String messaggio){
        // This is set even when the database insert fails. Insert errors are only printed.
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
     * Posts an arm/troubles notification dated now. Unlike the cloud variant, there is no backC
     * check here.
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
        // Below Android O the sound is set on the builder. When audiocx is on, the defaults are
        // narrowed to vibration only, so the default sound does not replace the raw sound. From O
        // onward the channel supplies the sound.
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
     * Total arming (bins) comes before total disarming (bdis), and either one stops the per-area
     * lists. ausdis and ausins are bitmaps with 8 areas per byte. raw, when not null, adds the
     * arming type to the text.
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
                        // Bit j of byte i is area j + i*8. For example, byte 1 bit 2 is area index
                        // 10, which shows as "Area 11" when it has no label.
                        for (int j=0;j<8;j++){
                            try {
                                if (datiImpianto.GetStatoBit(j + i * 8, ausdis) == true) {

                                    String nomearea=datiprog.LabelAree[j+i*8];
                                    // On TipoCentrale 48, disarmed-area labels are read Max_Aree
                                    // entries further into LabelAree.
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

                    // Names are joined as "a, b, c " with a trailing space after the last one.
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
                // When both lists exist the result is disarmed, a newline, then armed. Otherwise
                // it is whichever one exists, and it may be empty.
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


        // An empty message posts nothing, stores nothing and leaves notifyId unchanged.
        if (messaggio.isEmpty()==false) {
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
            // This uses the same per-plant id scheme as door calls.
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
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            boolean bchan=false;
            List<NotificationChannel> listchannel = notificationManager.getNotificationChannels();
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // Only the first channel with this name is examined. A sound whose host is the app
            // package is the app's raw sound. With that sound and audiocx on, the channel is
            // reused; with audiocx off, it is recreated without a custom sound. With any other
            // sound, audiocx on recreates it with r_raw and vibration, and audiocx off reuses it.
            for (int i=0;i<listchannel.size();i++){
                if (listchannel.get(i).getName().equals(name)) {
                    if (listchannel.get(i).getSound().getHost().equals("com.quarara.simplyaandroidcloud")) {
                        if (mImpostazioni.audiocx) {
                            cHANNEL_ID = listchannel.get(i).getId();
                        } else {
                            notificationManager.deleteNotificationChannel(listchannel.get(i).getId());
                            // A recreated channel takes the time-stamped id passed in, never the
                            // deleted one.
                            channel = new NotificationChannel(cHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                            notificationManager.createNotificationChannel(channel);
                        }
                    } else {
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
            if (!bchan) {
                // A new channel gets the raw sound and vibration only when audiocx is on.
                channel = new NotificationChannel(cHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                if (mImpostazioni.audiocx) {
                    channel.enableVibration(true);
                    channel.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + r_raw), audioAttributes);
                }
                notificationManager.createNotificationChannel(channel);
            }

        }
        // This returns either the reused id or the passed id. Below Android O the passed id is
        // returned unchanged.
        return cHANNEL_ID;
    }


}
