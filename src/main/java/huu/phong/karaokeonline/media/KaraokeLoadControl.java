package huu.phong.karaokeonline.media;

import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.PriorityTaskManager;
import com.google.android.exoplayer2.util.Util;

/**
 * {@link LoadControl} implementation that allows a fixed period of buffered media and reports the
 * buffering state to an {@link OnBufferingListener}.
 */
public final class KaraokeLoadControl implements LoadControl {

    public static final int DEFAULT_MIN_BUFFER_MS = 30000;
    public static final int DEFAULT_MAX_BUFFER_MS = 60000;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    /**
     * Ordered from most to least buffered. Only BELOW_LOW_WATERMARK forces loading.
     */
    private static final int ABOVE_HIGH_WATERMARK = 0;
    private static final int BETWEEN_WATERMARKS = 1;
    private static final int BELOW_LOW_WATERMARK = 2;

    private final DefaultAllocator allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    private final PriorityTaskManager priorityTaskManager;

    private int targetBufferSize;
    private boolean isBuffering;

    private OnBufferingListener mListener;

    /**
     * Constructs a new instance, using the {@code DEFAULT_*} constants defined in this class.
     *
     */
    public KaraokeLoadControl(OnBufferingListener listener) {
        this(listener, new DefaultAllocator(true, 64 * 1024));
    }

    /**
     * Constructs a new instance, using the {@code DEFAULT_*} constants defined in this class.
     *
     * @param allocator The {@link DefaultAllocator} from which the loader's memory is allocated.
     */
    public KaraokeLoadControl(OnBufferingListener listener, DefaultAllocator allocator) {
        this(listener, allocator, DEFAULT_MIN_BUFFER_MS, DEFAULT_MAX_BUFFER_MS,
                DEFAULT_BUFFER_FOR_PLAYBACK_MS, DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
    }

    /**
     * Constructs a new instance.
     *
     * @param allocator The {@link DefaultAllocator} from which the loader's memory is allocated.
     * @param minBufferMs The minimum duration of media that the player will attempt to ensure is
     *     buffered at all times, in milliseconds.
     * @param maxBufferMs The maximum duration of media that the player will attempt to buffer, in
     *     milliseconds.
     * @param bufferForPlaybackMs The duration of media that must be buffered for playback to start
     *     or resume following a user action such as a seek, in milliseconds.
     * @param bufferForPlaybackAfterRebufferMs The default duration of media that must be buffered
     *     for playback to resume after a rebuffer, in milliseconds. A rebuffer is defined to be
     *     caused by buffer depletion rather than a user action.
     */
    public KaraokeLoadControl(OnBufferingListener listener, DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
                              long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
        this(listener, allocator, minBufferMs, maxBufferMs, bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs, null);
    }

    /**
     * @param allocator The {@link DefaultAllocator} from which the loader's memory is allocated.
     * @param minBufferMs The minimum duration of media that the player will attempt to ensure is
     *     buffered at all times, in milliseconds.
     * @param maxBufferMs The maximum duration of media that the player will attempt to buffer, in
     *     milliseconds.
     * @param bufferForPlaybackMs The duration of media that must be buffered for playback to start
     *     or resume following a user action such as a seek, in milliseconds.
     * @param bufferForPlaybackAfterRebufferMs The default duration of media that must be buffered
     *     for playback to resume after a rebuffer, in milliseconds. A rebuffer is defined to be
     *     caused by buffer depletion rather than a user action.
     * @param priorityTaskManager If not null, registers itself as a task with priority 0
     *     during loading periods, and unregisters itself during draining periods.
     */
    public KaraokeLoadControl(OnBufferingListener listener, DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
                              long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs,
                              PriorityTaskManager priorityTaskManager) {
        mListener = listener;
        this.allocator = allocator;
        // Multiplying by 1000L keeps the math in long. 30000 ms becomes 30,000,000 µs, whereas an
        // int product would overflow above 2,147,483 ms.
        this.minBufferUs = minBufferMs * 1000L;
        this.maxBufferUs = maxBufferMs * 1000L;
        this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        this.priorityTaskManager = priorityTaskManager;
    }

    @Override
    public void onPrepared() {
        reset(false);
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups,
                                 TrackSelectionArray trackSelections) {
        // Recomputed from zero on each selection. Only renderers with a non-null selection at the
        // same index contribute.
        targetBufferSize = 0;
        for (int i = 0; i < renderers.length; i++) {
            if (trackSelections.get(i) != null) {
                targetBufferSize += Util.getDefaultBufferSize(renderers[i].getTrackType());
            }
        }
        allocator.setTargetBufferSize(targetBufferSize);
    }

    @Override
    public void onStopped() {
        reset(true);
    }

    @Override
    public void onReleased() {
        reset(true);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
        // A rebuffer waits for 5,000,000 µs by default, instead of 2,500,000.
        long minBufferDurationUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        // A threshold of zero or less starts playback at once.
        return minBufferDurationUs <= 0 || bufferedDurationUs >= minBufferDurationUs;
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs) {
        int bufferTimeState = getBufferTimeState(bufferedDurationUs);
        boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferSize;
        boolean wasBuffering = isBuffering;
        // Hysteresis. Below min it always loads and above max it stops. Between them it keeps
        // loading only if it already was and allocator.getTotalBytesAllocated() is under
        // targetBufferSize. Example: 45 s buffered while loading keeps going. Once loading stops
        // between the marks, it resumes only after dropping under 30 s.
        isBuffering = bufferTimeState == BELOW_LOW_WATERMARK
                || (bufferTimeState == BETWEEN_WATERMARKS && isBuffering && !targetBufferSizeReached);
        // Only transitions call add(0) or remove(0), so each add(0) is matched by one remove(0).
        if (priorityTaskManager != null && isBuffering != wasBuffering) {
            if (isBuffering) {
                priorityTaskManager.add(0);
            } else {
                priorityTaskManager.remove(0);
            }
        }
        // The listener is called on every poll, not only when the state changes.
        if (mListener != null) {
            mListener.onBuffering(isBuffering, bufferedDurationUs);
        }
        return isBuffering;
    }

    private int getBufferTimeState(long bufferedDurationUs) {
        // A buffer of exactly minBufferUs or exactly maxBufferUs counts as BETWEEN_WATERMARKS.
        return bufferedDurationUs > maxBufferUs ? ABOVE_HIGH_WATERMARK
                : (bufferedDurationUs < minBufferUs ? BELOW_LOW_WATERMARK : BETWEEN_WATERMARKS);
    }

    private void reset(boolean resetAllocator) {
        targetBufferSize = 0;
        // Unregisters before isBuffering is cleared, so a pending add(0) still gets its remove(0).
        if (priorityTaskManager != null && isBuffering) {
            priorityTaskManager.remove(0);
        }
        isBuffering = false;
        // onPrepared keeps the allocator. Stop and release also call reset().
        if (resetAllocator) {
            allocator.reset();
        }
    }

    public interface OnBufferingListener {
        void onBuffering(boolean isBuffering, long bufferedDurationUs);
    }
}
