/*
 * Static facade over native code: loading the class loads the GStreamer and tutorial-3 libraries,
 * then each public method forwards to a private native method. Camera, surface and play calls are
 * keyed by an integer id, while the mp4 calls take no id. initLib wraps GStreamer.init with a
 * Context, and the two valve setters do nothing.
 */
package org.freedesktop.gstreamer.tutorial_3;

import android.content.Context;

import org.freedesktop.gstreamer.GStreamer;

public class Tutorial3 {

	// Valve control is a no-op
	public static void setValve1(int id, boolean val) {
	}

	/**
	 * Like setValve1, the body is empty, so both arguments are ignored.
	 */
	public static void setValve2(int id, boolean val) {
	}

	private static native boolean startCam(int id, String device, String caps_loop, String caps_http, boolean trigger);
	private static native void stopCam(int id);
	private static native void nativeFinalize();
	private static native void nativeSurfaceFinalize(int id);
	private static native void nativeSurfaceInit(int id, Object surface);

	private static native void nativePlay(int id, boolean trigger);
	private static native boolean nativeIsPlay(int id);

	private static native boolean startMp4(String caps_loop, Object surface);
	private static native void nativePlayMp4();
	private static native void nativePauseMp4();
	private static native void nativeSetPosition(int pos);
	private static native int nativeGetDurationPos();

	static {
		// Runs once when the class is initialized, so both libraries are loaded before any native
		// method here can be reached.
		System.loadLibrary("gstreamer_android"); // /< To use GStreamer
		System.loadLibrary("tutorial-3"); // /< tutorial-3 native code
	}

	/**
	 * The mp4 methods take no id, unlike the camera and surface methods below.
	 */
	public static boolean StartMp4(String mp4, Object surf) {
		return startMp4(mp4, surf);
	}

	public static int getDurPos() {
		return nativeGetDurationPos();
	}

	public static void playMp4() {
		nativePlayMp4();
	}

	public static void pauseMp4() {
		nativePauseMp4();
	}

	public static void SetPositionMp4(int pos) {
		nativeSetPosition(pos);
	}

	// Initialize GStreamer; initialization errors are rethrown as unchecked exceptions
	public static void initLib(Context v) {
		try {
			GStreamer.init(v);
		} catch (Exception e) {
			throw new IllegalStateException("GStreamer initialization failed", e);
		}
	}

	public static void stopCamId(int id) {
		stopCam(id);
	}

	public static void SurfaceInitId(int id, Object s)  {
		nativeSurfaceInit(id, s);
	};

	public static void SurfaceFinalizeId(int id) {
		nativeSurfaceFinalize(id);
	};

	public static void PlayId(int id) {
		// The trigger flag is always false here; only startCamId lets the caller choose it.
		nativePlay(id, false);
	};

	public static boolean IsPlay(int id) {
		return nativeIsPlay(id);
	};

	public static boolean startCamId(int id, String file_caps, String url_caps,
 String udp_caps, boolean Set) {
		// Arguments pass by position, so file_caps becomes device, url_caps becomes caps_loop and
		// udp_caps becomes caps_http.
		return startCam(id, file_caps, url_caps, udp_caps, Set);
	}

	public static void finalizeLib()  {
		nativeFinalize();
	}
}
