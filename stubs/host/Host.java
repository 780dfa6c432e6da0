/*
 * The host's part, not the app's: wires the stand-ins into the app running on Robolectric.
 * Android's own HTTP handler (which lets the app POST without setDoOutput, as on a phone) takes
 * http URLs, the stand-in cloud server runs on a free loopback port and also answers for the
 * sign-up page's fixed host through the JVM's http proxy settings, and the stand-in media
 * provider is registered for MediaStore.
 */
package host;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import cloud.CloudServer;
import media.MediaProvider;

public class Host {

    /** Once per JVM; a second call (from another sandbox) finds the factory set and keeps it. */
    public static void installUrlHandler() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // the JVM allows one factory, and the first one serves every test
        }
    }

    /**
     * Starts the stand-in cloud server with its files in dir. Loopback addresses bypass the
     * proxy, so the server URL the app is given reaches it directly, and the sign-up page's host
     * reaches it through the proxy.
     */
    public static CloudServer startCloud(File dir) throws IOException {
        installUrlHandler();
        CloudServer cloud = new CloudServer(0, dir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
        return cloud;
    }

    public static String url(CloudServer cloud) {
        return "http://127.0.0.1:" + cloud.getPort();
    }

    public static void registerMediaProvider() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }
}
