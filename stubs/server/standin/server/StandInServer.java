// Stand-in for the signing service (MSSP, short-code and soft-cert services), for tests and the example.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.server.StandInState.Service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves the MSSP, short-code and soft-cert endpoints on 127.0.0.1 from in-memory state. */
public final class StandInServer {
    private static final Gson OUT = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String MSSP = "/MSSPServer/m2/";
    private static final String SHORT_CODE = "/WechatAppletServer/applet/v1/getDataByShortCode";
    private static final String SOFT = "/AuthSignService/clientsign/v2/";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);

    private final HttpServer http;
    private final ExecutorService pool;
    private final StandInState state;

    private StandInServer(HttpServer http, ExecutorService pool, StandInState state) {
        this.http = http;
        this.pool = pool;
        this.state = state;
    }

    /** Binds 127.0.0.1:port with fresh state loaded from standin/server/data.json. */
    public static StandInServer start(int port) {
        StandInState state = new StandInState(loadData());
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in server cannot bind 127.0.0.1:" + port, e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        StandInServer server = new StandInServer(http, pool, state);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /** Starts on the port of "signetServUrl" in src/main/assets/signet_config.json (relative to the project root). */
    public static StandInServer startFromConfig() {
        try {
            String text = Files.readString(Path.of("src/main/assets/signet_config.json"), StandardCharsets.UTF_8);
            URI url = URI.create(JsonParser.parseString(text).getAsJsonObject().get("signetServUrl").getAsString().trim());
            return start(url.getPort() != -1 ? url.getPort() : "https".equalsIgnoreCase(url.getScheme()) ? 443 : 80);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read signet_config.json", e);
        }
    }

    /** Stops at once and releases the port. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private static JsonObject loadData() {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("standin/server/data.json")) {
            if (in == null) throw new IllegalStateException("classpath resource standin/server/data.json not found");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Service service = path.startsWith(MSSP) ? Service.MSSP : path.equals(SHORT_CODE) ? Service.SHORT_CODE
                    : path.startsWith(SOFT) ? Service.SOFT : null;
            String op = path.substring(service == Service.MSSP ? MSSP.length() : service == Service.SOFT ? SOFT.length() : 0);
            String bad = service == Service.MSSP ? "0x80000000" : "400";
            JsonObject request = parse(body);
            if (service == null || !state.knows(service, op)) {
                send(ex, 404, StandInState.failure(Service.MSSP, "404", "unknown path " + path));
            } else if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, StandInState.failure(service, service == Service.MSSP ? bad : "405", "POST only"));
            } else if (op.equals("uploadfile")) {
                send(ex, 200, state.uploadFile(filePart(ex.getRequestHeaders().getFirst("Content-Type"), body)));
            } else {
                send(ex, 200, request == null ? StandInState.failure(service, bad, "请求不是JSON对象") : state.call(service, op, request));
            }
        } catch (RuntimeException e) {
            send(ex, 500, StandInState.failure(Service.MSSP, "0x8FFFFFFF", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static JsonObject parse(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, int status, JsonObject answer) throws IOException {
        byte[] bytes = OUT.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The content of the first part carrying a filename (else of the first part), or null. */
    static byte[] filePart(String contentType, byte[] body) {
        Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (m == null || !m.find()) return null;
        byte[] delim = ("--" + (m.group(1) != null ? m.group(1) : m.group(2))).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] first = null;
        for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, blank, start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(end, headerEnd + 4));
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1).toLowerCase();
            if (headers.contains("filename=")) return content;
            if (first == null) first = content;
            pos = next;
        }
        return first;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
