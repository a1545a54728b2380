/*
 * Performs one blocking HTTP request with HttpURLConnection and exposes the outcome as plain
 * fields that a caller reads after open() returns. open() sends the request and records the
 * status, reason, final URL after redirects, flattened headers and content length. It then leaves
 * the body stream ready for repeated read() calls, and any failure is caught and reported through
 * error instead of being thrown. cancel() may be called from another thread to stop a pending open
 * or read, and close() releases the body and the connection.
 */
package com.privania.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PrivaNiaHttp {
    private HttpURLConnection connection;
    private InputStream body;
    /**
     * Null until a failure occurs; open() and read() store the exception message, or the
     * exception's own text when it has no message.
     */
    String error;
    String reason = "";
    String url = "";
    int status;
    /**
     * Alternating name and value entries, one pair per value, so a header that arrives twice
     * appears as two pairs.
     */
    String[] headers = new String[0];
    /**
     * Stays -1 when the response gives no length or open() fails before reaching it.
     */
    long length = -1;
    boolean timedOut;
    /**
     * Volatile so that a cancel() from another thread is seen by open().
     */
    private volatile boolean cancelled;

    void open(String method, String target, String[] requestHeaders, byte[] requestBody, int timeoutMs) {
        try {
            URL parsed = new URL(target);
            connection = (HttpURLConnection) parsed.openConnection();
            // Checked here and again before the response is read, so a cancel that lands between
            // those points aborts with the message "cancelled".
            if (cancelled) throw new IOException("cancelled");
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Asks the server for an uncompressed body.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestMethod(method);
            // Request headers come as flat name/value pairs and an odd trailing name is skipped,
            // e.g. a length of 5 reads indexes 0–1 and 2–3. A header the connection rejects is
            // ignored.
            for (int i = 0; i + 1 < requestHeaders.length; i += 2) {
                try {
                    connection.addRequestProperty(requestHeaders[i], requestHeaders[i + 1]);
                } catch (RuntimeException ignored) {}
            }
            if (requestBody != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(requestBody.length);
                OutputStream output = connection.getOutputStream();
                output.write(requestBody);
                output.close();
            }
            if (cancelled) throw new IOException("cancelled");
            status = connection.getResponseCode();
            String responseReason = connection.getResponseMessage();
            reason = responseReason == null ? "" : responseReason;
            URL finalUrl = connection.getURL();
            url = finalUrl == null ? target : finalUrl.toString();
            ArrayList<String> headerValues = new ArrayList<>();
            for (Map.Entry<String, List<String>> group : connection.getHeaderFields().entrySet()) {
                // The null key holds the status line, which is reported through status and reason
                // instead.
                if (group.getKey() == null) continue;
                for (String value : group.getValue()) {
                    headerValues.add(group.getKey());
                    headerValues.add(value == null ? "" : value);
                }
            }
            headers = headerValues.toArray(new String[0]);
            length = connection.getContentLengthLong();
            // Clears the read timeout once the headers have arrived, so a slow body is never cut
            // off; connecting and reading the headers still use timeoutMs.
            connection.setReadTimeout(0);
            // Statuses of 400 and above read the error stream, which may be null; read() then
            // reports -1.
            body = status >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        } catch (SocketTimeoutException e) {
            timedOut = true;
            error = "The request timed out.";
        } catch (Throwable failure) {
            String message = failure.getMessage();
            error = message != null ? message : failure.toString();
        }
    }

    int read(byte[] target) {
        InputStream current = body;
        // Returns -1 at the end of the body or when there is no body, -2 on a read failure with
        // error set, and otherwise the byte count.
        if (current == null) return -1;
        try {
            return current.read(target);
        } catch (Throwable failure) {
            String message = failure.getMessage();
            error = message != null ? message : failure.toString();
            return -2;
        }
    }

    void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    void close() {
        try {
            InputStream current = body;
            if (current != null) current.close();
        } catch (IOException ignored) {}
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }
}
