/*
 * Stand-in for the app's own PHP backend, which can't be had. A small working replacement: it answers
 * every server_address + "<name>.php" call the app makes (a POST with a UTF-8 form body, answered with
 * {"success":1,"retval":...} or {"success":0,"reason":"..."}) and serves image_address + "upload/..."
 * as static files from stubs/backend/upload/. State lives in memory, seeded from stubs/backend/seed.json
 * (system property backend.seed) at each start and reset. SMS and captcha codes, which a gateway would
 * deliver, are written to System.out as "SMS <phone> <code>" and "CAPTCHA <id> <code>".
 * Run: java -cp <classes>:<org.json> backend.BackendServer [port]   (default port 8642)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    public static final int DEFAULT_PORT = 8642;
    static final Path SEED = Path.of(System.getProperty("backend.seed", "stubs/backend/seed.json"));
    static final Path UPLOAD = SEED.toAbsolutePath().getParent().resolve("upload").normalize();

    /** A refusal: becomes {"success":0,"reason":message}. */
    static class Refuse extends RuntimeException {
        Refuse(String reason) { super(reason); }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Random rnd = new Random();
    private JSONObject cfg;
    private Map<String, List<JSONObject>> tables;
    private final Map<String, String[]> sms = new HashMap<>();      // smsid -> {phone, code, type}
    private final Map<String, String> captcha = new HashMap<>();    // captchaid -> code
    private final Map<String, byte[]> files = new HashMap<>();      // generated files by path under upload/
    private int seq;
    private Map<String, String> p;                                   // the current request's params

    private BackendServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("backend stand-in on http://127.0.0.1:" + s.port() + "/ (seed " + SEED + ")");
        Thread.currentThread().join();
    }

    /** Drops all state and reloads the seed. Seed tables are {"cols":[...],"rows":[[...],...]}. */
    public synchronized void reset() {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(SEED), UTF_8));
            cfg = seed.getJSONObject("config");
            tables = new HashMap<>();
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject t = seed.optJSONObject(k);
                if (t == null || !t.has("rows")) continue;
                JSONArray cols = t.getJSONArray("cols"), rows = t.getJSONArray("rows");
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject o = new JSONObject();
                    for (int c = 0; c < cols.length(); c++) o.put(cols.getString(c), rows.getJSONArray(i).get(c));
                    list.add(o);
                }
                tables.put(k, list);
            }
            for (String type : new String[]{"1", "2"})
                for (JSONObject u : units(type)) u.put("review_count", reviewsOf(type, u.getString("id")).size());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read seed " + SEED.toAbsolutePath(), e);
        }
        sms.clear(); captcha.clear(); files.clear();
        seq = 1000;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/upload/")) { serveFile(ex, path.substring(1)); return; }
            if (!path.endsWith(".php")) { send(ex, 404, "text/plain", "not found".getBytes(UTF_8)); return; }
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            params.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            Object r;
            String reason = null;
            synchronized (this) {
                p = params;
                try {
                    r = Api.call(this, name);
                } catch (Refuse e) {
                    r = null; reason = e.getMessage();
                } catch (Exception e) {
                    r = null; reason = "服务器错误：" + e;
                    e.printStackTrace();
                }
            }
            String body = r != null ? "{\"success\":1,\"retval\":" + (r instanceof String ? JSONObject.quote((String) r) : r.toString()) + "}"
                    : "{\"success\":0,\"reason\":" + JSONObject.quote(reason == null ? "接口不存在" : reason) + "}";
            send(ex, r == null && reason == null ? 404 : 200, "application/json; charset=utf-8", body.getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized byte[] generated(String rel) { return files.get(rel); }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        byte[] data = generated(rel);
        Path f = UPLOAD.getParent().resolve(rel).normalize();
        if (data == null && f.startsWith(UPLOAD) && Files.isRegularFile(f)) data = Files.readAllBytes(f);
        if (data == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        else send(ex, 200, rel.endsWith(".png") ? "image/png" : "application/octet-stream", data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    // ---- helpers for Api ----

    String s(String k) { return p.getOrDefault(k, ""); }

    int n(String k, int dflt) {
        try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return dflt; }
    }

    double d(String k) {
        try { return Double.parseDouble(s(k).trim()); } catch (NumberFormatException e) { return 0; }
    }

    JSONObject cfg() { return cfg; }

    String folder(String kind) { return cfg.optJSONObject("folders").optString(kind); }

    List<JSONObject> t(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    /** The row of table whose key's text equals value, or null. */
    JSONObject find(String table, String key, String value) {
        for (JSONObject o : t(table)) if (o.optString(key).equals(value)) return o;
        return null;
    }

    List<JSONObject> units(String type) {
        if (type.equals("1")) return t("restaurants");
        if (type.equals("2")) return t("hotels");
        throw new Refuse("商家类型错误");
    }

    JSONObject unit(String type, String id) {
        for (JSONObject u : units(type)) if (u.optString("id").equals(id.trim())) return u;
        throw new Refuse("该商家不存在");
    }

    JSONObject user(String id) {
        JSONObject u = id.trim().isEmpty() ? null : find("users", "id", id.trim());
        if (u == null) throw new Refuse("用户不存在，请先登录");
        return u;
    }

    static JSONObject userInfo(JSONObject u) throws JSONException {
        return new JSONObject().put("id", u.get("id")).put("phone_num", u.get("phone_num"))
                .put("name", u.get("name")).put("point", u.get("point"));
    }

    /** The unit's reviews, newest first. */
    List<JSONObject> reviewsOf(String type, String id) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : t("reviews")) if (o.optString("type").equals(type) && o.optString("unit_id").equals(id)) r.add(0, o);
        r.sort((a, b) -> b.optString("wdate").compareTo(a.optString("wdate")));
        return r;
    }

    int nextId(String table) {
        int max = 0;
        for (JSONObject o : t(table)) max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    String newId() { return String.valueOf(++seq); }

    String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append(rnd.nextInt(10));
        return b.toString();
    }

    static String today() { return LocalDate.now().toString(); }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    Map<String, String[]> sms() { return sms; }

    Map<String, String> captcha() { return captcha; }


    /** Makes a solid-colour PNG served at upload/captcha/<id>.png; returns its file name. */
    String captchaImage(String id) {
        // Unlike a real captcha, the picture is one random pale colour with no characters drawn,
        // so the code cannot be read from it.
        BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(rnd.nextFloat(), 0.4f, 0.9f);
        for (int y = 0; y < 30; y++) for (int x = 0; x < 80; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        String name = id + ".png";
        files.put(folder("captcha") + "/" + name, out.toByteArray());
        return name;
    }
}
