/*
 * Drives the video library screen through taps, long presses, menu items, dialogs and back
 * presses. It checks what the user sees, which files exist afterwards and which intents start.
 * setUp writes Movies with A trip.mp4 (100 bytes, second 300) and b clip.mp4 (300 bytes, second
 * 100), and Camera with c.mp4 (500 bytes, second 200), so name, date and size each give a
 * different order. launch grants both storage permissions and idles, so the folders are loaded
 * when it returns. Helpers find rows, press dialog buttons and pick search suggestions, while
 * Device.media resets the static modes and indexes so tests do not see each other's state.
 */
package com.example.videoplayer;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.videoplayer.VideoPlayer.Prefs;
import com.example.videoplayer.d.VideoFolder;
import com.techappdeveloper.musicplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediastore.FolderMediaStore;

import static com.example.videoplayer.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File movies, camera, trip, clip, cam;

    @Before
    public void setUp() throws Exception {
        // This runs before the files are written, and files added after launch show up on the next
        // load or refresh, as the refresh test shows.
        Device.media(tmp.getRoot());
        movies = new File(tmp.getRoot(), "Movies");
        camera = new File(tmp.getRoot(), "Camera");
        clip = Device.file(movies, "b clip.mp4", 300, 100);
        trip = Device.file(movies, "A trip.mp4", 100, 300);
        cam = Device.file(camera, "c.mp4", 500, 200);
    }

    private VideoListActivity launch() {
        // Both storage permissions are granted before the build, so the folders load during setup.
        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        Device.idle();
        return activity;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which makes
        // this throw; long lists are scrolled first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void menu(VideoListActivity activity, int id) {
        // Passes the toolbar's own menu item, so the handler sees the same id a tap would give it.
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(id));
        Device.idle();
    }

    private static AlertDialog dialog() {
        // Casts the most recent dialog, so each dialog step must follow the action that opened
        // that dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        // The idle afterwards runs whatever the button's handler posted.
        dialog().getButton(button).performClick();
        Device.idle();
    }

    private static void type(String name) {
        // The first EditText in the dialog, depth first, receives the name.
        EditText input = Device.find(dialog().getWindow().getDecorView(), EditText.class);
        input.setText(name);
    }

    private static void back(VideoListActivity activity) {
        activity.onBackPressed();
        Device.idle();
    }

    private static void openFolder(VideoListActivity activity, int position) {
        row(activity.folderFragment.folderList, position).performClick();
        Device.idle();
    }

    /** Picks a title from the search field's suggestions, as a user does. */
    private static void search(VideoListActivity activity, String title) throws InterruptedException {
        SearchView searchView = (SearchView) activity.searchMenuItem.getActionView();
        SearchView.SearchAutoComplete field = searchView.findViewById(R.id.search_src_text);
        // A detached ListView serves only as the AdapterView parent the click listener expects,
        // sharing the field's adapter.
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(field.getAdapter());
        // Stays -1 when no suggestion matches exactly; with several matches the last one is
        // picked, because the loop does not stop early.
        int position = -1;
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).equals(title)) position = i;
        }
        // Calls the field's listener as a tap on the suggestion would, with the index as both
        // position and id.
        field.getOnItemClickListener().onItemClick(suggestions, null, position, position);
        // Polls up to 200 rounds of 10 ms, 2 s in all, idling each round until the result layout
        // is visible, because the result can arrive after the click returns.
        for (int i = 0; i < 200 && activity.searchResultLayout.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            Device.idle();
        }
    }

    private static ArrayList<VideoFolder.VideoItem> playedList(Intent intent) {
        // The player intent carries a bundle named video_info holding the list under video_list
        // and the start index under video_index.
        return (ArrayList<VideoFolder.VideoItem>) intent.getBundleExtra("video_info").getSerializable("video_list");
    }

    private static List<String> titles(List<VideoFolder.VideoItem> videos) {
        List<String> titles = new ArrayList<>();
        for (VideoFolder.VideoItem video : videos) titles.add(video.getTitle());
        return titles;
    }

    @Test
    public void folderListShowsEachFolderWithItsCountOrNoVideoFound() {
        VideoListActivity activity = launch();
        RecyclerView list = activity.folderFragment.folderList;
        // Names put the folders in the order Camera, then Movies; the count is singular for one
        // and plural otherwise.
        assertEquals("Camera", text(row(list, 0), R.id.tvFolderName));
        assertEquals("1 Video", text(row(list, 0), R.id.tvFolderVideoSize));
        assertEquals("Movies", text(row(list, 1), R.id.tvFolderName));
        assertEquals("2 Videos", text(row(list, 1), R.id.tvFolderVideoSize));
        assertEquals(View.GONE, activity.folderFragment.noVideoText.getVisibility());

        // With every file gone, a refresh empties the list and shows the no-video text.
        trip.delete();
        clip.delete();
        cam.delete();
        menu(activity, R.id.item_refresh);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.folderFragment.noVideoText.getVisibility());
    }

    @Test
    public void loadVideosGroupsByFolderAndSortsByNameDateOrSize() throws Exception {
        VideoListActivity activity = launch();
        // Camera now holds only small.mp4, at 50 bytes.
        new File(camera, "c.mp4").delete();
        Device.file(camera, "small.mp4", 50, 500);
        Device.file(new File(tmp.getRoot(), "Alpha"), "x.mp4", 10, 100);
        // Listed by path, Movies/Sub/y.mp4 comes between Movies/b clip.mp4 and Movies/A trip.mp4.
        Device.file(new File(movies, "Sub"), "y.mp4", 20, 100);
        // Directory times are set after the files are written, because adding a file changes its
        // directory's time; Camera 3000000 ms, Movies 2000000, Alpha 1000000 and Sub 500000 give
        // the date order.
        new File(tmp.getRoot(), "Alpha").setLastModified(1000_000);
        new File(movies, "Sub").setLastModified(500_000);
        camera.setLastModified(3000_000);
        movies.setLastModified(2000_000);
        Prefs prefs = Prefs.getInstance(activity);
        // Size totals are Movies 300 + 100 = 400, Camera 50, Sub 20 and Alpha 10.
        String[][] expected = {
                {"Alpha", "Camera", "Movies", "Sub"}, // name
                {"Camera", "Movies", "Alpha", "Sub"}, // newest folder first
                {"Movies", "Camera", "Sub", "Alpha"}, // largest total first
        };
        // Inside Movies, by name A trip comes first; by date A trip (second 300) comes before b
        // clip (second 100); by size b clip (300 bytes) comes before A trip (100).
        String[][] moviesOrder = {{"A trip", "b clip"}, {"A trip", "b clip"}, {"b clip", "A trip"}};
        for (int order = 0; order < 3; order++) {
            // Order 0 is name, 1 is date and 2 is size, and loadVideos reads the stored order on
            // every call.
            prefs.putInt(Prefs.orderByKey, order);
            VideoListActivity.loadVideos(activity);
            List<String> labels = new ArrayList<>();
            // getPath holds the folder's label and getName its absolute location, as the
            // assertions below check.
            for (VideoFolder folder : VideoListActivity.folders) labels.add(folder.getPath());
            assertEquals(Arrays.asList(expected[order]), labels);
            VideoFolder moviesFolder = VideoListActivity.folders.get(labels.indexOf("Movies"));
            assertEquals(movies.getAbsolutePath(), moviesFolder.getName());
            assertEquals(Arrays.asList(moviesOrder[order]), titles(moviesFolder.getVideos()));
            // Sub is a folder of its own, not merged into Movies, and holds only y.
            assertEquals(Arrays.asList("y"), titles(VideoListActivity.folders.get(labels.indexOf("Sub")).getVideos()));
        }
    }

    /** The media provider as a device has it while a file is still being written: no size yet. */
    public static class UnsizedMediaStore extends FolderMediaStore {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor rows = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Same columns as the wrapped cursor, rebuilt row by row.
            MatrixCursor unsized = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Only the first row loses its size, set to null; every other value is copied
                    // as a string.
                    row[i] = rows.isFirst() && rows.getColumnName(i).equals(MediaStore.MediaColumns.SIZE) ? null : rows.getString(i);
                }
                unsized.addRow(row);
            }
            // The wrapped cursor is closed once it has been copied; the returned cursor goes to
            // the caller.
            rows.close();
            return unsized;
        }
    }

    @Test
    public void aVideoWithNoSizeYetIsListedWithTheOthers() {
        // Replaces the provider that Device.media registered under media; setUp registers the
        // plain one again for each test.
        Robolectric.setupContentProvider(UnsizedMediaStore.class, "media");
        VideoListActivity activity = launch();
        // The unsized file is still counted: 2 folders and 3 videos.
        assertEquals(2, activity.folderFragment.folderList.getAdapter().getItemCount());
        menu(activity, R.id.group_item_files);
        assertEquals(3, activity.allVideoFragment.videoList.size());
    }

    @Test
    public void tappingAFolderShowsItsVideosUnderItsLabel() {
        VideoListActivity activity = launch();
        openFolder(activity, 1);
        RecyclerView videos = activity.folderFragment.videoList;
        assertEquals(View.VISIBLE, videos.getVisibility());
        // Movies holds 2 videos, with A trip first by name.
        assertEquals(2, videos.getAdapter().getItemCount());
        assertEquals("A trip", text(row(videos, 0), R.id.tvVideoName));
        // No duration metadata is registered for these files, so the row reads 00:00:00.
        assertEquals("00:00:00", text(row(videos, 0), R.id.tvVideoDuration));
        assertNotNull(((ImageView) row(videos, 0).findViewById(R.id.ivVideoThumb)).getDrawable());
        // The opened folder's label becomes the title, with the up arrow shown.
        assertEquals("Movies", activity.getSupportActionBar().getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void tappingAVideoPlaysItAndTheLastPlayButtonPlaysItAgain() {
        VideoListActivity activity = launch();
        // Nothing has played yet, so the last-play button starts hidden.
        assertEquals(View.GONE, activity.lastPlayIcon.getVisibility());
        openFolder(activity, 1);
        // Row 1 in Movies is b clip.
        row(activity.folderFragment.videoList, 1).performClick();
        Intent started = Device.nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The player gets the whole folder, A trip and b clip, together with the tapped index 1.
        assertEquals(1, started.getBundleExtra("video_info").getInt("video_index"));
        assertEquals(Arrays.asList("A trip", "b clip"), titles(playedList(started)));
        // The folder label is stored under lastPlayedVideoFolderKey, and the button appears.
        assertEquals("Movies", Prefs.getInstance(activity).getString(Prefs.lastPlayedVideoFolderKey, ""));
        assertEquals(View.VISIBLE, activity.lastPlayIcon.getVisibility());

        // The player records the video's title when it opens.
        Robolectric.buildActivity(VideoPlayerActivity.class, started).create();
        // The last-play button reopens the same folder at the same index 1, pointing at clip's
        // path.
        activity.lastPlayIcon.performClick();
        Intent again = Device.nextStarted();
        assertEquals(1, again.getBundleExtra("video_info").getInt("video_index"));
        assertEquals(clip.getAbsolutePath(), playedList(again).get(1).getPath());
    }

    @Test
    public void filesItemListsEveryVideoAndBackReturnsToTheFolders() {
        VideoListActivity activity = launch();
        menu(activity, R.id.group_item_files);
        RecyclerView all = activity.allVideoFragment.recyclerView;
        // All 3 videos from both folders are shown, under the title Videos.
        assertEquals(3, all.getAdapter().getItemCount());
        assertEquals("Videos", activity.getSupportActionBar().getTitle());
        row(all, 0).performClick();
        Intent started = Device.nextStarted();
        // Tapping any row sends the full list of 3 with the tapped index, here 0.
        assertEquals(3, playedList(started).size());
        assertEquals(0, started.getBundleExtra("video_info").getInt("video_index"));

        back(activity);
        // Back from all videos returns to the folder fragment and the main title.
        assertEquals("Music Player", activity.getSupportActionBar().getTitle());
        assertTrue(activity.folderFragment.isAdded());
    }

    @Test
    public void searchShowsThePickedTitleAndPlaysIt() throws Exception {
        // a b clip also contains b clip, so the pick must match the whole title; there are 4
        // suggestions in all.
        Device.file(movies, "a b clip.mp4", 10, 100);
        VideoListActivity activity = launch();
        assertEquals(4, activity.searchAdapter.getCount());
        search(activity, "b clip");
        assertEquals(View.VISIBLE, activity.searchResultLayout.getVisibility());
        // The result replaces the container until search is closed.
        assertEquals(View.GONE, activity.containerLayout.getVisibility());
        assertEquals("b clip", activity.searchName.getText().toString());
        activity.searchResultLayout.performClick();
        Intent started = Device.nextStarted();
        // A tap on the result plays that one file as the first entry of the list.
        assertEquals(clip.getAbsolutePath(), playedList(started).get(0).getPath());
    }

    @Test
    public void longPressOnTheSearchResultSelectsItAndBackUndoesSelectionThenSearch() throws Exception {
        VideoListActivity activity = launch();
        search(activity, "c");
        // A long press selects the result: the bottom bar and the info item appear, and a tap no
        // longer plays.
        activity.searchResultLayout.performLongClick();
        assertEquals(View.VISIBLE, activity.bottomLayout.getVisibility());
        assertTrue(activity.infoMenuItem.isVisible());
        activity.searchResultLayout.performClick();
        assertEquals(null, Device.nextStarted());

        activity.searchResultLayout.performLongClick();
        // The first back ends selection and keeps the result; the second back closes search.
        back(activity);
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.searchResultLayout.getVisibility());
        back(activity);
        assertEquals(View.GONE, activity.searchResultLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.containerLayout.getVisibility());
    }

    private static void sortBy(VideoListActivity activity, int radio) {
        // Opens the sort dialog, picks a radio button and confirms.
        menu(activity, R.id.group_item_sorts);
        dialog().findViewById(radio).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void sortDialogReordersFoldersTheOpenFolderAndAllVideos() {
        VideoListActivity activity = launch();
        menu(activity, R.id.group_item_sorts);
        // Only the radio button picked last before OK counts: size, stored as 2.
        dialog().findViewById(R.id.rb_sort_date).performClick();
        dialog().findViewById(R.id.rb_sort_size).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // By size, Camera's 500 bytes come before Movies' 400.
        assertEquals("Camera", text(row(activity.folderFragment.folderList, 0), R.id.tvFolderName));
        assertEquals(2, Prefs.getInstance(activity).getInt(Prefs.orderByKey, 0));
        menu(activity, R.id.group_item_sorts);
        dialog().findViewById(R.id.rb_sort_date).performClick();
        // Cancel leaves the stored order at 2.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, Prefs.getInstance(activity).getInt(Prefs.orderByKey, 0));

        // Under size order, Movies is at position 1.
        openFolder(activity, 1);
        sortBy(activity, R.id.rb_sort_date);
        // Within the open folder, date puts A trip (second 300) first and size puts b clip (300
        // bytes) first.
        assertEquals(Arrays.asList("A trip", "b clip"), titles(VideoListActivity.folders.get(1).getVideos()));
        sortBy(activity, R.id.rb_sort_size);
        assertEquals(Arrays.asList("b clip", "A trip"), titles(VideoListActivity.folders.get(1).getVideos()));

        back(activity);
        menu(activity, R.id.group_item_files);
        sortBy(activity, R.id.rb_sort_name);
        // All videos by name: A trip, b clip, c; by size: c at 500, b clip at 300, A trip at 100.
        assertEquals(Arrays.asList("A trip", "b clip", "c"), titles(activity.allVideoFragment.videoList));
        sortBy(activity, R.id.rb_sort_size);
        assertEquals(Arrays.asList("c", "b clip", "A trip"), titles(activity.allVideoFragment.videoList));
        // A file gone since the list was read goes after the others.
        clip.delete();
        sortBy(activity, R.id.rb_sort_size);
        assertEquals(Arrays.asList("c", "A trip", "b clip"), titles(activity.allVideoFragment.videoList));
    }

    @Test
    public void deletingSelectedFoldersRemovesThemAndTheirFiles() throws Exception {
        // With Alpha and Trips added, the name order is Alpha, Camera, Movies, Trips, so row 2 is
        // Movies.
        Device.file(new File(tmp.getRoot(), "Alpha"), "x.mp4", 10, 100);
        Device.file(new File(tmp.getRoot(), "Trips"), "y.mp4", 10, 100);
        VideoListActivity activity = launch();
        RecyclerView list = activity.folderFragment.folderList;
        // Camera is recorded as last played and the button shown, as if it had played.
        Prefs.getInstance(activity).putString(Prefs.lastPlayedVideoFolderKey, "Camera");
        activity.setLastPlayVisible(true);
        row(list, 2).performLongClick();
        assertEquals(View.VISIBLE, activity.bottomLayout.getVisibility());
        // A long press on a folder starts selection, and the play item appears.
        assertTrue(activity.playMenuItem.isVisible());
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Movies' two files are deleted with it, Camera's file stays, and 3 folders remain.
        assertFalse(clip.exists());
        assertFalse(trip.exists());
        assertTrue(cam.exists());
        assertEquals(3, VideoListActivity.folders.size());
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());
        // The last-played folder is still there.
        assertEquals(View.VISIBLE, activity.lastPlayIcon.getVisibility());

        // A new selection holds only the folder picked next; deleting it, the last played, hides
        // the button.
        row(list, 1).performLongClick();
        // Row 1 is now Camera; the chooser's EXTRA_INTENT holds the send intent, whose stream is
        // Camera's one file only.
        activity.shareButton.performClick();
        Intent shared = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Uri.fromFile(cam)), shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Camera, the last played folder, is gone, so the button hides.
        assertEquals(View.GONE, activity.lastPlayIcon.getVisibility());

        // After a video of Alpha plays, deleting Trips keeps the button.
        played(activity, "Alpha", "x");
        // Alpha and Trips are left, and row 1 is Trips.
        row(list, 1).performLongClick();
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Only Alpha remains, and it holds the last played x.
        assertEquals(1, VideoListActivity.folders.size());
        assertEquals(View.VISIBLE, activity.lastPlayIcon.getVisibility());
    }

    private static void played(VideoListActivity activity, String folder, String title) {
        // Records a folder label and a title as the player would, then shows the button.
        Prefs.getInstance(activity).putString(Prefs.lastPlayedVideoFolderKey, folder);
        Prefs.getInstance(activity).putString(Prefs.lastPlayedVideoNameKey, title);
        activity.setLastPlayVisible(true);
    }

    private static void deleteInAllVideos(VideoListActivity activity, String title) {
        int position = titles(activity.allVideoFragment.videoList).indexOf(title);
        // Scrolling first lays the row out, so row() finds its view holder in a list longer than
        // the screen.
        activity.allVideoFragment.recyclerView.scrollToPosition(position);
        Device.idle();
        row(activity.allVideoFragment.recyclerView, position).performLongClick();
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void deleteFromSearch(VideoListActivity activity, String title) throws InterruptedException {
        search(activity, title);
        activity.searchResultLayout.performLongClick();
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The first back ends selection and the second closes search.
        back(activity);
        back(activity);
    }

    @Test
    public void deletingAVideoHidesTheLastPlayButtonOnlyWhenItIsTheLastPlayed() throws Exception {
        File trips = new File(tmp.getRoot(), "Trips");
        // Six files in Trips give other titles to delete and make the all-videos list longer.
        for (String name : new String[]{"d", "e", "f", "g", "h", "i"}) Device.file(trips, name + ".mp4", 10, 100);
        VideoListActivity activity = launch();
        // b clip in Movies is recorded as the last played video.
        played(activity, "Movies", "b clip");

        // In an open folder, in all videos and from search, deleting another video keeps it.
        openFolder(activity, 1);
        // Folders are Camera, Movies and Trips, so position 1 is Movies and its row 0 is A trip.
        row(activity.folderFragment.videoList, 0).performLongClick();
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(trip.exists());
        assertEquals(View.VISIBLE, activity.lastPlayIcon.getVisibility());
        // Back closes the folder; the delete has already ended selection.
        back(activity);
        deleteFromSearch(activity, "e");
        assertFalse(new File(trips, "e.mp4").exists());
        assertEquals(View.VISIBLE, activity.lastPlayIcon.getVisibility());
        menu(activity, R.id.group_item_files);
        deleteInAllVideos(activity, "d");
        assertEquals(View.VISIBLE, activity.lastPlayIcon.getVisibility());

        // Deleting the last played hides it; once another has played, a later delete keeps it.
        deleteInAllVideos(activity, "b clip");
        // Deleting the last played video hides the button.
        assertEquals(View.GONE, activity.lastPlayIcon.getVisibility());
        // After f is recorded, deleting g keeps the button, deleting f from search hides it, and
        // after h is recorded, deleting i keeps it.
        played(activity, "Trips", "f");
        deleteInAllVideos(activity, "g");
        assertEquals(View.VISIBLE, activity.lastPlayIcon.getVisibility());
        back(activity);
        deleteFromSearch(activity, "f");
        assertEquals(View.GONE, activity.lastPlayIcon.getVisibility());
        played(activity, "Trips", "h");
        deleteFromSearch(activity, "i");
        assertEquals(View.VISIBLE, activity.lastPlayIcon.getVisibility());
    }

    @Test
    public void tapsAddAndRemoveVideosAndDeleteRemovesTheSelected() throws Exception {
        VideoListActivity activity = launch();
        openFolder(activity, 1);
        RecyclerView videos = activity.folderFragment.videoList;
        // The long press selects A trip; taps made while selecting add b clip and then remove A
        // trip, leaving only b clip.
        row(videos, 0).performLongClick();
        row(videos, 1).performClick();
        assertEquals(2, activity.folderFragment.selectedVideos.size());
        row(videos, 0).performClick();
        assertEquals(1, activity.folderFragment.selectedVideos.size());
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(clip.exists());
        assertTrue(trip.exists());
        // Movies keeps only A trip, and the delete ended selection.
        assertEquals(Arrays.asList("A trip"), titles(VideoListActivity.folders.get(1).getVideos()));
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());

        // Two videos of one title: the selected file's entry goes, and an emptied folder leaves.
        File trips = new File(tmp.getRoot(), "Trips");
        File mp4 = Device.file(trips, "holiday.mp4", 10, 100);
        File mkv = Device.file(trips, "holiday.mkv", 10, 100);
        // Back returns to the folders, now Camera, Movies and Trips, so Trips is at position 2.
        back(activity);
        openFolder(activity, 2);
        // Both files are titled holiday, so the mkv's row is found from the paths rather than
        // assumed.
        int position = VideoListActivity.folders.get(2).getVideos().get(0).getPath().equals(mkv.getAbsolutePath()) ? 0 : 1;
        row(videos, position).performLongClick();
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mkv.exists());
        // Only the mkv entry went; the mp4 entry with the same title remains.
        assertEquals(mp4.getAbsolutePath(), VideoListActivity.folders.get(2).getVideos().get(0).getPath());
        assertEquals(1, videos.getAdapter().getItemCount());
        row(videos, 0).performLongClick();
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting the folder's last video closes the emptied folder: the list returns with 2
        // folders and the main title.
        assertEquals(View.VISIBLE, activity.folderFragment.folderList.getVisibility());
        assertEquals(2, activity.folderFragment.folderList.getAdapter().getItemCount());
        assertEquals("Music Player", activity.getSupportActionBar().getTitle());
        back(activity);
        // Back from the folder list opens the home screen.
        assertEquals(MainActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    @Test
    public void deletingInAllVideosAndFromSearchRemovesTheFiles() throws Exception {
        VideoListActivity activity = launch();
        menu(activity, R.id.group_item_files);
        RecyclerView all = activity.allVideoFragment.recyclerView;
        row(all, 0).performLongClick();
        // A long press selects row 0 and a tap adds row 1; deleting both leaves 1 video, ends
        // selection and hides the play item.
        row(all, 1).performClick();
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.allVideoFragment.videoList.size());
        assertFalse(activity.playMenuItem.isVisible());
        assertEquals(0, activity.allVideoFragment.selectedVideos.size());
        String kept = activity.allVideoFragment.videoList.get(0).getPath();
        assertTrue(new File(kept).exists());

        // Deleting the one remaining video empties the list.
        row(all, 0).performLongClick();
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(kept).exists());
        assertEquals(0, activity.allVideoFragment.videoList.size());
    }

    @Test
    public void deletingTheSearchResultRemovesItsFile() throws Exception {
        VideoListActivity activity = launch();
        search(activity, "A trip");
        activity.searchResultLayout.performLongClick();
        activity.deleteButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(trip.exists());
        // Movies keeps b clip, and the deleted result is hidden.
        assertEquals(Arrays.asList("b clip"), titles(VideoListActivity.folders.get(1).getVideos()));
        assertEquals(View.GONE, activity.searchResultLayout.getVisibility());
    }

    @Test
    public void cancellingADeleteOrARenameChangesNothing() {
        VideoListActivity activity = launch();
        openFolder(activity, 1);
        row(activity.folderFragment.videoList, 0).performLongClick();
        activity.deleteButton.performClick();
        // Cancel keeps the selection, so the rename button still acts on A trip; cancelling that
        // too leaves every file as it was.
        press(DialogInterface.BUTTON_NEGATIVE);
        activity.findViewById(R.id.ivRename).performClick();
        type("other");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(trip.exists());
        assertFalse(new File(movies, "other.mp4").exists());
        assertEquals(2, VideoListActivity.folders.get(1).getVideos().size());
    }

    @Test
    public void renameButtonRenamesTheSelectedVideoKeepingItsExtension() throws Exception {
        // Listed after b clip.mp4 with the same title: the rename must change only this one.
        File sameTitle = Device.file(movies, "b clip.mkv", 200, 100);
        VideoListActivity activity = launch();
        openFolder(activity, 1);
        // Movies lists A trip, b clip.mp4 and b clip.mkv, so row 2 is the mkv.
        row(activity.folderFragment.videoList, 2).performLongClick();
        activity.findViewById(R.id.ivRename).performClick();
        // The dialog opens with the title, without its extension.
        assertEquals("b clip", Device.find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        type("holiday");
        press(DialogInterface.BUTTON_POSITIVE);
        // The new name keeps the selected file's extension, mkv.
        File renamed = new File(movies, "holiday.mkv");
        assertTrue(renamed.exists());
        assertFalse(sameTitle.exists());
        assertTrue(clip.exists());
        // Only the mkv entry changed its path; row 1 still shows b clip from the mp4.
        assertEquals(clip.getAbsolutePath(), VideoListActivity.folders.get(1).getVideos().get(1).getPath());
        assertEquals(renamed.getAbsolutePath(), VideoListActivity.folders.get(1).getVideos().get(2).getPath());
        assertEquals("b clip", text(row(activity.folderFragment.videoList, 1), R.id.tvVideoName));
        assertEquals("holiday", text(row(activity.folderFragment.videoList, 2), R.id.tvVideoName));
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());
    }

    @Test
    public void blankNameRenamesNothing() {
        VideoListActivity activity = launch();
        openFolder(activity, 1);
        row(activity.folderFragment.videoList, 1).performLongClick();
        activity.findViewById(R.id.ivRename).performClick();
        // A name made only of spaces counts as blank: the file and its entry keep their path.
        type("   ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(clip.exists());
        assertEquals(clip.getAbsolutePath(), VideoListActivity.folders.get(1).getVideos().get(1).getPath());
    }

    @Test
    public void renameWorksInAllVideosAndOnTheSearchResult() throws Exception {
        // Same title as Movies/A trip.mp4, in another folder and later in all videos.
        File sameTitle = Device.file(new File(tmp.getRoot(), "Trips"), "A trip.mkv", 200, 50);
        VideoListActivity activity = launch();
        // Suggestions are matched on the whole title, so c picks c.mp4 even though b clip also
        // contains a c.
        search(activity, "c");
        activity.searchResultLayout.performLongClick();
        activity.findViewById(R.id.ivRename).performClick();
        type("beach");
        press(DialogInterface.BUTTON_POSITIVE);
        // The file is renamed in Camera to beach.mp4, and folder 0, Camera, lists only beach.
        assertTrue(new File(camera, "beach.mp4").exists());
        assertFalse(cam.exists());
        assertEquals(Arrays.asList("beach"), titles(VideoListActivity.folders.get(0).getVideos()));

        // Search stays open under the hidden row until back leaves its selection, then search.
        back(activity);
        back(activity);
        menu(activity, R.id.group_item_files);
        RecyclerView all = activity.allVideoFragment.recyclerView;
        // indexOf takes the first entry titled A trip, which is the Movies file.
        int position = titles(activity.allVideoFragment.videoList).indexOf("A trip");
        row(all, position).performLongClick();
        activity.findViewById(R.id.ivRename).performClick();
        type("road");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(movies, "road.mp4").exists());
        assertFalse(trip.exists());
        // The other A trip, in Trips, is untouched and stays at index 3.
        assertTrue(sameTitle.exists());
        // The renamed entry keeps its place in the list.
        assertEquals(new File(movies, "road.mp4").getAbsolutePath(), activity.allVideoFragment.videoList.get(position).getPath());
        assertEquals(sameTitle.getAbsolutePath(), activity.allVideoFragment.videoList.get(3).getPath());
        assertEquals("road", text(row(all, position), R.id.tvVideoName));
        // The rename ended selection: a new one holds only the video picked next.
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());
        row(all, position == 0 ? 1 : 0).performLongClick();
        activity.shareButton.performClick();
        // Sharing one item gives ACTION_SEND, where two would give ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND, Device.nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }

    @Test
    public void renameButtonRenamesTheSelectedFolder() {
        VideoListActivity activity = launch();
        row(activity.folderFragment.folderList, 1).performLongClick();
        activity.findViewById(R.id.ivRename).performClick();
        // The dialog opens with the folder's label.
        assertEquals("Movies", Device.find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        type("Trips");
        press(DialogInterface.BUTTON_POSITIVE);
        File renamed = new File(tmp.getRoot(), "Trips");
        // The whole directory moved: its files are under Trips, and Movies no longer exists.
        assertTrue(new File(renamed, "b clip.mp4").exists());
        assertFalse(movies.exists());
        // Both the label and the absolute location follow the new name.
        assertEquals("Trips", VideoListActivity.folders.get(1).getPath());
        assertEquals(renamed.getAbsolutePath(), VideoListActivity.folders.get(1).getName());
        assertEquals("Trips", text(row(activity.folderFragment.folderList, 1), R.id.tvFolderName));
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());
        openFolder(activity, 1);
        row(activity.folderFragment.videoList, 1).performClick();
        // Playing from the renamed folder uses the moved file's path.
        assertEquals(new File(renamed, "b clip.mp4").getAbsolutePath(), playedList(Device.nextStarted()).get(1).getPath());
    }

    @Test
    public void shareSendsOneVideoOrSeveral() {
        VideoListActivity activity = launch();
        row(activity.folderFragment.folderList, 1).performLongClick();
        activity.shareButton.performClick();
        Intent folder = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // A selected folder shares its 2 videos with ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, folder.getAction());
        assertEquals(2, folder.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        back(activity);

        openFolder(activity, 1);
        row(activity.folderFragment.videoList, 0).performLongClick();
        activity.shareButton.performClick();
        Intent one = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("file://" + trip.getAbsolutePath(), one.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Two backs: the first ends selection, the second closes the folder.
        back(activity);
        back(activity);

        menu(activity, R.id.group_item_files);
        row(activity.allVideoFragment.recyclerView, 0).performLongClick();
        row(activity.allVideoFragment.recyclerView, 1).performClick();
        activity.shareButton.performClick();
        Intent several = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void infoShowsDetailsForOneAndTotalsForSeveral() {
        VideoListActivity activity = launch();
        row(activity.folderFragment.folderList, 1).performLongClick();
        menu(activity, R.id.item_info);
        View info = dialog().getWindow().getDecorView();
        // For one folder the dialog shows its label, its location and its totals: 2 videos, 100 +
        // 300 = 400 B.
        assertEquals("Movies", text(info, R.id.tvFolderName));
        assertEquals(movies.getAbsolutePath(), text(info, R.id.tvLocationValue));
        assertEquals("2 - Video", text(info, R.id.tvContailsValue));
        assertEquals("400 B", text(info, R.id.tvTotalSizeValue));
        dialog().dismiss();

        // A tap during selection adds Camera; with two folders the location is hidden and the
        // totals are 3 videos and 400 + 500 = 900 B.
        row(activity.folderFragment.folderList, 0).performClick();
        menu(activity, R.id.item_info);
        info = dialog().getWindow().getDecorView();
        assertEquals(View.GONE, info.findViewById(R.id.llLocation).getVisibility());
        assertEquals("3 - Video", text(info, R.id.tvContailsValue));
        assertEquals("900 B", text(info, R.id.tvTotalSizeValue));
        dialog().dismiss();
        back(activity);

        openFolder(activity, 1);
        row(activity.folderFragment.videoList, 0).performLongClick();
        menu(activity, R.id.item_info);
        info = dialog().getWindow().getDecorView();
        assertEquals("A trip", text(info, R.id.tvVideoName));
        assertEquals(movies.getAbsolutePath(), text(info, R.id.tvVideoLocation));
        // A trip is 100 bytes.
        assertEquals("100 B", text(info, R.id.tvVideoSize));
    }

    @Test
    public void playItemPlaysTheSelectedFoldersOrVideos() {
        VideoListActivity activity = launch();
        row(activity.folderFragment.folderList, 0).performLongClick();
        row(activity.folderFragment.folderList, 1).performClick();
        menu(activity, R.id.item_play);
        // The played list joins the selected folders in list order: Camera's c, then Movies' A
        // trip and b clip.
        assertEquals(Arrays.asList("c", "A trip", "b clip"), titles(playedList(Device.nextStarted())));
        back(activity);

        menu(activity, R.id.group_item_files);
        int position = titles(activity.allVideoFragment.videoList).indexOf("b clip");
        row(activity.allVideoFragment.recyclerView, position).performLongClick();
        menu(activity, R.id.item_play);
        assertEquals(Arrays.asList("b clip"), titles(playedList(Device.nextStarted())));
        // Playing a single video also records its folder's label.
        assertEquals("Movies", Prefs.getInstance(activity).getString(Prefs.lastPlayedVideoFolderKey, ""));
    }

    @Test
    public void refreshReloadsFromTheMediaStore() throws Exception {
        VideoListActivity activity = launch();
        Device.file(new File(tmp.getRoot(), "Alpha"), "new.mp4", 10, 100);
        menu(activity, R.id.item_refresh);
        // Alpha sorts first by name, making 3 folders.
        assertEquals("Alpha", text(row(activity.folderFragment.folderList, 0), R.id.tvFolderName));
        assertEquals(3, activity.folderFragment.folderList.getAdapter().getItemCount());

        // Movies is now at position 2.
        openFolder(activity, 2);
        trip.delete();
        // With A trip gone and c new added, a refresh while the folder is open shows b clip and c
        // new.
        Device.file(movies, "c new.mp4", 10, 100);
        menu(activity, R.id.item_refresh);
        RecyclerView videos = activity.folderFragment.videoList;
        assertEquals("b clip", text(row(videos, 0), R.id.tvVideoName));
        assertEquals("c new", text(row(videos, 1), R.id.tvVideoName));
        row(videos, 0).performClick();
        // The reloaded list, not the old one, is what plays.
        assertEquals(clip.getAbsolutePath(), playedList(Device.nextStarted()).get(0).getPath());
        back(activity);

        menu(activity, R.id.group_item_files);
        Device.file(camera, "d.mp4", 10, 100);
        menu(activity, R.id.item_refresh);
        // The files are now new, c, d, b clip and c new, 5 in all.
        assertEquals(5, activity.allVideoFragment.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void backUndoesTheInnermostStateThenOpensTheHomeScreen() {
        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The controller is kept so that a configuration change can be applied to this activity.
        ActivityController<VideoListActivity> controller = Robolectric.buildActivity(VideoListActivity.class).setup();
        Device.idle();
        openFolder(controller.get(), 1);
        // Turning the device keeps the open folder on screen.
        RuntimeEnvironment.setQualifiers("+land");
        // The change may recreate the activity, so it is fetched again from the controller before
        // use.
        controller.configurationChange();
        Device.idle();
        VideoListActivity activity = controller.get();
        assertEquals("Movies", activity.getSupportActionBar().getTitle());
        RecyclerView videos = activity.folderFragment.videoList;
        row(videos, 0).performLongClick();
        // The first back ends selection and leaves the folder open.
        back(activity);
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());
        assertEquals(View.VISIBLE, videos.getVisibility());
        // Selection has ended, so a tap plays again.
        row(videos, 0).performClick();
        assertNotNull(Device.nextStarted());
        // The next back closes the folder; the last one opens the home screen and finishes.
        back(activity);
        assertEquals(View.VISIBLE, activity.folderFragment.folderList.getVisibility());
        assertEquals("Music Player", activity.getSupportActionBar().getTitle());
        back(activity);
        assertEquals(MainActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deselectingTheLastVideoEndsSelectionSoTheNextTapPlays() {
        VideoListActivity activity = launch();
        openFolder(activity, 1);
        RecyclerView videos = activity.folderFragment.videoList;
        row(videos, 0).performLongClick();
        // Deselecting the only selected video ends selection at once.
        row(videos, 0).performClick();
        assertEquals(0, activity.folderFragment.selectedVideos.size());
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());
        row(videos, 1).performClick();
        // So the next tap plays, with the tapped index 1.
        assertEquals(1, Device.nextStarted().getBundleExtra("video_info").getInt("video_index"));
    }

    private int requestCode(VideoListActivity activity) {
        // The request code exactly as the activity passed it, including any upper bits.
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    @Test
    public void storagePermissionIsAskedAndItsGrantLoadsTheFolders() {
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        Device.idle();
        // Only the low 16 bits are compared, so any bits set above them do not affect the check.
        assertEquals(11001, requestCode(activity) & 0xffff);
        // Nothing is granted yet, so no folders load.
        assertEquals(0, activity.folderFragment.folderList.getAdapter().getItemCount());
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answering with the code the activity used, after write access is granted, loads the 2
        // folders.
        activity.onRequestPermissionsResult(requestCode(activity), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Device.idle();
        assertEquals(2, activity.folderFragment.folderList.getAdapter().getItemCount());
    }

    @Test
    public void aDenialNotToBeAskedAgainOffersSettingsOrExit() {
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        Device.idle();
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial shows a dialog, and its positive button starts the app's details screen in
        // Settings for a result.
        activity.onRequestPermissionsResult(requestCode(activity), write, new int[]{PackageManager.PERMISSION_DENIED});
        Device.idle();
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Denied again, the negative button finishes the activity.
        activity.onRequestPermissionsResult(requestCode(activity), write, new int[]{PackageManager.PERMISSION_DENIED});
        Device.idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
