/*
 * Receives the drag and tap events that GestureHandler derives from touch input.
 */
package com.example.videoplayer.VideoPlayer;

public interface GestureCallback {
    void onHorizontalScroll(boolean scrollToRight);

    void onVerticalScroll(float distanceY, int side);

    void onSingleTap();
}
