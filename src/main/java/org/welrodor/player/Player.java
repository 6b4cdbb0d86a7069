/*
 * Keeps one process-wide player holding a copied track queue, a current index and at most one
 * MediaPlayer, which is released and rebuilt each time the index moves. play, next, prev and
 * toggle all go through playAt or stop, which reset prepared, set playing and then notify
 * listeners of the track and the state. Preparation is asynchronous: the prepared listener starts
 * playback only if playing is still true, and completion advances to the next track. Listener
 * calls run at once on the main thread and are posted to it from other threads.
 */
package org.welrodor.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welrodor.model.Track;

/** Общий плеер на MediaPlayer: очередь треков, слушатели на главном потоке. */
public final class Player {
    public interface Listener {
        void onTrackChanged(Track t);
        void onPlayStateChanged();
    }

    private static Player inst;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Track> queue = new ArrayList<>();
    /**
     * -1, or any value past the queue end, means idle: current and index() both treat it as no
     * track.
     */
    private int index = -1;
    private MediaPlayer mp;
    /**
     * prepared means prepareAsync has finished, so the player may be started, paused or queried.
     * playing is what the user asked for and can be true while the track is still preparing.
     */
    private boolean prepared, playing;

    private Player() {}

    public static synchronized Player get() {
        if (inst == null) inst = new Player();
        return inst;
    }

    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /** Plays queue from index; the queue is copied. */
    public void play(List<Track> q, int i) {
        queue.clear();
        queue.addAll(q);
        playAt(i);
    }

    private void playAt(int i) {
        // Releasing first keeps at most one MediaPlayer alive. An out-of-range i leaves current
        // null and playing false.
        release();
        index = i;
        Track t = current();
        // A track without url stays current but plays nothing.
        playing = t != null && t.url != null;
        if (playing) {
            mp = new MediaPlayer();
            // If the user paused during preparation, playing is already false and the track stays
            // paused at its start.
            mp.setOnPreparedListener(m -> { prepared = true; if (playing) m.start(); stateChanged(); });
            mp.setOnCompletionListener(m -> next());
            // Returning true marks the error as handled, so the completion listener is not called
            // and the queue does not advance.
            mp.setOnErrorListener((m, what, extra) -> { release(); playing = false; stateChanged(); return true; });
            try {
                mp.setDataSource(t.url);
                mp.prepareAsync();
            } catch (Exception e) {
                release();
                playing = false;
            }
        }
        trackChanged();
        stateChanged();
    }

    /** Pauses or resumes; a current track whose player was lost starts again. */
    public void toggle() {
        if (current() == null) return;
        // mp is null after an error or a failed start; playAt rebuilds it at the same index.
        if (mp == null) { playAt(index); return; }
        playing = !playing;
        // Before preparation only the flag flips; the prepared listener reads it later.
        if (prepared) { if (playing) mp.start(); else mp.pause(); }
        stateChanged();
    }

    /** Past the last track the queue ends and the player goes idle. */
    public void next() {
        if (index + 1 < queue.size()) playAt(index + 1);
        else stop();
    }

    public void prev() {
        // On the first track prev restarts it instead of moving; seekTo does nothing until the
        // track is prepared.
        if (index > 0) playAt(index - 1);
        else seekTo(0);
    }

    public void seekTo(int ms) { if (mp != null && prepared) mp.seekTo(ms); }

    /** null while idle. */
    public Track current() { return index >= 0 && index < queue.size() ? queue.get(index) : null; }
    /** -1 while idle. */
    public int index() { return current() != null ? index : -1; }
    public int queueSize() { return queue.size(); }
    public boolean isPlaying() { return playing; }
    public int duration() { return mp != null && prepared ? Math.max(0, mp.getDuration()) : 0; }
    public int position() { return mp != null && prepared ? Math.max(0, mp.getCurrentPosition()) : 0; }

    private void stop() {
        release();
        // With the queue cleared, current returns null, which PlayerService and the mini player
        // treat as idle.
        queue.clear();
        index = -1;
        playing = false;
        trackChanged();
        stateChanged();
    }

    private void release() {
        if (mp != null) { mp.release(); mp = null; }
        prepared = false;
    }

    private void trackChanged() {
        Track t = current();
        onMain(() -> { for (Listener l : listeners) l.onTrackChanged(t); });
    }

    private void stateChanged() { onMain(() -> { for (Listener l : listeners) l.onPlayStateChanged(); }); }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
