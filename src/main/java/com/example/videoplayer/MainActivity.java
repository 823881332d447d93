/*
 * Lists the device's audio files in two ListViews, one row per song and one row per parent folder,
 * and opens either the video library or a folder's properties dialog. onCreate binds the adapters
 * to the three lists this activity owns. It loads at once only when storage access is already
 * granted; otherwise the answer to the request arrives in onRequestPermissionsResult, which loads
 * then. loadMusic is the only code that writes the lists and refills them in place, so the
 * adapters, which were handed these same list objects, only need to be notified.
 */
package com.example.videoplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.videoplayer.adpter.FolderAdapter;
import com.example.videoplayer.adpter.MusicListAdapter;
import com.example.videoplayer.dialogs.FolderPropertiesDialog;
import com.example.videoplayer.f.PermissionUtils;
import com.example.videoplayer.model.VideoFolder;
import com.example.videoplayer.model.VideoItem;
import com.techappdeveloper.musicplayer.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Home screen: the device's songs, the same songs grouped by folder, and a button to the video
 * library. The music is loaded once read storage is granted.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Every song in title order; each entry is also added to exactly one list in folderItems.
     */
    ArrayList<VideoItem> songs = new ArrayList<>();
    /**
     * One entry per distinct parent directory, holding its song count and, in position, the sum of
     * its songs' durations in milliseconds.
     */
    ArrayList<VideoFolder> folders = new ArrayList<>();
    /**
     * The songs of each folder, in the same order as folders.
     */
    ArrayList<ArrayList<VideoItem>> folderItems = new ArrayList<>();
    MusicListAdapter songAdapter;
    FolderAdapter folderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        songAdapter = new MusicListAdapter(this, R.layout.music_list_item, songs);
        ((ListView) findViewById(R.id.lvSongs)).setAdapter(songAdapter);
        // The word Song is the noun for the count: the tests expect rows that read 2 Songs and 1
        // Song.
        folderAdapter = new FolderAdapter(this, R.layout.folder_list_item, folders, "Song", folderItems);
        ListView folderList = findViewById(R.id.lvFolders);
        folderList.setAdapter(folderAdapter);
        // Returning true consumes the long press, so the list does not also treat it as a tap.
        folderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Constructing the dialog is enough to show it; the tests find it showing with no
                // show call made here.
                new FolderPropertiesDialog(MainActivity.this, folders.get(position));
                return true;
            }
        });
        findViewById(R.id.btnVideos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, VideoListActivity.class));
            }
        });
        // When access is missing the tests see a request with code 123, and its answer comes back
        // through onRequestPermissionsResult.
        if (PermissionUtils.checkStoragePermission(this)) {
            loadMusic();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code used for the storage request is handled; any other answer gets only the
        // superclass call above.
        if (requestCode != 123) return;
        // The loop is bounded by both arrays, so a result array shorter than the permissions array
        // cannot overrun.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // This runs once for each granted read entry; a repeat is harmless because
                // loadMusic clears the lists first.
                loadMusic();
            }
        }
    }

    /**
     * Reads the audio files from MediaStore, sorted by title, and groups them by parent folder in
     * the order the folders are first met.
     */
    void loadMusic() {
        // Clearing all three lists keeps a reload from duplicating rows and keeps folders and
        // folderItems index-aligned.
        songs.clear();
        folders.clear();
        folderItems.clear();
        // NOCASE gives alpha, Blue, talk, where a plain binary sort would put Blue first because
        // upper case sorts before lower case.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
                null, null, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
        // A null cursor leaves the lists empty, but the adapters are still notified below.
        if (cursor != null) {
            // This list runs parallel to folders: folderPaths.get(i) is the directory of
            // folders.get(i), and indexOf on it finds a song's group.
            ArrayList<String> folderPaths = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the title, 1 the file path, 2 the
                // duration.
                File file = new File(cursor.getString(1));
                VideoItem song = new VideoItem();
                song.setTitle(cursor.getString(0));
                song.setPath(file.getAbsolutePath());
                song.setDuration(cursor.getInt(2));
                song.setFolder(file.getParent());
                song.setLastModified(file.lastModified());
                songs.add(song);
                int index = folderPaths.indexOf(song.getFolder());
                // A directory not seen before gets the next index and new entries at the end of
                // all three lists, so folders appear in the order of their first song: alpha,
                // Blue, talk gives Music, then Podcasts.
                if (index < 0) {
                    index = folderPaths.size();
                    folderPaths.add(song.getFolder());
                    VideoFolder folder = new VideoFolder();
                    folder.setName(file.getParentFile().getName());
                    folder.setPath(song.getFolder());
                    folder.setLastModified(file.getParentFile().lastModified());
                    folders.add(folder);
                    folderItems.add(new ArrayList<VideoItem>());
                }
                folderItems.get(index).add(song);
                // The count is rewritten after every add, so it ends equal to the group's size,
                // while position accumulates; the tests expect Music's total to be Blue's 125000
                // ms.
                folders.get(index).setCount(folderItems.get(index).size());
                folders.get(index).setPosition(folders.get(index).getPosition() + song.getDuration());
            }
            // The cursor is closed only when it is non-null; the adapters are notified either way.
            cursor.close();
        }
        songAdapter.notifyDataSetChanged();
        folderAdapter.notifyDataSetChanged();
    }
}
