// A stand-in for the app's backend server, which cannot be had: a small JDK-only HTTP server
// that answers the app's API calls (it is used as the HTTP proxy) from backend-data.properties.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class BackendServer {
    public static final String DEFAULT_DATA = "stubs/backend/backend-data.properties";
    private static final int PAGE_SIZE = 10;

    private final Properties data;
    private final HttpServer server;
    private final ExecutorService pool;
    private final List<Map<String, String>> shares = new CopyOnWriteArrayList<Map<String, String>>();

    private BackendServer(int port, Properties data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (IllegalArgumentException e) {
                    send(ex, 400, "application/json; charset=utf-8", utf8(err("status", 400, "参数格式错误")));
                } catch (RuntimeException e) {
                    send(ex, 500, "application/json; charset=utf-8", utf8(err("status", 500, "服务器错误 " + e)));
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public static BackendServer start(int port) {
        return start(port, DEFAULT_DATA);
    }

    public static BackendServer start(int port, String dataFile) {
        Properties p = new Properties();
        try {
            Reader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8);
            try {
                p.load(r);
            } finally {
                r.close();
            }
            return new BackendServer(port, p);
        } catch (IOException e) {
            throw new UncheckedIOException("backend stub cannot start with " + dataFile, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public List<Map<String, String>> shares() {
        return new ArrayList<Map<String, String>>(shares);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : DEFAULT_DATA;
        BackendServer b = start(port, file);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + b.port()
                + " (use it as the HTTP proxy), data " + file);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "/" : uri.getPath();
        String host = uri.getHost();
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        }
        Map<String, String> p = new LinkedHashMap<String, String>();
        parse(uri.getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);

        if (path.equals("/get_ip.php")) {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            send(ex, 200, "text/plain; charset=utf-8",
                    utf8("var returnCitySN = {\"ip\":\"" + esc(ip) + "\",\"cname\":\"本地\"};"));
        } else if (path.startsWith("/thumb/") && path.endsWith(".png")) {
            String id = path.substring(7, path.length() - 4);
            if (articleIds().contains(id)) {
                send(ex, 200, "image/png", thumb(id));
            } else {
                json(ex, 404, err("status", 404, "图片不存在"));
            }
        } else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
            String name = path.substring(5);
            if (data.getProperty("app.linkurl", "").endsWith("/" + name)
                    || data.getProperty("helper.linkurl", "").endsWith("/" + name)) {
                send(ex, 200, "application/vnd.android.package-archive", apk(name));
            } else {
                json(ex, 404, err("status", 404, "文件不存在"));
            }
        } else if (path.equals("/api/system.php")) {
            if (!"notification".equals(p.get("a"))) {
                json(ex, 404, err("code", 404, "未知接口 " + path + (p.containsKey("a") ? "?a=" + p.get("a") : "")));
            } else {
                json(ex, 200, notice(p));
            }
        } else {
            String body = api(path, p, host);
            if (body == null) {
                json(ex, 404, err("status", 404, "未知接口 " + path));
            } else {
                json(ex, 200, body);
            }
        }
    }

    private String api(String path, Map<String, String> p, String host) {
        String e;
        if (path.equals("/article_category.php")) {
            if ((e = check(p, "status", "apptype", "user_id", "sign")) != null) return e;
            StringBuilder sb = new StringBuilder("{\"status\":200,\"info\":\"ok\",\"data\":[");
            for (String id : list("category.ids")) {
                sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(Integer.parseInt(id))
                        .append(",\"name\":\"").append(esc(data.getProperty("category." + id + ".name", ""))).append("\"}");
            }
            return sb.append("]}").toString();
        } else if (path.equals("/article_list.php")) {
            if ((e = check(p, "status", "apptype", "cid", "page", "user_id", "version", "sign")) != null) return e;
            Integer cid = number(p.get("cid"));
            Integer page = number(p.get("page"));
            if (cid == null) return err("status", 400, "参数 cid 不是数字");
            if (page == null) return err("status", 400, "参数 page 不是数字");
            if (page < 1) return err("status", 400, "参数 page 必须大于 0");
            List<String> ids = new ArrayList<String>();
            for (String id : articleIds()) {
                if (cid == 0 || String.valueOf(cid).equals(data.getProperty("article." + id + ".cid", "").trim())) {
                    ids.add(id);
                }
            }
            StringBuilder sb = new StringBuilder("{\"status\":200,\"info\":\"ok\",\"data\":[");
            for (int i = (page - 1) * PAGE_SIZE; i < ids.size() && i < page * PAGE_SIZE; i++) {
                String id = ids.get(i);
                sb.append(i % PAGE_SIZE == 0 ? "" : ",").append("{\"id\":").append(Integer.parseInt(id));
                field(sb, "title", data.getProperty("article." + id + ".title", ""));
                field(sb, "description", data.getProperty("article." + id + ".description", ""));
                for (String t : Arrays.asList("thumb", "url", "share_url", "path", "url1")) {
                    field(sb, t, data.getProperty("template." + t, "").replace("{id}", id));
                }
                sb.append("}");
            }
            return sb.append("]}").toString();
        } else if (path.equals("/check_edition.php") || path.equals("/check_helper_edition.php")) {
            if ((e = check(p, "status", "apptype", "edition", "sign")) != null) return e;
            String prefix = path.equals("/check_edition.php") ? "app." : "helper.";
            Integer ed = number(p.get("edition"));
            if (ed == null) return err("status", 400, "参数 edition 不是数字");
            int latest = Integer.parseInt(data.getProperty(prefix + "latest", "0").trim());
            int oldest = Integer.parseInt(data.getProperty(prefix + "oldest", "0").trim());
            return "{\"status\":200,\"info\":\"ok\",\"is_update\":" + (ed < latest ? 1 : 0) + ",\"mustdownload\":"
                    + (ed < oldest ? 1 : 0) + ",\"linkurl\":\"" + esc(data.getProperty(prefix + "linkurl", "")) + "\"}";
        } else if (path.equals("/add_q_group.php")) {
            if ((e = check(p, "status", "apptype", "user_id", "platform", "sign")) != null) return e;
            return "{\"status\":200,\"info\":\"ok\",\"key\":\"" + esc(data.getProperty("qq.key", "")) + "\"}";
        } else if (path.equals("/share.php")) {
            if ((e = check(p, "status", "user_id", "article_id", "ip", "mobile_type", "mobile_sys", "source",
                    "apptype", "sign")) != null) return e;
            if (!Arrays.asList("1", "2", "3", "4").contains(p.get("source").trim())) {
                return err("status", 400, "参数 source 无效（1 微信，2 QQ，3 QQ空间，4 朋友圈）");
            }
            if (!articleIds().contains(p.get("article_id").trim())) return err("status", 404, "文章不存在");
            Map<String, String> report = new LinkedHashMap<String, String>(p);
            report.put("host", host);
            shares.add(Collections.unmodifiableMap(report));
            return err("status", 200, "分享成功");
        }
        return null;
    }

    private String notice(Map<String, String> p) {
        String e = check(p, "code", "apptype", "user_id", "sign");
        if (e != null) return e;
        StringBuilder sb = new StringBuilder("{\"code\":200,\"info\":\"ok\",\"data\":{\"status\":\"")
                .append(esc(data.getProperty("notice.status", "1").trim())).append("\"");
        for (String f : Arrays.asList("name", "content", "button", "url", "title")) {
            field(sb, f, data.getProperty("notice." + f, ""));
        }
        return sb.append("}}").toString();
    }

    private String check(Map<String, String> p, String key, String... required) {
        for (String r : required) {
            if (!p.containsKey(r)) return err(key, 400, "缺少参数 " + r);
        }
        String user = p.get("user_id");
        if (user != null && user.length() > 0 && !list("users").contains(user.trim())) {
            return err(key, 401, "用户不存在");
        }
        return null;
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<String>();
        for (String s : data.getProperty(key, "").split(",")) {
            if (s.trim().length() > 0) out.add(s.trim());
        }
        return out;
    }

    private List<String> articleIds() {
        return list("article.ids");
    }

    private static Integer number(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void field(StringBuilder sb, String name, String value) {
        sb.append(",\"").append(name).append("\":\"").append(esc(value)).append("\"");
    }

    private static String err(String key, int code, String info) {
        return "{\"" + key + "\":" + code + ",\"info\":\"" + esc(info) + "\"}";
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private static byte[] thumb(String id) throws IOException {
        int n = Integer.parseInt(id);
        int rgb = (0x40 + (n * 67) % 0xC0) << 16 | (0x40 + (n * 131) % 0xC0) << 8 | (0x40 + (n * 29) % 0xC0);
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.setLevel(0);
        zip.putNextEntry(new ZipEntry("stub.txt"));
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 4096) {
            sb.append("Stand-in package ").append(name).append(" served by the backend stand-in.\n");
        }
        zip.write(utf8(sb.toString()));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", utf8(body));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
