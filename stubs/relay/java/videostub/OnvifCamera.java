/*
 * Stand-in for an ONVIF IP camera of camera mode 4 (test side only; the device can't be had).
 * Plain HTTP on 127.0.0.1: SOAP 1.2 at /onvif/device_service (GetCapabilities), /onvif/media_service
 * (GetProfiles, GetStreamUri, GetSnapshotUri) and /onvif/ptz_service (ContinuousMove, Stop,
 * GotoHomePosition), each checked against its WS-Security UsernameToken (password digest); a wrong
 * or missing token gets a SOAP fault (HTTP 400). GET /snapshot.jpg answers a JPEG picture (HTTP
 * basic authentication). The PTZ commands move its pan/tilt/zoom position and are recorded.
 *
 *   OnvifCamera c = OnvifCamera.start(0, "admin", "Onvif123");   // c.port(), c.moves
 *   c.stop();
 */
package videostub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Imitates an ONVIF camera on loopback HTTP. handle checks a UsernameToken password digest, then
 * picks a fixed SOAP reply by searching the request text for an operation name. PTZ commands
 * update velocity and are logged in moves, and a generated 64x48 JPEG is served under basic
 * authentication.
 */
public class OnvifCamera {
    static final String PROFILE = "Profile_1";
    private final String user, password;
    private final HttpServer http;
    /** "move x y z", "stop", "home": each PTZ command in order. */
    public final List<String> moves = Collections.synchronizedList(new ArrayList<>());
    /** Pan, tilt, zoom velocities now applied. */
    public volatile String velocity = "0 0 0";
    private final byte[] jpeg;

    private OnvifCamera(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 120, 200));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        jpeg = b.toByteArray();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 20);
        http.createContext("/", this::handle);
        http.start();
    }

    public static OnvifCamera start(int port, String user, String password) throws IOException {
        return new OnvifCamera(port, user, password);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] a) throws IOException {
        OnvifCamera c = start(8080, "admin", "Onvif123");
        System.out.println("ONVIF camera: http://127.0.0.1:" + c.port() + "/onvif/device_service, admin / Onvif123");
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (x.getRequestMethod().equals("GET") && path.equals("/snapshot.jpg")) {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String want = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (want.equals(auth))
                send(x, 200, "image/jpeg", jpeg);
            else
                send(x, 401, "text/plain", new byte[0]);
            return;
        }
        String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!authorised(req)) {
            send(x, 400, "application/soap+xml", env("<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
                    + "<s:Reason><s:Text>Sender not Authorized</s:Text></s:Reason></s:Fault>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String host = "127.0.0.1:" + port();
        String body = null;
        // GetCapabilities ignores any requested Category and answers only Media and PTZ addresses,
        // where an ONVIF device also reports its Device and other services.
        if (path.equals("/onvif/device_service") && req.contains("GetCapabilities"))
            body = "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>http://" + host + "/onvif/media_service</tt:XAddr></tt:Media>"
                    + "<tt:PTZ><tt:XAddr>http://" + host + "/onvif/ptz_service</tt:XAddr></tt:PTZ></tds:Capabilities></tds:GetCapabilitiesResponse>";
        else if (path.equals("/onvif/media_service") && req.contains("GetProfiles"))
            body = "<trt:GetProfilesResponse><trt:Profiles token=\"" + PROFILE + "\" fixed=\"true\"><tt:Name>main</tt:Name></trt:Profiles></trt:GetProfilesResponse>";
        else if (path.equals("/onvif/media_service") && req.contains("GetStreamUri") && req.contains(PROFILE))
            body = "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://127.0.0.1:8554/" + port() + "/" + PROFILE + "</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse>";
        else if (path.equals("/onvif/media_service") && req.contains("GetSnapshotUri") && req.contains(PROFILE))
            body = "<trt:GetSnapshotUriResponse><trt:MediaUri><tt:Uri>http://" + host + "/snapshot.jpg</tt:Uri></trt:MediaUri></trt:GetSnapshotUriResponse>";
        else if (path.equals("/onvif/ptz_service") && req.contains(PROFILE)) {
            Matcher pt = Pattern.compile("PanTilt x=\"([^\"]*)\" y=\"([^\"]*)\"").matcher(req);
            Matcher z = Pattern.compile("Zoom x=\"([^\"]*)\"").matcher(req);
            // Both the PanTilt and the Zoom velocity must be present here, while ONVIF makes each
            // optional, so a pan-only ContinuousMove ends in an Action not supported fault.
            if (req.contains("ContinuousMove") && pt.find() && z.find()) {
                velocity = pt.group(1) + " " + pt.group(2) + " " + z.group(1);
                moves.add("move " + velocity);
                body = "<tptz:ContinuousMoveResponse/>";
            } else if (req.contains("<tptz:Stop")) {
                velocity = "0 0 0";
                moves.add("stop");
                body = "<tptz:StopResponse/>";
            } else if (req.contains("GotoHomePosition")) {
                moves.add("home");
                body = "<tptz:GotoHomePositionResponse/>";
            }
        }
        if (body == null)
            send(x, 400, "application/soap+xml", env("<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
                    + "<s:Reason><s:Text>Action not supported</s:Text></s:Reason></s:Fault>").getBytes(StandardCharsets.UTF_8));
        else
            send(x, 200, "application/soap+xml", env(body).getBytes(StandardCharsets.UTF_8));
    }

    /** UsernameToken with this user and Base64(SHA-1(nonce + created + password)). */
    private boolean authorised(String req) {
        String u = el(req, "Username"), d = el(req, "Password"), n = el(req, "Nonce"), c = el(req, "Created");
        if (u == null || d == null || n == null || c == null || !u.equals(user))
            return false;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(n));
            sha1.update(c.getBytes(StandardCharsets.UTF_8));
            sha1.update(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(d);
        } catch (Exception e) {
            return false;
        }
    }

    private static String el(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "\\b[^>]*>(.*?)</(?:[\\w.-]+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String env(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
                + " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        x.close();
    }
}
