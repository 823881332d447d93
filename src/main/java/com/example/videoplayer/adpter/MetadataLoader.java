/*
 * Fills a VideoItem's artist, album and combined display text off the main thread, then writes
 * that text into the list row's info view. doInBackground hands off to loadInfo, which reads the
 * file's tags. onPostExecute hands off to showInfo, which updates the row only if the
 * MusicViewHolder still shows the position recorded at construction.
 */
package com.example.videoplayer.adpter;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.example.videoplayer.model.VideoItem;

public class MetadataLoader extends AsyncTask {
    private Activity activity;
    private VideoItem item;
    private MusicViewHolder holder;
    private int position;

    public MetadataLoader(MusicViewHolder musicViewHolder, VideoItem videoItem, Activity activity) {
        // The position is copied now so that showInfo can later tell whether the holder has been
        // rebound to another row.
        this.position = musicViewHolder.position;
        this.holder = musicViewHolder;
        this.item = videoItem;
        this.activity = activity;
    }

    public String loadInfo(Void... params) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            // A failed setDataSource is swallowed and the tag reads below still run.
            mediaMetadataRetriever.setDataSource(this.item.getPath());
        } catch (Exception ignored) {
        }
        this.item.setArtist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        this.item.setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        try {
            // Both tags are read, so the retriever's native resources are freed here.
            mediaMetadataRetriever.release();
        } catch (Exception ignored) {
        }
        // A null or empty tag is replaced by "Unknown", so the text built below never contains
        // null.
        if (this.item.getArtist() == null || this.item.getArtist().isEmpty()) {
            this.item.setArtist("Unknown");
        }
        if (this.item.getAlbum() == null || this.item.getAlbum().isEmpty()) {
            this.item.setAlbum("Unknown");
        }
        // Equal values collapse into one: artist "A" with no album gives "A | Unknown", while a
        // file with both tags missing gives just "Unknown".
        if (this.item.getAlbum().equals(this.item.getArtist())) {
            this.item.setDisplayInfo(this.item.getArtist());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(this.item.getArtist());
            sb.append(" | ");
            sb.append(this.item.getAlbum());
            this.item.setDisplayInfo(sb.toString());
        }
        return this.item.getDisplayInfo();
    }

    public void showInfo(String info) {
        try {
            // Only update the row if it still shows the same position (views are recycled).
            if (this.holder.position == this.position) {
                this.holder.musicInfo.setText(this.item.getDisplayInfo());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object doInBackground(Object[] params) {
        return loadInfo((Void[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        showInfo((String) result);
    }
}
