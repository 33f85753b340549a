/*
 * Lets Robolectric tests wait on app work done off the main thread. waitFor advances the paused
 * main looper by the real time that has passed, starts any services the app asked for through
 * runServices, and polls a condition. runServices keeps the service controllers in a static list
 * that stopServices destroys and empties. screen and next report what an activity shows and what
 * it started, without consuming the started intent.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.content.Intent;
import android.app.Service;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the main looper while the app's link threads work. */
final class Ui {
    private Ui() {
    }

    /**
     * Static, so controllers persist across tests until stopServices clears them.
     */
    private static final List<ServiceController<?>> services = new ArrayList<>();

    /** Does the system's part for the services the app starts: creates and starts each one. */
    @SuppressWarnings("unchecked")
    static void runServices() {
        Intent i;
        // getNextStartedService consumes each intent, so every start request is built once; the
        // loop ends when the queue yields null.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                // startId is the list size plus one, so starts are numbered 1, 2, 3 in order until
                // the list is cleared.
                services.add(Robolectric.buildService(c, i).create().startCommand(0, services.size() + 1));
            } catch (ClassNotFoundException e) {
                // An intent naming a class that can't be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    static void stopServices() {
        try {
            for (ServiceController<?> s : services)
                s.destroy();
        } finally {
            // Clearing in finally empties the list even if a destroy throws.
            services.clear();
        }
    }

    static boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // the app's timers run on the main looper's clock: it follows the real one
            long now = System.currentTimeMillis();
            // The step is the time since the previous pass, e.g. 30 ms elapsed idles the looper 30
            // ms; the first step is 0 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            runServices();
            if (done.getAsBoolean())
                return true;
            try {
                // Polls every 20 ms; an interrupt ends the wait with false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** What a screen shows: the texts of its visible text views, list rows included. */
    static String screen(Activity a) {
        StringBuilder b = new StringBuilder(a.getClass().getSimpleName()).append(':');
        texts(a.getWindow().getDecorView(), b);
        return b.toString();
    }

    /**
     * A view that isn't VISIBLE is skipped with its whole subtree; empty texts are left out, and
     * children are visited depth-first in child order.
     */
    private static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), b);
    }

    static String next(Activity a) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        // Peeking leaves the intent queued, so a later getNextStartedActivity still returns it.
        return i == null ? null : i.getComponent().getClassName();
    }
}
