/*
 * Fills one ListView row per VideoFolder with the folder's name and an item count built from the
 * label passed in at construction, such as "3 Videos". getView inflates a fresh folder_list_item
 * row on every call and binds it through a FolderViewHolder that exists only for that call.
 */
package com.example.videoplayer.adpter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.videoplayer.model.VideoFolder;
import com.example.videoplayer.model.VideoItem;
import com.techappdeveloper.musicplayer.R;

import java.util.ArrayList;

public class FolderAdapter extends ArrayAdapter<VideoFolder> {
    Activity activity;
    String itemLabel;
    ArrayList<ArrayList<VideoItem>> folderItems = new ArrayList<>();

    static class FolderViewHolder {
        TextView folderName;
        TextView itemCount;

        public FolderViewHolder(View view) {
            this.folderName = (TextView) view.findViewById(R.id.folder_name);
            this.itemCount = (TextView) view.findViewById(R.id.no_of_videos);
        }
    }

    public FolderAdapter(Activity activity, int resource, ArrayList<VideoFolder> folders, String itemLabel, ArrayList<ArrayList<VideoItem>> folderItems) {
        // The resource id goes to ArrayAdapter, but getView always inflates folder_list_item
        // itself.
        super(activity, resource, folders);
        this.itemLabel = itemLabel;
        this.activity = activity;
        this.folderItems = folderItems;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        String label;
        // A new row is inflated on each call instead of reusing the recycled view argument, so the
        // holder below is built fresh and never stored as a tag.
        View row = LayoutInflater.from(this.activity).inflate(R.layout.folder_list_item, viewGroup, false);
        FolderViewHolder folderViewHolder = new FolderViewHolder(row);
        VideoFolder videoFolder = getItem(position);
        folderViewHolder.folderName.setText(videoFolder.getName());
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        sb.append(this.itemLabel);
        // The label gets a plural "s" when the folder holds more than one item.
        if (videoFolder.getCount() > 1) {
            label = sb.toString() + "s";
        } else {
            label = sb.toString();
        }
        // Count and label are joined directly, with the leading space coming from the builder:
        // label "Video" gives "3 Videos" for 3, "1 Video" for 1 and "0 Video" for 0, because only
        // counts above one take the "s".
        folderViewHolder.itemCount.setText(videoFolder.getCount() + label);
        return row;
    }
}
