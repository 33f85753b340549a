package quarara.app.combipad;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.MainActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.StatoZoneActivity;
import quarara.app.combipad.programmazione.DatiImpianto;
import quarara.app.combipad.programmazione.DatiProgrammazione;
import quarara.app.combipad.programmazione.FunzioniUtili;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import me.leolin.shortcutbadger.ShortcutBadger;

public class USBCombiManager {
    private boolean chimeBool = true;
    public Impostazioni mImpostazioni = null;
    public DatiProgrammazione datiprog = null;
    public DatiImpianto datiImpianto = null;
    private static MediaPlayer mp;
    private static AudioManager am;
    private static Context ctx;
    public int notifyId;
    public FunzioniUtili funzioniUtili;

    public void gestioneNotificaAnomalie(String anomalia) {

        // When isPremium is 0 or 3, nothing is posted, counted or saved.
        if (mImpostazioni.isPremium == 0 || mImpostazioni.isPremium == 3) return;

        if (mImpostazioni.backC && mImpostazioni.anomCheck){

            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");

            String strDate = sdf.format(c.getTime());
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("id_imp",mImpostazioni.id_impianto);
            String tit =  (!mImpostazioni.labelc .isEmpty()) ? mImpostazioni.labelc  : ctx.getString(R.string.labelImpianto)+ " " + String.valueOf(mImpostazioni.id_impianto);
            // A request code taken from the clock gives each notification its own PendingIntent.
            // With a shared code and flags 0, Android hands back the existing PendingIntent with
            // its old extras.
            PendingIntent pIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);

            String CHANNEL_ID = "arm/troubles";
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // The suffix is the clock cast to int, so it wraps and may be negative. The builder
            // gets the name returned by updateOrCreateChannel, not CHANNEL_ID.
            CHANNEL_ID += (int)System.currentTimeMillis();

            String name = updateOrCreateChannel(CHANNEL_ID,"arm/troubles", R.raw.anom);


            // When TipoCentrale is 48, the title swaps the lowercase Centr word for the lowercase
            // lblCombinatore word. replace is case-sensitive, so capitalised occurrences stay.
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(ctx,name)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(anomalia))
                    .setContentTitle(tit +": "+((datiprog.TipoCentrale==48)?ctx.getString(R.string.anomCent).replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase(),CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore).toLowerCase()):ctx.getString(R.string.anomCent)))
                    .setContentText(anomalia)
                    .setSmallIcon(R.drawable.ic_launcher_not_nosfondo)
                    .setContentIntent(pIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);
            // Below API 26 there are no channels, so the sound is set on the notification itself.
            // Setting the defaults to vibrate only replaces DEFAULT_ALL, because a default sound
            // flag would win over setSound.
            if(Build.VERSION.SDK_INT<26 && mImpostazioni.audiocx) {
                mNotifyBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558401"));
                mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            Notification anomalie = mNotifyBuilder.build();

            // Each plant gets its own block of 100 notification ids. Plant 3 with notifyId 7 posts
            // id 307. Ids repeat after 100 posts, so the 101st notification of a plant replaces
            // the one with the same id.
            mNotificationManager.notify(notifyId+(mImpostazioni.id_impianto*100), anomalie);
            notifyId += 1;
            ShortcutBadger.applyCount(ctx, countBadges());

            // Wrapping after the increment keeps notifyId in 0..99, so ids never run into the next
            // plant's block. The wrapped value is then stored per plant with setNotifyId.
            if (notifyId >= 100) notifyId = 0;
            setNotifyId(mImpostazioni.id_impianto,notifyId);

            salvaNotifica(strDate,anomalia);

        }

    }

    /**
     * Uses the given date both for the saved stamp and for the notification time. The title here
     * never gets the TipoCentrale 48 wording.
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
     * Turns anomaly and restore codes into one text. Null or empty arrays add nothing, and if both
     * are empty no notification is posted. tipoTastiera is stored before the codes are described,
     * even when the flags checked later stop the notification.
     */
    public void gestioneNotificaAnomalieCloud(byte[] tipoTastiera, int[] anomalia, int[] ripranom,Date dataOra) {

        if (mImpostazioni.isPremium == 0 || mImpostazioni.isPremium == 3) return;

        datiImpianto.tipoTastiera=tipoTastiera;
        String sanomalia="";

        if(anomalia!=null && anomalia.length>0)
        {
            List<String> a = new ArrayList<>();
            for(int i=0;i<anomalia.length;i++){
                a.add(funzioniUtili.DescrizioneAnomalia(anomalia[i]));
            }
            if(!a.isEmpty()){

                // Two codes give "<warning>! <anomDot> A, B.", with commas between items and a
                // full stop after the last.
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
        // Only restores: the text is the restore list alone. Both lists: anomalies, a newline,
        // then restores.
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
     * Unlike the other notifiers, this one checks neither isPremium nor backC, so it always posts
     * and saves.
     */
    public void gestioneNotificaGenerica(String testo) {


        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");

        String strDate = sdf.format(c.getTime());
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("id_imp",mImpostazioni.id_impianto);
        String tit =  (!mImpostazioni.labelc .isEmpty()) ? mImpostazioni.labelc  : ctx.getString(R.string.labelImpianto)+ " " + String.valueOf(mImpostazioni.id_impianto);
        PendingIntent pIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);

        // The builder's sound and vibrate only apply below API 26. From API 26 on, channel "1"
        // decides them.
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

        // createNotificationChannel on an existing id does not change its importance, so channel
        // "1" keeps whatever importance it was first created with.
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
     * The timestamp is taken before the jammCheck test but is only used when the notification is
     * posted. Below API 26 the jamming sound differs from the one used for anomalies.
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
     * chimeBool latches the chime. The first call with AvvisoChime above 0 notifies and starts a
     * looping sound. Later calls do nothing until AvvisoChime drops to 0, which resets the latch
     * and stops the sound.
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

                    // ZonaChime is 1-based, so zone 1 reads datiZone[0]. The number shown in the
                    // fallback label is that entry's ZoneSW, not ZonaChime.
                    zona = datiprog.datiZone[zona - 1].ZoneSW;
                    if (datiImpianto.ZonaChime > 0 && datiprog.LabelZone[datiImpianto.ZonaChime - 1].length() > 0) {
                        zchime = datiprog.LabelZone[datiImpianto.ZonaChime - 1].trim();
                    }

                    // With no label, the text falls back to the zone word followed by the ZoneSW
                    // number.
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


                    // mp is static, so the latest player started by any instance is the one
                    // stopped later. The IllegalStateException from setLooping is caught so that
                    // start still runs.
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
                chimeBool = true;
                // The sound is stopped only if the keypad chime is enabled, matching the condition
                // under which it was started.
                if(datiImpianto.ParamTast.isChimeEnabled()) {
                    if (mp != null)
                        mp.stop();
                }
            }
        }
    }

    /**
     * Parses a buffer of length-prefixed blocks. Each block's first byte is its length, counting
     * itself, and the rest is the block. For example, bytes 4, 7, a, b give the block 7, a, b. A
     * length byte of 0 makes the block take every byte still left.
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
                byte[] ar = arrayProg;
                cont=1;
                while (!p.isEmpty()) {
                    byte x = p.remove();
                    if (cont != 1)
                        ar[cont - 1] = x;
                    else {
                        // The length is read unsigned, so up to 255. For 0, the size is the bytes
                        // left plus 2, so after dropping the length byte the block holds x and all
                        // the remaining bytes.
                        int dim = da & 0xFF;
                        if (dim == 0)
                            dim = p.size() + 2;
                        if (dim > 0) {
                            ar = new byte[dim - 1];
                            ar[0] = x;

                        } else
                            ar = new byte[size - 1];
                    }


                    // Stops once the block is full. If the data runs out first, the rest of the
                    // block stays zero.
                    if (cont > 0 && ar.length <= cont) {
                        break;
                    }
                    cont++;
                }
                arrayProg=ar;

                if (arrayProg.length < 1)
                    return;
                // The block's first byte picks the command. The whole block, command byte
                // included, goes to deserialize or setMax. Other values are skipped. A failing
                // block is only logged, and parsing goes on with the next one.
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
}
