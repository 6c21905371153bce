// A stand-in for the wait-time API, written for this project; it serves made-up data from parks.json.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the API that the app's ApiService calls, on the loopback interface only:
 * <pre>
 * POST device/register       -> {"deviceId": "..."}            (a fresh id each time)
 * POST guest/register        -> {"cid": "..."}                 (header X-Device-Id of a registered device, else 401)
 * GET  facilities?cid=       -> the "facilities" object of the data file
 * GET  facilities/conditions?cid= -> the "conditions" object
 * GET  parks/conditions?cid= -> the "parks" object
 * </pre>
 * A data call without a cid answers 401, with a cid this server never handed out 403. Ids live in
 * memory only, so a restart forgets them. The data file is read again on every data call, so an
 * edit shows on the app's next refresh.
 */
public class ParkApiServer {
    private static final String DEVICE_HEADER = "X-Device-Id";

    private final File dataFile;
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    /**
     * Guest id to the device id it was registered with.
     */
    private final Map<String, String> guests = new ConcurrentHashMap<>();

    private HttpServer server;
    private ExecutorService executor;

    public ParkApiServer(File dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * Binds 127.0.0.1 on the given port, 0 for any free port, and returns the bound port.
     */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new Handler());
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /**
     * The base URL for the app's "parks.api.url" setting, e.g. "http://127.0.0.1:8080/".
     */
    public synchronized String url() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Arguments: data file (default: property parks.data, else stubs/server/parks.json) and port
     * (default 8080). Runs until the process is ended.
     */
    public static void main(String[] args) throws IOException {
        String data = args.length > 0 ? args[0] : System.getProperty("parks.data", "stubs/server/parks.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        File file = new File(data);
        if (!file.isFile()) {
            System.err.println("data file not found: " + file.getAbsolutePath());
            System.exit(2);
        }
        ParkApiServer server = new ParkApiServer(file);
        server.start(port);
        System.out.println("ParkApiServer serving " + file.getAbsolutePath() + " at " + server.url());
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error("server error: " + e));
            } finally {
                exchange.close();
            }
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // Any request body (the app sends an empty one) is read and dropped.
        drain(exchange.getRequestBody());

        if (path.equals("/device/register")) {
            if (!method.equals("POST")) {
                send(exchange, 405, error("use POST"));
                return;
            }
            String deviceId = UUID.randomUUID().toString();
            devices.add(deviceId);
            JsonObject body = new JsonObject();
            body.addProperty("deviceId", deviceId);
            send(exchange, 200, body);
        } else if (path.equals("/guest/register")) {
            if (!method.equals("POST")) {
                send(exchange, 405, error("use POST"));
                return;
            }
            String deviceId = exchange.getRequestHeaders().getFirst(DEVICE_HEADER);
            if (deviceId == null || !devices.contains(deviceId)) {
                send(exchange, 401, error("unknown device"));
                return;
            }
            String cid = UUID.randomUUID().toString();
            guests.put(cid, deviceId);
            JsonObject body = new JsonObject();
            body.addProperty("cid", cid);
            send(exchange, 200, body);
        } else if (path.equals("/facilities")) {
            serveData(exchange, method, "facilities");
        } else if (path.equals("/facilities/conditions")) {
            serveData(exchange, method, "conditions");
        } else if (path.equals("/parks/conditions")) {
            serveData(exchange, method, "parks");
        } else {
            send(exchange, 404, error("no such path: " + path));
        }
    }

    private void serveData(HttpExchange exchange, String method, String key) throws IOException {
        if (!method.equals("GET")) {
            send(exchange, 405, error("use GET"));
            return;
        }
        String cid = queryParameter(exchange.getRequestURI().getRawQuery(), "cid");
        if (cid == null || cid.isEmpty()) {
            send(exchange, 401, error("missing cid"));
            return;
        }
        if (!guests.containsKey(cid)) {
            send(exchange, 403, error("unknown cid"));
            return;
        }
        JsonElement data;
        try {
            data = readData().get(key);
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, error("cannot read " + dataFile + ": " + e.getMessage()));
            return;
        }
        if (data == null) {
            send(exchange, 500, error("no \"" + key + "\" in " + dataFile));
            return;
        }
        send(exchange, 200, data);
    }

    private JsonObject readData() throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static String queryParameter(String rawQuery, String name) throws IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, "UTF-8").equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        while (in.read(buffer) != -1) {
            // discard
        }
    }
}
