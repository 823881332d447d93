package com.example.videoplayer.model;

/**
 * Holds one folder row; FolderAdapter reads the name and count.
 */
public class VideoFolder {
    private int count;
    private long lastModified;
    private String name;
    private String path;
    private int position;

    public VideoFolder() {
        setName("");
        // The count starts at 1, so an untouched folder shows in FolderAdapter as "1 <label>"
        // without the plural "s".
        setCount(1);
        setPath("");
        setLastModified(0);
        setPosition(0);
    }

    public String getName() {
        return this.name;
    }

    public void setCount(int i) {
        this.count = i;
    }

    public void setLastModified(long j) {
        this.lastModified = j;
    }

    public void setName(String str) {
        this.name = str;
    }

    public String getPath() {
        return this.path;
    }

    public void setPosition(int i) {
        this.position = i;
    }

    public void setPath(String str) {
        this.path = str;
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
