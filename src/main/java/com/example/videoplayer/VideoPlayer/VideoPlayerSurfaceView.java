/*
 * Sizes a SurfaceView for video playback. applyVideoSize computes a width and height from the
 * display metrics, the destination size, the video size and a mode string ("Stretch", "Fit
 * Screen", "100%", or any other value for the default fill). It writes them into the layout
 * params, sets the surface buffer to the video's own size and shows the view. Orientation comes
 * from the display's pixel size on each call, not from the arguments. computeMinMaxSizes
 * separately derives size bounds that keep the video's proportions and are read through the
 * getters.
 */
package com.example.videoplayer.VideoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class VideoPlayerSurfaceView extends SurfaceView {

    /**
     * Boolean.parseBoolean(null) returns false, so this starts false.
     */
    private boolean fixedSize = Boolean.parseBoolean(null);
    private int maxHeight = -1;
    private int maxWidth = -1;
    private int minHeight = -1;
    private int minWidth = -1;

    private int layoutHeight = -1;
    private int layoutWidth = -1;

    private int zoomPercentage = -1;
    SurfaceLayout.Size computedSize;
    ViewGroup.LayoutParams layoutParams;


    public VideoPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If either video dimension is zero or less, all sizing is skipped and the Size is returned as
     * constructed. "100%" is sized as Fit Screen, then shrunk at the end.
     */
    private SurfaceLayout.Size computeLayoutSize(float deviceWidth, float deviceHeight,
                                   int videoWidth, int videoHeight, String aspectRatio, boolean fullScreen) {

        SurfaceLayout.Size layoutSize = new SurfaceLayout.Size();
        boolean fullZoom = false;
        if (aspectRatio == "100%") {
            fullZoom = true;
            aspectRatio = "Fit Screen";
        }

        if (videoWidth > 0 && videoHeight > 0) {

            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            // Multiplied by 0, so this is always 0 and the subtractions below leave the height
            // unchanged.
            int navigationBarHeight = (int) (0 * getContext().getResources().getDisplayMetrics().density);

            // What this ratio means depends on orientation; see computeAspectRatio.
            float aspectratio = computeAspectRatio(videoWidth, videoHeight);

            // Stretch takes the whole display. The fullScreen correction never runs from
            // applyVideoSize, which passes false.
            if (aspectRatio == "Stretch") {
                layoutSize.height = height;
                layoutSize.width = width;
                if (fullScreen) {
                    if (videoWidth > videoHeight) {
                        layoutSize.width = (int) (layoutSize.height / aspectratio);
                    } else {
                        layoutSize.height = (int) (layoutSize.width * aspectratio);
                    }
                }
            } else {
                // Portrait display, where the ratio is width/height. Fit Screen takes the largest
                // size that fits both destination bounds: on a 1080x1920 destination, a 1920x1080
                // video gives a texture height of 1080/1.78 = 607, so the result is 1080 wide and
                // 607 high. The other modes fill the display height and let the width overflow.
                if (width < height) {
                    if (videoWidth > videoHeight) {
                        if (aspectRatio == "Fit Screen") {
                            float textureHeight = deviceWidth / aspectratio;
                            if (textureHeight > deviceHeight) {
                                layoutSize.height = (int) deviceHeight;
                                layoutSize.width = (int) (deviceHeight * aspectratio);
                            } else {
                                layoutSize.height = (int) textureHeight;
                                layoutSize.width = (int) deviceWidth;
                            }
                        } else {
                            layoutSize.height = height;
                            layoutSize.width = (int) (height * aspectratio);
                        }
                    } else {
                        if (aspectRatio == "Fit Screen") {
                            float textureWidth = deviceHeight * aspectratio;
                            if (textureWidth > deviceWidth) {
                                float textureHeight = deviceWidth / aspectratio;
                                layoutSize.height = (int) textureHeight;
                                layoutSize.width = (int) deviceWidth;
                            } else {
                                layoutSize.height = (int) deviceHeight;
                                layoutSize.width = (int) (deviceHeight * aspectratio);
                            }

                        } else {
                            layoutSize.height = height;
                            layoutSize.width = (int) (height * aspectratio);
                        }
                    }

                } else if (width > height) {
                    // Landscape display, where the ratio is height/width and fittedHeight is the
                    // height at full display width. A display with equal width and height matches
                    // neither branch and keeps the size as constructed.
                    if (videoWidth > videoHeight) {

                        int fittedHeight = (int) (width * aspectratio);
                        int diff = height - fittedHeight;
                        // With a 2340x1080 display and a 1920x1080 video, 2340 x 0.5625 = 1316
                        // exceeds 1080, so Fit Screen gives a height of 1080 and a width of 1920.
                        if (aspectRatio == "Fit Screen") {
                            if (width * aspectratio > height) {
                                layoutSize.height = height - navigationBarHeight;
                                layoutSize.width = (int) (layoutSize.height / aspectratio);
                            } else {
                                if (fittedHeight >= height) {
                                    layoutSize.width = (int) (width + diff / aspectratio);
                                    layoutSize.height = fittedHeight + diff;
                                } else {
                                    layoutSize.height = fittedHeight;
                                    layoutSize.width = width;
                                }
                            }
                        } else {
                            // The default mode always adds 1.5 times the absolute gap. With the
                            // same numbers, fittedHeight 1316 and diff -236 give 1316 + 354 = 1670
                            // high and 1670 / 0.5625 = 2968 wide, so the picture overflows the
                            // screen.
                            layoutSize.height = (int) (fittedHeight + (diff < 0 ? -1 : 1) * 1.50 * diff);
                            layoutSize.width = (int) (layoutSize.height / aspectratio);
                        }
                    } else if (videoWidth == videoHeight) {
                        layoutSize.height = height - navigationBarHeight;
                        layoutSize.width = layoutSize.height;
                    } else {
                        if (aspectRatio == "Fit Screen") {
                            layoutSize.height = height - navigationBarHeight;
                            layoutSize.width = (int) (layoutSize.height / aspectratio);
                        } else {
                            layoutSize.height = (int) (width * aspectratio);
                            layoutSize.width = width;
                        }
                    }
                }
            }

            // "100%" then shrinks the fitted size: it is halved in landscape, or set to the device
            // dimension divided by 1.5 in portrait, and the other side is rederived from the
            // ratio.
            if (fullZoom) {
                if (videoWidth > videoHeight) {
                    if (width > height) {
                        layoutSize.width = layoutSize.width / 2;
                        layoutSize.height = (int) (layoutSize.width * (aspectratio));
                    } else {
                        layoutSize.width = (int) (deviceWidth / 1.50);
                        layoutSize.height = (int) (layoutSize.width / aspectratio);
                    }
                } else {
                    if (width > height) {
                        layoutSize.height = layoutSize.height / 2;
                        layoutSize.width = (int) (layoutSize.height / (aspectratio));
                    } else {
                        layoutSize.height = (int) (deviceHeight / 1.50);
                        layoutSize.width = (int) (layoutSize.height * aspectratio);
                    }
                }
            }
        }

        return layoutSize;
    }

    /**
     * Returns width/height on a portrait display and height/width otherwise, so in landscape a
     * 1920x1080 video gives 0.5625 rather than 1.78; each formula that uses the result is written
     * for its orientation.
     */
    private float computeAspectRatio(int videoWidth, int videoHeight) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        float aspectratio;
        if (width < height) {
            aspectratio = (float) (videoWidth) / videoHeight;
        } else {
            aspectratio = (float) (videoHeight) / videoWidth;
        }
        return aspectratio;
    }

    /**
     * The layout size is the on-screen size, while setFixedSize makes the surface buffer match the
     * video's native pixels, which the system scales into the layout. The view must already have
     * layout params.
     */
    public void applyVideoSize(float destWidth, float destHeight, int videoWidth, int videoHeight, String aspectRatio) {
        computedSize = computeLayoutSize(destWidth, destHeight, videoWidth, videoHeight, aspectRatio, false);
        layoutParams = getLayoutParams();
        layoutParams.height = computedSize.height;
        layoutParams.width = computedSize.width;
        layoutWidth = computedSize.width;
        layoutHeight = computedSize.height;
        setLayoutParams(layoutParams);
        getHolder().setFixedSize(videoWidth, videoHeight);
        setVisibility(View.VISIBLE);
    }

    /**
     * Each branch anchors one axis, with three or four display widths or heights as the maximum
     * and a third of the video's size as the minimum. It derives the other axis with the
     * orientation-dependent ratio, so both pairs keep the video's proportions. A landscape
     * 1920x1080 display with a 1280x720 video gives widths 426 and 5760 and heights 239 and 3240.
     */
    public void computeMinMaxSizes(int videoWidth, int videoHeight) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        float aspectratio = computeAspectRatio(videoWidth, videoHeight);
        if (videoWidth > videoHeight) {
            if (width > height) {
                maxWidth = 3 * width;
                minWidth = videoWidth / 3;
                minHeight = (int) (minWidth * aspectratio);
                maxHeight = (int) (maxWidth * aspectratio);
            } else {
                maxHeight = 4 * height;
                minHeight = videoHeight / 3;
                minWidth = (int) (minHeight * aspectratio);
                maxWidth = (int) (maxHeight * aspectratio);
            }
        } else {
            if (width > height) {
                maxHeight = 4 * height;
                minHeight = videoHeight / 3;
                minWidth = (int) (minHeight / aspectratio);
                maxWidth = (int) (maxHeight / aspectratio);
            } else {
                maxWidth = 3 * width;
                minWidth = videoWidth / 3;
                minHeight = (int) (minWidth / aspectratio);
                maxHeight = (int) (maxWidth / aspectratio);
            }
        }
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getZoomPercentage() {
        return zoomPercentage;
    }
}
