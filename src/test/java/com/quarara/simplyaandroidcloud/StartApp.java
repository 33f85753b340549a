/*
 * Runs the app's start flow under Robolectric and prints each screen instead of asserting. Two
 * relays are started and the selection screen is opened. Each next screen is opened from the
 * intent the previous one started: the privacy notice, the selection again, the add-plant form
 * and, after saving, the main screen. The finally block stops the app's services before both
 * relays.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import panelstub.PanelRelay;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric against the stand-in relay, from its
 * launcher activity to the main screen of a plant added on the way, and prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static Activity open(Intent i) {
        // Builds the activity from the class the intent names, so any started screen can be
        // opened.
        Activity a = Robolectric.buildActivity(activityClass(i), i).setup().get();
        System.out.println("\n== " + Ui.screen(a));
        return a;
    }

    @SuppressWarnings("unchecked")
    static Class<Activity> activityClass(Intent i) {
        try {
            return (Class<Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class fails the run as an assertion error.
            throw new AssertionError(e);
        }
    }

    @Test
    public void run() throws Exception {
        PanelRelay a = PanelRelay.start(PanelRelay.PORT), b = PanelRelay.start(PanelRelay.PORT_2901);
        try {
            Activity s = open(new Intent().setClassName("com.quarara.simplyaandroidcloud", selezionaImpiantoActivity.class.getName()));
            Activity p = open(shadowOf(s).getNextStartedActivity());
            System.out.println("-> accept the privacy notice");
            p.findViewById(R.id.InfoPrivacyOk).performClick();
            s = open(shadowOf(p).getNextStartedActivity());
            configuraImpianto c = (configuraImpianto) open(shadowOf(s).getNextStartedActivity());
            System.out.println("-> add plant AB12345678C, cloud user mario.rossi (stubs/relay/panel.txt)");
            ((EditText) c.findViewById(R.id.EditText_ipCentrale)).setText("AB12345678C");
            ((EditText) c.findViewById(R.id.EditText_USCLOUD)).setText("mario.rossi");
            ((EditText) c.findViewById(R.id.EditText_PSWCLOUD)).setText("Segreta1");
            System.out.println("\n== " + Ui.screen(c));
            c.findViewById(R.id.SetImp_btnSalva).performClick();
            // Waits up to 20 s for the save to start the main screen.
            Ui.waitFor(() -> Ui.next(c) != null, 20000);
            Activity m = open(shadowOf(c).getNextStartedActivity());
            // Looks up the manager of the active plant, whose link and first status the next wait
            // expects.
            USBCombiManager plant = USBCombiManager.getInstance(USBCombiManager.active_imp);
            Ui.waitFor(() -> ((NetworkManager) plant.accessoryManager()).connectedCent && plant.isPeriodicArrived, 20000);
            // The condition is always false, so this is a plain 2 s pause before the final print.
            Ui.waitFor(() -> false, 2000);
            System.out.println("\n== " + Ui.screen(m));
        } finally {
            Ui.stopServices();
            a.stop();
            b.stop();
        }
    }
}
