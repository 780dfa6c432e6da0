/*
 * Walks from the login screen to the sign-up screen and submits a username and password to a cloud
 * server started per test in a temporary folder. signUp builds a new login screen on each call, so
 * a test can sign up twice against the same server and see the second attempt meet the account the
 * first one created.
 */
package dmt.magikcloud;

import static dmt.magikcloud.Apps.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import dmt.magikcloud.activity.LoginActivity;
import dmt.magikcloud.activity.SignupActivity;
import host.Host;

/** Sign up from the login screen, against the stand-in sign-up page. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = Host.startCloud(tmp.getRoot());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private SignupActivity signUp(String username, String password) {
        // A fresh login screen per call; its sign-up button opens the sign-up screen, whose fields
        // are filled before its own sign-up button is pressed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signup).performClick();
        SignupActivity signup = Apps.next(SignupActivity.class);
        ((TextView) signup.findViewById(R.id.username)).setText(username);
        ((TextView) signup.findViewById(R.id.password)).setText(password);
        signup.findViewById(R.id.signup).performClick();
        return signup;
    }

    @Test
    public void aNewNameSignsUpAndATakenOneIsRefusedWithTheReason() {
        SignupActivity first = signUp("bob", "pw");
        idleUntil("sign-up toast", () -> "Sign up successed".equals(ShadowToast.getTextOfLatestToast()));
        // Success closes the sign-up screen.
        assertTrue(first.isFinishing());

        // The same name on the same server is refused with the server's reason, and the screen
        // stays open for another try.
        SignupActivity second = signUp("bob", "other");
        idleUntil("refusal toast", () -> "Username already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!second.isFinishing());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        SignupActivity signup = signUp("bob", "");
        // An empty password is flagged on its field and no toast is shown, so the screen turns it
        // away before asking the server.
        assertEquals("Please fill in the password and try again",
                ((TextView) signup.findViewById(R.id.password)).getError().toString());
        assertNull(ShadowToast.getLatestToast());
    }
}
