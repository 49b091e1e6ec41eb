// Stand-in for ExoPlayer 2's SimpleExoPlayer: plays through one android.media.MediaPlayer and
// reports the states 1 idle, 2 buffering, 3 ready, 4 ended (errors end in idle). HTTP media is
// first fetched into the data source's cache folder; file media plays from its path.
package com.google.android.exoplayer2;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    /**
     * Events always go out on the main looper. The library's player delivers them on the looper of
     * the thread that built it, when that thread has one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final MediaPlayer player;
    private final LoadControl loadControl;
    private final Renderer[] renderers;
    private final int audioSessionId;

    // All below are guarded by lock. The load control is never called while lock is held.
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private boolean prepared;
    private boolean started;
    private boolean released;
    // Bumped by every prepare, stop and release, so that late work of an older one is dropped.
    private int generation;
    private long position;
    private long duration;
    private Surface surface;

    /**
     * The track selector is not used. onPrepared picks the tracks itself: audio always, and video
     * only when the media has a picture.
     */
    SimpleExoPlayer(DefaultRenderersFactory renderersFactory, DefaultTrackSelector trackSelector,
                    LoadControl loadControl) {
        this.loadControl = loadControl;
        renderers = renderersFactory.createRenderers();
        // Made on the caller's (main) thread, so the player's callbacks arrive on the main looper.
        player = new MediaPlayer();
        audioSessionId = player.getAudioSessionId();
        Callbacks callbacks = new Callbacks();
        player.setOnPreparedListener(callbacks);
        player.setOnCompletionListener(callbacks);
        player.setOnErrorListener(callbacks);
        player.setOnInfoListener(callbacks);
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * A null view throws here, whereas the library's player takes null to clear the video output.
     * The size-change callback does nothing.
     */
    public void setVideoTextureView(TextureView textureView) {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                setSurface(new Surface(surfaceTexture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        if (textureView.isAvailable()) {
            setSurface(new Surface(textureView.getSurfaceTexture()));
        }
    }

    public int getPlaybackState() {
        synchronized (lock) {
            return state;
        }
    }

    public boolean getPlayWhenReady() {
        synchronized (lock) {
            return playWhenReady;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (lock) {
            if (this.playWhenReady == playWhenReady) {
                return;
            }
            this.playWhenReady = playWhenReady;
            updatePlaying();
            postStateChanged(playWhenReady, state);
        }
    }

    /**
     * The playback state is left as it is, even after the end. The library's player goes back to
     * buffering while a seek is carried out.
     */
    public void seekTo(long positionMs) {
        synchronized (lock) {
            position = positionMs;
            // Before the media is prepared the position is kept and applied once it is.
            if (prepared) {
                player.seekTo((int) positionMs);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPositionDiscontinuity();
                }
            }
        });
    }

    public boolean isCurrentWindowSeekable() {
        synchronized (lock) {
            return prepared && duration > 0;
        }
    }

    public long getCurrentPosition() {
        synchronized (lock) {
            if (prepared && state != STATE_ENDED) {
                position = player.getCurrentPosition();
            }
            return position;
        }
    }

    /**
     * This gives 0 while no duration is known, where the library's player gives C.TIME_UNSET.
     */
    public long getDuration() {
        synchronized (lock) {
            return duration;
        }
    }

    // The platform player holds the whole file once prepared, so all of it is buffered.
    public long getBufferedPosition() {
        synchronized (lock) {
            return prepared ? duration : 0;
        }
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /**
     * resetState is ignored here. The library's player uses it to decide whether the timeline and
     * manifest are reset.
     */
    public void prepare(final ExtractorMediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int gen;
        synchronized (lock) {
            if (released) {
                return;
            }
            gen = ++generation;
            resetPlayer();
            if (resetPosition) {
                position = 0;
            }
            duration = 0;
            setLoading(true);
            setState(STATE_BUFFERING);
        }
        synchronized (loadControl) {
            loadControl.onPrepared();
        }
        Uri uri = mediaSource.uri;
        if (uri == null) {
            // like the real player, a source it cannot open fails on the playback side, not in the caller
            synchronized (lock) {
                if (gen == generation) {
                    fail(new IllegalArgumentException("no media uri"));
                }
            }
            return;
        }
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            File cached = mediaSource.dataSourceFactory.cache.read(uri.toString());
            if (cached != null) {
                open(gen, cached.getPath());
            } else {
                fetch(gen, mediaSource.dataSourceFactory, uri.toString());
            }
        } else {
            open(gen, scheme == null || "file".equals(scheme) ? uri.getPath() : uri.toString());
        }
    }

    public void stop() {
        synchronized (lock) {
            if (released) {
                return;
            }
            generation++;
            resetPlayer();
            setLoading(false);
            setState(STATE_IDLE);
        }
        synchronized (loadControl) {
            loadControl.onStopped();
        }
    }

    public void release() {
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            generation++;
            prepared = false;
            started = false;
            player.release();
            if (surface != null) {
                surface.release();
                surface = null;
            }
            mainHandler.removeCallbacksAndMessages(null);
        }
        synchronized (loadControl) {
            loadControl.onReleased();
        }
    }

    private void open(int gen, String path) {
        synchronized (lock) {
            if (gen != generation) {
                return;
            }
            try {
                player.setDataSource(path);
                // Set again after each reset, so video keeps drawing to the texture view.
                if (surface != null) {
                    player.setSurface(surface);
                }
                player.prepareAsync();
            } catch (Exception e) {
                fail(e);
            }
        }
    }

    // Downloads the whole file into the cache, then plays it from there.
    private void fetch(final int gen, final CacheDataSourceFactory factory, final String url) {
        new Thread("media-fetch") {
            @Override
            public void run() {
                Allocator allocator = loadControl.getAllocator();
                byte[] buffer = null;
                File part = null;
                try {
                    part = factory.cache.startWrite(url);
                    HttpURLConnection connection = factory.upstream.open(url);
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) {
                        connection.disconnect();
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    buffer = allocator.allocate();
                    InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(part);
                    try {
                        int count;
                        while ((count = input.read(buffer)) >= 0) {
                            output.write(buffer, 0, count);
                            // The platform player needs the whole file, so nothing is playable
                            // before it is complete: 0 µs are buffered.
                            while (isCurrent(gen) && !shouldContinueLoading(0)) {
                                Thread.sleep(100);
                            }
                            if (!isCurrent(gen)) {
                                return;
                            }
                        }
                    } finally {
                        output.close();
                        input.close();
                        connection.disconnect();
                    }
                    File file = factory.cache.commit(url, part);
                    part = null;
                    open(gen, file.getPath());
                } catch (Exception e) {
                    synchronized (lock) {
                        if (gen == generation) {
                            fail(e);
                        }
                    }
                } finally {
                    if (buffer != null) {
                        allocator.release(buffer);
                    }
                    if (part != null) {
                        factory.cache.endWrite(url, part);
                        part.delete();
                    }
                }
            }
        }.start();
    }

    private boolean isCurrent(int gen) {
        synchronized (lock) {
            return gen == generation;
        }
    }

    private boolean shouldContinueLoading(long bufferedDurationUs) {
        synchronized (loadControl) {
            return loadControl.shouldContinueLoading(bufferedDurationUs);
        }
    }

    // Moves from buffering to ready when the load control agrees or nothing is left to load.
    private void checkReady(int gen, boolean rebuffering) {
        long bufferedUs;
        synchronized (lock) {
            if (gen != generation || state != STATE_BUFFERING) {
                return;
            }
            bufferedUs = (duration - position) * 1000;
        }
        boolean start;
        synchronized (loadControl) {
            start = loadControl.shouldStartPlayback(bufferedUs, rebuffering);
        }
        synchronized (lock) {
            // The file is wholly local, so the source is fully loaded and playback starts.
            boolean fullyLoaded = prepared;
            if (gen == generation && (start || fullyLoaded)) {
                setState(STATE_READY);
                setLoading(false);
                updatePlaying();
            }
        }
    }

    private void setSurface(Surface newSurface) {
        synchronized (lock) {
            Surface old = surface;
            surface = newSurface;
            if (!released) {
                player.setSurface(newSurface);
            }
            if (old != null) {
                old.release();
            }
        }
    }

    // Called with lock held.
    private void resetPlayer() {
        if (prepared && state != STATE_ENDED) {
            position = player.getCurrentPosition();
        }
        player.reset();
        prepared = false;
        started = false;
    }

    // Called with lock held. The position kept is the last one read before the error.
    private void fail(Exception cause) {
        generation++;
        prepared = false;
        resetPlayer();
        setLoading(false);
        setState(STATE_IDLE);
        final ExoPlaybackException error = new ExoPlaybackException(cause);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    // Called with lock held.
    private void updatePlaying() {
        if (playWhenReady && !started && prepared && state == STATE_READY) {
            player.start();
            started = true;
        } else if (!playWhenReady && started) {
            player.pause();
            started = false;
        }
    }

    // Called with lock held.
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        postStateChanged(playWhenReady, newState);
    }

    // Called with lock held.
    private void setLoading(final boolean isLoading) {
        if (loading == isLoading) {
            return;
        }
        loading = isLoading;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onLoadingChanged(isLoading);
                }
            }
        });
    }

    private void postStateChanged(final boolean playWhenReady, final int playbackState) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    private class Callbacks implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            final int gen;
            boolean hasVideo;
            synchronized (lock) {
                if (released) {
                    return;
                }
                gen = generation;
                prepared = true;
                duration = Math.max(0, player.getDuration());
                hasVideo = player.getVideoHeight() > 0;
                if (position > 0) {
                    player.seekTo((int) position);
                }
            }
            // Every file has sound; the video renderer gets a track when the media has a picture.
            final TrackGroupArray trackGroups = new TrackGroupArray();
            final TrackSelectionArray trackSelections = new TrackSelectionArray(
                    renderers[0], hasVideo ? renderers[1] : null);
            synchronized (loadControl) {
                loadControl.onTracksSelected(renderers, trackGroups, trackSelections);
            }
            // Only track changes are reported. This stub never calls onTimelineChanged, which the
            // library's player calls once the source's timeline is known, nor
            // onPlaybackParametersChanged.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Player.EventListener listener : listeners) {
                        listener.onTracksChanged(trackGroups, trackSelections);
                    }
                }
            });
            checkReady(gen, false);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (lock) {
                if (released || !prepared) {
                    return;
                }
                started = false;
                position = duration;
                setState(STATE_ENDED);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            synchronized (lock) {
                if (!released) {
                    fail(new IOException("media player error " + what + ", " + extra));
                }
            }
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            int gen;
            synchronized (lock) {
                if (released || !prepared) {
                    return false;
                }
                gen = generation;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_READY) {
                    setState(STATE_BUFFERING);
                }
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                checkReady(gen, true);
            }
            return false;
        }
    }
}
