/*
 * Handles one request at a time under the object's lock. Parameters come from the query and then
 * the form body, which overrides them, and the member is member_id if sent, else the uid cookie.
 * /save and /measurements store a pressure row; /save_glucose stores a glucose row and answers err
 * 0, or err 1 on any bad field. The page paths render the member's stored rows, and any other
 * parsing failure answers 400.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the pharmacy's web server, on this machine (Constant.HOST): it stores the readings
 * the app saves, per member, and serves the plain pages that list them. Sign-in is not rebuilt: a
 * page request without a uid cookie is given the next member number as its uid cookie, and a
 * request with member_id is that member. Run on its own: java stubs/test/stubs/PharmacyServer.java
 */
public class PharmacyServer {

    public static final int PORT = 8731;
    private static final String[] MEALS = {"凌晨", "早餐前", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后", "睡前"};

    private final HttpServer server;
    private final Map<Integer, List<String>> pressure = new HashMap<>();
    private final Map<Integer, List<String>> glucose = new HashMap<>();
    private int nextMember = 1;

    public static void main(String[] args) throws IOException {
        new PharmacyServer(PORT);
        System.out.println("pharmacy server stand-in on http://localhost:" + PORT + "/");
    }

    public PharmacyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String uid = null;
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : cookie.split(";")) {
                if (pair.trim().startsWith("uid=")) {
                    uid = pair.trim().substring(4);
                }
            }
        }
        String member = p.containsKey("member_id") ? p.get("member_id") : uid;
        String path = ex.getRequestURI().getPath();
        try {
            switch (path) {
                case "/save":
                case "/measurements":
                    int id = Integer.parseInt(member);
                    String date = p.containsKey("check_date") ? p.get("check_date").replace("<", "&lt;") : date(System.currentTimeMillis());
                    String rate = Integer.parseInt(p.get("heart_rate")) + ("1".equals(p.get("heartrate_range")) ? "（未测得心率）" : "");
                    pressure.computeIfAbsent(id, k -> new ArrayList<>()).add(date + " 高压 " + Integer.parseInt(p.get("high_pressure"))
                            + " 低压 " + Integer.parseInt(p.get("low_pressure")) + " mmHg 心率 " + rate
                            + ("1".equals(p.get("device_type")) ? " 血压计" : " 手动"));
                    reply(ex, 200, "{\"url\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/record?member_id=" + id + "\"}", null);
                    return;
                case "/save_glucose":
                    try {
                        id = Integer.parseInt(member);
                        float value = Float.parseFloat(p.get("blood_glucose_value"));
                        long seconds = Long.parseLong(p.get("user_record_dates"));
                        String meal = MEALS[Integer.parseInt(p.get("between_meals")) - 1];
                        glucose.computeIfAbsent(id, k -> new ArrayList<>()).add(
                                date(seconds * 1000) + " " + meal + " " + value + " mmol/L");
                        reply(ex, 200, "{\"err\":0,\"member_id\":" + id + "}", null);
                    } catch (RuntimeException e) {
                        reply(ex, 200, "{\"err\":1}", null);
                    }
                    return;
            }
            String setCookie = null;
            if (member == null) {
                member = String.valueOf(nextMember++);
                setCookie = "uid=" + member + "; Path=/";
            }
            List<String> rows = path.equals("/glucose_record") ? glucose.get(Integer.parseInt(member)) : pressure.get(Integer.parseInt(member));
            String body;
            if (path.equals("/explain")) {
                body = "<h3>测量说明</h3><p>测量前静坐5分钟，袖带与心脏同高，测量时不说话、不移动。</p>";
            } else if (path.equals("/result")) {
                body = "<h3>测量结果</h3><p>" + (rows == null ? "暂无记录" : rows.get(rows.size() - 1)) + "</p>";
            } else if (path.equals("/record") || path.equals("/glucose_record")) {
                body = "<h3>" + (path.equals("/record") ? "血压" : "血糖") + "记录</h3><ul><li>"
                        + (rows == null ? "暂无记录" : String.join("</li><li>", rows)) + "</li></ul>";
            } else {
                reply(ex, 404, "not found", null);
                return;
            }
            reply(ex, 200, "<html><body>" + body + "<p><a href=\"javascript:AndroidFunction.back()\">返回测量</a> "
                    + "<a href=\"javascript:AndroidFunction.finish()\">关闭</a></p></body></html>", setCookie);
        } catch (RuntimeException e) {
            reply(ex, 400, "bad request: " + e, null);
        }
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                map.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, String body, String setCookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        if (setCookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", setCookie);
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
