package org.freedesktop.gstreamer.tutorial_3;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Surface the GStreamer pipeline draws a door video into. It is created in code and added to the
 * door's container, which sets its size.
 */
public class GStreamerSurfaceView extends SurfaceView {

    public GStreamerSurfaceView(Context context) {
        super(context);
    }
}
