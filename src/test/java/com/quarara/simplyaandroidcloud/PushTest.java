/*
 * Tests push handling for plant 1 while the app is in the background. The link is first dropped by
 * pausing the main screen and advancing the main looper. One push per message type must then add
 * exactly one saved notification carrying its text, and a type 3 push must bring the link back.
 * Pushes for an unknown serial or on the free plan must leave nothing, and a new token must be
 * kept and must start the background link.
 */
package com.quarara.simplyaandroidcloud;

import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import quarara.app.combipad.RimaniAttivo;
import quarara.app.combipad.firebaseHandleMessage;
import quarara.app.combipad.network.NetworkManager;

import static com.quarara.simplyaandroidcloud.AlarmTestBase.str;
import static com.quarara.simplyaandroidcloud.DoorCallTest.push;
import static com.quarara.simplyaandroidcloud.PanelNotifyTest.saved;
import static com.quarara.simplyaandroidcloud.PanelNotifyTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (firebaseHandleMessage) for a plant whose app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends RelayTest {

    /**
     * Polling condition for the waits below; the cast holds only while the plant's accessory
     * manager is a NetworkManager.
     */
    static boolean linkUp() {
        return ((NetworkManager) plant().accessoryManager()).connectedCent;
    }

    @Test
    public void eachTypeIsNotifiedAndTheTestPushBringsTheLinkUp() {
        MainActivity m = openMain();
        plant().mImpostazioni.isPremium = 1;
        // the user leaves the app: the link drops 20 s after the main screen is paused
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(m);
        // Advances the main looper's clock 21 s, one second past the 20 s delay, so the pending
        // link drop runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(Ui.waitFor(() -> !plant().accessoryManager().isConnected(), 3000));

        String[][] msgs = {
                {"0", str(R.string.areeInsNotify) + " Casa", "ai", "[1]", "ad", "[0]"},
                {"1", str(R.string.anomAssRete), "tt", "[1]", "ta", "[1]", "tr", "[]"},
                {"2", str(R.string.AvvenutoAllarmeZona) + " 1 (Porta ingresso)", "za", "[0]"},
                {"4", str(R.string.riprCOllCentr)},
                {"5", str(R.string.mancatoCOllCentr)},
                {"6", str(R.string.insTotale)},
                {"7", str(R.string.disTotale)},
                {"14", str(R.string.cloudRenewNotify)},
                {"16", str(R.string.carichiLoadNotify)},
                {"17", "Batteria scarica", "message_body", "Batteria scarica"},
        };
        for (String[] m2 : msgs) {
            // Room for sn, serial, t and the type plus the row's extra pairs: row 0 has 6 entries,
            // giving 8: sn, serial, t, 0, ai, [1], ad, [0].
            String[] kv = new String[m2.length + 2];
            // The serial is sent lower-cased, so every notification here also requires it to match
            // the stored one regardless of case.
            System.arraycopy(new String[] {"sn", SERIAL.toLowerCase(), "t", m2[0]}, 0, kv, 0, 4);
            System.arraycopy(m2, 2, kv, 4, m2.length - 2);
            // Counting first makes each push prove that it adds exactly one notification.
            int before = shown().size();
            push(0, kv);
            assertEquals("type " + m2[0], before + 1, shown().size());
            assertTrue(shown().toString(), shown().toString().contains(m2[1]));
        }
        assertEquals(msgs.length, saved().size());

        // the test push: RimaniAttivo takes the plant's link up in the background
        push(0, "sn", SERIAL, "t", "3");
        assertTrue(Ui.waitFor(PushTest::linkUp, 10000));
    }

    @Test
    public void pushIgnoredForAnUnknownSerialOrOnTheFreePlan() {
        storePlant();
        plant().mImpostazioni.isPremium = 1;
        // Unknown serial on the paid plan, then the stored serial on the free plan; none may show
        // or save anything.
        push(0, "sn", "ZZ99999999Z", "t", "14");
        plant().mImpostazioni.isPremium = 0;
        push(0, "sn", SERIAL, "t", "14");
        push(0, "sn", SERIAL, "t", "16");
        assertEquals(0, shown().size());
        assertEquals(0, saved().size());
    }

    @Test
    public void newTokenIsKeptAndTheBackgroundLinkStarts() {
        BackgroundTest.noScreen();
        Robolectric.buildService(firebaseHandleMessage.class).create().get().onNewToken("tok-42");
        assertEquals("tok-42", CombiTablet.fbtoken);
        assertTrue(Ui.waitFor(() -> RimaniAttivo.srvRimAttivo != null && linkUp(), 10000));
    }
}
