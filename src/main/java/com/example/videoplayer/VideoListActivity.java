/*
 * Lists the device's videos, grouped by directory or as one flat list, and hosts the fragments
 * that browse, search, sort, play, rename, share and delete them. The static loadVideos queries
 * the media store and groups rows by bucket id into the shared static lists allFolders, folders
 * and bucketIds, then sorts them by the saved order. This activity's handlers read and edit
 * folders in place. The flags filesMode, inFolderView, searchActive, gallerySelectionMode and
 * searchSelectionMode decide what the bottom buttons, menu items and back key act on. onCreate
 * must run first, since it creates the static lists and preferences that loadVideos uses.
 */
package com.example.videoplayer;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.VideoPlayer.Prefs;
import com.example.videoplayer.adpter.FolderGalleryAdapter;
import com.example.videoplayer.adpter.VideoGalleryAdapter;
import com.example.videoplayer.adpter.VideoListAdapter;
import com.example.videoplayer.e.SelectionListener;
import com.example.videoplayer.d.VideoFolder;
import com.example.videoplayer.fragments.AllVideoFragment;
import com.example.videoplayer.fragments.VideoFolderGalleryFragment;
import com.techappdeveloper.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Acts as the click listener for the bottom buttons and the search row, as the Filterable behind
 * the title search, and as the SelectionListener through which the fragments report clicks, long
 * clicks and checks.
 */
@SuppressWarnings("FieldCanBeLocal")
public class VideoListActivity extends AppCompatActivity implements View.OnClickListener, Filterable, SelectionListener {

    //objects and widgets
    VideoFolderGalleryFragment folderFragment;
    /**
     * Static and assigned in onCreate; the static loadVideos reads the sort order from it, so it
     * relies on onCreate having run.
     */
    static Prefs preferences;
    /**
     * Every bucket found by the last loadVideos, in first-seen order; index i here matches index i
     * of bucketIds.
     */
    public static ArrayList<VideoFolder> allFolders;
    public AllVideoFragment allVideoFragment;
    /**
     * Only non-empty folders, copied from allFolders and sorted by the saved order;
     * selectedFolderIndex and the positions given to selectFolderFragment index this list.
     */
    public static ArrayList<VideoFolder> folders; //Video list - Folder list
    /**
     * Bucket ids in the order they were first met; used both to detect a new bucket and, through
     * indexOf, to find that bucket's folder in allFolders.
     */
    public static ArrayList<String> bucketIds;
    RecyclerView searchRecycler;
    public ImageView lastPlayIcon;
    public LinearLayout searchResultLayout;
    ImageView searchThumb;
    /**
     * Filled by the title filter; most handlers read only element 0, and searchActive is set only
     * when this list is non-empty.
     */
    public ArrayList<VideoFolder.VideoItem> searchResults = new ArrayList<>(); //List of results
    public FrameLayout containerLayout; //Main container
    TextView searchDuration;  //Duration of search video
    TextView searchName;      //Name for search video
    public LinearLayout bottomLayout; //Layout that contains the selection buttons
    MenuItem searchMenuItem;  //Only search menu item
    ArrayAdapter<String> searchAdapter; //Adapter for search suggestions
    Fragment currentFragment; //Holds a reference to the expanded fragment
    ImageView shareButton; //Share video or folder
    ImageView deleteButton; //Delete video or folder
    Toolbar toolbar;
    private int pendingRequestCode;
    public MenuItem infoMenuItem; //Video info
    public MenuItem searchAction; //Search item on search bar
    public MenuItem refreshMenuItem; //Refresh *Just fragment video*
    public MenuItem allFoldersMenuItem; //All folders in mydevice
    public MenuItem filesMenuItem; //Go to videos mode (no folders)
    public MenuItem groupMenuItem; //Main group menu item
    public MenuItem playMenuItem; //Play selected items
    //variables
    public static Boolean inFolderView = false; //In view by folder or *Not Folder
    public boolean singleSelected; //If multiple or single video is selected
    /**
     * Also serves as the write position of loadVideos, which leaves it on the newest folder after
     * each new bucket and resets it to 0 when done; several handlers reset it to 0 as well.
     */
    public static int currentFolderIndex = 0; //Current folder index
    /**
     * Position in folders of the folder last opened through onItemClick; the sort dialog re-sorts
     * that folder's videos.
     */
    public static int selectedFolderIndex = 0; //Selected folder index
    boolean searchActive; //Whether search mode is enable or not
    boolean filesMode; //Show all videos ignoring folders
    /**
     * Static, so it outlives a single activity instance; true while videos inside a folder are
     * checked, set false once folders are checked.
     */
    public static boolean gallerySelectionMode = false; //if video selection is enable or not
    boolean searchSelectionMode; //If search mode selection is enable
    /**
     * Set by confirmDelete when the deleted video's title matches the saved last-played name, so
     * the last-play icon can be hidden after the dialog closes.
     */
    boolean lastPlayedRemoved = false;
    /**
     * Columns shared by loadVideos and queryVideos; videosFromCursor reads with
     * getColumnIndexOrThrow, so every column it reads must stay in this array.
     */
    private static String[] projection = new String[]{MediaStore.Video.Media.DATE_ADDED, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION, MediaStore.Files.FileColumns.DATA,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_TAKEN};

    /**
     * Builds the list of videos from the given cursor
     */
    public static ArrayList<VideoFolder.VideoItem> videosFromCursor(Cursor cursor) {
        ArrayList<VideoFolder.VideoItem> returnedVideos = new ArrayList<>();
        // Walks from the cursor's current position: a fresh cursor starts before the first row, so
        // every row is read. An empty cursor yields an empty list.
        while(cursor.moveToNext()) {
            VideoFolder.VideoItem video = new VideoFolder.VideoItem();
            // The media store row id, parsed from its string form, is what gets stored as
            // lastModified.
            video.setLastModified(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))));
            video.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)));
            video.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // DATE_ADDED is in seconds, so it is multiplied by 1000 to get milliseconds; for
            // example 1,000,000 seconds becomes 1,000,000,000 ms.
            video.setDate(AppUtils.formatDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))*1000L));
            // DURATION is read here as a string for formatDurationString, while loadVideos reads
            // it as a long for formatMillisAsTime.
            video.setDuration(AppUtils.formatDurationString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))));
            video.setResolution(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION)));
            // A null size, as for a file still being written, reads as 0.
            video.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
            // setCodec receives the formatted size text; setThumbnail and setSummary below receive
            // the file path and the MIME type.
            video.setCodec(AppUtils.formatBytes(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)), false));
            video.setThumbnail(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)));
            video.setSummary(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            returnedVideos.add(video);
        }
        return returnedVideos;
    }

    /**
     * Loads all videos from the device
     */
    public static void loadVideos(Context ctx) {
        // The three lists are cleared in place rather than replaced, so every holder of these
        // references sees the reload; they must already exist, which onCreate ensures.
        folders.clear();
        allFolders.clear();
        bucketIds.clear();
        Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()));
        // sendBroadcast returns before the scan happens, so the query below may still see the
        // media store's earlier contents.
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));


        // Rows are sorted by full file path, descending, so videos of one directory mostly come
        // back next to each other.
        Cursor mCursor = ctx.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Files.FileColumns.DATA + " DESC");
        try {
            // With an empty result, moveToFirst returns false and the first getString throws; the
            // catch below closes the cursor and the lists stay empty.
            assert mCursor != null;
            mCursor.moveToFirst();
            // Bucket name and id columns are looked up once, before the loop, since every row
            // reads them.
            int bucketColumn = mCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            int bucketIdColumn = mCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
            VideoFolder folder;
            // A do-while is used because moveToFirst already placed the cursor on the first row; a
            // plain while(moveToNext) would skip that row.
            do {
                // A VideoFolder is built for every row but is kept only when the row starts a new
                // bucket.
                folder = new VideoFolder();
                String thisBucket = mCursor.getString(bucketColumn);
                String thisId = mCursor.getString(bucketIdColumn);
                // A new bucket id starts a folder that holds this row's video. A repeated id goes
                // to the else branch, which appends to the folder made for that id, so a
                // subdirectory's rows may come between the rows of its parent.
                if (!bucketIds.contains(thisId)) {
                    bucketIds.add(thisId);
                    // path gets the bucket's display name and name gets the parent directory's
                    // absolute path; NameComparator sorts by the first, and ModifiedTimeComparator
                    // reads file times from the second.
                    folder.path = thisBucket;
                    folder.name = new File(mCursor.getString(mCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))).getParentFile().getAbsolutePath();
                    String size = AppUtils.formatBytes(mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)), false);
                    Long date = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))*1000L;
                    // The folder's title and date come from the first row seen for the bucket:
                    // that video's formatted size and its DATE_ADDED in milliseconds.
                    folder.setTitle(size);
                    folder.setDate(date);
                    allFolders.add(folder);
                    String duration = AppUtils.formatMillisAsTime(mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                    String resolution = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                    String sdate = AppUtils.formatDate(mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))*1000L);
                    Long sizeLong = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                    String sType = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                    //Move to the folder that was just added
                    currentFolderIndex++;
                    // Worked example: from 0 with an empty list, the first folder raises the index
                    // to 1, which equals size 1, so it drops to 0; the second raises it to 2,
                    // equal to size 2, so it drops to 1. The index thus lands on the folder just
                    // added.
                    if (currentFolderIndex == allFolders.size()) {
                        currentFolderIndex = allFolders.size() - 1;
                    }

                    //######### Put videos in current folder
                    allFolders.get(currentFolderIndex).videos.add(new VideoFolder.VideoItem(mCursor.getString(mCursor.getColumnIndex(MediaStore.MediaColumns.TITLE)),
                            mCursor.getString(mCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)), mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media._ID))
                            , duration, size, resolution, sdate, sizeLong, sType));
                } else {
                    // Same fields as in the new-bucket branch, minus the folder's title and date,
                    // which keep the values from the bucket's first row.
                    String size = AppUtils.formatBytes(mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)), false);
                    String duration = AppUtils.formatMillisAsTime(mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                    String resolution = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                    String sdate = AppUtils.formatDate(mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))*1000L);
                    Long sizeLong = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                    String sType = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));

                    //######### Put videos in this bucket's folder
                    allFolders.get(bucketIds.indexOf(thisId)).videos.add(new VideoFolder.VideoItem(mCursor.getString(mCursor.getColumnIndex(MediaStore.MediaColumns.TITLE)),
                            mCursor.getString(mCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)), mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media._ID))
                            , duration, size, resolution, sdate, sizeLong, sType));
                }
            } while(mCursor.moveToNext());
            // Closed here on the normal path; the catch below closes it if reading or sorting
            // throws.
            mCursor.close();

            // Only folders holding at least one video reach folders; allFolders keeps every
            // bucket.
            for (int i = 0; i < allFolders.size(); i++) {
                if (allFolders.get(i).getVideos().size() > 0) {
                    folders.add(allFolders.get(i));
                }
            }

            // The saved order sets both the folder order and the video order inside each folder: 0
            // by name, 1 by modification time, 2 by size, and any other value falls back to name.
            if (preferences.getInt(Prefs.orderByKey, 0) == 0) {
                // Folders by bucket display name, and below, videos by title, both ignoring case.
                Collections.sort(folders, new NameComparator());
                for (int i = 0; i < folders.size(); i++) {
                    Collections.sort(folders.get(i).getVideos(), new Comparator<VideoFolder.VideoItem>() {
                        public int compareByName(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                            return object1.getTitle().compareToIgnoreCase(object2.getTitle());
                        }

                        @Override
                        public int compare(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                            // For example "clip" and "Clip" compare equal, and "apple" comes
                            // before "Banana"; Collections.sort is stable, so equal titles keep
                            // the cursor's path order.
                            return object1.getTitle().compareToIgnoreCase(object2.getTitle());
                        }
                    });
                }
            } else {
                if (preferences.getInt(Prefs.orderByKey, 0) == 1) {
                    // Folders newest first by the modification time of their directory.
                    Collections.sort(folders, new ModifiedTimeComparator());
                    for (int i = 0; i < folders.size(); i++) {
                        // Existing files are ordered newest first, and a video whose file is
                        // missing goes after them.
                        Collections.sort(folders.get(i).getVideos(), new Comparator<VideoFolder.VideoItem>() {
                            public int compareByLastModified(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                File file = new File(object1.getThumbnail());
                                File file1 = new File(object2.getThumbnail());
                                if (file.exists() && file1.exists()) {
                                    if (file.lastModified() > file1.lastModified()) {
                                        return -1;
                                    }
                                    if (file.lastModified() < file1.lastModified()) {
                                        return 1;
                                    }
                                }
                                return 0;
                            }

                            @Override
                            public int compare(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                File file = new File(object1.getPath());
                                File file1 = new File(object2.getPath());
                                if (file.exists() && file1.exists()) {
                                    if (file.lastModified() > file1.lastModified()) {
                                        return -1;
                                    }
                                    if (file.lastModified() < file1.lastModified()) {
                                        return 1;
                                    }
                                }
                                // When only object1's file exists, Boolean.compare(false, true)
                                // gives -1 and object1 sorts first; equal times or two missing
                                // files give 0.
                                return Boolean.compare(file1.exists(), file.exists());
                            }
                        });
                    }
                } else {
                    if (preferences.getInt(Prefs.orderByKey, 0) == 2) {
                        // Folders by the sum of their videos' stored sizes, largest first; for
                        // example, folders totalling 3+5=8 and 10 bytes give the 10-byte folder
                        // first.
                        Collections.sort(folders, new Comparator<VideoFolder>() {
                            public int compareFolderSize(VideoFolder object1, VideoFolder object2) {
                                long total1 = 0, total2 = 0;
                                for (int i = 0; i < object1.getVideos().size(); i++) {
                                    total1 += object1.getVideos().get(i).getSize();
                                }
                                for (int i = 0; i < object2.getVideos().size(); i++) {
                                    total2 += object2.getVideos().get(i).getSize();
                                }
                                return Long.compare(total2, total1);
                            }

                            @Override
                            public int compare(VideoFolder object1, VideoFolder object2) {
                                long total1 = 0, total2 = 0;
                                for (int i = 0; i < object1.getVideos().size(); i++) {
                                    total1 += object1.getVideos().get(i).getSize();
                                }
                                for (int i = 0; i < object2.getVideos().size(); i++) {
                                    total2 += object2.getVideos().get(i).getSize();
                                }
                                // The totals are swapped in Long.compare to get descending order,
                                // and they are recomputed on every comparison.
                                return Long.compare(total2, total1);
                            }
                        });
                        for (int i = 0; i < folders.size(); i++) {
                            Collections.sort(folders.get(i).getVideos(), new Comparator<VideoFolder.VideoItem>() {
                                public int compareBySize(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                    long len1 = object1.getSize();
                                    long len2 = object2.getSize();
                                    return Long.compare(len2, len1);
                                }

                                @Override
                                public int compare(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                    long len1 = object1.getSize();
                                    long len2 = object2.getSize();
                                    // Largest first, from the size stored at load time; a video
                                    // whose stored size is 0 sorts last.
                                    return Long.compare(len2, len1);
                                }
                            });
                        }
                    } else {
                        // Any other saved value sorts the same way as 0.
                        Collections.sort(folders, new NameComparator());
                        for (int i = 0; i < folders.size(); i++) {
                            Collections.sort(folders.get(i).getVideos(), new Comparator<VideoFolder.VideoItem>() {
                                public int compareByName(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                    return object1.getTitle().compareToIgnoreCase(object2.getTitle());
                                }

                                @Override
                                public int compare(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                    return object1.getTitle().compareToIgnoreCase(object2.getTitle());
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading or sorting is only logged; the lists keep what was built
            // before it, so a failure during sorting leaves folders filled but not fully sorted.
            e.printStackTrace();
            if (mCursor != null) mCursor.close();
        }
        // Reset so later code starts at the first folder, since loadVideos used this field as its
        // write position.
        currentFolderIndex = 0;
    }

    /**
     * Renames src to dst only when src and its parent directory exist, and otherwise does nothing;
     * it returns nothing to the caller.
     */
    private void moveFile(File src, File dst) {
        if (src.getParentFile().exists() && src.exists()) {
            src.renameTo(dst);
        }
    }

    /**
     * Acts only when the fragment is the folder fragment, compared by canonical class name. It
     * sets the toolbar title to the folder's display name with an up arrow, then asks the fragment
     * to list the videos at that position of folders.
     */
    private void selectFolderFragment(int position, Fragment fragment) {
        if (fragment.getClass().getCanonicalName().equals(folderFragment.getClass().getCanonicalName())) {
            setActionBarTitle(folders.get(position).getPath(), true);
            folderFragment.showFolderVideos(position);
        }
    }

    /**
     * Asks the media scanner to look at one path, so the media store can pick up a deleted or
     * renamed file; the broadcast returns before the scan happens.
     */
    private void scanMediaFile(String path) {
        Uri newUri = Uri.fromFile(new File(path));
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
    }

    /**
     * Acts on the first item of videoItems only. In each folder, the video with that path is
     * removed from the in-memory list, the file is deleted and a scan is
     * requested. The removed video is compared with the last-played name, so the last-play icon
     * can be hidden afterwards.
     */
    private void confirmDelete(final ArrayList<VideoFolder> folderList, final ArrayList<VideoFolder.VideoItem> videoItems) {
        AlertDialog.Builder alert =
                new AlertDialog.Builder(VideoListActivity.this);
        alert.setTitle(getString(R.string.delete));
        alert.setMessage(getString(R.string.delete_video));
        alert.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reset on each OK press, so an earlier deletion's result does not carry over.
                lastPlayedRemoved = false;
                for (int i = 0; i < folderList.size(); i++) {
                    for (int j = 0; j < folderList.get(i).getVideos().size(); j++) {
                        if (folderList.get(i).getVideos().get(j).getPath().equals(videoItems.get(0).getPath())) {
                            // Matching is by title against the saved last-played name, so a video
                            // with the same title in another directory also counts.
                            if (folderList.get(i).getVideos().get(j).getTitle().equals(preferences.getString(Prefs.lastPlayedVideoNameKey, ""))) {
                                lastPlayedRemoved = true;
                            }
                            folderList.get(i).getVideos().remove(j);
                            // Stops after the first match in this folder: remove shifted later
                            // videos down by one, so continuing with j+1 would skip one.
                            break;
                        }

                    }

                    deleteRecursively(new File(videoItems.get(0).getPath()));
                    scanMediaFile(new File(videoItems.get(0).getPath()).getAbsolutePath());
                }
                // The folder selection count is zeroed, since the lists have changed under any
                // earlier selection.
                FolderGalleryAdapter.selectedCount = 0;

                // Returns the screen to the folder container and hides the bottom buttons whether
                // or not any video matched.
                searchResultLayout.setVisibility(View.GONE);
                containerLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                currentFolderIndex = 0;
                // Either adapter may not exist yet, hence the null checks.
                if (folderFragment.videoAdapter != null)
                    folderFragment.videoAdapter.notifyDataSetChanged();
                if (folderFragment.folderAdapter != null)
                    folderFragment.folderAdapter.notifyDataSetChanged();
                // Rebuilds the options menu, which also rebuilds the search suggestions from
                // folders so that the deleted title drops out.
                supportInvalidateOptionsMenu();
                dialog.dismiss();
                // Runs after dismiss; the flag was set in the loop above.
                if (lastPlayedRemoved) setLastPlayVisible(false);
            }
        });

        // A null listener only closes the dialog, leaving files and lists untouched.
        alert.setNegativeButton(getString(R.string.delete_cancel_button), null);
        alert.show();
    }

    /**
     * Returns every video as one flat list, newest DATE_ADDED first, with no folder grouping; a
     * null cursor gives an empty list. The refresh action uses it in files mode.
     */
    public static ArrayList<VideoFolder.VideoItem> queryVideos(Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_ADDED + " DESC");
        ArrayList<VideoFolder.VideoItem> returnedVideos = new ArrayList<>();
        if (cursor!=null) {
            returnedVideos = videosFromCursor(cursor);
            cursor.close();
        }
        return returnedVideos;
    }

    /**
     * Must run after findViews, since every view it touches is looked up there. The activity's
     * onClick handles plain taps; only the search row's long press has its own listener.
     */
    private void setupListeners() {
        //All listeners added here
        lastPlayIcon.setOnClickListener(this);
        searchResultLayout.setOnClickListener(this);
        searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        searchResultLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press only enters selection mode; a second long press while selected does
                // nothing but still consumes the event.
                if (!searchSelectionMode) {
                    searchSelectionMode = true;
                    searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
                    bottomLayout.setVisibility(View.VISIBLE);
                    showSelectionMenu();
                }
                return true;
            }
        });
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        findViewById(R.id.ivVideoThumbSearch).setOnClickListener(this);
        findViewById(R.id.ivRename).setOnClickListener(this);
    }

    /**
     * Caches the views of activity_video_list; setContentView must have run, or each lookup
     * returns null.
     */
    private void findViews() {
        lastPlayIcon = findViewById(R.id.iv_last_play_track);
        toolbar = findViewById(R.id.mainToolbar);
        containerLayout = findViewById(R.id.flContainer);
        bottomLayout = findViewById(R.id.llBottom);
        searchRecycler = findViewById(R.id.rvSearch);
        searchResultLayout = findViewById(R.id.llSearchResult);
        searchThumb = findViewById(R.id.ivVideoThumbSearch);
        searchDuration = findViewById(R.id.tvVideoDurationSearch);
        searchName = findViewById(R.id.tvVideoNameSearch);
        shareButton = findViewById(R.id.ivShare);
        deleteButton = findViewById(R.id.ivDelete);
    }

    /**
     * setSupportActionBar comes first because setActionBarTitle and the menu need the toolbar to
     * be the action bar. Both fragments are created once and reused by showFragment; only the
     * folder view is shown at start.
     */
    private void setupFragments() {
        //Show and add the fragments
        setSupportActionBar(toolbar);
        folderFragment = VideoFolderGalleryFragment.newInstance();
        allVideoFragment = AllVideoFragment.newInstance();
        showFragment(folderFragment); //Show folder fragment once activity is created
        searchRecycler.setHasFixedSize(true);
        searchRecycler.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Leaves files mode and returns to the folder view: it requests a storage scan, restores the
     * app title without an up arrow, resets currentFolderIndex and puts the folder fragment back
     * in the container.
     */
    private void showAllFolders() {
        Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()));
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
        filesMode = false;
        setActionBarTitle(getString(R.string.app_name), false);
        currentFolderIndex = 0;
        // Each call adds one back-stack entry through showFragment.
        showFragment(folderFragment);
        filesMode = false;
    }

    /**
     * Renames the file of the first search result, keeping its extension, and updates the stored
     * path and title of the matching video. A blank or whitespace-only name changes nothing and
     * leaves the search row visible.
     */
    private void showRenameDialog() {
        AlertDialog.Builder alert =
                new AlertDialog.Builder(VideoListActivity.this);
        alert.setTitle(getString(R.string.rename_file));
        alert.setMessage(getString(R.string.rename_video));
        final EditText input = new EditText(VideoListActivity.this);
        alert.setView(input);
        // The field is prefilled with the first result's current title.
        input.setText(searchResults.get(0).title);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().trim().length() > 0) {
                    for (int i = 0; i < folders.size(); i++) {
                        for (int j = 0; j < folders.get(i).getVideos().size(); j++) {
                            for (int k = 0; k < searchResults.size(); k++) {
                                if (folders.get(i).getVideos().get(j).getPath().equals(searchResults.get(0).getPath())) {
                                    String newPath = new File(folders.get(i).getVideos().get(j).getPath()).getParentFile().getAbsolutePath();
                                    String ext = new File(searchResults.get(0).getPath()).getAbsolutePath();
                                    // The extension runs from the last dot of the full path, dot
                                    // included; for /storage/Movies/clip.mp4 and the name holiday,
                                    // the new path is /storage/Movies/holiday.mp4.
                                    ext = ext.substring(ext.lastIndexOf("."));
                                    moveFile(new File(searchResults.get(0).getPath()),
                                            new File(newPath + "/" + input.getText().toString().trim() + ext));
                                    folders.get(i).getVideos().get(j).setPath(newPath + "/" + input.getText().toString().trim() + ext);
                                    folders.get(i).getVideos().get(j).setTitle(input.getText().toString().trim());
                                    break;
                                }
                            }
                        }
                    }
                // Hides the result row and shows the folder container, then rebuilds the menu so
                // the suggestions list the new title.
                searchResultLayout.setVisibility(View.GONE);
                containerLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                supportInvalidateOptionsMenu();
                dialog.dismiss();
                }
            }
        });
        alert.setNegativeButton("Cancel", null);
        alert.show();
    }

    private void shareVideo() {

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("video/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = Uri.parse("file://" + searchResults.get(0).getPath());
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String shareBody = getString(R.string.let_me_recommand) + "\n\n";
        share.putExtra(Intent.EXTRA_TEXT, shareBody + getString(R.string.applink));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, getString(R.string.share_with)));
    }

    /**
     * Saves the chosen order, then re-sorts what is on screen: the flat list in files mode, the
     * open folder's videos when inFolderView is set, and otherwise the folder list through the
     * fragment's refresh.
     */
    private void showSortDialog() {
        AlertDialog.Builder alert =
                new AlertDialog.Builder(VideoListActivity.this, R.style.AppDialogExit);
        View v = LayoutInflater.from(VideoListActivity.this).inflate(R.layout.sorting, null);
        final RadioButton nameRb = v.findViewById(R.id.rb_sort_name);
        final RadioButton dateRb = v.findViewById(R.id.rb_sort_date);
        final RadioButton sizeRb = v.findViewById(R.id.rb_sort_size);

        // The key is written only by OK, from the checked button; Cancel changes nothing.
        alert.setTitle(getString(R.string.sort_dialog_title));
        alert.setView(v);
        alert.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int whichButton) {
                // Nested ternary: name checked gives 0, date 1, size 2; with none checked, the
                // saved value is written back unchanged.
                preferences.putInt(Prefs.orderByKey, nameRb.isChecked() ? 0 : dateRb.isChecked() ? 1
                        : sizeRb.isChecked() ? 2 : preferences.getInt(Prefs.orderByKey, 0));
                if (filesMode) {
                    allVideoFragment.sortVideos();
                    allVideoFragment.adapter.notifyDataSetChanged();
                } else if (inFolderView) {
                    ArrayList<VideoFolder.VideoItem> folderVideos;
                    Comparator<VideoFolder.VideoItem> comparator;
                    // Unlike loadVideos, size and time here are read from the file on disk, and
                    // name order is case-sensitive. Missing files go last.
                    if (preferences.getInt(Prefs.orderByKey, 0) == 0) {
                        // Every branch sorts the videos of the folder at selectedFolderIndex, the
                        // one last opened through onItemClick.
                        folderVideos = folders.get(selectedFolderIndex).getVideos();
                        comparator = new Comparator<VideoFolder.VideoItem>() {
                            public int compareByName(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                return (object1.getTitle().compareTo(object2.getTitle()));
                            }

                            @Override
                            public int compare(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                // compareTo is case-sensitive and every uppercase letter comes
                                // before every lowercase one, so "Zoo" sorts before "apple".
                                return (object1.getTitle().compareTo(object2.getTitle()));
                            }
                        };
                    } else if (preferences.getInt(Prefs.orderByKey, 0) == 2) {
                        folderVideos = folders.get(selectedFolderIndex).getVideos();
                        comparator = new Comparator<VideoFolder.VideoItem>() {
                            public int compareByFileSize(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                File file = new File(object1.getPath());
                                File file1 = new File(object2.getPath());
                                if (file.exists() && file1.exists()) {
                                    if (file.length() > file1.length()) {
                                        return -1;
                                    }
                                    if (file.length() < file1.length()) {
                                        return 1;
                                    }
                                }
                                return 0;
                            }

                            @Override
                            public int compare(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                File file = new File(object1.getPath());
                                File file1 = new File(object2.getPath());
                                if (file.exists() && file1.exists()) {
                                    if (file.length() > file1.length()) {
                                        return -1;
                                    }
                                    if (file.length() < file1.length()) {
                                        return 1;
                                    }
                                }
                                // Largest file first; if only one of the two files exists, it goes
                                // first, and two missing files compare equal.
                                return Boolean.compare(file1.exists(), file.exists());
                            }
                        };
                    } else if (preferences.getInt(Prefs.orderByKey, 0) == 1) {
                        folderVideos = folders.get(selectedFolderIndex).getVideos();
                        comparator = new Comparator<VideoFolder.VideoItem>() {
                            public int compareByFileModified(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                File file = new File(object1.getPath());
                                File file1 = new File(object2.getPath());
                                if (file.exists() && file1.exists()) {
                                    if (file.lastModified() > file1.lastModified()) {
                                        return -1;
                                    }
                                    if (file.lastModified() < file1.lastModified()) {
                                        return 1;
                                    }
                                }
                                return 0;
                            }

                            @Override
                            public int compare(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                File file = new File(object1.getPath());
                                File file1 = new File(object2.getPath());
                                if (file.exists() && file1.exists()) {
                                    if (file.lastModified() > file1.lastModified()) {
                                        return -1;
                                    }
                                    if (file.lastModified() < file1.lastModified()) {
                                        return 1;
                                    }
                                }
                                return Boolean.compare(file1.exists(), file.exists());
                            }
                        };
                    } else {
                        // Any other saved value sorts by case-sensitive title, the same as 0.
                        folderVideos = folders.get(selectedFolderIndex).getVideos();
                        comparator = new Comparator<VideoFolder.VideoItem>() {
                            public int compareByName(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                return (object1.getTitle().compareTo(object2.getTitle()));
                            }

                            @Override
                            public int compare(VideoFolder.VideoItem object1, VideoFolder.VideoItem object2) {
                                return (object1.getTitle().compareTo(object2.getTitle()));
                            }
                        };
                    }
                    // The list is sorted in place inside folders, so the new order persists for
                    // later screens as well.
                    Collections.sort(folderVideos, comparator);
                    folderFragment.videoAdapter.notifyDataSetChanged();
                } else {
                    // Neither files mode nor an open folder: the index is reset and the refresh is
                    // handed to the fragment.
                    currentFolderIndex = 0;
                    folderFragment.refreshVideoList();
                }
            }
        });
        alert.setNegativeButton(getString(R.string.delete_cancel_button), null);
        alert.show();
    }

    /**
     * Shows details of the first search result in a dialog. The contains row is hidden, and the
     * size is read from the file on disk instead of the stored size; the other rows use the stored
     * fields.
     */
    public void showVideoInfo() {
        AlertDialog.Builder alert =
                new AlertDialog.Builder(VideoListActivity.this);
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.video_selected_info, null);
        LinearLayout nameLayout = v.findViewById(R.id.llVideoName);
        LinearLayout locationLayout = v.findViewById(R.id.llVideoLocation);
        LinearLayout dateLayout = v.findViewById(R.id.llVideoDate);
        LinearLayout sResolutionLayout = v.findViewById(R.id.llVideoResolution);
        LinearLayout sDurationLayout = v.findViewById(R.id.llVideoDuration);
        LinearLayout sContainsLayout = v.findViewById(R.id.llVideoContains);
        LinearLayout sSizeLayout = v.findViewById(R.id.llVideoSize);
        TextView sName = v.findViewById(R.id.tvVideoName);
        TextView sLocation = v.findViewById(R.id.tvVideoLocation);
        TextView sDate = v.findViewById(R.id.tvVideoDate);
        TextView sResolution = v.findViewById(R.id.tvVideoResolution);
        TextView sDuration = v.findViewById(R.id.tvVideoDuration);
        TextView sSize = v.findViewById(R.id.tvVideoSize);
        TextView sContains = v.findViewById(R.id.tvVideoContains);

        nameLayout.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.VISIBLE);
        dateLayout.setVisibility(View.VISIBLE);
        sResolutionLayout.setVisibility(View.VISIBLE);
        sDurationLayout.setVisibility(View.VISIBLE);
        sContainsLayout.setVisibility(View.GONE);
        sSizeLayout.setVisibility(View.VISIBLE);

        sName.setText(AppUtils.formatResourceString(getApplicationContext(), searchResults.get(0).getTitle()));
        // Location is the absolute path of the directory holding the video file.
        sLocation.setText(AppUtils.formatResourceString(getApplicationContext(), new File(searchResults.get(0).getPath()).getParentFile().getAbsolutePath()));
        sDate.setText(AppUtils.formatResourceString(getApplicationContext(), searchResults.get(0).getDate()));
        sResolution.setText(AppUtils.formatResourceString(getApplicationContext(), searchResults.get(0).getResolution()));
        sDuration.setText(AppUtils.formatResourceString(getApplicationContext(), searchResults.get(0).getDuration()));
        sSize.setText(AppUtils.formatResourceString(getApplicationContext(), AppUtils.formatFileSize(new File(searchResults.get(0).getPath()))));

        alert.setView(v);
        // The empty handler only gives the button a label, and AlertDialog closes itself on any
        // button click.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    /**
     * Saves path as the last-played folder, then opens the player with the list and start index in
     * a bundle under video_info. The list goes in as a Serializable, so its items must be
     * serializable too. Callers pass either the file's parent directory name or a folder's display
     * name, and the last-play handler in onClick looks folders up by display name.
     */
    public void playVideo(int index, ArrayList<VideoFolder.VideoItem> videos, String path) {
        preferences.putString(Prefs.lastPlayedVideoFolderKey, path);
        Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        Bundle b = new Bundle();
        b.putInt("video_index", index);
        b.putSerializable("video_list", videos);
        intent.putExtra("video_info", b);
        startActivity(intent);
        setLastPlayVisible(true);
    }

    /**
     * Replaces the container's fragment and records the swap on the back stack under the
     * fragment's class name. onBackPressed never calls the superclass, so the back key does not
     * pop these entries.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.flContainer, fragment);
        ft.addToBackStack(fragment.getClass().getCanonicalName());
        ft.commit();
    }

    /**
     * Opens a folder: stores the reporting fragment and the position, then lets
     * selectFolderFragment act if the click came from the folder fragment.
     */
    @Override
    public void onItemClick(Fragment fragment, int pos) {
        Log.d("Tag", "Folder click");
        currentFragment = fragment;
        selectedFolderIndex = pos;
        pendingRequestCode = 100;
        selectFolderFragment(selectedFolderIndex, currentFragment);

    }

    /**
     * Handles folder checks only. gallerySelectionMode is set false so that the bottom buttons and
     * info act on folders; singleSelected is true with exactly one folder checked, and also when
     * none are.
     */
    @Override
    public void onItemSelected(Fragment activeFragment, int position, boolean selected) {
        if (activeFragment.getClass().getCanonicalName().equals(folderFragment.getClass().getCanonicalName())) {
            folderFragment.setFolderSelected(position, selected);
            if (folderFragment.selectedFolders.size() > 0) {
                gallerySelectionMode = false;
                showSelectionMenu();
                bottomLayout.setVisibility(View.VISIBLE);
                singleSelected = folderFragment.selectedFolders.size() == 1;
            } else {
                showNormalMenu();
                singleSelected = true;
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works depth first and requests a scan for each child and then for f itself. Only plain files
     * are passed to delete, so a directory is emptied but its own entry is not removed.
     */
    public void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                deleteRecursively(c);
                scanMediaFile(c.getAbsolutePath());
            }
        } else {
            f.delete();
        }
        scanMediaFile(f.getAbsolutePath());
    }

    /**
     * requireNonNull throws if no action bar is set, so setupFragments must have run. The flag
     * shows the up arrow, and a press on it reaches onBackPressed through android.R.id.home.
     */
    public void setActionBarTitle(String message, boolean subtitlePresent) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(message);
        getSupportActionBar().setDisplayHomeAsUpEnabled(subtitlePresent);
        getSupportActionBar().setHomeButtonEnabled(subtitlePresent);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden icon gives up its space in the layout.
     */
    public void setLastPlayVisible(boolean enable) {
        lastPlayIcon.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * The menu item fields are assigned in onCreateOptionsMenu, so this and showNormalMenu need
     * the options menu to exist; before that they throw a NullPointerException. Selection shows
     * play and info and hides search, refresh and the group menu.
     */
    public void showSelectionMenu() {
        playMenuItem.setVisible(true);
        infoMenuItem.setVisible(true);
        searchAction.setVisible(false);
        refreshMenuItem.setVisible(false);
        groupMenuItem.setVisible(false);
    }

    /**
     * A long click plays the item in whichever fragment reported it; the fragments are told apart
     * by canonical class name.
     */
    @Override
    public void onItemLongClick(Fragment activeFragment, int pos) {
        if (activeFragment.getClass().getCanonicalName().equals(folderFragment.getClass().getCanonicalName())) {
            folderFragment.playVideo(pos);
        } else if (activeFragment.getClass().getCanonicalName().equals(allVideoFragment.getClass().getCanonicalName())) {
            allVideoFragment.playVideo(pos);
        }
    }

    /**
     * Handles video checks from either fragment. In the folder fragment gallerySelectionMode
     * becomes true, so the bottom buttons act on the checked videos. In both fragments the
     * selection menu shows while any video is checked, and singleSelected is true with one checked
     * or none.
     */
    @Override
    public void onItemChecked(Fragment activeFragment, int position, boolean selected) {
        if (activeFragment.getClass().getCanonicalName().equals(folderFragment.getClass().getCanonicalName())) {
            gallerySelectionMode = true;
            folderFragment.setVideoSelected(position, selected);
            if (folderFragment.selectedVideos.size() > 0) {
                showSelectionMenu();
                bottomLayout.setVisibility(View.VISIBLE);
                singleSelected = folderFragment.selectedVideos.size() == 1;
            } else {
                showNormalMenu();
                singleSelected = true;
                bottomLayout.setVisibility(View.GONE);
            }
        } else if (activeFragment.getClass().getCanonicalName().equals(allVideoFragment.getClass().getCanonicalName())) {
            allVideoFragment.setItemSelected(position, selected);
            if (allVideoFragment.selectedVideos.size() > 0) {
                showSelectionMenu();
                bottomLayout.setVisibility(View.VISIBLE);
                singleSelected = allVideoFragment.selectedVideos.size() == 1;
            } else {
                showNormalMenu();
                singleSelected = true;
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reverses showSelectionMenu: hides play and info, shows refresh, search and the group menu.
     */
    public void showNormalMenu() {
        playMenuItem.setVisible(false);
        infoMenuItem.setVisible(false);
        refreshMenuItem.setVisible(true);
        searchAction.setVisible(true);
        groupMenuItem.setVisible(true);
    }

    /**
     * Builds a new Filter on each call. performFiltering runs on the Filter's background thread
     * and publishResults on the main thread; both work directly on the searchResults field rather
     * than on the returned FilterResults.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty query clears the results, which publishResults turns back into the
                // normal container view.
                if (constraint.toString().isEmpty()) {
                    searchResults.clear();
                } else {
                    searchResults.clear();
                    for (VideoFolder folder : folders) {
                        for (int i = 0; i < folder.getVideos().size(); i++) {
                            // Videos without a title are skipped, so equals is never called on
                            // null.
                            if (folder.getVideos().get(i).getTitle() != null) {
                                // The constraint is a title picked from the suggestions, so the
                                // title must equal it. The break keeps at most one result per
                                // folder.
                                if (folder.getVideos().get(i).getTitle().equals(constraint.toString())) {
                                    searchResults.add(folder.getVideos().get(i));
                                    break;
                                }
                            }
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = searchResults;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the first result fills the single result row; for example, two folders that
                // each hold "clip" give two results, but the row shows the one from the earlier
                // folder.
                if (searchResults.size() > 0) {
                    searchActive = true;
                    searchResultLayout.setVisibility(View.VISIBLE);
                    containerLayout.setVisibility(View.GONE);
                    searchDuration.setText(searchResults.get(0).getDuration());
                    searchName.setText(searchResults.get(0).getTitle());
                    // Glide loads from the video's path into the thumbnail and shows the folder
                    // icon until the image is ready.
                    Glide.with(VideoListActivity.this).load(searchResults.get(0).path).centerCrop().placeholder(R.drawable.folder_icon).into(searchThumb);
                } else {
                    searchResultLayout.setVisibility(View.GONE);
                    containerLayout.setVisibility(View.VISIBLE);
                    searchActive = false;
                }
            }
        };
    }

    /**
     * Each press unwinds one level, checked in order: files-mode selection, files mode itself,
     * search selection, search, video selection, folder selection, an open folder, and finally
     * leaving for MainActivity. Branches that do not return end by hiding the bottom buttons.
     */
    @Override
    public void onBackPressed() {
        if (filesMode) {
            // With videos checked, back clears the check marks and stays in files mode; with none
            // checked, it switches to the folder view.
            if (VideoListAdapter.selectedCount > 0) {
                showNormalMenu();
                for (VideoFolder.VideoItem item : allVideoFragment.videoList) item.setSelected(false);
                if (allVideoFragment.selectedVideos.size() > 0) allVideoFragment.selectedVideos.clear();
                VideoListAdapter.selectedCount = 0;
                try {
                    allVideoFragment.adapter.notifyDataSetChanged();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                showAllFolders();
                return;
            }
        } else if (searchActive) {
            // The first press ends search selection and the second hides the result row; both
            // return before the shared bottom-layout step.
            if (searchSelectionMode) {
                searchSelectionMode = false;
                searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                bottomLayout.setVisibility(View.GONE);
                showNormalMenu();
                return;
            } else {
                searchResultLayout.setVisibility(View.GONE);
                containerLayout.setVisibility(View.VISIBLE);
                searchActive = false;
                return;
            }
        } else if (VideoGalleryAdapter.selectedCount > 0) {
            gallerySelectionMode = false;
            // The fragment clears the checked videos; the folder stays open, since inFolderView is
            // left as it is.
            folderFragment.clearVideoSelection();
            showNormalMenu();
        } else if (FolderGalleryAdapter.selectedCount > 0) {
            // Folder checks are cleared both in the fragment's list and on each VideoFolder, and
            // the shared count is zeroed so the adapter shows no selection.
            if (folderFragment.selectedFolders.size() > 0) folderFragment.selectedFolders.clear();
            inFolderView = false;
            bottomLayout.setVisibility(View.GONE);
            for (int i = 0; i < folders.size(); i++) {
                folders.get(i).setChecked(false);
            }
            FolderGalleryAdapter.selectedCount = 0;
            folderFragment.folderAdapter.notifyDataSetChanged();
            showNormalMenu();
        } else if (inFolderView) {
            // Closes the open folder: hides the video list, shows the folder list, resets both
            // indexes and both selection counts, restores the app title without an up arrow, and
            // shows the empty-state text only when no folders exist.
            folderFragment.videoList.setVisibility(View.GONE);
            folderFragment.folderList.setVisibility(View.VISIBLE);
            folderFragment.videoList.removeAllViews();
            folderFragment.videoList.invalidate();
            FolderGalleryAdapter.selectedCount = 0;
            currentFolderIndex = 0;
            selectedFolderIndex = 0;
            folderFragment.refreshVideoList();
            VideoGalleryAdapter.selectedCount = 0;
            folderFragment.videoAdapter.notifyDataSetChanged();
            inFolderView = false;
            setActionBarTitle(getString(R.string.app_name), false);
            bottomLayout.setVisibility(View.GONE);
            showNormalMenu();
            if (folders.size() > 0) folderFragment.noVideoText.setVisibility(View.GONE);
            else folderFragment.noVideoText.setVisibility(View.VISIBLE);
        } else {
            selectedFolderIndex = 0;
            // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and clears the
            // existing one; finish then ends this instance.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        bottomLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivDelete:
                // With a search active, only folder mode deletes the result; in files mode the
                // button then does nothing.
                if (searchActive) {
                    if (!filesMode) {
                        confirmDelete(folders, searchResults);
                    }
                } else {
                    // Outside search, the mode picks the target: the flat list in files mode, the
                    // checked videos inside a folder, or else the checked folders.
                    if (filesMode) allVideoFragment.deleteVideos();
                    else if (gallerySelectionMode) folderFragment.confirmDeleteVideos();
                    else folderFragment.confirmDeleteFolder();
                }
                break;
            case R.id.ivRename:
                if (searchActive) {
                    showRenameDialog();
                } else {
                    if (filesMode) allVideoFragment.renameVideo();
                    else if (gallerySelectionMode) {
                        // The folder fragment renames only when at least one video is checked.
                        if (folderFragment.selectedVideos.size() > 0) {
                            folderFragment.renameVideo();
                        }
                    } else folderFragment.renameFolder();
                }
                break;
            case R.id.ivShare:
                if (searchActive) shareVideo();
                else if (filesMode) allVideoFragment.shareVideos();
                else if (gallerySelectionMode) folderFragment.shareVideo();
                else folderFragment.shareVideos();

                break;
            case R.id.llSearchResult:
                // While the search row is selected there is no break here, so control falls into
                // the next case, and a tap ends selection mode there.
                if (!searchSelectionMode) {
                    // Plays the result list from its first item, passing the file's parent
                    // directory name as the folder.
                    playVideo(0, searchResults, new File(searchResults.get(0).getPath()).getParentFile().getName());
                    break;
                }
            case R.id.ivVideoThumbSearch:
                if (!searchSelectionMode) {
                    playVideo(0, searchResults, new File(searchResults.get(0).getPath()).getParentFile().getName());
                    break;
                }
                searchSelectionMode = false;
                searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                bottomLayout.setVisibility(View.GONE);
                showNormalMenu();
                break;
                case R.id.iv_last_play_track:

                    // Both the stored folder and the stored title must match: the folder by
                    // display name, the video by exact title. With no stored name the default is
                    // null, equals fails, and nothing plays.
                    String lastFolderPath = preferences.getString(Prefs.lastPlayedVideoFolderKey, "");
                    String lastPlayedVideo = preferences.getString(Prefs.lastPlayedVideoNameKey, null);

                    for(int j = 0;j < folders.size();j++){
                        if(folders.get(j).getPath().equals(lastFolderPath) ){
                            for(int i = 0;i < folders.get(j).getVideos().size();i++){
                                if(folders.get(j).getVideos().get(i).getTitle().equals(lastPlayedVideo)) {
                                    playVideo(i, folders.get(j).getVideos(),folders.get(j).getPath());
                                    // break leaves only the video loop; the folder loop goes on to
                                    // check the remaining folders.
                                    break;
                                }
                            }
                        }
                    }
                    break;
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        // Preferences and the three static lists are set here because the static loadVideos reads
        // them; the lists are recreated on each onCreate, dropping any earlier contents.
        preferences = Prefs.getInstance(this);
        AppUtils.applyStatusBarColor(this);
        allFolders = new ArrayList<>();
        folders = new ArrayList<>();
        bucketIds = new ArrayList<>();
        Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()));
        // Requests a scan of the storage root; no videos are loaded in this method.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
        // These three calls depend on this order: views first, then the toolbar and fragments,
        // then the listeners on the views found.
        findViews();
        setupFragments();
        setupListeners();
    }

    /**
     * Rerun whenever supportInvalidateOptionsMenu is called, which refreshes both the suggestions
     * and the menu item fields that the other methods use.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.videofolder_menu, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.item_search);
        SearchView searchView =
                (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        final SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setDropDownBackgroundResource(android.R.color.white);
        // Suggestions drop down after one typed character.
        searchAutoComplete.setThreshold(1);
        ArrayList<String> suggestions = new ArrayList<>();
        // Every titled video in folders at the time the menu is built becomes a suggestion; a
        // title shared by several videos appears once per video.
        for (int i = 0; i < folders.size(); i++) {
            for (int j = 0; j < folders.get(i).getVideos().size(); j++) {
                if (folders.get(i).getVideos().get(j).getTitle() != null && folders.get(i).getVideos().size() > j) {
                    suggestions.add(folders.get(i).getVideos().get(j).getTitle());
                }
            }
        }
        String[] arr = new String[suggestions.size()];
        for (int i = 0; i < suggestions.size(); i++) {
            arr[i] = suggestions.get(i);
        }
        searchAdapter = new ArrayAdapter<>
                (this, android.R.layout.simple_dropdown_item_1line, arr);
        searchAutoComplete.setAdapter(searchAdapter);
        searchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Picking a suggestion closes the search view and the keyboard, then filters for
                // that exact title.
                String queryString = (String) adapterView.getItemAtPosition(position);
                searchAutoComplete.setText("" + queryString);
                searchView.clearFocus();
                MenuItemCompat.collapseActionView(searchMenuItem);
                AppUtils.toggleSoftKeyboard(getApplicationContext());
                getFilter().filter(queryString);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing is consumed here; the exact-title filter runs only when a suggestion is
                // picked.
                return true;
            }
        });

        // Looked up again on each menu build; showSelectionMenu and showNormalMenu use these
        // fields.
        infoMenuItem = menu.findItem(R.id.item_info);
        searchAction = menu.findItem(R.id.item_search);
        refreshMenuItem = menu.findItem(R.id.item_refresh);
        allFoldersMenuItem = menu.findItem(R.id.group_item_all_folders);
        filesMenuItem = menu.findItem(R.id.group_item_files);
        groupMenuItem = menu.findItem(R.id.item_group);
        playMenuItem = menu.findItem(R.id.item_play);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.item_refresh:
                // In files mode the flat list is reloaded newest first. This check does not
                // exclude the folder refresh below, which runs in either case.
                if (filesMode) {
                    allVideoFragment.videoList.clear();
                    allVideoFragment.videoList.addAll(queryVideos(this));
                    allVideoFragment.adapter.notifyDataSetChanged();
                }
                if (inFolderView) {
                    File f = new File(Environment.getExternalStorageDirectory().toString());
                    // Both folder branches scan the storage root and ask the fragment to refresh
                    // from index 0; only the else branch also notifies the video adapter and
                    // rebuilds the menu.
                    VideoFolderGalleryFragment.scanFile(getApplicationContext(), f);
                    currentFolderIndex = 0;

                    folderFragment.folderList.invalidate();

                    folderFragment.videoList.invalidate();
                    folderFragment.refreshVideoList();
                    Log.d("Tag", "IF");
                } else {
                    File f = new File(Environment.getExternalStorageDirectory().toString());
                    VideoFolderGalleryFragment.scanFile(getApplicationContext(), f);
                    currentFolderIndex = 0;
                    folderFragment.refreshVideoList();
                    if (folderFragment.videoAdapter != null) folderFragment.videoAdapter.notifyDataSetChanged();
                    supportInvalidateOptionsMenu();
                    Log.d("Tag", "ELSE");
                }

                break;
            case R.id.item_play:
                ArrayList<VideoFolder.VideoItem> playList;
                String playPath;
                // The list to play is chosen by mode in this order: files-mode checks, search
                // results, checked folders, then checked videos in the open folder. Each branch
                // reads element 0, so a selection or result must exist.
                if (filesMode) {
                    playList = allVideoFragment.selectedVideos;
                    playPath = new File(allVideoFragment.selectedVideos.get(0).getPath()).getParentFile().getName();
                } else if (searchActive) {
                    playList = searchResults;
                    playPath = new File(searchResults.get(0).getPath()).getParentFile().getName();
                } else if (!inFolderView) {
                    playList = new ArrayList<>();
                    // Videos of all checked folders are joined in selectedFolders order, and the
                    // first folder's display name is saved as last played.
                    for (int i = 0; i < folderFragment.selectedFolders.size(); i++) {
                        playList.addAll(folderFragment.selectedFolders.get(i).getVideos());
                    }
                    playPath = folderFragment.selectedFolders.get(0).getPath();
                } else {
                    playList = folderFragment.selectedVideos;
                    playPath = new File(folderFragment.selectedVideos.get(0).getPath()).getParentFile().getName();
                }
                playVideo(0, playList, playPath);
                break;
            case R.id.item_info:
                // Info follows the same mode order as the bottom buttons.
                if (searchActive) showVideoInfo();
                else if (filesMode) allVideoFragment.showVideoInfo();
                else if (gallerySelectionMode) folderFragment.showVideoInfo();
                else folderFragment.showFolderInfo();
                break;
            case R.id.group_item_sorts:
                showSortDialog();
                break;
            case R.id.group_item_files:
                setActionBarTitle(getString(R.string.videos_fragment_title), true);
                // filesMode is set before the swap, so later menu and back handling treat the
                // screen as the flat list.
                filesMode = true;
                showFragment(allVideoFragment);
                allFoldersMenuItem.setChecked(false);

                break;
            case R.id.group_item_all_folders:
                showAllFolders();
                allFoldersMenuItem.setChecked(true);

                break;
            // The up arrow behaves like the back key; as the last case it needs no break.
            case android.R.id.home:
                onBackPressed();
        }
        // true is returned for every item, including those without a case here.
        return true;
    }

    /**
     * Orders folders newest first by the modification time of the file named by getName. A missing
     * file goes after the others.
     */
    static class ModifiedTimeComparator implements Comparator<VideoFolder> {
        public int compareByModified(VideoFolder object1, VideoFolder object2) {
            File file = new File(object1.getName());
            File file1 = new File(object2.getName());

            if (file.exists() && file1.exists()) {
                if (file.lastModified() > file1.lastModified()) {
                    return -1;
                }
                if (file.lastModified() < file1.lastModified()) {
                    return 1;
                }
            }
            return 0;
        }

        /**
         * getName holds the folder's directory path, set in loadVideos, so this compares directory
         * modification times. When only object1's directory exists, Boolean.compare(false, true)
         * gives -1 and object1 sorts first.
         */
        @Override
        public int compare(VideoFolder object1, VideoFolder object2) {
            File file = new File(object1.getName());
            File file1 = new File(object2.getName());

            if (file.exists() && file1.exists()) {
                if (file.lastModified() > file1.lastModified()) {
                    return -1;
                }
                if (file.lastModified() < file1.lastModified()) {
                    return 1;
                }
            }
            return Boolean.compare(file1.exists(), file.exists());
        }
    }

    /**
     * Case-insensitive order by the folder's label (its path field, the bucket's display name).
     * For example, "DCIM" comes before "movies".
     */
    public static class NameComparator implements Comparator<VideoFolder> {

        /**
         * Package-private, so only code in this package can create one.
         */
        NameComparator() {
        }

        public int compareByName(VideoFolder object1, VideoFolder object2) {
            return object1.getPath().compareToIgnoreCase(object2.getPath());
        }

        @Override
        public int compare(VideoFolder object1, VideoFolder object2) {
            // Collections.sort is stable, so two labels that are equal ignoring case keep their
            // earlier relative order.
            return object1.getPath().compareToIgnoreCase(object2.getPath());
        }
    }
}
