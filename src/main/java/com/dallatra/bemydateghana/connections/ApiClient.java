/*
 * Sends JSON payment requests by HTTP POST to the gateway and shows simple alert dialogs on the
 * Context it was built with. The base URL is read once from the gateway_url string resource, and
 * post appends the endpoint name to it. post writes the body, then reads the normal stream or the
 * error stream, so callers get a String back instead of an exception.
 */
package com.dallatra.bemydateghana.connections;

import android.app.AlertDialog;
import android.content.Context;

import com.dallatra.bemydateghana.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ApiClient {

    private final Context context;
    /**
     * payId is appended to this as it is, with no separator added between them.
     */
    private final String gatewayUrl;

    public ApiClient(Context context) {
        this.context = context;
        gatewayUrl = context.getString(R.string.gateway_url);
    }

    // Posts the body to the gateway's payId endpoint and returns the answer, or a message on failure (never null)
    public String post(JSONObject body, String payId, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(gatewayUrl + payId).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Status 400 and above is read from getErrorStream, which can be null, so an empty
            // answer is used then; e.g. a 502 with body "down" returns "Payment request failed
            // (HTTP 502) down".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : read(in);
            return code < 400 ? answer : "Payment request failed (HTTP " + code + ") " + answer;
        } catch (Exception e) {
            // Every failure, whether a bad URL or a network error, comes back as text, so callers
            // can only tell failure from success by the string's content.
            return "Payment request failed: " + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end in 4096-byte chunks, decodes as UTF-8 and closes the stream it was given.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
