/*
 * The host's part, not the app's: wires the stand-ins into the app running on Robolectric.
 * Android's own HTTP and HTTPS handlers (which let the app POST without setDoOutput, as on a
 * phone) take http and https URLs, with Android's host name check. The stand-in cloud server
 * runs on a free loopback port. It also answers for the sign-up page's fixed https host: the
 * JVM's https proxy settings send that host to a small tunnel here, which ends the TLS with a
 * certificate made for the host by the JDK's keytool (and trusted as the phone would trust the
 * real one) and hands the requests on to the stand-in server. The stand-in media provider is
 * registered for MediaStore.
 */
package host;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import cloud.CloudServer;
import media.MediaProvider;

public class Host {
    /** The sign-up page's host, as SignupActivity names it. */
    private static final String SIGNUP_HOST = "service.example";

    /** Once per JVM; a second call (from another sandbox) finds the factory set and keeps it. */
    public static void installUrlHandler() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler()
                    : "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySet) {
            // the JVM allows one factory, and the first one serves every test
        }
    }

    /**
     * Starts the stand-in cloud server with its files in dir. The server URL the app is given
     * reaches it directly, and the sign-up page's host reaches it through the tunnel.
     */
    public static CloudServer startCloud(File dir) throws IOException {
        installUrlHandler();
        CloudServer cloud = new CloudServer(0, dir);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(startTunnel(signupTls(), cloud.getPort())));
        return cloud;
    }

    private static SSLContext signupTls;

    /** The sign-up host's key and certificate, made once per JVM, and the trust in it. */
    private static synchronized SSLContext signupTls() throws IOException {
        if (signupTls != null)
            return signupTls;
        try {
            File store = File.createTempFile("signup", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", SIGNUP_HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=" + SIGNUP_HOST, "-ext", "SAN=dns:" + SIGNUP_HOST, "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "signup").inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "signup".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "signup".toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
            return signupTls = tls;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A proxy that answers each CONNECT, ends its TLS and passes the plain bytes to the port. */
    private static int startTunnel(SSLContext tls, int port) throws IOException {
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, tls, port)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        return proxy.getLocalPort();
    }

    private static void tunnel(Socket client, SSLContext tls, int port) {
        try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // the CONNECT request ends with an empty line
            InputStream request = client.getInputStream();
            for (int ends = 0, b; ends < 4; ends = b == "\r\n".charAt(ends % 2) ? ends + 1 : b == '\r' ? 1 : 0) {
                if ((b = request.read()) < 0)
                    return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, SIGNUP_HOST, client.getPort(), true);
            secure.setUseClientMode(false);
            Thread up = new Thread(() -> copy(secure, plain));
            up.start();
            copy(plain, secure);
            up.join();
        } catch (Exception e) {
            // the app closed its connection
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Copies until either side ends, then closes both. */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other direction closed the sockets
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static String url(CloudServer cloud) {
        return "http://127.0.0.1:" + cloud.getPort();
    }

    public static void registerMediaProvider() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }
}
