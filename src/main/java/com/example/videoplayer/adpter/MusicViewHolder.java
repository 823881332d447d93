/*
 * Holds the views of one music_list_item row, looked up once so MusicListAdapter can rebind a
 * recycled row without searching again.
 */
package com.example.videoplayer.adpter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.techappdeveloper.musicplayer.R;

public class MusicViewHolder {
    TextView duration;
    TextView musicInfo;
    TextView title;
    ImageView icon;
    /**
     * Position of the item last bound to this row; MetadataLoader compares it to skip stale
     * updates.
     */
    int position;

    MusicViewHolder(View view, int position) {
        this.title = (TextView) view.findViewById(R.id.txtTitle);
        this.musicInfo = (TextView) view.findViewById(R.id.txt_music_info);
        this.duration = (TextView) view.findViewById(R.id.txtduration);
        this.icon = (ImageView) view.findViewById(R.id.imgIcon);
        this.position = position;
    }
}
