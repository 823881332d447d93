/*
 * Sets up, for each test, what the app meets on a device, and offers small helpers for reading
 * views. media must run before an activity is built. It points the media provider at a folder,
 * makes AsyncTask work run inline and resets the static fields that activities and adapters keep
 * between tests in one sandbox. file builds media of a chosen size and age. idle, nextStarted,
 * find, text and texts then drive and read the screen.
 */
package com.example.videoplayer;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.videoplayer.VideoPlayer.Prefs;
import com.example.videoplayer.adpter.FolderGalleryAdapter;
import com.example.videoplayer.adpter.VideoGalleryAdapter;
import com.example.videoplayer.adpter.VideoListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mediastore.FolderMediaStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a device gives the app in the tests: the MediaStore stand-in over a folder, background work
 * that finishes before the main looper is idled, and the app's static state as a fresh process has
 * it.
 */
final class Device {
    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lists the files under root through the "media" authority. */
    static void media(File root) {
        // The provider's folder is held in this static field, so it is set before the provider is
        // registered.
        FolderMediaStore.root = root;
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");
        // AsyncTask work now runs on the thread that calls execute, so only the results it posts
        // wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
        // Nulls the cached object in Prefs' static field instance, so the next getInstance builds
        // a new one instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(Prefs.class, "instance", null);
        // Selection modes go back to off, counts to zero and folder indexes to 0, so no test
        // starts inside a selection or an opened folder left by another.
        VideoListActivity.inFolderView = false;
        VideoListActivity.gallerySelectionMode = false;
        VideoListActivity.selectedFolderIndex = 0;
        VideoListActivity.currentFolderIndex = 0;
        FolderGalleryAdapter.selectedCount = 0;
        VideoGalleryAdapter.selectedCount = 0;
        VideoListAdapter.selectedCount = 0;
        ReflectionHelpers.setStaticField(VideoListAdapter.class, "selectionMode", false);
        VideoPlayerActivity.soundEffectVisible = false;
        VideoPlayerActivity.soundEffectEnabled = false;
        VideoPlayerActivity.effectsPanel = null;
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** A file of the given size whose modification time is the given second. */
    static File file(File dir, String name, int size, long modifiedSeconds) throws IOException {
        // mkdirs changes nothing for an existing directory, so several files can share one
        // directory.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds exactly size zero bytes, so File.length equals size, which the size
            // orders in the tests depend on.
            out.write(new byte[size]);
        }
        // setLastModified takes milliseconds, so 300 becomes 300000; it comes after the write,
        // which would otherwise set a fresh time.
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

    static void idle() {
        // Runs everything queued on the paused main looper so far, including results posted by the
        // inline AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        // Each call removes and returns the oldest started intent, or null when none was started
        // since the last call.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The first view of the given type under view, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        // Pre-order: a view is checked before its children, and the first match on the leftmost
        // branch wins; null when none matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Text of the TextView with this id under view. */
    static String text(View view, int id) {
        // Throws when no view has this id or when that view is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Texts of the shown TextViews under view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Same rule as the start runner: hidden subtrees and empty texts are skipped, and children
        // are visited in order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
