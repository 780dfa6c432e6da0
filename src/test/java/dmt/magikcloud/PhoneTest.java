/*
 * Exercises the My Phone screens over files placed on the Robolectric external storage and entries
 * registered in its media store. Each test starts a cloud server in a temporary folder, registers
 * the media provider and logs in to reach the main screen. Tests that need content call media()
 * first. They then pick a row of the My Phone list by position and follow the screens that open
 * through next, checking rows, labels, started intents and the file names each selection hands to
 * the upload screen. tearDown stops the server.
 */
package dmt.magikcloud;

import static dmt.magikcloud.Apps.click;
import static dmt.magikcloud.Apps.idleUntil;
import static dmt.magikcloud.Apps.list;
import static dmt.magikcloud.Apps.next;
import static dmt.magikcloud.Apps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import dmt.magikcloud.activity.AlbumListActivity;
import dmt.magikcloud.activity.AppInformationActivity;
import dmt.magikcloud.activity.AudioAlbumListActivity;
import dmt.magikcloud.activity.AudioFileListActivity;
import dmt.magikcloud.activity.FileExplorerActivity;
import dmt.magikcloud.activity.FullImageActivity;
import dmt.magikcloud.activity.ImageGridActivity;
import dmt.magikcloud.activity.MainActivity;
import dmt.magikcloud.activity.UploadFileListActivity;
import dmt.magikcloud.activity.VideoAlbumListActivity;
import dmt.magikcloud.activity.VideoFileListActivity;
import host.Host;

/** The My Phone screens over the phone's media and files. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer cloud;
    private MainActivity main;
    /**
     * The phone's external storage root: media() writes under it, the explorer lists it, and one
     * test empties it.
     */
    private final File card = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() throws Exception {
        cloud = Host.startCloud(tmp.getRoot());
        // Registers a media provider with Robolectric so the media-store URIs used by media() and
        // by the album screens resolve.
        Host.registerMediaProvider();
        main = Apps.loggedIn(cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Photos in two folders (one turned by EXIF), songs and a video with their durations. */
    private void media() throws Exception {
        // turned.jpg is written 300 wide and 200 high and then tagged as rotated by 90 degrees, so
        // a screen that honours EXIF must show it 200 wide and 300 high, as the full-image test
        // checks.
        File turned = Apps.picture(new File(card, "DCIM/Camera/turned.jpg"), 300, 200);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Camera gets two photos and Holiday one, giving the album counts 2 and 1 checked later.
        Apps.picture(new File(card, "DCIM/Camera/flat.jpg"), 200, 100);
        Apps.picture(new File(card, "Pictures/Holiday/sea.png"), 100, 100);
        // Both songs sit in Music/Rock and the clip in Movies/Trips, so music and video each show
        // a single album; the last argument is each file's duration in milliseconds, shown later
        // as minutes and seconds.
        Apps.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(card, "Music/Rock/one.mp3"), 1000, 185000);
        Apps.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(card, "Music/Rock/two.mp3"), 1000, 65000);
        Apps.media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(card, "Movies/Trips/clip.mp4"), 1000, 3723000);
    }

    /**
     * Rows of the My Phone list by position: 0 photos, 1 music, 2 video, 3 the file explorer, 4
     * and 5 the two app information screens.
     */
    private void myPhoneRow(int position) {
        click(list(main, R.id.my_phone_list_view), position);
    }

    private static String button(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> selectedNames(UploadFileListActivity upload) {
        List<String> names = new ArrayList<String>();
        for (Object row : (ArrayList<Object>) upload.getIntent().getSerializableExtra("selectedFiles"))
            names.add((String) ((Object[]) row)[1]);
        return names;
    }

    @Test
    public void myPhotoListsAlbumsThenPhotosAndSelectsAllForUpload() throws Exception {
        media();
        myPhoneRow(0);
        AlbumListActivity albums = next(AlbumListActivity.class);
        AbsListView albumList = list(albums, R.id.album_list);
        // Albums come in the order Camera then Holiday, with per-album counts from the three
        // photos written by media().
        assertEquals(List.of("Camera", "Holiday"), texts(albumList, R.id.album_name));
        assertEquals(List.of("Total files: 2", "Total files: 1"), texts(albumList, R.id.total_files));
        ImageView thumbnail = albumList.getChildAt(0).findViewById(R.id.album_image);
        // The thumbnail appears only after loading, so the test waits for it to turn visible
        // rather than checking at once.
        idleUntil("album thumbnail", () -> thumbnail.getVisibility() == View.VISIBLE);

        click(albumList, 0);
        ImageGridActivity grid = next(ImageGridActivity.class);
        AbsListView photos = list(grid, R.id.gridView);
        // Camera holds flat.jpg and turned.jpg, hence two cells; tapping cell 1 selects one photo,
        // turns its check box visible and relabels the upload button with the count.
        assertEquals(2, photos.getChildCount());
        click(photos, 1);
        assertEquals("Selected photo (1), Next", button(grid, R.id.uploadBtn));
        assertEquals(View.VISIBLE, photos.getChildAt(1).findViewById(R.id.gridImgCB).getVisibility());
        // Menu item 1 is Deselect All and item 0 Select All; each relabels the button, which is
        // awaited rather than read at once.
        shadowOf(grid).clickMenuItem(1);
        idleUntil("Deselect All", () -> button(grid, R.id.uploadBtn).equals("No photo selected"));
        shadowOf(grid).clickMenuItem(0);
        idleUntil("Select All", () -> button(grid, R.id.uploadBtn).equals("Selected photo (2), Next"));

        grid.findViewById(R.id.uploadBtn).performClick();
        // Select All hands over both photos, flat.jpg before turned.jpg.
        assertEquals(List.of("flat.jpg", "turned.jpg"), selectedNames(next(UploadFileListActivity.class)));
    }

    /** The screen recreated by the system, as after a rotation, with the rows of its list. */
    private static int rowsAfterRotation(Activity screen, int listId) {
        // A fresh copy is built from the screen's own intent, set up and then recreated, so the
        // count comes from what the screen restores or reloads after recreation, not from the
        // screen the user walked to.
        return list(Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup().recreate().get(), listId).getCount();
    }

    @Test
    public void theListScreensShowTheirRowsAgainAfterARotation() throws Exception {
        media();
        myPhoneRow(0);
        AlbumListActivity albums = next(AlbumListActivity.class);
        click(list(albums, R.id.album_list), 0);
        ImageGridActivity grid = next(ImageGridActivity.class);
        myPhoneRow(1);
        AudioAlbumListActivity audioAlbums = next(AudioAlbumListActivity.class);
        click(list(audioAlbums, R.id.file_album_list), 0);
        AudioFileListActivity songs = next(AudioFileListActivity.class);
        myPhoneRow(2);
        VideoAlbumListActivity videoAlbums = next(VideoAlbumListActivity.class);
        click(list(videoAlbums, R.id.file_album_list), 0);
        VideoFileListActivity videos = next(VideoFileListActivity.class);

        // Expected rows: two photo albums, the two Camera photos, one music album with its two
        // songs, one video album with its one clip.
        assertEquals(2, rowsAfterRotation(albums, R.id.album_list));
        assertEquals(2, rowsAfterRotation(grid, R.id.gridView));
        assertEquals(1, rowsAfterRotation(audioAlbums, R.id.file_album_list));
        assertEquals(2, rowsAfterRotation(songs, R.id.file_list));
        assertEquals(1, rowsAfterRotation(videoAlbums, R.id.file_album_list));
        assertEquals(1, rowsAfterRotation(videos, R.id.file_list));
    }

    @Test
    public void noPhotosIsToldNoAlbumFound() {
        // Without media() the phone has no photos, so opening My Photo only toasts.
        myPhoneRow(0);
        idleUntil("toast", () -> "No album found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myMusicAndMyVideoListAlbumsAndFilesWithDurations() throws Exception {
        media();
        myPhoneRow(1);
        AbsListView albums = list(next(AudioAlbumListActivity.class), R.id.file_album_list);
        assertEquals(List.of("Rock"), texts(albums, R.id.album_name));
        assertEquals(List.of("Total files: 2"), texts(albums, R.id.total_files));
        click(albums, 0);
        AudioFileListActivity songs = next(AudioFileListActivity.class);
        AbsListView songList = list(songs, R.id.file_list);
        assertEquals(List.of("one.mp3", "two.mp3"), texts(songList, R.id.song_name));
        // Durations are minutes and seconds: 185000 ms is 3 min 5 s, shown 03:05, and 65000 ms is
        // 01:05.
        assertEquals(List.of("03:05", "01:05"), texts(songList, R.id.duration));
        click(songList, 1);
        // Selecting the second song relabels the button, and Next hands over only two.mp3.
        assertEquals("Selected file (1), Next", button(songs, R.id.uploadDownloadBtn));
        songs.findViewById(R.id.uploadDownloadBtn).performClick();
        assertEquals(List.of("two.mp3"), selectedNames(next(UploadFileListActivity.class)));

        myPhoneRow(2);
        AbsListView videoAlbums = list(next(VideoAlbumListActivity.class), R.id.file_album_list);
        assertEquals(List.of("Trips"), texts(videoAlbums, R.id.album_name));
        click(videoAlbums, 0);
        VideoFileListActivity videos = next(VideoFileListActivity.class);
        AbsListView videoList = list(videos, R.id.file_list);
        assertEquals(List.of("clip.mp4"), texts(videoList, R.id.video_name));
        // The clip is 3723000 ms, 62 min 3 s; minutes run past 59 with no hour field, giving
        // 62:03.
        assertEquals(List.of("62:03"), texts(videoList, R.id.duration));
        click(videoList, 0);
        videos.findViewById(R.id.uploadDownloadBtn).performClick();
        assertEquals(List.of("clip.mp4"), selectedNames(next(UploadFileListActivity.class)));
    }

    @Test
    public void exploreMyPhoneWalksFoldersAndPicksAFileForUpload() throws Exception {
        media();
        myPhoneRow(3);
        FileExplorerActivity explorer = next(FileExplorerActivity.class);
        AbsListView root = list(explorer, R.id.file_list);
        List<String> top = texts(root, R.id.name);
        // The top level lists the four folders media() made in no fixed order, so they are
        // compared sorted, while top keeps the shown order for the return trip.
        assertEquals(List.of("DCIM", "Movies", "Music", "Pictures"), top.stream().sorted().toList());

        click(root, top.indexOf("Pictures"));
        AbsListView pictures = list(explorer, R.id.file_list);
        // Inside a folder the list opens with two rows, the storage root path and "..", before the
        // entries, so the first entry is at position 2.
        assertEquals(List.of(card.getPath(), "..", "Holiday"), texts(pictures, R.id.name));
        click(pictures, 2);
        AbsListView holiday = list(explorer, R.id.file_list);
        assertEquals(List.of(card.getPath(), "..", "sea.png"), texts(holiday, R.id.name));
        ImageView seaImage = holiday.getChildAt(2).findViewById(R.id.list_image);
        // The file's thumbnail is loaded later, so the test waits until the row's image holds a
        // bitmap.
        idleUntil("image thumbnail", () -> seaImage.getDrawable() instanceof BitmapDrawable);

        // A long press must report the event as consumed and start a view intent typed by the
        // file's extension, here image/png.
        assertTrue("consumed, not also a click", holiday.getOnItemLongClickListener().onItemLongClick(holiday, holiday.getChildAt(2), 2, 2));
        Intent view = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());

        // A plain tap on a file hands it straight to the upload screen.
        click(holiday, 2);
        assertEquals(List.of("sea.png"), selectedNames(next(UploadFileListActivity.class)));
        // Row 0, the root path, jumps back to the top level, whose names match the first listing
        // in the same order.
        click(holiday, 0);
        assertEquals(top, texts(list(explorer, R.id.file_list), R.id.name));
    }

    @Test
    public void theExplorerTellsOfAFileNoAppOpensAndListsNoStorageAsEmpty() throws Exception {
        // A file whose extension no app handles, alone at the root, so it is row 0.
        Files.write(new File(card, "notes.xyz").toPath(), "plans".getBytes());
        myPhoneRow(3);
        AbsListView root = list(next(FileExplorerActivity.class), R.id.file_list);
        // With activity checking on, Robolectric fails to start an intent no activity resolves, so
        // the long press on notes.xyz must end in the app's can't-be-opened dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        root.getOnItemLongClickListener().onItemLongClick(root, root.getChildAt(0), 0, 0);
        assertEquals("[notes.xyz] can't be opened!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Files.walk yields parents before children, so reversing the order deletes every file
        // before its folder and the storage root last; an explorer opened then must show an empty
        // list.
        try (Stream<Path> files = Files.walk(card.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
        myPhoneRow(3);
        assertEquals(0, list(next(FileExplorerActivity.class), R.id.file_list).getAdapter().getCount());
    }

    @Test
    public void appInformationShowsEachAppAndOpensItsListing() {
        // The two app information screens share AppInformationActivity and differ in text, title,
        // logo and the store listing their download button opens.
        myPhoneRow(4);
        AppInformationActivity burp = next(AppInformationActivity.class);
        assertEquals(main.getString(R.string.burp), button(burp, R.id.textView));
        assertEquals("Burp Sync", burp.getActionBar().getTitle());
        assertEquals(R.drawable.burp, shadowOf(((ImageView) burp.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId());
        burp.findViewById(R.id.download_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=BURP_SYNC_APP_ID",
                shadowOf(burp).getNextStartedActivity().getDataString());
        // The developer logo on an app screen and the logo on the main screen each open their own
        // site.
        burp.findViewById(R.id.dmt_logo).performClick();
        assertEquals("http://developer.example/", shadowOf(burp).getNextStartedActivity().getDataString());

        myPhoneRow(5);
        AppInformationActivity blocker = next(AppInformationActivity.class);
        assertEquals(main.getString(R.string.call_blocker), button(blocker, R.id.textView));
        assertEquals(R.drawable.call_blocker, shadowOf(((ImageView) blocker.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId());
        blocker.findViewById(R.id.download_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=CALL_BLOCKER_APP_ID",
                shadowOf(blocker).getNextStartedActivity().getDataString());

        main.findViewById(R.id.logo).performClick();
        assertEquals("http://vendor.example/", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void fullImageShowsThePhotoOfAMediaStoreIdTurned() throws Exception {
        media();
        // Rows from MediaManager are Object[]: elements 4 and 3 of an album row feed getPhoto, and
        // a photo row holds its id at 0, name at 1, source at 3 and orientation at 4, passed on as
        // the intent's extras; row 1 of Camera is turned.jpg, after flat.jpg.
        ArrayList albums = dmt.magikcloud.util.MediaManager.getAllPhotoAlbum(main);
        Object[] camera = (Object[]) albums.get(0);
        Object[] turned = (Object[]) dmt.magikcloud.util.MediaManager.getPhoto(main, (String) camera[4], (String) camera[3]).get(1);
        assertEquals("turned.jpg", turned[1]);
        Intent intent = new Intent(main, FullImageActivity.class)
                .putExtra("id", (String) turned[0]).putExtra("source", (String) turned[3])
                .putExtra("orientation", (Integer) turned[4]);
        FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) full.findViewById(R.id.full_image_view)).getDrawable()).getBitmap();
        assertNotNull(shown);
        // The stored 300 by 200 picture with its 90-degree tag must be shown 200 wide and 300
        // high.
        assertEquals(200, shown.getWidth());
        assertEquals(300, shown.getHeight());
    }
}
