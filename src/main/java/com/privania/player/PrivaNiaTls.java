/*
 * Drives a client-side TLS session over an SSLEngine with no socket of its own, so the caller
 * moves raw network bytes in and out as byte arrays. After construction, the caller passes
 * received bytes to handshake() and sends what it returns until state() leaves 0. After that,
 * wrap() encrypts outgoing data, unwrap() decrypts incoming data, takeOutbound() hands over
 * records the engine produced while unwrapping, and close() yields the closing records. The chain
 * and its status are captured during the handshake and summed up in policyErrors when it
 * completes. readLock guards the inbound buffers and the closed flag, and writeLock guards every
 * wrap and pendingOut; when both are held, readLock is always taken first.
 */
package com.privania.player;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PrivaNiaTls {
    /**
     * Bit flags OR'd into chainStatus by the recording trust manager below.
     */
    private static final int NOT_TIME_VALID = 1;
    private static final int UNTRUSTED_ROOT = 32;
    private static final int PARTIAL_CHAIN = 65536;

    private final String host;
    private final SSLEngine engine;
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    /**
     * Records produced by post-handshake work inside unwrap(), waiting for takeOutbound().
     */
    private final ByteArrayOutputStream pendingOut = new ByteArrayOutputStream();
    /**
     * Both inbound buffers stay in write mode between calls, with position counting the bytes
     * held, so each unwrap flips first and compacts or clears afterwards.
     */
    private ByteBuffer netIn;
    private ByteBuffer appIn;
    private int state; // 0 pending, 1 ready, 2 failed
    private String error = "";
    private boolean closed;
    /**
     * Written from inside the engine during the handshake and read by accessors that take no lock,
     * hence volatile.
     */
    private volatile X509Certificate[] chain;
    private volatile int chainStatus;
    /**
     * Bit set computed by finish(): 1 when no certificates were seen, 2 when the host name does
     * not verify, 4 when chainStatus is nonzero; it stays 0 until the handshake completes.
     */
    private int policyErrors;

    PrivaNiaTls(String host) throws Exception {
        this.host = host;
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store loads the platform's default trusted roots; the first X509 manager
        // found does the actual verification, and if none exists every chain is marked
        // UNTRUSTED_ROOT.
        trustFactory.init((KeyStore) null);
        X509TrustManager trusted = null;
        for (TrustManager manager : trustFactory.getTrustManagers())
            if (manager instanceof X509TrustManager) {
                trusted = (X509TrustManager) manager;
                break;
            }
        X509TrustManager observed = trusted;
        // Records the chain and its validation status instead of rejecting it; the caller decides
        X509TrustManager recorder = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {
                PrivaNiaTls.this.chain = chain;
                int status = 0;
                // Every certificate's dates are checked against the current clock, and one failure
                // anywhere sets NOT_TIME_VALID.
                for (X509Certificate certificate : chain) {
                    try {
                        certificate.checkValidity();
                    } catch (CertificateNotYetValidException | CertificateExpiredException clockFailure) {
                        status |= NOT_TIME_VALID;
                    }
                }
                if (observed == null) status |= UNTRUSTED_ROOT;
                else {
                    try {
                        observed.checkServerTrusted(chain, authType);
                    } catch (CertificateException untrusted) {
                        // A platform rejection adds a flag only when the dates were fine: a single
                        // certificate counts as PARTIAL_CHAIN and a longer chain as
                        // UNTRUSTED_ROOT. E.g. a lone in-date self-signed certificate yields
                        // PARTIAL_CHAIN, while an expired one yields only NOT_TIME_VALID.
                        if (status == 0) status |= chain.length > 1 ? UNTRUSTED_ROOT : PARTIAL_CHAIN;
                    }
                }
                chainStatus = status;
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{recorder}, null);
        engine = context.createSSLEngine(host, 443);
        engine.setUseClientMode(true);
        // SNI is sent only for host names; isAddress treats any value containing a colon, or made
        // only of digits and dots, as a literal address.
        if (!isAddress(host)) {
            SSLParameters parameters = engine.getSSLParameters();
            parameters.setServerNames(Collections.singletonList(
                    new SNIHostName(host)));
            engine.setSSLParameters(parameters);
        }
        SSLSession probe = engine.getSession();
        int packetSize = probe.getPacketBufferSize();
        int applicationSize = probe.getApplicationBufferSize();
        // Twice the session's sizes leaves room for more than one record before any growth is
        // needed.
        netIn = ByteBuffer.allocate(packetSize * 2);
        appIn = ByteBuffer.allocate(applicationSize * 2);
        engine.beginHandshake();
    }

    private static boolean isAddress(String value) {
        return value.indexOf(':') >= 0 || value.matches("[0-9.]+");
    }

    int state() {
        return state;
    }

    String error() {
        return error;
    }

    /**
     * Advances the handshake as far as the buffered bytes allow and returns the records to send;
     * pass each new batch of received bytes, or null to just continue. It leaves state 0 when more
     * input is needed, 1 when done and 2 on failure, and bytes produced before a failure are still
     * returned.
     */
    byte[] handshake(byte[] incoming) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (readLock) {
        try {
            if (incoming != null) append(incoming);
            while (true) {
                SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
                if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    synchronized (writeLock) {
                        ByteBuffer packet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                        // Handshake messages are produced by wrapping an empty application buffer.
                        SSLEngineResult result = engine.wrap(ByteBuffer.allocate(0), packet);
                        ((Buffer) packet).flip();
                        out.write(packet.array(), 0, packet.limit());
                        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                            fail("The TLS server closed the connection during the handshake.");
                            return out.toByteArray();
                        }
                    }
                } else if (status == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    ((Buffer) netIn).flip();
                    SSLEngineResult result = engine.unwrap(netIn, appIn);
                    netIn.compact();
                    // Underflow means the buffered record is incomplete, so make room for a full
                    // packet and wait for more bytes.
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        growNetIn();
                        state = 0;
                        return out.toByteArray();
                    }
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        // Overflow here grows appIn without draining it; any plaintext it holds is
                        // returned by the next unwrap().
                        growAppIn();
                    } else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                        fail("The TLS server closed the connection during the handshake.");
                        return out.toByteArray();
                    }
                } else if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    // Delegated tasks run on the calling thread before the loop reads the status
                    // again.
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) task.run();
                } else {
                    // FINISHED or NOT_HANDSHAKING: the captured chain is scored before the session
                    // is reported ready.
                    finish();
                    state = 1;
                    return out.toByteArray();
                }
            }
        } catch (SSLException failure) {
            fail(failure.getMessage() != null ? failure.getMessage() : failure.toString());
            return out.toByteArray();
        }
        }
    }

    /**
     * Decrypts every complete record that is buffered and returns the plaintext, which is empty
     * when only part of a record has arrived. Plaintext left over from the handshake comes first.
     * Once a close record arrives, closed is set and later calls only drain what remains.
     */
    byte[] unwrap(byte[] incoming) throws SSLException {
        synchronized (readLock) {
        if (incoming != null) append(incoming);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drainApplication(out);
        while (!closed) {
            ((Buffer) netIn).flip();
            SSLEngineResult result = engine.unwrap(netIn, appIn);
            netIn.compact();
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                growNetIn();
                break;
            }
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // Plaintext already produced is moved out before growing, so the larger buffer
                // only needs room for the next record.
                drainApplication(out);
                growAppIn();
                continue;
            }
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) closed = true;
            drainApplication(out);
            // Records the engine must send in answer to post-handshake messages go to pendingOut,
            // because this method's result carries only plaintext.
            runPostHandshake();
            // A pass that neither consumed nor produced bytes means nothing more can be done now;
            // stopping here keeps the loop from spinning.
            if (result.bytesConsumed() == 0 && result.bytesProduced() == 0) break;
        }
        return out.toByteArray();
        }
    }

    boolean closed() {
        synchronized (readLock) { return closed; }
    }

    /**
     * Splits plain into as many records as needed, each sized by the session's packet size; an
     * empty array yields an empty result because the loop never runs. Throws once the engine has
     * closed.
     */
    byte[] wrap(byte[] plain) throws SSLException {
        synchronized (writeLock) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteBuffer input = ByteBuffer.wrap(plain);
            while (input.hasRemaining()) {
                ByteBuffer packet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                SSLEngineResult result = engine.wrap(input, packet);
                ((Buffer) packet).flip();
                out.write(packet.array(), 0, packet.limit());
                if (result.getStatus() == SSLEngineResult.Status.CLOSED)
                    throw new SSLException("The TLS session is closed.");
            }
            return out.toByteArray();
        }
    }

    /**
     * Returns and empties pendingOut, which is empty when nothing is waiting.
     */
    byte[] takeOutbound() {
        synchronized (writeLock) {
            byte[] bytes = pendingOut.toByteArray();
            pendingOut.reset();
            return bytes;
        }
    }

    /**
     * Starts the closing exchange and returns the close records to send. The loop also stops when
     * a wrap produces nothing, so it cannot spin if the engine never reports outbound done, and an
     * SSLException ends it with whatever was produced.
     */
    byte[] close() {
        synchronized (writeLock) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                engine.closeOutbound();
                while (!engine.isOutboundDone()) {
                    ByteBuffer packet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                    engine.wrap(ByteBuffer.allocate(0), packet);
                    ((Buffer) packet).flip();
                    if (packet.limit() == 0) break;
                    out.write(packet.array(), 0, packet.limit());
                }
            } catch (SSLException ignored) {}
            return out.toByteArray();
        }
    }

    /**
     * DER encoding of the first certificate in the captured chain, the server's own; null when no
     * chain was seen or encoding fails.
     */
    byte[] certificate() {
        X509Certificate[] peers = chain;
        if (peers == null || peers.length == 0) return null;
        try { return peers[0].getEncoded(); } catch (Exception ignored) { return null; }
    }

    byte[][] chainCertificates() {
        X509Certificate[] peers = chain;
        if (peers == null) return new byte[0][];
        byte[][] bytes = new byte[peers.length][];
        for (int i = 0; i < peers.length; i++) {
            // A certificate that fails to encode becomes an empty entry, so the indexes still
            // match the chain.
            try { bytes[i] = peers[i].getEncoded(); } catch (Exception ignored) { bytes[i] = new byte[0]; }
        }
        return bytes;
    }

    int chainStatus() {
        return chainStatus;
    }

    int policyErrors() {
        return policyErrors;
    }

    private void finish() {
        int errors = 0;
        // With no chain the other checks are skipped, so the result is exactly 1.
        if (chain == null || chain.length == 0) errors |= 1;
        else {
            if (chainStatus != 0) errors |= 4;
            // The platform's default host name verifier checks host against the negotiated
            // session; e.g. a trusted chain for another name gives 2, and an expired chain for
            // this name gives 4.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, engine.getSession()))
                errors |= 2;
        }
        policyErrors = errors;
    }

    private void fail(String message) {
        error = message;
        state = 2;
    }

    private void runPostHandshake() throws SSLException {
        while (true) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) task.run();
                continue;
            }
            if (status != SSLEngineResult.HandshakeStatus.NEED_WRAP) return;
            synchronized (writeLock) {
                ByteBuffer packet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                engine.wrap(ByteBuffer.allocate(0), packet);
                ((Buffer) packet).flip();
                pendingOut.write(packet.array(), 0, packet.limit());
            }
        }
    }

    private void append(byte[] bytes) {
        // Grows only when the new bytes don't fit, to the held bytes plus the incoming bytes plus
        // one packet; e.g. 100 held, 5000 incoming and 3000 free give a capacity of 5100 plus one
        // packet size.
        if (netIn.remaining() < bytes.length) {
            ByteBuffer expanded = ByteBuffer.allocate(netIn.position() + bytes.length
                    + engine.getSession().getPacketBufferSize());
            ((Buffer) netIn).flip();
            expanded.put(netIn);
            netIn = expanded;
        }
        netIn.put(bytes);
    }

    private void drainApplication(ByteArrayOutputStream out) {
        ((Buffer) appIn).flip();
        // Copies everything unwrapped so far and empties the buffer for the next unwrap.
        out.write(appIn.array(), appIn.position(), appIn.remaining());
        ((Buffer) appIn).clear();
    }

    /**
     * Ensures at least one full packet of free space after the held bytes; e.g. a capacity of
     * 33000 holding 20000 with a 16709-byte packet grows to 36709, while a capacity of 40000 is
     * left alone.
     */
    private void growNetIn() {
        int needed = engine.getSession().getPacketBufferSize();
        if (netIn.capacity() - netIn.position() >= needed) return;
        ByteBuffer expanded = ByteBuffer.allocate(netIn.position() + needed);
        ((Buffer) netIn).flip();
        expanded.put(netIn);
        netIn = expanded;
    }

    /**
     * Adds one application buffer size each time and keeps any plaintext already held.
     */
    private void growAppIn() {
        ByteBuffer expanded = ByteBuffer.allocate(appIn.capacity()
                + engine.getSession().getApplicationBufferSize());
        ((Buffer) appIn).flip();
        expanded.put(appIn);
        appIn = expanded;
    }
}
