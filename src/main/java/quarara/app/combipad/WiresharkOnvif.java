package quarara.app.combipad;

import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small ONVIF client (SOAP 1.2 over HTTP, WS-Security UsernameToken with password digest when a
 * user is given). The camera is addressed as "host:port" of its HTTP (ONVIF) service: GetCapabilities
 * goes to /onvif/device_service, and the Media and PTZ service paths it returns are used on that
 * same host:port (the host inside the camera's XAddr is ignored, as it may be a LAN address).
 * Calls block; run them off the main thread.
 */
public class WiresharkOnvif {
	private static final String LOG_TAG = "WiresharkOnvif";
	private static final String NS = "xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
			+ " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
			+ " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\""
			+ " xmlns:tt=\"http://www.onvif.org/ver10/schema\"";

	/** RTSP stream URI of the first media profile, as the camera gives it, or null. */
	public static String getUri(String hostPort, String user, String pw) {
		String media = service(hostPort, user, pw, "Media");
		String token = firstProfile(media, user, pw);
		if (token == null)
			return null;
		String r = soap(media, user, pw, "<trt:GetStreamUri><trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream>"
				+ "<tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup>"
				+ "<trt:ProfileToken>" + esc(token) + "</trt:ProfileToken></trt:GetStreamUri>");
		return r == null ? null : element(r, "Uri");
	}

	/** HTTP snapshot URI of the first media profile, as the camera gives it, or null. */
	public static String getUriSnap(String hostPort, String user, String pw) {
		String media = service(hostPort, user, pw, "Media");
		String token = firstProfile(media, user, pw);
		if (token == null)
			return null;
		String r = soap(media, user, pw, "<trt:GetSnapshotUri><trt:ProfileToken>" + esc(token)
				+ "</trt:ProfileToken></trt:GetSnapshotUri>");
		return r == null ? null : element(r, "Uri");
	}

	/**
	 * ContinuousMove at pan x, tilt y, zoom (-1..1); all zero sends Stop instead. profile is the
	 * token from the previous call, "" to look it up. Returns the token used ("" when none found).
	 */
	public static String ptzMove(String address, String user, String pw, String x, String y, String zoom, String profile) {
		String token = profile(address, user, pw, profile);
		if (token.isEmpty())
			return token;
		String ptz = service(address, user, pw, "PTZ");
		if (zero(x) && zero(y) && zero(zoom))
			soap(ptz, user, pw, "<tptz:Stop><tptz:ProfileToken>" + esc(token) + "</tptz:ProfileToken>"
					+ "<tptz:PanTilt>true</tptz:PanTilt><tptz:Zoom>true</tptz:Zoom></tptz:Stop>");
		else
			soap(ptz, user, pw, "<tptz:ContinuousMove><tptz:ProfileToken>" + esc(token) + "</tptz:ProfileToken>"
					+ "<tptz:Velocity><tt:PanTilt x=\"" + esc(x) + "\" y=\"" + esc(y) + "\"/><tt:Zoom x=\"" + esc(zoom) + "\"/>"
					+ "</tptz:Velocity></tptz:ContinuousMove>");
		return token;
	}

	/** GotoHomePosition; profile as in ptzMove. Returns the token used. */
	public static String ptzHome(String address, String user, String pw, String profile) {
		String token = profile(address, user, pw, profile);
		if (!token.isEmpty())
			soap(service(address, user, pw, "PTZ"), user, pw, "<tptz:GotoHomePosition><tptz:ProfileToken>" + esc(token)
					+ "</tptz:ProfileToken></tptz:GotoHomePosition>");
		return token;
	}

	private static String profile(String address, String user, String pw, String profile) {
		if (profile != null && !profile.isEmpty())
			return profile;
		String token = firstProfile(service(address, user, pw, "Media"), user, pw);
		return token == null ? "" : token;
	}

	private static boolean zero(String v) {
		try {
			return Float.parseFloat(v) == 0f;
		} catch (Exception e) {
			return true;
		}
	}

	/** URL of the Media or PTZ service from GetCapabilities, on hostPort; the device service URL when not found. */
	private static String service(String hostPort, String user, String pw, String category) {
		String device = "http://" + hostPort + "/onvif/device_service";
		String r = soap(device, user, pw, "<tds:GetCapabilities><tds:Category>All</tds:Category></tds:GetCapabilities>");
		String part = r == null ? null : element(r, category);
		String xaddr = part == null ? null : element(part, "XAddr");
		if (xaddr == null)
			return device;
		try {
			String file = new URL(xaddr.trim()).getFile();
			return "http://" + hostPort + (file.isEmpty() ? "/" : file);
		} catch (Exception e) {
			return device;
		}
	}

	private static String firstProfile(String media, String user, String pw) {
		String r = soap(media, user, pw, "<trt:GetProfiles/>");
		if (r == null)
			return null;
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Profiles\\b[^>]*?\\btoken=\"([^\"]*)\"").matcher(r);
		return m.find() ? m.group(1) : null;
	}

	/** Text inside the first element with this local name (any prefix), or null. */
	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "\\b[^>]*>(.*?)</(?:[\\w.-]+:)?" + name + ">", Pattern.DOTALL)
				.matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** WS-Security header: PasswordDigest = Base64(SHA-1(nonce + created + password)). */
	private static String security(String user, String pw) throws Exception {
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String created = f.format(new Date());
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(nonce);
		sha1.update(created.getBytes(StandardCharsets.UTF_8));
		sha1.update((pw == null ? "" : pw).getBytes(StandardCharsets.UTF_8));
		String digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
		return "<s:Header><Security s:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<UsernameToken><Username>" + esc(user) + "</Username>"
				+ "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">"
				+ digest + "</Password>"
				+ "<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
				+ Base64.encodeToString(nonce, Base64.NO_WRAP) + "</Nonce>"
				+ "<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
				+ created + "</Created></UsernameToken></Security></s:Header>";
	}

	/** POSTs one SOAP request; the response text, or null on no connection or a non-200 answer (SOAP fault). */
	private static String soap(String url, String user, String pw, String body) {
		HttpURLConnection conn = null;
		try {
			String env = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope " + NS + ">"
					+ (user != null && !user.isEmpty() ? security(user, pw) : "") + "<s:Body>" + body + "</s:Body></s:Envelope>";
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(env.getBytes(StandardCharsets.UTF_8));
			os.close();
			if (conn.getResponseCode() != 200)
				return null;
			return new String(CamereService.readAll(conn.getInputStream()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e(LOG_TAG, url + ": " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
