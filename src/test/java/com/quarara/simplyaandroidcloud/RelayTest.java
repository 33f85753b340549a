package com.quarara.simplyaandroidcloud;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import panelstub.PanelRelay;
import panelstub.PanelState;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import static org.junit.Assert.assertTrue;

/** Base of the tests that run against the stand-in relay, with plant 1 (AB12345678C of stubs/relay/panel.txt) stored. */
public abstract class RelayTest {
    static final int PLANT = 1;
    static final String SERIAL = "AB12345678C";
    PanelRelay relay;

    @Before
    public void startRelay() throws Exception {
        relay = PanelRelay.start(PanelRelay.PORT);
    }

    @After
    public void stopRelay() {
        try {
            Ui.stopServices();
        } finally {
            relay.stop();
        }
    }

    PanelState panel() {
        return relay.panel(SERIAL);
    }

    /** Stores plant 1 as the add-plant screen does, past the privacy notice. */
    static void storePlant() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy", true).commit();
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.insertImpTecn(PLANT, PLANT, "Casa", RuntimeEnvironment.getApplication().getString(R.string.cloud_host), 0, SERIAL,
                "2970", "", "", 0, 0, "", 0, 0, "", 1, "mario.rossi", "Segreta1");
        db.close();
        USBCombiManager.initInstance(RuntimeEnvironment.getApplication());
    }

    static USBCombiManager plant() {
        return USBCombiManager.getInstance(PLANT);
    }

    /** Opens the main screen of plant 1 as the selection does and waits until it is connected and the status has come. */
    static MainActivity openMain() {
        storePlant();
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id_imp", PLANT)).setup().get();
        assertTrue("connected", Ui.waitFor(() -> ((NetworkManager) plant().accessoryManager()).connectedCent
                && plant().isPeriodicArrived, 20000));
        return m;
    }
}
