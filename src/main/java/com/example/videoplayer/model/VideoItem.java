package com.example.videoplayer.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Metadata for one media file. The strings start empty and the thumbnail starts null, but
 * displayInfo stays null until MetadataLoader fills it.
 */
public class VideoItem implements Serializable {
    private int bitrate;
    private String album;
    private String artist;
    private Bitmap thumbnail;
    private int duration;
    private int playCount;
    private int position;
    private long lastModified;
    private String folder;
    private String path;
    private String title;
    private String mimeType;
    private int mediaType;
    private String displayInfo;

    public VideoItem() {
        setMediaType(0);
        setTitle("");
        setPath("");
        setMimeType("");
        setFolder("");
        setArtist("");
        setAlbum("");
        setPlayCount(0);
        setPosition(0);
        setLastModified(0);
        setDuration(0);
        setBitrate(0);
        // With no thumbnail, MusicListAdapter requests the row icon from the item's path.
        setThumbnail(null);
        // A null displayInfo is what makes MusicListAdapter start a MetadataLoader for this item.
        // Once it is set, the loader is not started again.
        setDisplayInfo(null);
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int i) {
        this.duration = i;
    }

    public void setMediaType(int i) {
        this.mediaType = i;
    }

    public void setLastModified(long j) {
        this.lastModified = j;
    }

    public void setThumbnail(Bitmap bitmap) {
        this.thumbnail = bitmap;
    }

    public void setPath(String str) {
        this.path = str;
    }

    public String getPath() {
        return this.path;
    }

    public void setBitrate(int i) {
        this.bitrate = i;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public String getTitle() {
        return this.title;
    }

    public void setMimeType(String str) {
        this.mimeType = str;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setPlayCount(int i) {
        this.playCount = i;
    }

    public void setFolder(String str) {
        this.folder = str;
    }

    public String getFolder() {
        return this.folder;
    }

    public void setPosition(int i) {
        this.position = i;
    }

    public void setArtist(String str) {
        this.artist = str;
    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public void setAlbum(String str) {
        this.album = str;
    }

    public String getArtist() {
        return this.artist;
    }

    /**
     * MetadataLoader writes this from a background thread, and MusicListAdapter reads it on the UI
     * thread.
     */
    public void setDisplayInfo(String str) {
        this.displayInfo = str;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getDisplayInfo() {
        return this.displayInfo;
    }

    public int getPlayCount() {
        return this.playCount;
    }

    public int getPosition() {
        return this.position;
    }
}
