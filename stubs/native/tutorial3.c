/*
 * Stand-in for the native player of org.freedesktop.gstreamer.tutorial_3.Tutorial3 (libtutorial-3),
 * whose GStreamer SDK can't be had. It decodes nothing: it keeps the state a player would report.
 * Camera pipelines (by id): started with a URL, playing after nativePlay, stopped by stopCam.
 * The MP4 player (one at a time): a clip of CLIP_MS milliseconds whose position follows the clock
 * while playing; nativeGetDurationPos answers the duration on its first call after startMp4, then
 * the position, and -1 past the end. Built by the Maven build with the host's gcc (README).
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define IDS 33
#define CLIP_MS 10000

static int started[IDS], playing[IDS];
static int mp4_loaded, mp4_playing, mp4_told;
static long long mp4_pos, mp4_since;

static long long now_ms(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static long long mp4_position(void) {
	return mp4_pos + (mp4_playing ? now_ms() - mp4_since : 0);
}

#define FN(name) Java_org_freedesktop_gstreamer_tutorial_13_Tutorial3_##name

JNIEXPORT jboolean JNICALL FN(startCam)(JNIEnv *env, jclass c, jint id, jstring device, jstring caps_loop,
		jstring caps_http, jboolean trigger) {
	const char *url;
	int ok;
	if (id < 0 || id >= IDS || device == NULL)
		return JNI_FALSE;
	url = (*env)->GetStringUTFChars(env, device, NULL);
	ok = strstr(url, "://") != NULL;
	(*env)->ReleaseStringUTFChars(env, device, url);
	started[id] = ok;
	playing[id] = 0;
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(stopCam)(JNIEnv *env, jclass c, jint id) {
	if (id >= 0 && id < IDS)
		started[id] = playing[id] = 0;
}

JNIEXPORT void JNICALL FN(nativeFinalize)(JNIEnv *env, jclass c) {
	memset(started, 0, sizeof started);
	memset(playing, 0, sizeof playing);
	mp4_loaded = mp4_playing = mp4_told = 0;
	mp4_pos = 0;
}

JNIEXPORT void JNICALL FN(nativeSurfaceFinalize)(JNIEnv *env, jclass c, jint id) {
}

JNIEXPORT void JNICALL FN(nativeSurfaceInit)(JNIEnv *env, jclass c, jint id, jobject surface) {
}

JNIEXPORT void JNICALL FN(nativePlay)(JNIEnv *env, jclass c, jint id, jboolean trigger) {
	if (id >= 0 && id < IDS && started[id])
		playing[id] = 1;
}

JNIEXPORT jboolean JNICALL FN(nativeIsPlay)(JNIEnv *env, jclass c, jint id) {
	return id >= 0 && id < IDS && playing[id] ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(startMp4)(JNIEnv *env, jclass c, jstring url, jobject surface) {
	const char *u;
	if (url == NULL)
		return JNI_FALSE;
	u = (*env)->GetStringUTFChars(env, url, NULL);
	mp4_loaded = strstr(u, "://") != NULL;
	(*env)->ReleaseStringUTFChars(env, url, u);
	mp4_pos = 0;
	mp4_told = 0;
	mp4_playing = mp4_loaded;
	mp4_since = now_ms();
	return mp4_loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativePlayMp4)(JNIEnv *env, jclass c) {
	if (mp4_loaded && !mp4_playing) {
		mp4_playing = 1;
		mp4_since = now_ms();
	}
}

JNIEXPORT void JNICALL FN(nativePauseMp4)(JNIEnv *env, jclass c) {
	if (mp4_playing) {
		mp4_pos = mp4_position();
		mp4_playing = 0;
	}
}

JNIEXPORT void JNICALL FN(nativeSetPosition)(JNIEnv *env, jclass c, jint pos) {
	mp4_pos = pos < 0 ? 0 : (pos > CLIP_MS ? CLIP_MS : pos);
	mp4_since = now_ms();
}

JNIEXPORT jint JNICALL FN(nativeGetDurationPos)(JNIEnv *env, jclass c) {
	long long p;
	if (!mp4_loaded)
		return 0;
	if (!mp4_told) {
		mp4_told = 1;
		return CLIP_MS;
	}
	p = mp4_position();
	return p >= CLIP_MS ? -1 : (jint) p;
}
