package dmt.magikcloud;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cloud.CloudServer;
import dmt.magikcloud.activity.LoginActivity;
import dmt.magikcloud.activity.MainActivity;
import dmt.magikcloud.engine.Handler;
import host.Host;

/** What the tests share: waiting for the app's worker threads, and following its screens. */
public class Apps {

    /** Runs the main looper, where the workers post their results, until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the app to start an activity of that class and brings it up as Android would. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        idleUntil(type.getSimpleName(), () -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null && started[0].getComponent().getClassName().equals(type.getName());
        });
        T activity = Robolectric.buildActivity(type, started[0]).setup().get();
        assertNotNull(activity);
        return activity;
    }

    /** The list or grid of that id once every row of its adapter is on screen. */
    public static <T extends AbsListView> T list(Activity activity, int id) {
        idleUntil("list", () -> {
            AbsListView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount();
        });
        return activity.findViewById(id);
    }

    /** The text of the view of that id in each row. */
    public static List<String> texts(AbsListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    public static void click(AbsListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The first view on the activity's screen that shows this text, or null. */
    public static View findText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    public static AlertDialog dialogTitled(String title) {
        idleUntil(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the login screen and presses Login. */
    public static void logIn(LoginActivity login, String username, String password, String url) {
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        ((TextView) login.findViewById(R.id.url)).setText(url);
        login.findViewById(R.id.login).performClick();
    }

    /** Signs "alice" up on the stand-in server and logs her in from the launcher screen. */
    public static MainActivity loggedIn(CloudServer cloud) throws Exception {
        Handler.signup(null, "alice", "secret", "https://service.example/mobile/reg.jsp");
        logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "alice", "secret", Host.url(cloud));
        return next(MainActivity.class);
    }

    /** A real picture file (PNG or JPEG by its name) of the given size, half red, half blue. */
    public static File picture(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, x < width / 2 ? 0xff0000 : 0x0000ff);
        ImageIO.write(image, file.getName().endsWith(".png") ? "png" : "jpg", file);
        return file;
    }

    /** A media file of size random bytes, told to the media provider with its duration. */
    public static File media(Uri volume, File file, int size, long duration) throws IOException {
        file.getParentFile().mkdirs();
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        Files.write(file.toPath(), content);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
        RuntimeEnvironment.getApplication().getContentResolver().insert(volume, values);
        return file;
    }
}
