/*
 * Robolectric tests of PrivaNiaHttp, the blocking HTTP client that the activity creates, run
 * against an in-process JDK HttpServer on a free loopback port. Each server context covers one
 * case. echo returns the method, two request headers and the body; moved redirects to echo;
 * missing answers 404 with a body; silent waits three seconds and sends nothing. After open, the
 * tests read the public fields status, reason, url, headers, length, error and timedOut, then pull
 * the body through read.
 */
package com.privania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private HttpServer server;
    private String base;

    @Before
    public void startLocalServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets the slow silent handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            // String.valueOf turns an absent header into the text null, so the echo shows whether
            // X-Odd was sent.
            String odd = String.valueOf(exchange.getRequestHeaders().getFirst("X-Odd"));
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Name")
                    + " " + odd + " " + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // Two values under one header name check that the client reports each of them.
            exchange.getResponseHeaders().add("X-Served", "one");
            exchange.getResponseHeaders().add("X-Served", "two");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            // A length of -1 tells the JDK server that the response has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            byte[] body = "no such game".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/silent", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopLocalServer() {
        server.stop(0);
    }

    private static String body(PrivaNiaHttp http) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The four-byte buffer forces several reads per body, and read returns -1 at the end.
        byte[] buffer = new byte[4];
        for (int read; (read = http.read(buffer)) != -1;) body.write(buffer, 0, read);
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void requestGetsStatusHeadersAndBody() {
        PrivaNiaActivity activity = Engines.start();
        PrivaNiaHttp http = (PrivaNiaHttp) activity.createHttp();
        // The header array holds name-value pairs. The trailing X-Odd has no value, and the echo
        // shows null for it, so it was not sent.
        http.open("POST", base + "/echo", new String[] {"X-Name", "player", "X-Odd"},
                "score=7".getBytes(StandardCharsets.UTF_8), 2000);
        assertNull(http.error);
        assertEquals(200, http.status);
        assertEquals("OK", http.reason);
        assertEquals(base + "/echo", http.url);
        List<String> headers = Arrays.asList(http.headers);
        // The JDK server's Headers class stores the name as X-served. Each value of the repeated
        // header appears after its own copy of the name.
        assertTrue(headers.containsAll(Arrays.asList("X-served", "one", "X-served", "two")));
        assertEquals("POST player null score=7", body(http));
        assertEquals(http.length, "POST player null score=7".length());
        http.close();

        PrivaNiaHttp moved = (PrivaNiaHttp) activity.createHttp();
        // The redirect is followed and url reports the final address. The GET has no body, so the
        // echo ends with a trailing space.
        moved.open("GET", base + "/moved", new String[0], null, 2000);
        assertEquals(base + "/echo", moved.url);
        assertEquals("GET null null ", body(moved));

        PrivaNiaHttp missing = (PrivaNiaHttp) activity.createHttp();
        // A 404 still fills status and delivers the body.
        missing.open("GET", base + "/missing", new String[0], null, 2000);
        assertEquals(404, missing.status);
        assertEquals("no such game", body(missing));
    }

    @Test
    public void failuresAreReportedNotThrown() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        int closedPort;
        // Closing the socket right after binding it leaves a loopback port with no listener, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        PrivaNiaHttp refused = (PrivaNiaHttp) activity.createHttp();
        refused.open("GET", "http://127.0.0.1:" + closedPort + "/", new String[0], null, 2000);
        // A refused connection sets error but is not counted as a timeout.
        assertNotNull(refused.error);
        assertFalse(refused.timedOut);

        PrivaNiaHttp silent = (PrivaNiaHttp) activity.createHttp();
        // The 200 ms limit runs out long before the server's three-second wait ends.
        silent.open("GET", base + "/silent", new String[0], null, 200);
        assertTrue(silent.timedOut);
        assertEquals("The request timed out.", silent.error);

        PrivaNiaHttp cancelled = (PrivaNiaHttp) activity.createHttp();
        // open blocks on another thread while cancel is called from this one. The call must end
        // well before both its 5-second limit and the server's 3-second wait, and it reports an
        // error without marking a timeout.
        Thread pending = new Thread(() -> cancelled.open("GET", base + "/silent", new String[0], null, 5000));
        long start = System.currentTimeMillis();
        pending.start();
        Thread.sleep(300);
        cancelled.cancel();
        pending.join(5000);
        assertTrue(System.currentTimeMillis() - start < 2500);
        assertNotNull(cancelled.error);
        assertFalse(cancelled.timedOut);
    }
}
