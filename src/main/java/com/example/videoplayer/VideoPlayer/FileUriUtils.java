/*
 * Turns a File into a file Uri and converts density-independent pixels into pixels.
 */
package com.example.videoplayer.VideoPlayer;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileUriUtils {

    public static Uri getUriForFile(Context context, File file) {
        return Uri.fromFile(file);
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 3 gives 60.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
