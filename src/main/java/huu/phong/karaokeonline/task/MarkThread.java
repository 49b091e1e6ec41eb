/*
 * Scores a singer by turning each recorded buffer, queued by addSample with its media time, into
 * an FFT on this thread and comparing the averages fft.calcAvg returns for 85–255 and 10000–22000.
 * It then walks the lyric lines in order. Inside a line's window, voiced buffers count as marked
 * until one weak buffer fails that line. In out-of-range stretches between lines, voiced buffers
 * only add to the count, which lowers the score. Once the thread is cancelled, run writes score
 * and fullSong into the Mark that getMark returns, so callers should read it after the thread has
 * finished.
 */
package huu.phong.karaokeonline.task;

import android.widget.Toast;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.fft.FFT;
import huu.phong.karaokeonline.model.Mark;
import huu.phong.karaokeonline.model.TextData;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MarkThread extends KaraokeThread {
    private List<TextData> lyrics;
    private int lineIndex;
    
    /**
     * Set on the first sample, so the lyric list, the FFT and realArray are built once, on this
     * thread, when data first arrives.
     */
    private boolean markPrepared;
    /**
     * True when the first lyric line starts at or after the first buffer's media time; fullSong
     * needs it.
     */
    private boolean head;
    private TextData current;
    /**
     * True while media time is inside the current line's scoring window.
     */
    private boolean compute;
    private int markedBuffers;
    /**
     * Once any buffer in the current line falls below the voice threshold, the rest of that line
     * adds to countedBuffers but never to markedBuffers; cleared when the next line is taken.
     */
    private boolean failed;
    /**
     * Set when a line starts; cleared only when the next line begins 5000 ms or more after the
     * current media time.
     */
    private boolean outRange;
    private int countedBuffers;
    
    private FFT fft;
    private float[] realArray;
    
    /**
     * Filled by addSample from the recording thread and drained here; the two queues stay paired
     * by order.
     */
    private Queue<short[]> samples = new ConcurrentLinkedQueue<>();
    private Queue<Long> mediaTimes = new ConcurrentLinkedQueue<>();
    
    private Mark mMark = new Mark();
    
    // counts consecutive samples with too much high frequency energy
    private int numberOfFailed;
    /**
     * Keeps the using_microphone message to one showing per MarkThread.
     */
    private boolean notified;
    
    public MarkThread(KaraokeActivity context) {
        super(context);
    }
    
    /**
     * Ignored while already running; a MarkThread is started at most once.
     */
    public void execute() {
        if (isRunning()) {
            System.out.println("mark thread is running");
            return;
        }
        start();
    }
    
    @Override
    public void run() {
        mStatus = Status.RUNNING;

        while (!isCancelled()) {

            if (!samples.isEmpty()) {
                short[] sample = samples.poll();
                // The time is already queued, because addSample adds the time before the sample
                // and this branch only runs once a sample is present.
                long mediaTime = mediaTimes.poll();

                if (!markPrepared) {
                    markPrepared = true;
                    lyrics = mContext.getLyric().getTextData();

                    // The recorder reads BUFFER_SIZE / 2 shorts; the FFT size is that number
                    // rounded up to a power of two, e.g. 1764 shorts gives 2048.
                    int bufferSize = nextPowerOfTwo(RecordThread.BUFFER_SIZE / 2);
                    fft = new FFT(bufferSize, RecordThread.SAMPLE_RATE);
                    realArray = new float[bufferSize];

                    // lineIndex is still 0 here, so scoring starts from the first lyric line.
                    current = lyrics.get(lineIndex);
                    head = current.tick >= mediaTime;
                }

                // Scales each 16-bit sample to roughly -1..1 before the transform.
                for (int i = 0; i < sample.length && i < realArray.length; i++) {
                    realArray[i] = ((float) sample[i] / Short.MAX_VALUE);
                }

                fft.forward(realArray);

                float avgHigh = fft.calcAvg(10000, 22000);
                float avg = fft.calcAvg(85, 255);

                // A high-band average above 2 counts toward numberOfFailed; 10 such buffers in a
                // row show the message once.
                if (avgHigh > 2f) {
                    numberOfFailed++;

                    if (!notified && numberOfFailed >= 10) {
                        notified = true;
                        mContext.showMessage(R.string.using_microphone, Toast.LENGTH_SHORT);
                    }
                } else {
                    numberOfFailed = 0;
                }

                // Both averages are capped at 20 and high energy is weighted five times, e.g. avg
                // 12 and avgHigh 1 give 12 - 5 = 7, which counts as voice (>= 3). Any avgHigh
                // above 1.5 forces the ratio to 0.
                float ratio = Math.min(avg, 20) - 5 * Math.min(avgHigh, 20);

                if (avgHigh > 1.5f) {
                    ratio = 0;
                }
                
                // The line's start has been reached, so scoring begins; outRange stays set from
                // now on until a long gap clears it.
                if (!compute && current.tick <= mediaTime) {
                    compute = true;
                    if (!outRange) {
                        outRange = true;
                        System.out.println("set out range to true");
                    }
                } else if (!compute && outRange) {
                    // singing where there is no lyric counts against the score
                    if (ratio >= 3) {
                        countedBuffers++;
                        System.out.println("don't sing while have no lyric");
                    }
                } else if (compute && current.tick + Math.min(current.diff, 2000) >= mediaTime) {
                    if (ratio >= 3) {
                        if (!failed) {
                            markedBuffers++;
                        }
                    } else {
                        failed = true;
                    }

                    countedBuffers++;
                } else if (compute && current.tick + current.diff <= mediaTime) {
                    compute = false;

                    while (true) {
                        lineIndex++;

                        if (lineIndex >= lyrics.size()) {
                            break;
                        }

                        current = lyrics.get(lineIndex);

                        if (current.tick + current.diff >= mediaTime) {
                            break;
                        }
                    }

                    if (current.tick - mediaTime >= 5000) {
                        outRange = false;
                        System.out.println("stop out range");
                    }
                    
                    failed = false;
                }
            } else {
                // Sleeps until addSample notifies lock.
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        System.out.println("interrupt in mark thread");
                    }
                }
            }
        }
        
        // lyrics is still null if no sample ever arrived, and then the Mark keeps its defaults.
        if (lyrics != null) {
            // Counts as a full song only when every line was passed and recording began before the
            // first line.
            mMark.fullSong = lineIndex >= lyrics.size() && head;
            if (countedBuffers > 0) {
                // Integer percentage: 30 marked out of 40 counted buffers gives 75. When nothing
                // was counted, the score keeps its default.
                mMark.score = markedBuffers * 100 / countedBuffers;
            }
        }
        
        mStatus = Status.FINISHED;
    }
    
    public void addSample(long mediaTime, short[] data, int recordSize) {
        // Copies the buffer, because the recorder reuses the same array for its next read.
        short[] sample = Arrays.copyOfRange(data, 0, recordSize);
        mediaTimes.add(mediaTime);
        samples.add(sample);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    // rounds up to the next power of two
    private int nextPowerOfTwo(int num) {
        // Smears the highest set bit into all lower bits, then adds one, e.g. 1764 -> 1763 -> 2047
        // -> 2048; an exact power such as 2048 stays 2048.
        num--;
        num |= num >> 1;
        num |= num >> 2;
        num |= num >> 4;
        num |= num >> 8;
        num |= num >> 16;
        num++;
        return num;
    }
    
    public Mark getMark() {
        return mMark;
    }
}
