package org.freedesktop.gstreamer;

import android.content.Context;

/*
 * Stand-in for the Java entry of the GStreamer SDK for Android, which can't be had (its native
 * libraries come only with the SDK). init only records the context; nothing native is loaded.
 */
public class GStreamer {
    private static Context context;

    public static void init(Context context) throws Exception {
        GStreamer.context = context;
    }
}
