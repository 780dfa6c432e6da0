/*
 * Drives the login screen against a cloud server started fresh in a temporary folder for each
 * test, with the account alice/secret signed up in setUp before the screen is built. Each test
 * enters credentials through Apps.logIn. It then checks the screen that follows, the toasts or
 * field errors shown, and the values left in the app's shared preferences under SESSION, USERNAME,
 * PASSWORD and URL. tearDown stops the server, and one test stops it early to get a connection
 * failure.
 */
package dmt.magikcloud;

import static dmt.magikcloud.Apps.idleUntil;
import static dmt.magikcloud.Apps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import dmt.magikcloud.activity.LoginActivity;
import dmt.magikcloud.activity.MainActivity;
import dmt.magikcloud.engine.Handler;
import dmt.magikcloud.storage.SharedPreferencesStorage;
import host.Host;

/** Log in, and an expired session, against the stand-in cloud server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer cloud;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        cloud = Host.startCloud(tmp.getRoot());
        // The account is created before the login screen exists, so no test needs its own sign-up.
        Handler.signup(null, "alice", "secret", "https://service.example/mobile/reg.jsp");
        // The login screen is built from the package's own launch intent, after checking that this
        // intent names LoginActivity, so the tests start where tapping the app icon would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dmt.magikcloud");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private void logIn(String username, String password, String url) {
        Apps.logIn(login, username, password, url);
    }

    /**
     * Reads a key from the app's shared preferences; the wrong-password test expects an unset
     * SESSION to read as an empty string, not null.
     */
    private static String stored(String key) {
        return SharedPreferencesStorage.getStringValue(RuntimeEnvironment.getApplication(), key);
    }

    @Test
    public void goodCredentialsStoreTheSessionAndOpenTheMainScreen() {
        logIn("alice", "secret", Host.url(cloud));
        next(MainActivity.class);
        // Only non-emptiness is checked, since the session value is issued by the server.
        assertFalse(stored("SESSION").isEmpty());
        assertEquals("alice", stored("USERNAME"));
        assertEquals("secret", stored("PASSWORD"));
        assertEquals(Host.url(cloud), stored("URL"));
        // The login screen finishes itself after opening the main screen; idleUntil is given a
        // label and the condition to wait for.
        idleUntil("login screen closed", login::isFinishing);
    }

    @Test
    public void wrongPasswordIsToldAndNothingStored() {
        logIn("alice", "wrong", Host.url(cloud));
        idleUntil("toast", () -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login must leave SESSION unset.
        assertEquals("", stored("SESSION"));
    }

    @Test
    public void noServerIsAConnectionError() {
        // The server is stopped before logging in, yet its URL is still entered, so the request
        // finds nothing listening.
        cloud.stop();
        logIn("alice", "secret", Host.url(cloud));
        idleUntil("toast", () -> "Connection error.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        // An empty password is flagged on the password field itself; a second attempt with an
        // empty username is then flagged on the username field.
        logIn("alice", "", Host.url(cloud));
        assertEquals("Please fill in the password and try again",
                ((TextView) login.findViewById(R.id.password)).getError().toString());
        logIn("", "secret", Host.url(cloud));
        assertEquals("Please fill in the username and try again",
                ((TextView) login.findViewById(R.id.username)).getError().toString());
        // Neither attempt raised a toast, as both empty fields are turned away on the screen.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anExpiredSessionReturnsToTheLoginScreen() {
        logIn("alice", "secret", Host.url(cloud));
        MainActivity main = next(MainActivity.class);
        // Overwriting SESSION with a value the server never issued, then asking for the server
        // list, makes the app meet an expired session; it must reopen the login screen with an
        // empty username, toast the reason and close the main screen.
        SharedPreferencesStorage.setStringValue(main, "SESSION", "expired");
        Handler.showServerList(main, "", new java.util.ArrayList(), "", Handler.DOWNLOAD);
        LoginActivity again = next(LoginActivity.class);
        assertEquals("", ((TextView) again.findViewById(R.id.username)).getText().toString());
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
        idleUntil("main screen closed", main::isFinishing);
    }
}
