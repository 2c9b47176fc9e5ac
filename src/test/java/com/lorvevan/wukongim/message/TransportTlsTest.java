/*
 * Exercises the client transports against local peers: the TLS socket transport's host-name and
 * pin checks, plain TCP in both directions, and the WebSocket transport over WSS. Class setup
 * makes a test CA and a leaf certificate for several names and points the JVM default trust store
 * at a temporary PKCS12 file holding that CA. Each test hands its transport to the WKConnection
 * singleton and takes a nonzero lastServerFrameMs as proof that bytes came back from the peer.
 */
package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class TransportTlsTest {
    /**
     * Shared by all tests: ca is the trust anchor and serverCerts the leaf-plus-CA chain that
     * every local peer presents.
     */
    static HeldCertificate ca;
    static HandshakeCertificates serverCerts;

    /** A test CA becomes the system trust store, so the system chain check passes and WkTls's own rules decide. */
    @BeforeClass
    public static void trustTestCa() throws Exception {
        // certificateAuthority(0) lets this CA sign leaves but no intermediate CAs.
        ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        // The leaf names localhost, im.test and the wildcard *.x.test, which the host assertions
        // test against.
        HeldCertificate leaf = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("im.test").addSubjectAlternativeName("*.x.test").signedBy(ca).build();
        // The CA is sent along with the leaf, so a pin on the CA's key can match during the
        // handshake.
        serverCerts = new HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate()).build();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("ca", ca.certificate());
        // The trust store properties take a file path, so the keystore goes to a temp file that
        // deleteOnExit removes when the JVM ends.
        File f = File.createTempFile("trust", ".p12");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, "pw".toCharArray());
        }
        // JSSE reads these properties when the default SSL context is first built, so they must be
        // set before any test opens a TLS connection.
        System.setProperty("javax.net.ssl.trustStore", f.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "pw");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterClass
    public static void restoreTrust() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        WkTls.setPins(null);
    }

    /** Opens the TLS transport to the echo peer and tells whether a byte came back through it. */
    static boolean handshake(String expectedHost, int port) throws Exception {
        // The connection singleton is shared by every call, so each handshake closes it before
        // returning.
        WKConnection conn = WKConnection.getInstance();
        XsocketTransport t;
        try {
            t = new XsocketTransport(WkAddr.parse("tls://" + expectedHost + "@127.0.0.1", port), new ConnectionClient(), "t1");
        } catch (java.io.IOException handshakeFailed) {
            return false;
        }
        conn.setTransport(t, "t1");
        t.write(new byte[]{1});
        // Polls up to 300 times at 10 ms, about 3 s, for the echoed byte to arrive as a server
        // frame.
        for (int i = 0; i < 300 && conn.lastServerFrameMs == 0; i++) Thread.sleep(10);
        conn.closeConnect();
        return conn.lastServerFrameMs > 0;
    }

    @Test
    public void tlsChecksSanAndPins() throws Exception {
        // Port 0 picks a free port, and the TLS server listens only on loopback.
        ServerSocket ss = serverCerts.sslContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Serves one connection at a time: it echoes the first byte, then blocks on a second
            // read until the client closes. Errors, failed handshakes included, are swallowed so
            // the loop keeps accepting until the socket is closed.
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    s.getOutputStream().write(s.getInputStream().read());
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            }
        }).start();
        try {
            int port = ss.getLocalPort();
            // An empty pin list lets the name checks pass, while a null list later makes the same
            // handshake fail, so the two settings differ.
            WkTls.setPins(Collections.emptyList());
            assertTrue(handshake("im.test", port));
            assertTrue(handshake("a.x.test", port));
            // Not in the SAN, two labels under the wildcard, or an IP: refused.
            assertFalse(handshake("other.test", port));
            assertFalse(handshake("a.b.x.test", port));
            assertFalse(handshake("127.0.0.1", port));
            // A pin on any certificate of the chain passes; no matching pin aborts.
            WkTls.setPins(Arrays.asList("AAAA", WkTls.spkiSha256(ca.certificate())));
            assertTrue(handshake("im.test", port));
            WkTls.setPins(null);
            assertFalse(handshake("im.test", port));
            // Matching ignores case, and the wildcard needs a label of its own, so x.test does not
            // match *.x.test.
            assertTrue(WkTls.hostMatches("A.X.test", "*.x.TEST"));
            assertFalse(WkTls.hostMatches("x.test", "*.x.test"));
        } finally {
            ss.close();
        }
    }

    /**
     * Polls up to 500 times at 10 ms, then asserts once more so a timeout fails with the condition
     * still false.
     */
    static void await(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void xsocketTransportPassesBytesBothWays() throws Exception {
        BlockingQueue<Integer> got = new LinkedBlockingQueue<>();
        // Plain TCP peer: it records the first byte, answers with 9, then waits on a read until
        // the client side closes.
        try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = ss.accept()) {
                    InputStream in = s.getInputStream();
                    got.add(in.read());
                    s.getOutputStream().write(9);
                    in.read();
                } catch (Exception ignored) {
                }
            }).start();
            XsocketTransport t = new XsocketTransport(WkAddr.parse("tcp://peer@127.0.0.1", ss.getLocalPort()),
                    new ConnectionClient(), "x1");
            WKConnection conn = WKConnection.getInstance();
            conn.setTransport(t, "x1");
            // The transport is open right after construction, before any write.
            assertTrue(t.isOpen());
            assertTrue(t.write(new byte[]{7}));
            // The written byte reached the peer unchanged; the 9 coming back is what sets
            // lastServerFrameMs.
            assertEquals(Integer.valueOf(7), got.poll(5, TimeUnit.SECONDS));
            await(() -> conn.lastServerFrameMs > 0);
            conn.closeConnect();
            // After closeConnect the transport reports closed, and write returns false.
            assertFalse(t.isOpen());
            assertFalse(t.write(new byte[]{7}));
        }
    }

    @Test
    public void wsTransportOpensOverWssAndPassesBinaryFrames() throws Exception {
        BlockingQueue<ByteString> got = new LinkedBlockingQueue<>();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        try (MockWebServer server = new MockWebServer()) {
            // The mock server serves HTTPS with the same leaf chain, which the test CA makes
            // trusted.
            server.useHttps(serverCerts.sslSocketFactory());
            // The only queued response upgrades to a WebSocket that answers each binary message
            // with the single byte 9.
            server.enqueue(new MockResponse.Builder().webSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket ws, ByteString bytes) {
                    got.add(bytes);
                    ws.send(ByteString.of((byte) 9));
                }
            }).build());
            server.start(InetAddress.getLoopbackAddress(), 0);
            WsTransport t = new WsTransport(WkAddr.parse("wss://localhost", server.getPort()), "w1",
                    new WsTransport.Events() {
                        public void onOpen() {
                            events.add("open");
                        }

                        public void onClosed(String label, boolean closeByYourSelf) {
                            events.add(label + " " + closeByYourSelf);
                        }
                    });
            assertEquals("open", events.poll(5, TimeUnit.SECONDS));
            WKConnection conn = WKConnection.getInstance();
            conn.setTransport(t, "w1");
            assertTrue(t.write(new byte[]{7}));
            assertArrayEquals(new byte[]{7}, got.poll(5, TimeUnit.SECONDS).toByteArray());
            await(() -> conn.lastServerFrameMs > 0);
            conn.closeConnect();
            assertFalse(t.isOpen());
            String closed = events.poll(5, TimeUnit.SECONDS);
            // The close label is not fixed, so only the flag is checked: true for a close started
            // by this side.
            assertTrue(closed, closed.endsWith(" true"));
        }
    }
}
