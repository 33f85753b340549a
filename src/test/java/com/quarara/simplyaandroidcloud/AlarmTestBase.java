package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the alarm-screen tests: login, menu taps, keypads, the panel's state. */
abstract class AlarmTestBase extends RelayTest {
    static final String[] DIGITS = {"zero", "uno", "due", "tre", "quattro", "cinque", "sei", "sette", "otto", "nove"};

    private static final Set<Activity> left = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The next activity a screen started, of this class (others, like the free-plan notice, are
     * skipped), opened as Android does: the screen pauses, the new one opens, the screen stops and,
     * if it finished, is destroyed.
     */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i;
        do {
            i = shadowOf(from).getNextStartedActivity();
            assertNotNull(c.getSimpleName() + " from " + Ui.screen(from), i);
        } while (!i.getComponent().getClassName().equals(c.getName()));
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        boolean leave = left.add(from);
        if (leave)
            in.callActivityOnPause(from);
        T t = Robolectric.buildActivity(c, i).setup().get();
        if (leave) {
            in.callActivityOnStop(from);
            if (from.isFinishing())
                in.callActivityOnDestroy(from);
        }
        return t;
    }

    /** Waits until a screen starts an activity of this class (skipping others), then opens it. */
    static <T extends Activity> T await(Activity from, Class<T> c) {
        if (!Ui.waitFor(() -> started(from, c), 5000))
            throw new AssertionError(c.getSimpleName() + " from " + Ui.screen(from));
        return next(from, c);
    }

    static boolean started(Activity from, Class<?> c) {
        Intent i;
        while ((i = shadowOf(from).peekNextStartedActivity()) != null && !i.getComponent().getClassName().equals(c.getName()))
            shadowOf(from).getNextStartedActivity();
        return i != null;
    }

    /** Types a code on a keypad whose digit keys are InserimentoCodice_<digit><suffix>. */
    static void type(Activity a, String suffix, String code) {
        for (char d : code.toCharArray())
            a.findViewById(a.getResources().getIdentifier("InserimentoCodice_" + DIGITS[d - '0'] + suffix, "id",
                    a.getPackageName())).performClick();
    }

    /** openMain, waiting for this link's status rather than one left by an earlier test of this JVM. */
    static MainActivity openMainFresh() {
        storePlant();
        plant().isPeriodicArrived = false;
        return openMain();
    }

    /**
     * Opens the main screen and logs in (Mario's code unless given), as the app asks at start, then waits
     * until the app shows the panel's armed areas (a command cancels the app's pending poll).
     */
    MainActivity login() {
        return login("1234");
    }

    MainActivity login(String code) {
        MainActivity m = openMainFresh();
        InserimentoCodiceInsDisActivity k = next(m, InserimentoCodiceInsDisActivity.class);
        type(k, "_ins_dis", code);
        m = await(k, MainActivity.class);
        assertTrue(Ui.waitFor(() -> Arrays.equals(Arrays.copyOf(plant().datiImpianto.StatoAree, 4), panel().armedAreas), 5000));
        return m;
    }

    /** Logs in and opens the alarm menu from the main grid's first tile. */
    AntifurtoActivity antifurto() {
        MainActivity m = login();
        tap(m.findViewById(R.id.GridView_Main), m.getResources().getStringArray(R.array.menuMain)[0]);
        return next(m, AntifurtoActivity.class);
    }

    /** Taps the grid or list row that shows this text. */
    static void tap(AdapterView<?> grid, String label) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            TextView t = row.findViewById(R.id.ItemTextView_Lista_impostazioni);
            if (t != null && t.getText().toString().trim().equals(label)) {
                grid.performItemClick(row, i, 0);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    static void menu(AntifurtoActivity a, int entry) {
        tap(a.findViewById(R.id.GridView_Antifurto), a.getResources().getStringArray(R.array.menuAntifurto)[entry]);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The dialog with this view, once shown. */
    static Dialog dialogWith(int id) {
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null, 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Sets a 1-based bit of one of the panel's masks. */
    void set(byte[] mask, int n, boolean on) {
        panel().set(mask, n, on);
    }

    boolean bit(byte[] mask, int n) {
        return (mask[(n - 1) / 8] & 1 << ((n - 1) % 8)) != 0;
    }

    /** Waits until the app has the panel's armed areas (status 0x08). */
    static boolean armedInApp(int area, boolean armed) {
        return Ui.waitFor(() -> ((plant().datiImpianto.StatoAree[(area - 1) / 8] & 1 << ((area - 1) % 8)) != 0) == armed, 5000);
    }
}
