/*
 * Robolectric tests that drive VideoPlayerActivity as a user and the system would, then check
 * views, requested orientation, stream volume, player state and saved preferences. Each test
 * builds the activity through open or start. These fire the fake surface callbacks and the
 * prepared listener, so playback has already begun when the test body runs. From there a test
 * clicks views, sends touch events, moves the main looper clock forward or fires player and system
 * events. setUp must register the fake videos with the DeviceMediaPlayer shadow before any
 * activity starts. Static fields such as VideoPlayerActivity.soundEffectEnabled and effectsPanel
 * outlive a single activity, and several tests open activities in turn and rely on that
 * carry-over.
 */
package com.example.videoplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.videoplayer.VideoPlayer.Prefs;
import com.example.videoplayer.com.example.equilizer.ArcProgressBar;
import com.example.videoplayer.com.example.equilizer.EqualizerPreset;
import com.example.videoplayer.d.VideoFolder;
import com.techappdeveloper.musicplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import device.DeviceEqualizer;
import device.DeviceMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two shadows are installed for every test, so the player the activity creates is backed by
 * DeviceMediaPlayer and the equalizer by DeviceEqualizer. Reads such as getBandLevel therefore
 * come from the shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaPlayer.class, DeviceEqualizer.class})
public class VideoPlayerActivityTest {
    // Gives each test a fresh root directory for its fake files, so files from one test never
    // appear in another.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // The registered sizes set by setUp are 1920x1080 for wide, 720x1280 for tall, and 1920x1080
    // with two audio tracks for dubbed. Only dubbed makes the track button appear.
    File wide, tall, dubbed;
    // Holds the controller of the most recent start call, which overwrites it. Configuration
    // changes and lifecycle steps in the tests act on the latest activity only.
    ActivityController<VideoPlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        Device.media(tmp.getRoot());
        wide = Device.file(tmp.getRoot(), "wide.mp4", 10, 100);
        tall = Device.file(tmp.getRoot(), "tall.mp4", 10, 200);
        dubbed = Device.file(tmp.getRoot(), "dubbed.mp4", 10, 300);
        // Each video is registered under the plain path string, the same path open puts into the
        // VideoItem. The 60000 ms duration is why the bottom bar shows "01:00".
        video(Uri.parse(wide.getPath()), 60000, 1920, 1080, 1);
        video(Uri.parse(tall.getPath()), 60000, 720, 1280, 1);
        video(Uri.parse(dubbed.getPath()), 60000, 1920, 1080, 2);
        // Puts a known screen brightness value into the system settings before any activity reads
        // it.
        Settings.System.putInt(Device.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // The ringing-call test depends on this permission being granted, since it changes the
        // TelephonyManager call state and expects playback to pause.
        Device.grant(Manifest.permission.READ_PHONE_STATE);
    }

    // Wraps the uri in a DataSource built from the application context and registers it with the
    // shadow with its duration in milliseconds, frame size and audio-track count. A uri the
    // activity later hands to the player must have been registered this way first.
    private static void video(Uri uri, int duration, int width, int height, int audioTracks) {
        DeviceMediaPlayer.addVideo(DataSource.toDataSource(Device.app(), uri), duration, width, height, audioTracks);
    }

    /** The player as the library starts it: the "video_info" bundle with the list and index. */
    private VideoPlayerActivity open(int index, File... files) {
        ArrayList<VideoFolder.VideoItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // The title is the file name up to its first dot, so "tall.mp4" becomes "tall", which
            // is what the title view shows for library launches. A name with no dot would make
            // substring throw.
            String title = files[i].getName().substring(0, files[i].getName().indexOf('.'));
            // The third argument is i + 1, so the first file gets 1, the number the resume tests
            // append to Prefs.lpTrackKey to find its saved position.
            list.add(new VideoFolder.VideoItem(title, files[i].getPath(), i + 1, "", "", "", "", 10L, "video/mp4"));
        }
        Bundle info = new Bundle();
        info.putInt("video_index", index);
        info.putSerializable("video_list", list);
        // The bundle goes under "video_info", holding "video_index" and "video_list". Index 1 with
        // files wide and tall plays tall.
        return start(new Intent(Device.app(), VideoPlayerActivity.class).putExtra("video_info", info));
    }

    private VideoPlayerActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume before any surface exists.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();
        // The fake surface holder never creates a surface on its own, so every callback the
        // activity registered is given surfaceCreated by hand. This happens before the player is
        // reported prepared.
        for (SurfaceHolder.Callback callback : shadowOf(activity.videoSurface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(activity.videoSurface.getHolder());
        }
        // After this call the activity has handled onPrepared, so callers can assert playing
        // state, title and times straight away.
        prepared(activity);
        return activity;
    }

    /** The device reports the current player as prepared. */
    private static void prepared(VideoPlayerActivity activity) {
        // Fires whatever prepared listener the activity set on its current player. Tests that
        // switch videos call this again because each switch needs its own prepared event before
        // the new title appears.
        shadowOf(activity.mediaPlayer).invokePreparedListener();
        Device.idle();
    }

    private static String text(VideoPlayerActivity activity, int id) {
        return Device.text(activity.getWindow().getDecorView(), id);
    }

    private static int visibility(VideoPlayerActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void click(VideoPlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        Device.idle();
    }

    // Moves the main looper clock forward by millis and runs every task that comes due. This is
    // how the tests reach the auto-hide timers without real waiting.
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Sends only down and move, leaving the gesture open so the test can check mid-swipe feedback
    // such as tv_info before lift ends it.
    private static void drag(VideoPlayerActivity activity, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        activity.playerController.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The move comes 50 ms after the down, at the end point of the swipe.
        activity.playerController.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
    }

    private static void lift(VideoPlayerActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The up is stamped 60 ms after the caller's down, later than drag's move at 50 ms, so
        // events stay in time order.
        activity.playerController.onTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        Device.idle();
    }

    // A down and an up at the same point, (100, 200), with no movement between them, so the
    // gesture is a tap rather than a swipe.
    private static void tap(VideoPlayerActivity activity) {
        long now = SystemClock.uptimeMillis();
        activity.playerController.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        lift(activity, 100, 200);
    }

    /** Where playback is once the player has finished seeking, give or take the time that passed. */
    private static void assertPosition(int expected, VideoPlayerActivity activity) {
        // The fake player keeps advancing after a seek, so any value from expected up to expected
        // + 499 passes. For expected 30000 that is 30000 to 30499.
        Device.idle();
        int position = activity.mediaPlayer.getCurrentPosition();
        assertTrue("position " + position, position >= expected && position < expected + 500);
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static <T extends View> T find(AlertDialog dialog, Class<T> type) {
        return Device.find(dialog.getWindow().getDecorView(), type);
    }

    // Reads STREAM_MUSIC, the stream that the mute button, the volume swipe and the volume bar are
    // checked against.
    private static int streamVolume() {
        return ((AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void openingFromTheLibraryPlaysTheChosenVideoAndHidesTheControlsLater() {
        // Index 1 selects tall, whose 720x1280 size is taller than wide, hence the portrait
        // request below.
        VideoPlayerActivity activity = open(1, wide, tall);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("tall", text(activity, R.id.top_title));
        assertEquals("00:00", text(activity, R.id.bottom_time_current));
        assertEquals("01:00", text(activity, R.id.bottom_time));
        assertEquals(View.VISIBLE, visibility(activity, R.id.bottom_seekbar));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_top));
        // At 5000 ms the controls are still up, and by 6500 ms they are hidden, so the hide delay
        // falls between those two times.
        later(5000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_bottom));
        later(1500);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.layout_bottom));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.layout_top));
        // isShown is false here because the parent layouts became invisible, even if these
        // buttons' own visibility did not change.
        assertFalse(activity.findViewById(R.id.ib_rotation).isShown());
        assertFalse(activity.findViewById(R.id.ibMute).isShown());
    }

    @Test
    public void aViewIntentPlaysAFileFromAnotherApp() {
        // Looks up the MediaStore row whose DATA column equals wide's path to build a content uri
        // of the kind another app would send.
        Cursor row = Device.app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + " = ?", new String[]{wide.getPath()}, null);
        row.moveToFirst();
        Uri content = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getString(0));
        row.close();
        // The content uri is a different data source from the plain path, so it needs its own
        // registration before the activity prepares it.
        video(content, 60000, 1920, 1080, 1);
        VideoPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/*"));
        assertTrue(activity.mediaPlayer.isPlaying());
        // For a VIEW intent the title keeps the extension, unlike the library titles built in
        // open.
        assertEquals("wide.mp4", text(activity, R.id.top_title));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        click(activity, R.id.ivShare);
        // Sharing starts a chooser whose EXTRA_INTENT is the inner send intent. Its EXTRA_STREAM
        // must be the very uri the activity was opened with.
        assertEquals(content, Device.nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));

        Uri file = Uri.fromFile(tall);
        video(file, 60000, 720, 1280, 1);
        activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "video/*"));
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("tall.mp4", text(activity, R.id.top_title));
        click(activity, R.id.ivShare);
        assertEquals(file, Device.nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void playPauseNextPreviousAndTheSeekBarControlPlayback() {
        VideoPlayerActivity activity = open(0, wide, tall);
        // bottom_pause toggles, so two clicks return to playing.
        click(activity, R.id.bottom_pause);
        assertFalse(activity.mediaPlayer.isPlaying());
        click(activity, R.id.bottom_pause);
        assertTrue(activity.mediaPlayer.isPlaying());

        // Next and previous prepare a new player, so prepared is called again before the title is
        // read. Moving to tall also switches the requested orientation to portrait.
        click(activity, R.id.bottom_next);
        prepared(activity);
        assertEquals("tall", text(activity, R.id.top_title));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        click(activity, R.id.bottom_previous);
        prepared(activity);
        assertEquals("wide", text(activity, R.id.top_title));

        SeekBar seekBar = activity.findViewById(R.id.bottom_seekbar);
        // Calls the listener with fromUser set to true, as a real drag would. Progress 500 lands
        // at 30000 ms, half of the 60000 ms video.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        assertPosition(30000, activity);
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        // Starting at the last of three files, next wraps to index 0 and previous from there wraps
        // back to index 2.
        VideoPlayerActivity activity = open(2, wide, tall, dubbed);
        activity.playNext();
        prepared(activity);
        assertEquals("wide", text(activity, R.id.top_title));
        activity.playPrevious();
        prepared(activity);
        assertEquals("dubbed", text(activity, R.id.top_title));
    }

    @Test
    public void lockHidesEveryControlButTheLockIconUntilUnlocked() {
        VideoPlayerActivity activity = open(0, wide, tall);
        click(activity, R.id.bottom_lock);
        // Every playback control and both bars must be hidden while locked. Only ivLockedScreen
        // stays visible.
        for (int id : new int[]{R.id.bottom_pause, R.id.bottom_next, R.id.bottom_seekbar, R.id.layout_top, R.id.layout_bottom,
                R.id.ib_rotation, R.id.ibMute}) {
            assertFalse(activity.findViewById(id).isShown());
        }
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivLockedScreen));
        // Back is swallowed while locked, so the activity does not finish.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Tapping the lock icon is what unlocks and brings the controls back.
        click(activity, R.id.ivLockedScreen);
        assertEquals(View.VISIBLE, visibility(activity, R.id.bottom_pause));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_top));
    }

    @Test
    public void aspectButtonCyclesTheModesAndResizesTheSurface() {
        VideoPlayerActivity activity = open(0, wide);
        int[] widths = new int[4];
        String[] modes = {"Crop", "Stretch", "100%", "Fit Screen"};
        // Four clicks walk through all modes in order. The last click lands on "Fit Screen", and
        // each mode's surface width is recorded.
        for (int i = 0; i < 4; i++) {
            click(activity, R.id.bottom_fullscreen);
            assertEquals(modes[i], text(activity, R.id.tv_info));
            widths[i] = activity.videoSurface.getLayoutParams().width;
        }
        // Stretch, 100% and Fit Screen must give different widths on this wide video. Crop is not
        // compared.
        assertNotEquals(widths[1], widths[2]);
        assertNotEquals(widths[2], widths[3]);
    }

    @Test
    public void fitScreenInLandscapeKeepsTheShapeOfAWiderOrNarrowerVideo() throws Exception {
        // On the 1462x822 screen an ultra-wide video fills the width, a 4:3 one the height.
        int[][] sizes = {{2560, 1080, 1462, 616}, {1440, 1080, 1096, 822}};
        for (int[] size : sizes) {
            // Names the file after the video width, for example "2560.mp4", so each pass gets its
            // own registered data source.
            File file = Device.file(tmp.getRoot(), size[0] + ".mp4", 10, 100);
            video(Uri.parse(file.getPath()), 60000, size[0], size[1], 1);
            // Qualifiers are reset to portrait on each pass because the "+land" of the previous
            // pass would otherwise still apply when the next activity opens.
            RuntimeEnvironment.setQualifiers("w411dp-h731dp-port-xhdpi");
            VideoPlayerActivity activity = open(0, file);
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            // The last argument is a tolerance of 1 pixel for rounding in the scaling.
            assertEquals(size[2], activity.videoSurface.getLayoutParams().width, 1);
            assertEquals(size[3], activity.videoSurface.getLayoutParams().height, 1);
        }
    }

    @Test
    public void rotateMuteShareAndBack() {
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-port-xhdpi");
        VideoPlayerActivity activity = open(0, wide, tall);
        // The device turns as the landscape video asks: the 16:9 video fills the 1462x822 screen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // For 16:9 at 1462 px wide, the height is 1462*9/16 ≈ 822, exactly the screen height.
        assertEquals(1462, activity.videoSurface.getLayoutParams().width, 1);
        assertEquals(822, activity.videoSurface.getLayoutParams().height);

        // The rotation button alternates between the portrait and landscape sensor orientations.
        click(activity, R.id.ib_rotation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        click(activity, R.id.ib_rotation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        int volume = streamVolume();
        // Mute drops the music stream to 0, and the second press restores the exact volume it had
        // before.
        click(activity, R.id.ibMute);
        assertEquals(0, streamVolume());
        click(activity, R.id.ibMute);
        assertEquals(volume, streamVolume());

        click(activity, R.id.ivShare);
        Intent share = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Library entries are shared as a file uri built from the stored path.
        assertEquals("file://" + wide.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Starting the share leaves playback paused.
        assertFalse(activity.mediaPlayer.isPlaying());

        // The position is moved by hand so the value saved on leaving is known, 12000 ms give or
        // take the 500 ms tolerance.
        activity.mediaPlayer.seekTo(12000);
        Device.idle();
        click(activity, R.id.top_back);
        assertTrue(activity.isFinishing());
        // The saved position is stored under Prefs.lpTrackKey followed by the item's number, 1 for
        // the first file.
        assertEquals(12000, Prefs.getInstance(Device.app()).getLong(Prefs.lpTrackKey + 1, 0), 500);
    }

    @Test
    public void swipesSeekAndSetBrightnessOrVolumeAndTapsToggleTheControls() {
        VideoPlayerActivity activity = open(0, wide);
        int before = activity.mediaPlayer.getCurrentPosition();
        // A 150 px drag to the right seeks forward by about 800 ms, with tv_info showing while the
        // finger is down.
        drag(activity, 100, 200, 250, 200);
        assertPosition(before + 800, activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.tv_info));
        lift(activity, 250, 200);

        float brightness = activity.getWindow().getAttributes().screenBrightness;
        // A 150 px upward drag near the left edge raises the window brightness. The label shows it
        // as a rounded percentage, so 0.6 reads "60%".
        drag(activity, 50, 400, 50, 250);
        float swiped = activity.getWindow().getAttributes().screenBrightness;
        assertTrue(swiped > brightness);
        assertEquals(Math.round(swiped * 100) + "%", text(activity, R.id.tv_volume_brightness));
        lift(activity, 50, 250);

        int volume = streamVolume();
        // 20 px in from the right edge, so the vertical swipe counts as a volume swipe rather than
        // a brightness one.
        int right = activity.getResources().getDisplayMetrics().widthPixels - 20;
        drag(activity, right, 400, right, 100);
        assertTrue(streamVolume() > volume);
        assertTrue(text(activity, R.id.tv_volume_brightness).endsWith("%"));
        lift(activity, right, 100);

        // The controls are showing after the earlier swipes, so this tap hides them.
        tap(activity);
        // Past the double-tap timeout, so the next tap is a tap of its own.
        later(400);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.layout_top));
        tap(activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_top));

        // After locking, the lock icon itself hides after a delay of up to 5500 ms. A tap then
        // brings back only the lock icon, and the top layout stays hidden.
        click(activity, R.id.bottom_lock);
        later(5500);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.ivLockedScreen));
        tap(activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivLockedScreen));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.layout_top));

        // The next player opens at the brightness that the swipe set.
        assertEquals(swiped, open(0, wide).getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void aVideoLeftPartWayOffersResumeOrStartOver() {
        // A saved position of 30000 ms on a 60000 ms video is what triggers the resume question.
        Prefs.getInstance(Device.app()).putLong(Prefs.lpTrackKey + 1, 30000);
        VideoPlayerActivity activity = open(0, wide);
        AlertDialog dialog = alert();
        assertTrue(dialog.isShowing());
        // Positive resumes at the saved 30000 ms and playback continues.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertPosition(30000, activity);
        assertTrue(activity.mediaPlayer.isPlaying());
        // The old activity is destroyed before the next open so only one player and dialog are
        // live.
        controller.pause().stop().destroy();

        activity = open(0, wide);
        dialog = alert();
        // Ticking the dialog's check box before choosing start-over, then a third open, shows that
        // no new dialog was created. The latest alert is still this one.
        find(dialog, CheckBox.class).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertPosition(0, activity);
        assertTrue(activity.mediaPlayer.isPlaying());
        controller.pause().stop().destroy();

        open(0, wide);
        assertEquals(dialog, alert());
    }

    @Test
    public void noResumeQuestionWithoutAPositionOrForAShortVideo() {
        open(0, wide);
        assertNull(alert());
        // Both conditions that suppress the question are covered: no saved position at all, then a
        // 300 ms position on a video re-registered as only 900 ms long.
        Prefs.getInstance(Device.app()).putLong(Prefs.lpTrackKey + 1, 300);
        video(Uri.parse(wide.getPath()), 900, 1920, 1080, 1);
        open(0, wide);
        assertNull(alert());
    }

    @Test
    public void theTrackButtonListsTheAudioTracksAndSelectsOne() {
        VideoPlayerActivity activity = open(0, wide);
        // With one audio track the track button is GONE. dubbed's two tracks make it visible.
        assertEquals(View.GONE, visibility(activity, R.id.top_languageTrack));
        activity = open(0, dubbed);
        assertEquals(View.VISIBLE, visibility(activity, R.id.top_languageTrack));
        click(activity, R.id.top_languageTrack);
        AlertDialog dialog = alert();
        assertEquals("[Track 1, Track 2]", Arrays.toString(shadowOf(dialog).getItems()));
        // Picking the second row makes the shadow report track 2 as the selected audio track and
        // closes the dialog.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(2, activity.mediaPlayer.getSelectedTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theEndOfAVideoMovesOnAndTheLastGoesBackToTheFirst() {
        VideoPlayerActivity activity = open(0, wide, tall);
        // Completion moves to the next video. On the last video it wraps to the first, each time
        // needing a new prepared event.
        shadowOf(activity.mediaPlayer).invokeCompletionListener();
        prepared(activity);
        assertEquals("tall", text(activity, R.id.top_title));
        shadowOf(activity.mediaPlayer).invokeCompletionListener();
        prepared(activity);
        assertEquals("wide", text(activity, R.id.top_title));
    }

    /** The equalizer attached to the playing video, if the effects are on. */
    private static Equalizer liveEqualizer(VideoPlayerActivity activity) {
        // Reads the activity's private "equalizer" field. It is null while the effects are off and
        // set once they are switched on.
        return ReflectionHelpers.getField(activity, "equalizer");
    }

    /** Opens the sound-effects panel and switches the effects on. */
    private VideoPlayerActivity effectsOn(File video) {
        VideoPlayerActivity activity = open(0, video);
        click(activity, R.id.ib_equilizer);
        // soundEffectEnabled is static and may still be true from an earlier activity. Clicking
        // unconditionally would then switch the effects off, so the click happens only when they
        // are off.
        if (!VideoPlayerActivity.soundEffectEnabled) click(activity, R.id.effect_button);
        return activity;
    }

    @Test
    public void theEqualizerButtonOpensThePanelAndTheEffectButtonSwitchesTheEffects() {
        VideoPlayerActivity activity = open(0, wide);
        click(activity, R.id.ib_equilizer);
        // The first open of the panel shows the headphone hint as an alert.
        assertEquals("Please use headphone for better performance", shadowOf(alert()).getMessage().toString());
        assertEquals(View.VISIBLE, VideoPlayerActivity.soundEffectLayout.getVisibility());
        // With effects off, the band bars are disabled and no equalizer exists. The effect button
        // toggles both together.
        assertFalse(activity.bar1.isEnabled());
        assertNull(liveEqualizer(activity));

        click(activity, R.id.effect_button);
        assertTrue(VideoPlayerActivity.soundEffectEnabled);
        assertTrue(activity.bar1.isEnabled());
        assertTrue(liveEqualizer(activity) != null);
        click(activity, R.id.effect_button);
        assertFalse(VideoPlayerActivity.soundEffectEnabled);
        assertFalse(activity.bar1.isEnabled());
        assertNull(liveEqualizer(activity));

        // Back closes the panel before it would leave the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, VideoPlayerActivity.soundEffectLayout.getVisibility());
        AlertDialog hint = alert();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        click(activity, R.id.ib_equilizer);
        assertEquals(hint, alert());
        assertEquals(View.VISIBLE, VideoPlayerActivity.soundEffectLayout.getVisibility());

        // Every control shows on a 731x411 dp screen, in the landscape and in the portrait panel.
        RuntimeEnvironment.setQualifiers("w731dp-h411dp-land-xhdpi");
        assertPanelShown(effectsOn(wide));
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-port-xhdpi");
        assertPanelShown(effectsOn(tall));
    }

    private static void assertPanelShown(VideoPlayerActivity activity) {
        // The band and volume bars draw a track and a thumb.
        assertTrue(activity.bar1.getProgressDrawable() != null && activity.bar1.getThumb() != null);
        assertTrue(activity.volumeBar.getProgressDrawable() != null && activity.volumeBar.getThumb() != null);
        for (int id : new int[]{R.id.effect_button, R.id.preset, R.id.presetreverb, R.id.btnHide, R.id.bar1, R.id.barVulume,
                R.id.arc_bass_view, R.id.bass_value_tv, R.id.arc_3d_view, R.id.the_3d_value_tv, R.id.panseekBar}) {
            View view = VideoPlayerActivity.effectsPanel.findViewById(id);
            android.graphics.Rect shown = new android.graphics.Rect();
            // The visible rect must be non-empty and exactly the view's size, so no control is
            // hidden or cut off by the panel's layout.
            assertTrue(view.getGlobalVisibleRect(shown));
            assertEquals(view.getWidth() + "x" + view.getHeight(), shown.width() + "x" + shown.height());
        }
    }

    @Test
    public void barsDialsReverbAndVolumeSetTheEffectsAndComeBackNextTime() {
        VideoPlayerActivity activity = effectsOn(wide);
        // Band bars run from 0 to 3000 and map to levels from -1500 to 1500, so progress 2000
        // gives 500. Moving a bar by hand switches the preset label to "User".
        activity.bar1.setProgress(2000);
        assertEquals(500, liveEqualizer(activity).getBandLevel((short) 0));
        assertEquals("User", text(activity, R.id.preset));

        ArcProgressBar bass = activity.findViewById(R.id.arc_bass_view);
        // A quarter turn around the dial's middle, from its bottom to its left.
        bass.setValue(0);
        float middle = bass.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        bass.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, middle + 40, 0));
        bass.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, middle - 40, middle, 0));
        bass.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, middle - 40, middle, 0));
        bass.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        // That quarter turn reads as 25%. setValue works on a scale where 350 shows "35%" and 800
        // shows "80%".
        assertEquals("25%", text(activity, R.id.bass_value_tv));
        bass.setValue(350);
        bass.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertEquals("35%", text(activity, R.id.bass_value_tv));
        ArcProgressBar threeD = activity.findViewById(R.id.arc_3d_view);
        threeD.setValue(800);
        threeD.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertEquals("80%", text(activity, R.id.the_3d_value_tv));

        // The reverb list has seven entries. Entry 3 is "Large Room", and choosing it enables the
        // PresetReverb.
        click(activity, R.id.presetreverb);
        assertEquals(7, shadowOf(alert()).getItems().length);
        shadowOf(alert()).clickOnItem(3);
        assertEquals("Large Room", text(activity, R.id.presetreverb));
        assertTrue(ReflectionHelpers.<PresetReverb>getField(activity, "presetReverb").getEnabled());

        ((SeekBar) activity.findViewById(R.id.panseekBar)).setProgress(80);
        // A pan bar at 80 leaves the right channel at full volume and lowers the left to 0.4.
        assertEquals(0.4f, shadowOf(activity.mediaPlayer).getLeftVolume(), 0.01);
        assertEquals(1f, shadowOf(activity.mediaPlayer).getRightVolume(), 0.01);

        // The volume bar sets the music stream directly. At 0 it also sets the controller's muted
        // flag, and any higher value clears it.
        activity.volumeBar.setProgress(0);
        assertEquals(0, streamVolume());
        assertTrue(activity.playerController.muted);
        activity.volumeBar.setProgress(5);
        assertEquals(5, streamVolume());
        assertFalse(activity.playerController.muted);

        activity.onBackPressed();
        controller.pause().stop().destroy();
        // A new activity on another video restores every effect setting from the last one: bar,
        // dials, reverb and pan.
        activity = open(0, tall);
        click(activity, R.id.ib_equilizer);
        assertTrue(activity.bar1.isEnabled());
        assertEquals(2000, activity.bar1.getProgress());
        assertEquals("35%", text(activity, R.id.bass_value_tv));
        assertEquals("80%", text(activity, R.id.the_3d_value_tv));
        assertEquals("Large Room", text(activity, R.id.presetreverb));
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.panseekBar)).getProgress());

        // After the app starts again, the effects come back on and one tap switches them off.
        controller.pause().stop().destroy();
        // Clearing these statics stands for a fresh process. The effects then still come back on,
        // so their on state is read from stored settings rather than only the static flag.
        VideoPlayerActivity.soundEffectEnabled = false;
        VideoPlayerActivity.effectsPanel = null;
        activity = open(0, wide);
        click(activity, R.id.ib_equilizer);
        assertTrue(activity.bar1.isEnabled());
        click(activity, R.id.effect_button);
        assertFalse(activity.bar1.isEnabled());
    }

    @Test
    public void bandLevelsAreClampedToTheRangeAndFollowTheBars() {
        VideoPlayerActivity activity = effectsOn(wide);
        // The bar maximum of 3000 matches a band range of -1500 to 1500.
        assertEquals(3000, activity.bar1.getMax());
        // setBandLevel clamps out-of-range values to the range ends, so 5000 gives 1500 and -5000
        // gives -1500.
        activity.setBandLevel(0, 5000);
        assertEquals(1500, liveEqualizer(activity).getBandLevel((short) 0));
        activity.setBandLevel(0, -5000);
        assertEquals(-1500, liveEqualizer(activity).getBandLevel((short) 0));
        // Progress 1200 on the second bar gives 1200 - 1500 = -300 for band 1.
        activity.bar2.setProgress(1200);
        assertEquals(-300, liveEqualizer(activity).getBandLevel((short) 1));
        // A bar at 0 is ignored: the band keeps its level.
        activity.bar2.setProgress(0);
        assertEquals(-300, liveEqualizer(activity).getBandLevel((short) 1));
    }

    private static void choosePreset(VideoPlayerActivity activity, String name) {
        click(activity, R.id.preset);
        // Clicks every row whose text equals name. If no row matches, nothing is chosen and the
        // label keeps its old value.
        for (int i = 0; i < activity.presetList.getAdapter().getCount(); i++) {
            TextView row = (TextView) activity.presetList.getAdapter().getView(i, null, activity.presetList);
            if (row.getText().toString().equals(name)) activity.presetList.performItemClick(row, i, 0);
        }
        Device.idle();
    }

    @Test
    public void choosingAPresetMovesTheBarsAndNormalResetsTheDials() {
        VideoPlayerActivity activity = effectsOn(wide);
        click(activity, R.id.preset);
        // The preset list holds 17 entries. Back closes it without choosing one.
        assertEquals(17, activity.presetList.getAdapter().getCount());
        activity.onBackPressed();
        choosePreset(activity, "Rock");
        assertEquals("Rock", text(activity, R.id.preset));
        // Rock puts bar 3 at 1400, which is band 2 at 1400 - 1500 = -100.
        assertEquals(2000, activity.bar1.getProgress());
        assertEquals(1400, activity.bar3.getProgress());
        assertEquals(-100, liveEqualizer(activity).getBandLevel((short) 2));
        for (int i = 0; i < activity.presetList.getAdapter().getCount(); i++) {
            TextView row = (TextView) activity.presetList.getAdapter().getView(i, null, activity.presetList);
            // Only the chosen preset's row carries the highlight colour. Every other row must not.
            boolean highlighted = ((ColorDrawable) row.getBackground()).getColor() == Color.rgb(0, 153, 255);
            assertEquals(row.getText().toString(), row.getText().toString().equals("Rock"), highlighted);
        }

        // Reverb is set to "Large Room" first so that choosing Normal has something to reset.
        // Normal clears the bass and 3D dials, their labels, the reverb label and the underlying
        // bass, virtualizer and reverb values.
        click(activity, R.id.presetreverb);
        shadowOf(alert()).clickOnItem(3);
        choosePreset(activity, "Normal");
        assertEquals(0, ((ArcProgressBar) activity.findViewById(R.id.arc_bass_view)).getValue());
        assertEquals(0, ((ArcProgressBar) activity.findViewById(R.id.arc_3d_view)).getValue());
        assertEquals("NONE", text(activity, R.id.presetreverb));
        assertEquals("0%", text(activity, R.id.bass_value_tv));
        assertEquals("0%", text(activity, R.id.the_3d_value_tv));
        assertEquals(0, (short) ReflectionHelpers.getField(activity, "bassStrength"));
        assertEquals(0, ReflectionHelpers.<Virtualizer>getField(activity, "virtualizer").getRoundedStrength());
        assertEquals(0, ReflectionHelpers.<PresetReverb>getField(activity, "presetReverb").getPreset());
    }

    private static void savePreset(VideoPlayerActivity activity, String name) {
        click(activity, R.id.preset);
        // The save button sits in the preset list's parent and must be visible when the current
        // setting is hand-made.
        View save = ((View) activity.presetList.getParent()).findViewById(R.id.save_user);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        find(alert(), EditText.class).setText(name);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    @Test
    public void aHandMadeSettingCanBeSavedAsAPreset() {
        VideoPlayerActivity activity = effectsOn(wide);
        // Progress 2500 on the second bar is band level 1000, the value the saved preset must
        // hold.
        activity.bar2.setProgress(2500);
        assertEquals("User", text(activity, R.id.preset));
        // An empty name is refused with a toast, and no preset is saved.
        savePreset(activity, "");
        assertEquals("Enter a preset name", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        savePreset(activity, "Mine");
        assertEquals("Mine", text(activity, R.id.preset));
        // A valid new name shows no toast and becomes the current preset label.
        assertEquals(toasts, ShadowToast.shownToastCount());
        EqualizerPreset mine = null;
        for (EqualizerPreset preset : activity.presetStore.getAllPresets()) if (preset.getName().equals("Mine")) mine = preset;
        assertEquals(1000, mine.getBand2());

        activity.bar3.setProgress(2500);
        // Saving under an existing name asks for confirmation with a "Replace" button. Confirming
        // overwrites Rock's band 3 with 1000 from bar 3 at 2500.
        savePreset(activity, "Rock");
        assertEquals("Replace", alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("Rock", text(activity, R.id.preset));
        for (EqualizerPreset preset : activity.presetStore.getAllPresets()) {
            if (preset.getName().equals("Rock")) assertEquals(1000, preset.getBand3());
        }
    }

    private static void editPreset(VideoPlayerActivity activity, String name, String newName, int button) {
        click(activity, R.id.preset);
        for (int i = 0; i < activity.presetList.getAdapter().getCount(); i++) {
            TextView row = (TextView) activity.presetList.getAdapter().getView(i, null, activity.presetList);
            if (row.getText().toString().equals(name)) {
                // The long-press listener is called directly with the matching row, which opens
                // the edit dialog for that preset.
                activity.presetList.getOnItemLongClickListener().onItemLongClick(activity.presetList, row, i, 0);
                break;
            }
        }
        // A null newName leaves the name field alone, for the delete path where only the button
        // matters.
        if (newName != null) find(alert(), EditText.class).setText(newName);
        alert().getButton(button).performClick();
        Device.idle();
    }

    private static java.util.List<String> presetNames(VideoPlayerActivity activity) {
        java.util.List<String> names = new ArrayList<>();
        for (EqualizerPreset preset : activity.presetStore.getAllPresets()) names.add(preset.getName());
        return names;
    }

    @Test
    public void aLongPressRenamesOrDeletesAPreset() {
        VideoPlayerActivity activity = effectsOn(wide);
        choosePreset(activity, "Jazz");
        // Renaming to a name that already exists is refused with a toast. Jazz stays in the store
        // and stays the current label.
        editPreset(activity, "Jazz", "Pop", DialogInterface.BUTTON_POSITIVE);
        assertEquals("A preset with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(presetNames(activity).contains("Jazz"));
        assertEquals("Jazz", text(activity, R.id.preset));
        editPreset(activity, "Jazz", "Smooth", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Smooth", text(activity, R.id.preset));
        assertTrue(presetNames(activity).contains("Smooth"));
        assertFalse(presetNames(activity).contains("Jazz"));
        // The neutral button deletes the preset, leaving 16 of the 17.
        editPreset(activity, "Smooth", null, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(presetNames(activity).contains("Smooth"));
        assertEquals(16, presetNames(activity).size());
    }

    @Test
    public void aRingingCallAnUnpluggedHeadsetOrTheScreenGoingOffPausesPlayback() {
        VideoPlayerActivity activity = open(0, wide);
        // A ringing call reported by the TelephonyManager shadow pauses playback.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Device.idle();
        assertFalse(activity.mediaPlayer.isPlaying());

        // Playback is restarted before each case so every pause is caused by that case alone.
        activity.start();
        // A headset-plug broadcast with state 0, meaning unplugged, pauses playback.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Device.idle();
        assertFalse(activity.mediaPlayer.isPlaying());

        activity.start();
        // The screen is reported as non-interactive before onPause runs, so the pause happens as
        // the screen goes off.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        controller.pause();
        assertFalse(activity.mediaPlayer.isPlaying());
    }
}
