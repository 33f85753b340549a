package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the screen tests: opens screens as the app does and pauses them at the end (their timers are static). */
public abstract class ScreenTest extends RelayTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened)
            try {
                c.pause();
            } catch (RuntimeException ignored) {
                // already paused
            }
        opened.clear();
    }

    /** Builds and shows the screen an intent names. */
    <T extends Activity> T open(Class<T> c, Intent i) {
        ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
        opened.add(a);
        return a.get();
    }

    /** The screen a screen started. */
    <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(i), i != null && c.getName().equals(i.getComponent().getClassName()));
        return open(c, i);
    }

    /** Start code off and a stored code: the app logs in with it at the end of the first status cycle. */
    static void startCode(String pin) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enableStartCode", false)
                .putString("startCode" + PLANT, Base64.encodeToString(pin.getBytes(), Base64.DEFAULT)).commit();
    }

    /** Opens the main screen logged in with a code, back from the free plan's notice as the user comes. */
    MainActivity main(String pin) {
        startCode(pin);
        MainActivity m = openMain();
        assertTrue(Ui.waitFor(() -> freeCloudActivity.class.getName().equals(Ui.next(m)), 15000));
        freeCloudActivity f = next(m, freeCloudActivity.class);
        f.onBackPressed();
        MainActivity back = next(f, MainActivity.class);
        // logged in on this link (the code an earlier test of this JVM left counts for nothing)
        assertTrue("logged", Ui.waitFor(() -> plant().mImpostazioni.lastLogin > 0
                && plant().datiImpianto.CodiceInserito.NumeroCodice > 0 && plant().mImpostazioni.checkCodeBack == 0, 15000));
        return back;
    }

    /** Taps the main screen's tile with this label. */
    static void tile(MainActivity m, String label) {
        GridView g = m.findViewById(R.id.GridView_Main);
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            View v = g.getAdapter().getView(i, null, g);
            if (label.equals(((TextView) v.findViewById(R.id.ItemTextView_Lista_impostazioni)).getText().toString()))
                g.performItemClick(v, i, 0);
        }
    }

    /** The configuration screen, from the main screen's tile. */
    ConfiguraActivity configura(String pin) {
        MainActivity m = main(pin);
        tile(m, m.getResources().getStringArray(R.array.menuMain)[12]);
        return next(m, ConfiguraActivity.class);
    }

    /** Taps the configuration tiles with these ids; names the screen each opens ("-" for none). */
    static String tiles(ConfiguraActivity c, int... ids) {
        GridView g = c.findViewById(R.id.ListView_Configura);
        StringBuilder b = new StringBuilder();
        for (int id : ids)
            for (int i = 0; i < g.getAdapter().getCount(); i++)
                if (id == (Integer) ((Map<?, ?>) g.getAdapter().getItem(i)).get("id")) {
                    g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
                    Intent n = shadowOf(c).peekNextStartedActivity();
                    if (ids.length > 1)
                        shadowOf(c).getNextStartedActivity();
                    b.append(n == null ? "-" : n.getComponent() == null ? n.getDataString()
                            : n.getComponent().getShortClassName().replace(".", "")).append(' ');
                }
        return b.toString().trim();
    }

    static void db(Consumer<MyDatabase> f) {
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.open();
        f.accept(db);
        db.close();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean toast(String text) {
        return Ui.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }
}
