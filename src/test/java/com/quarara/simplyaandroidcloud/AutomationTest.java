package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import quarara.app.combipad.USBCombiManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the automation tests: the main screen connected, a code entered, the plan set to paid here in the test only. */
public abstract class AutomationTest extends RelayTest {

    /** The screens open() built, to pause each as it leaves. */
    static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @After
    public void freePlan() {
        screens.clear();
        plant().mImpostazioni.isPremium = 0;
        USBCombiManager.saveEnableCode(true);
    }

    /** Main screen connected, the pin entered on the login code screen, plan paid (test only). */
    static MainActivity openMainLoggedIn(String pin) {
        // the "code at start" setting off: the screens don't ask the code again
        USBCombiManager.saveEnableCode(false);
        // openMain waits for this link's first status, not one an earlier test of this JVM left
        storePlant();
        plant().isPeriodicArrived = false;
        MainActivity m = openMain();
        ActivityController<InserimentoCodiceInsDisActivity> code = Robolectric.buildActivity(InserimentoCodiceInsDisActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InserimentoCodiceInsDisActivity.class)
                        .putExtra("titolo", "").putExtra("tipo", "login")).setup();
        InserimentoCodiceInsDisActivity c = code.get();
        int[] keys = {R.id.InserimentoCodice_zero_ins_dis, R.id.InserimentoCodice_uno_ins_dis, R.id.InserimentoCodice_due_ins_dis,
                R.id.InserimentoCodice_tre_ins_dis, R.id.InserimentoCodice_quattro_ins_dis, R.id.InserimentoCodice_cinque_ins_dis,
                R.id.InserimentoCodice_sei_ins_dis, R.id.InserimentoCodice_sette_ins_dis, R.id.InserimentoCodice_otto_ins_dis,
                R.id.InserimentoCodice_nove_ins_dis};
        for (char k : pin.toCharArray())
            c.findViewById(keys[k - '0']).performClick();
        // the keypad takes the verdict (15 00) and goes back to the main screen
        boolean in = Ui.waitFor(() -> plant().datiImpianto.CodiceInserito.NumeroCodice > 0 && c.isFinishing(), 10000);
        assertTrue("logged in " + plant().datiImpianto.CodiceInserito.NumeroCodice, in);
        plant().mImpostazioni.isPremium = 1;
        Intent back = shadowOf(c).getNextStartedActivity();
        // the keypad closes as Android closes it (its pause ends the login state, app-wide)
        code.pause();
        MainActivity main = back == null ? m : Robolectric.buildActivity(MainActivity.class, back).setup().get();
        code.stop().destroy();
        return main;
    }

    /**
     * Waits for the end of a fresh status cycle (its 0x0E, then the closing 0x08): the app is then
     * idle until its next poll, and a frame it sends now gets its answer alone.
     */
    static void quiet() {
        plant().isPeriodicArrived = false;
        assertTrue("status cycle", Ui.waitFor(() -> plant().isPeriodicArrived, 5000));
        Ui.waitFor(() -> false, 150);
    }

    /** Taps the main grid's tile menuMain[i] and opens the screen it starts. */
    static <T extends Activity> T tile(MainActivity m, int i) {
        click(m.findViewById(R.id.GridView_Main), m.getResources().getStringArray(R.array.menuMain)[i]);
        return open(m);
    }

    /** Taps the entry of a list or grid that shows this text. */
    static void click(AdapterView<?> g, String label) {
        for (int p = 0; p < g.getAdapter().getCount(); p++) {
            View v = g.getAdapter().getView(p, null, g);
            if (find(v, label) != null) {
                g.performItemClick(v, p, p);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** The text view, within v, whose text starts with this text. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The row of a list on screen that shows this title. */
    static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), title) != null)
                return list.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    static boolean shows(Activity a, String text) {
        return Ui.waitFor(() -> Ui.screen(a).contains(text), 5000);
    }

    /** Builds the activity the screen started last, once the screen has paused as it leaves. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), i);
        ActivityController<?> left = screens.remove(from);
        if (left != null)
            left.pause();
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup();
            screens.put(c.get(), c);
            return (T) c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
