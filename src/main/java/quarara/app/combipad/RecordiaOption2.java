package quarara.app.combipad;

import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.VideoLiveActivity;
import com.quarara.simplyaandroidcloud.impostazioniDoorActivity;

import org.freedesktop.gstreamer.tutorial_3.Tutorial3;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Recorder and video-door device of camera modes 1 and 2 (CamereService.recordiaOption2, one per
 * plant). Live pictures, doors and clips come from the recorder over HTTPS; the device's own
 * network settings go over a small UDP protocol addressed by MAC.
 *
 * HTTPS, the form viewPtz already uses: POST https://IP:PORT/cams/cams.php?action=ACTION[&NAME=NUMBER...],
 * any certificate and host name accepted. The body is "usr=B64&pwd=B64[&NAME=B64...]": pairs joined
 * by '&', each value the Base64 (standard alphabet) of its UTF-8 text, not URL-encoded. Split each
 * pair at its first '=' and ignore white space inside the Base64 (viewPtz's values end with a line
 * break). Numbers travel in the query string, text in the body. The reply is UTF-8 text, one value
 * per line ('\n', a trailing '\r' and one final '\n' are ignored); a reply that is exactly
 * "accesserror" means the user or password is wrong. Actions and replies:
 *   list                          one line per camera: name;ptz;presets  (ptz 1 = PTZ camera,
 *                                 presets = preset names joined by '@', may be empty)
 *   live&id=N                     one line: the stream URL of camera N (1-based), e.g. rtsp://...
 *   doors&mask=M                  4 lines, door 1..4: name\u0002unlock (unlock 1 = it has an
 *                                 unlock command; empty name = no door). M = enabled-door bit mask.
 *   doorlive&id=N                 one line: the stream URL of door N (1-based)
 *   doorunlock&id=N               ok
 *   vall                          one line per alarm clip:
 *                                 start%end%eventTime%type-description%camera%path%id
 *                                 (times dd/MM/yy HH:mm:ss, type 1..5, path relative, no leading '/')
 *   rec&id=N&from=S&to=S          one line per recording of camera N between the epoch seconds,
 *                                 fields as in vall (the id field may be left out)
 *   vmess&mask=M                  one line per door message:
 *                                 start%end%eventTime%type-description%Citofono: door%/path
 *                                 (path WITH its leading '/')
 *   gettime                       fuse            (time zone index)
 *                                 flags           (bit 0 internet time on, bit 1 daylight saving)
 *   settime&en=0|1&fuse=N&solar=0|1                                      ok
 *   getemail                      ok, secure code (0, 4, 8 or 12), server, port, user, password, sender
 *   setemail&secure=N   body server, port, user, password, sender         ok
 *   getemailbit                   10 lines: flag\u0002ALLBIT\u0002RIPBIT\u00024294967295\u0002address
 *   setemailbit         body data = those 10 lines joined by '\n'        ok
 *   getddns                       ok, user, password, host, type
 *   setddns&type=N      body user, password, host                        ok
 *   getcamip                      one line per camera slot (8 in mode 1, 16 in mode 2), fields
 *                                 joined by \u0002: 96|0, slot, ip, http, rtsp, http, name, ptz,
 *                                 rec, prerec, user, password, R_CHAR1, 255,255,255,255, rec s,
 *                                 prerec s, zone mask (42 comma-separated bytes)[, R_CHAR2 (mode 2)]
 *   setcamip            body data = those lines joined by '\n'           ok
 *   restart&fast=0|1                                                     ok
 *   reset                                                                ok
 *   move&id=N&dir=D, preset&id=N&param=goto&param2=P, preset&id=N&param=goto1   (sent by viewPtz)
 * Set* results: "accesserror" 3, "ok" 2, any other reply 1, no connection or HTTP error 0.
 *
 * UDP (device network settings, addressed by MAC): one datagram of UTF-8 lines joined by '\n' to
 * port DISCOVERY_PORT of getIpLoc(), or of the string recorder_search_host when no local address is set; the device
 * answers with one datagram of lines from the address it was asked on, within 3 s. A device whose
 * MAC does not match stays silent.
 *   HELLO                                   mac, name, ip, https port, local ip
 *   GETIP, mac, user, password              ok, ip, netmask, gateway, dns1, dns2, http, https, mac,
 *                                           rtsp, name, ipc, portc, language, portapp, porttcp
 *                                           (or the single line accesserror)
 *   SETIP, mac, user, password, ip, netmask, gateway, dns1, dns2, http, https, rtsp, name, ipc,
 *          portc, language, portapp, porttcp                           3, 2 or 1 (codes as above)
 *   SETSEC, mac, user, password, new user, new password                3, 2 or 1
 */
public class RecordiaOption2 {
	private static final String LOG_TAG = "CamereService";
	static final int DISCOVERY_PORT = 25010;
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 20000;

	/** -2 user/password rejected, -1 no answer (yet), else the number of cameras. */
	public volatile int statoRecordia = -1;
	/** Cameras per page (1, 2 or 4) and the previous choice. */
	public int quad = 4, lastquad = 4;
	/** 1-based camera the page is built around, and the previous one. */
	public int camS = 1, lastcamS = 1;
	/** Camera mode of the plant: 1 = 8 cameras, 2 = 16 cameras. */
	public int modalita;
	public volatile boolean inRunThDoor = false;
	public String ipRecordia = "", portRecordia = "", us = "";
	String pw = "";
	/** Camera lines of the "list" action. */
	public List<String> list = new ArrayList<String>();
	/** Door lines "name\u0002unlock"; null until the first door query has finished. */
	public volatile ArrayList<String> listDoor = null;
	/** Preset names of camera N joined by '@' at index N (index 0 unused), as viewPtz reads them. */
	public List<String> listpreset = new ArrayList<String>();

	public LinearLayout contentGlobal, contenvert;
	public RelativeLayout conten1, conten2, conten3, conten4;
	public TextView titolo1, titolo2, titolo3, titolo4;
	public SurfaceView camSurface1;

	private final int idImp;
	private final SurfaceView[] surfaces = new SurfaceView[4];
	/** 1-based camera shown in each of the four cells, 0 = none. */
	private final int[] slotCam = new int[4];
	private final boolean[] started = new boolean[4];
	private boolean doorStarted = false;

	public RecordiaOption2(int idImp) {
		this.idImp = idImp;
	}

	// ------------------------------------------------ loading --------------------------------------

	/** Blocking camera list. Run off the main thread. */
	void load() {
		String[] r = request(ipRecordia, portRecordia, "list", null);
		if (r == null) {
			statoRecordia = -1;
		} else if (r.length == 1 && r[0].equalsIgnoreCase("accesserror")) {
			statoRecordia = -2;
		} else {
			List<String> presets = new ArrayList<String>();
			presets.add("");
			for (String line : r) {
				String[] f = line.split(";", -1);
				presets.add(f.length > 2 ? f[2] : "");
			}
			list = new ArrayList<String>(Arrays.asList(r));
			listpreset = presets;
			quad = lastquad = r.length >= 4 ? 4 : (r.length >= 2 ? 2 : 1);
			statoRecordia = r.length;
		}
	}

	/** Blocking door list with the stored door mask. Run off the main thread. */
	void loadDoors() {
		startTHRecordiaVdoor(impostazioniDoorActivity.getByteInd(idImp, CombiTablet.getAppContext()));
	}

	// ------------------------------------------------ live view ------------------------------------

	private RelativeLayout conten(int i) {
		return i == 0 ? conten1 : i == 1 ? conten2 : i == 2 ? conten3 : conten4;
	}

	private TextView titolo(int i) {
		return i == 0 ? titolo1 : i == 1 ? titolo2 : i == 2 ? titolo3 : titolo4;
	}

	private int cells() {
		return quad >= 4 ? 4 : (quad >= 2 ? 2 : 1);
	}

	/**
	 * Shows the page of 'quad' cameras that holds camera camS (1-based): camS 5 with quad 4 gives
	 * cameras 5..8. Cells and titles are set, a SurfaceView is placed in each cell. Main thread.
	 */
	public void setQuad(int quad, int camS) {
		this.quad = quad < 1 ? 1 : quad;
		this.camS = camS < 1 ? 1 : camS;
		int n = cells();
		int first = ((this.camS - 1) / n) * n + 1;
		for (int i = 0; i < 4; i++) {
			int cam = first + i;
			slotCam[i] = (i < n && cam <= statoRecordia) ? cam : 0;
			RelativeLayout c = conten(i);
			if (c == null)
				continue;
			c.setVisibility(i < n ? View.VISIBLE : View.GONE);
			if (i < n && (surfaces[i] == null || surfaces[i].getParent() != c)) {
				surfaces[i] = newSurface(c, i);
			}
			TextView t = titolo(i);
			if (t != null)
				t.setText(slotCam[i] > 0 ? list.get(slotCam[i] - 1).split(";", -1)[0] : "");
		}
		if (contenvert != null)
			contenvert.setVisibility(n == 4 ? View.VISIBLE : View.GONE);
		camSurface1 = surfaces[0];
	}

	private SurfaceView newSurface(RelativeLayout c, final int i) {
		SurfaceView s = new SurfaceView(c.getContext());
		s.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				synchronized (RecordiaOption2.this) {
					if (started[i])
						Tutorial3.SurfaceInitId(i + 1, holder.getSurface());
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				synchronized (RecordiaOption2.this) {
					if (started[i])
						Tutorial3.SurfaceFinalizeId(i + 1);
				}
			}
		});
		c.addView(s, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		return s;
	}

	/** Sizes the cells to CamereService.contentW x contentH: one cell, two side by side (or stacked in portrait), or 2x2. */
	public void SetDimCams() {
		int w = CamereService.contentW, h = CamereService.contentH;
		if (w <= 0 || h <= 0)
			return;
		int n = cells();
		int cw = w, ch = h;
		if (n == 2) {
			if (w >= h)
				cw = w / 2;
			else
				ch = h / 2;
		} else if (n == 4) {
			cw = w / 2;
			ch = h / 2;
		}
		for (int i = 0; i < n; i++) {
			RelativeLayout c = conten(i);
			if (c == null || c.getLayoutParams() == null)
				continue;
			ViewGroup.LayoutParams lp = c.getLayoutParams();
			lp.width = cw;
			lp.height = ch;
			c.setLayoutParams(lp);
		}
	}

	/**
	 * Starts the streams of the cells set by setQuad (native pipeline id = cell 1..4), on a worker
	 * thread, and shows the PTZ panel for a single PTZ camera. Main thread.
	 */
	public void startcams() {
		final int[] cams = slotCam.clone();
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < 4; i++) {
					if (cams[i] <= 0)
						continue;
					String[] r = request(ipRecordia, portRecordia, "live&id=" + cams[i], null);
					if (r == null || r.length == 0 || r[0].equalsIgnoreCase("accesserror"))
						continue;
					synchronized (RecordiaOption2.this) {
						if (started[i])
							Tutorial3.stopCamId(i + 1);
						started[i] = Tutorial3.startCamId(i + 1, r[0], us, pw, false);
						SurfaceView s = surfaces[i];
						if (started[i] && s != null && s.getHolder().getSurface() != null
								&& s.getHolder().getSurface().isValid())
							Tutorial3.SurfaceInitId(i + 1, s.getHolder().getSurface());
						if (started[i])
							Tutorial3.PlayId(i + 1);
					}
				}
			}
		}, "recordiaCams").start();
		showPtz(cells() == 1 ? slotCam[0] : 0);
	}

	private void showPtz(int cam) {
		VideoLiveActivity v = CombiTablet.getVideoLiveInstance();
		if (v == null || v.ptz == null)
			return;
		String[] f = cam > 0 ? list.get(cam - 1).split(";", -1) : null;
		if (f != null && f.length > 1 && f[1].equals("1")) {
			v.ptz.isrecordia = true;
			v.ptz.curcamrecordia = cam;
			v.ptz.address = ipRecordia + ":" + portRecordia;
			v.ptz.us = us;
			v.ptz.pw = pw;
			v.ptz.setVisibility(View.VISIBLE);
		} else {
			v.ptz.setVisibility(View.GONE);
		}
	}

	/** Stops the camera streams. Any thread; the views stay for the next startcams. */
	public synchronized void stop() {
		for (int i = 0; i < 4; i++) {
			if (started[i]) {
				Tutorial3.stopCamId(i + 1);
				started[i] = false;
			}
		}
	}

	/** A tap (screen coordinates) on a cell of a multi-camera page shows that camera alone. */
	public void setCamClicked(float x, float y) {
		if (cells() == 1)
			return;
		for (int i = 0; i < cells(); i++) {
			final RelativeLayout c = conten(i);
			if (c == null || slotCam[i] <= 0)
				continue;
			int[] loc = new int[2];
			c.getLocationOnScreen(loc);
			if (x >= loc[0] && x < loc[0] + c.getWidth() && y >= loc[1] && y < loc[1] + c.getHeight()) {
				final int cam = slotCam[i];
				new Thread(new Runnable() {
					public void run() {
						stop();
						c.post(new Runnable() {
							public void run() {
								lastquad = quad;
								lastcamS = camS;
								setQuad(1, cam);
								SetDimCams();
								startcams();
							}
						});
					}
				}).start();
				return;
			}
		}
	}

	/** Live picture of door n (1-based) on surface, native pipeline id 1. inRunThDoor is true meanwhile. */
	public void startdoor(final int n, final SurfaceView surface) {
		inRunThDoor = true;
		surface.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				synchronized (RecordiaOption2.this) {
					if (doorStarted)
						Tutorial3.SurfaceInitId(1, holder.getSurface());
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				synchronized (RecordiaOption2.this) {
					if (doorStarted)
						Tutorial3.SurfaceFinalizeId(1);
				}
			}
		});
		new Thread(new Runnable() {
			public void run() {
				try {
					String[] r = request(ipRecordia, portRecordia, "doorlive&id=" + n, null);
					if (r == null || r.length == 0 || r[0].equalsIgnoreCase("accesserror"))
						return;
					synchronized (RecordiaOption2.this) {
						if (doorStarted)
							Tutorial3.stopCamId(1);
						doorStarted = Tutorial3.startCamId(1, r[0], us, pw, false);
						if (doorStarted && surface.getHolder().getSurface() != null
								&& surface.getHolder().getSurface().isValid())
							Tutorial3.SurfaceInitId(1, surface.getHolder().getSurface());
						if (doorStarted)
							Tutorial3.PlayId(1);
					}
				} finally {
					inRunThDoor = false;
				}
			}
		}, "recordiaDoor").start();
	}

	// ------------------------------------------------ local address --------------------------------

	/** The recorder's LAN address typed in the camera settings; target of the UDP requests. */
	public String getIpLoc() {
		return PreferenceManager.getDefaultSharedPreferences(CombiTablet.getAppContext()).getString("ipRecordiaLoc" + idImp, "");
	}

	public void setIpLoc(String ip) {
		PreferenceManager.getDefaultSharedPreferences(CombiTablet.getAppContext()).edit().putString("ipRecordiaLoc" + idImp, ip).commit();
	}

	// ------------------------------------------------ blocking recorder calls ----------------------

	public String[] startTHRecordiaVall() {
		return request(ipRecordia, portRecordia, "vall", null);
	}

	public String[] startTHRecordiaRec(int cam, long from, long to) {
		return request(ipRecordia, portRecordia, "rec&id=" + cam + "&from=" + from + "&to=" + to, null);
	}

	public String[] startTHRecordiaVmess(int mask) {
		return request(ipRecordia, portRecordia, "vmess&mask=" + mask, null);
	}

	/** Sends the enabled-door mask and reloads listDoor (empty when the recorder does not answer). */
	public void startTHRecordiaVdoor(int mask) {
		String[] r = request(ipRecordia, portRecordia, "doors&mask=" + mask, null);
		ArrayList<String> doors = new ArrayList<String>();
		if (r != null && !(r.length == 1 && r[0].equalsIgnoreCase("accesserror")))
			doors.addAll(Arrays.asList(r));
		listDoor = doors;
	}

	public int startTHRecordiaVdoorUnlock(int door) {
		return result(request(ipRecordia, portRecordia, "doorunlock&id=" + door, null));
	}

	public String[] startTHRecordiaGetTime(String ip, String https) {
		return request(ip, https, "gettime", null);
	}

	public int startTHRecordiaSetTime(String ip, String https, boolean enTime, int fuse, boolean enSolar) {
		return result(request(ip, https, "settime&en=" + (enTime ? 1 : 0) + "&fuse=" + fuse + "&solar=" + (enSolar ? 1 : 0), null));
	}

	public String[] startTHRecordiaGetEmail(String ip, String https) {
		return request(ip, https, "getemail", null);
	}

	public int startTHRecordiaSetEmail(String ip, String https, String server, String port, String user, String password,
			String sender, int secure) {
		return result(request(ip, https, "setemail&secure=" + new int[] { 0, 8, 12, 4 }[secure], new String[] { "server", server, "port", port,
				"user", user, "password", password, "sender", sender }));
	}

	public ArrayList<String> startTHRecordiaGetEmailBit(String ip, String https) {
		String[] r = request(ip, https, "getemailbit", null);
		return r == null ? null : new ArrayList<String>(Arrays.asList(r));
	}

	public int startTHRecordiaSetEmailBit(String ip, String https, ArrayList<String> records) {
		return result(request(ip, https, "setemailbit", new String[] { "data", join(records) }));
	}

	public String[] startTHRecordiaGetDDNS(String ip, String https) {
		return request(ip, https, "getddns", null);
	}

	public int startTHRecordiaSetDDNS(String ip, String https, int type, String user, String password, String host) {
		return result(request(ip, https, "setddns&type=" + type, new String[] { "user", user, "password", password, "host", host }));
	}

	public ArrayList<String> startTHRecordiaGetCamIp(String ip, String https) {
		String[] r = request(ip, https, "getcamip", null);
		return r == null ? null : new ArrayList<String>(Arrays.asList(r));
	}

	public int startTHRecordiaSetCamIp(String ip, String https, ArrayList<String> records) {
		return result(request(ip, https, "setcamip", new String[] { "data", join(records) }));
	}

	public int startTHRecordiaRestart(String ip, String https, boolean fast) {
		return result(request(ip, https, "restart&fast=" + (fast ? 1 : 0), null));
	}

	public int startTHRecordiaReset(String ip, String https) {
		return result(request(ip, https, "reset", null));
	}

	// ------------------------------------------------ UDP device settings --------------------------

	/** [mac, name, ip, https port, local ip], or null when nothing answers. */
	public String[] findDevice() {
		return udp("HELLO");
	}

	public String[] getIp(String mac, String user, String password) {
		return udp("GETIP", mac, user, password);
	}

	public int setIp(String mac, String user, String password, String ip, String netmask, String gateway, String dns1,
			String dns2, String http, String https, String rtsp, String nome, String ipc, String portc, int lingua,
			String portapp, String porttcp) {
		return code(udp("SETIP", mac, user, password, ip, netmask, gateway, dns1, dns2, http, https, rtsp, nome, ipc, portc,
				String.valueOf(lingua), portapp, porttcp));
	}

	/** On success the new user and password are also used for this recorder's next requests. */
	public int setSec(String mac, String user, String password, String newUser, String newPassword) {
		int r = code(udp("SETSEC", mac, user, password, newUser, newPassword));
		if (r == 2) {
			us = newUser;
			pw = newPassword;
		}
		return r;
	}

	private String[] udp(String... fields) {
		String host = getIpLoc();
		if (host == null || host.isEmpty())
			host = CombiTablet.getAppContext().getString(R.string.recorder_search_host);
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
			s.setSoTimeout(3000);
			byte[] out = join(Arrays.asList(fields)).getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(out, out.length, InetAddress.getByName(host), DISCOVERY_PORT));
			byte[] buf = new byte[65535];
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			s.receive(in);
			return lines(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			Log.e(LOG_TAG, "udp " + fields[0] + ": " + e);
			return null;
		} finally {
			if (s != null)
				s.close();
		}
	}

	private static int code(String[] r) {
		if (r == null || r.length == 0)
			return 0;
		try {
			return Integer.parseInt(r[0].trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	// ------------------------------------------------ HTTPS helpers (also used by RecordiaOption) --

	/** ip / port empty or null (the settings screens' copy not read from the device yet): the plant's recorder address. */
	private String[] request(String ip, String port, String query, String[] extra) {
		if (ip == null || ip.isEmpty())
			ip = ipRecordia;
		if (port == null || port.isEmpty())
			port = portRecordia;
		byte[] b = post(ip, port, query, us, pw, extra);
		return b == null ? null : lines(new String(b, StandardCharsets.UTF_8));
	}

	/** "accesserror" 3, "ok" 2, other 1, no answer 0. */
	static int result(String[] r) {
		if (r == null)
			return 0;
		if (r.length > 0 && r[0].equalsIgnoreCase("accesserror"))
			return 3;
		if (r.length > 0 && r[0].equalsIgnoreCase("ok"))
			return 2;
		return 1;
	}

	static String join(List<String> l) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.size(); i++) {
			if (i > 0)
				sb.append('\n');
			sb.append(l.get(i) == null ? "" : l.get(i));
		}
		return sb.toString();
	}

	/** Reply text to lines: one final '\n' and each trailing '\r' dropped, empty text = no lines. */
	static String[] lines(String text) {
		if (text.endsWith("\n"))
			text = text.substring(0, text.length() - 1);
		if (text.endsWith("\r"))
			text = text.substring(0, text.length() - 1);
		if (text.isEmpty())
			return new String[0];
		String[] l = text.split("\n", -1);
		for (int i = 0; i < l.length; i++)
			if (l[i].endsWith("\r"))
				l[i] = l[i].substring(0, l[i].length() - 1);
		return l;
	}

	private static String b64(String s) {
		return Base64.encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * POST https://ip:port/cams/cams.php?action=query with usr, pwd and the extra name/value pairs
	 * (Base64). Returns the reply body, or null on no connection or a non-200 answer.
	 */
	static byte[] post(String ip, String port, String query, String user, String password, String[] extra) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL("https://" + ip + ":" + port + "/cams/cams.php?action=" + query);
			conn = (HttpURLConnection) url.openConnection();
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(trustAll().getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			StringBuilder body = new StringBuilder("usr=" + b64(user) + "&pwd=" + b64(password));
			if (extra != null)
				for (int i = 0; i + 1 < extra.length; i += 2)
					body.append('&').append(extra[i]).append('=').append(b64(extra[i + 1]));
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			os.close();
			if (conn.getResponseCode() != 200)
				return null;
			return CamereService.readAll(conn.getInputStream());
		} catch (Exception e) {
			Log.e(LOG_TAG, "cams.php " + query + ": " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static SSLContext trustAll() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, new SecureRandom());
		return ctx;
	}
}
