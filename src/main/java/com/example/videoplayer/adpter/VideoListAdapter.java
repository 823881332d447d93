/*
 * Lists videos in a RecyclerView for an AllVideoFragment, binding thumbnail, title and duration
 * and reporting taps to the hosting VideoListActivity. Long presses, toggle taps and plain taps
 * follow the same flow as VideoGalleryAdapter. Here, though, both selectedCount and selectionMode
 * are static, so every instance of this adapter shares one selection mode and one count. Each item
 * carries its own selected flag.
 */
package com.example.videoplayer.adpter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.VideoListActivity;
import com.example.videoplayer.d.VideoFolder.VideoItem;
import com.example.videoplayer.fragments.AllVideoFragment;
import com.example.videoplayer.e.SelectionListener;
import com.techappdeveloper.musicplayer.R;

import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {
    public static int selectedCount = 0;
    /**
     * Because this is static, leaving selection mode in one instance ends it for all of them, and
     * a bind in any instance while the count is zero resets it.
     */
    private static boolean selectionMode = false;
    private AllVideoFragment fragment;
    private Context context;
    private List<VideoItem> videos;
    private SelectionListener listener;

    class VideoListViewHolder extends RecyclerView.ViewHolder {
        TextView tvVideoDuration;
        TextView tvVideoName;
        ImageView videoThumb;

        VideoListViewHolder(View view) {
            super(view);
            this.videoThumb = (ImageView) view.findViewById(R.id.ivVideoThumb);
            this.tvVideoName = (TextView) view.findViewById(R.id.tvVideoName);
            this.tvVideoDuration = (TextView) view.findViewById(R.id.tvVideoDuration);
        }
    }

    public VideoListAdapter(AllVideoFragment fragment, Context context, List<VideoItem> videos) {
        this.fragment = fragment;
        this.context = context;
        this.videos = videos;
        // The context must be a VideoListActivity, otherwise this cast throws ClassCastException.
        this.listener = (VideoListActivity) context;
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((VideoListViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }

    public VideoListViewHolder inflateHolder(ViewGroup viewGroup, int i) {
        // With a null parent, the root's layout_ attributes from the XML are not applied.
        return new VideoListViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_list, null));
    }

    public void bindHolder(final VideoListViewHolder videoListViewHolder, final int i) {
        Glide.with(this.context).load(this.videos.get(i).path).centerCrop().placeholder(R.drawable.folder_icon).into(videoListViewHolder.videoThumb);
        videoListViewHolder.tvVideoName.setText(this.videos.get(i).getTitle());
        if (selectedCount <= 0) {
            selectionMode = false;
        }
        // The highlight follows the item's flag on each bind, so a recycled row never keeps
        // another video's background.
        if (this.videos.get(i).isSelected()) {
            videoListViewHolder.itemView.setBackgroundColor(this.context.getResources().getColor(R.color.silver));
        } else {
            videoListViewHolder.itemView.setBackgroundColor(this.context.getResources().getColor(R.color.colorTransparent));
        }
        videoListViewHolder.tvVideoDuration.setText(this.videos.get(i).duration);
        videoListViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode a click toggles the item instead of opening it.
                if (VideoListAdapter.selectionMode) {
                    // Example: a long press on video 1 sets the count to 1 and turns the mode on,
                    // and a tap on video 4 makes it 2. Tapping 1 and then 4 gives 1 and then 0,
                    // and at 0 the mode ends for every instance.
                    if (VideoListAdapter.this.videos.get(i).isSelected()) {
                        VideoListAdapter.this.videos.get(i).setSelected(false);
                        VideoListAdapter.selectedCount--;
                        if (VideoListAdapter.selectedCount <= 0) {
                            // Resetting to zero keeps the shared count from going below zero.
                            VideoListAdapter.selectedCount = 0;
                            VideoListAdapter.selectionMode = false;
                        }
                        VideoListAdapter.this.listener.onItemChecked(VideoListAdapter.this.fragment, i, false);
                        videoListViewHolder.itemView.setBackgroundColor(VideoListAdapter.this.context.getResources().getColor(R.color.colorTransparent));
                        return;
                    }
                    VideoListAdapter.selectedCount++;
                    VideoListAdapter.this.videos.get(i).setSelected(true);
                    VideoListAdapter.this.listener.onItemChecked(VideoListAdapter.this.fragment, i, true);
                    videoListViewHolder.itemView.setBackgroundColor(VideoListAdapter.this.context.getResources().getColor(R.color.silver));
                    return;
                }
                // A tap outside selection mode clears the highlight and is passed on as
                // onItemLongClick with the fragment and index.
                videoListViewHolder.itemView.setBackgroundColor(VideoListAdapter.this.context.getResources().getColor(R.color.colorTransparent));
                VideoListAdapter.this.listener.onItemLongClick(VideoListAdapter.this.fragment, i);
            }
        });
        videoListViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!VideoListAdapter.selectionMode) {
                    VideoListAdapter.selectedCount++;
                    VideoListAdapter.selectionMode = true;
                    VideoListAdapter.this.videos.get(i).setSelected(true);
                    VideoListAdapter.this.listener.onItemChecked(VideoListAdapter.this.fragment, i, true);
                    videoListViewHolder.itemView.setBackgroundColor(VideoListAdapter.this.context.getResources().getColor(R.color.silver));
                }
                // Returning true consumes the long press, so the click listener does not also run;
                // in selection mode the long press is ignored.
                return true;
            }
        });
    }
}
