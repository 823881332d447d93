/*
 * Plays local videos with a MediaPlayer drawn on a SurfaceView, with a MediaControllerView overlay
 * for the controls, and adds an audio-effects panel (equalizer, bass boost, virtualizer, reverb,
 * pan and volume) tied to the player's audio session. onCreate reads either a playlist bundle or a
 * single data URI and registers the surface callback. surfaceCreated then calls preparePlayer, and
 * onPrepared sets the orientation, starts playback, may offer to resume, and restores the effects.
 * onCompletion, playNext and playPrevious move through the playlist, saving each video's last
 * position in Prefs under a key built from the item's last-modified value. Effect values live in
 * fields, are written back through saveSettings, and the panel views and two flags are static, so
 * they are shared by every instance in the process.
 */
package com.example.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.videoplayer.VideoPlayer.FileUriUtils;
import com.example.videoplayer.VideoPlayer.GestureHandler;
import com.example.videoplayer.VideoPlayer.MediaControllerView;
import com.example.videoplayer.VideoPlayer.Prefs;
import com.example.videoplayer.VideoPlayer.Selection;
import com.example.videoplayer.VideoPlayer.VideoPlayerSurfaceView;
import com.example.videoplayer.com.example.equilizer.ArcProgressBar;
import com.example.videoplayer.com.example.equilizer.EqualizerPreset;
import com.example.videoplayer.com.example.equilizer.EqualizerPresetDao;
import com.example.videoplayer.com.example.equilizer.MySeekBar;
import com.example.videoplayer.com.example.equilizer.PresetAdapter;
import com.example.videoplayer.d.VideoFolder;
import com.techappdeveloper.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the MediaPlayer listener, the SurfaceHolder callback and the controller's PlayerCallback
 * all at once, so the controller asks this activity for position, duration, play state and seeks,
 * and never touches the MediaPlayer itself.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaControllerView.PlayerCallback {
    /**
     * True while the effects panel is on screen. onBackPressed checks it first, so back closes the
     * panel before it ever leaves the player.
     */
    public static boolean soundEffectVisible = false;
    /**
     * Static, so it keeps its value for new instances of this activity in the same process.
     * onPrepared uses it to choose between building the panel for the first time and just
     * reloading the effects onto a new audio session.
     */
    public static boolean soundEffectEnabled = false;
    /**
     * Holds the inflated effects panel. Because it is static, hideSoundEffects can reach it
     * without an instance, and it stays null until showSoundEffects has run at least once.
     */
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout effectsPanel = null;
    /**
     * Container that showSoundEffects empties and refills with effectsPanel on each call.
     * findViews assigns it from the layout during onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout soundEffectLayout = null;
    /**
     * Name of the preset shown on the panel label. It is set to the user string whenever the bands
     * no longer match a listed preset.
     */
    public static String currentPresetName = "";
    /**
     * Cleared and rebuilt each time showAudioTrackDialog runs. Each entry keeps the track's
     * absolute index in the player's track list, so a pick can be passed straight to selectTrack.
     */
    ArrayList<Selection> audioTracks = new ArrayList<>();
    /**
     * Path or URI string handed to Uri.parse in preparePlayer. For playlist items it is a file
     * path; for a data intent it is the whole URI string.
     */
    public String videoPath;
    /**
     * Stream volume in AudioManager steps, not a percentage. It is compared against maxVolume and
     * can hold a value above it, because applyVolume stores the value it receives before capping
     * it.
     */
    public int currentVolume = 15;
    /**
     * Starts as an empty list and is replaced only when the intent carries a bundle. When it stays
     * empty, onPrepared skips the resume check and playNext finishes the activity.
     */
    public List<VideoFolder.VideoItem> videoList = new ArrayList<>();
    MediaControllerView playerController;
    VideoPlayerSurfaceView videoSurface;
    MySeekBar bar1, bar2, bar3, bar4, bar5, volumeBar;
    ListView presetList;
    /**
     * Stays 0 until showSoundEffects reads STREAM_MUSIC's maximum from the controller's
     * AudioManager.
     */
    int maxVolume;
    /**
     * Kept as a field so the audio-track item listener can dismiss the dialog that holds it.
     */
    AlertDialog dialog;
    EqualizerPresetDao presetStore;
    MediaPlayer mediaPlayer;
    /**
     * Pauses playback when the phone starts ringing and updates the controller's icon and
     * visibility. onCreate registers it for call-state changes and onDestroy unregisters it.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String phNumber) {
            try {
                // Only the ringing state acts here. Any exception from the controller is printed,
                // and the parent callback still runs.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playerController.updatePlayPauseIcon();
                        playerController.toggleControls();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onCallStateChanged(state, phNumber);
        }
    };
    TextView presetReverbView;
    /**
     * Content URI built by FileUriUtils for playlist items, or the intent's data URI. It is used
     * only for sharing; playback uses videoPath.
     */
    private Uri videoUri;
    private String videoName;
    private int videoWidth;
    private int videoHeight;
    private View videoContainer;
    private View loadingView;
    /**
     * Set by onCompletion and cleared by start and onPrepared. The controller reads it through
     * isCompleted.
     */
    private boolean completed;
    /**
     * Audio session that every effect is attached to. Equalizer, BassBoost, Virtualizer and
     * PresetReverb are all created with it, so it must come from the current player before effects
     * are built.
     */
    private int audioSessionId = 0;
    private int bufferPercentage = 0;
    private Equalizer equalizer;
    private PresetReverb presetReverb;
    private BassBoost bassBoost;
    /**
     * Five band levels in the equalizer's own units (millibels for the Android Equalizer). It is
     * allocated in readVideoIntent, so that call must come before anything that reads or writes a
     * band.
     */
    private int[] bandLevels;
    private short bassStrength;
    private short virtualizerStrength;
    /**
     * Upper end of the equalizer band range. It stays 0 until loadEqualizerSettings reads the
     * range, and showSoundEffects uses that 0 as the sign that the settings are not loaded yet.
     */
    private short maxBandLevel;
    /**
     * Lowest band level. The band seek bars use it as their zero: progress = level − offset, and
     * level = progress + offset.
     */
    private short bandLevelOffset;
    private TextView presetNameText;
    private ArcProgressBar arcBassBar, arc3dBar;
    private TextView bassValueText, the3dValueText;
    private SeekBar panSeekBar;
    private TextView saveUserView;
    /**
     * True when the current band levels do not belong to a stored preset. showPresetPopup then
     * shows the "save user" row.
     */
    private boolean userPreset;
    /**
     * Pan from 0 to 100, where 50 is centred. It is persisted under volPanKey.
     */
    private int panValue = 50;
    /**
     * Index into the reverb names array and passed to PresetReverb.setPreset. The panel's switch
     * statements only show names for 0 to 6.
     */
    private short reverbPreset;
    private PopupWindow presetPopup;
    private List<EqualizerPreset> presets;
    private Virtualizer virtualizer;
    private String aspectName = "Fit Screen";
    /**
     * Raised only while a list preset is being applied. Setting the bars fires their listeners,
     * and this flag stops those listeners from renaming the label to the user preset.
     */
    private boolean presetFromList = false;
    /**
     * Keeps loadEqualizerSettings from reading preferences and probing the equalizer more than
     * once per instance.
     */
    private boolean equalizerInitialized = false;
    private ImageView effectButton = null;
    private ImageView extraIcon = null;
    /**
     * Tracks the requested orientation. showSoundEffects uses it to pick the panel layout and its
     * margins.
     */
    boolean landscape = false;
    int volumeLevel = 50;
    boolean equalizerOn = false;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause. The calls must stay
     * paired, because unregistering a receiver that is not registered throws.
     */
    private MusicIntentReceiver headsetReceiver;
    /**
     * Position in videoList of the video now playing. playNext sets it to −1 for a moment to wrap
     * around to the start.
     */
    private int videoIndex;
    Prefs settings;
    Bundle videoInfoBundle;

    /**
     * Static so it can be called without an activity reference. It does nothing until a panel has
     * been inflated.
     */
    public static void hideSoundEffects() {
        if (effectsPanel != null) {
            effectsPanel.setVisibility(View.GONE);
            soundEffectVisible = false;
        }
    }

    /**
     * Must run after readVideoIntent, because surfaceCreated calls preparePlayer, which needs
     * videoPath. Taps on the container show or hide the controls when the controller is unlocked.
     */
    private void bindSurfaceCallback() {
        videoSurface.getHolder().addCallback(this);
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!playerController.isLocked()) {
                    playerController.toggleControls();
                } else {
                    // When the screen is locked, a tap only flashes the lock icon for five
                    // seconds. Each tap posts its own delayed hide.
                    playerController.lockedScreenIcon.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playerController.lockedScreenIcon.setVisibility(View.INVISIBLE);
                        }
                    }, 5000L);
                }
            }
        });
    }

    /**
     * Only looks up views; nothing is built here. It must run after setContentView and before
     * readVideoIntent, which passes videoSurface to the controller.
     */
    private void findViews() {
        soundEffectLayout = (LinearLayout) findViewById(R.id.sound_effect_layout);
        videoSurface = (VideoPlayerSurfaceView) findViewById(R.id.videoSurface);
        videoContainer = findViewById(R.id.video_container);
        loadingView = findViewById(R.id.loading);
    }

    /**
     * A "video_info" bundle gives a playlist and an index, and the chosen item's path and title
     * are saved as the last played. Without it, the intent's data URI is played alone, and the
     * controller is built here with the file's display name as title.
     */
    private void readVideoIntent() {
        // Allocated here rather than at the field, so every later band access depends on this
        // method having run in onCreate.
        bandLevels = new int[5];
        videoInfoBundle = getIntent().getBundleExtra("video_info");
        if (videoInfoBundle != null) {
            videoList = (List<VideoFolder.VideoItem>) videoInfoBundle.getSerializable("video_list");
            videoIndex = videoInfoBundle.getInt("video_index");
            videoPath = videoList.get(videoIndex).getPath();
            videoName = videoList.get(videoIndex).title;
            // An empty path stops here, before the last-played preferences and videoUri are set.
            // preparePlayer then runs with that empty path.
            if (videoPath == null || videoPath.equals("")) return;
            settings.putString(Prefs.lastPlayedTrackKey, videoPath);
            settings.putString(Prefs.lastPlayedVideoNameKey, videoList.get(videoIndex).title);
            videoUri = FileUriUtils.getUriForFile(this, new File(videoPath));
        } else {

            // Single-video path. The controller is built now because, with no playlist, videoName
            // is never set for preparePlayer to use as the title.
            videoUri = getIntent().getData();
            assert videoUri != null;
            videoPath = videoUri.toString();
            if (playerController == null)
                playerController = new MediaControllerView.ViewBuilder(this, this)
                        .setVideoTitle(getFileName(videoUri))
                        .setSurfaceView(videoSurface)
                        .setVolumeEnabled(true)
                        .setSeekEnabled(true)
                        .attachTo((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        }
    }

    /**
     * Always starts from a new MediaPlayer, after releasing any old one, so the listeners and
     * audio session belong to the video being loaded. prepare() is synchronous, so a source that
     * cannot be read fails inside the try, shows a toast and closes the activity.
     */
    private void preparePlayer() {
        // Releasing first means playVideoAt can be called while another video is playing without
        // leaving two players alive.
        releasePlayer();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        if (playerController == null) {
            playerController = new MediaControllerView.ViewBuilder(this, this)
                    .setVideoTitle(videoName)
                    .setSurfaceView(videoSurface)
                    .setVolumeEnabled(true)
                    .setSeekEnabled(true)
                    .attachTo((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        } else playerController.resetPlayback();
        loadingView.setVisibility(View.VISIBLE);
        try {
            mediaPlayer.setDataSource(this, Uri.parse(videoPath));
            // Blocks until the player is ready. The prepared listener is attached after this call,
            // not before it.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.setDisplay(videoSurface.getHolder());
            Toast.makeText(this, "Can't play this video", Toast.LENGTH_SHORT).show();
            finish();
        }
        try {
            // Attaching the display and reading the session id come after prepare. Effects built
            // later use this audioSessionId.
            mediaPlayer.setDisplay(videoSurface.getHolder());
            audioSessionId = mediaPlayer.getAudioSessionId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the item at videoIndex: marks it as played, updates path, title and share URI, then
     * calls preparePlayer, which swaps out the old player.
     */
    private void playVideoAt() {
        // Per-video preference keys are the isPlay or lp prefix followed by the item's
        // last-modified value as a decimal string, so per-video state follows that value and not
        // the path.
        String key = "" + videoList.get(videoIndex).getLastModified();
        settings.putBoolean(Prefs.isPlayKey + key, true);
        videoPath = videoList.get(videoIndex).getPath();
        videoName = videoList.get(videoIndex).getTitle();
        videoUri = FileUriUtils.getUriForFile(this, new File(videoPath));
        playerController.setVideoTitle(videoName);
        preparePlayer();
    }

    /**
     * Resets before releasing and then nulls the field, so later null checks treat the activity as
     * having no player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * On the first call it reads the saved effect values, using the device equalizer's current
     * band levels as defaults. On every call it tears down the effects and rebuilds them on the
     * current player's session, which matters after a new player is created for the next video.
     */
    private void loadEqualizerSettings() {
        audioSessionId = mediaPlayer.getAudioSessionId();
        if (!equalizerInitialized) {
            try {
                equalizer = new Equalizer(0, audioSessionId);
                // A temporary Equalizer at priority 0 is opened only to read the band range and
                // default levels. It is released at the end of this block, so applyEffects opens
                // its own.
                bandLevelOffset = equalizer.getBandLevelRange()[0];
                maxBandLevel = equalizer.getBandLevelRange()[1];
                for (int i = 0; i < 5; i++)
                    bandLevels[i] = settings.getInt(Prefs.eqValueKey + i, equalizer.getBandLevel((short) i));
                equalizerOn = settings.getBoolean(Prefs.effectOnKey, false);
                // Bass and virtualizer strengths default to 500. That shows as 50% on the panel,
                // because the panel text divides strength by 10.
                bassStrength = (short) settings.getInt(Prefs.bassLevelKey, 500);
                virtualizerStrength = (short) settings.getInt(Prefs.virtualizerLevelKey, 500);
                reverbPreset = (short) settings.getInt(Prefs.reverbValueKey, 0);
                panValue = settings.getInt(Prefs.volPanKey, 50);
                currentVolume = settings.getInt(Prefs.volLevelKey, 15);
                // If any step above throws, equalizerInitialized stays false, so the next call
                // tries again.
                equalizer.release();
                equalizer = null;
                equalizerInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Releasing first drops effects bound to an old session. Then, only when effects are
        // switched on, applyEffects(true) creates them again with the current audioSessionId.
        applyEffects(false);
        if (equalizerOn) applyEffects(true);
    }

    /**
     * For a content URI it asks the resolver for the display name. Otherwise, or if the query
     * gives nothing, it takes the path after its last slash: "/storage/movies/clip.mp4" becomes
     * "clip.mp4", and a path with no slash is returned whole.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (Objects.equals(uri.getScheme(), "content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // Also reached when a content query returns no row or a null name, so the name falls back
        // to the URI's path.
        if (result == null) {
            result = uri.getPath();
            assert result != null;
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Replay requests close the player screen instead of restarting, and the player is released
     * before finish.
     */
    public void onReplayRequested() {
        releasePlayer();
        finish();
    }

    /**
     * Always returns 0. The real playback position comes from getCurrentPosition.
     */
    public int getCurrentPositionValue() {
        return 0;
    }

    @Override
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Clamps the level into the equalizer's range before storing it, so bandLevels never holds a
     * value outside that range. With a range of −1500..1500, a request of 1800 stores 1500 and
     * −2000 stores −1500. The equalizer is only updated while it exists, that is, while effects
     * are on.
     */
    public void setBandLevel(int band, int level) {
        synchronized (this) {
            if (bandLevelOffset > level) bandLevels[band] = bandLevelOffset;
            else if (maxBandLevel < level) bandLevels[band] = maxBandLevel;
            else bandLevels[band] = level;
            if (equalizer != null) equalizer.setBandLevel((short) band, (short) bandLevels[band]);
        }
    }

    /**
     * Offers to continue from a saved position. Resume seeks through the controller; start over or
     * cancel leaves playback where it is and lets the controller refresh. The checkbox sets
     * alwaysStartTrackKey, and onPrepared skips this dialog while that flag is true.
     */
    public void showResumeDialog(final long position) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(getString(R.string.use_by_default));
        checkBox.setTextColor(Color.WHITE);
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };
        int[] checkBoxColors = new int[]{
                Color.parseColor("#cccccc"), Color.parseColor("#cccccc")};
        android.support.v4.widget.CompoundButtonCompat.setButtonTintList(checkBox, (new ColorStateList(states, checkBoxColors)));
        // Writes the preference as soon as the box changes, whichever button then closes the
        // dialog.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)
                    settings.putBoolean(Prefs.alwaysStartTrackKey, true);
                else
                    settings.putBoolean(Prefs.alwaysStartTrackKey, false);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        params.gravity = Gravity.START;
        checkBox.setLayoutParams(params);
        layout.setPadding(55, 10, 10, 10);
        layout.addView(checkBox);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setView(layout);
        builder.setTitle(videoList.get(videoIndex).getTitle());
        builder.setMessage(getString(R.string.resume_message));
        // position is in milliseconds, as read from MediaPlayer.getCurrentPosition when the video
        // was left.
        builder.setPositiveButton(getString(R.string.resume), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                playerController.seekTo(position);
            }
        });
        // Start over and cancel both end the same way, so backing out of the dialog plays from the
        // beginning.
        builder.setNegativeButton(getString(R.string.start_over), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                playerController.updateAfterSeek();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                playerController.updateAfterSeek();
            }
        });

        builder.show();
    }

    /**
     * Stores the chosen aspect mode so onConfigurationChanged can reapply it after rotation, then
     * resizes the surface against the full screen size.
     */
    @Override
    public void onAspectChanged(String aspectRatio) {
        aspectName = aspectRatio;
        videoSurface.applyVideoSize(GestureHandler.getScreenWidth(this), GestureHandler.getScreenHeight(this), videoWidth, videoHeight, aspectName);
    }

    /**
     * Creates the reverb lazily at priority 1 on the current session and enables it. The preset
     * number is stored before any call that can fail, so saveSettings keeps the choice even if the
     * effect could not be built.
     */
    public void setReverbPreset(short preset) {
        synchronized (this) {
            try {
                reverbPreset = preset;
                if (presetReverb == null) {
                    presetReverb = new PresetReverb(1, audioSessionId);
                    presetReverb.setEnabled(true);
                }
                presetReverb.setPreset(preset);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true builds any missing effect on audioSessionId and pushes every stored value into it:
     * bands, bass, virtualizer, volume and reverb. false disables and releases all four effects
     * and restores full, balanced player volume. Only the equalizer failure raises a toast; a
     * virtualizer failure is printed and leaves it null, and the strength setter then skips it.
     */
    public void applyEffects(boolean equalizerOn) {
        if (equalizerOn) {
            try {
                if (equalizer == null) {
                    equalizer = new Equalizer(0, audioSessionId);
                    equalizer.setEnabled(true);
                }
            } catch (Exception e) {
                // Band levels are still pushed afterwards; setBandLevel skips the device call
                // while equalizer is null but still clamps and stores the values.
                Toast.makeText(getApplicationContext(), "load equalizer error", Toast.LENGTH_SHORT).show();
            }
            for (int i = 0; i < 5; i++)
                setBandLevel(i, bandLevels[i]);
            if (bassBoost == null) {
                bassBoost = new BassBoost(0, audioSessionId);
                bassBoost.setEnabled(true);
            }
            setBassStrength(bassStrength);
            if (virtualizer == null) {
                try {
                    virtualizer = new Virtualizer(0, audioSessionId);
                    virtualizer.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setVirtualizerStrength(virtualizerStrength);
            // Re-applies the stored stream volume. The per-channel pan gain is set only by the pan
            // bar listener, because applyVolume records the pan without touching the player's
            // left/right volume.
            applyVolume(panValue, currentVolume);
            setReverbPreset(reverbPreset);
        } else {
            // Each effect is disabled before release and then nulled, so the next
            // applyEffects(true) creates a new one instead of reusing a released object.
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
                equalizer = null;
            }
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoost = null;
            }
            if (virtualizer != null) {
                virtualizer.setEnabled(false);
                virtualizer.release();
                virtualizer = null;
            }
            if (presetReverb != null) {
                presetReverb.setEnabled(false);
                presetReverb.release();
                presetReverb = null;
            }
            // Resets both channels to 1.0, which removes any pan balance. A muted controller keeps
            // its volume, and a missing player or controller is only printed.
            try {
                if (!playerController.muted)
                    mediaPlayer.setVolume(1.0f, 1.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the strength even with no BassBoost, so it is applied when effects are next switched
     * on. The device is only called when it reports strength support.
     */
    public void setBassStrength(int strength) {
        synchronized (this) {
            bassStrength = (short) strength;
            if (bassBoost != null)
                if (bassBoost.getStrengthSupported()) bassBoost.setStrength(bassStrength);
        }
    }

    /**
     * Records pan and volume, caps the stream volume at maxVolume and moves the volume bar to
     * match. With maxVolume 15 and a value of 20, the stream gets 15 and the bar goes to its
     * maximum, while currentVolume keeps 20.
     */
    public void applyVolume(int pan, int value) {
        panValue = pan;
        currentVolume = value;
        if (value > maxVolume) {
            value = maxVolume;
            if (volumeBar != null)
                volumeBar.setProgress(volumeBar.getMax());
        } else {
            if (volumeBar != null)
                volumeBar.setProgress(value);
        }
        // While muted, the controller's mute is reapplied instead of setting a volume, so moving
        // the bar does not unmute on its own.
        if (playerController.muted) playerController.muteAudio();
        else
            playerController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        // A zero volume is not saved, so the last non-zero level stays in volumeSuffix. onPrepared
        // restores the stream from that key.
        if (value != 0) {
            settings.putInt(Prefs.volumeSuffix, value);
        }
    }

    /**
     * Stores the strength for the next applyEffects and applies it right away only while a
     * Virtualizer exists.
     */
    public void setVirtualizerStrength(int strength) {
        synchronized (this) {
            virtualizerStrength = (short) strength;
            if (virtualizer != null)
                virtualizer.setStrength(virtualizerStrength);
        }
    }

    /**
     * The controller polls this. With no player it reports 0, and getDuration and isPlaying below
     * do the same.
     */
    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) return mediaPlayer.getCurrentPosition();
        return 0;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) return mediaPlayer.getDuration();
        return 0;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    /**
     * The player calls this while streaming. The value is only cached for the controller's
     * getBufferPercentage.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * Clears completed so the controller no longer treats the video as finished after a restart
     * from the end.
     */
    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            completed = false;
        }
    }

    /**
     * Decides by the orientation last requested, not by the current screen size, and switches
     * between sensor portrait and sensor landscape.
     */
    @Override
    public void toggleOrientation() {
        if (isLandscape()) {
            landscape = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            landscape = true;
            // The effects container is redrawn before the switch to landscape; the landscape panel
            // layout is only used the next time showSoundEffects inflates it.
            soundEffectLayout.invalidate();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Pauses playback, then opens a chooser to send the current video's URI with a text message.
     * It does nothing when there is no URI.
     */
    public void sharePlayingVideo() {
        if (videoUri == null) return;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playerController.updatePlayPauseIcon();
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        // Read permission on the content URI goes to whichever app receives the share, so it can
        // open the stream.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String text = getString(R.string.let_me_recommand) + "\n\n";
        intent.putExtra(Intent.EXTRA_TEXT, text + getString(R.string.applink));
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

    /**
     * Closes the effects panel, saves the current video's position and last-played data, then
     * moves to the next item. From the last item it wraps around: with three videos and index 2,
     * the index becomes −1, the recursive call skips saving (−1 is out of range) and then goes to
     * index 0.
     */
    public void playNext() {
        try {
            // Wrapped in try because effectsPanel is null until the panel has been shown once. The
            // panel state still ends as closed either way.
            VideoPlayerActivity.effectsPanel.setVisibility(View.GONE);
            soundEffectLayout.setVisibility(View.GONE);
            soundEffectVisible = false;
            playerController.interrupted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoList != null) {
            if (videoList.size() == 0) {
                finish();
                return;
            }
            // Saving is skipped for an out-of-range index, which is how the wrap-around call
            // avoids writing under a bad key.
            if (videoIndex >= 0 && videoIndex < videoList.size()) {
                long lp = mediaPlayer.getCurrentPosition();
                String key = "" + videoList.get(videoIndex).getLastModified();
                settings.putLong(Prefs.lpTrackKey + key, lp);
                settings.putString(Prefs.lastPlayedTrackKey, videoList.get(videoIndex).path);
                settings.putString(Prefs.lastPlayedVideoNameKey, videoList.get(videoIndex).getTitle());
            }
        }
        assert videoList != null;
        // An empty list never gets here, because it finished the activity above.
        if (videoIndex + 1 < videoList.size()) {
            videoIndex++;
            playVideoAt();
        } else {
            videoIndex = -1;
            playNext();
        }
    }

    /**
     * Mirror of playNext: saves the current position, then steps back. From index 0 the index is
     * set to the list size and then decremented, so with three videos it wraps to index 2.
     */
    public void playPrevious() {
        try {
            VideoPlayerActivity.effectsPanel.setVisibility(View.GONE);
            soundEffectLayout.setVisibility(View.GONE);
            soundEffectVisible = false;
            playerController.interrupted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoList != null) {
            if (videoList.size() == 0) {
                finish();
                return;
            }
            if (videoIndex >= 0 && videoIndex < videoList.size()) {
                long lp = mediaPlayer.getCurrentPosition();
                String key = "" + videoList.get(videoIndex).getLastModified();
                settings.putLong(Prefs.lpTrackKey + key, lp);
                settings.putString(Prefs.lastPlayedVideoNameKey, videoList.get(videoIndex).getTitle());
                settings.putString(Prefs.lastPlayedTrackKey, videoList.get(videoIndex).path);
            }
        }
        // Setting the index to size before the shared decrement makes the first item go to the
        // last one.
        if (videoIndex - 1 < 0) {
            assert videoList != null;
            videoIndex = videoList.size();
        }
        videoIndex--;
        playVideoAt();
    }

    /**
     * Lists only the audio tracks, named "Track 1", "Track 2" and so on, each keeping its absolute
     * player index. With tracks [video, audio, text, audio] and track 3 selected, the list shows
     * two entries with the second checked. A pick calls selectTrack with that absolute index.
     */
    public void showAudioTrackDialog() {
        int currentAudioTrack;
        // getSelectedTrack needs API 21, so older devices assume track 1 is selected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            currentAudioTrack = 1;
        else
            currentAudioTrack = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        audioTracks.clear();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playerController.updateAfterSeek();
        }
        assert mediaPlayer != null;
        MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
        int currentIndex = -1;
        int trackIndex = 0;
        // currentIndex stays −1 when the selected track is not an audio track, and the dialog then
        // shows no item checked.
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                if (currentAudioTrack == i) currentIndex = trackIndex;
                trackIndex++;
                Selection selection = new Selection();
                selection.setIndex(i);
                selection.setName("Track " + trackIndex);
                audioTracks.add(selection);
            }
        }
        CharSequence tracksNames[] = new CharSequence[audioTracks.size()];
        for (int i = 0; i < audioTracks.size(); i++)
            tracksNames[i] = audioTracks.get(i).getName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(getString(R.string.select_audio_track));
        // After switching tracks the controller makes a small seek step, and the dialog is closed
        // through the dialog field.
        builder.setSingleChoiceItems(tracksNames, currentIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mediaPlayer.selectTrack(audioTracks.get(which).getIndex());
                playerController.seekByStep();
                VideoPlayerActivity.this.dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying())
                    playerController.updateAfterSeek();
            }
        });
        // Stored in the field before show, because the item listener dismisses it through that
        // field.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Writes every effect value to Prefs: on/off flag, five bands, bass, virtualizer, reverb, pan,
     * volume and label name. Many listeners call it after each change, so the stored state follows
     * the panel.
     */
    public void saveSettings() {
        settings.putBoolean(Prefs.effectOnKey, equalizerOn);
        for (int i = 0; i < 5; i++)
            settings.putInt(Prefs.eqValueKey + i, bandLevels[i]);
        settings.putInt(Prefs.bassLevelKey, bassStrength);
        settings.putInt(Prefs.virtualizerLevelKey, virtualizerStrength);
        settings.putInt(Prefs.reverbValueKey, reverbPreset);
        settings.putInt(Prefs.volPanKey, panValue);
        String effectName;
        try {
            // Prefers the real stream volume. If the controller or its AudioManager is gone, the
            // cached currentVolume is stored instead.
            settings.putInt(Prefs.volLevelKey, playerController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        } catch (Exception e) {
            settings.putInt(Prefs.volLevelKey, currentVolume);
        }
        // A blank label stores the localized user name, so the effect name is never saved empty.
        if (presetNameText != null && presetNameText.getText().toString().trim().length() > 0)
            effectName = presetNameText.getText().toString();
        else {
            effectName = getString(R.string.user);
        }
        settings.putString(Prefs.effectNameKey, effectName);
    }

    /**
     * Back first closes an open effects panel and saves. Otherwise, unless the screen is locked,
     * it saves the position, stops and releases the player, and nulls the controller before
     * finishing. With the screen locked, back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (soundEffectVisible) {
            VideoPlayerActivity.effectsPanel.setVisibility(View.GONE);
            soundEffectLayout.setVisibility(View.GONE);
            soundEffectVisible = false;
            playerController.interrupted = true;
            saveSettings();
        } else {
            if (playerController != null && !playerController.isLocked()) {
                if (videoList != null) {
                    if (videoIndex >= 0 && videoIndex < videoList.size()) {
                        long lp = mediaPlayer.getCurrentPosition();
                        String key = "" + videoList.get(videoIndex).getLastModified();
                        settings.putLong(Prefs.lpTrackKey + key, lp);
                    }
                }
                // Clearing playerController here makes surfaceDestroyed take its release branch
                // instead of pausing a kept player.
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                playerController = null;
                finish();
            }
        }
    }

    /**
     * End of a video moves on to the next one, wrapping to the first after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        playerController.resetPlayback();
        playNext();
    }

    /**
     * Reads the requested orientation, so a rotation made by the sensor alone within the same mode
     * does not change the answer.
     */
    public boolean isLandscape() {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * Reapplies the stored aspect mode to the new screen size. It is skipped until onPrepared has
     * recorded the video's dimensions.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.videoWidth <= 0 || this.videoHeight <= 0) return;
        videoSurface.applyVideoSize(GestureHandler.getScreenWidth(this), GestureHandler.getScreenHeight(this), this.videoWidth, this.videoHeight, aspectName);
    }

    /**
     * The order matters: prefs before readVideoIntent, which writes to them; views before
     * readVideoIntent, which hands videoSurface to the controller; and the surface callback last,
     * because its surfaceCreated starts the player.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The VM policy built here has no detections enabled, and it replaces whatever VM policy
        // was set before.
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        settings = Prefs.getInstance(this);
        findViews();
        presetStore = new EqualizerPresetDao(this);
        // The preset list is loaded once here for the first panel build; showPresetPopup reloads
        // it each time it opens.
        presets = presetStore.getAllPresets();
        readVideoIntent();
        bindSurfaceCallback();
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Only created here; onResume does the registering.
        headsetReceiver = new MusicIntentReceiver();

    }

    /**
     * Each step runs inside one try, so a failure in saving or unregistering skips the effect and
     * player release below it and is only printed.
     */
    @Override
    protected void onDestroy() {
        try {
            saveSettings();
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null)
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            super.onDestroy();
            // However the activity ends, the effects and the player are let go.
            applyEffects(false);
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses only when the screen has turned off, so leaving the screen on another window keeps
     * playing until onResume logic runs. The headset receiver is unregistered here to match
     * onResume.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive is used from API 20; older devices use the deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            isScreenOn = pm.isInteractive();
        else
            isScreenOn = pm.isScreenOn();
        if (!isScreenOn) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playerController.updatePlayPauseIcon();
            }
        }
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Hides the spinner, picks the orientation from the video's shape and starts playback. It then
     * offers resume, shows the track button only when there are audio tracks, restores the effects
     * and restores the saved stream volume.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        loadingView.setVisibility(View.GONE);
        videoSurface.setVisibility(View.VISIBLE);
        completed = false;
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        // Square videos count as portrait, because only width greater than height requests
        // landscape.
        if (videoWidth > videoHeight) {
            landscape = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            landscape = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        mediaPlayer.start();
        playerController.updatePlayPauseIcon();
        mediaPlayer.setOnCompletionListener(this);
        assert videoList != null;
        // The resume check only applies to playlist items, because a single data URI leaves
        // videoList empty.
        if (videoList.size() > 0) {
            String key = "" + videoList.get(videoIndex).getLastModified();
            long lp = settings.getLong(Prefs.lpTrackKey + key, 0L);
            // A saved position of 0 or −1 means there is nothing to resume. Videos shorter than
            // one second are also skipped, so the dialog appears only for a real mid-video
            // position.
            if (lp != -1L && lp != 0L) {
                if (mediaPlayer.getDuration() >= 1000 && !settings.getBoolean(Prefs.alwaysStartTrackKey, false)) {
                    playerController.updateAfterSeek();
                    showResumeDialog(lp);
                }
            }
        }
        // Only counts the audio tracks; the controller gets the number and decides whether to show
        // the language button.
        MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
        int trackIndex = 0;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {

                trackIndex++;
            }
        }
        playerController.setLanguageTrackVisible(trackIndex);
        playerController.showControls();
        // A locked controller briefly shows its lock icon so the user knows touches are ignored.
        if (playerController.locked) {
            playerController.lockedScreenIcon.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerController.lockedScreenIcon.setVisibility(View.GONE);
                }
            }, 5000L);
        }
        // First prepared video with saved effects on: the panel is built and hidden straight away,
        // which loads and applies the effects without showing it. Later videos take the branch
        // below and only rebind the effects to the new session.
        if (settings.getBoolean(Prefs.effectOnKey, false) && !soundEffectEnabled) {
            showSoundEffects();
            hideSoundEffects();
            soundEffectEnabled = true;
        } else if (soundEffectEnabled) {
            loadEqualizerSettings();
            if (VideoPlayerActivity.effectsPanel != null)
                VideoPlayerActivity.effectsPanel.setVisibility(View.GONE);
            if (VideoPlayerActivity.soundEffectLayout != null)
                VideoPlayerActivity.soundEffectLayout.setVisibility(View.GONE);
            soundEffectVisible = false;
            playerController.interrupted = true;
            saveSettings();
        }
        try {
            // The sound-enable icon is used whenever effects are not both saved as on and active
            // in this process.
            if (!settings.getBoolean(Prefs.effectOnKey, false) || !soundEffectEnabled) {
                playerController.equalizerButton.setImageResource(R.drawable.soundenable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores the stream volume from volumeSuffix, with 8 as the default when nothing is
        // saved.
        playerController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, settings.getInt(Prefs.volumeSuffix, 8), 0);
    }

    /**
     * Registers the headset receiver for the foreground period and pauses any playing video, so
     * returning to the activity never resumes playback by itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playerController.updatePlayPauseIcon();
        }
    }

    /**
     * Saves effects and hides the controls when the user leaves with Home or another app switch.
     */
    @Override
    protected void onUserLeaveHint() {
        try {
            saveSettings();
            playerController.hideControls();
            super.onUserLeaveHint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores size events until onPrepared has stored the dimensions. Then it fits the video to
     * the container in "Fit Screen" mode, whatever aspect was chosen, and recalculates the
     * surface's size limits.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (videoHeight <= 0 || videoWidth <= 0) return;
        videoSurface.applyVideoSize(
                videoContainer.getWidth(), videoContainer.getHeight(),
                mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(),
                "Fit Screen");
        videoSurface.computeMinMaxSizes(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    /**
     * Inflates a panel layout for the current orientation, fills every control from the stored
     * effect values, enabled or disabled by the saved on/off flag, and wires their listeners. It
     * then sizes the container with margins and matches the bands against stored presets. It needs
     * bandLevels and a created playerController, so it only runs after a video has started.
     */
    @SuppressLint("SetTextI18n")
    public void showSoundEffects() {
        soundEffectVisible = true;
        // Landscape and portrait use separate panel layouts, so a panel built in one orientation
        // keeps that layout until this runs again.
        if (landscape) {
            effectsPanel = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.video_effect_layout2, null);
        } else
            effectsPanel = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.video_effect_layout, null);
        // Removing old children first keeps only one panel in the container when this is called
        // again.
        soundEffectLayout.removeAllViews();
        presetReverbView = (TextView) effectsPanel.findViewById(R.id.presetreverb);
        presetNameText = (TextView) effectsPanel.findViewById(R.id.preset);
        arcBassBar = (ArcProgressBar) effectsPanel.findViewById(R.id.arc_bass_view);
        arc3dBar = (ArcProgressBar) effectsPanel.findViewById(R.id.arc_3d_view);
        bassValueText = (TextView) effectsPanel.findViewById(R.id.bass_value_tv);
        the3dValueText = (TextView) effectsPanel.findViewById(R.id.the_3d_value_tv);
        bar1 = (MySeekBar) effectsPanel.findViewById(R.id.bar1);
        bar2 = (MySeekBar) effectsPanel.findViewById(R.id.bar2);
        bar3 = (MySeekBar) effectsPanel.findViewById(R.id.bar3);
        bar4 = (MySeekBar) effectsPanel.findViewById(R.id.bar4);
        bar5 = (MySeekBar) effectsPanel.findViewById(R.id.bar5);
        effectButton = (ImageView) effectsPanel.findViewById(R.id.effect_button);
        volumeBar = (MySeekBar) effectsPanel.findViewById(R.id.barVulume);
        panSeekBar = (SeekBar) effectsPanel.findViewById(R.id.panseekBar);
        Button effectsClose = (Button) effectsPanel.findViewById(R.id.btnHide);
        soundEffectLayout.addView(effectsPanel);
        // A maxBandLevel of 0 means the band range has not been read yet, so the settings are
        // loaded before the bars use it.
        if (maxBandLevel == 0) loadEqualizerSettings();
        maxVolume = playerController.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume comes from volumeSuffix with a default of 0, the same key applyVolume writes and
        // onPrepared restores.
        currentVolume = settings.getInt(Prefs.volumeSuffix, 0);
        Log.i("KEY_VOLUME", currentVolume + " : " + maxVolume + " : " + settings.getInt(Prefs.volumeSuffix, 0));
        Log.i("vol_lev__", "" + currentVolume);

        // Out-of-range volumes are pinned: 0 or less empties the bar, and anything at or above
        // maxVolume fills it.
        if (currentVolume <= 0) volumeBar.setProgress(0);
        if (currentVolume > maxVolume) {
            currentVolume = maxVolume;
            volumeBar.setProgress(volumeBar.getMax());
        }
        if (currentVolume == maxVolume) {
            currentVolume = maxVolume;
            volumeBar.setProgress(volumeBar.getMax());
        }
        // Saved as on: the label shows the saved effect name, effects are loaded and applied, and
        // every control is enabled. The else branch fills the same controls but leaves them
        // disabled.
        if (settings.getBoolean(Prefs.effectOnKey, false)) {
            presetNameText.setText(settings.getString(Prefs.effectNameKey, getString(R.string.user)));
            loadEqualizerSettings();
            equalizerOn = true;
            effectButton.setImageResource(R.drawable.eq_on);
            panSeekBar.setEnabled(true);
            if (panSeekBar.isEnabled())
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust));
            else
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust_close));
            arcBassBar.setEnable(true);
            arc3dBar.setEnable(true);
            arcBassBar.setImageResources(R.drawable.eq_bg_circle_on_close, arcBassBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
            int middleBtnId = arc3dBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close;
            arc3dBar.setImageResources(R.drawable.eq_bg_circle_on_close, middleBtnId);
            volumeBar.setEnabled(true);
            bar1.setEnabled(true);
            bar2.setEnabled(true);
            bar3.setEnabled(true);
            bar4.setEnabled(true);
            bar5.setEnabled(true);
            presetReverbView.setEnabled(true);
            presetNameText.setEnabled(true);
            arcBassBar.setValue(bassStrength);
            arc3dBar.setValue(virtualizerStrength);
            bassValueText.setText(String.valueOf((bassStrength / 10)) + "%");
            the3dValueText.setText(String.valueOf((virtualizerStrength / 10)) + "%");
            // Bar range is the width of the band range. With −1500..1500, max is 3000 and a level
            // of 300 sits at progress 1800.
            int max = maxBandLevel - bandLevelOffset;
            bar1.setMax(max);
            bar2.setMax(max);
            bar3.setMax(max);
            bar4.setMax(max);
            bar5.setMax(max);
            // Only band 1 falls back to a fixed progress of 300 when its level is at or below the
            // range minimum; the other bands are set directly.
            if (bandLevels[0] - bandLevelOffset > 0)
                bar1.setProgress(bandLevels[0] - bandLevelOffset);
            else
                bar1.setProgress(300);
            bar2.setProgress(bandLevels[1] - bandLevelOffset);
            bar3.setProgress(bandLevels[2] - bandLevelOffset);
            bar4.setProgress(bandLevels[3] - bandLevelOffset);
            bar5.setProgress(bandLevels[4] - bandLevelOffset);
            volumeBar.setMax(maxVolume);
            panSeekBar.setMax(100);
            volumeBar.setProgress(currentVolume);
            panSeekBar.setProgress(panValue);
            // Reverb values outside 0 to 6 fall through the switch, leaving the layout's default
            // text.
            String[] reverb = getResources().getStringArray(R.array.preset_valune);
            switch (reverbPreset) {
                case 0:
                    presetReverbView.setText(reverb[0]);
                    break;
                case 1:
                    presetReverbView.setText(reverb[1]);
                    break;
                case 2:
                    presetReverbView.setText(reverb[2]);
                    break;
                case 3:
                    presetReverbView.setText(reverb[3]);
                    break;
                case 4:
                    presetReverbView.setText(reverb[4]);
                    break;
                case 5:
                    presetReverbView.setText(reverb[5]);
                    break;
                case 6:
                    presetReverbView.setText(reverb[6]);
                    break;
            }
        } else {
            // Effects off: the controller's equalizer icon returns to its enable state, and all
            // controls are filled but disabled, including the volume bar.
            equalizerOn = false;
            playerController.equalizerButton.setImageResource(R.drawable.soundenable);
            arc3dBar.setImageResources(R.drawable.eq_bg_circle_on_close, arc3dBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
            effectButton.setImageResource(R.drawable.eq_off);
            presetReverbView.setEnabled(false);
            presetNameText.setEnabled(false);
            panSeekBar.setEnabled(false);
            if (panSeekBar.isEnabled())
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust));
            else
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust_close));
            arcBassBar.setEnable(false);
            arc3dBar.setEnable(false);
            arcBassBar.setImageResources(R.drawable.eq_bg_circle_on_close, arcBassBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
            arc3dBar.setImageResources(R.drawable.eq_bg_circle_on_close, arc3dBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
            bar1.setEnabled(false);
            bar2.setEnabled(false);
            bar3.setEnabled(false);
            bar4.setEnabled(false);
            bar5.setEnabled(false);
            int middleBtnId = arc3dBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close;
            arc3dBar.setImageResources(R.drawable.eq_bg_circle_on_close, middleBtnId);
            arcBassBar.setValue(bassStrength);
            arc3dBar.setValue(virtualizerStrength);
            bassValueText.setText(String.valueOf((bassStrength / 10)) + "%");
            the3dValueText.setText(String.valueOf((virtualizerStrength / 10)) + "%");
            int max = maxBandLevel - bandLevelOffset;
            bar1.setMax(max);
            bar2.setMax(max);
            bar3.setMax(max);
            bar4.setMax(max);
            bar5.setMax(max);
            if (bandLevels[0] - bandLevelOffset > 0)
                bar1.setProgress(bandLevels[0] - bandLevelOffset);
            else
                bar1.setProgress(300);
            bar2.setProgress(bandLevels[1] - bandLevelOffset);
            bar3.setProgress(bandLevels[2] - bandLevelOffset);
            bar4.setProgress(bandLevels[3] - bandLevelOffset);
            bar5.setProgress(bandLevels[4] - bandLevelOffset);
            volumeBar.setMax(maxVolume);
            panSeekBar.setMax(100);
            volumeBar.setProgress(currentVolume);
            panSeekBar.setProgress(panValue);
            volumeBar.setEnabled(false);
            String[] reverb = getResources().getStringArray(R.array.preset_valune);
            switch (reverbPreset) {
                case 0:
                    presetReverbView.setText(reverb[0]);
                    break;
                case 1:
                    presetReverbView.setText(reverb[1]);
                    break;
                case 2:
                    presetReverbView.setText(reverb[2]);
                    break;
                case 3:
                    presetReverbView.setText(reverb[3]);
                    break;
                case 4:
                    presetReverbView.setText(reverb[4]);
                    break;
                case 5:
                    presetReverbView.setText(reverb[5]);
                    break;
                case 6:
                    presetReverbView.setText(reverb[6]);
                    break;
            }
        }
        // Re-applied after layout, so the bass arc's images follow its enabled state once the view
        // has been measured.
        arcBassBar.post(new Runnable() {
            @Override
            public void run() {
                arcBassBar.setImageResources(R.drawable.eq_bg_circle_on_close, arcBassBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
            }
        });
        // Close only hides the panel. It does not save or change effects, unlike the back path.
        effectsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.effectsPanel.setVisibility(View.GONE);
                soundEffectLayout.setVisibility(View.GONE);
                soundEffectVisible = false;
                playerController.interrupted = true;
            }
        });
        // Toggles effects for the whole process through the static flag, applies or releases them,
        // updates every control to match, and saves. Turning on also sets the controller's
        // ignoreInput flag, and turning off clears it.
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundEffectEnabled) {
                    soundEffectEnabled = false;
                    equalizerOn = false;
                    playerController.ignoreInput = false;
                    if (playerController.equalizerButton != null)
                        playerController.equalizerButton.setImageResource(R.drawable.soundenable);
                } else {
                    equalizerOn = true;
                    playerController.ignoreInput = true;
                    soundEffectEnabled = true;
                    // Turning on reloads the settings so the new effects attach to the current
                    // audio session.
                    loadEqualizerSettings();
                    if (presetFromList) {
                        presetNameText.setText(R.string.user);
                        currentPresetName = getResources().getString(R.string.user);
                        userPreset = true;
                    }
                }
                // Called after the flags change so applyEffects sees the new on/off state.
                applyEffects(equalizerOn);
                if (!soundEffectEnabled) {
                    effectButton.setImageResource(R.drawable.eq_off);
                    presetReverbView.setEnabled(false);
                    presetNameText.setEnabled(false);
                    panSeekBar.setEnabled(false);
                    if (panSeekBar.isEnabled())
                        panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust));
                    else
                        panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust_close));
                    arcBassBar.setEnable(false);
                    arc3dBar.setEnable(false);
                    arcBassBar.setImageResources(R.drawable.eq_bg_circle_on_close, arcBassBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    arc3dBar.setImageResources(R.drawable.eq_bg_circle_on_close, arc3dBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    volumeBar.setProgress(currentVolume);
                    volumeBar.setEnabled(false);
                    bar1.setEnabled(false);
                    bar2.setEnabled(false);
                    bar3.setEnabled(false);
                    bar4.setEnabled(false);
                    bar5.setEnabled(false);
                } else {
                    effectButton.setImageResource(R.drawable.eq_on);
                    panSeekBar.setEnabled(true);
                    if (panSeekBar.isEnabled())
                        panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust));
                    else
                        panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust_close));
                    arcBassBar.setEnable(true);
                    arc3dBar.setEnable(true);
                    arcBassBar.setImageResources(R.drawable.eq_bg_circle_on_close, arcBassBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    int img = arc3dBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close;
                    arc3dBar.setImageResources(R.drawable.eq_bg_circle_on_close, img);
                    volumeBar.setEnabled(true);
                    bar1.setEnabled(true);
                    bar2.setEnabled(true);
                    bar3.setEnabled(true);
                    bar4.setEnabled(true);
                    bar5.setEnabled(true);
                    presetReverbView.setEnabled(true);
                    presetNameText.setEnabled(true);
                    arcBassBar.setValue(bassStrength);
                    arc3dBar.setValue(virtualizerStrength);
                    bassValueText.setText(String.valueOf((bassStrength / 10)) + "%");
                    the3dValueText.setText(String.valueOf((virtualizerStrength / 10)) + "%");
                    int max = maxBandLevel - bandLevelOffset;
                    bar1.setMax(max);
                    bar2.setMax(max);
                    bar3.setMax(max);
                    bar4.setMax(max);
                    bar5.setMax(max);
                    bar1.setProgress(bandLevels[0] - bandLevelOffset);
                    bar2.setProgress(bandLevels[1] - bandLevelOffset);
                    bar3.setProgress(bandLevels[2] - bandLevelOffset);
                    bar4.setProgress(bandLevels[3] - bandLevelOffset);
                    bar5.setProgress(bandLevels[4] - bandLevelOffset);
                    volumeBar.setMax(maxVolume);
                    panSeekBar.setMax(100);
                    volumeBar.setProgress(currentVolume);
                    panSeekBar.setProgress(panValue);
                    String[] reverb = getResources().getStringArray(R.array.preset_valune);
                    switch (reverbPreset) {
                        case 0:
                            presetReverbView.setText(reverb[0]);
                            break;
                        case 1:
                            presetReverbView.setText(reverb[1]);
                            break;
                        case 2:
                            presetReverbView.setText(reverb[2]);
                            break;
                        case 3:
                            presetReverbView.setText(reverb[3]);
                            break;
                        case 4:
                            presetReverbView.setText(reverb[4]);
                            break;
                        case 5:
                            presetReverbView.setText(reverb[5]);
                            break;
                        case 6:
                            presetReverbView.setText(reverb[6]);
                            break;
                    }
                }
                // Saved after every toggle, so effectOnKey always matches the button.
                saveSettings();
            }
        });
        /*
         * bar listeners
         * */
        panSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // A pan of 0 is not saved. While the effects are on, the bar sets the left/right
                // balance: 50 is centred, 0 is left only and 100 right only.
                if (i == 0) return;
                // At 75, left gain is 25/50 = 0.5 and right gain is min(1, 1.5) = 1, which pushes
                // sound to the right.
                panValue = i;
                if (equalizerOn) mediaPlayer.setVolume(Math.min(1f, (100 - i) / 50f), Math.min(1f, i / 50f));
                saveSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Builds a new preset popup each time and opens it under the label, so the list always
        // reflects the store.
        presetNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresetPopup();
                if (presetPopup.isShowing()) {
                    presetPopup.dismiss();
                } else {
                    presetPopup.showAsDropDown(view, 0, 0);
                }
                saveSettings();
            }
        });
        // Shows the reverb names as a list. The chosen index is applied as the reverb preset and
        // copied to the label; settings are saved right when the dialog opens, before a choice is
        // made.
        presetReverbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] reverbPresets = getResources().getStringArray(R.array.preset_valune);
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                builder.setTitle(R.string.reverb);
                builder.setItems(reverbPresets, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cases 0 to 6 map one-to-one to presets, so any entry past 6 in the names
                        // array would change the label but not the reverb.
                        switch (which) {
                            case 0:
                                setReverbPreset((short) 0);
                                break;
                            case 1:
                                setReverbPreset((short) 1);
                                break;
                            case 2:
                                setReverbPreset((short) 2);
                                break;
                            case 3:
                                setReverbPreset((short) 3);
                                break;
                            case 4:
                                setReverbPreset((short) 4);
                                break;
                            case 5:
                                setReverbPreset((short) 5);
                                break;
                            case 6:
                                setReverbPreset((short) 6);
                                break;
                        }
                        presetReverbView.setText(reverbPresets[which]);
                    }
                });
                AlertDialog reverbDialog = builder.create();
                reverbDialog.show();
                saveSettings();
            }
        });
        // Band listeners are indexed 0 to 4, matching bandLevels and the equalizer band numbers.
        SeekBar bars[] = new MySeekBar[]{bar1, bar2, bar3, bar4, bar5};
        for (int i = 0; i < 5; i++) {
            final int index = i;
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    // Progress 0 is ignored, so the lowest band level is never sent from a bar.
                    if (progress == 0) return;
                    setBandLevel(index, progress + bandLevelOffset);
                    saveSettings();
                    // Manual moves turn the label into the user preset. While a list preset is
                    // being applied, presetFromList is true and the label is left alone.
                    if (!presetFromList) {
                        presetNameText.setText(R.string.user);
                        currentPresetName = getResources().getString(R.string.user);
                        userPreset = true;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Arc percent is multiplied by 10 to give the effect strength; 0% is ignored.
        arcBassBar.setOnPercentChangeListener(new ArcProgressBar.OnPercentChangeListener() {
            @Override
            public void onPercentChange(int percent) {
                if (percent == 0) return;
                saveSettings();
                // 35% becomes a strength of 350, which the text shows again as 35% (350 / 10).
                setBassStrength(percent * 10);
                bassValueText.setText(String.valueOf(percent) + "%");
            }
        });
        // Same scaling as bass: percent × 10. This listener does not save; the value is written at
        // the next saveSettings.
        arc3dBar.setOnPercentChangeListener(new ArcProgressBar.OnPercentChangeListener() {
            @Override
            public void onPercentChange(int percent) {
                if (percent == 0) return;
                setVirtualizerStrength(percent * 10);
                the3dValueText.setText(String.valueOf(percent) + "%");
            }
        });
        // The bar is only moved here when the stored progress is 0.
        int volumeProgress = settings.getInt(Prefs.progressVolumeSuffix, 50);
        if (volumeProgress == 0) {
            volumeBar.setProgress(settings.getInt(Prefs.progressVolumeSuffix, 50));
        }
        // Dragging to 0 mutes and clears the controller's saved volume; any other value unmutes.
        // The value is capped at the bar maximum, saved, and passed to applyVolume with the
        // current pan.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Setting the progress to the value it already has raises no new change event, so
                // this does not loop.
                if (i <= 0) {
                    playerController.savedVolume = 0;
                    currentVolume = 0;
                    volumeBar.setProgress(currentVolume);
                    playerController.muteAudio();
                } else {
                    playerController.unmuteAudio();
                    playerController.resetVolumeIcons();
                }
                int value = i;
                if (value >= maxVolume) {
                    value = volumeBar.getMax();
                }
                saveSettings();
                applyVolume(panValue, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Margins are a fraction of the window: in landscape, width/8 and height/10, so 1920×1080
        // gives 240 and 108; in portrait, width/10 and height/6.
        int w, h;
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) soundEffectLayout.getLayoutParams();
        if (landscape) {
            w = getWindow().getDecorView().getWidth() / 8;
            h = getWindow().getDecorView().getHeight() / 10;
        } else {
            w = getWindow().getDecorView().getWidth() / 10;
            h = getWindow().getDecorView().getHeight() / 6;
        }
        params.setMargins(w, h, w, h);
        // Posted so the params are applied after the current layout pass.
        soundEffectLayout.post(new Runnable() {
            @Override
            public void run() {
                soundEffectLayout.setLayoutParams(params);
            }
        });
        // Returning true takes every touch on the container, so taps inside the panel never reach
        // the video behind it and toggle the controls.
        soundEffectLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // A preset matches only when all five band levels are equal. There is no break, so the
        // last matching preset names the label, and the controls are then set again from
        // equalizerOn.
        for (int i = 0; i < presets.size(); i++) {
            if (bandLevels[0] == presets.get(i).getBand1() && bandLevels[1] == presets.get(i).getBand2() && bandLevels[2] == presets.get(i).getBand3() && bandLevels[3] == presets.get(i).getBand4() && bandLevels[4] == presets.get(i).getBand5()) {
                presetNameText.setText(presets.get(i).getName());
                currentPresetName = presets.get(i).getName();
                userPreset = false;
                if (!equalizerOn) {
                    effectButton.setImageResource(R.drawable.eq_off);
                    presetReverbView.setEnabled(false);
                    presetNameText.setEnabled(false);
                    panSeekBar.setEnabled(false);
                    arcBassBar.setEnable(false);
                    arc3dBar.setEnable(false);
                    arcBassBar.setImageResources(R.drawable.eq_bg_circle_on_close, arcBassBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    arc3dBar.setImageResources(R.drawable.eq_bg_circle_on_close, arc3dBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    volumeBar.setEnabled(false);
                    bar1.setEnabled(false);
                    bar2.setEnabled(false);
                    bar3.setEnabled(false);
                    bar4.setEnabled(false);
                    bar5.setEnabled(false);
                } else {
                    effectButton.setImageResource(R.drawable.eq_on);
                    panSeekBar.setEnabled(true);
                    arcBassBar.setEnable(true);
                    arc3dBar.setEnable(true);
                    arcBassBar.setImageResources(R.drawable.eq_bg_circle_on_close, arcBassBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    arc3dBar.setImageResources(R.drawable.eq_bg_circle_on_close, arc3dBar.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    volumeBar.setEnabled(true);
                    bar1.setEnabled(true);
                    bar2.setEnabled(true);
                    bar3.setEnabled(true);
                    bar4.setEnabled(true);
                    bar5.setEnabled(true);
                    presetReverbView.setEnabled(true);
                    presetNameText.setEnabled(true);
                }
            }
        }
        // The preset named "Normal" shows bass and 3D at zero and the reverb as "NONE", whatever
        // values are stored.
        if (presetNameText.getText().toString().trim().equals("Normal")) {
            if (arc3dBar != null) {
                arc3dBar.setValue(0);
            }
            if (arcBassBar != null) {
                arcBassBar.setValue(0);
            }
            if (presetReverbView != null) {
                presetReverbView.setText("NONE");
            }
        }
        // The container is shown only after it has been filled, sized and wired.
        soundEffectLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new popup with the presets reloaded from the store. The "save user" row appears
     * only for a user preset; tapping a preset applies it, and a long press opens rename/delete.
     */
    public void showPresetPopup() {
        presetPopup = null;
        presets = presetStore.getAllPresets();
        View presetListContainer = getLayoutInflater().inflate(R.layout.preset_list_layout, null);
        presetList = (ListView) presetListContainer.findViewById(R.id.preset_list);
        saveUserView = (TextView) presetListContainer.findViewById(R.id.save_user);
        // The save row is offered only when the bands do not match a stored preset.
        if (userPreset) {
            saveUserView.setVisibility(View.VISIBLE);
        } else {
            saveUserView.setVisibility(View.GONE);
        }
        // Closes the popup, then asks for a name and stores the bar positions (progress + offset)
        // as a new preset.
        saveUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presetPopup != null) if (presetPopup.isShowing()) presetPopup.dismiss();
                final EditText text = new EditText(VideoPlayerActivity.this);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // An empty name skips the insert and falls through to the hint
                                // toast below.
                                if (!text.getText().toString().equals("")) {
                                    EqualizerPreset newEq = new EqualizerPreset();
                                    newEq.setName(text.getText().toString());
                                    newEq.setBand1(bar1.getProgress() + bandLevelOffset);
                                    newEq.setBand2(bar2.getProgress() + bandLevelOffset);
                                    newEq.setBand3(bar3.getProgress() + bandLevelOffset);
                                    newEq.setBand4(bar4.getProgress() + bandLevelOffset);
                                    newEq.setBand5(bar5.getProgress() + bandLevelOffset);
                                    try {
                                        // After a successful insert the break leaves the switch,
                                        // so the hint toast is skipped and only the keyboard is
                                        // hidden.
                                        presetStore.insertPreset(newEq);
                                        presetNameText.setText(text.getText().toString());
                                        currentPresetName = text.getText().toString();
                                        userPreset = false;
                                        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        if (mgr.isActive()) {
                                            mgr.hideSoftInputFromWindow(text.getWindowToken(), 0);
                                        }
                                        break;
                                    } catch (Exception e) {

                                        // An error message starting with "UNIQUE" means the name
                                        // already exists, and the user is asked to replace it; the
                                        // break then skips the toast. Any other failure falls
                                        // through to the hint toast.
                                        String message = e.getMessage();
                                        if (message.startsWith("UNIQUE")) {
                                            ReplaceListener listener = new ReplaceListener();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                                            builder.setTitle(getString(R.string.replace));
                                            builder.setPositiveButton(R.string.replace, listener);
                                            builder.setNegativeButton(R.string.cancel, listener);
                                            builder.setMessage(R.string.isHavePreset);
                                            AlertDialog alrt = builder.create();
                                            alrt.show();
                                            break;
                                        }
                                    }
                                }
                                Toast.makeText(VideoPlayerActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imgr.isActive())
                            imgr.hideSoftInputFromWindow(text.getWindowToken(), 0);
                    }

                    // Runs only from the replace prompt. Positive overwrites the preset with the
                    // typed name, using the current bar values; any other button does nothing.
                    class ReplaceListener implements DialogInterface.OnClickListener {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    EqualizerPreset newEq = new EqualizerPreset();
                                    newEq.setName(text.getText().toString());
                                    newEq.setBand1(bar1.getProgress() + bandLevelOffset);
                                    newEq.setBand2(bar2.getProgress() + bandLevelOffset);
                                    newEq.setBand3(bar3.getProgress() + bandLevelOffset);
                                    newEq.setBand4(bar4.getProgress() + bandLevelOffset);
                                    newEq.setBand5(bar5.getProgress() + bandLevelOffset);
                                    // The update is looked up by the typed name, so the stored
                                    // preset with that name takes the new band values.
                                    presetStore.updatePreset(newEq, text.getText().toString());
                                    presetNameText.setText(text.getText().toString());
                                    currentPresetName = text.getText().toString();
                                    userPreset = false;
                                    break;
                            }
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);

                builder.setTitle(getString(R.string.save_user));
                builder.setPositiveButton(R.string.save, listener);
                builder.setNegativeButton(R.string.cancel, listener);
                builder.setView(text);
                builder.create().show();
                // Focus is requested and the keyboard forced open so the name can be typed at
                // once.
                text.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(text, InputMethodManager.SHOW_FORCED);
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
        // Adapter and click handlers share the presets list loaded above, so position i always
        // indexes the same list the adapter shows.
        final PresetAdapter adapter = new PresetAdapter(this, presets);
        presetList.setAdapter(adapter);
        // Applies the tapped preset: sets each bar and each band level, and resets bass, 3D and
        // reverb to zero for "Normal". Setting the bars fires their listeners, which is why
        // presetFromList is raised around this block.
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                presetPopup.dismiss();
                // Must be true before the bars move; otherwise each bar listener would relabel the
                // preset as the user preset.
                presetFromList = true;
                presetNameText.setText(presets.get(i).getName());
                // Only "Normal" resets the other effects; other presets change just the five
                // bands.
                if (presetNameText.getText().toString().trim().equals("Normal")) {
                    if (arc3dBar != null) {
                        arc3dBar.setValue(0);
                    }
                    if (arcBassBar != null) {
                        arcBassBar.setValue(0);
                    }
                    if (presetReverbView != null) {
                        presetReverbView.setText("NONE");
                    }
                    setBassStrength(0);
                    setVirtualizerStrength(0);
                    setReverbPreset((short) 0);
                    bassValueText.setText("0%");
                    the3dValueText.setText("0%");
                }
                currentPresetName = presets.get(i).getName();
                userPreset = false;
                // Bars move first and then the level is set directly. A bar listener that ignores
                // progress 0 still leaves the band at the preset value.
                SeekBar bars[] = new MySeekBar[]{bar1, bar2, bar3, bar4, bar5};
                bars[0].setProgress(presets.get(i).getBand1() - bandLevelOffset);
                setBandLevel(0, presets.get(i).getBand1());
                bars[1].setProgress(presets.get(i).getBand2() - bandLevelOffset);
                setBandLevel(1, presets.get(i).getBand2());
                bars[2].setProgress(presets.get(i).getBand3() - bandLevelOffset);
                setBandLevel(2, presets.get(i).getBand3());
                bars[3].setProgress(presets.get(i).getBand4() - bandLevelOffset);
                setBandLevel(3, presets.get(i).getBand4());
                bars[4].setProgress(presets.get(i).getBand5() - bandLevelOffset);
                setBandLevel(4, presets.get(i).getBand5());
                adapter.notifyDataSetChanged();
                presetList.invalidate();
                // Lowered only after every bar has moved, so later manual moves relabel again.
                presetFromList = false;
                if (saveUserView.getVisibility() == View.VISIBLE)
                    saveUserView.setVisibility(View.GONE);
            }
        });
        // Opens an edit dialog for the pressed preset: save renames it, delete removes it, cancel
        // does nothing. It returns false, reporting the long press as not consumed.
        presetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                if (presetPopup != null) if (presetPopup.isShowing()) presetPopup.dismiss();
                final EditText nameInput = new EditText(VideoPlayerActivity.this);
                nameInput.setHint(R.string.enter_preset_name_hint);
                nameInput.setText(presets.get(i).getName());
                nameInput.selectAll();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The label goes back to the user preset only when it showed the
                            // deleted preset.
                            case DialogInterface.BUTTON_NEUTRAL:
                                presetStore.deletePreset(presets.get(i));
                                if (presetNameText.getText().equals(presets.get(i).getName())) {
                                    presetNameText.setText(R.string.user);
                                    currentPresetName = getResources().getString(R.string.user);
                                    userPreset = true;
                                }
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // An empty name shows the hint toast and leaves the preset
                                // unchanged.
                                if (!nameInput.getText().toString().equals("")) {
                                    try {

                                        presetStore.updatePreset(presets.get(i), nameInput.getText().toString());
                                        // Once the rename is stored, the label and
                                        // currentPresetName of the shown preset follow it.
                                        if (presetNameText.getText().equals(presets.get(i).getName())) {
                                            presetNameText.setText(nameInput.getText().toString());
                                            currentPresetName = nameInput.getText().toString();
                                            userPreset = false;
                                        }

                                    } catch (Exception e) {
                                        // A "UNIQUE" error means the new name is taken; any other
                                        // failure shows the name hint.
                                        String message = e.getMessage();
                                        if (message.startsWith("UNIQUE")) {
                                            Toast.makeText(VideoPlayerActivity.this, getString(R.string.isHavePreset), Toast.LENGTH_SHORT).show();
                                            break;
                                        }
                                        Toast.makeText(VideoPlayerActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(VideoPlayerActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;

                        }
                        InputMethodManager imgr = (InputMethodManager) VideoPlayerActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        if (imgr.isActive())
                            imgr.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);

                builder.setTitle(getString(R.string.edit));
                builder.setPositiveButton(R.string.save, listener);
                builder.setNeutralButton(R.string.delete, listener);
                builder.setNegativeButton(R.string.cancel, listener);
                builder.setView(nameInput);
                builder.create().show();
                nameInput.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(nameInput, InputMethodManager.SHOW_FORCED);
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return false;
            }
        });
        // The popup is 120 dp wide and as tall as its list, and it must be built before any
        // handler above can dismiss it.
        presetPopup = new PopupWindow(presetListContainer, FileUriUtils.dpToPx(this, 120.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        presetPopup.setOutsideTouchable(true);
        // The background drawable, outside-touchable and focusable settings together let a tap
        // outside close the popup.
        presetPopup.setBackgroundDrawable(new BitmapDrawable());
        presetPopup.setFocusable(true);
    }

    /**
     * Playback begins here: the first surface creates and prepares the player. A surface recreated
     * after surfaceDestroyed only gets its display attached again to the existing player.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("surfaceCreated", "surfaceCreated");
        if (mediaPlayer == null) preparePlayer();
        mediaPlayer.setDisplay(videoSurface.getHolder());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Saves effects each time the surface goes. A null controller, left by the back path, means
     * the activity is closing, so the player is released; otherwise it is paused and detached to
     * be reattached in surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        saveSettings();
        if (playerController == null) {
            releasePlayer();
            Log.i("surfaceCreated_", "surfaceDestroyed");
        } else if (mediaPlayer != null) {
            mediaPlayer.pause();
            Log.i("surfaceCreated_", "surfaceDestroyed___NO");
            mediaPlayer.setDisplay(null);
        }
    }

    /**
     * Reacts to headset plug broadcasts while the activity is resumed. Unplugging pauses a playing
     * video and toggles the controls; plugging in only logs.
     */
    public class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                String message;
                // The "state" extra is 0 for unplugged and 1 for plugged; a missing extra gives
                // −1, which is only logged.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    // Playback stays paused after unplugging until it is started again by hand.
                    case 0:
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            playerController.toggleControls();
                            mediaPlayer.pause();
                        }
                        message = "Headset is unplugged";
                        break;
                    case 1:
                        message = "Headset is plugged";
                        break;
                    default:
                        message = "I have no idea what the headset state is";
                        break;
                }
                Log.d("Constraints", message);
            }
        }
    }
}
