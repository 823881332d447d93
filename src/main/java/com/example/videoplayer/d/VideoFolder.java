/*
 * Serializable data holders for a folder of videos and the videos inside it. A folder keeps its
 * name, path, checked flag and a list of VideoItem entries, and each VideoItem carries one video's
 * path, title and metadata strings. Because both implement Serializable, a list of items can
 * travel inside a Bundle, as AllVideoFragment does when it starts playback.
 */
package com.example.videoplayer.d;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoFolder implements Serializable {
    public String name;
    private String title;
    public String path;
    public boolean checked;
    /**
     * The list starts empty rather than null, and getVideos returns this same list, so callers who
     * add to the returned list change the folder itself.
     */
    public ArrayList<VideoItem> videos= new ArrayList<>();
    private Long date;

    public String getName() {
        return name;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<VideoItem> getVideos() {
        return videos;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Static nested class, so an item can be created without a folder instance. Fields with no
     * modifier are package-private, so code outside this package reaches them only through the
     * getters and setters.
     */
    public static class VideoItem implements Serializable{
        public String title;
        public String path;
        String thumbnail;
        public String duration;
        long lastModified;
        boolean selected;
        String codec;
        String resolution;
        String date;
        /**
         * A boxed Long that stays null until it is set, unlike the primitive lastModified. Code
         * that unboxes it, such as the multi-selection info dialog's size sum, needs a value here.
         */
        Long size;
        String summary;

        /**
         * Leaves every field at its default: null strings and size, lastModified 0, selected
         * false.
         */
        public VideoItem() {
        }

        /**
         * Stores the arguments as given, with no checks; thumbnail and selected keep their
         * defaults.
         */
        public VideoItem(String title, String path, long lastModified, String duration, String codec, String resolution, String date, Long size, String summary) {
            this.title = title;
            this.path = path;
            this.lastModified = lastModified;
            this.duration = duration;
            this.codec = codec;
            this.resolution = resolution;
            this.date = date;
            this.size = size;
            this.summary = summary;
        }

        public Long getSize() {
            return size;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public void setSize(Long size) {
            this.size = size;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getResolution() {
            return resolution;
        }

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public long getLastModified() {
            return lastModified;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public String getThumbnail() {
            return thumbnail;
        }
    }
}
