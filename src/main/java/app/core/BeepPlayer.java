/*
 * Plays a short sound from a raw resource through one reusable MediaPlayer. setResourceId stores
 * the resource and calls refreshPlayer, which reads the beep preference and ringer mode and builds
 * a prepared player when none exists. playBeep then starts that player only while the last check
 * allowed beeping. Completion rewinds the player for the next beep, and most errors rebuild it.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import java.io.IOException;

public class BeepPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * beepEnabled holds the result of the last refresh, not a live check; mediaPlayer stays null
     * while no usable resource is set.
     */
    private boolean beepEnabled;
    private MediaPlayer mediaPlayer;
    private final Activity activity;
    private int resourceId;

    public BeepPlayer(Activity activity) {
        this.activity = activity;
        mediaPlayer = null;
        resourceId = -1;
    }

    private MediaPlayer createPlayer(Context context) {
        // Ids of 0 or below, including the initial -1, give null, so no player exists.
        if (resourceId > 0) {
            MediaPlayer player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            try {
                AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(resourceId);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The descriptor is closed right after setDataSource, whether or not that call
                    // succeeded.
                    descriptor.close();
                }
                player.setVolume(1.0f, 1.0f);
                player.prepare();
                return player;
            } catch (IOException exception) {
                // If loading or preparing throws IOException, the half-built player is released
                // and null is returned.
                player.release();
            }
        }
        return null;
    }

    // The beep is suppressed unless the ringer is in normal mode.
    private boolean shouldBeep(SharedPreferences prefs, Context context) {
        // A missing preference counts as true.
        boolean shouldBeep = prefs.getBoolean("preferences_play_beep", true);
        if (shouldBeep) {
            AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                shouldBeep = false;
            }
        }
        return shouldBeep;
    }

    private void refreshPlayer() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        beepEnabled = shouldBeep(preferences, activity);
        // An existing player is kept, so a later setResourceId with another id does not change the
        // sound while that player lives.
        if (beepEnabled && mediaPlayer == null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = createPlayer(activity);
        }
    }

    public void playBeep() {
        if (beepEnabled && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Frees the player when its activity is destroyed.
     */
    public synchronized void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setResourceId(int value) {
        resourceId = value;
        refreshPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Rewinds so the next start plays the sound from its beginning.
        mediaPlayer.seekTo(0);
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        // Server-died errors leave the player as it is; any other error releases it and builds a
        // new one, and returning true marks the error as handled.
        if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            mp.release();
            mediaPlayer = null;
            refreshPlayer();
        }
        return true;
    }
}
