package quarara.app.combipad;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.VideoLiveActivity;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.freedesktop.gstreamer.tutorial_3.Tutorial3;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quarara.app.combipad.database.VideoDatabase;

/**
 * Camera service: owns the camera database (dbv, cm), the camera lists of mode 4 (cams), the
 * recorders of modes 3 (recordiaOption) and 1/2 (recordiaOption2), and the page state of the live
 * screen (quad, ncam, contentW/H).
 *
 * dbv and cm are created with the class, from the application context, so they work before the
 * service runs (ConfiguraActivity deletes a plant through cm without starting it, DatiImpianto
 * reads cameras right after startService). Everything else is filled by the service: onCreate sets
 * MiaIstanza and loads every plant, and init is true while any recorder is being queried. init
 * starts false, because DatiImpianto waits on it on the main thread, where onCreate also runs.
 * Before onCreate MiaIstanza is null; USBCombiManager.attach catches that and onCreate loads the
 * plant anyway.
 */
public class CamereService extends Service {
	private static final String LOG_TAG = "CamereService";

	/** The start Intent; null when the service is not running. */
	public static Intent camereService;
	public static CamereService MiaIstanza;
	/** True while a recorder or camera list is being loaded. */
	public static volatile boolean init = false;
	public static VideoDatabase dbv = new VideoDatabase(CombiTablet.getAppContext());
	public static CamManager cm = new CamManager(dbv);
	/** Mode-4 cameras per plant: 16 entries, entry i = slot i+1 (CAMERA_ID = slot + plant*16). */
	public static HashMap<Integer, List<CamOptions>> cams = new HashMap<Integer, List<CamOptions>>();
	/** Camera types by URL_ID, in URL_ID order; CamType.index is the position in that order. */
	public static Map<Integer, CamType> camStrings = new LinkedHashMap<Integer, CamType>();
	/** ONVIF path per CAMERA_ID: stream path + "@@@1"/"@@@0", or a snapshot path. */
	public static Map<Integer, String> camStringOnvif = new ConcurrentHashMap<Integer, String>();
	public static Map<Integer, RecordiaOption> recordiaOption = new ConcurrentHashMap<Integer, RecordiaOption>();
	public static Map<Integer, RecordiaOption2> recordiaOption2 = new ConcurrentHashMap<Integer, RecordiaOption2>();
	/** Mode 4: cameras per page (-1 = all), 1-based selected camera, previous camera. */
	public static int quad = 4, ncam = 1, nck = 1;
	/** Size in px of the live video area, set by VideoLiveActivity. */
	public static int contentW, contentH;

	private static int loading = 0;

	private static synchronized void loadStart() {
		loading++;
		init = true;
	}

	private static synchronized void loadEnd() {
		loading--;
		init = loading > 0;
	}

	/** The whole body of an HTTP answer (the recorder's, an ONVIF camera's, a snapshot), then closes it. */
	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0)
			bo.write(buf, 0, n);
		is.close();
		return bo.toByteArray();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MiaIstanza = this;
		try {
			Tutorial3.initLib(getApplicationContext());
		} catch (Throwable t) {
			Log.e(LOG_TAG, "video library not available: " + t);
		}
		loadCamStrings();
		loadStringOnvif();
		MyDatabase db = new MyDatabase(getApplicationContext());
		db.open();
		List<Integer> ids = new ArrayList<Integer>();
		Cursor c = db.fetchImpTecn();
		while (c.moveToNext())
			ids.add(c.getInt(1));
		c.close();
		db.close();
		for (int id : ids)
			CaricaTutti(id);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		camereService = intent;
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		camereService = null;
		for (RecordiaOption r : recordiaOption.values())
			r.stop();
		for (RecordiaOption2 r : recordiaOption2.values())
			r.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** imp_tecn of the plant: {ip_recordia, porta_recordia}, and the camera mode. */
	private String[] impTecn(int imp, int[] mode) {
		String[] r = { "", "" };
		MyDatabase db = new MyDatabase(getApplicationContext());
		db.open();
		Cursor c = db.getImpTecn(imp);
		if (c.moveToFirst()) {
			r[0] = c.getString(6) == null ? "" : c.getString(6);
			r[1] = c.getString(13) == null ? "" : c.getString(13);
			mode[0] = c.getInt(14);
		}
		c.close();
		db.close();
		return r;
	}

	/**
	 * (Re)loads the plant's camera set for its mode: 1/2 the recorder (recordiaOption2, queried on a
	 * worker thread), 3 the mode-3 recorder (recordiaOption), 4 the camera list (cams). The entries
	 * of the other modes are dropped. Returns at once; init is true until the recorder's camera list
	 * is in (the door list of modes 1/2 follows; listDoor stays null until then).
	 */
	public void CaricaTutti(int imp) {
		int[] mode = { 0 };
		String[] addr = impTecn(imp, mode);
		if (mode[0] == 1 || mode[0] == 2) {
			RecordiaOption2 r = recordiaOption2.get(imp);
			if (r == null)
				r = new RecordiaOption2(imp);
			r.modalita = mode[0];
			r.ipRecordia = addr[0];
			r.portRecordia = addr[1];
			synchronized (cm) {
				dbv.open();
				try {
					Cursor c = cm.GetNetSmartwebVideo(imp);
					if (c.moveToFirst()) {
						r.us = c.getString(8) == null ? "" : c.getString(8);
						r.pw = c.getString(9) == null ? "" : c.getString(9);
					}
					c.close();
				} finally {
					dbv.close();
				}
			}
			recordiaOption2.put(imp, r);
			final RecordiaOption2 rr = r;
			loadStart();
			new Thread(new Runnable() {
				public void run() {
					try {
						rr.load();
					} finally {
						loadEnd();
					}
					rr.loadDoors();
				}
			}, "recordia2Load").start();
		} else {
			RecordiaOption2 old = recordiaOption2.remove(imp);
			if (old != null)
				old.stop();
		}
		if (mode[0] == 3) {
			RecordiaOption old = recordiaOption.get(imp);
			if (old != null)
				old.stop();
			final RecordiaOption r = new RecordiaOption(addr[0], addr[1]);
			recordiaOption.put(imp, r);
			loadStart();
			new Thread(new Runnable() {
				public void run() {
					try {
						r.load();
					} finally {
						loadEnd();
					}
				}
			}, "recordiaLoad").start();
		} else {
			RecordiaOption old = recordiaOption.remove(imp);
			if (old != null)
				old.stop();
		}
		if (mode[0] == 4)
			CaricaTelecamere(imp, addr[0]);
	}

	/**
	 * Rebuilds the 16 mode-4 cameras of the plant from CAMERA_CONFIGURATION. dns, when not empty,
	 * is the host of every configured camera (mode 4 keeps one address per plant).
	 */
	public void CaricaTelecamere(int imp, String dns) {
		cm.InitCams(imp);
		List<CamOptions> l = new ArrayList<CamOptions>();
		synchronized (cm) {
			dbv.open();
			try {
				Cursor c = cm.GetIPCamere(imp);
				while (c.moveToNext())
					l.add(new CamOptions(l.size(), c, dns));
				c.close();
			} finally {
				dbv.close();
			}
		}
		List<CamOptions> old = cams.put(imp, l);
		if (old != null)
			for (CamOptions o : old)
				o.DetachImageView();
	}

	/** Reloads one mode-4 camera; camId1 is the 1-based slot. */
	public void CaricaTelecamera(int imp, int camId1) {
		List<CamOptions> l = cams.get(imp);
		int[] mode = { 0 };
		String dns = impTecn(imp, mode)[0];
		if (l == null || l.size() < camId1) {
			CaricaTelecamere(imp, dns);
			return;
		}
		synchronized (cm) {
			dbv.open();
			try {
				Cursor c = cm.GetCamera(camId1 + imp * 16);
				if (c.moveToFirst())
					l.set(camId1 - 1, new CamOptions(camId1 - 1, c, dns)).DetachImageView();
				c.close();
			} finally {
				dbv.close();
			}
		}
	}

	/** Mode 4: makes sure the plant's cameras are loaded and ncam/quad are valid before the views are attached. */
	public void startTelecamere(int imp) {
		if (cams.get(imp) == null) {
			int[] mode = { 0 };
			CaricaTelecamere(imp, impTecn(imp, mode)[0]);
		}
		int n = CalcCamOn(cams.get(imp));
		if (ncam < 1 || ncam > n)
			ncam = 1;
	}

	// ------------------------------------------------ mode-4 page helpers (main thread) ------------

	/**
	 * Number of list entries up to the last usable camera (an address that is not 0.0.0.0); the
	 * same as the number of usable cameras when they sit in consecutive slots from slot 1.
	 */
	public static int CalcCamOn(List<CamOptions> l) {
		int n = 0;
		if (l != null)
			for (int i = 0; i < l.size(); i++)
				if (l.get(i).usable)
					n = i + 1;
		return n;
	}

	/** Shows the page of q cameras (-1 = all) that holds ncam, hides the rest, sizes the cells. */
	public static void setQuad(int q, List<CamOptions> l) {
		quad = q;
		if (l == null)
			return;
		int n = CalcCamOn(l);
		int count = q > 0 ? q : n;
		int first = q > 0 ? ((Math.max(ncam, 1) - 1) / q) * q : 0;
		for (int i = 0; i < l.size(); i++) {
			CamOptions c = l.get(i);
			if (c.conten == null)
				continue;
			boolean on = i >= first && i < first + count && i < n;
			c.conten.setVisibility(on ? View.VISIBLE : View.GONE);
			if (c.isRTSP && c.camSurface != null)
				c.camSurface.setVisibility(on ? View.VISIBLE : View.GONE);
		}
		SetDimCams(l);
		VideoLiveActivity v = CombiTablet.getVideoLiveInstance();
		if (v != null && v.ptz != null) {
			CamOptions c = (q == 1 && first < n) ? l.get(first) : null;
			if (c != null && c.ptz && c.usable) {
				v.ptz.isrecordia = false;
				v.ptz.address = c.host + ":" + c.httpPort;
				v.ptz.us = c.user;
				v.ptz.pw = c.pass;
				v.ptz.profile = "";
				v.ptz.setVisibility(View.VISIBLE);
			} else {
				v.ptz.setVisibility(View.GONE);
			}
		}
	}

	/** Sizes the visible cells to a grid over contentW x contentH (2 cells: side by side, or stacked in portrait). */
	public static void SetDimCams(List<CamOptions> l) {
		if (l == null || contentW <= 0 || contentH <= 0)
			return;
		int count = quad > 0 ? quad : Math.max(CalcCamOn(l), 1);
		int cols, rows;
		if (count == 1) {
			cols = rows = 1;
		} else if (count == 2) {
			cols = contentW >= contentH ? 2 : 1;
			rows = 3 - cols;
		} else {
			cols = (int) Math.ceil(Math.sqrt(count));
			rows = (count + cols - 1) / cols;
		}
		for (CamOptions c : l) {
			if (c.conten == null || c.conten.getVisibility() != View.VISIBLE || c.conten.getLayoutParams() == null)
				continue;
			ViewGroup.LayoutParams lp = c.conten.getLayoutParams();
			lp.width = contentW / cols;
			lp.height = contentH / rows;
			c.conten.setLayoutParams(lp);
		}
	}

	// ------------------------------------------------ camera types and ONVIF paths ----------------

	/** Default camera types, added to CamStringhe when their URL_ID is missing: URL_ID, name, path, kind. */
	private static final Object[][] DEFAULT_TYPES = {
			{ 1, "RTSP", "/stream1", CamType.RTSP },
			{ 2, "RTSP (no login)", "/stream1", CamType.RTSP },
			{ 3, "JPEG /snapshot.jpg", "/snapshot.jpg", CamType.JPEG },
			{ 4, "JPEG /image.jpg", "/image.jpg", CamType.JPEG },
			{ 5, "JPEG /snapshot.cgi", "/snapshot.cgi", CamType.JPEG },
			{ 6, "JPEG /cgi-bin/snapshot.cgi", "/cgi-bin/snapshot.cgi", CamType.JPEG },
			{ 7, "JPEG /jpg/image.jpg", "/jpg/image.jpg", CamType.JPEG },
			{ 8, "JPEG /snap.jpg", "/snap.jpg", CamType.JPEG },
			{ 9, "JPEG /image/jpeg.cgi", "/image/jpeg.cgi", CamType.JPEG },
			{ 10, "JPEG /tmpfs/auto.jpg", "/tmpfs/auto.jpg", CamType.JPEG },
			{ 11, "ONVIF", "", CamType.ONVIF },
			{ 12, "ONVIF (path)", "", CamType.ONVIF } };

	/** Fills camStrings from CamStringhe (URL_ID, Nome, URL_VIDEO = path, R_INT1 = kind). */
	private static void loadCamStrings() {
		Map<Integer, CamType> m = new LinkedHashMap<Integer, CamType>();
		synchronized (cm) {
			dbv.open();
			try {
				for (Object[] t : DEFAULT_TYPES)
					dbv.mDb.execSQL("INSERT OR IGNORE INTO CamStringhe (URL_ID, Nome, URL_VIDEO, R_INT1) VALUES (?, ?, ?, ?)", t);
				Cursor c = dbv.mDb.rawQuery("SELECT URL_ID, Nome, URL_VIDEO, R_INT1 FROM CamStringhe ORDER BY URL_ID", null);
				while (c.moveToNext()) {
					CamType t = new CamType();
					t.index = m.size();
					t.URL_ID = c.getInt(0);
					t.nome = c.getString(1);
					t.path = c.getString(2) == null ? "" : c.getString(2);
					t.kind = c.getInt(3);
					m.put(t.URL_ID, t);
				}
				c.close();
			} finally {
				dbv.close();
			}
		}
		camStrings = m;
	}

	private static void loadStringOnvif() {
		try {
			String s = PreferenceManager.getDefaultSharedPreferences(CombiTablet.getAppContext()).getString("camStringOnvif", "{}");
			JSONObject o = new JSONObject(s);
			Iterator<String> k = o.keys();
			while (k.hasNext()) {
				String key = k.next();
				camStringOnvif.put(Integer.valueOf(key), o.getString(key));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "camStringOnvif: " + e);
		}
	}

	/** Saves camStringOnvif in the shared preferences (key camStringOnvif, a JSON object). */
	public static void serializeStringOnvif() {
		try {
			JSONObject o = new JSONObject();
			for (Map.Entry<Integer, String> e : camStringOnvif.entrySet())
				o.put(String.valueOf(e.getKey()), e.getValue());
			PreferenceManager.getDefaultSharedPreferences(CombiTablet.getAppContext()).edit()
					.putString("camStringOnvif", o.toString()).commit();
		} catch (Exception e) {
			Log.e(LOG_TAG, "camStringOnvif: " + e);
		}
	}

	/** A camera type of SetCameraActivity's spinner. */
	public static class CamType {
		static final int JPEG = 0, RTSP = 1, ONVIF = 2;
		/** Spinner position. */
		public int index;
		public int URL_ID;
		String nome;
		/** Stream or snapshot path, for JPEG and RTSP types. */
		String path;
		/** JPEG: HTTP snapshot at the HTTP port; RTSP: stream at the RTSP port; ONVIF: path from camStringOnvif. */
		int kind;

		@Override
		public String toString() {
			return nome;
		}
	}

	/**
	 * One mode-4 camera. An RTSP camera plays in a SurfaceView through the native pipeline with id
	 * slot+1 while its surface exists; any other camera refreshes its ImageView with the HTTP
	 * snapshot (basic authentication when a user is set) about twice a second while its cell is
	 * visible.
	 */
	public static class CamOptions {
		/** True while the camera is attached and running; false asks it to stop. */
		public volatile boolean busyCam = false;
		public boolean isRTSP = false;
		/** True while the native pipeline is started. */
		public volatile boolean isRTSPrun = false;
		public View conten;
		public SurfaceView camSurface;
		public ImageView cam;
		/** Display name. */
		public String tag;

		final int cameraId, id;
		final boolean usable, ptz;
		final String host, httpPort, user, pass;
		private String url;
		private volatile int gen = 0;
		private SurfaceHolder.Callback callback;

		CamOptions(int slot, Cursor c, String dns) {
			cameraId = c.getInt(c.getColumnIndex("CAMERA_ID"));
			id = slot + 1;
			String name = c.getString(c.getColumnIndex("CAMERA_NAME"));
			tag = name == null || name.isEmpty() ? "Cam " + id : name;
			String ip = c.getString(c.getColumnIndex("IP"));
			usable = ip != null && !ip.isEmpty() && !ip.equals("0.0.0.0");
			host = dns != null && !dns.isEmpty() ? dns : ip;
			String h = c.getString(c.getColumnIndex("HTTP_PORT"));
			httpPort = h == null || h.isEmpty() ? "80" : h;
			String r = c.getString(c.getColumnIndex("RTSP_PORT"));
			String rtspPort = r == null || r.isEmpty() || r.equals("-1") ? "554" : r;
			int urlId = c.getInt(c.getColumnIndex("URL_ID"));
			ptz = c.getInt(c.getColumnIndex("inCiclico")) > 0;
			String u = c.getString(c.getColumnIndex("USERNAME"));
			String p = c.getString(c.getColumnIndex("PASSWORD"));
			user = u == null || urlId == 2 ? "" : u;
			pass = p == null || urlId == 2 ? "" : p;

			CamType t = camStrings.get(urlId);
			if (t != null && t.kind == CamType.ONVIF) {
				String s = camStringOnvif.get(cameraId);
				if (s == null || s.isEmpty()) {
					url = null;
				} else if (s.startsWith("rtsp://") || s.startsWith("http://")) {
					isRTSP = s.startsWith("rtsp://");
					url = s;
				} else {
					isRTSP = s.contains("@@@");
					String path = isRTSP ? s.substring(0, s.indexOf("@@@")) : s;
					if (!path.startsWith("/"))
						path = "/" + path;
					url = isRTSP ? "rtsp://" + host + ":" + rtspPort + path : "http://" + host + ":" + httpPort + path;
				}
			} else if (t != null && t.kind == CamType.RTSP) {
				isRTSP = true;
				url = "rtsp://" + host + ":" + rtspPort + t.path;
			} else {
				url = "http://" + host + ":" + httpPort + (t != null ? t.path : "/");
			}
		}

		/** The camera's CAMERA_CONFIGURATION row, already on its first row; needs no open database. */
		public Cursor getCamSetCursor() {
			synchronized (cm) {
				dbv.open();
				try {
					Cursor c = cm.GetCamera(cameraId);
					MatrixCursor m = new MatrixCursor(c.getColumnNames());
					if (c.moveToFirst()) {
						Object[] row = new Object[c.getColumnCount()];
						for (int i = 0; i < row.length; i++)
							row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
						m.addRow(row);
					}
					c.close();
					m.moveToFirst();
					return m;
				} finally {
					dbv.close();
				}
			}
		}

		/** RTSP camera: plays on sv while sv's surface exists. */
		public void AttachSurfaceView(SurfaceView sv, View conten, TextView titolo) {
			DetachImageView();
			this.camSurface = sv;
			this.conten = conten;
			if (titolo != null)
				titolo.setText(tag);
			sv.setVisibility(View.VISIBLE);
			busyCam = usable && url != null;
			callback = new SurfaceHolder.Callback() {
				public void surfaceCreated(SurfaceHolder holder) {
					startRtsp();
				}

				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				}

				public void surfaceDestroyed(SurfaceHolder holder) {
					stopRtsp();
				}
			};
			sv.getHolder().addCallback(callback);
			if (sv.getHolder().getSurface() != null && sv.getHolder().getSurface().isValid())
				startRtsp();
		}

		private void startRtsp() {
			if (!busyCam)
				return;
			new Thread(new Runnable() {
				public void run() {
					synchronized (CamOptions.this) {
						SurfaceView sv = camSurface;
						if (!busyCam || isRTSPrun || sv == null)
							return;
						if (!Tutorial3.startCamId(id, url, user, pass, false))
							return;
						isRTSPrun = true;
						if (sv.getHolder().getSurface() != null && sv.getHolder().getSurface().isValid())
							Tutorial3.SurfaceInitId(id, sv.getHolder().getSurface());
						Tutorial3.PlayId(id);
					}
				}
			}, "camRtsp" + id).start();
		}

		private synchronized void stopRtsp() {
			if (isRTSPrun) {
				Tutorial3.SurfaceFinalizeId(id);
				Tutorial3.stopCamId(id);
				isRTSPrun = false;
			}
		}

		/** Snapshot camera: refreshes iv while conten is visible. */
		public void AttachImageView(final ImageView iv, final View conten, TextView titolo) {
			DetachImageView();
			this.cam = iv;
			this.conten = conten;
			if (titolo != null)
				titolo.setText(tag);
			iv.setVisibility(View.VISIBLE);
			busyCam = usable && url != null;
			if (!busyCam)
				return;
			final int g = ++gen;
			new Thread(new Runnable() {
				public void run() {
					while (busyCam && gen == g) {
						Bitmap b = conten.getVisibility() == View.VISIBLE ? snapshot() : null;
						final Bitmap pic = b;
						if (pic != null)
							iv.post(new Runnable() {
								public void run() {
									if (gen == g)
										iv.setImageBitmap(pic);
								}
							});
						try {
							Thread.sleep(pic != null ? 500 : 1000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, "camSnap" + id).start();
		}

		private Bitmap snapshot() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				if (!user.isEmpty())
					conn.setRequestProperty("Authorization", "Basic "
							+ Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
				if (conn.getResponseCode() != 200)
					return null;
				byte[] jpeg = readAll(conn.getInputStream());
				return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			} catch (Exception e) {
				return null;
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}

		/** Stops the camera (snapshot loop or native pipeline, the latter before returning) and drops the views. */
		public void DetachImageView() {
			busyCam = false;
			gen++;
			stopRtsp();
			if (camSurface != null && callback != null)
				camSurface.getHolder().removeCallback(callback);
			callback = null;
			camSurface = null;
			cam = null;
			conten = null;
		}
	}
}
