package org.linphone.core.tools;

import org.linphone.core.Factory;

/*
 * Stand-in for the SIP engine (linphone SDK, org.linphone.core), which can't be had: it is not
 * served by any registry we can reach. Only the members the app calls are here.
 * Writes to the Android log under the tag given to Factory.setDebugMode; info lines only while
 * debug mode is on.
 */
public class Log {
    public static void i(Object... objects) {
        if (Factory.instance().debugEnabled()) {
            android.util.Log.i(Factory.instance().debugTag(), join(objects));
        }
    }

    public static void e(Object... objects) {
        android.util.Log.e(Factory.instance().debugTag(), join(objects));
    }

    private static String join(Object... objects) {
        StringBuilder b = new StringBuilder();
        for (Object o : objects) {
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(o);
        }
        return b.toString();
    }
}
