package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The HTTP side of the stand-in servers: JSON POSTs under one path on a free localhost port, each
 * answered by answer(); a reply holding http_status goes out with that status.
 */
public abstract class JsonServer {

    private final HttpServer server;
    private final String path;
    private final AtomicInteger requests = new AtomicInteger();

    protected JsonServer(String path) throws IOException {
        this.path = path;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    /** The base address to give the client's base address property. */
    public String getBaseAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** How many requests have reached the server. */
    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    /** The reply to the method (the path below the base), or null for an unknown method. */
    protected abstract JSONObject answer(String method, JSONObject body, Headers headers) throws JSONException;

    protected static JSONObject reply(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String method = exchange.getRequestURI().getPath().substring(path.length());
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            synchronized (this) {
                reply = answer(method, body, exchange.getRequestHeaders());
            }
        } catch (JSONException e) {
            reply = reply("http_status", 400);
        }
        if (reply == null) {
            reply = reply("http_status", 404);
        }
        int status = reply.optInt("http_status", 200);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
