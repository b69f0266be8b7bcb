/*
 * Makes one MediaPlayer per track in play and releases it before the next track, and on stop,
 * error and destroy. Commands arrive as started intents whose action selects play, pause, stop,
 * previous or next, and bound screens also call the package methods directly. setState is the one
 * place that records the state, copies it into the playlist's playerState and broadcasts
 * STATE_CHANGED; when playing, it starts the one-second position reports. Every broadcast carries
 * the prefix and the default category.
 */
package com.mivorio.dev711926.app761212;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The screens bind it to share their playlist and start it
 * with the play, pause, stop, previous and next actions; it reports its state, position, track
 * text and errors by broadcast. Asset tracks are read from the playlist's folder in the assets,
 * remote tracks are streamed from their URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; getPosition, getDuration and seekTo act only in
     * Playing and Paused.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.dev711926.app761212.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * The offset in ms at which the next track that is played starts.
     */
    int startPosition;

    private Playlist playlist;
    /**
     * False by default, so a playlist that is handed over does nothing until autostart is switched
     * on.
     */
    private boolean autoStart;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * play sets this to false for assets and true for any other uri; isStreaming also requires a
     * state other than Stopped.
     */
    private boolean streaming;
    /**
     * The handler is created with the service, so the updater runs on the main thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Reports the position every second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing, because no new post is made.
            if (state == PlayerState.Playing) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
                sendBroadcast(intent);
                // Posting itself again keeps up one report per second until the state changes.
                handler.postDelayed(positionUpdater, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index gives -1, which play treats as invalid, so it falls back to the
            // current track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // Play on the paused track resumes it; any other track starts from startPosition.
            if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // movePrevious and advance move the current index, and play is called only when they
            // return true; otherwise the command plays nothing.
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Starts the track at the index of the playlist; an invalid index plays the current track,
     * or the first one in play order.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index of -1 with a current track keeps that track; with none, advance picks one
        // first.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        // The previous player is released before a new one is made, so two tracks never play at
        // once; release also stops the position reports.
        release();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing and the two broadcasts go out before the data source is set, so listeners hear
        // of the new track even when opening it fails straight after.
        setState(PlayerState.Preparing);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(textIntent);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // Asset uris are relative to the playlist's folder: folder "music" and uri
                    // "a.mp3" open "music/a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            // prepareAsync returns at once, and onPrepared or onError follows through the player's
            // callbacks.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure here stops the player and broadcasts ERROR; a null exception message falls
            // back to the exception's toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void stop() {
        release();
        // startPosition is cleared so the next play starts from the beginning.
        startPosition = 0;
        // Nothing is broadcast when the player is already stopped, so a repeated stop sends
        // nothing.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        release();
        setState(PlayerState.Stopped);
        Intent intent = newBroadcast("ERROR");
        // The message is prefixed with the track title when there is one: title "Intro" and
        // message "boom" give "Intro: boom".
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", currentItem != null ? currentItem.title + ": " + message : message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition applies once: it is cleared after the seek, so later tracks begin at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * A finished track moves on as the repeat and shuffle modes say, or the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // The player type extra is always 0 here.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
        if (newState == PlayerState.Playing) {
            // Removing any pending report first keeps a single updater chain even when Playing is
            // set again, as on resume.
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, 1000);
        }
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With autostart on, a playlist that is handed over starts playing at once.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist learns the current state at once, before any later setState.
            playlist.playerState = state;
            if (autoStart && state == PlayerState.Stopped) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The position in ms, or -1 without a prepared track.
     */
    int getPosition() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in ms, or -1 when it is not known.
     */
    int getDuration() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
        }
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True while the player is stopped, so a new play starts from the beginning.
     */
    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    PlayerState getPlayerState() {
        return state;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the repeat and shuffle getters report OFF and SEQUENTIAL, and
        // setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getNowPlayingText() {
        // Falls back to the no_track string until a track has been played.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }
}
