package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(playback): a skeleton with the members the screen uses
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setPlayWhenReady(boolean playWhenReady) {
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isStreaming() {
        return false;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return false;
    }

    int getCurrentPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
    }

    String getNowPlayingText() {
        return "";
    }

    void seekTo(int position) {
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return "com.allevan.music.CHRISTOPHERMARTIN.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.allevan.music.CHRISTOPHERMARTIN.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.allevan.music.CHRISTOPHERMARTIN.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.allevan.music.CHRISTOPHERMARTIN.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.allevan.music.CHRISTOPHERMARTIN.audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }
}
