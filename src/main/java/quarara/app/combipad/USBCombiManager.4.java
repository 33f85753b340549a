package quarara.app.combipad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.MainActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.SIPcloud;
import com.quarara.simplyaandroidcloud.Service.NotificationBroadcastReceiver;
import com.quarara.simplyaandroidcloud.VideoAllActivity;
import com.quarara.simplyaandroidcloud.VideoLiveActivity;
import quarara.app.combipad.programmazione.DatiProgrammazione;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

public class USBCombiManager {
    //----------------------------------------
    // Variabili ALLARMI e NOTIFICHE
    //----------------------------------------
    public int notifyId;
    private int notId;
    //---------------------------------------
    //	Variabili Classi
    //--------------------------------------//
    public Impostazioni mImpostazioni = null;
    public DatiProgrammazione datiprog = null;
    private NotificationManager notificationManager;

    /**
     * Static so that the static action builders can use it. It must be set before any of them run.
     */
    private static Context ctx;
    /**
     * Posts a local alarm notification. A telecamera of -1 means no camera; any other value adds
     * live and video actions for that camera. mImpostazioni and datiprog must be set before this
     * is called.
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
        // Notifications are posted only when isPremium is neither 0 nor 3 and both backC and
        // allCheck are set. Otherwise the method only does the label substitution.
        if (mImpostazioni.isPremium != 0 && mImpostazioni.isPremium != 3) {
            if (mImpostazioni.backC && mImpostazioni.allCheck) {

                Intent not_intent = new Intent(ctx, MainActivity.class);
                not_intent.putExtra("id_imp", mImpostazioni.id_impianto);
                int camera = telecamera;
                // A camera alarm steps the counter back one, so it is posted under the same ID as
                // the previous notification for this system and replaces it. The increment after
                // posting restores the counter: 5 becomes 4, posts as id_impianto*100+4, then
                // returns to 5.
                if (camera != -1) {
                    notifyId--;
                }
                String label;
                // labelc must not be null. When it is empty, the generic label plus the system
                // number is used.
                if (!mImpostazioni.labelc.isEmpty())
                    label = mImpostazioni.labelc;
                else {
                    label = ctx.getString(R.string.labelImpianto) + " " + String.valueOf( mImpostazioni.id_impianto);
                }
                // The request code comes from the current time, so each alarm gets its own
                // PendingIntent instead of matching an earlier one with the same code and intent.
                PendingIntent pending_intent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), not_intent, 0);
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel ID includes the current time truncated to int, so it changes with
                // every alarm.
                String CHANNEL_ID = "alarms" + (int) System.currentTimeMillis();
                String channelID = updateOrCreateChannel(CHANNEL_ID, "alarms", R.raw.allarm);

                NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, channelID);

                int lblZ;
                if(datiprog.TipoCentrale==48) {
                    lblZ = R.string.allIng;
                } else {
                    lblZ = R.string.allZona;
                }

                // Visibility 1 is VISIBILITY_PUBLIC, so the full text shows on the lock screen.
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
                    // menuMain must have at least seven entries, or this index throws.
                    n.addAction(0, ctx.getResources().getStringArray(R.array.menuMain)[6], pendingIntCall);
                    n.addAction(0, ctx.getString(R.string.vAllLbl), pendingIntVideoVis);
                }
                // Below API 26 there are no channels, so sound and vibration are set on the
                // builder. Setting DEFAULT_VIBRATE replaces DEFAULT_ALL, so the default sound does
                // not take the place of the custom one.
                if (Build.VERSION.SDK_INT < 26) {
                    if (mImpostazioni.audiocx) {
                        // The raw resource is given as a literal numeric ID rather than through R.
                        n.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558400"));
                        n.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                }
                // Notification IDs are grouped per system: id_impianto * 100 + counter
                notificationManager.notify(notifyId + (mImpostazioni.id_impianto * 100), n.build());
                notifyId++;

                ShortcutBadger.applyCount(ctx, countBadges());

                // Wrapping keeps the counter in 0..99, so IDs stay inside this system's block of
                // 100. With id_impianto 3 and counter 7 the ID is 307. After 99 the counter
                // returns to 0 and the oldest slot is reused.
                if (notifyId >= 100) {
                    notifyId = 0;
                }
                // The counter is stored only after the wrap, so the stored value is always in
                // range.
                setNotifyId(mImpostazioni.id_impianto, notifyId);
                // Only alarms without a camera are written to the stored history.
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
     * Same flow as gestioneBipAllarme, but with the event time from dataHora, which must not be
     * null. Every cloud alarm is saved to history, whatever the camera value.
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
                // Same counter step-back as the local alarm, so a camera alarm replaces the
                // previous notification.
                if (camera != -1) {
                    notifyId--;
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

                // Shows the event time on the notification instead of the time it was posted.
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
                // The ID scheme is id_impianto * 100 + counter, as for local alarms.
                notificationManager.notify(notifyId + (mImpostazioni.id_impianto * 100), n.build());
                notifyId++;

                ShortcutBadger.applyCount(ctx, countBadges());

                if (notifyId >= 100) {
                    notifyId = 0;
                }
                setNotifyId(mImpostazioni.id_impianto, notifyId);

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
                // History uses the event time, not the current time.
                String formattedDate = df.format(dataHora);
                salvaNotifica(formattedDate, messaggio);
            }
        }
    }

    /**
     * The action string tells NotificationBroadcastReceiver which button was pressed. The extra
     * keys must match what the receiver reads.
     */
    public static NotificationCompat.Action getCallAnswerAction(int idImp, String callAddress, int notid, String nomcit) {
        Intent intent = new Intent(ctx, NotificationBroadcastReceiver.class);
        intent.putExtra("id_imp", idImp);
        intent.putExtra("callAddress", callAddress);
        intent.putExtra("notid", notid);
        intent.putExtra("nomcit", nomcit);

        intent.setAction("accetta");

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent. The time-based
        // request code keeps separate calls from matching.
        PendingIntent pendingIntAccept = PendingIntent.getBroadcast(ctx, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(R.drawable.call_audio_start_notif, ctx.getString(R.string.accept), pendingIntAccept);
        return builder.build();
    }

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
     * The decline action carries only notid and callAddress, not id_imp or nomcit.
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
     * Posts a missed door call notification for this system. It is gated on backC and doorCheck
     * only, with no premium check. when is the call time in epoch milliseconds.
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

            // The ID is taken before the counter advances. Unlike alarms, no step-back is applied,
            // so this always uses a new slot.
            notId = notifyId + (mImpostazioni.id_impianto * 100);

            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            Bitmap str= BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sip1);

            CharSequence name = "CallLostNotif";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String CHANNEL_ID = "CallLostNotif";

            // Channels exist only from API 26. This channel ID is fixed, so repeated creation
            // reuses the existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder n  = new NotificationCompat.Builder(ctx, CHANNEL_ID);
            n.setStyle(new NotificationCompat.BigTextStyle())
                    .setColor(ctx.getResources().getColor(R.color.main_gray));

            // Priority 1 is PRIORITY_HIGH and category "msg" is CATEGORY_MESSAGE. These matter
            // below API 26, where the channel importance does not apply.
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
            // DateFormat.format accepts a Number as epoch milliseconds, so the long is formatted
            // directly. The pattern puts the date and the time on separate lines.
            String formattedDate = df.format(when);

            // History stores the doorCall text, while the notification shows doorLostCall. Both
            // replace @name@ with sipid.
            salvaNotifica(formattedDate, ctx.getString(R.string.doorCall).replace("@name@", sipid));
        }
    }
}
