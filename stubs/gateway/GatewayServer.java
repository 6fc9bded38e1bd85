// Stand-in for the mobile-money payment gateway (a billing service that can't be had here): an HTTP server on
// this machine, at the address of the app's gateway_url setting. It answers every request unpaid, echoing the
// request's ref_id, unless a test's own call to answer() has set the status it gives.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class GatewayServer {

    private static HttpServer server;
    private static String status, message;

    // The last request: its endpoint path, Authorization header and JSON body
    public static volatile String lastPath, lastAuthorization;
    public static volatile JSONObject lastBody;

    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange);
            }
        });
        server.start();
    }

    // A test's own call: the status (such as send_otp or success) and message of the next answers; null: unpaid
    public static synchronized void answer(String newStatus, String newMessage) {
        status = newStatus;
        message = newMessage;
    }

    private static void reply(HttpExchange exchange) throws IOException {
        String answer;
        int code = 200;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject body = new JSONObject(bytes.toString("UTF-8"));
            lastPath = exchange.getRequestURI().getPath();
            lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            lastBody = body;
            JSONObject result = new JSONObject().put("ref_id", body.optString("ref_id"));
            synchronized (GatewayServer.class) {
                result.put("status", status == null ? "failed" : status);
                result.put("message", status == null ? "Payment not completed: the wallet was not charged (unpaid)" : message);
            }
            answer = result.toString();
        } catch (Exception e) {
            code = 400;
            answer = "{\"status\":\"failed\",\"message\":\"bad request\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
