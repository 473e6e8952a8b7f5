// Stand-in for the SDK's backend server (a small JDK HTTP server on this machine); see README.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers what the SDK posts to {url}/{action}: "bankCheckReceipt" is checked against the signed
 * receipt it carries, "remoteConfig" gets the JSON file the server was started with ({} without
 * one), and any other action a plain ok.
 */
public final class BackendServer {
    private final HttpServer server;
    private final String config;

    public BackendServer(int port, String configFile) throws IOException {
        config = configFile == null ? "{}"
                : new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to hand to MRGSTransferManager.setServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            if (action.equals("remoteConfig")) {
                answer = config;
            } else if (action.equals("bankCheckReceipt")) {
                answer = checkReceipt(new JSONObject(body)).toString();
            } else {
                answer = new JSONObject().put("status", "ok").toString();
            }
        } catch (JSONException e) {
            answer = "{\"status\":\"error\",\"error_code\":400,\"error_text\":\"Request is not JSON\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject checkReceipt(JSONObject request) throws JSONException {
        String sku = request.optString("product_sku");
        String receipt = request.optString("transaction_receipt");
        if (receipt.isEmpty()) {
            return refusal(4, "Receipt is missing", sku);
        }
        JSONObject data;
        try {
            data = new JSONObject(new JSONObject(receipt).getString("data"));
        } catch (JSONException e) {
            return refusal(5, "Receipt is unreadable", sku);
        }
        String receiptSku = data.optJSONArray("productIds") == null ? "" : data.getJSONArray("productIds").optString(0);
        if (!receiptSku.equals(sku)) {
            return refusal(5, "Receipt is for " + receiptSku + ", not " + sku, sku);
        }
        return new JSONObject().put("status", "ok").put("sku", receiptSku)
                .put("transaction_id", data.optString("orderId"));
    }

    private static JSONObject refusal(int code, String text, String sku) throws JSONException {
        return new JSONObject().put("status", "error").put("error_code", code).put("error_text", text).put("sku", sku);
    }

    /** By hand: java backend.BackendServer PORT [CONFIG_JSON_FILE] */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Backend stand-in listening at " + server.url());
    }
}
