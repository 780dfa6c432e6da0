/*
 * Runs the app under Robolectric against a cloud server that Host starts over a temporary folder,
 * with alice logged in. The server holds sea.png, notes.txt and Holiday/beach.jpg. Each test
 * drives the tabs, the list rows and the download button, then idles the main looper until a list,
 * dialog or toast shows up. It then compares the downloaded bytes with the server's files. Some
 * tests rewrite or delete a server file partway through to make a download fail, then restore it
 * for the retry.
 */
package dmt.magikcloud;

import static dmt.magikcloud.Apps.click;
import static dmt.magikcloud.Apps.dialogTitled;
import static dmt.magikcloud.Apps.findText;
import static dmt.magikcloud.Apps.idleUntil;
import static dmt.magikcloud.Apps.list;
import static dmt.magikcloud.Apps.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cloud.CloudServer;
import dmt.magikcloud.activity.MainActivity;
import dmt.magikcloud.storage.SharedPreferencesStorage;
import host.Host;

/** The main screen's tabs, browsing My Cloud and downloading from it. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A fresh server per test, stopped in tearDown; home is alice's folder on it, and files
     * written there show up in later listings.
     */
    private CloudServer cloud;
    private MainActivity main;
    private File home;
    /** Three download patches of 65536 bytes, the last one short. */
    private final byte[] plans = "plans\n".repeat(25000).getBytes();

    @Before
    public void setUp() throws Exception {
        cloud = Host.startCloud(tmp.getRoot());
        // Signs up, logs in and returns the MainActivity that the login starts, so each test
        // begins on the main screen.
        main = Apps.loggedIn(cloud);
        home = new File(tmp.getRoot(), "files/alice");
        Apps.picture(new File(home, "sea.png"), 300, 200);
        // 6 bytes times 25000 is 150000 bytes, which splits into 65536 + 65536 + 18928: two full
        // patches and a short third.
        Files.write(new File(home, "notes.txt").toPath(), plans);
        // A subfolder puts one folder row at the top of the root listing, ahead of the two files.
        Apps.picture(new File(home, "Holiday/beach.jpg"), 100, 100);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The My Cloud list on screen once it shows the location, and the names of its rows. */
    private ListView cloudList(String location) {
        // The path label names the folder shown, so waiting for it first means the rows read next
        // belong to that folder and not the previous one.
        idleUntil(location, () -> {
            TextView path = main.findViewById(R.id.path);
            return path != null && path.getText().toString().equals(" Location : My Cloud" + location);
        });
        return list(main, R.id.server_list);
    }

    private void openMyCloud() {
        ActionBar bar = main.getActionBar();
        // Tab 1's listener has no fragment, so selecting it loads the root listing through
        // Handler.showServerList.
        bar.selectTab(bar.getTabAt(1));
    }

    @Test
    public void theMainScreenOpensOnMyPhoneWithMyCloudBeside() {
        ActionBar bar = main.getActionBar();
        assertEquals("My Phone", bar.getTabAt(0).getText());
        assertEquals("My Cloud", bar.getTabAt(1).getText());
        // Tab 0 is selected on creation, so My Phone's list is the one on screen.
        assertEquals(0, bar.getSelectedNavigationIndex());
        ListView phone = main.findViewById(R.id.my_phone_list_view);
        assertEquals(6, phone.getAdapter().getCount());
        openMyCloud();
        cloudList("");
        bar.selectTab(bar.getTabAt(0));
        // Going back to tab 0 puts the phone fragment in place of the cloud list, so server_list
        // must disappear.
        idleUntil("My Phone again", () -> main.findViewById(R.id.my_phone_list_view) != null
                && main.findViewById(R.id.server_list) == null);
    }

    @Test
    public void myCloudListsFoldersThenFilesWithThumbnailsAndGoesDownAndUp() {
        openMyCloud();
        ListView root = cloudList("");
        // Folders come before files, so Holiday is row 0 and sea.png is row 2.
        assertEquals(List.of("Holiday", "notes.txt", "sea.png"), texts(root, R.id.server_list_name));
        ImageView seaImage = root.getChildAt(2).findViewById(R.id.server_list_image);
        // The thumbnail arrives later than the row, so this waits until a bitmap 128 pixels wide
        // is set.
        idleUntil("thumbnail", () -> seaImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) seaImage.getDrawable()).getBitmap().getWidth() == 128);

        click(root, 0);
        ListView holiday = cloudList("/Holiday");
        // Inside a subfolder the first row is Up, and clicking it returns to the root listing.
        assertEquals(List.of("Up", "beach.jpg"), texts(holiday, R.id.server_list_name));
        click(holiday, 0);
        assertEquals(List.of("Holiday", "notes.txt", "sea.png"), texts(cloudList(""), R.id.server_list_name));
    }

    @Test
    public void noServerShowsTheConnectionErrorAndTryAgainReloads() {
        // The listing reads the saved URL, so pointing it at an address with no server makes My
        // Cloud fail.
        SharedPreferencesStorage.setStringValue(main, "URL", "http://127.0.0.1:1");
        openMyCloud();
        idleUntil("error view", () -> main.findViewById(R.id.server_list) == null && findText(main, "Connection Error!") != null);
        SharedPreferencesStorage.setStringValue(main, "URL", Host.url(cloud));
        // Try again reloads with the restored URL, and the error view gives way to the root list.
        findText(main, "Try again").performClick();
        assertEquals(List.of("Holiday", "notes.txt", "sea.png"), texts(cloudList(""), R.id.server_list_name));
    }

    private static File downloaded(String folder, String name) {
        // Downloads land in a folder chosen by file type under external storage, for example
        // Pictures/Magik Cloud/sea.png.
        return new File(Environment.getExternalStorageDirectory(), folder + "/Magik Cloud/" + name);
    }

    private void pressDownloadAndWait() {
        // Clearing toasts keeps a Completed from an earlier download from passing as this one's.
        ShadowToast.reset();
        main.findViewById(R.id.uploadDownloadBtn).performClick();
    }

    @Test
    public void selectedFilesLandByTypeAndAnExistingNameCanBeRenamed() throws Exception {
        openMyCloud();
        ListView root = cloudList("");
        // Clicking a file row selects it instead of opening it, and the button counts the
        // selection.
        click(root, 1);
        click(root, 2);
        Button download = main.findViewById(R.id.uploadDownloadBtn);
        assertEquals("Selected file (2), Download", download.getText().toString());

        pressDownloadAndWait();
        idleUntil("Completed", () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(new File(home, "sea.png").toPath()), Files.readAllBytes(downloaded("Pictures", "sea.png").toPath()));
        assertArrayEquals(plans, Files.readAllBytes(downloaded("Download", "notes.txt").toPath()));

        // The same two files again meet existing names, so the question comes once per file.
        pressDownloadAndWait();
        for (int i = 0; i < 2; i++) {
            AlertDialog exists = dialogTitled("The file name already exist");
            exists.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // Clearing the latest dialog makes the next dialogTitled wait for the second question
            // instead of returning the first one again.
            ShadowAlertDialog.reset();
        }
        idleUntil("Completed", () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(new File(home, "sea.png").toPath()), Files.readAllBytes(downloaded("Pictures", "sea_1.png").toPath()));
        assertArrayEquals(plans, Files.readAllBytes(downloaded("Download", "notes_1.txt").toPath()));
    }

    @Test
    public void aRenamedDownloadResumesIntoTheSameFile() throws Exception {
        // A local notes.txt with other content forces the name question on the first download.
        downloaded("Download", "").mkdirs();
        Files.write(downloaded("Download", "notes.txt").toPath(), "mine".getBytes());
        openMyCloud();
        click(cloudList(""), 1);
        pressDownloadAndWait();
        AlertDialog exists = dialogTitled("The file name already exist");
        exists.onBackPressed();
        // The back key leaves the name question open.
        assertTrue("only a button closes the question", exists.isShowing());
        // The server loses the third patch while the question is open.
        File notes = new File(home, "notes.txt");
        // Cutting the server file to 131072 bytes leaves two patches, so asking for the third
        // fails after the rename.
        Files.write(notes.toPath(), java.util.Arrays.copyOf(plans, 2 * 65536));
        exists.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog failed = dialogTitled("Download Error:Server Error:notes.txt");
        failed.onBackPressed();
        assertTrue("only Yes or No closes the question", failed.isShowing());
        Files.write(notes.toPath(), plans);
        // No on the error question retries. The download then ends in notes_1.txt with the full
        // 150000 bytes, notes_2.txt never appears, and the local notes.txt keeps "mine".
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("Completed", () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(plans, Files.readAllBytes(downloaded("Download", "notes_1.txt").toPath()));
        assertFalse(downloaded("Download", "notes_2.txt").exists());
        assertArrayEquals("mine".getBytes(), Files.readAllBytes(downloaded("Download", "notes.txt").toPath()));
    }

    @Test
    public void aFailedDownloadAsksToTryAgain() throws Exception {
        openMyCloud();
        click(cloudList(""), 1);
        File notes = new File(home, "notes.txt");
        // Deleting the file on the server makes the first download fail.
        notes.delete();
        pressDownloadAndWait();
        AlertDialog failed = dialogTitled("Download Error:Server Error:notes.txt");
        Files.write(notes.toPath(), "found again".getBytes());
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("Completed", () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        // The retry fetches the new content under the plain name, since nothing local stood in its
        // way.
        assertArrayEquals("found again".getBytes(), Files.readAllBytes(downloaded("Download", "notes.txt").toPath()));
    }
}
