// Stand-in for VK's API server (api.vk.com, oauth.vk.com), used only for runs and tests of the app.
// The HTTPS front door: /method/*, the OAuth sign-in redirect, uploads, generated images and stored files.
package vkapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

final class Front {
    static final int MAX_BODY = 64 * 1024 * 1024;
    private static final Pattern IMG = Pattern.compile("/img/([A-Za-z0-9_.-]+?)(?:_(\\d+)x(\\d+))?\\.(png|jpg|gif)");

    private final State state;
    private final Methods methods;
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private HttpsServer server;
    private ExecutorService pool;

    Front(State state, Methods methods) {
        this.state = state;
        this.methods = methods;
    }

    void start(Path keystore, String password, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(Main.ADDRESS, port), 128);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newFixedThreadPool(16);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/method/")) api(ex, path.substring(8));
            else if (path.equals("/authorize")) authorize(ex);
            else if (path.equals("/blank.html")) send(ex, 200, "text/html; charset=utf-8", "<html><body></body></html>".getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/upload/")) upload(ex, path);
            else if (path.startsWith("/img/")) image(ex, path);
            else if (path.startsWith("/upl/")) blob(ex, path.substring(5));
            else if (path.startsWith("/doc/")) doc(ex, path.substring(5));
            else if (path.equals("/video_ext.php")) send(ex, 200, "text/html; charset=utf-8", "<html><body>video</body></html>".getBytes(StandardCharsets.UTF_8));
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = in.readNBytes(MAX_BODY + 1);
            if (b.length > MAX_BODY) throw new IOException("body too large");
            return b;
        }
    }

    static Map<String, String> form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return into;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return into;
    }

    private void api(HttpExchange ex, String method) throws IOException {
        Map<String, String> params = form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
        if (ex.getRequestMethod().equals("POST")) form(new String(body(ex), StandardCharsets.UTF_8).trim(), params);
        JSONObject answer = methods.dispatch(method, params);
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sign-in stand-in: redirects to redirect_uri#access_token=<new token>&expires_in=0&user_id=<seeded user, or the "login" one>. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
        String redirect = q.getOrDefault("redirect_uri", "https://oauth.vk.com/blank.html");
        if (!q.containsKey("client_id")) {
            String err = "#error=invalid_request&error_description=client_id+is+missing";
            ex.getResponseHeaders().set("Location", redirect + err);
            send(ex, 302, "text/plain", new byte[0]);
            return;
        }
        // The page's sign-in form: "login" (a seeded user's id) signs that user in, else the seeded signed-in user.
        long user = q.containsKey("login") && q.get("login").matches("\\d{1,18}") && state.users.containsKey(Long.parseLong(q.get("login")))
                ? Long.parseLong(q.get("login")) : state.me;
        String token = methods.randomHex(32) + methods.randomHex(11).substring(0, 21);
        state.tokens.put(token, user);
        ex.getResponseHeaders().set("Location", redirect + "#access_token=" + token + "&expires_in=0&user_id=" + user);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private void upload(HttpExchange ex, String path) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        String key = path.substring(path.lastIndexOf('/') + 1);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        byte[] data = body(ex);
        String fileName = null;
        byte[] file = null;
        if (m != null && m.find()) {
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(data, delim, 0);
            while (pos >= 0) {
                int headStart = pos + delim.length;
                if (headStart + 2 <= data.length && data[headStart] == '-' && data[headStart + 1] == '-') break;
                int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                if (headEnd < 0) break;
                String head = new String(data, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                int next = indexOf(data, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
                int partEnd = next < 0 ? data.length : next;
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find() && (name.group(1).equals("photo") || name.group(1).equals("file") || name.group(1).startsWith("file"))) {
                    file = java.util.Arrays.copyOfRange(data, headEnd + 4, partEnd);
                    fileName = fn.find() ? fn.group(1) : null;
                    break;
                }
                pos = next < 0 ? -1 : next + 2;
            }
        }
        JSONObject answer = methods.receiveUpload(key, fileName, file);
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A plain solid-colour picture; the colour comes from the name, the size from its "_WxH" suffix. */
    static byte[] picture(String key, int w, int h, String format) throws IOException {
        int rgb = key.hashCode() * 0x9E3779B1;
        Color c = new Color((rgb >>> 16) & 0xff | 0x20, (rgb >>> 8) & 0xff | 0x20, rgb & 0xff | 0x20);
        BufferedImage img = new BufferedImage(w, h, format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format.equals("jpg") ? "jpeg" : format, out);
        return out.toByteArray();
    }

    private void image(HttpExchange ex, String path) throws IOException {
        Matcher m = IMG.matcher(path);
        if (!m.matches()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int w = m.group(2) == null ? 100 : Math.max(1, Math.min(1600, Integer.parseInt(m.group(2))));
        int h = m.group(3) == null ? 100 : Math.max(1, Math.min(1600, Integer.parseInt(m.group(3))));
        String fmt = m.group(4);
        byte[] b = imageCache.get(path);
        if (b == null) {
            b = picture(m.group(1), w, h, fmt);
            if (imageCache.size() < 2000) imageCache.put(path, b);
        }
        send(ex, 200, fmt.equals("jpg") ? "image/jpeg" : "image/" + fmt, b);
    }

    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    private void blob(HttpExchange ex, String name) throws IOException {
        byte[] b = state.blobs.get(name);
        if (b == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, sniff(b), b);
    }

    /** A doc's file: the uploaded bytes, or a small generated file (a GIF for gif docs). */
    private void doc(HttpExchange ex, String ref) throws IOException {
        Matcher m = Pattern.compile("(-?\\d+)_(\\d+)").matcher(ref);
        JSONObject d = null;
        if (m.matches()) synchronized (state) {
            d = State.find(state.docs, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
            if (d != null) d = new JSONObject(d.toString());
        }
        if (d == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (d.has("blob") && state.blobs.containsKey(d.getString("blob"))) {
            byte[] b = state.blobs.get(d.getString("blob"));
            send(ex, 200, sniff(b), b);
            return;
        }
        String ext = d.optString("ext", "txt").toLowerCase();
        switch (ext) {
            case "gif" -> send(ex, 200, "image/gif", picture("d" + ref, 32, 24, "gif"));
            case "jpg", "jpeg" -> send(ex, 200, "image/jpeg", picture("d" + ref, 320, 240, "jpg"));
            case "png" -> send(ex, 200, "image/png", picture("d" + ref, 320, 240, "png"));
            default -> send(ex, 200, "application/octet-stream", (d.getString("title") + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
