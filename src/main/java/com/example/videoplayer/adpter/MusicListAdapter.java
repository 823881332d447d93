/*
 * Binds songs to music_list_item rows in a ListView, reusing recycled rows through a
 * MusicViewHolder kept as the view's tag. Thumbnails are loaded by Glide, and the artist/album
 * line comes from a MetadataLoader per item; each is loaded only while the item lacks that value.
 * Once MetadataLoader has stored the display info, later binds set it directly.
 */
package com.example.videoplayer.adpter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.AppUtils;
import com.techappdeveloper.musicplayer.R;

import java.util.ArrayList;

public class MusicListAdapter extends ArrayAdapter<VideoItem> {
    Activity activity;
    private LayoutInflater inflater;

    public MusicListAdapter(Activity activity, int resource, ArrayList<VideoItem> songs) {
        super(activity, resource, songs);
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        MusicViewHolder musicViewHolder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.music_list_item, viewGroup, false);
            musicViewHolder = new MusicViewHolder(convertView, position);
            convertView.setTag(musicViewHolder);
        } else {
            musicViewHolder = (MusicViewHolder) convertView.getTag();
            // The holder's position is updated on reuse, so a MetadataLoader started for the row's
            // previous item sees the mismatch and leaves the text alone.
            musicViewHolder.position = position;
        }
        VideoItem videoItem = getItem(position);
        if (videoItem.getThumbnail() == null) {
            Glide.with(this.activity).load(videoItem.getPath()).asBitmap().placeholder(R.drawable.ic_music_item_place_holder).centerCrop().error(R.drawable.ic_music_item_place_holder).into(musicViewHolder.icon);
        }
        if (videoItem.getDisplayInfo() == null) {
            MetadataLoader metadataLoader = new MetadataLoader(musicViewHolder, videoItem, this.activity);
            // The thread-pool executor lets several rows load tags in parallel instead of queuing
            // them one after another.
            metadataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            musicViewHolder.musicInfo.setText(videoItem.getDisplayInfo());
        }
        musicViewHolder.title.setText(videoItem.getTitle());
        // Selecting the title is what lets a marquee-ellipsized TextView scroll.
        musicViewHolder.title.setSelected(true);
        musicViewHolder.duration.setText(AppUtils.formatMillisAsTime(videoItem.getDuration()));
        return convertView;
    }
}
