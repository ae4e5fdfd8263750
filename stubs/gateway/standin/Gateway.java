// Stand-in SecID gateway (not the real server): a small HTTPS server on 127.0.0.1 that answers the
// protocol of com.garvira.sportal.secid.SPSecID and the URLs the app fetches itself. Codes a real
// gateway would send by SMS / e-mail are printed on System.out instead. Its push channel (the other
// end of the stand-in libmqtt.so, stubs/mqtt/mqtt.c) is a plain TCP line protocol on the HTTPS port
// + 1: a device sends "SUB DEVID" and gets one JSON line {"username","sid"} for every new push
// request to an account bound to that device.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start(int)} (keystore: system property gateway.keystore, default
 * target/gateway.p12, password changeit; users: gateway.users, default stubs/gateway/users.json).
 */
public final class Gateway {
    private HttpsServer server;
    private ServerSocket pushSocket;
    /** Push channel subscribers: socket to device id. */
    private final Map<Socket, String> subscribers = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final SecIdState state;

    private Gateway(int port, SecIdState st) throws Exception {
        state = st != null ? st : new SecIdState(System.getProperty("gateway.users", "stubs/gateway/users.json"));
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gateway.keystore", "target/gateway.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        while (server == null) {
            pushSocket = new ServerSocket(port == 0 ? 0 : port + 1, 50, lo);
            try {
                server = HttpsServer.create(new InetSocketAddress(lo, pushSocket.getLocalPort() - 1), 0);
            } catch (BindException e) {
                pushSocket.close();
                if (port != 0) throw e;
            }
        }
        state.pushListeners.add(this::publish);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts a gateway on 127.0.0.1:port (0 = any free port). */
    public static Gateway start(int port) throws Exception {
        Gateway g = new Gateway(port, null);
        g.server.start();
        g.pool.execute(g::acceptPush);
        return g;
    }

    /** After stop(): the same gateway (users, sessions, devices) back online on the same port. */
    public Gateway restart(int port) throws Exception {
        Gateway g = new Gateway(port, state);
        g.server.start();
        g.pool.execute(g::acceptPush);
        return g;
    }

    public void stop() {
        server.stop(0);
        try {
            pushSocket.close();
            for (Socket s : subscribers.keySet()) s.close();
        } catch (Exception ignored) {
            // closing anyway
        }
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // ------------------------------------------------------------ operator / test API

    /** Raises a push login request for username; returns its sid (null for an unknown user). */
    public String raisePush(String username, String appname, String hint) {
        return state.addPush(username, appname, hint);
    }

    /** Raises a pending web-login QR code for QR app appid (see users.json qr_apps); returns the QR text. */
    public String raiseQr(String appid) {
        return state.addQr(appid);
    }

    /** State of a push or QR request, e.g. "pending", "allowed alice", "approved alice bob", "expired". */
    public String result(String sid) {
        return state.result(sid);
    }

    /** Last SMS / e-mail / Lanxin code sent for username ("" if none). */
    public String lastCode(String username) {
        return state.lastCode(username);
    }

    /** Publishes client version versionCode in secid-version.xml (isUpdate 1 = forced, 2 = optional). */
    public void publishVersion(int versionCode, int isUpdate, String note) {
        state.version = new String[]{String.valueOf(versionCode), String.valueOf(isUpdate), note};
    }

    public boolean verifyOtp(String username, String code) {
        return state.verifyOtp(username, code);
    }

    /** Sets the portal apps username is granted, as an administrator would. */
    public void grantApps(String username, String... appids) {
        state.grantApps(username, appids);
    }

    /** Turns server backups of username's saved accounts on or off. */
    public void allowBackup(String username, boolean on) {
        state.allowBackup(username, on);
    }

    /** Redeems a portal auth code: "username appid", or null. */
    public String redeemAuthCode(String code) {
        return state.redeemAuthCode(code);
    }

    /** Logs username in from another phone devId (model), as that phone's login request would. */
    public void loginDevice(String username, String password, String devId, String model) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("password", password);
        b.addProperty("dev_id", devId);
        b.addProperty("dev_model", model);
        b.addProperty("dev_os", "Android");
        b.addProperty("dev_os_version", "14");
        state.login(b);
    }

    /** Listener of new push requests (hook for a push channel). */
    public interface PushListener {
        void onPush(String username, String sid);
    }

    /** Number of devices connected to the push channel. */
    public int pushSubscribers() {
        return subscribers.size();
    }

    /** Hook for a push channel: called for every new push request. */
    public void addPushListener(PushListener l) {
        state.pushListeners.add(l);
    }

    static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ------------------------------------------------------------ push channel

    private void acceptPush() {
        try {
            while (true) {
                Socket s = pushSocket.accept();
                pool.execute(() -> subscribe(s));
            }
        } catch (Exception e) {
            // socket closed by stop()
        }
    }

    private void subscribe(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (line != null && line.startsWith("SUB ")) {
                subscribers.put(s, line.substring(4).trim());
                say("[push channel] device " + line.substring(4).trim() + " subscribed");
                while (in.readLine() != null) {
                    // the device only listens
                }
            }
        } catch (Exception e) {
            // connection gone
        } finally {
            subscribers.remove(s);
            try {
                s.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
    }

    private void publish(String username, String sid) {
        JsonObject m = new JsonObject();
        m.addProperty("username", username);
        m.addProperty("sid", sid);
        byte[] line = (m + "\n").getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<Socket, String> e : subscribers.entrySet()) {
            if (!state.hasDevice(username, e.getValue())) continue;
            try {
                synchronized (e.getKey()) {
                    e.getKey().getOutputStream().write(line);
                }
            } catch (Exception ex) {
                subscribers.remove(e.getKey());
            }
        }
    }

    // ------------------------------------------------------------ HTTP

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            if (path.startsWith("/admin/") && !path.startsWith("/admin/images/pic/")) {
                if (!x.getRemoteAddress().getAddress().isLoopbackAddress()) {
                    send(x, 403, "text/plain", new byte[0]);
                } else {
                    admin(x, path, body(x));
                }
                return;
            }
            if (method.equals("GET")) {
                get(x, path);
                return;
            }
            JsonObject b = body(x);
            Object r;
            switch (path) {
                case "/v1.0/secid/login": r = state.login(b); break;
                case "/v1.0/secid/refresh": r = state.refresh(b); break;
                case "/v1.0/secid/logout": r = state.logout(b); break;
                case "/v1.0/secid/password": r = state.password(b); break;
                case "/v1.0/secid/qrcode": r = state.qrcode(b); break;
                case "/v1.0/secid/authapp": r = state.authApp(b); break;
                case "/v1.0/secid/authcode": r = state.authCode(b); break;
                case "/v1.0/secid/push": r = state.push(b); break;
                case "/v1.0/secid/unbind": r = state.unbind(b); break;
                case "/v1.0/secid/backup/put": r = state.backupPut(b); break;
                case "/v1.0/secid/backup/get": r = state.backupGet(b); break;
                case "/v1.1/util/get_config_ID": r = state.configId(); break;
                case "/v1.0/utils/reset_password_methods": r = state.resetMethods(b); break;
                default: r = null;
            }
            if (r == null) {
                send(x, 404, "text/plain", new byte[0]);
            } else {
                send(x, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(x, 500, "text/plain", new byte[0]);
            } catch (Exception ignored) {
                // connection gone
            }
        } finally {
            x.close();
        }
    }

    private void get(HttpExchange x, String path) throws Exception {
        String[] v = state.version;
        if (path.equals("/download/mobile/software/secid-version.xml") && v != null) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><versionCode>" + v[0] + "</versionCode><isUpdate>"
                    + v[1] + "</isUpdate><updateMessage>" + Base64.getEncoder().encodeToString(v[2].getBytes(StandardCharsets.UTF_8))
                    + "</updateMessage><downloadURL></downloadURL><package_name_gateway>com.garvira.secid</package_name_gateway></update>";
            send(x, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/download/mobile/software/SecID.apk") && v != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bo)) {
                z.putNextEntry(new ZipEntry("stand-in.txt"));
                z.write(("SecID version " + v[0] + " (stand-in package)\n").getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            send(x, 200, "application/vnd.android.package-archive", bo.toByteArray());
        } else if (path.startsWith("/admin/images/pic/") && path.length() > 18) {
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((path.hashCode() & 0xFF) / 255f, 0.6f, 0.85f);
            for (int i = 0; i < 48 * 48; i++) img.setRGB(i % 48, i / 48, rgb);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            send(x, 200, "image/png", bo.toByteArray());
        } else {
            send(x, 404, "text/plain", new byte[0]);
        }
    }

    /** POST /admin/push {username, appname?, hint?}, /admin/qr {appid}, /admin/version {versionCode, isUpdate, note}, GET /admin/result?sid=, /admin/code?username= */
    private void admin(HttpExchange x, String path, JsonObject b) throws Exception {
        String q = x.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) b.addProperty(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
        }
        JsonObject r = new JsonObject();
        switch (path) {
            case "/admin/push": r.addProperty("sid", raisePush(SecIdState.str(b, "username"), opt(b, "appname"), opt(b, "hint"))); break;
            case "/admin/qr": r.addProperty("qr", raiseQr(SecIdState.str(b, "appid"))); break;
            case "/admin/version":
                publishVersion(SecIdState.num(b, "versionCode"), SecIdState.num(b, "isUpdate"), SecIdState.str(b, "note"));
                r.addProperty("ok", true);
                break;
            case "/admin/result": r.addProperty("result", result(SecIdState.str(b, "sid"))); break;
            case "/admin/code": r.addProperty("code", lastCode(SecIdState.str(b, "username"))); break;
            default:
                send(x, 404, "text/plain", new byte[0]);
                return;
        }
        send(x, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String opt(JsonObject b, String k) {
        String s = SecIdState.str(b, k);
        return s.isEmpty() ? null : s;
    }

    private static JsonObject body(HttpExchange x) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        InputStream in = x.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        String s = bo.toString("UTF-8").trim();
        JsonElement e = s.isEmpty() ? null : new JsonParser().parse(s);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static void send(HttpExchange x, int code, String type, byte[] data) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = x.getResponseBody()) {
                os.write(data);
            }
        }
    }

    // ------------------------------------------------------------ console

    /** java standin.Gateway PORT; then commands on stdin (type "help"). */
    public static void main(String[] args) throws Exception {
        Gateway g = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        say("stand-in SecID gateway on https://127.0.0.1:" + g.port() + ", push channel on tcp 127.0.0.1:" + (g.port() + 1));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] a = line.trim().split("\\s+", 4);
            switch (a[0]) {
                case "push":
                    if (a.length < 2) break;
                    say("sid " + g.raisePush(a[1], a.length > 2 ? a[2] : null, a.length > 3 ? a[3] : null));
                    continue;
                case "qr":
                    if (a.length < 2) break;
                    say("qr " + g.raiseQr(a[1]));
                    continue;
                case "version":
                    if (a.length < 3) break;
                    g.publishVersion(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3] : "");
                    say("version " + a[1] + " published");
                    continue;
                case "result":
                    if (a.length < 2) break;
                    say("result " + g.result(a[1]));
                    continue;
                case "code":
                    if (a.length < 2) break;
                    say("code " + g.lastCode(a[1]));
                    continue;
                case "otp":
                    if (a.length < 3) break;
                    say("otp " + (g.verifyOtp(a[1], a[2]) ? "valid" : "invalid"));
                    continue;
                case "users":
                    System.out.print(g.state.describe());
                    continue;
                case "quit":
                case "exit":
                    g.stop();
                    return;
                case "":
                    continue;
                default:
            }
            say("commands: push USER [APPNAME [HINT]] | qr APPID | version CODE ISUPDATE [NOTE] | result SID | code USER"
                    + " | otp USER CODE | users | quit");
        }
        // stdin closed (e.g. started in the background): keep serving
        Thread.currentThread().join();
    }
}
