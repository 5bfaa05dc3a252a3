/*
 * Tests the Ssl client against an in-process TLS server that demands a client certificate. openssl
 * makes two self-signed certificates: "me" serves as the server's key, the client's key and the CA
 * at once, while "other" signed nothing used here. The server thread accepts two connections, one
 * for the attempt with the wrong CA and one for the good one, records the client's certificate and
 * echoes five bytes. Ssl is checked to fail without a readable CA, fail with the wrong CA, then
 * send, receive and present its own certificate.
 */
package com.bw.help.appfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;

@RunWith(DeviceRunner.class)
public class SslTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written by the server thread and read by the test after join.
     */
    private volatile Certificate peer;

    // a self-signed EC key and certificate for CN=127.0.0.1, made by the openssl command
    private String openssl(String name, String... more) throws Exception {
        // Runs in the temporary folder, so the key and certificate land there and go with it; the
        // returned path has no extension, and callers add .key, .pem or .p12.
        File dir = tmp.getRoot();
        String[] cmd = {"openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt",
            "ec_paramgen_curve:prime256v1", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
            "-keyout", name + ".key", "-out", name + ".pem"};
        // inheritIO puts openssl's output into the test log; a non-zero exit fails the test at
        // once.
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
        // The optional second command runs in the same folder after the certificate exists; here
        // it bundles me.key and me.pem into me.p12 under the password pw.
        if (more.length > 0) {
            assertEquals(0, new ProcessBuilder(more).directory(dir).inheritIO().start().waitFor());
        }
        return new File(dir, name).getPath();
    }

    @Test
    public void talksTlsWithTheGivenKeyAndCaOnly() throws Exception {
        String me = openssl("me", "openssl", "pkcs12", "-export", "-inkey", "me.key", "-in",
                "me.pem", "-out", "me.p12", "-passout", "pass:pw");
        String other = openssl("other");
        // the server is me too: it presents my certificate and wants it back
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The one store gives both the server's key and its trust material, so the server presents
        // the "me" certificate and expects the client to present it too.
        ks.load(new FileInputStream(me + ".p12"), "pw".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(ks, "pw".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        // Without this a client could connect with no certificate, and SslInit's key and
        // certificate would go untested.
        server.setNeedClientAuth(true);
        Thread echo = new Thread() {
            @Override
            public void run() {
                // Two accepts: the wrong-CA attempt fails its handshake and ends in the catch, and
                // the second serves the connection that works.
                for (int i = 0; i < 2; i++) {
                    try (SSLSocket c = (SSLSocket) server.accept()) {
                        byte[] b = new byte[5];
                        new DataInputStream(c.getInputStream()).readFully(b);
                        // Taken before the echo is written, so it is set by the time the client
                        // has read its five bytes back.
                        peer = c.getSession().getPeerCertificates()[0];
                        c.getOutputStream().write(b);
                    } catch (Exception e) {
                        // the untrusted client's handshake fails here
                    }
                }
            }
        };
        echo.start();
        int port = server.getLocalPort();

        Ssl ssl = new Ssl();
        // A CA file that does not exist makes SslInit fail, and a connect after that failed init
        // must fail too.
        assertTrue(ssl.SslInit(me + ".key", me + ".pem", tmp.getRoot() + "/none.pem") < 0);
        assertTrue(ssl.SslConnect("127.0.0.1", port) < 0);
        // a CA that did not sign the server's certificate
        assertEquals(0, ssl.SslInit(me + ".key", me + ".pem", other + ".pem"));
        assertTrue(ssl.SslConnect("127.0.0.1", port) < 0);

        assertEquals(0, ssl.SslInit(me + ".key", me + ".pem", me + ".pem"));
        assertEquals(0, ssl.SslConnect("127.0.0.1", port));
        assertEquals(5, ssl.SslSend("hello".getBytes(), 5));
        byte[] buf = new byte[16];
        assertEquals(5, ssl.SslRecv(buf, 16, 10000));
        assertEquals("hello", new String(buf, 0, 5));
        // The server saw the key store's own certificate as the client's, so SslInit's client key
        // and certificate were the ones presented.
        assertEquals(ks.getCertificate(ks.aliases().nextElement()), peer);
        ssl.SslClose();
        echo.join();
        server.close();
    }
}
