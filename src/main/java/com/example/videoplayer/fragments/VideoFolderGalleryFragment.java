/*
 * Shows the video library held in VideoListActivity's static folders list, first as a list of
 * folders and, after a folder is opened, as a list of that folder's videos, and carries out the
 * selection actions on them: info dialogs, delete, rename, share and playback. onCreateView wires
 * both RecyclerViews through setupLists, which either reloads the library on a background task or
 * asks for storage permission; the permission result and the return from the settings screen both
 * lead back to refreshVideoList. State is shared through static fields: the activity's folders,
 * selectedFolderIndex, inFolderView and gallerySelectionMode, the adapters' selectedCount
 * counters, and this class's static instance, which the methods and adapters use to reach the
 * fragment. selectedFolders and selectedVideos are filled through setFolderSelected and
 * setVideoSelected, and many action methods read their first entry, so a selection has to exist
 * before those run.
 */
package com.example.videoplayer.fragments;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.videoplayer.AppUtils;
import com.example.videoplayer.VideoListActivity;
import com.example.videoplayer.VideoPlayer.Prefs;
import com.example.videoplayer.VideoPlayerActivity;
import com.example.videoplayer.adpter.FolderGalleryAdapter;
import com.example.videoplayer.adpter.VideoGalleryAdapter;
import com.example.videoplayer.d.VideoFolder;
import com.example.videoplayer.d.VideoFolder.VideoItem;
import com.techappdeveloper.musicplayer.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import static com.example.videoplayer.VideoListActivity.currentFolderIndex;
import static com.example.videoplayer.VideoListActivity.folders;
import static com.example.videoplayer.VideoListActivity.gallerySelectionMode;
import static com.example.videoplayer.VideoListActivity.inFolderView;
import static com.example.videoplayer.VideoListActivity.loadVideos;
import static com.example.videoplayer.VideoListActivity.selectedFolderIndex;

public class VideoFolderGalleryFragment extends Fragment{
    /**
     * Set by newInstance and read throughout this class instead of this, and passed to both
     * adapters as their fragment, so it refers to the fragment newInstance created most recently.
     */
    @SuppressLint("StaticFieldLeak")
    public static VideoFolderGalleryFragment instance;
    public TextView noVideoText;
    public RecyclerView folderList, videoList;
    public FolderGalleryAdapter folderAdapter;
    public VideoGalleryAdapter videoAdapter;
    /**
     * Holds references taken from folders, so setFolderSelected can remove the same object it
     * added.
     */
    public ArrayList<VideoFolder> selectedFolders;
    public ArrayList<VideoItem> selectedVideos;
    VideoListActivity activity;
    Context context;
    Prefs prefs;
    /**
     * Set to 1 by the delete dialogs when a deleted folder or video matches the last-played
     * preference, which then hides the last-play control; reset to 0 before each delete pass.
     */
    int playingDeleted = 0;
    /**
     * Becomes 1 when the user is sent to the app's system settings page, so onResume knows to
     * re-check the storage permission once, after which it is reset to 0.
     */
    int settingsReturn=0;

    public VideoFolderGalleryFragment() {
        // Required empty public constructor
    }
    /**
     * Creates the fragment with an empty arguments bundle and records it in the static instance
     * field, which the rest of the class relies on.
     */
    public static VideoFolderGalleryFragment newInstance() {
        VideoFolderGalleryFragment fragment = new VideoFolderGalleryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        instance = fragment;
        return fragment;
    }

    /**
     * Asks the media scanner, through a broadcast, to index the given file so its MediaStore entry
     * follows the file on disk.
     */
    public static void scanFile(Context context, File file) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Only when File.renameTo succeeds does it drop the MediaStore row for the old path and ask
     * for the new path to be scanned; on failure nothing is changed and, since the method returns
     * nothing, the caller is not told.
     */
    public static void renameFile(Context context, File src, File dst) {
        if (src.renameTo(dst)) {
            deleteFromMediaStore(context, src);
            scanFile(context, dst);
        }
    }

    /**
     * Same broadcast as scanFile but sent through the attached activity; requireNonNull throws if
     * the fragment is no longer attached.
     */
    private void scanPath(String path) {
        Uri uri = Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        Objects.requireNonNull(getActivity()).sendBroadcast(intent);
    }

    /**
     * Deletes the video rows whose DATA column equals the file's absolute path, which is passed as
     * a selection argument rather than joined into the query text.
     */
    private static void deleteFromMediaStore(Context context, File file) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String selector = MediaStore.Video.Media.DATA + "=?";
        String[] selectionArgs = new String[] { file.getAbsolutePath() };
        resolver.delete(uri, selector, selectionArgs);
    }

    /**
     * Called from onCreateView once both RecyclerViews are found. It makes fresh selection lists,
     * gives both lists vertical linear layouts (the video list also gets a divider) and binds the
     * folder adapter to the shared folders list; the video adapter is only created later by
     * showFolderVideos. Loading then depends on permission: with storage access it reloads now,
     * otherwise it requests it with code 11001, which onRequestPermissionsResult handles.
     */
    private void setupLists() {
        selectedFolders = new ArrayList<>();
        selectedVideos=new ArrayList<>();
        selectedVideos.clear();
        selectedFolders.clear();
        folderList.setHasFixedSize(true);
        videoList.setHasFixedSize(true);
        folderList.setLayoutManager(new LinearLayoutManager(context));
        videoList.removeAllViews();
        videoList.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getContext()), DividerItemDecoration.VERTICAL));
        videoList.setLayoutManager(new LinearLayoutManager(context));
        // Receives instance rather than this, so the adapter works with whichever fragment
        // newInstance created last.
        folderAdapter=new FolderGalleryAdapter(VideoFolderGalleryFragment.instance,context, VideoListActivity.folders);
        folderList.setAdapter(folderAdapter);
        if (AppUtils.hasStoragePermission(context)) {
            refreshVideoList();
        } else {
            AppUtils.requestStoragePermission(instance,11001);
        }
    }

    /**
     * Shown when storage permission was refused and no rationale is to be shown. It cannot be
     * cancelled, so the user either opens the app details settings page, which sets settingsReturn
     * for onResume to re-check, or exits, which finishes the activity.
     */
    private void showPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getResources().getString(R.string.permission_dialog_title));
        builder.setMessage(getResources().getString(R.string.permission_dialog_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.setting_btn_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settingsReturn=1;
                // The package: URI makes the settings screen open on this app's own details page.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivityForResult(intent, 1112);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.exit_btn_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Switches from the folder list to the video list for folders[position], with a new adapter
     * each time, and records inFolderView and selectedFolderIndex, which the video actions below
     * use to find the open folder. For example, opening the third folder sets selectedFolderIndex
     * to 2.
     */
    public void showFolderVideos(int position) {
        folderList.setVisibility(View.GONE);
        videoList.setVisibility(View.VISIBLE);
        videoAdapter = new VideoGalleryAdapter(instance,context,folders.get(position).getVideos());
        videoList.setAdapter(videoAdapter);
        inFolderView = true;
        selectedFolderIndex=position;
    }
    /**
     * Keeps selectedFolders in step with a checkbox at index i of folders; nothing here stops the
     * same folder being added twice, since ArrayList allows duplicates.
     */
    public void setFolderSelected(int i, boolean checked) {
        if (checked){
            selectedFolders.add(folders.get(i));
        }else {
            selectedFolders.remove(folders.get(i));
        }
    }
    /**
     * For a directory it recurses into each child and then broadcasts a scan of that child's path;
     * for a plain file it calls File.delete. In both cases the given path itself is scanned last
     * so MediaStore can update its entries for it. Only plain files are passed to File.delete.
     */
    public void deleteRecursively(File directory) {
        if (directory.isDirectory()) {

            // listFiles gives only the direct entries, so deeper levels are reached through the
            // recursive call, each child being handled fully before its own path is scanned.
            for (File child : directory.listFiles()) {
                deleteRecursively(child);
                scanPath(child.getAbsolutePath());
            }
        } else {
            directory.delete();
        }
        scanPath(directory.getAbsolutePath());
    }
    /**
     * Leaves selection mode: empties selectedVideos, unchecks every video of the open folder,
     * zeroes the video adapter's static counter and redraws both lists. It relies on
     * selectedFolderIndex and videoAdapter having been set by showFolderVideos.
     */
    public void clearVideoSelection() {
        gallerySelectionMode = false;
        selectedVideos.clear();
        for (int j = 0; j < folders.get(selectedFolderIndex).getVideos().size(); j++) {
            folders.get(selectedFolderIndex).getVideos().get(j).setSelected(false);
        }
        VideoGalleryAdapter.selectedCount = 0;
        VideoFolderGalleryFragment.instance.videoAdapter.notifyDataSetChanged();
        folderAdapter.notifyDataSetChanged();
    }
    /**
     * Stores the open folder's path as the last-played folder, then starts VideoPlayerActivity
     * with a bundle holding the tapped index and the folder's whole video list, so the player can
     * move between that folder's videos. The bundle is nested under the video_info extra, so the
     * player reads both values from there.
     */
    public void playVideo(int position){
        prefs.putString(Prefs.lastPlayedVideoFolderKey,folders.get(selectedFolderIndex).getPath());
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("video_index", position);
        bundle.putSerializable("video_list", folders.get(selectedFolderIndex).getVideos());
        intent.putExtra("video_info", bundle);
        startActivity(intent);
        activity.setLastPlayVisible(true);
    }
    /**
     * Mirrors setFolderSelected for the open folder's videos, with i indexing
     * folders[selectedFolderIndex].
     */
    public void setVideoSelected(int i, boolean checked) {
        if (checked){
            selectedVideos.add(folders.get(selectedFolderIndex).getVideos().get(i));
        }else {
            selectedVideos.remove(folders.get(selectedFolderIndex).getVideos().get(i));
        }
    }

    /**
     * Reloads the library off the main thread with loadVideos, then on the main thread redraws the
     * folder list, toggles the empty-library text, reopens the open folder if it still exists and
     * shows the last-play icon only when the remembered folder path and video title are both
     * found. A new AsyncTask is made per call, so overlapping calls each reload and each run the
     * post step.
     */
    @SuppressLint("StaticFieldLeak")
    public void refreshVideoList() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on a background thread; getActivity returns null if the fragment has been
                // detached by then.
                loadVideos(getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The null check covers a call made before setupLists has created the adapter, and
                // the try block logs a failure while notifying instead of ending the post step
                // early.
                if (folderAdapter != null) {
                    try {
                        folderAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                }
                    if (folders.size() > 0) {
                        noVideoText.setVisibility(View.GONE);
                    }
                    else {
                        noVideoText.setVisibility(View.VISIBLE);
                    }
                String lastfolderpath=prefs.getString(Prefs.lastPlayedVideoFolderKey,"");
                String lastPlayedVideoName=prefs.getString(Prefs.lastPlayedVideoNameKey,"");
                // last becomes true only when a folder with the remembered path holds a video with
                // the remembered title; for example path /sdcard/Movies with title clip1 needs
                // both to match. The break ends only the inner loop, so the outer loop still
                // checks the remaining folders.
                boolean last=false;
                for (int i = 0; i < folders.size(); i++) {
                    if (folders.get(i).getPath().equals(lastfolderpath)){
                        for (int j = 0; j < folders.get(i).getVideos().size(); j++) {
                            if (folders.get(i).getVideos().get(j).getTitle().equals(lastPlayedVideoName)){
                                last=true;
                                break;
                            }
                        }
                    }
                }
                // An open folder shows its reloaded videos.
                if (inFolderView && selectedFolderIndex < folders.size()) {
                    // The bound check skips reopening when the reload left fewer folders than the
                    // remembered index, for example index 4 with only 3 folders.
                    showFolderVideos(selectedFolderIndex);
                }
                // Redraws the activity's options menu so its items match the reloaded state.
                activity.supportInvalidateOptionsMenu();
                if (last){
                    activity.lastPlayIcon.setVisibility(View.VISIBLE);
                }else {
                    activity.lastPlayIcon.setVisibility(View.GONE);
                }
            }
        }.execute();
    }
    /**
     * Builds an info dialog for selectedFolders. With exactly one folder it shows name, location,
     * modification date, video count and size; with any other count, including zero, it hides the
     * per-folder rows and shows only the summed video count and summed size.
     */
    public void showFolderInfo() {
        AlertDialog.Builder builder=new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View view=LayoutInflater.from(getActivity()).inflate(R.layout.info,null);
        LinearLayout llLocation=(LinearLayout)view.findViewById(R.id.llLocation);
        LinearLayout llDate=(LinearLayout)view.findViewById(R.id.llDate);
        LinearLayout llContains=(LinearLayout)view.findViewById(R.id.llContains);
        LinearLayout llTotalSize=(LinearLayout)view.findViewById(R.id.llTotalSize);
        LinearLayout llFolderName=(LinearLayout)view.findViewById(R.id.llFolderName);

        TextView tvInfoLocation=(TextView) view.findViewById(R.id.tvLocationValue);
        TextView tvInfoDate=(TextView) view.findViewById(R.id.tvDateValue);
        TextView tvInfoContains=(TextView) view.findViewById(R.id.tvContailsValue);
        TextView tvInfoTotalSize=(TextView) view.findViewById(R.id.tvTotalSizeValue);
        TextView tvInfoFolderName =(TextView)view.findViewById(R.id.tvFolderName);
        // Accumulates the byte sizes of the videos; two folders whose videos add up to 100 and 250
        // bytes give 350, formatted once at the end.
        long size=0;
        if (selectedFolders.size()==1){
            llLocation.setVisibility(View.VISIBLE);
            llLocation.setVisibility(View.VISIBLE);
            llDate.setVisibility(View.VISIBLE);
            tvInfoFolderName.setText(AppUtils.formatResourceString(getActivity(),selectedFolders.get(0).getPath()));
            tvInfoLocation.setText(AppUtils.formatResourceString(getActivity(),selectedFolders.get(0).name));
            // The modification date is read from the file system for the folder's name field taken
            // as a path.
            Date lastModDate = new Date(new File(selectedFolders.get(0).name).lastModified());
            String date = new SimpleDateFormat(getString(R.string.date_format)).format(lastModDate);
            tvInfoDate.setText(AppUtils.formatResourceString(getActivity(),date));
            tvInfoContains.setText(AppUtils.formatResourceString(getActivity(),selectedFolders.get(0).videos.size()+" - Video"));
            tvInfoTotalSize.setText(AppUtils.formatResourceString(getActivity(),AppUtils.formatFileSize(new File(selectedFolders.get(0).getName()))));

            for (int i = 0; i < selectedFolders.get(0).getVideos().size(); i++) {
                size=size+selectedFolders.get(0).getVideos().get(i).getSize();
            }
        }else {
            llFolderName.setVisibility(View.GONE);
            llLocation.setVisibility(View.GONE);
            llDate.setVisibility(View.GONE);
            int videoCount=0;
            for (int i = 0; i < selectedFolders.size(); i++) {
                videoCount=videoCount+selectedFolders.get(i).getVideos().size();
            }
            tvInfoContains.setText(AppUtils.formatResourceString(getActivity(),videoCount +" - Video"));
            for (int i1 = 0; i1 < selectedFolders.size(); i1++) {

                for (int j = 0; j < selectedFolders.get(i1).getVideos().size(); j++) {
                    size=size+selectedFolders.get(i1).getVideos().get(j).getSize();
                }
            }
        }
        // Runs for both branches, so this summed size always replaces the size text set in the
        // single-folder branch.
        tvInfoTotalSize.setText(AppUtils.formatResourceString(getActivity(),AppUtils.formatByteCount(size)));
        builder.setView(view);
        // The OK button has an empty handler; AlertDialog dismisses itself when a button is
        // pressed.
        builder.setPositiveButton(getString(R.string.rename_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
    /**
     * Same pattern as showFolderInfo for selectedVideos: one video shows its title, parent
     * directory, date, resolution, duration and on-disk size; any other count shows only how many
     * videos are selected and their summed size, for example 3 videos of 10, 20 and 30 MB as 3 -
     * Video with a total of 60 MB.
     */
    public void showVideoInfo() {
        AlertDialog.Builder builder=new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View view=LayoutInflater.from(getActivity()).inflate(R.layout.video_selected_info,null);
        LinearLayout llVideoName=(LinearLayout)view.findViewById(R.id.llVideoName);
        LinearLayout llVideoLocation=(LinearLayout)view.findViewById(R.id.llVideoLocation);
        LinearLayout llVideoDate=(LinearLayout)view.findViewById(R.id.llVideoDate);
        LinearLayout llVideoResolution=(LinearLayout)view.findViewById(R.id.llVideoResolution);
        LinearLayout llVideoDuration=(LinearLayout)view.findViewById(R.id.llVideoDuration);
        LinearLayout llVideoContains=(LinearLayout)view.findViewById(R.id.llVideoContains);
        LinearLayout llVideoSize=(LinearLayout)view.findViewById(R.id.llVideoSize);

        TextView tvVideoNameInfo=(TextView) view.findViewById(R.id.tvVideoName);
        TextView tvVideoLocationInfo=(TextView)view.findViewById(R.id.tvVideoLocation);
        TextView tvVideoDateInfo=(TextView)view.findViewById(R.id.tvVideoDate);
        TextView tvVideoResolutionInfo=(TextView)view.findViewById(R.id.tvVideoResolution);
        TextView tvVideoDurationInfo=(TextView)view.findViewById(R.id.tvVideoDuration);
        TextView tvVideoSizeInfo=(TextView)view.findViewById(R.id.tvVideoSize);
        TextView tvVideoContainsInfo=(TextView)view.findViewById(R.id.tvVideoContains);

        long size=0;
        if (selectedVideos.size()==1){
            llVideoName.setVisibility(View.VISIBLE);
            llVideoLocation.setVisibility(View.VISIBLE);
            llVideoDate.setVisibility(View.VISIBLE);
            llVideoResolution.setVisibility(View.VISIBLE);
            llVideoDuration.setVisibility(View.VISIBLE);
            llVideoContains.setVisibility(View.GONE);
            llVideoSize.setVisibility(View.VISIBLE);

            tvVideoNameInfo.setText(AppUtils.formatResourceString(getActivity(),selectedVideos.get(0).getTitle()));
            // The location shown is the parent directory of the video's path, not the path itself.
            tvVideoLocationInfo.setText(AppUtils.formatResourceString(getActivity(),new File(selectedVideos.get(0).getPath()).getParentFile().getAbsolutePath()));
            tvVideoDateInfo.setText(AppUtils.formatResourceString(getActivity(),selectedVideos.get(0).getDate()));
            tvVideoResolutionInfo.setText(AppUtils.formatResourceString(getActivity(),selectedVideos.get(0).getResolution()));
            tvVideoDurationInfo.setText(AppUtils.formatResourceString(getActivity(),selectedVideos.get(0).getDuration()));
            // Unlike the multi-video branch, the single size is read from the file on disk rather
            // than from the stored item size.
            tvVideoSizeInfo.setText(AppUtils.formatResourceString(getActivity(),AppUtils.formatFileSize(new File(selectedVideos.get(0).getPath()))));
        }else {
            llVideoName.setVisibility(View.GONE);
            llVideoLocation.setVisibility(View.GONE);
            llVideoDate.setVisibility(View.GONE);
            llVideoResolution.setVisibility(View.GONE);
            llVideoDuration.setVisibility(View.GONE);
            llVideoContains.setVisibility(View.VISIBLE);
            llVideoSize.setVisibility(View.VISIBLE);

            for (int i = 0; i < selectedVideos.size(); i++) {
                size=size+selectedVideos.get(i).getSize();
            }
            tvVideoContainsInfo.setText(AppUtils.formatResourceString(getActivity(),selectedVideos.size() +" - Video"));
            tvVideoSizeInfo.setText(AppUtils.formatResourceString(getActivity(),AppUtils.formatByteCount(size)));
        }
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.rename_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Asks before deleting every folder in selectedFolders. On confirmation each folder is taken
     * out of folders, its files are removed with deleteRecursively and its path is scanned, and
     * playingDeleted is set if any of them is the remembered last-played folder; afterwards the
     * selection, the counter, the bottom bar and the menu are reset and the folder list redrawn.
     */
    public void confirmDeleteFolder(){
        // Reads selectedFolders[0], so at least one folder has to be selected before this method
        // is called.
        Log.d("Tag",""+new File(instance.selectedFolders.get(0).name));
        AlertDialog.Builder builder=new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(R.string.delete_folder_message);
        builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                playingDeleted = 0;
                for (int i = 0; i < instance.selectedFolders.size(); i++) {
                    // The stored last-played folder was saved by playVideo from the same getPath
                    // value, so a match means the last-played video lived in this folder.
                    if (instance.selectedFolders.get(i).getPath().equals(prefs.getString(Prefs.lastPlayedVideoFolderKey,""))) {
                        playingDeleted = 1;
                    }
                    // The entry leaves folders before its files are deleted, but the loop keeps
                    // reading it through selectedFolders, so its name stays available for the
                    // delete and the scan.
                    folders.remove(instance.selectedFolders.get(i));
                    deleteRecursively(new File(instance.selectedFolders.get(i).name));
                    scanPath(new File(instance.selectedFolders.get(i).name).getAbsolutePath());
                }
                instance.selectedFolders.clear();
                FolderGalleryAdapter.selectedCount = 0;
                activity.searchResultLayout.setVisibility(View.GONE);
                activity.containerLayout.setVisibility(View.VISIBLE);
                instance.folderAdapter.notifyDataSetChanged();
                activity.bottomLayout.setVisibility(View.GONE);
                activity.showNormalMenu();
                if(playingDeleted==1){
                    activity.setLastPlayVisible(false);
                }
            }
        });
        builder.show();
    }
    public void confirmDeleteVideos(){
        // playingDeleted is reset when the dialog is built. On confirmation every video of the
        // open folder is unchecked and, if its path matches a selected video, deleted from disk,
        // rescanned and removed from the folder; the inner break stops at the first match.
        playingDeleted = 0;
        AlertDialog.Builder builder=new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.delete_file_message));
        builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Because j is stepped back after a removal, consecutive matches are not skipped:
                // with videos A, B, C and A, B selected, removing A at 0 moves B to 0, j returns
                // to 0 and B is found there on the next pass.
                for (int j = 0; j < folders.get(selectedFolderIndex).getVideos().size(); j++) {
                    folders.get(selectedFolderIndex).getVideos().get(j).setSelected(false);
                    for (int k = 0; k < instance.selectedVideos.size(); k++) {
                        // Folder entries are matched to selected videos by path.
                        if (folders.get(selectedFolderIndex).getVideos().get(j).getPath().equals(instance.selectedVideos.get(k).getPath())) {
                            // A title equal to the remembered last-played name marks the
                            // last-played video as one of the deletions.
                            if(folders.get(selectedFolderIndex).getVideos().get(j).getTitle().equals(prefs.getString(Prefs.lastPlayedVideoNameKey,""))){
                                playingDeleted=1;
                            }
                            deleteRecursively(new File(instance.selectedVideos.get(k).getPath()));
                            // Both this scan request and scanPath below point the scanner at the
                            // now-removed path so MediaStore can update its entry.
                            MediaScannerConnection.scanFile(getActivity(),
                                    new String[] {folders.get(selectedFolderIndex).getVideos().get(j).getPath()},
                                    new String[]{"video/*"}, null);
                            scanPath(new File(instance.selectedVideos.get(k).getPath()).getAbsolutePath());

                            folders.get(selectedFolderIndex).getVideos().remove(j);
                            // the next video moved into this position, check it again
                            j--;
                            break;
                        }
                    }
                }
                activity.searchResultLayout.setVisibility(View.GONE);
                activity.containerLayout.setVisibility(View.VISIBLE);
                VideoFolderGalleryFragment.instance.selectedVideos.clear();
                currentFolderIndex = 0;
                VideoGalleryAdapter.selectedCount = 0;
                VideoFolderGalleryFragment.instance.videoAdapter.notifyDataSetChanged();
                VideoFolderGalleryFragment.instance.folderAdapter.notifyDataSetChanged();
                activity.bottomLayout.setVisibility(View.GONE);
                activity.showNormalMenu();
                // If the folder is now empty, it leaves the list, the view switches back to the
                // folder list and the action bar returns to the app name.
                if (folders.get(selectedFolderIndex).getVideos().size() > 0) {
                    videoList.setVisibility(View.VISIBLE);
                    noVideoText.setVisibility(View.GONE);
                } else {
                    // inFolderView is cleared with the removal so a later refreshVideoList does
                    // not reopen a folder by the old index.
                    folders.remove(selectedFolderIndex);
                    folderAdapter.notifyDataSetChanged();
                    inFolderView = false;
                    videoList.setVisibility(View.GONE);
                    // The empty-library text shows only when this was the last folder.
                    noVideoText.setVisibility(folders.size() > 0 ? View.GONE : View.VISIBLE);
                    folderList.setVisibility(View.VISIBLE);
                    activity.setActionBarTitle(getString(R.string.app_name), false);
                }
                if(playingDeleted==1){
                    activity.setLastPlayVisible(false);
                }
            }
        });
        builder.show();
    }
    /**
     * Renames the selected video inside its current directory and keeps its extension. Only the
     * first entry whose path matches is renamed.
     */
    public void renameVideo() {
        AlertDialog.Builder builder=new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(R.string.rename_file);
        final EditText nameInput=new EditText(getActivity());
        builder.setView(nameInput);
        // The field starts with the first selected video's title so the user edits the current
        // name.
        nameInput.setText(instance.selectedVideos.get(0).title);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Blank or whitespace-only input does nothing, and the dialog still closes.
                if (nameInput.getText().toString().trim().length()>0)
                {
                    outerloop:
                    for (int i = 0; i < folders.get(selectedFolderIndex).getVideos().size(); i++) {
                        for (int j = 0; j < instance.selectedVideos.size(); j++) {
                            if (folders.get(selectedFolderIndex).getVideos().get(i).path.equals(instance.selectedVideos.get(j).path)) {
                                String file=new File(instance.selectedVideos.get(j).path).getAbsolutePath();
                                // The extension is everything from the last dot of the old path:
                                // /sdcard/Movies/clip.mp4 gives .mp4, so input holiday leads to
                                // /sdcard/Movies/holiday.mp4. A path with no dot makes lastIndexOf
                                // return -1, and substring then throws.
                                String extension=file.substring(file.lastIndexOf("."));
                                String newPath = new File(folders.get(selectedFolderIndex).getVideos().get(i).getPath()).getParentFile().getAbsolutePath()+"/"+nameInput.getText().toString().trim()+extension;
                                File newName=new File(newPath);
                                File oldName=new File(instance.selectedVideos.get(j).getPath());
                                // After the rename the old path is handed to the scanner as a
                                // video, and the item in folders takes the new path and title so
                                // the list and later playback use the new name without a reload.
                                renameFile(activity, oldName, newName);
                                MediaScannerConnection.scanFile(activity, new String[] { oldName.getPath() }, new String[] { "video/*" }, null);
                                folders.get(selectedFolderIndex).getVideos().get(i).setPath(newName.getAbsolutePath());
                                folders.get(selectedFolderIndex).getVideos().get(i).setTitle(nameInput.getText().toString().trim());
                                folders.get(selectedFolderIndex).getVideos().get(i).setSelected(false);
                                folders.get(selectedFolderIndex).getVideos().get(i).setSelected(false);
                                activity.showNormalMenu();
                                VideoFolderGalleryFragment.instance.selectedVideos.clear();
                                VideoGalleryAdapter.selectedCount = 0;
                                // Only row i is redrawn, since only that item changed.
                                VideoFolderGalleryFragment.instance.videoAdapter.notifyItemChanged(i);
                                activity.bottomLayout.setVisibility(View.GONE);
                                activity.showNormalMenu();
                                // The labelled break stops both loops after the first match.
                                break outerloop;
                            }
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("cancel",null);
        builder.show();
    }
    /**
     * Runs only when the activity reports a single selected folder. On confirmation it finds the
     * folder in folders whose getPath equals the selected one, stores the typed text through
     * setPath, renames the directory named by getName to a sibling with that text as its last
     * segment, and rewrites every video path to sit under the new directory, so /sdcard/Old/a.mp4
     * becomes /sdcard/New/a.mp4 for input New.
     */
    public void renameFolder() {

        if (activity.singleSelected) {
            AlertDialog.Builder builder=new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            EditText nameInput=new EditText(getActivity());
            builder.setView(nameInput);
            builder.setTitle(getString(R.string.rename_folder_title));
            builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
            // The field starts with the selected folder's getPath value, which setPath replaces
            // with the typed text on confirmation.
            nameInput.setText(instance.selectedFolders.get(0).path);
            builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (nameInput.getText().toString().trim().length()>0)
                    {
                        // Clearing selectedFolders inside the match also ends this outer loop,
                        // because its size drops to zero before the next check.
                        for (int i = 0; i < instance.selectedFolders.size(); i++) {
                            for (int j = 0; j < folders.size(); j++) {
                                if (folders.get(j).getPath().equals(instance.selectedFolders.get(0).getPath())) {
                                    folders.get(j).setPath(nameInput.getText().toString().trim());
                                    File oldName = new File(folders.get(j).getName());
                                    File newName = new File(oldName.getParent() + File.separator + nameInput.getText().toString().trim());
                                    renameFile(activity, oldName, newName);
                                    MediaScannerConnection.scanFile(activity, new String[] { oldName.getPath() }, new String[] { "*/*" }, null);
                                    folders.get(j).setChecked(false);
                                    folders.get(j).setName(newName.getAbsolutePath());
                                    for (VideoItem video : folders.get(j).getVideos()) {
                                        video.setPath(newName.getAbsolutePath() + File.separator + new File(video.getPath()).getName());
                                    }
                                    VideoFolderGalleryFragment.instance.selectedFolders.clear();
                                    activity.showNormalMenu();
                                    activity.bottomLayout.setVisibility(View.GONE);
                                    FolderGalleryAdapter.selectedCount = 0;
                                    // A scan broadcast for the whole external storage root
                                    // follows, in addition to the per-path scans already requested
                                    // by renameFile and scanFile.
                                    Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()));
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                                    activity.sendBroadcast(mediaScanIntent);
                                    folderAdapter.notifyItemChanged(j);
                                    activity.showNormalMenu();
                                    break;
                                }
                            }
                        }
                    }
                }
            });
            builder.show();
        }
    }
    public void shareVideo() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri=Uri.parse("file://"+ instance.selectedVideos.get(0).getPath());
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String text=getString(R.string.let_me_recommand)+"\n\n";
        intent.putExtra(Intent.EXTRA_TEXT,text+getString(R.string.applink) );
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }
    public void shareVideos() {
        ArrayList<Uri> files = new ArrayList<Uri>();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for(int i = 0; i < VideoFolderGalleryFragment.instance.selectedFolders.get(0).getVideos().size(); i++) {
            Uri uri=Uri.parse("file://"+ VideoFolderGalleryFragment.instance.selectedFolders.get(0).getVideos().get(i).getPath());
            files.add(uri);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String text=getString(R.string.let_me_recommand)+"\n\n";
        intent.putExtra(Intent.EXTRA_TEXT,text+getString(R.string.applink) );
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

    /**
     * Caches the context and casts it to VideoListActivity, so attaching to any other activity
     * throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        activity=(VideoListActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs=Prefs.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_video_folder_gallery, container, false);
        // setupLists needs both RecyclerViews, and the reload it may start reads the empty text,
        // so all three are found before it runs.
        folderList =(RecyclerView)view.findViewById(R.id.rvVideoFolderList);
        noVideoText = (TextView) view.findViewById(R.id.tv_no_video_found);
        videoList=(RecyclerView)view.findViewById(R.id.rvVideoList);
        setupLists();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Handles request 11001 from setupLists and onResume. Only the first grant result is read:
     * granted reloads the library; refused shows the settings dialog when AppUtils reports no
     * rationale to show, and otherwise requests again. An empty result array changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 11001:
                if (grantResults.length > 0) {
                    boolean writeStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (writeStorage) {
                        refreshVideoList();
                    } else {
                        if (!AppUtils.shouldShowStoragePermissionRationale(instance)) {
                            showPermissionDialog();
                        } else {
                            AppUtils.requestStoragePermission(instance,11001);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Re-checks permission once after returning from the settings page opened by
        // showPermissionDialog; settingsReturn is cleared first so later resumes skip this step.
        super.onResume();
        if(settingsReturn==1){
            settingsReturn=0;
            if (AppUtils.hasStoragePermission(getActivity())) {
                refreshVideoList();
            } else {
                AppUtils.requestStoragePermission(instance,11001);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
