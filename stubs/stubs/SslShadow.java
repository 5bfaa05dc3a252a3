// Stand-in for the native part of Ssl (SslInitFun/SslConnectFun/SslSendFun/SslRecvFun/
// SslCloseFun): real TLS made with the JDK's javax.net.ssl, one connection at a time.
// SslInitFun(key, cert, ca) reads three files: an unencrypted PKCS#8 PEM private key
// ("BEGIN PRIVATE KEY", RSA or EC, as `openssl genpkey` / `openssl req -nodes` write it), the
// X.509 certificate for that key and the CA certificate (PEM or DER). A missing or unreadable
// file gives FILE_ERROR, other content BAD_PEM. SslConnectFun trusts only that CA, presents the
// key and certificate when the server asks, and checks no host name (the CA decides). Send and
// recv behave and fail as SocketShadow's (recv timeOut in milliseconds); a failed call also sets
// SysCmd.GetLastErrNo to its code.
package stubs;

import com.bw.help.appfun.Ssl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

@Implements(Ssl.class)
public class SslShadow {
    public static final int FILE_ERROR = -5;
    public static final int BAD_PEM = -6;
    public static final int NOT_INITIALISED = -7;

    static SSLContext context;
    static SSLSocket conn;

    @Implementation
    protected static int SslInitFun(String PKEY_FILE, String CERT_FILE, String CACERT) {
        context = null;
        byte[] key, cert, ca;
        try {
            key = Files.readAllBytes(Paths.get(PKEY_FILE));
            cert = Files.readAllBytes(Paths.get(CERT_FILE));
            ca = Files.readAllBytes(Paths.get(CACERT));
        } catch (IOException | RuntimeException e) {
            return SysCmdShadow.failWith(FILE_ERROR);
        }
        try {
            char[] pass = new char[0];
            KeyStore own = KeyStore.getInstance("PKCS12");
            own.load(null, null);
            own.setKeyEntry("key", privateKey(key), pass, new Certificate[] {certificate(cert)});
            KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(own, pass);
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("ca", certificate(ca));
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            context = c;
            return 0;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            return SysCmdShadow.failWith(BAD_PEM);
        }
    }

    @Implementation
    protected static int SslConnectFun(String strIp, int strPort) {
        SslCloseFun();
        if (context == null) {
            return SysCmdShadow.failWith(NOT_INITIALISED);
        }
        java.net.Socket plain = new java.net.Socket();
        try {
            plain.connect(new InetSocketAddress(strIp, strPort), SocketShadow.CONNECT_TIMEOUT_MS);
            plain.setSoTimeout(SocketShadow.CONNECT_TIMEOUT_MS);
            SSLSocket s = (SSLSocket) context.getSocketFactory()
                    .createSocket(plain, strIp, strPort, true);
            s.startHandshake();
            conn = s;
            return 0;
        } catch (IOException | RuntimeException e) {
            SocketShadow.close(plain);
            return SysCmdShadow.failWith(SocketShadow.CONNECT_FAILED);
        }
    }

    @Implementation
    protected static int SslSendFun(byte[] data, int len) {
        return SocketShadow.send(conn, data, len);
    }

    @Implementation
    protected static int SslRecvFun(byte[] data, int maxlen, int timeOut) {
        return SocketShadow.recv(conn, data, maxlen, timeOut);
    }

    @Implementation
    protected static void SslCloseFun() {
        SocketShadow.close(conn);
        conn = null;
    }

    @Resetter
    public static void reset() {
        SslCloseFun();
        context = null;
    }

    private static PrivateKey privateKey(byte[] pem) throws GeneralSecurityException {
        String text = new String(pem, StandardCharsets.US_ASCII);
        int begin = text.indexOf("-----BEGIN PRIVATE KEY-----");
        int end = text.indexOf("-----END PRIVATE KEY-----");
        if (begin < 0 || end < begin) {
            throw new GeneralSecurityException("no PKCS#8 PEM key");
        }
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder()
                .decode(text.substring(begin + 27, end)));
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (GeneralSecurityException e) {
            return KeyFactory.getInstance("EC").generatePrivate(spec);
        }
    }

    private static Certificate certificate(byte[] data) throws GeneralSecurityException {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data));
    }
}
