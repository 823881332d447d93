/*
 * Shows folders in a RecyclerView, each row carrying the folder path and its video count, and
 * routes taps to the hosting VideoListActivity, which acts as the SelectionListener. A long press
 * enters selection mode and checks that folder. Later taps toggle folders until the count drops to
 * zero, and taps outside selection mode open the folder through onItemClick. Clicks write their
 * changes straight into the VideoFolder and the row background rather than going through a rebind.
 */
package com.example.videoplayer.adpter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.videoplayer.VideoListActivity;
import com.example.videoplayer.d.VideoFolder;
import com.example.videoplayer.e.SelectionListener;
import com.techappdeveloper.musicplayer.R;

import java.util.ArrayList;

/**
 * Folder grid using the same long-press selection scheme. selectedCount is static, selectionMode
 * is per instance, and the checked flag lives on each VideoFolder.
 */
public class FolderGalleryAdapter extends RecyclerView.Adapter {
    public static int selectedCount = 0;
    private VideoListActivity activity;
    private ArrayList<VideoFolder> folders;
    private SelectionListener listener;
    private android.support.v4.app.Fragment fragment;
    private boolean selectionMode = false;

    class FolderGalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView folderThumb;
        TextView numOfVideos;
        TextView tvFolderName;

        FolderGalleryViewHolder(View view) {
            super(view);
            this.folderThumb = (ImageView) view.findViewById(R.id.ivVideoFolderThumb);
            this.tvFolderName = (TextView) view.findViewById(R.id.tvFolderName);
            this.numOfVideos = (TextView) view.findViewById(R.id.tvFolderVideoSize);
        }
    }

    public FolderGalleryAdapter(android.support.v4.app.Fragment fragment, Context context, ArrayList<VideoFolder> folders) {
        // The context must be a VideoListActivity or this cast throws ClassCastException; the same
        // object also becomes the listener.
        this.activity = (VideoListActivity) context;
        this.folders = folders;
        this.listener = this.activity;
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(int i) {
        // Returning the position as the view type gives every position its own type, so
        // RecyclerView only reuses a holder for the position it was created for;
        // onCreateViewHolder ignores the type.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    @Override
    public int getItemCount() {
        return this.folders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((FolderGalleryViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }

    public FolderGalleryViewHolder inflateHolder(ViewGroup viewGroup, int i) {
        // With a null parent, the root's layout_ attributes from the XML are not applied.
        return new FolderGalleryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_folder_list, null));
    }

    public void bindHolder(final FolderGalleryViewHolder folderGalleryViewHolder, final int i) {
        // Nothing is bound when the list is empty or the folder at the holder's position has no
        // videos, so such a row gets no text and no new click handlers.
        if (this.folders.size() > 0 && this.folders.get(folderGalleryViewHolder.getPosition()).getVideos().size() > 0) {
            // The position comes from the holder rather than the i argument, and both listeners
            // below capture it.
            final int position = folderGalleryViewHolder.getPosition();
            folderGalleryViewHolder.tvFolderName.setText(this.folders.get(position).getPath());
            if (this.folders.get(position).getVideos().size() > 1) {
                // The count and suffix fill the string resource's format, and the plural suffix is
                // used only for more than one video, so 2 videos give " Videos" and 1 gives "
                // Video".
                folderGalleryViewHolder.numOfVideos.setText(String.format(this.activity.getString(R.string.video_folder_size_format), this.folders.get(position).getVideos().size(), " Videos"));
            } else {
                folderGalleryViewHolder.numOfVideos.setText(String.format(this.activity.getString(R.string.video_folder_size_format), this.folders.get(position).getVideos().size(), " Video"));
            }
            // Once nothing is selected, the row background is cleared and this adapter leaves
            // selection mode. While any folder is selected, the background is left as it was, so a
            // checked folder's highlight is not reapplied here.
            if (selectedCount <= 0) {
                folderGalleryViewHolder.itemView.setBackgroundColor(this.activity.getResources().getColor(R.color.colorTransparent));
                this.selectionMode = false;
            }
            folderGalleryViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode a click toggles the folder instead of opening it.
                    if (!FolderGalleryAdapter.this.selectionMode) {
                        // Outside selection mode, the click is passed to onItemClick with the
                        // captured position.
                        FolderGalleryAdapter.this.listener.onItemClick(FolderGalleryAdapter.this.fragment, position);
                    } else if (FolderGalleryAdapter.this.folders.get(position).checked) {
                        // Example: a long press on folder 2 sets the count to 1 and a tap on
                        // folder 5 raises it to 2. Tapping 2 and then 5 lowers it to 1 and then 0,
                        // and at 0 selection mode ends, so the next tap opens a folder.
                        FolderGalleryAdapter.selectedCount--;
                        if (FolderGalleryAdapter.selectedCount <= 0) {
                            FolderGalleryAdapter.this.selectionMode = false;
                        }
                        FolderGalleryAdapter.this.folders.get(position).checked = false;
                        FolderGalleryAdapter.this.listener.onItemSelected(FolderGalleryAdapter.this.fragment, position, false);
                        folderGalleryViewHolder.itemView.setBackgroundColor(FolderGalleryAdapter.this.activity.getResources().getColor(R.color.colorTransparent));
                    } else {
                        FolderGalleryAdapter.selectedCount++;
                        FolderGalleryAdapter.this.folders.get(position).checked = true;
                        FolderGalleryAdapter.this.listener.onItemSelected(FolderGalleryAdapter.this.fragment, position, true);
                        folderGalleryViewHolder.itemView.setBackgroundColor(FolderGalleryAdapter.this.activity.getResources().getColor(R.color.silver));
                    }
                }
            });
            folderGalleryViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!FolderGalleryAdapter.this.selectionMode) {
                        FolderGalleryAdapter.this.selectionMode = true;
                        FolderGalleryAdapter.selectedCount++;
                        FolderGalleryAdapter.this.folders.get(position).checked = true;
                        FolderGalleryAdapter.this.listener.onItemSelected(FolderGalleryAdapter.this.fragment, position, true);
                        folderGalleryViewHolder.itemView.setBackgroundColor(FolderGalleryAdapter.this.activity.getResources().getColor(R.color.silver));
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire for it; a long press during selection mode changes nothing.
                    return true;
                }
            });
        }
    }
}
