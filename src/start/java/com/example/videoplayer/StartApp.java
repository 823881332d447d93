/*
 * Runs the app once in a Robolectric sandbox and reports what it would show. start prepares the
 * media provider over a folder, the granted permissions and a brightness setting. It then either
 * resolves and launches the launcher activity or opens the player on a given file. After that it
 * settles the main looper, prints the shown texts and saves a PNG of the window. The preparation
 * must come first, because MainActivity loads its music during creation when access is granted.
 */
package com.example.videoplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.videoplayer.f.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import device.DeviceEqualizer;
import device.DeviceMediaPlayer;
import mediastore.FolderMediaStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would, prints the texts of the visible views and
 * writes a screenshot. It is run by the README's start commands, not by the test suite:
 * -Dmedia.dir=FOLDER fills the MediaStore stand-in; -Dvideo=FILE opens the player on that file
 * with ACTION_VIEW instead of launching the home screen; the device's media engine cannot be had
 * here, so -Dvideo.duration=MS (default 60000) and -Dvideo.size=WxH (default 1280x720) tell its
 * stand-in what the file holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = {DeviceMediaPlayer.class, DeviceEqualizer.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dmedia.dir the provider lists the current working directory.
        FolderMediaStore.root = new File(System.getProperty("media.dir", "."));
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");
        // The user answers the storage request with Allow.
        shadowOf(app).grantPermissions(PermissionUtils.permissions);
        // Stores a SCREEN_BRIGHTNESS value so that code reading this system setting finds one.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        String video = System.getProperty("video");
        Activity activity;
        String shot;
        // An empty -Dvideo counts as absent and launches the home screen.
        if (video == null || video.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            // found.get(0) throws when the manifest declares no launcher activity; the class is
            // loaded by the name the manifest gives, so whatever the manifest declares is what
            // runs.
            Intent intent = new Intent(launcher).setClassName(app, found.get(0).activityInfo.name);
            activity = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            shot = "target/start-main.png";
        } else {
            Uri uri = Uri.fromFile(new File(video).getAbsoluteFile());
            // WxH is split on x, so 1280x720 gives 1280 and 720; a value with no x leaves one
            // part, and size[1] then throws.
            String[] size = System.getProperty("video.size", "1280x720").split("x");
            // A malformed duration or size throws NumberFormatException before anything launches.
            DeviceMediaPlayer.addVideo(DataSource.toDataSource(app, uri), Integer.parseInt(System.getProperty("video.duration", "60000")),
                    Integer.parseInt(size[0]), Integer.parseInt(size[1]), 1);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
            VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
            // A device creates the surface and reports the prepared player on its own.
            for (SurfaceHolder.Callback callback : shadowOf(player.videoSurface).getFakeSurfaceHolder().getCallbacks()) {
                // Every callback registered on the surface's holder gets surfaceCreated with that
                // same holder.
                callback.surfaceCreated(player.videoSurface.getHolder());
            }
            // The prepared listener fires only after surfaceCreated has reached every callback
            // above.
            shadowOf(player.mediaPlayer).invokePreparedListener();
            activity = player;
            shot = "target/start-player.png";
        }
        // Here AsyncTask is not switched to inline execution as in the tests, so background loads
        // need real time before anything is read.
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // The bitmap uses the laid-out size of the decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a missing target directory makes the
        // stream fail to open.
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + new File(shot).getAbsolutePath());
    }

    /** Lets background loads finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idling plus a 50 ms sleep give background work about one second in all;
        // the final idle runs whatever the last sleep let arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        // Empty texts are left out; children are then visited in child order, depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
