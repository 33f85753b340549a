package com.quarara.simplyaandroidcloud;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.GridView;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quarara.app.combipad.network.NetworkManager;

import static com.quarara.simplyaandroidcloud.AlarmTestBase.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The panel's events on a running link become notifications, saved and counted on the badge; the user's switches. */
@RunWith(RobolectricTestRunner.class)
public class PanelNotifyTest extends RelayTest {
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** A launcher that shows badges, as ShortcutBadger looks for one. */
    @Before
    public void launcherWithBadges() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Badges";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Title and text of each notification shown. */
    static List<String> shown() {
        List<String> l = new ArrayList<>();
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            l.add(n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return l;
    }

    /** The sound of the channel a notification was posted on. */
    static String sound(Notification n) {
        return "" + notifications().getNotificationChannel(n.getChannelId()).getSound();
    }

    static String raw(int id) {
        return "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id;
    }

    /** The events of the notifiche table of plant 1. */
    static List<String> saved() {
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.fetchNotifiche(PLANT);
        List<String> l = new ArrayList<>();
        while (c.moveToNext())
            l.add(c.getString(c.getColumnIndex("evento")));
        c.close();
        db.close();
        return l;
    }

    /** The count last put on the launcher's badge. */
    static int badge() {
        int n = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (BADGE.equals(i.getAction()))
                n = i.getIntExtra("badge_count", -1);
        return n;
    }

    /** Arms area 1 (Casa), puts zone 1 in alarm, raises a trouble and jamming on the panel (or ends them). */
    void panelEvents(boolean on) {
        panel().set(panel().armedAreas, 1, on);
        panel().set(panel().alarmZones, 1, on);
        panel().set(panel().troubles, 1, on);
        panel().set(panel().flags, 11, on); // Stato[1] bit 2: jamming
    }

    /** The plant's manager outlives the test: it sees the panel quiet again, a whole status cycle. */
    @After
    public void quietPanel() {
        panelEvents(false);
        Ui.waitFor(() -> !plant().datiImpianto.ZonaAllarme(1), 5000);
        Ui.waitFor(() -> false, 1200);
    }

    @Test
    public void panelEventsAreNotifiedSavedAndCounted() {
        openMain();
        plant().mImpostazioni.isPremium = 1;
        assertTrue(Ui.waitFor(() -> plant().InitZoneAllarmBack, 5000)); // the first status has come
        panelEvents(true);
        Ui.waitFor(() -> shadowOf(notifications()).size() == 4, 10000);
        String all = shown().toString();
        assertTrue(all, all.contains("Casa: " + str(R.string.stImp) + " | " + str(R.string.areeInsNotify) + " Casa"));
        assertTrue(all, all.contains("Casa: " + str(R.string.allZona) + " | " + str(R.string.AvvenutoAllarmeZona) + " 1 (Porta ingresso)"));
        assertTrue(all, all.contains("Casa: " + str(R.string.anomCent) + " | " + str(R.string.warning) + "! " + str(R.string.anomDot)));
        assertTrue(all, all.contains("Casa: " + str(R.string.anomCent) + " | " + str(R.string.warnAllJamm)));
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            assertEquals(raw(n.getChannelId().startsWith("alarms") ? R.raw.allarm : R.raw.anom), sound(n));
        assertEquals(4, saved().size());
        assertTrue(saved().toString(), saved().contains(str(R.string.warnAllJamm)));
        assertEquals(4, badge());
    }

    @Test
    public void switchedOffEventsAreNotNotified() {
        openMain();
        plant().mImpostazioni.isPremium = 1;
        assertTrue(Ui.waitFor(() -> plant().InitZoneAllarmBack, 5000));
        ConfiguraActivity conf = Robolectric.buildActivity(ConfiguraActivity.class).setup().get();
        GridView grid = conf.findViewById(R.id.ListView_Configura);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("id").equals(3))
                shadowOf(grid).performItemClick(i);
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.checkNotificheIns)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.checkNotificheJamm)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.checkNotificheAnom)).setChecked(false);
        d.findViewById(R.id.button1).performClick();
        // the link starts again with the new settings
        assertTrue(Ui.waitFor(() -> ((NetworkManager) plant().accessoryManager()).connectedCent && plant().isPeriodicArrived, 10000));
        plant().mImpostazioni.isPremium = 1;
        panelEvents(true);
        // the settings' save reloads the plant with the screen's context: the saved events tell what was posted
        Ui.waitFor(() -> saved().size() == 1, 10000);
        Ui.waitFor(() -> false, 1500);
        assertEquals("[" + str(R.string.AvvenutoAllarmeZona) + " 1 (Porta ingresso)]", saved().toString());
    }
}
