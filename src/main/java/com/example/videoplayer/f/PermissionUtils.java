/*
 * Checks the storage read permission on API 23 and later. When it is missing, it starts a request
 * for the whole permissions array, first showing an explanatory dialog if the system asks for a
 * rationale. It returns true only when no request is needed, so a caller that gets false must wait
 * for the permission result before reading storage.
 */
package com.example.videoplayer.f;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.techappdeveloper.musicplayer.R;

@SuppressLint("NewApi")
public class PermissionUtils {
    /**
     * These are all requested together, so missing only the read permission still prompts for
     * every entry not yet granted.
     */
    public static final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.INTERNET,Manifest.permission.RECORD_AUDIO,Manifest.permission.MODIFY_AUDIO_SETTINGS};

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean checkStoragePermission(final Context context) {
        // Below API 23 permissions are granted at install time, so the method skips to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Precondition: the context must be an Activity, or this cast throws
            // ClassCastException.
            Activity activity = (Activity) context;
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            if(activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle(R.string.permission_necessary);
                builder.setMessage(R.string.external_storage_and_camera_permission_are_necessary);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).requestPermissions(permissions, 123);
                    }
                });
                builder.create().show();
                // false means a request is pending, sent only after the user taps the dialog's
                // positive button.
                return false;
            }else{
                activity.requestPermissions(permissions, 123);
                // No rationale is needed, so the request goes out at once, and false still tells
                // the caller to wait.
                return false;
            }
        }
        }
        return true;
    }
}
