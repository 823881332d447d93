/*
 * Builds a video-player overlay from an inflated layout, attaches it to an anchor view and drives
 * the player only through the PlayerCallback interface. Taps and scroll gestures arrive through
 * GestureCallback; they toggle the controls, change window brightness or music-stream volume, and
 * seek in 800 ms steps. A ControllerHandler runs two messages: FADE_OUT hides the controls 6
 * seconds after the last showControls call, and SHOW_PROGRESS refreshes the seek bar and time text
 * about once a second while playing. Instances come from ViewBuilder.attachTo, whose constructor
 * first restores brightness and volume saved in Prefs, then builds the views in setAnchorView and
 * finally calls showControls. While locked, the controls stay hidden and gestures are ignored.
 */
package com.example.videoplayer.VideoPlayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.videoplayer.AppUtils;
import com.example.videoplayer.VideoPlayerActivity;
import com.techappdeveloper.musicplayer.R;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Formatter;
import java.util.Locale;

/**
 * The view is created only through ViewBuilder, so it has none of the standard View constructors;
 * the lint suppression covers that.
 */
@SuppressLint("ViewConstructor")
public class MediaControllerView extends FrameLayout implements GestureCallback {

    /**
     * Player the controls act on. It may be replaced through setMediaPlayerControlListener, and
     * ControllerHandler does nothing while it is null.
     */
    private PlayerCallback playerControl;
    /**
     * The cast makes construction fail unless the builder's activity is a VideoPlayerActivity,
     * whose video list, sound-effect panel and volume field this view uses directly.
     */
    private VideoPlayerActivity activity;

    private View controllerView;
    private View topLayout;
    private View bottomLayout;
    private RelativeLayout centerLayout;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton fullscreenButton;

    private TextView infoView;
    private TextView volumeBrightnessText;
    private ImageView volumeIcon;
    private ProgressBar volumeBrightnessBar;
    /**
     * Holds the brightness and volume levels that the constructor reads back on the next creation.
     */
    Prefs playerPreferences;
    private ImageView muteImage;
    private TextView titleView;
    private ImageButton lockButton;
    private ImageButton nextButton;
    private ImageView languageButton;
    private ImageButton rotationButton;
    private ImageButton previousButton;
    public ImageButton pauseButton;
    /**
     * formatter writes into this buffer, and formatTime clears it before each use; without that,
     * results would pile up across calls.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private ViewConfiguration viewConfiguration;
    private int touchSlop;
    private int maxVolume;
    /**
     * True while the user drags the seek bar. updateProgress then returns early and the progress
     * loop stops rescheduling, so the thumb is not moved under the finger.
     */
    private boolean seeking;
    /**
     * Set by showControls and cleared by hideControls; the progress loop continues only while it
     * is true.
     */
    private boolean controlsShown;

    public GestureDetector gestureDetector;
    public AudioManager audioManager;
    private ViewGroup anchorView;
    /**
     * Volume level that unmuting restores. It is refreshed each time the stream is muted.
     */
    public int savedVolume;
    public ImageView lockedScreenIcon;
    public ImageButton equalizerButton;
    private ImageView shareButton;

    /**
     * Aspect names handed to onAspectChanged, chosen by aspectIndex; the icon at the same index in
     * aspectIcons is shown next to the name.
     */
    private String[] aspectLabels = {"Fit Screen", "Crop", "Stretch", "100%"};
    private int[] aspectIcons = {
            R.drawable.ic_crop,
            R.drawable.ic_stretch,
            R.drawable.ic_100,
            R.drawable.ic_fit_screen
    };

    /**
     * Handles auto-hide
     */
    private Handler messageHandler;

    /**
     * Handles info message
     */
    private Handler uiHandler = new Handler();

    /**
     * Builds the whole controller. Audio and brightness state are restored before the views exist;
     * the views are built afterwards.
     */
    public MediaControllerView(ViewBuilder builder) {
        super(builder.activity);
        this.activity = (VideoPlayerActivity) builder.activity;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A stream volume of 0 is raised to index 8, and the level is read again because the
        // system decides the final index it accepts.
        if (savedVolume == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        playerPreferences = Prefs.getInstance(activity);
        // The current level is stored here, so the volume check below compares the present stream
        // level with 8 rather than an older saved value.
        playerPreferences.putInt(Prefs.volumeSuffix, savedVolume);
        this.playerControl = builder.playerControl;
        this.videoTitle = builder.videoTitle;
        this.seekEnabled = builder.seekEnabled;
        this.volumeEnabled = builder.volumeEnabled;
        this.brightnessEnabled = builder.brightnessEnabled;
        this.backIcon = builder.backIcon;
        this.pauseIcon = builder.pauseIcon;
        this.playIcon = builder.playIcon;
        this.fitScreenIcon = builder.fitScreenIcon;
        this.ratio100Icon = builder.ratio100Icon;
        this.unlockIcon = builder.unlockIcon;
        this.lockIcon = builder.lockIcon;
        this.nextIcon = builder.nextIcon;
        this.previousIcon = builder.previousIcon;
        this.surfaceView = builder.surfaceView;
        this.messageHandler = new ControllerHandler(this);

        try {
            //change brightness
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            float screenBrightness;
            // Window brightness runs from 0 to 1, so the 101 default can only come back when no
            // level has been saved. In that case the system setting (0 to 255) is scaled down, for
            // example 128 / 255 = 0.50.
            if (playerPreferences.getFloat(Prefs.brightnessKey, 101) == 101) {
                // Settings.System.getInt throws when the setting is missing; the surrounding catch
                // handles that.
                screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255F;
            } else {
                screenBrightness = playerPreferences.getFloat(Prefs.brightnessKey, 101);
            }
            layoutParams.screenBrightness = screenBrightness;
            activity.getWindow().setAttributes(layoutParams);
            //change volume
            if (playerPreferences.getInt(Prefs.volumeSuffix, 8) == 8) {
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        playerPreferences.getInt(Prefs.volumeSuffix, 15), 0);
            }
            // The views must be built here before showControls, which touches topLayout,
            // bottomLayout and the seek bar. An exception anywhere in this block is only printed,
            // so the view can be left half built.
            setAnchorView(builder.anchorView);
            showControls();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the "position / duration" text shown while swiping to seek; both values are
     * milliseconds handed to AppUtils as strings.
     */
    private String formatProgressText(int position, int duration) {
        return AppUtils.formatDurationString(position + "")
                + " / " + AppUtils.formatDurationString(duration + "");
    }

    /**
     * Adds the swipe fraction to the brightness captured at the start of the drag. For example, a
     * start of 0.40 plus 0.25 gives 0.65, so the bar shows 65 and the text shows "65%". The result
     * is clamped to 0.01–1 and saved for the next launch.
     */
    private void adjustBrightness(float percent) {
        infoView.setVisibility(View.GONE);
        // -1 marks "no drag in progress". onTouchEvent resets it on ACTION_UP, so each new drag
        // takes a fresh baseline.
        if (startBrightness == -1.0f) {
            startBrightness = activity.getWindow().getAttributes().screenBrightness;
            // A window that does not override brightness reports a negative value, so the baseline
            // is raised to 0.01 to keep the sum in range.
            if (startBrightness <= 0.01f)
                startBrightness = 0.01f;
        }
        centerLayout.setVisibility(VISIBLE);
        WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
        attr.screenBrightness = startBrightness + (percent);
        if (attr.screenBrightness >= 1f)
            attr.screenBrightness = 1f;
        else if (attr.screenBrightness <= 0.01f)
            attr.screenBrightness = 0.01f;

        activity.getWindow().setAttributes(attr);
        volumeBrightnessBar.setProgress((int) (100 * attr.screenBrightness));
        String format = MessageFormat.format("{0}%", volumeBrightnessBar.getProgress());
        volumeBrightnessText.setText(format);
        playerPreferences.putFloat(Prefs.brightnessKey, attr.screenBrightness);
    }

    /**
     * Index of the aspect applied by the next fullscreen-button click. Starting at 1 means the
     * first click applies "Crop".
     */
    private int aspectIndex = 1;


    /**
     * Locking hides every control and shows the lock icon for 5 seconds. Unlocking shows
     * everything again, except that next and previous appear only when the activity's video list
     * is not empty.
     */
    private void setLockedLayout(boolean locked) {
        if (locked) {
            lockButton.setImageResource(lockIcon);
            pauseButton.setVisibility(View.INVISIBLE);
            fullscreenButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            currentTimeView.setVisibility(View.INVISIBLE);
            totalTimeView.setVisibility(View.INVISIBLE);
            rotationButton.setVisibility(View.INVISIBLE);
            topLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
            lockedScreenIcon.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lockedScreenIcon.setVisibility(View.INVISIBLE);

                }
            }, 5000);
        } else {
            lockButton.setImageResource(unlockIcon);
            pauseButton.setVisibility(View.VISIBLE);
            fullscreenButton.setVisibility(View.VISIBLE);
            if (activity.videoList.size() != 0) {
                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
                previousButton.setVisibility(View.INVISIBLE);
            }
            seekBar.setVisibility(View.VISIBLE);
            currentTimeView.setVisibility(View.VISIBLE);
            totalTimeView.setVisibility(View.VISIBLE);
            rotationButton.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            lockedScreenIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Converts milliseconds to H:MM:SS once there is a full hour, and to MM:SS otherwise. For
     * example, 3725000 gives 1:02:05 and 65000 gives 01:05.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * The layout is inflated with no parent, so its layout parameters come from the addView call
     * in setAnchorView.
     */
    private View createControllerView() {
        controllerView = ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_controller, null);
        initControllerViews();
        return controllerView;
    }

    private SurfaceView surfaceView;

    @SuppressLint("NewApi")
    private void initControllerViews() {
        // Top layout
        topLayout = controllerView.findViewById(R.id.layout_top);

        final ImageButton top_back = (ImageButton) controllerView.findViewById(R.id.top_back);
        top_back.setImageResource(backIcon);
        if (top_back != null) {
            top_back.requestFocus();
            top_back.setOnClickListener(backClickListener);
        }
        lockedScreenIcon = controllerView.findViewById(R.id.ivLockedScreen);
        lockedScreenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLock();


            }
        });

        titleView = (TextView) controllerView.findViewById(R.id.top_title);

        // Center layout
        centerLayout = (RelativeLayout) controllerView.findViewById(R.id.layout_center);
        centerLayout.setVisibility(View.GONE);

        volumeBrightnessText = (TextView) controllerView.findViewById(R.id.tv_volume_brightness);
        volumeBrightnessBar = (ProgressBar) controllerView.findViewById(R.id.prg_volume_brightness);
        volumeIcon = (ImageView) controllerView.findViewById(R.id.iv_volume_brightness);
        infoView = (TextView) controllerView.findViewById(R.id.tv_info);
        rotationButton = (ImageButton) controllerView.findViewById(R.id.ib_rotation);
        muteImage = (ImageView) controllerView.findViewById(R.id.ibMute);

        bottomLayout = controllerView.findViewById(R.id.layout_bottom);
        pauseButton = (ImageButton) controllerView.findViewById(R.id.bottom_pause);
        lockButton = (ImageButton) controllerView.findViewById(R.id.bottom_lock);
        nextButton = (ImageButton) controllerView.findViewById(R.id.bottom_next);
        previousButton = (ImageButton) controllerView.findViewById(R.id.bottom_previous);
        shareButton = (ImageView) controllerView.findViewById(R.id.ivShare);

        equalizerButton = (ImageButton) controllerView.findViewById(R.id.ib_equilizer);
        equalizerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The headphone alert appears only when no wired headset is plugged in and sound
                // effects are off. The panel still opens afterwards.
                if (!audioManager.isWiredHeadsetOn()
                        && !VideoPlayerActivity.soundEffectEnabled) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            activity);
                    builder.setTitle("Alert");
                    builder.setMessage("Please use headphone for better performance");
                    builder.setPositiveButton("Colse", null);
                    builder.show();
                }
                // interrupted is set by onSingleTap when a tap closed the effects panel; this
                // branch makes the panel visible again before showing it.
                if (interrupted) {
                    interrupted = false;
                    VideoPlayerActivity.soundEffectVisible = true;
                    VideoPlayerActivity.effectsPanel
                            .setVisibility(View.VISIBLE);
                    VideoPlayerActivity.soundEffectLayout
                            .setVisibility(View.VISIBLE);
                }
                hideControls();
                activity.showSoundEffects();
            }
        });
        // With no list to step through, next and previous stay hidden. setLockedLayout applies the
        // same rule on unlock.
        if (activity.videoList.size() == 0) {
            nextButton.setVisibility(View.INVISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
        }
        fullscreenButton = (ImageButton) controllerView.findViewById(R.id.bottom_fullscreen);
        seekBar = (SeekBar) controllerView.findViewById(R.id.bottom_seekbar);
        languageButton = controllerView.findViewById(R.id.top_languageTrack);
        languageButton.setOnClickListener(languageListener);
        viewConfiguration = ViewConfiguration.get(activity);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        if (rotationButton != null) {
            rotationButton.setOnClickListener(rotationListener);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(playPauseListener);
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
        }

        if (previousButton != null) {
            previousButton.setOnClickListener(previousListener);
        }

        if (lockButton != null) {
            lockButton.setOnClickListener(lockListener);
        }

        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(aspectListener);
        }

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekChangeListener);
            // Progress is kept in thousandths of the duration. updateProgress and SeekBarListener
            // both convert through this 1000 scale.
            seekBar.setMax(1000);
        }

        muteImage.setImageResource(R.drawable.mute);
        if (muteImage != null) {
            muteImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMute(0);

                }
            });
        }

        totalTimeView = (TextView) controllerView.findViewById(R.id.bottom_time);
        currentTimeView = (TextView) controllerView.findViewById(R.id.bottom_time_current);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sharePlayingVideo();
            }
        });
    }

    /**
     * Returns the current position in milliseconds, or 0 when there is no player or a drag is in
     * progress; ControllerHandler uses the result to align the next tick. For example, 30000 of
     * 120000 ms gives progress 250, and a buffer value of 40 gives secondary progress 400.
     */
    private int updateProgress() {
        if (playerControl == null || seeking) {
            return 0;
        }

        int position = playerControl.getCurrentPosition();
        int duration = playerControl.getDuration();

        if (seekBar != null) {
            if (duration > 0) {
                // The long multiply avoids int overflow. Position × 1000 exceeds the int range
                // once the position passes about 35 minutes (2147483 ms).
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = playerControl.getBufferPercentage();
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (totalTimeView != null)
            totalTimeView.setText(formatTime(duration));
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(position));
            // Once playback has completed, the current time shows the full duration instead of the
            // last reported position.
            if (playerControl.isCompleted())
                currentTimeView.setText(formatTime(duration));
        }

        titleView.setText(videoTitle);
        return position;
    }

    /**
     * Flips the play state through the player and then syncs the button icon; it does nothing
     * without a player.
     */
    private void togglePlayPause() {
        if (playerControl != null) {
            if (playerControl.isPlaying()) {
                playerControl.pause();
            } else {
                playerControl.start();
            }
            updatePlayPauseIcon();
        }
    }

    private void onRotationClick() {
        if (playerControl != null) {
            playerControl.toggleOrientation();
        }
    }

    private float startBrightness = -1f;
    private int startVolume = -1;

    /**
     * Clears earlier children so rebuilding does not stack layouts. The view itself is added to
     * the anchor later, in showControls.
     */
    private void setAnchorView(ViewGroup view) {
        anchorView = view;
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        removeAllViews();
        View v = createControllerView();
        addView(v, frameParams);
        setupAudioFocus();
    }

    private boolean pausedByFocus = false;

    /**
     * The focus request and the maxVolume lookup happen only when volume gestures are enabled.
     * maxVolume is the divisor in adjustVolume, which onVerticalScroll calls only in that same
     * case. The gesture detector is created either way.
     */
    private void setupAudioFocus() {
        if (volumeEnabled) {
            if (audioManager == null)
                audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);

            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN: {
                            // Playback resumes on regaining focus only if a focus loss paused it,
                            // so a pause the user made stays in place.
                            if (pausedByFocus) {
                                pausedByFocus = false;
                                if (!playerControl.isPlaying()) {
                                    playerControl.start();

                                }
                            }
                            break;
                        }
                        // Ducking is ignored, and playback continues at its level.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                            return;
                        }
                        case AudioManager.AUDIOFOCUS_LOSS:
                        // A full or temporary loss pauses only a playing player and records that
                        // focus caused the pause.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                            if (!playerControl.isPlaying())
                                return;
                            playerControl.pause();
                            pausedByFocus = true;
                            break;
                        }
                    }
                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        gestureDetector = new GestureDetector(activity, new GestureHandler(activity, this));
    }


    /**
     * Applies the aspect at aspectIndex, shows its name briefly, then advances the index in a
     * cycle: 1, 2, 3, 0, 1 and so on.
     */
    private OnClickListener aspectListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (aspectIndex < aspectLabels.length) {
                playerControl.onAspectChanged(aspectLabels[aspectIndex]);
                fullscreenButton.setImageResource(aspectIcons[aspectIndex]);
                showInfo(aspectLabels[aspectIndex]);
            }
            aspectIndex = (aspectIndex == aspectLabels.length - 1) ? 0 : aspectIndex + 1;
            showControls();
        }
    };

    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            playerControl.onBackPressed();
        }
    };

    private boolean fastSeeking = false;


    private float touchStartX = -1;
    private float touchStartY = -1;

    private SeekBarListener seekChangeListener = new SeekBarListener();

    /**
     * Seeks live while the thumb is dragged and restarts the progress loop when the drag ends.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            showControls();
            seeking = true;
            // Removing pending ticks, together with seeking = true, keeps the loop from
            // overwriting the user's drag.
            messageHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes made by code, such as updateProgress, are ignored so that they do not
            // trigger a seek.
            if (playerControl == null || !fromUser) {
                return;
            }

            long duration = playerControl.getDuration();
            // Maps the 0–1000 progress back to milliseconds. For example, a duration of 200000 at
            // progress 250 gives 50000.
            long newPosition = (duration * progress) / 1000L;
            int finalTime = (int) newPosition;
            playerControl.seekTo(finalTime);
            if (finalTime != 0) {
                currentTimeView.setText(formatTime(finalTime));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Clearing seeking first lets updateProgress and the restarted SHOW_PROGRESS loop run
            // again.
            seeking = false;
            updateProgress();
            updatePlayPauseIcon();
            showControls();
            messageHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }

    ;

    private OnClickListener lockListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleLock();
            showControls();
        }
    };

    public boolean locked = false;

    public boolean isLocked() {
        return locked;
    }

    /**
     * Does nothing until the views and the player exist. Only unlocking calls showControls,
     * because showControls does not bring the controls back while locked.
     */
    public void toggleLock() {
        if (controllerView == null || fullscreenButton == null || playerControl == null)
            return;
        if (locked) {
            locked = false;
            setLockedLayout(false);
            showControls();
        } else {
            locked = true;
            setLockedLayout(true);
        }
    }

    private OnClickListener nextListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.playNext();
            showControls();
        }
    };
    public boolean interrupted = false;
    public boolean ignoreInput = false;

    private OnClickListener previousListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.playPrevious();
            showControls();
        }
    };

    private OnClickListener rotationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onRotationClick();
            showControls();
        }
    };


    /**
     * Listener for the pause button
     */
    private OnClickListener playPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
            showControls();
        }
    };

    /**
     * Jumps 800 ms ahead, then updateAfterSeek flips the play state and shows the controls. The
     * time text is set from the computed target.
     */
    public void seekByStep() {
        if (playerControl != null) {
            fastSeeking = true;
            int value = playerControl.getCurrentPosition() + 800;
            playerControl.seekTo(value);
            updateAfterSeek();

            if (currentTimeView != null) currentTimeView.setText(formatTime(value));
        }
    }

    /**
     * Moves 800 ms back and shows the new position over the total in the info text.
     */
    private void seekBackward() {
        if (playerControl != null) {
            fastSeeking = true;
            int value = playerControl.getCurrentPosition() - 800;
            playerControl.seekTo(value);
            updateProgress();
            showInfo(formatProgressText(value, playerControl.getDuration()));

            if (controlsShown && !fastSeeking) showControls();
        }
    }

    /**
     * Moves 800 ms forward and shows the new position over the total in the info text.
     */
    private void seekForward() {
        if (playerControl != null) {
            fastSeeking = true;
            int value = playerControl.getCurrentPosition() + 800;
            playerControl.seekTo(value);
            updateProgress();
            showInfo(formatProgressText(value, playerControl.getDuration()));

            if (controlsShown && !fastSeeking) showControls();
        }
    }

    /**
     * While locked, a tap only flashes the lock icon for 5 seconds. If the sound-effect panel is
     * open, the tap closes it, sets interrupted so the equalizer button reopens it, and saves
     * settings. Otherwise the tap toggles the controls.
     */
    @Override
    public void onSingleTap() {
        if (isLocked()) {
            lockedScreenIcon.setVisibility(VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lockedScreenIcon.setVisibility(INVISIBLE);

                }
            }, 5000);
            return;
        }
        if (VideoPlayerActivity.soundEffectVisible) {
            VideoPlayerActivity.effectsPanel.setVisibility(View.GONE);
            VideoPlayerActivity.soundEffectLayout.setVisibility(View.GONE);
            VideoPlayerActivity.soundEffectVisible = false;
            interrupted = true;
            activity.saveSettings();
        } else {
            toggleControls();
        }
    }

    /**
     * Ignored while locked or while the sound panel is open. side 1 adjusts brightness, and any
     * other value adjusts volume, each only if enabled.
     */
    @Override
    public void onVerticalScroll(float fraction, int side) {
        if (isLocked()) return;
        if (VideoPlayerActivity.soundEffectVisible) return;
        if (side == 1) {
            if (brightnessEnabled) {
                volumeIcon.setImageResource(R.drawable.ic_brightness);
                adjustBrightness(fraction);
            }
        } else if (volumeEnabled) {
            volumeIcon.setImageResource(R.drawable.unmute);
            adjustVolume(fraction);
        }
    }

    public boolean muted = false;
    //mute unmute

    public void toggleMute(int value) {
        Log.i("isMuteMediaPlayer", muted + "");
        if (audioManager == null) {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (muted) {
            muted = false;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            muteImage.setImageResource(R.drawable.mute);

        } else {
            muted = true;
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, -100, 0);
            muteImage.setImageResource(R.drawable.unmute);

        }
    }

    /**
     * Mutes without checking the current state; audioManager is the one set in the constructor.
     */
    public void muteAudio() {
        muted = true;
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, -100, 0);
        muteImage.setImageResource(R.drawable.unmute);

    }

    /**
     * Restores savedVolume without checking the current state.
     */
    public void unmuteAudio() {
        muted = false;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        muteImage.setImageResource(R.drawable.mute);

    }

    /**
     * Sets the music stream from a drag fraction and saves the result under three preference keys.
     * startVolume is taken once per drag and reset on ACTION_UP.
     */
    public void adjustVolume(float fraction) {
        muted = false;
        infoView.setVisibility(View.GONE);
        centerLayout.setVisibility(VISIBLE);
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (startVolume < 0)
                startVolume = 0;
        }

        // fraction scales the stream's maximum index and is added to the level captured at the
        // start of the drag. For example, with maxVolume 15, start 5 and fraction 0.4, the index is
        // 6 + 5 = 11 and the bar shows 1100 / 15 = 73.
        int index = (int) (maxVolume * fraction) + startVolume;

        // A negative index switches both icons to their muted images.
        if (index < 0) {
            volumeIcon.setImageResource(R.drawable.mute);
            muteImage.setImageResource(R.drawable.unmute);

        } else {
            volumeIcon.setImageResource(R.drawable.unmute);
            muteImage.setImageResource(R.drawable.mute);
        }

        activity.currentVolume = index;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        playerPreferences.putInt(Prefs.volumeSuffix, activity.currentVolume);

        // Integer division gives the bar its percentage. For example, index 11 with maxVolume 15
        // gives 1100 / 15 = 73.
        volumeBrightnessBar.setProgress(index * 100 / maxVolume);
        String format = MessageFormat.format("{0}%", volumeBrightnessBar.getProgress());
        volumeBrightnessText.setText(format);
        playerPreferences.putInt(Prefs.progressVolumeSuffix, (100 * index) / maxVolume);
        playerPreferences.putInt(Prefs.volLevelKey, activity.currentVolume);
        // When the bar reaches its maximum, the stream is set to the system's maximum index.
        if (volumeBrightnessBar.getProgress() >= volumeBrightnessBar.getMax()) {
            activity.currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, activity.currentVolume, 0);

        }
    }

    /**
     * Seeks, then updateAfterSeek flips the play state and shows the controls.
     */
    public void seekTo(long position) {
        playerControl.seekTo((int) position);
        updateAfterSeek();
    }

    /**
     * Fades the info text to transparent over 200 ms and then removes it from the layout.
     */
    private Runnable infoHider = new Runnable() {
        @Override
        public void run() {
            ViewAnimatorHelper.wrap(infoView).animate().setAlpha(0f).setDuration(200)
                    .setEndListener(new ViewAnimatorHelper.Callbacks.EndCallback() {
                        @Override
                        public void end() {
                            infoView.setVisibility(View.GONE);
                        }
                    })
            ;
        }
    };

    /**
     * show info with auto-dismiss
     */
    public void showInfo(String text) {
        infoView.setVisibility(View.VISIBLE);
        infoView.setAlpha(1f);
        infoView.setText(text);
        centerLayout.setVisibility(GONE);
        uiHandler.removeCallbacks(infoHider);
        uiHandler.postDelayed(infoHider, 500);
    }


    /**
     * Each call seeks 800 ms in the swipe direction, unless locked, the sound panel is open, or
     * seeking is disabled.
     */
    @Override
    public void onHorizontalScroll(boolean leftToRight) {
        if (isLocked()) return;
        if (VideoPlayerActivity.soundEffectVisible) return;
        if (!seekEnabled) return;

        if (leftToRight)
            seekForward();
        else
            seekBackward();
    }

    /**
     * Hides through a FADE_OUT 100 ms later, replacing any pending fade.
     */
    public void toggleControls() {
        if (isControlsShown()) {
            Message msg = messageHandler.obtainMessage(FADE_OUT);
            messageHandler.removeMessages(FADE_OUT);
            messageHandler.sendMessageDelayed(msg, 100);
        } else {
            showControls();
        }
    }

    public boolean isControlsShown() {
        return controlsShown;
    }

    /**
     * Each call restarts the 6-second fade timer, so any control interaction keeps the controls
     * up. The first block runs only when they are hidden, anchored and unlocked.
     */
    public void showControls() {
        if (!controlsShown && anchorView != null && !isLocked()) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The view adds itself only when the anchor holds exactly two children. Once it has
            // been added, the count is three and later calls skip this step.
            if (anchorView.getChildCount() == 2)
                anchorView.addView(this, frameParams);
            controlsShown = true;
            messageHandler.sendEmptyMessage(SHOW_PROGRESS);
            topLayout.setVisibility(VISIBLE);
            bottomLayout.setVisibility(VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.colorblack));
            }
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        }
        updateProgress();
        if (pauseButton != null) {
            pauseButton.requestFocus();
        }

        Message msg = messageHandler.obtainMessage(FADE_OUT);
        messageHandler.removeMessages(FADE_OUT);
        messageHandler.sendMessageDelayed(msg, 6000L);

        updatePlayPauseIcon();
        messageHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Puts the bar and the player back to the start and shows the play icon.
     */
    public void resetPlayback() {
        seekBar.setProgress(0);
        pauseButton.setImageResource(playIcon);
        playerControl.seekTo(0);
    }

    /**
     * togglePlayPause flips the player's state, so a paused player resumes and a playing one
     * pauses.
     */
    public void updateAfterSeek() {
        togglePlayPause();
        showControls();
        updatePlayPauseIcon();
    }

    public void updatePlayPauseIcon() {
        if (controllerView == null || pauseButton == null || playerControl == null) return;
        if (playerControl.isPlaying()) {
            pauseButton.setImageResource(pauseIcon);
        } else {
            pauseButton.setImageResource(playIcon);
        }
    }

    public void resetVolumeIcons() {
        if (volumeIcon != null) volumeIcon.setImageResource(R.drawable.unmute);
        if (muteImage != null) muteImage.setImageResource(R.drawable.mute);
    }

    /**
     * Hides both bars, stops the progress loop and switches the window to immersive fullscreen.
     */
    public void hideControls() {
        if (anchorView != null) {
            topLayout.setVisibility(INVISIBLE);
            bottomLayout.setVisibility(INVISIBLE);
            messageHandler.removeMessages(SHOW_PROGRESS);
            controlsShown = false;
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Gesture Handler
     **/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            startVolume = -1;
            startBrightness = -1f;
            centerLayout.setVisibility(View.GONE);
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Applies the state to the pause button and the seek bar as well as to the view itself.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) pauseButton.setEnabled(enabled);
        if (seekBar != null) seekBar.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Replaces the player and immediately syncs the play/pause icon with its state.
     */
    public void setMediaPlayerControlListener(PlayerCallback control) {
        playerControl = control;
        updatePlayPauseIcon();
    }

    /**
     * Takes effect on the next updateProgress, which writes the title each time.
     */
    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    /**
     * Message codes handled by ControllerHandler.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private String videoTitle;
    private boolean seekEnabled;
    private boolean volumeEnabled;
    private boolean brightnessEnabled;
    private int backIcon;
    private int pauseIcon;
    public int playIcon;
    private int fitScreenIcon;
    private int ratio100Icon;
    private int unlockIcon;
    private int lockIcon;
    private int nextIcon;
    private int previousIcon;

    /**
     * Holds the view weakly, so pending delayed messages do not keep a discarded controller alive.
     * Messages are dropped once the view is gone or it has no player.
     */
    private static class ControllerHandler extends Handler {
        private final WeakReference<MediaControllerView> controller;

        ControllerHandler(MediaControllerView player) {
            controller = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaControllerView view = controller.get();
            if (view == null || view.playerControl == null) return;

            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    view.hideControls();
                    break;

                case SHOW_PROGRESS:
                    pos = view.updateProgress();
                    // Reschedules only while not seeking, controls are shown and the player is
                    // playing. The delay lands on the next whole second, for example 12345 ms
                    // waits 1000 − 345 = 655 ms.
                    if (!view.seeking && view.controlsShown && view.playerControl.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    /**
     * ViewBuilder
     */
    public static class ViewBuilder {
        private Activity activity;
        private ViewGroup anchorView;
        private PlayerCallback playerControl;
        private boolean brightnessEnabled = true;
        private boolean volumeEnabled = true;
        private boolean seekEnabled = true;
        private int backIcon = R.drawable.icon_back;
        private int unlockIcon = R.drawable.ic_lock_open;
        private int nextIcon = R.drawable.ic_next;
        private int pauseIcon = R.drawable.ic_pause;
        private int playIcon = R.drawable.ic_play;
        private int previousIcon = R.drawable.ic_previous;
        private int ratio100Icon = R.drawable.ic_100;
        private int fitScreenIcon = R.drawable.ic_fit_screen;
        private int lockIcon = R.drawable.ic_lock;
        private String videoTitle = "";
        private SurfaceView surfaceView;

        public ViewBuilder setSurfaceView(SurfaceView surfaceView) {
            this.surfaceView = surfaceView;
            return this;

        }

        public ViewBuilder(Activity activity, PlayerCallback playerControl) {
            this.activity = activity;
            this.playerControl = playerControl;
        }

        public ViewBuilder setVideoTitle(String videoTitle) {
            this.videoTitle = videoTitle;
            return this;
        }

        public ViewBuilder setSeekEnabled(boolean seekEnabled) {
            this.seekEnabled = seekEnabled;
            return this;
        }

        public ViewBuilder setVolumeEnabled(boolean volumeEnabled) {
            this.volumeEnabled = volumeEnabled;
            return this;
        }

        public MediaControllerView attachTo(ViewGroup anchorView) {
            this.anchorView = anchorView;
            return new MediaControllerView(this);
        }
    }

    /**
     * MediaControllerView Listener
     **/
    public interface PlayerCallback {
        void onBackPressed();

        void seekTo(int position);

        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        boolean isPlaying();

        void onAspectChanged(String newAspectRatio);

        int getBufferPercentage();

        void toggleOrientation();

        boolean isCompleted();
    }

    /**
     * The track button appears only when there are two or more tracks.
     */
    public void setLanguageTrackVisible(int size) {
        languageButton.setVisibility(size > 1 ? VISIBLE : GONE);
    }

    private OnClickListener languageListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.showAudioTrackDialog();
        }
    };
}
