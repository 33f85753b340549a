package com.quarara.simplyaandroidcloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Spinner;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.quarara.simplyaandroidcloud.Service.LinphoneService;

import doorstub.DoorStation;
import doorstub.DoorStation.State;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.firebaseHandleMessage;
import quarara.app.combipad.network.NetworkManager;

import static com.quarara.simplyaandroidcloud.AlarmTestBase.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Door calls between the app and the stand-in door station: push 20, ring, answer, door, command, decline, missed call. */
@RunWith(RobolectricTestRunner.class)
public class DoorCallTest extends VideoTest {
    DoorStation door;
    final List<ActivityController<SIPcloud>> screens = new ArrayList<>();

    @Before
    public void startDoor() throws Exception {
        door = DoorStation.start(0, "casa", "Porta2024", "door1", "door2");
        // Robolectric's player knows no sound: give every one a length, as a device would
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopDoor() {
        try {
            for (ActivityController<SIPcloud> s : screens)
                s.pause().stop().destroy();
        } finally {
            door.stop();
        }
    }

    /** A connected plant on a paid plan (test only), logged in, with the door settings saved on their screen (the recorder's doors). */
    void doorPlant() {
        recorderPlant(2);
        saveDoors(installer(100, impostazioniDoorActivity.class), "Porta2024", door.domain(), "door1", "door2");
        // saving starts the plant's link again: the relay's free plan comes with its login
        assertTrue("connected", Ui.waitFor(() -> ((NetworkManager) plant().accessoryManager()).connectedCent && plant().isPeriodicArrived, 20000));
        plant().mImpostazioni.isPremium = 1;
        plant().mImpostazioni.lastLogin = System.currentTimeMillis();
    }

    static void push(long sentAgo, String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x")
                .addData("google.sent_time", "" + (System.currentTimeMillis() - sentAgo));
        for (int i = 0; i < kv.length; i += 2)
            b.addData(kv[i], kv[i + 1]);
        Robolectric.buildService(firebaseHandleMessage.class).create().get().onMessageReceived(b.build());
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The door rings after the push of its call: the app's ringing notification. */
    DoorStation.Call ring() {
        push(0, "sn", SERIAL, "t", "20", "numcit", "1", "nomcit", "Cancello");
        assertTrue("registered", Ui.waitFor(door::registered, 5000));
        DoorStation.Call c = door.ring("door1");
        assertTrue("ringing", Ui.waitFor(() -> shadowOf(notifications()).size() == 1, 5000));
        assertEquals(State.RINGING, c.state);
        return c;
    }

    static void tap(PendingIntent p) {
        try {
            p.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Ui.waitFor(() -> false, 100);
    }

    SIPcloud open(Intent i) {
        ActivityController<SIPcloud> c = Robolectric.buildActivity(SIPcloud.class, i).setup();
        screens.add(c);
        return c.get();
    }

    SIPcloud nextScreen() {
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void answeredCallOpensTheDoorAndSendsItsCommand() {
        doorPlant();
        DoorStation.Call c = ring();
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(str(R.string.doorCall).replace("@name@", "Cancello"), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        assertTrue(n.fullScreenIntent != null);
        tap(n.actions[2].actionIntent); // accept
        SIPcloud s = nextScreen();
        assertTrue("answered", Ui.waitFor(() -> c.state == State.ANSWERED, 3000));
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(Ui.screen(s), Ui.screen(s).contains(str(R.string.doorCall).replace("@name@", "Cancello")));

        s.findViewById(R.id.refresh).performClick();
        s.findViewById(R.id.apri).performClick();
        assertTrue("door opened", Ui.waitFor(() -> c.dtmf.toString().equals("#") && c.updates == 1, 3000));

        // the door's command: output 1 of the panel, shown once the next periodic frame has come
        assertTrue(Ui.waitFor(() -> s.command.getVisibility() == View.VISIBLE
                && s.getCall().getState() == org.linphone.core.Call.State.StreamsRunning, 3000));
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        Handler screen = plant().mainHandler;
        plant().mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                byte[] f = ((USBAccessoryManagerMessage) m.obj).commandPacket;
                if (f != null && f.length > 1)
                    frames.add(f.clone());
                screen.handleMessage(m);
            }
        };
        // tapped when a status cycle has ended, while the link is idle: the app reads one frame at a time
        assertTrue(Ui.waitFor(() -> !frames.isEmpty() && frames.get(frames.size() - 1)[0] == 0x08, 3000));
        s.command.performClick();
        // the panel's answer to SET_COMMAND [06 20 code 3 ...] (done [15 05 3], or refused [F5 20] when the
        // app has no code that may drive it): the frame reached the panel
        assertTrue("panel answered", Ui.waitFor(() -> frames.stream().anyMatch(f -> f[0] == 0x15 && f[1] == 0x05 && f[2] == 3
                || (f[0] & 0xFF) == 0xF5 && f[1] == 0x20), 3000));
    }

    @Test
    public void watchedCallDeclinedOnTheScreen() {
        doorPlant();
        DoorStation.Call c = ring();
        tap(shadowOf(notifications()).getAllNotifications().get(0).actions[1].actionIntent); // observe
        SIPcloud s = nextScreen();
        assertTrue("early media", Ui.waitFor(() -> c.state == State.EARLY, 3000));
        assertEquals(View.VISIBLE, s.findViewById(R.id.decline_layer).getVisibility());
        s.findViewById(R.id.decline_layer).performClick();
        assertTrue("declined", Ui.waitFor(() -> c.state == State.REFUSED, 3000));
        assertEquals(603, c.code);
    }

    @Test
    public void unansweredCallBecomesAMissedCallThatCallsTheDoorBack() {
        doorPlant();
        DoorStation.Call c = ring();
        door.hangUp(c);
        assertTrue("missed", Ui.waitFor(() -> shadowOf(notifications()).getAllNotifications().stream()
                .anyMatch(n -> str(R.string.doorLostCall).replace("@name@", "Cancello").equals(n.extras.getString(Notification.EXTRA_TEXT))), 3000));
        // a push that comes late names the same door
        push(120000, "sn", SERIAL, "t", "20", "numcit", "1", "nomcit", "Cancello");
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(2, all.size());
        Intent sip = shadowOf(all.get(0).contentIntent).getSavedIntent();
        assertEquals(0, sip.getIntExtra("notifNumcit", -1));
        assertEquals(0, shadowOf(all.get(1).contentIntent).getSavedIntent().getIntExtra("notifNumcit", -1));

        // the missed call opens the door screen on that door, which calls it
        SIPcloud s = open(sip);
        assertTrue("called back", Ui.waitFor(() -> door.calls().size() == 2 && door.calls().get(1).state == State.ANSWERED, 5000));
        assertEquals("door1", door.calls().get(1).door);
        assertEquals("Cancello", ((Spinner) s.findViewById(R.id.spinner)).getSelectedItem());
        // the user picks the other intercom
        ((Spinner) s.findViewById(R.id.spinner)).setSelection(1);
        // ended once the app too has taken the answer, so that no event of the call comes after its screen
        assertTrue("other door", Ui.waitFor(() -> door.calls().size() == 3 && door.calls().get(2).state == State.ANSWERED
                && s.getCall().getState() == org.linphone.core.Call.State.StreamsRunning, 5000));
        assertEquals("door2", door.calls().get(2).door);
        assertEquals(State.ENDED, door.calls().get(1).state);
    }

    @Test
    public void doorScreenWithoutAnAccountStopsItsService() {
        recorderPlant(2);
        plant().mImpostazioni.lastLogin = System.currentTimeMillis();
        open(new Intent(RuntimeEnvironment.getApplication(), SIPcloud.class).putExtra("id_imp", PLANT));
        assertTrue("service", Ui.waitFor(LinphoneService::isReady, 5000));
        // no SIP account: no registration, the service stops as the system stops it
        Ui.stopServices();
        assertFalse(LinphoneService.isReady());
    }
}
