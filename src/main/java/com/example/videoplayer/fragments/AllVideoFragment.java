/*
 * Lists every video returned by VideoListActivity.queryVideos in a RecyclerView and acts on the
 * user's selection: play, share, rename, delete, show info and sort. selectedVideos holds the
 * chosen items and is fed by setItemSelected. hasSingleSelection chooses between the single-item
 * and multi-item forms of share and delete. Delete, rename and the last deselection each clear the
 * selection state, reset VideoListAdapter.selectedCount and restore the host activity's views, so
 * the fragment relies on being attached to a VideoListActivity. Deletes and renames broadcast
 * media scanner intents so the system media index sees the changed files.
 */
package com.example.videoplayer.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.videoplayer.AppUtils;
import com.example.videoplayer.VideoListActivity;
import com.example.videoplayer.VideoPlayerActivity;
import com.example.videoplayer.VideoPlayer.Prefs;
import com.example.videoplayer.adpter.VideoListAdapter;
import com.example.videoplayer.d.VideoFolder;
import com.techappdeveloper.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class AllVideoFragment extends Fragment {
    @SuppressLint("StaticFieldLeak")
    public static AllVideoFragment instance;
    Context context;
    public ArrayList<VideoFolder.VideoItem> videoList;
    /**
     * A new list is made in onCreateView, so it starts empty each time the view is built;
     * setItemSelected adds and removes entries.
     */
    public ArrayList<VideoFolder.VideoItem> selectedVideos;
    /**
     * True only when exactly one video is selected; share and delete branch on it.
     */
    boolean hasSingleSelection;
    public RecyclerView recyclerView;
    public VideoListAdapter adapter;
    VideoListActivity activity;
    /**
     * Reset and set inside deleteSingleVideo when a removed video's title matches the stored
     * last-played name.
     */
    boolean currentDeleted= false;
    Prefs prefs;

    public static AllVideoFragment newInstance() {
        AllVideoFragment fragment = new AllVideoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // Create the fragment through this method, so that instance is set before onCreateView
        // hands it to the adapter.
        instance = fragment;
        return fragment;
    }

    private String formatLabel(String label) {
        // Wraps the label in the one_string_format resource, whose format must take exactly one
        // string argument.
        return String.format(getString(R.string.one_string_format), label);
    }

    private void notifyMediaScanner(String path) {
        // Asks the system media scanner to re-read this path. After a delete, this lets the
        // scanner drop the file's entry.
        Uri uri = Uri.fromFile(new File(path));
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        // requireNonNull throws if the fragment is no longer attached to an activity.
        Objects.requireNonNull(getActivity()).sendBroadcast(scanFileIntent);
    }

    private void deleteSelectedVideos() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.delete_file_message));
        builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // For each selected item, it removes the item from the list, deletes its path
                // through deleteRecursively and notifies the scanner, then resets the selection UI
                // once.
                for (int i = 0; i < selectedVideos.size(); i++) {
                    // VideoItem does not override equals, so contains and remove match the very
                    // objects that setItemSelected took from videoList.
                    if (videoList.contains(selectedVideos.get(i))) {
                        videoList.remove(selectedVideos.get(i));
                    }
                    AllVideoFragment.this.deleteRecursively(new File(selectedVideos.get(i).getPath()));
                        notifyMediaScanner(new File(selectedVideos.get(i).getPath()).getAbsolutePath());
                   }
                // A static counter shared with the adapter. Setting it to 0 takes the adapter out
                // of selection mode before the redraw.
                VideoListAdapter.selectedCount = 0;
                activity.searchResultLayout.setVisibility(View.GONE);
                activity.containerLayout.setVisibility(View.VISIBLE);
                // Cleared before notifyDataSetChanged, so the redrawn rows show nothing selected.
                selectedVideos.clear();
                adapter.notifyDataSetChanged();
                activity.showNormalMenu();
                activity.bottomLayout.setVisibility(View.GONE);
            }
        });
        builder.show();
    }

    private void deleteSingleVideo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.delete_file_message));
        builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Reset on every confirmation, so an earlier dialog's result cannot hide the
                // last-played control.
                currentDeleted = false;
                // Matches list items to selected items by path string, not by object. Each match
                // is deleted from disk and removed from the list.
                for (int i1 = 0; i1 < videoList.size(); i1++) {
                    for (int i = 0; i < selectedVideos.size(); i++) {
                        if (videoList.get(i1).getPath().equals(selectedVideos.get(i).path)) {
                            // Remember whether the last played video is among the deleted ones
                            if(videoList.get(i1).getTitle().equals(prefs.getString(Prefs.lastPlayedVideoNameKey,""))){
                                currentDeleted = true;
                            }
                            videoList.remove(i1);
                            AllVideoFragment.this.deleteRecursively(new File(selectedVideos.get(i).getPath()));
                            notifyMediaScanner(new File(selectedVideos.get(i).getPath()).getAbsolutePath());
                            // Stops checking the other selected paths for this position once its
                            // item has been removed.
                            break;
                        }
                    }

                }
                VideoListAdapter.selectedCount = 0;
                activity.searchResultLayout.setVisibility(View.GONE);
                activity.containerLayout.setVisibility(View.VISIBLE);
                selectedVideos.clear();
                adapter.notifyDataSetChanged();
                activity.showNormalMenu();
                activity.bottomLayout.setVisibility(View.GONE);
                // Only a deleted last-played video hides the activity's last-played control.
                if(currentDeleted){
                    activity.setLastPlayVisible(false);
                }
            }});
        builder.show();
    }

    public void playVideo(int position) {
        // Stores only the parent folder's name, not its full path. For example,
        // /sdcard/Movies/a.mp4 stores Movies.
        prefs.putString(Prefs.lastPlayedVideoFolderKey,new File(videoList.get(position).getPath()).getParentFile().getName());
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        Bundle args = new Bundle();
        // The player gets both the start index and the full list, so it can move to neighbouring
        // videos in the same order shown here.
        args.putInt("video_index", position);
        // The whole list is serialized into the Bundle, so every VideoItem field must stay
        // Serializable.
        args.putSerializable("video_list", videoList);
        intent.putExtra("video_info", args);
        startActivity(intent);
        activity.setLastPlayVisible(true);
    }

    public void setItemSelected(int position, boolean selected) {
            if (selected) {
                // Adds or removes the item at this position. Removal uses object identity, since
                // VideoItem has no equals override.
                selectedVideos.add(videoList.get(position));
            } else {
                selectedVideos.remove(videoList.get(position));
            }
        if (selectedVideos.size() > 0) {
            // For example, selecting two videos gives a size of 2 and hasSingleSelection false, so
            // share and delete use their multi-item forms.
            hasSingleSelection = selectedVideos.size() == 1;
        } else {
            // When the last selected item is removed, the fragment leaves selection mode itself.
            // It resets the adapter counter, swaps the search layout for the list container,
            // redraws, and restores the normal menu items.
            hasSingleSelection = false;
            VideoListAdapter.selectedCount = 0;
            activity.searchResultLayout.setVisibility(View.GONE);
            activity.containerLayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            activity.infoMenuItem.setVisible(false);
            activity.refreshMenuItem.setVisible(true);
            activity.searchAction.setVisible(true);
            activity.groupMenuItem.setVisible(true);
            activity.bottomLayout.setVisibility(View.GONE);
        }
    }

    public void deleteRecursively(File path) {
        // For a directory, it recurses into each child and notifies the scanner per child. For a
        // plain file, it deletes it. In both cases the scanner is told about path itself at the
        // end.
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                deleteRecursively(child);
                notifyMediaScanner(child.getAbsolutePath());
            }
        }else{
            path.delete();
        }
        notifyMediaScanner(path.getAbsolutePath());
    }

    // Order: 0 = by title, 1 = newest first, 2 = largest first, otherwise by title
    public void sortVideos() {
        // Reads orderByKey with 0 as the default, so a user who never chose an order gets title
        // order.
        if (prefs.getInt(Prefs.orderByKey,0) == 0) {
            Collections.sort(videoList, new Comparator<VideoFolder.VideoItem>() {
                @Override
                public int compare(VideoFolder.VideoItem p1, VideoFolder.VideoItem p2) {
                    // String.compareTo is case-sensitive, so every uppercase title sorts before
                    // lowercase ones; for example, "Zoo" comes before "apple".
                    return p1.getTitle().compareTo(p2.getTitle());
                }
            });
        } else if (prefs.getInt(Prefs.orderByKey,0) == 1) {
            // Newest first by the file's modification time on disk; see LastModifiedComparator.
            Collections.sort(videoList, new LastModifiedComparator());
        } else  if (prefs.getInt(Prefs.orderByKey,0) == 2) {
            Collections.sort(videoList, new Comparator<VideoFolder.VideoItem>() {
                @Override
                public int compare(VideoFolder.VideoItem p1, VideoFolder.VideoItem p2) {
                    File file1 = new File(p1.getPath());
                    File file2 = new File(p2.getPath());
                    // A missing file goes after the others.
                    if (!file1.exists() || !file2.exists()) {
                        // Example: file1 missing and file2 present gives Boolean.compare(true,
                        // false) = 1, so p1 goes after p2. Both missing gives 0.
                        return Boolean.compare(file2.exists(), file1.exists());
                    }
                    // The larger file returns -1, so bigger files come first; for example, 10
                    // bytes sorts before 5. Equal lengths return 0, and Collections.sort is
                    // stable, so they keep their prior order.
                    if (file1.length() > file2.length()) {
                        return -1;
                    }
                    return file1.length() < file2.length() ? 1 : 0;
                }
            });
        }else{
            // Any stored value other than 0, 1 or 2 falls back to the same title order as 0.
            Collections.sort(videoList, new Comparator<VideoFolder.VideoItem>() {
                @Override
                public int compare(VideoFolder.VideoItem p1, VideoFolder.VideoItem p2) {
                    return p1.getTitle().compareTo(p2.getTitle());
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException if the host is not a VideoListActivity. The fragment uses that
        // activity's public layouts and menu items directly.
        activity = (VideoListActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs is loaded here, before onCreateView and before any action reads it.
        prefs = Prefs.getInstance(getActivity());
    }

    public void showVideoInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.video_selected_info, null);
        LinearLayout llVideoName = convertView.findViewById(R.id.llVideoName);
        LinearLayout llVideoLocation = convertView.findViewById(R.id.llVideoLocation);
        LinearLayout llVideoDate = convertView.findViewById(R.id.llVideoDate);
        LinearLayout llVideoResolution = convertView.findViewById(R.id.llVideoResolution);
        LinearLayout llVideoDuration = convertView.findViewById(R.id.llVideoDuration);
        LinearLayout llVideoContains = convertView.findViewById(R.id.llVideoContains);
        LinearLayout llVideoSize = convertView.findViewById(R.id.llVideoSize);
        TextView tvVideoName = convertView.findViewById(R.id.tvVideoName);
        TextView tvVideoLocation = convertView.findViewById(R.id.tvVideoLocation);
        TextView tvVideoDate = convertView.findViewById(R.id.tvVideoDate);
        TextView tvVideoResolution = convertView.findViewById(R.id.tvVideoResolution);
        TextView tvVideoDuration = convertView.findViewById(R.id.tvVideoDuration);
        TextView tvVideoSize = convertView.findViewById(R.id.tvVideoSize);
        TextView tvVideoContains = convertView.findViewById(R.id.tvVideoContains);
        long videoSize = 0;
        String videoByte = "";
        // One selection shows that video's name, folder, date, resolution, duration and on-disk
        // size. Any other count hides those rows and shows the count plus the sum of the stored
        // sizes.
        if (selectedVideos.size() == 1) {
            llVideoName.setVisibility(View.VISIBLE);
            llVideoLocation.setVisibility(View.VISIBLE);
            llVideoDate.setVisibility(View.VISIBLE);
            llVideoResolution.setVisibility(View.VISIBLE);
            llVideoDuration.setVisibility(View.VISIBLE);
            llVideoContains.setVisibility(View.GONE);
            llVideoSize.setVisibility(View.VISIBLE);
            tvVideoName.setText(formatLabel(selectedVideos.get(0).getTitle()));
            // The location row shows the absolute path of the video's parent folder, not the file
            // itself.
            tvVideoLocation.setText(formatLabel(new File(selectedVideos.get(0).getPath()).getParentFile().getAbsolutePath()));
            tvVideoDate.setText(formatLabel(selectedVideos.get(0).getDate()));
            tvVideoResolution.setText(formatLabel(selectedVideos.get(0).getResolution()));
            tvVideoDuration.setText(formatLabel(selectedVideos.get(0).getDuration()));
            // For one video, the size comes from the file on disk through AppUtils.formatFileSize,
            // not from the stored size field.
            videoByte = formatLabel(AppUtils.formatFileSize(new File(selectedVideos.get(0).getPath())));
        } else {
            llVideoName.setVisibility(View.GONE);
            llVideoLocation.setVisibility(View.GONE);
            llVideoDate.setVisibility(View.GONE);
            llVideoResolution.setVisibility(View.GONE);
            llVideoDuration.setVisibility(View.GONE);
            llVideoContains.setVisibility(View.VISIBLE);
            llVideoSize.setVisibility(View.VISIBLE);
            for (int j = 0; j < selectedVideos.size(); j++) {
                // Sums the stored sizes, unboxing each Long. Example: three videos of 100, 200 and
                // 300 bytes give 600, which goes to formatByteCount, and the contains row reads "3
                // - Video".
                videoSize = videoSize + selectedVideos.get(j).getSize();
            }
            tvVideoContains.setText(formatLabel(selectedVideos.size()+" - Video"));
            videoByte = formatLabel(AppUtils.formatByteCount(videoSize));
        }
        tvVideoSize.setText(videoByte);
        builder.setView(convertView);
        // The empty listener adds no action; clicking the button just closes the dialog, as alert
        // dialog buttons do by default.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_all_video, container, false);
        // A fresh selection list for each view creation drops any earlier selection.
        selectedVideos = new ArrayList<>();
        recyclerView = (RecyclerView) root.findViewById(R.id.rvAllVideos);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.removeAllViewsInLayout();
        recyclerView.removeAllViews();
        recyclerView.invalidate();
        // The list is queried again each time the view is created, so a recreated view reflects
        // the files present at that moment.
        videoList = VideoListActivity.queryVideos(Objects.requireNonNull(getActivity()));
        // Passes the static instance rather than this; the two are the same when this fragment
        // came from the latest newInstance call.
        adapter = new VideoListAdapter(instance, getActivity(), videoList);
        recyclerView.setAdapter(adapter);
        return root;
    }

    /**
     * Single selection sends one STREAM Uri with SEND. Several selections send an ArrayList of
     * Uris with SEND_MULTIPLE. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
     * shared Uris.
     */
    public void shareVideos() {
        Intent shareIntent;
        if (hasSingleSelection) {
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri =  Uri.parse("file://" + selectedVideos.get(0).getPath());
            Log.i("SEND_URI_",""+selectedVideos.get(0).getPath());
            Log.i("SEND_URI",""+uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.let_me_recommand) + "\n\n" + getString(R.string.applink));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // createChooser wraps the intent, so the user picks a target app on every share.
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_with));
        } else {
            ArrayList<Uri> videoUris = new ArrayList<>();
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            for (int i = 0; i < selectedVideos.size(); i++) {
                // Builds one Uri per selected video, in selection order.
                videoUris.add(Uri.parse("file://" + selectedVideos.get(i).getPath()));
            }
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.let_me_recommand) + "\n\n" + getString(R.string.applink));
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_with));
        }
        startActivity(shareIntent);
    }

    public void deleteVideos() {
        // With zero or several selections it takes the multi-item path; with nothing selected,
        // that path only resets the selection UI.
        if (hasSingleSelection) {
            deleteSingleVideo();
        } else {
            deleteSelectedVideos();
        }
    }

    public void renameVideo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.rename_file));
        final EditText input = new EditText(getActivity());
        builder.setView(input);
        // Prefills the input with the first selected title through the static instance, which is
        // this fragment when it was the last one created.
        input.setText(instance.selectedVideos.get(0).title);
        builder.setPositiveButton(getString(R.string.rename_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // A blank or whitespace-only name does nothing, and the dialog simply closes.
                if (input.getText().toString().trim().length() > 0) {
                    int videoIndex = 0;
                    // videoIndex ends at the last list position whose path equals any selected
                    // path, or 0 if none does.
                    for (int i = 0; i < videoList.size(); i++) {
                        for (VideoFolder.VideoItem video : selectedVideos) {
                            if (video.path.equals(videoList.get(i).path)) {
                                videoIndex = i;
                                break;
                            }
                        }
                    }
                    // The extension keeps its dot; for example, /sdcard/Movies/clip.mp4 gives
                    // ".mp4".
                    String ext = new File(selectedVideos.get(0).path).getAbsolutePath().substring(new File(selectedVideos.get(0).path).getAbsolutePath().lastIndexOf("."));
                    // Trimmed input plus the old extension in the same folder. Example: " holiday
                    // " in /sdcard/Movies with ".mp4" gives /sdcard/Movies/holiday.mp4.
                    String newPath = new File(videoList.get(videoIndex).getPath()).getParentFile().getAbsolutePath() + "/" + input.getText().toString().trim() + ext;
                    File dst = new File(newPath);
                    File src = new File(selectedVideos.get(0).getPath());
                    try {
                        // renameTo reports failure by returning false rather than by throwing.
                        if (src.renameTo(dst)) {
                            // The scanner is told about the old path so its entry goes away, and
                            // then gets a broadcast for the whole external storage root.
                            AllVideoFragment.this.notifyMediaScanner(src.getAbsolutePath());
                            Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()));
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                            AllVideoFragment.this.getActivity().sendBroadcast(mediaScanIntent);
                            // Updates the list item in place instead of querying again, so its
                            // position in the list does not change.
                            videoList.get(videoIndex).setPath(dst.getAbsolutePath());
                            videoList.get(videoIndex).setTitle(input.getText().toString().trim());
                            videoList.get(videoIndex).setSelected(false);
                            selectedVideos.clear();
                            VideoListAdapter.selectedCount = 0;
                            adapter.notifyDataSetChanged();
                            activity.showNormalMenu();
                            activity.bottomLayout.setVisibility(View.GONE);
                        } else {
                            // This message appears whenever renameTo returns false, whatever the
                            // reason.
                            Toast.makeText(context, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        builder.show();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Newest first by the file's modification time on disk, not the stored lastModified field.
     * A missing file goes after the others.
     */
    static class LastModifiedComparator implements Comparator<VideoFolder.VideoItem> {
        LastModifiedComparator() {
        }

        @Override
        public int compare(VideoFolder.VideoItem p1, VideoFolder.VideoItem p2) {
            File file1 = new File(p1.getPath());
            File file2 = new File(p2.getPath());
            if (!file1.exists() || !file2.exists()) {
                return Boolean.compare(file2.exists(), file1.exists());
            }
            if (file1.lastModified() > file2.lastModified()) {
                return -1;
            }
            return file1.lastModified() < file2.lastModified() ? 1 : 0;
        }
    }

}
