/*
 * Describes one media file: its path, title, folder, tags, thumbnail, duration and bookkeeping
 * values, with a setter for every field and getters for most. MusicListAdapter and MetadataLoader
 * treat a null thumbnail or null display info as not yet loaded and fill them in on demand.
 */
package com.example.videoplayer.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class VideoItem implements Serializable {
    private int bitrate;
    private String album;
    private String artist;
    /**
     * While this is null, MusicListAdapter asks Glide to load an icon from the path on each bind.
     */
    private Bitmap thumbnail;
    /**
     * Shown through AppUtils.formatMillisAsTime.
     */
    private int duration;
    private int playCount;
    private int position;
    private long lastModified;
    private String folder;
    private String path;
    private String title;
    private String mimeType;
    private int mediaType;
    /**
     * Artist and album joined with " | ", or a single value when they match. It stays null until
     * MetadataLoader sets it, and while null, each bind starts a loader.
     */
    private String displayInfo;

    /**
     * Artist and album start empty, but MetadataLoader overwrites both from the file's tags;
     * thumbnail and display info start null so the adapter loads them.
     */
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
        setThumbnail(null);
        setDisplayInfo(null);
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setThumbnail(Bitmap bitmap) {
        this.thumbnail = bitmap;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return this.folder;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setDisplayInfo(String displayInfo) {
        this.displayInfo = displayInfo;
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
