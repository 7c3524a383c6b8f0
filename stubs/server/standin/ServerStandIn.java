package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for the game server (server.example) and the Norvofen billing server
 * (sdk-server.example), which stubs/hosts both point at 127.0.0.1. It answers the paths the code
 * calls on port 80, each reply computed from the request's form parameters, and keeps every
 * request for the tests to read. A test may have it serve a fixed page at a path instead.
 */
public class ServerStandIn {
    /** Product table of the billing server: package, product id, Google Play SKU. */
    private static final String[][] PRODUCTS = {
        {"com.galrolor.domination", "id_25", "paid.card.2"},
        {"com.galrolor.domination", "id_60", "paid.card.6"},
    };
    private static final Map<String, BlockingQueue<Map<String, String>>> REQUESTS = new ConcurrentHashMap<>();
    private static final AtomicInteger ORDERS = new AtomicInteger();
    private static final Map<String, String> PAGES = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", ServerStandIn::handle);
        server.start();
        System.out.println("server stand-in listening on 127.0.0.1:80");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets the requests received so far and ends every page. */
    public static void clear() {
        REQUESTS.clear();
        PAGES.clear();
    }

    /** Serves body with status 200 at path in place of the computed reply, as a proxy's page would; null ends it. */
    public static void page(String path, String body) {
        if (body == null) {
            PAGES.remove(path);
        } else {
            PAGES.put(path, body);
        }
    }

    /** The parameters of the next request to path, waiting up to millis; null if none came. */
    public static Map<String, String> take(String path, long millis) throws InterruptedException {
        return queue(path).poll(millis, TimeUnit.MILLISECONDS);
    }

    private static BlockingQueue<Map<String, String>> queue(String path) {
        return REQUESTS.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    private static void handle(HttpExchange exchange) {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            Map<String, String> params = new HashMap<>();
            for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String path = exchange.getRequestURI().getPath();
            System.out.println("server stand-in: POST " + path + " " + params);
            String page = PAGES.get(path);
            JSONObject reply = page != null ? null : reply(path, params);
            int status = page != null ? 200 : reply == null ? 404 : reply.has("error") ? 400 : 200;
            byte[] bytes = (page != null ? page : reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            queue(path).add(params);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static boolean filled(String value) {
        return value != null && !value.isEmpty();
    }

    private static JSONObject reply(String path, Map<String, String> p) throws Exception {
        JSONObject reply = new JSONObject();
        switch (path) {
            case "/snc/v1/systemTool/deviceLoadStep":
                return reply.put("status_code", filled(p.get("deviceid")) && filled(p.get("step")) ? 200 : 400);
            case "/snc/v1/clientTool/analyticsLogPost": {
                JSONObject message = new JSONObject(p.get("message"));
                boolean known = message.optInt("uid") > 0 && message.optString("key").matches("[0-9a-f]{32}");
                return reply.put("status_code", known ? 200 : 401)
                        .put("received", message.getJSONArray("message").length());
            }
            case "/charge_google/productlist": {
                JSONObject list = new JSONObject();
                for (String[] product : PRODUCTS) {
                    if (product[0].equals(p.get("package"))) {
                        list.put(product[1], product[2]);
                    }
                }
                return list.length() == 0 ? reply.put("status", 0) : reply.put("status", 1).put("product_list", list);
            }
            case "/user/platlogin": {
                JSONObject platData = new JSONObject(p.get("plat_data"));
                if (!filled(p.get("app_id")) || !filled(platData.optString("token"))) {
                    return reply.put("status", 0).put("msg", "token refused");
                }
                String uid = "lt" + Math.abs(platData.getString("user_id").hashCode());
                return reply.put("status", 1).put("msg", "ok")
                        .put("content", new JSONObject().put("uid", uid).put("uname", platData.getString("user_id")));
            }
            case "/user/binding":
                if (!filled(p.get("lt_userid")) || !filled(p.get("lt_token")) || !filled(p.get("plat_uid"))) {
                    return reply.put("status", 0).put("msg", "binding refused");
                }
                return reply.put("status", 1).put("msg", p.get("lt_userid") + " bound to " + p.get("plat_type") + " " + p.get("plat_uid"));
            case "/order/allplat":
                if (!filled(p.get("userid"))) {
                    return reply.put("status", 0).put("msg", "userid missing");
                }
                return reply.put("status", 1).put("orderId", "LT" + p.get("userid") + "-" + ORDERS.incrementAndGet());
            case "/charge_google/notify":
                if (!filled(p.get("signature"))) {
                    return reply.put("error", "signature missing");
                }
                return reply.put("status", 1).put("orderId", new JSONObject(p.get("purchase")).optString("developerPayload"));
            default:
                return null;
        }
    }
}
