/*
 * A namespace for a plain mutable width-and-height pair in pixels.
 */
package com.example.videoplayer.VideoPlayer;

public class SurfaceLayout {

    /**
     * A surface size in pixels; both stay 0 until set.
     */
    public static class Size {
        public int width;
        public int height;
    }
}
