/*
 * Lists a folder's videos in a RecyclerView with thumbnail, title and duration, and reports taps
 * to the context as a SelectionListener. A long press enters selection mode and checks the item.
 * While in that mode, taps toggle items; outside it, a tap goes to onItemLongClick. The selected
 * flag lives on each VideoItem, and the row background is set from it on every bind. selectedCount
 * is static and shared by every instance of this adapter, while selectionMode belongs to one
 * instance.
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
import com.example.videoplayer.d.VideoFolder.VideoItem;
import com.example.videoplayer.fragments.VideoFolderGalleryFragment;
import com.example.videoplayer.e.SelectionListener;
import com.techappdeveloper.musicplayer.R;

import java.util.ArrayList;

public class VideoGalleryAdapter extends RecyclerView.Adapter {
    public static int selectedCount = 0;
    private VideoFolderGalleryFragment fragment;
    private Context context;
    private ArrayList<VideoItem> videos;
    private SelectionListener listener;
    private boolean selectionMode;

    class GalleryVideoViewHolder extends RecyclerView.ViewHolder {
        TextView tvVideoDuration;
        TextView tvVideoName;
        ImageView videoThumb;

        GalleryVideoViewHolder(View view) {
            super(view);
            this.videoThumb = (ImageView) view.findViewById(R.id.ivVideoThumb);
            this.tvVideoName = (TextView) view.findViewById(R.id.tvVideoName);
            this.tvVideoDuration = (TextView) view.findViewById(R.id.tvVideoDuration);
        }
    }

    public VideoGalleryAdapter(VideoFolderGalleryFragment fragment, Context context, ArrayList<VideoItem> videos) {
        this.context = context;
        this.fragment = fragment;
        this.videos = videos;
        // Throws ClassCastException unless the context implements SelectionListener.
        this.listener = (SelectionListener) context;
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((GalleryVideoViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }

    public GalleryVideoViewHolder inflateHolder(ViewGroup viewGroup, int i) {
        // With a null parent, the root's layout_ attributes from the XML are not applied.
        return new GalleryVideoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_list, null));
    }

    public void bindHolder(final GalleryVideoViewHolder galleryVideoViewHolder, final int i) {
        Glide.with(this.context).load(this.videos.get(i).path).centerCrop().placeholder(R.drawable.folder_icon).into(galleryVideoViewHolder.videoThumb);
        galleryVideoViewHolder.tvVideoName.setText(this.videos.get(i).getTitle());
        // Because the count is static, setting it to zero elsewhere also ends this instance's
        // selection mode at its next bind.
        if (selectedCount <= 0) {
            this.selectionMode = false;
        }
        // The background is reapplied from the item's flag on each bind, because a recycled row
        // may still show another item's highlight.
        if (this.videos.get(i).isSelected()) {
            galleryVideoViewHolder.itemView.setBackgroundColor(this.context.getResources().getColor(R.color.silver));
        } else {
            galleryVideoViewHolder.itemView.setBackgroundColor(this.context.getResources().getColor(R.color.colorTransparent));
        }
        galleryVideoViewHolder.tvVideoDuration.setText(this.videos.get(i).duration);
        galleryVideoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode a click toggles the item instead of opening it.
                if (VideoGalleryAdapter.this.selectionMode) {
                    // Example: a long press on item 0 gives a count of 1, and a tap on item 3
                    // makes it 2. Tapping 0 and 3 again brings it back to 0, which ends selection
                    // mode.
                    if (VideoGalleryAdapter.this.videos.get(i).isSelected()) {
                        VideoGalleryAdapter.this.videos.get(i).setSelected(false);
                        VideoGalleryAdapter.selectedCount--;
                        if (VideoGalleryAdapter.selectedCount <= 0) {
                            // Clamping keeps the shared count at zero rather than negative.
                            VideoGalleryAdapter.selectedCount = 0;
                            VideoGalleryAdapter.this.selectionMode = false;
                        }
                        VideoGalleryAdapter.this.listener.onItemChecked(VideoGalleryAdapter.this.fragment, i, false);
                        galleryVideoViewHolder.itemView.setBackgroundColor(VideoGalleryAdapter.this.context.getResources().getColor(R.color.colorTransparent));
                        return;
                    }
                    VideoGalleryAdapter.selectedCount++;
                    VideoGalleryAdapter.this.videos.get(i).setSelected(true);
                    VideoGalleryAdapter.this.listener.onItemChecked(VideoGalleryAdapter.this.fragment, i, true);
                    galleryVideoViewHolder.itemView.setBackgroundColor(VideoGalleryAdapter.this.context.getResources().getColor(R.color.silver));
                    return;
                }
                // Outside selection mode, a tap clears the highlight and is reported through
                // onItemLongClick with the same fragment and index as the other callbacks.
                galleryVideoViewHolder.itemView.setBackgroundColor(VideoGalleryAdapter.this.context.getResources().getColor(R.color.colorTransparent));
                VideoGalleryAdapter.this.listener.onItemLongClick(VideoGalleryAdapter.this.fragment, i);
            }
        });
        galleryVideoViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!VideoGalleryAdapter.this.selectionMode) {
                    VideoGalleryAdapter.selectedCount++;
                    VideoGalleryAdapter.this.selectionMode = true;
                    VideoGalleryAdapter.this.videos.get(i).setSelected(true);
                    VideoGalleryAdapter.this.listener.onItemChecked(VideoGalleryAdapter.this.fragment, i, true);
                    galleryVideoViewHolder.itemView.setBackgroundColor(VideoGalleryAdapter.this.context.getResources().getColor(R.color.silver));
                }
                // Returning true consumes the long press so no click follows it; during selection
                // mode a long press does nothing.
                return true;
            }
        });
    }
}
