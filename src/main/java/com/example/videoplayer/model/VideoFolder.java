/*
 * Plain holder for one folder's name, path, item count, modification time and position;
 * FolderAdapter reads the name and count to label rows.
 */
package com.example.videoplayer.model;

public class VideoFolder {
    private int count;
    private long lastModified;
    private String name;
    private String path;
    private int position;

    /**
     * Defaults are an empty name and path, zero time and position, and a count of 1, which
     * FolderAdapter shows with the singular label.
     */
    public VideoFolder() {
        setName("");
        setCount(1);
        setPath("");
        setLastModified(0);
        setPosition(0);
    }

    public String getName() {
        return this.name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return this.path;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return this.count;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public int getPosition() {
        return this.position;
    }
}
