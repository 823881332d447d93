/*
 * Stand-in for the parts of a device's media engine that Robolectric's MediaPlayer shadow leaves
 * out: the size and audio tracks of a video, track selection, and a duration of 0 (not a crash)
 * while no source is set. Registered with @Config(shadows = ...) by the player tests and the start
 * runner; it is not part of the app.
 */
package device;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
    private static final Map<DataSource, int[]> VIDEOS = new HashMap<>();
    private int selectedTrack = -1;

    /** A playable video: its length in ms, its size, and how many audio tracks follow its video track. */
    public static void addVideo(DataSource source, int duration, int width, int height, int audioTracks) {
        addMediaInfo(source, new MediaInfo(duration, 0));
        VIDEOS.put(source, new int[]{width, height, audioTracks});
    }

    private int[] video() {
        int[] video = getDataSource() == null ? null : VIDEOS.get(getDataSource());
        return video == null ? new int[3] : video;
    }

    @Override
    @Implementation
    protected int getDuration() {
        return getMediaInfo() == null ? 0 : super.getDuration();
    }

    @Override
    @Implementation
    protected int getVideoWidth() {
        return video()[0];
    }

    @Override
    @Implementation
    protected int getVideoHeight() {
        return video()[1];
    }

    /** Track 0 is the video; the audio tracks follow it. */
    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        int audioTracks = video()[2];
        MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[audioTracks + 1];
        for (int i = 0; i < tracks.length; i++) {
            int type = i == 0 ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
            // Each track carries an empty MediaFormat, whereas a device fills the format from the
            // media.
            tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, new MediaFormat()));
        }
        return tracks;
    }

    @Implementation
    protected void selectTrack(int index) {
        selectedTrack = index;
    }

    @Implementation
    protected int getSelectedTrack(int trackType) {
        if (selectedTrack < 0 && trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && video()[2] > 0) return 1;
        // One index is kept for all track types, video included, while MediaPlayer reports the
        // selected track of the type asked for.
        return selectedTrack;
    }
}
