/*
 * Mutable holder for a chosen index and name, which start as -1 and an empty string until set.
 */
package com.example.videoplayer.VideoPlayer;

public class Selection {
    private int index = -1;
    private String name = "";

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
