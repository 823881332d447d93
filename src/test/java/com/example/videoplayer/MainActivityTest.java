/*
 * Checks the home screen from start to finish against a temporary folder served as the media
 * provider. setUp writes two songs and a JPEG into Music and one track into Podcasts, and it
 * registers tag metadata for Blue.mp3. launch resolves the launcher intent as the system would and
 * idles, so loading has finished when it returns. The tests cover the permission request, grant
 * and denial, row texts, folder counts, the folder properties dialog and the button to the video
 * library. Music loads only once read access is granted, so tests that expect rows grant it before
 * launching.
 */
package com.example.videoplayer;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;

import com.example.videoplayer.f.PermissionUtils;
import com.techappdeveloper.musicplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import static com.example.videoplayer.Device.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File music;

    @Before
    public void setUp() throws Exception {
        // This must run first: it resets shared statics and registers the provider before any
        // activity queries it.
        Device.media(tmp.getRoot());
        music = new File(tmp.getRoot(), "Music");
        File song = Device.file(music, "Blue.mp3", 10, 1_600_000_000L);
        Device.file(music, "alpha.mp3", 10, 1_600_000_000L);
        // The expected counts, 3 songs in 2 folders, leave this image out of the audio listing.
        Device.file(music, "cover.jpg", 10, 1_600_000_000L);
        Device.file(new File(tmp.getRoot(), "Podcasts"), "talk.m4a", 10, 1_600_000_000L);
        // 125000 ms is 125 s, which shows as 00:02:05 in the row and as Music's total in the
        // dialog.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        // With artist Ann and album Skies the info line reads Ann | Skies; alpha has no tags and
        // reads Unknown.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Skies");
    }

    /** The activity that the manifest's launcher intent resolves to, started as Android does. */
    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Device.app().getPackageName());
        List<ResolveInfo> found = Device.app().getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one launcher activity is declared, and it must be MainActivity.
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        // The intent carries the launcher action and category plus the resolved component, and
        // setup runs create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(launcher).setClassName(Device.app(), found.get(0).activityInfo.name)).setup().get();
        // Idling delivers any work posted while the activity started.
        Device.idle();
        return activity;
    }

    private ListView songs(MainActivity activity) {
        return activity.findViewById(R.id.lvSongs);
    }

    private ListView folders(MainActivity activity) {
        return activity.findViewById(R.id.lvFolders);
    }

    @Test
    public void launcherStartsMainActivityWithItsLists() {
        // Access is granted before launch, so onCreate loads at once: alpha, Blue and talk make 3
        // rows in 2 folders.
        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        assertEquals(3, songs(activity).getAdapter().getCount());
        assertEquals(2, folders(activity).getAdapter().getCount());
    }

    @Test
    public void storagePermissionIsAskedAndItsGrantLoadsTheSongs() {
        MainActivity activity = launch();
        // Nothing was granted, so launching made a request with code 123 for
        // PermissionUtils.permissions and loaded no songs.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PermissionUtils.permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, songs(activity).getAdapter().getCount());

        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A new int array holds zeros, and PERMISSION_GRANTED is 0, so every entry reads as
        // granted.
        int[] results = new int[PermissionUtils.permissions.length];
        // Called directly, as the system would call it after the user answers.
        activity.onRequestPermissionsResult(123, PermissionUtils.permissions, results);
        Device.idle();
        assertEquals(3, songs(activity).getAdapter().getCount());
    }

    @Test
    public void afterAnEarlierDenialTheReasonIsShownBeforeAsking() {
        // With the rationale flag set, launching must show the reason dialog instead of
        // requesting.
        shadowOf(Device.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        MainActivity activity = launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage permission is needed to list your music and videos.", shadowOf(dialog).getMessage().toString());
        // Pressing the positive button is what makes the request, with the same code 123.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void deniedPermissionLeavesTheListsEmpty() {
        MainActivity activity = launch();
        int[] results = new int[PermissionUtils.permissions.length];
        // Every answer is denied, so onRequestPermissionsResult finds no granted read entry and
        // loads nothing.
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(123, PermissionUtils.permissions, results);
        Device.idle();
        assertEquals(0, songs(activity).getAdapter().getCount());
        assertEquals(0, folders(activity).getAdapter().getCount());
    }

    @Test
    public void songRowsShowTitleDurationAndTags() {
        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        ListView list = songs(activity);
        // Sorted by title whatever the case: alpha, Blue, talk.
        assertEquals("alpha", text(list.getChildAt(0), R.id.txtTitle));
        // alpha has no tags, so its info line falls back to Unknown.
        assertEquals("Unknown", text(list.getChildAt(0), R.id.txt_music_info));
        assertEquals("Blue", text(list.getChildAt(1), R.id.txtTitle));
        // 125000 ms is 125 s, which is 2 min 5 s, formatted as 00:02:05.
        assertEquals("00:02:05", text(list.getChildAt(1), R.id.txtduration));
        assertEquals("Ann | Skies", text(list.getChildAt(1), R.id.txt_music_info));
    }

    @Test
    public void artistEqualToAlbumIsShownOnce() throws Exception {
        File song = new File(music, "alpha.mp3");
        // The tags are added before launch, so the listing reads them; equal artist and album give
        // Same rather than Same | Same.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Same");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Same");
        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        assertEquals("Same", text(songs(activity).getChildAt(0), R.id.txt_music_info));
    }

    @Test
    public void folderRowsCountTheirSongs() {
        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        ListView list = folders(activity);
        // Folders follow their first song in title order: alpha puts Music first and talk puts
        // Podcasts second.
        assertEquals("Music", text(list.getChildAt(0), R.id.folder_name));
        // The count is singular for one and plural otherwise: 2 Songs, 1 Song.
        assertEquals("2 Songs", text(list.getChildAt(0), R.id.no_of_videos));
        assertEquals("Podcasts", text(list.getChildAt(1), R.id.folder_name));
        assertEquals("1 Song", text(list.getChildAt(1), R.id.no_of_videos));
    }

    @Test
    public void longPressOnAFolderShowsItsProperties() {
        // The expected time strings are in UTC, so the default zone is fixed before anything is
        // formatted.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        File talk = new File(tmp.getRoot(), "Podcasts/talk.m4a");
        // 3630000 ms is 3630 s, which is one hour and 30 s, so Podcasts shows 01:00:30.
        ShadowMediaMetadataRetriever.addMetadata(talk.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3630000");
        // Directory times are set in milliseconds before launch, because loadMusic reads them
        // while grouping.
        music.setLastModified(1_609_666_200_000L);
        talk.getParentFile().setLastModified(1_655_318_700_000L);
        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        ListView list = folders(activity);
        // The listener is called directly with the first row's position, as a long press would
        // call it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View shown = dialog.getWindow().getDecorView();
        assertEquals("Music", text(shown, R.id.dialog_title));
        // Music sits directly in the temporary root, so the location shown is that root, the
        // folder's parent.
        assertEquals(tmp.getRoot().getAbsolutePath(), text(shown, R.id.file_location));
        // 2 is the song count, and the duration is Music's summed 125000 ms.
        assertEquals("2", text(shown, R.id.no_of_files));
        assertEquals("00:02:05", text(shown, R.id.file_duration));
        // The field with id file_size is expected to hold the directory's modification time,
        // formatted in UTC.
        assertEquals("03 Jan 2021, 09:30 AM", text(shown, R.id.file_size));
        // The OK button closes the dialog.
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());

        // The second dialog is the latest one shown, and it is for position 1, Podcasts.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Podcasts", text(shown, R.id.dialog_title));
        assertEquals("01:00:30", text(shown, R.id.file_duration));
        assertEquals("15 Jun 2022, 06:45 PM", text(shown, R.id.file_size));
    }

    @Test
    public void videosButtonOpensTheVideoLibrary() {
        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        // The tap only starts an intent; the next started intent names VideoListActivity.
        activity.findViewById(R.id.btnVideos).performClick();
        assertEquals(VideoListActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }
}
