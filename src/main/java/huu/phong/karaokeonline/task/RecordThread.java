/*
 * Records the microphone in step with the ExoPlayer and feeds two optional sessions on one
 * AudioRecord: saving to MP3 through ConvertThread, and marking through MarkThread. The outer loop
 * waits on lock until toggleSave or toggleMark sets a flag. It then rebuilds the AudioRecord and
 * waits for playback to start. After that it reads buffers, stamping each with the player
 * position, until both sessions end. A session ends on its stop flag, a read error, cancellation
 * or pause, and hands a Record or Mark (or null) to the activity. stopThread ends the outer loop;
 * cancel only sets mCancel, which abandons the current sessions.
 */
package huu.phong.karaokeonline.task;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Environment;
import android.os.Process;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.model.Mark;
import huu.phong.karaokeonline.model.Properties;
import huu.phong.karaokeonline.model.Record;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.Lame;
import huu.phong.karaokeonline.tools.Utils;

import java.util.Date;

public class RecordThread extends KaraokeThread {
    // check record thread is running
    private boolean running = true;
    // setting
    public static final int SAMPLE_RATE = 44100;
    /**
     * Size in bytes reported by getMinBufferSize for 44100 Hz mono 16-bit, or 2048 on an error
     * value; reads use half of it in shorts.
     */
    public static final int BUFFER_SIZE;
    // media player is used to play media
    private SimpleExoPlayer mMediaPlayer;
    // audio record is used to record voice
    private AudioRecord mAudioRecord;
    // echo canceler
    private AcousticEchoCanceler echoCanceler;
    // noise suppressor
    private NoiseSuppressor noiseSuppressor;
    // setting
    private Setting setting;
    // mark thread
    private MarkThread markThread;
    // convert thread
    private ConvertThread convertThread;
    
    // flags to check state
    private boolean mMark;
    private boolean mSave;
    /**
     * A prepared flag is set once its session's worker (ConvertThread or MarkThread) has been
     * created for the current session.
     */
    private boolean markPrepared;
    private boolean savePrepared;
    /**
     * Stop requests, set by the toggles or by error, cancel or pause, and acted on while handling
     * the next buffer.
     */
    private boolean stopMark;
    private boolean stopSave;
    
    static {
        int temp = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Both error codes fall back to a fixed 2048-byte buffer, so BUFFER_SIZE is always a
        // usable positive size.
        if (temp == AudioRecord.ERROR || temp == AudioRecord.ERROR_BAD_VALUE) {
            temp = 2048;
        }
        BUFFER_SIZE = temp;
    }
    
    public RecordThread(KaraokeActivity context) {
        super(context);
        setting = Setting.getInstance();

    }
    
    /**
     * The player and initial session flags are stored only when starting; while running the
     * toggles change the flags.
     */
    public void execute(SimpleExoPlayer mediaPlayer, boolean save, boolean mark) {
        if (isRunning()) {
            System.out.println("record thread is running");
        } else {
            mMediaPlayer = mediaPlayer;
            mSave = save;
            mMark = mark;
            start();
        }
    }
    
    @Override
    public void run() {
        mStatus = Status.RUNNING;
        
        // tang toc do xu ly cho record thread
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        while (running) {
            System.out.println("in record");
            // Frees the previous AudioRecord and effects, so each session gets a fresh recorder
            // from initAudioRecord.
            releaseResource();

            // Waits only when neither session is requested; toggleMark and toggleSave notify lock.
            // The flags are checked again under lock, so a toggle just before the wait is not lost.
            if (!mMark && !mSave) {
                synchronized (lock) {
                    try {
                        while (!mMark && !mSave && running) {
                            lock.wait();
                        }
                        if (!running) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        System.out.println("interrupt in record thread");
                    }
                }
            }

            System.out.println("lock out");
            // Creates the recorder if missing; any failure leaves it null or uninitialised, which
            // the check below reports.
            initAudioRecord();

            if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // Polls once a second until playback is running with position above 0, or the
                // thread is cancelled (&& binds tighter than ||).
                while (true) {
                    try {
                        if (!(isCancelled() || isPlaying() && mMediaPlayer.getCurrentPosition() > 0)) {
                            Thread.sleep(1000);
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        System.out.println("interrupted in recording thread");
                    }
                    System.out.println("wait for media player");
                }

                // Cancelled before recording began: each requested session gets a null result, and
                // the loop returns to waiting.
                if (isCancelled()) {
                    if (mMark) {
                        mContext.setMarkResult(null);
                        mMark = false;
                    }
                    if (mSave) {
                        mContext.setRecordResult(null);
                        mSave = false;
                    }
                    continue;
                }
                
                // Start time is read before and after startRecording. Type 1 takes the later
                // reading, type 2 the earlier, and the default their midpoint, e.g. 5000 and 5040
                // give 5020.
                long beginRecord0 = mMediaPlayer.getCurrentPosition();
                mAudioRecord.startRecording();
                long beginRecord1 = mMediaPlayer.getCurrentPosition();
                long beginRecord;
                
                switch (setting.getStartTimeType()) {
                case 1:
                    beginRecord = beginRecord1;
                    break;
                case 2:
                    beginRecord = beginRecord0;
                    break;
                default:
                    beginRecord = (beginRecord0 + beginRecord1) / 2;
                    break;
                }

                // Reused for every read; BUFFER_SIZE / 2 shorts fill BUFFER_SIZE bytes.
                short[] buffer = new short[BUFFER_SIZE / 2];
                int recordSize;
                long currTime;
                
                int delay = 0;
                int markSize = 0;
                int saveSize = 0;
                int audioSize;

                // Read now and again when saving starts; the saved Record says headphone only if
                // one was connected then and at the end.
                boolean headphone = setting.isHeadphoneConnected();
                
                // start voice recording
                while (mMark || mSave) {
                    recordSize = mAudioRecord.read(buffer, 0, buffer.length);
                    // current time depends on media time
                    currTime = mMediaPlayer.getCurrentPosition();
                    // Milliseconds of audio in this read, truncated, e.g. 1764 shorts * 1000 /
                    // 44100 = 40.
                    audioSize = calculateAudioLength(recordSize);
                    
                    if (saveSize == 0 && markSize == 0) {
                        // Recording lag behind the media, set only before either session has
                        // counted any audio. E.g. beginRecord 5020, currTime 5100 and 40 ms of
                        // audio give a delay of 40; negative values clamp to 0.
                        delay = (int) (currTime - beginRecord - audioSize);
                        if (delay < 0) {
                            delay = 0;
                        }
                    }

                    if (recordSize != 0) {    
                        // check if audio recorder is stopped or song is forced
                        // to stopped
                        if (recordSize == AudioRecord.ERROR || isCancelled()
                                || !isPlaying()) {
                            if (mMark) {
                                stopMark = true;
                            }
                            if (mSave) {
                                stopSave = true;
                            }
                            if (recordSize == AudioRecord.ERROR) {
                                recordSize = 0;
                            }
                        }

                        if (mSave) {
                            // A save session starts lazily on its first buffer: Lame is
                            // initialised, a new ConvertThread is started, and saved length
                            // restarts at 0.
                            if (!savePrepared) {
                                savePrepared = true;
                                
                                Lame.init(RecordThread.SAMPLE_RATE, 1, RecordThread.SAMPLE_RATE,
                                        128, 0);
                                convertThread = new ConvertThread(mContext);
                                convertThread.execute();
                                saveSize = 0;
                                headphone = setting.isHeadphoneConnected();
                            }
                            
                            saveSize += audioSize;
                            
                            if (recordSize > 0) {
                                // Progress carries saved milliseconds and the converter's current
                                // amplitude.
                                mContext.sendMessage(Properties.UPDATE_RECORD_POSITION, saveSize,
                                        convertThread.getAmplitude());
                                convertThread.addSample(buffer, recordSize);
                            }
                            
                            if (stopSave) {
                                // if the signal is stop to save voice
                                if (!isCancelled()) {
                                    try {
                                        convertThread.cancel(true);

                                        if (convertThread.isRunning()) {
                                            convertThread.join();
                                        }
                                    } catch (InterruptedException e) {
                                        System.out.println("interrupt during joining convert thread");
                                    }
                                    
                                    // create record - voice result
                                    Record r = new Record();
                                    r.delay = delay;
                                    r.local = true;
                                    r.voice = convertThread.getFilename();
                                    
                                    // calculate link record
                                    // song title in lowercase with the first letter upper-cased
                                    String name = Utils.upperCaseFirst(mContext.getCurrentSong().title.toLowerCase());
                                    // Output path on external storage, made from the song name and
                                    // the current date in Utils.DATE_FORMAT.
                                    r.link = Environment.getExternalStorageDirectory()
                                            + "/KaraokeOnline/Audio/" + name + "_" + Utils.DATE_FORMAT.format(new Date()) + ".mp3";
                                    r.title = mContext.getCurrentSong().title;
                                    r.songId = Long.parseLong(mContext.getCurrentSong().id);
                                    // if there is an error during encoding
                                    // audio, set the duration to 0
                                    r.duration = convertThread.isError() ? 0 : saveSize;
                                    // The player position at which recording began, chosen by the
                                    // start-time setting.
                                    r.mediaTime = beginRecord;
                                    r.headphone = (headphone && setting.isHeadphoneConnected());

                                    mContext.setRecordResult(r);
                                } else {
                                    convertThread.setDelete(true);
                                    convertThread.cancel(true);
                                    mContext.setRecordResult(null);
                                }
                                
                                mSave = false;
                                savePrepared = false;
                                stopSave = false;
                                // A final progress message with amplitude -1 closes the save
                                // session's updates.
                                mContext.sendMessage(Properties.UPDATE_RECORD_POSITION, saveSize, -1);
                                beginRecord = 0;
                            }
                        }

                        if (mMark) {
                            // Each mark session gets a new MarkThread, since a finished thread
                            // cannot be restarted.
                            if (!markPrepared) {
                                markPrepared = true;
                                markSize = 0;
                                markThread = new MarkThread(mContext);
                                markThread.execute();
                            }
                            
                            markSize += audioSize;
                            
                            if (recordSize > 0) {
                                // Stamped with the media time minus recording lag, so MarkThread
                                // compares it against lyric ticks on the song's timeline.
                                markThread.addSample(currTime - delay, buffer, recordSize);
                            }
                            
                            mContext.sendMessage(Properties.UPDATE_MARK_POSITION, markSize, 0);

                            if (stopMark) {
                                // Cancelling ends MarkThread's loop, which writes the score; the
                                // join waits for that before the Mark is read. When this thread is
                                // cancelled, no wait happens and the result is null.
                                markThread.cancel(true);

                                if (!isCancelled()) {
                                    try {
                                        if (markThread.isRunning()) {
                                            markThread.join();
                                        }
                                    } catch (InterruptedException e) {
                                        System.out.println("interrupt during joining mark thread");
                                    }
                                    
                                    Mark m = markThread.getMark();
                                    if (m != null) {
                                        m.duration = markSize;
                                        mContext.setMarkResult(m);
                                    } else {
                                        mContext.setMarkResult(null);
                                    }
                                } else {
                                    mContext.setMarkResult(null);
                                }
                                
                                mMark = false;
                                markPrepared = false;
                                stopMark = false;
                            }

                        }
                    }
                }

                // Stops the recorder only if it is still recording; releaseResource at the top of
                // the loop then frees it.
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                }
            } else {
                mContext.showMessage(R.string.record_error);
                System.out.println("audio record is not in init state");

                if (mMark) {
                    mContext.setMarkResult(null);
                    mMark = false;
                }
                if (mSave) {
                    mContext.setRecordResult(null);
                    mSave = false;
                }
            }
        }

        System.out.println("recording ended");
        releaseResource();
        mStatus = Status.FINISHED;
    }
    
    // -- useful function --
    private int calculateAudioLength(int size) {
        // Converts a count of mono 16-bit samples to milliseconds at 44100 Hz, e.g. 4410 -> 100.
        return size * 1000 / (SAMPLE_RATE);
    }
    
    // playing when the player is in the ready state (3) and play is requested
    private boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.getPlaybackState() == Player.STATE_READY && mMediaPlayer.getPlayWhenReady();
    }
    
    /**
     * Noise suppression and echo cancellation are attached only when the noise-cancel setting is
     * on and the device supports each effect. Exceptions are swallowed, leaving run to report the
     * bad state.
     */
    private void initAudioRecord() {
        try {
            if (mAudioRecord == null) {
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
            }

            if (setting.isNoiseCancel()) {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
                    noiseSuppressor.setEnabled(true);
                }
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                    echoCanceler.setEnabled(true);
                }
            }
        } catch (Exception e) {
            System.out.println("there is an error during creating audio record");
        }
    }

    // ends the thread, which releases its resources as it ends
    public void stopThread() {
        // running false ends the outer loop and mCancel true ends the recording loop, then
        // releaseLock is called for a thread waiting on lock.
        running = false;
        mCancel = true;
        releaseLock();
    }
    
    /**
     * Effects are released only alongside an existing recorder, since they are created only with
     * one.
     */
    private void releaseResource() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;

            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }

            if (echoCanceler != null) {
                echoCanceler.release();
                echoCanceler = null;
            }
        }
    }

    /**
     * The first call requests marking and clears any earlier cancel. lock is notified only when
     * saving is off, because otherwise the thread is already recording and picks the flag up on
     * its next buffer. A later call only sets stopMark.
     */
    public void toggleMark() {
        if (!mMark) {
            mCancel = false;
            mMark = true;
            if (!mSave) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        } else {
            stopMark = true;
        }
    }
    
    /**
     * Mirrors toggleMark: it starts saving, waking the thread only when marking is off, or later
     * sets stopSave.
     */
    public void toggleSave() {
        if (!mSave) {
            mCancel = false;
            mSave = true;
            if (!mMark) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        } else {
            stopSave = true;
        }
    }
    
    // kill thread
    @Override
    public void cancel(boolean cancel) {
        // Only sets mCancel, which ends the current sessions with null results; the thread keeps
        // running until stopThread.
        mCancel = cancel;
    }
    
    // getter and setter
    public boolean isMark() {
        return mMark;
    }
    
    public boolean isSave() {
        return mSave;
    }
}
