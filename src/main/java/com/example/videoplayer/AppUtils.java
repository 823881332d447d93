/*
 * Static helpers for the player screens: text formatting of dates, byte counts, file and directory
 * sizes and durations, plus status-bar coloring, storage-permission checks and requests, and
 * toggling the soft keyboard. The methods share no state, and each one works only from its
 * arguments and the given Context, Activity or Fragment. formatFileSize relies on computeFileSize
 * to walk a directory tree. formatDurationString relies on padTwoDigits for its two-digit fields.
 */
package com.example.videoplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.techappdeveloper.musicplayer.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    public static String developerName = "Sample Studio";

    /**
     * Adds a leading zero only below 10, so 5 gives "05" and 12 gives "12"; values of 100 or more
     * stay three digits.
     */
    private static String padTwoDigits(int val) {
        return val < 10 ? "0" + val : val + "";
    }

    /**
     * The pattern gives day, full month name and year, then 12-hour time with an AM/PM marker, in
     * the default locale; a new formatter is built on each call.
     */
    static String formatDate(long millis) {
        Date date = new Date(millis);
        return new SimpleDateFormat("dd MMMM yyyy , hh:mm a").format(date);
    }

    /**
     * The exponent is the integer part of log(n)/log(unit) and picks the prefix letter: n=1536
     * with si false gives exponent 1, prefix K and "1.5 KB", while n=1500 with si true gives "1.5
     * kB". Values below one unit are printed as plain bytes.
     */
    static String formatBytes(long n, boolean si) {

        int unit = si ? 1000 : 1024;
        if (n < unit) return n + " B";
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt((int) (Math.log(n) / Math.log(unit)) - 1) + "";
        return String.format(Locale.US, "%.1f %sB", n / Math.pow(unit, (int) (Math.log(n) / Math.log(unit))), si ? prefix + "" : prefix);
    }

    public static String formatResourceString(Context context, String res) {
        return String.format(context.getString(R.string.one_string_format), res);
    }

    /**
     * A directory counts its whole tree. digitGroups is the integer part of log base 1024 of the
     * size, so 1536 bytes gives group 1 and "1.5 KB", with at most one decimal kept.
     */
    public static String formatFileSize(File file) {
        long size = computeFileSize(file);
        if (size == 0) return "0 B";
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    // durationstr is in milliseconds, return format is hh:mm:ss | mm : ss | 00:ss
    public static String formatDurationString(String durationstr) {
        if (durationstr == null)
            return "";
        // Long.parseLong throws NumberFormatException for text that is not a whole number.
        long time = Long.parseLong(durationstr.trim());
        // time / 1000 is long division and already truncated, so floor changes nothing. "75000"
        // gives 75 seconds and 1 minute, so "01 : 15". "3725000" gives 3725 seconds, 62 minutes
        // and 1 hour, so "01:02:05". The minutes branch puts spaces around the colon and the hours
        // branch does not.
        long totalseconds = (long) Math.floor(time / 1000);
        String formatedtime = "";
        if (totalseconds <= 59) {
            formatedtime = "00:" + padTwoDigits((int) totalseconds);
        } else {
            long totalminutes = (long) Math.floor(totalseconds / 60);
            if (totalminutes <= 59) {
                formatedtime = padTwoDigits((int) totalminutes) +
                        " : " +
                        padTwoDigits((int) (totalseconds % 60));
            } else {
                long totalhours = (long) Math.floor(totalminutes / 60);
                formatedtime = padTwoDigits((int) totalhours) +
                        ":" +
                        padTwoDigits((int) (totalminutes % 60)) +
                        ":" +
                        padTwoDigits((int) (totalseconds % 60));
            }
        }
        return formatedtime;
    }

    @SuppressLint("NewApi")
    static void applyStatusBarColor(Activity activity) {
        // The status bar color only shows when the translucent-status flag is cleared and the
        // window draws system bar backgrounds, so both flags change first; older releases leave
        // the window as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }
    }

    public static void requestStoragePermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    public static boolean hasStoragePermission(Context context) {
        // Before Android 6.0 the permission is granted at install time, so the check
        // short-circuits to true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowStoragePermissionRationale(Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sums file lengths recursively; listFiles returns null for an unreadable directory, which
     * then adds zero.
     */
    private static long computeFileSize(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            long size = 0;
            File[] files = fileOrDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += computeFileSize(file);
                }
            }
            return size;
        } else {
            return fileOrDir.length();
        }
    }

    /**
     * Each field subtracts the larger units already shown, so 3725000 ms gives "01:02:05"; hours
     * are not wrapped at 24.
     */
    public static String formatMillisAsTime(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    static void toggleSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles only when the input method manager is active; toggleSoftInput switches the
        // keyboard between shown and hidden.
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Same formatting as formatFileSize, but on a count passed in: 2097152 gives "2 MB" because
     * DecimalFormat drops a zero fraction.
     */
    public static String formatByteCount(long size) {
        if (size == 0) return "0 B";
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
