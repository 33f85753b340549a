/*
 * Exercises the background start paths with no screen attached. A boot broadcast must start the
 * keep-alive service only when the plant's stored background flag is 1, and that service must
 * bring the plant's link up and back up after the relay is stopped and restarted. A direct
 * broadcast to restartReceiver must start the service flagged as started by the alarm and schedule
 * itself again. The service's presence is read from static fields of RimaniAttivo and
 * CamereService.
 */
package com.quarara.simplyaandroidcloud;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import panelstub.PanelRelay;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.RimaniAttivo;
import quarara.app.combipad.restartReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background link: boot, the service that keeps the plants' links up, the restart alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends RelayTest {

    /** The plant stored, no screen open (an earlier test's may still be attached to its manager). */
    static void noScreen() {
        storePlant();
        plant().mainHandler = null;
    }

    static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootStartsTheServiceThatKeepsTheLinkUp() {
        noScreen();
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.updateImpCentraleBack(PLANT, 0);
        db.close();
        boot();
        // This wait is expected to time out; it only gives the boot broadcast time to act before
        // checking that no service started.
        Ui.waitFor(() -> false, 300);
        assertNull("no plant in background", RimaniAttivo.srvRimAttivo);

        db.open();
        db.updateImpCentraleBack(PLANT, 1);
        db.close();
        boot();
        assertTrue(Ui.waitFor(() -> RimaniAttivo.srvRimAttivo != null && CamereService.camereService != null, 3000));
        // a plant in cloud programming (a push asked for it) gets its link, and gets it back when it drops
        plant().mImpostazioni.isCloudPrg = true;
        assertTrue(Ui.waitFor(PushTest::linkUp, 10000));
        // Stopping the relay drops the link; the new relay on the same port is what the service
        // must reconnect to.
        relay.stop();
        assertTrue(Ui.waitFor(() -> !plant().accessoryManager().isConnected(), 5000));
        try {
            relay = PanelRelay.start(PanelRelay.PORT);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertTrue(Ui.waitFor(PushTest::linkUp, 10000));
    }

    @Test
    public void restartAlarmIsSetAgainAndTheServiceStarts() {
        noScreen();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, restartReceiver.class));
        assertTrue(Ui.waitFor(() -> RimaniAttivo.srvRimAttivo != null, 3000));
        assertTrue(RimaniAttivo.srvRimAttivo.getBooleanExtra("byAllarm", false));
        ShadowAlarmManager.ScheduledAlarm a = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        long in = a.getTriggerAtMs() - System.currentTimeMillis();
        // The alarm must be due between 18 and 20 seconds ahead; the lower bound allows for the
        // time the test itself has taken since scheduling.
        assertTrue("in " + in, in > 18000 && in <= 20000);
        // The alarm's pending intent must target restartReceiver again, so each firing schedules
        // the next.
        assertEquals(restartReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
    }
}
