package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import quarara.app.combipad.network.NetworkManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way in by touch on a phone of 360 x 740 dp, drawn with native graphics: from the first start through the privacy
 * notice and the add-plant form to the main screen and each screen of its grid. Every control a screen shows (a view of
 * the app that is tapped, holds a text or an image, or lists rows) must have a size and lie on the screen, or in a list or scroll view
 * that does; each step is a tap at the control's centre, so a control covered by another is not reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreensTest extends ScreenTest {

    @Test
    public void everyScreenOfTheWayInShowsItsControls() {
        Activity s = open(selezionaImpiantoActivity.class, new Intent());
        InfoPrivacyActivity privacy = next(s, InfoPrivacyActivity.class);
        check(privacy);
        tap(privacy.findViewById(R.id.InfoPrivacyOk));
        configuraImpianto add = next(next(privacy, selezionaImpiantoActivity.class), configuraImpianto.class);
        check(add);
        type(add, R.id.EditText_ipCentrale, SERIAL);
        type(add, R.id.EditText_USCLOUD, "mario.rossi");
        type(add, R.id.EditText_PSWCLOUD, "Segreta1");
        tap(add.findViewById(R.id.SetImp_btnSalva));
        assertTrue(Ui.waitFor(() -> Ui.next(add) != null, 20000));
        MainActivity first = next(add, MainActivity.class);
        assertTrue("connected", Ui.waitFor(() -> ((NetworkManager) plant().accessoryManager()).connectedCent
                && plant().isPeriodicArrived, 20000));
        // the free plan's notice and the start code, as the main screen asks for them; the code is tapped in
        InserimentoCodiceInsDisActivity code = follow(first, InserimentoCodiceInsDisActivity.class);
        int[] keys = {R.id.InserimentoCodice_uno_ins_dis, R.id.InserimentoCodice_due_ins_dis, R.id.InserimentoCodice_tre_ins_dis,
                R.id.InserimentoCodice_quattro_ins_dis};
        for (int k : keys)
            tap(code.findViewById(k));
        MainActivity m = follow(code, MainActivity.class);
        plant().mImpostazioni.isPremium = 1; // paid plan, in the test only: the grid's screens open
        GridView grid = m.findViewById(R.id.GridView_Main);
        String[] labels = m.getResources().getStringArray(R.array.menuMain);
        List<Activity> menus = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            tap(grid.getChildAt(i));
            Intent n = shadowOf(m).getNextStartedActivity();
            String label = ((TextView) grid.getChildAt(i).findViewById(R.id.ItemTextView_Lista_impostazioni)).getText().toString();
            if (n == null) {
                assertEquals("only the live video waits for a camera", labels[6], label);
                continue;
            }
            Activity a = open(StartApp.activityClass(n), n);
            check(a);
            menus.add(a);
        }
        // then the alarm and configuration menus' own tiles
        for (Activity a : menus)
            if (a instanceof AntifurtoActivity)
                tiles(a, R.id.GridView_Antifurto);
            else if (a instanceof ConfiguraActivity)
                tiles(a, R.id.ListView_Configura);
    }

    /**
     * Follows the screens the app opens by itself up to one of this class, each checked: the plan notice is closed with
     * Back, and a screen asked again while it is open is not opened twice.
     */
    <T extends Activity> T follow(Activity from, Class<T> c) {
        while (true) {
            Activity f = from;
            assertTrue(c.getSimpleName(), Ui.waitFor(() -> Ui.next(f) != null, 15000));
            Intent n = shadowOf(f).getNextStartedActivity();
            if (n.getComponent().getClassName().equals(f.getClass().getName()))
                continue;
            from = open(StartApp.activityClass(n), n);
            check(from);
            if (c.isInstance(from))
                return c.cast(from);
            if (from instanceof freeCloudActivity)
                from.onBackPressed();
        }
    }

    /** Taps each tile of a menu; each opens a screen, a dialog or a message, and what it opens shows its controls. */
    void tiles(Activity a, int grid) {
        GridView g = a.findViewById(grid);
        for (int i = 0; i < g.getCount(); i++) {
            g.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog before = ShadowDialog.getLatestDialog();
            int toasts = ShadowToast.shownToastCount();
            tap(g.getChildAt(i - g.getFirstVisiblePosition()));
            Intent n = shadowOf(a).getNextStartedActivity();
            Dialog d = ShadowDialog.getLatestDialog();
            if (n != null && n.getComponent() != null)
                check(open(StartApp.activityClass(n), n));
            else if (d != null && d != before && d.isShowing()) {
                Ui.waitFor(() -> false, 500);
                controls(d.getWindow().getDecorView(), d.getWindow().getDecorView());
                d.dismiss();
            } else
                assertTrue(a.getClass().getSimpleName() + " tile " + i + " leads nowhere", n != null || ShadowToast.shownToastCount() > toasts);
        }
    }

    static void type(Activity a, int id, String text) {
        tap(a.findViewById(id));
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A tap at the centre of a control, through its window as a finger's. */
    static void tap(View v) {
        View root = v.getRootView();
        shadowOf(Looper.getMainLooper()).idle();
        shows(v, root);
        int[] r = new int[2], p = new int[2];
        root.getLocationOnScreen(r);
        v.getLocationOnScreen(p);
        float x = p[0] - r[0] + v.getWidth() / 2f, y = p[1] - r[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Every control of a screen that shows has a size and lies on the screen or in a list or scroll view. */
    static void check(Activity a) {
        Ui.waitFor(() -> false, 1000);
        View root = a.getWindow().getDecorView();
        controls(root, root);
    }

    private static void controls(View v, View root) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v.getId() > 0 && v.getResources().getResourcePackageName(v.getId()).equals(v.getContext().getPackageName())
                && (v.isClickable() || v instanceof AdapterView || v instanceof TextView && ((TextView) v).getText().length() > 0 || v instanceof ImageView && ((ImageView) v).getDrawable() != null))
            shows(v, root);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                controls(((ViewGroup) v).getChildAt(i), root);
    }

    private static void shows(View v, View root) {
        String name = v.getContext().getClass().getSimpleName() + " "
                + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName());
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0)
            fail(name + " is 0 px (" + v.getWidth() + "x" + v.getHeight() + ") or hidden");
        View box = v;
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent())
            if (p.getParent() instanceof ScrollView || p.getParent() instanceof HorizontalScrollView || p.getParent() instanceof AbsListView)
                box = (View) p.getParent();
        int[] r = new int[2], p = new int[2];
        root.getLocationOnScreen(r);
        box.getLocationOnScreen(p);
        int x = p[0] - r[0], y = p[1] - r[1];
        // a control in a list or scroll view needs that view to begin on the screen; any other lies whole on it
        int w = box == v ? v.getWidth() : 1, h = box == v ? v.getHeight() : 1;
        if (x < 0 || y < 0 || x + w > root.getWidth() || y + h > root.getHeight())
            fail(name + " is off the screen at " + x + "," + y + " (" + v.getWidth() + "x" + v.getHeight() + ")");
    }
}
