/*
 * The start, the host's part: brings the app up on Robolectric, the host here, as a person meets
 * it, from the launcher intent of its manifest (LoginActivity), with the stand-ins wired: the
 * stand-in cloud server running with its files in target/cloud, the media stand-in registered,
 * Android's URL handler installed. It writes a picture of the screen to target/start.png.
 *   mvn test -Dtest=Start
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        CloudServer cloud = Host.startCloud(new File("target/cloud"));
        Host.registerMediaProvider();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dmt.magikcloud");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(launcher.getSimpleName() + " is up, its screen in target/start.png; the stand-in server at "
                + Host.url(cloud));
        cloud.stop();
    }
}
