/*
 * Follows songs picked on the phone through the upload screen into the cloud folder
 * files/alice/Backup in the test's temporary folder. setUp writes two songs into the media store,
 * logs in and creates Backup; pickBothSongs selects both in My Music and opens the upload screen
 * at the cloud root, and intoBackup steps into Backup from there. Tests change the server URL in
 * shared preferences to reach an unreachable port, a refusing server or the cloud server again,
 * and compare the bytes that arrive in Backup with the originals.
 */
package dmt.magikcloud;

import static dmt.magikcloud.Apps.click;
import static dmt.magikcloud.Apps.dialogTitled;
import static dmt.magikcloud.Apps.idleUntil;
import static dmt.magikcloud.Apps.list;
import static dmt.magikcloud.Apps.next;
import static dmt.magikcloud.Apps.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.MediaStore;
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

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import cloud.CloudServer;
import dmt.magikcloud.activity.AudioAlbumListActivity;
import dmt.magikcloud.activity.AudioFileListActivity;
import dmt.magikcloud.activity.MainActivity;
import dmt.magikcloud.activity.UploadFileListActivity;
import dmt.magikcloud.storage.SharedPreferencesStorage;
import host.Host;

/** Uploading what was picked on the phone into a cloud folder. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer cloud;
    private MainActivity main;
    private File one;
    private File two;
    private File backup;

    @Before
    public void setUp() throws Exception {
        cloud = Host.startCloud(tmp.getRoot());
        Host.registerMediaProvider();
        File music = new File(Environment.getExternalStorageDirectory(), "Music/Rock");
        // The returned files are the originals the uploads are compared against.
        one = Apps.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, "one.mp3"), 250000, 185000);
        two = Apps.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, "two.mp3"), 400000, 65000);
        main = Apps.loggedIn(cloud);
        // Backup is the folder the server lists first at its root and where uploaded files land,
        // as the tests read them from here.
        backup = new File(tmp.getRoot(), "files/alice/Backup");
        backup.mkdirs();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** My Music, Select All on the album's songs, Next: the upload screen at the cloud's root. */
    private UploadFileListActivity pickBothSongs() {
        click(list(main, R.id.my_phone_list_view), 1);
        click(list(next(AudioAlbumListActivity.class), R.id.file_album_list), 0);
        AudioFileListActivity songs = next(AudioFileListActivity.class);
        // Menu item 0 is Select All; the button label is awaited before Next is pressed.
        shadowOf(songs).clickMenuItem(0);
        TextView next = songs.findViewById(R.id.uploadDownloadBtn);
        idleUntil("Select All", () -> next.getText().toString().equals("Selected file (2), Next"));
        next.performClick();
        return next(UploadFileListActivity.class);
    }

    /** Into Backup from the root, then the upload screen there. */
    private UploadFileListActivity intoBackup(UploadFileListActivity root) {
        ListView folders = list(root, R.id.server_list);
        // Backup must be the first folder at the root, and inside it the first row is Up.
        assertEquals("Backup", texts(folders, R.id.server_list_name).get(0));
        click(folders, 0);
        UploadFileListActivity inBackup = next(UploadFileListActivity.class);
        assertEquals("Up", texts(list(inBackup, R.id.server_list), R.id.server_list_name).get(0));
        return inBackup;
    }

    @Test
    public void theSelectionUploadsIntoTheChosenFolder() throws Exception {
        // Port 1 on the loopback address has nothing listening, so the upload screen's first
        // listing fails and offers Try again; the URL is put back before the retry.
        SharedPreferencesStorage.setStringValue(main, "URL", "http://127.0.0.1:1");
        UploadFileListActivity failed = pickBothSongs();
        SharedPreferencesStorage.setStringValue(main, "URL", Host.url(cloud));
        Apps.findText(failed, "Try again").performClick();

        UploadFileListActivity inBackup = intoBackup(next(UploadFileListActivity.class));
        // Up from Backup must lead back to a root whose first folder is Backup.
        click(list(inBackup, R.id.server_list), 0);
        assertEquals("Backup", texts(list(next(UploadFileListActivity.class), R.id.server_list), R.id.server_list_name).get(0));

        // Uploading from Backup toasts Completed, closes the screen and leaves byte-for-byte
        // copies of both songs in Backup.
        inBackup.findViewById(R.id.uploadDownloadBtn).performClick();
        idleUntil("Completed", () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(inBackup.isFinishing());
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(backup, "one.mp3").toPath()));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(backup, "two.mp3").toPath()));
    }

    @Test
    public void aFailedUploadAsksToTryAgain() throws Exception {
        UploadFileListActivity inBackup = intoBackup(pickBothSongs());
        // Backup is still empty here, so delete removes it and the server fails on the first song.
        backup.delete();
        inBackup.findViewById(R.id.uploadDownloadBtn).performClick();
        AlertDialog failed = dialogTitled("Upload Error:Server Error:one.mp3");
        // Back does not dismiss the failure question.
        failed.onBackPressed();
        assertTrue("only Yes or No closes the question", failed.isShowing());
        // With Backup back in place, the negative button lets the batch go on, and two.mp3 must
        // arrive.
        backup.mkdirs();
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("Completed", () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(backup, "two.mp3").toPath()));
    }

    @Test
    public void aRefusedPatchIsAFailureFirstAndWhenResumed() throws Exception {
        UploadFileListActivity inBackup = intoBackup(pickBothSongs());
        // A server that takes the start and the finish but refuses every short (last) patch.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            // The body is read in full before answering, and the reply carries only headers, since
            // -1 means no response body.
            exchange.getRequestBody().readAllBytes();
            Headers request = exchange.getRequestHeaders();
            // The refusal depends only on the ACTIONTYPE header and on Data-Length against the
            // threshold; ERRCODE carries the outcome and ERRDESC echoes the file name back.
            boolean refuse = "31".equals(request.getFirst("ACTIONTYPE")) && Integer.parseInt(request.getFirst("Data-Length")) < 196608;
            exchange.getResponseHeaders().set("ERRCODE", refuse ? "2" : "1");
            exchange.getResponseHeaders().set("ERRDESC", request.getFirst("FILENAME"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        refusing.start();
        try {
            SharedPreferencesStorage.setStringValue(main, "URL", "http://127.0.0.1:" + refusing.getAddress().getPort());
            inBackup.findViewById(R.id.uploadDownloadBtn).performClick();
            // The first failure is answered with the negative button; carrying on meets the same
            // refusal, so the same question comes back.
            dialogTitled("Upload Error:Server Error:one.mp3").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Clearing the recorded dialogs makes the second lookup find the new question rather
            // than the first.
            ShadowAlertDialog.reset();
            dialogTitled("Upload Error:Server Error:one.mp3").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A pause for the upload worker, then idleUntil with a condition already met, before
            // checking that no Completed toast was raised.
            Thread.sleep(500);
            idleUntil("what the worker posted", () -> true);
            assertNull("No ends the batch unfinished", ShadowToast.getTextOfLatestToast());
        } finally {
            // The server is stopped even when an assertion fails.
            refusing.stop(0);
        }
    }

    @Test
    public void stopEndsTheBatch() throws Exception {
        UploadFileListActivity inBackup = intoBackup(pickBothSongs());
        // The stand-in server serves the start of an upload under its own lock: holding it keeps
        // the upload running while Stop is pressed.
        synchronized (cloud) {
            inBackup.findViewById(R.id.uploadDownloadBtn).performClick();
            AlertDialog progress = dialogTitled("Uploading...");
            // The negative button of the progress dialog is Stop; the dialog must close while the
            // upload is still held.
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idleUntil("Stop", () -> !progress.isShowing());
        }
        // After the lock is released the worker is given time to post; Backup must then hold no
        // files apart from names starting with a dot, and no toast may have been shown.
        Thread.sleep(500);
        idleUntil("what the worker posted", () -> true);
        assertEquals(0, backup.list((dir, name) -> !name.startsWith(".")).length);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
