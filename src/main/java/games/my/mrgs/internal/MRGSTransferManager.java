/*
 * Posts each queued request as JSON to serverUrl/action on one background thread and hands the
 * parsed reply back to the request. The single-thread executor keeps first-in, first-out order, so
 * a request starts only after the one before it has been answered or has failed. Any problem along
 * the way, from an unset address to a non-200 status or an unparsable body, ends in onFailure with
 * the exception's text.
 */
package games.my.mrgs.internal;

import games.my.mrgs.utils.MRGSJson;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/** Sends requests to the server in the background, one after another, in the order given. */
public final class MRGSTransferManager {
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * volatile so that an address set on another thread is seen by the sender; it is read when
     * each request runs, not when it is queued.
     */
    private static volatile String serverUrl;

    private MRGSTransferManager() {
    }

    /** The server's address, such as http://127.0.0.1:8080; the app sets it before MRGService.service. */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        sender.execute(() -> send(request));
    }

    private static void send(MRGSRequest request) {
        JSONObject answer;
        try {
            if (serverUrl == null) {
                throw new IOException("No server address is set");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/" + request.getAction()).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(MRGSJson.stringWithMap(request.build()).getBytes(StandardCharsets.UTF_8));
            }
            // Only exactly 200 passes; a 201 or 204 reply goes to onFailure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            request.onFailure(e.toString());
            return;
        }
        // Runs outside the try, so an exception thrown inside onAnswer is never turned into
        // onFailure.
        request.onAnswer(answer);
    }
}
