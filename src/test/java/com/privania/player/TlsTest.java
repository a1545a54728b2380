package com.privania.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlsTest {
    private static final char[] PASSWORD = "privania".toCharArray();
    private static KeyStore keys;
    private ServerSocket server;
    private Thread serving;

    /** A self-signed certificate for localhost, made with the JDK's keytool. */
    private static synchronized KeyStore keys() throws Exception {
        if (keys != null) return keys;
        File store = File.createTempFile("privania-tls", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "3", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "privania", "-keypass", "privania")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, PASSWORD);
        }
        store.delete();
        return keys;
    }

    /** A TLS server on 127.0.0.1 that answers each line with "echo:" and the line. */
    @Before
    public void startLocalServer() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = context.getServerSocketFactory().createServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        serving = new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket client = (SSLSocket) server.accept()) {
                    InputStream input = client.getInputStream();
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    for (int read; (read = input.read()) != -1 && read != '\n';) line.write(read);
                    client.getOutputStream().write(("echo:" + line + "\n").getBytes(StandardCharsets.UTF_8));
                    client.getOutputStream().flush();
                    input.read();
                } catch (Exception ended) {
                    // the next client, or the server closed
                }
            }
        });
        serving.start();
    }

    @After
    public void stopLocalServer() throws Exception {
        server.close();
        serving.join(2000);
    }

    private Socket connect() throws Exception {
        Socket socket = new Socket("127.0.0.1", server.getLocalPort());
        socket.setSoTimeout(5000);
        return socket;
    }

    private static byte[] receive(InputStream input) throws Exception {
        byte[] buffer = new byte[32 * 1024];
        int read = input.read(buffer);
        return read < 0 ? new byte[0] : Arrays.copyOf(buffer, read);
    }

    /** The handshake loop as the engine runs it: send what handshake() returns, feed what arrives. */
    private static void handshake(PrivaNiaTls tls, Socket socket) throws Exception {
        byte[] incoming = null;
        while (true) {
            socket.getOutputStream().write(tls.handshake(incoming));
            if (tls.state() != 0) return;
            incoming = receive(socket.getInputStream());
        }
    }

    private static String unwrapLine(PrivaNiaTls tls, InputStream input, byte[] first) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(tls.unwrap(first));
        while (!plain.toString("UTF-8").endsWith("\n")) plain.write(tls.unwrap(receive(input)));
        return plain.toString("UTF-8");
    }

    @Test
    public void sessionCarriesMessagesAndReportsTheCertificate() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        PrivaNiaTls tls = (PrivaNiaTls) activity.createTls("localhost");
        try (Socket socket = connect()) {
            handshake(tls, socket);
            assertEquals(tls.error(), 1, tls.state());
            assertEquals(65536, tls.chainStatus());
            assertEquals(4, tls.policyErrors());
            assertArrayEquals(keys().getCertificate("server").getEncoded(), tls.certificate());
            assertEquals(1, tls.chainCertificates().length);

            socket.getOutputStream().write(tls.wrap("hello\n".getBytes(StandardCharsets.UTF_8)));
            byte[] arrived = receive(socket.getInputStream());
            assertEquals(0, tls.unwrap(Arrays.copyOf(arrived, 3)).length);
            assertEquals("echo:hello\n", unwrapLine(tls, socket.getInputStream(), Arrays.copyOfRange(arrived, 3, arrived.length)));
            socket.getOutputStream().write(tls.takeOutbound());
            assertTrue(tls.close().length > 0);
        }
    }

    @Test
    public void mismatchedNameAndFailedHandshakeAreReported() throws Exception {
        PrivaNiaActivity activity = Engines.start();
        PrivaNiaTls other = (PrivaNiaTls) activity.createTls("other.example");
        try (Socket socket = connect()) {
            handshake(other, socket);
            assertEquals(1, other.state());
            assertEquals(6, other.policyErrors());
        }

        PrivaNiaTls garbage = (PrivaNiaTls) activity.createTls("localhost");
        garbage.handshake(null);
        garbage.handshake("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(2, garbage.state());
        assertFalse(garbage.error().isEmpty());
    }
}
