/*
 * Fetches the song's lyric from KaraokeOnlineAPI, gives it to the activity, and prepares the
 * ExoPlayer with the lyric's audio URL. It then polls the player and pushes its position to the
 * activity until cancelled: at the configured frame rate while playing, and once a second
 * otherwise. A failed fetch or prepare reports a retry state unless the thread was cancelled.
 * retryPrepare reuses the URI that run stored. Status goes RUNNING at the start and FINISHED on
 * every exit path.
 */
package huu.phong.karaokeonline.task;

import android.net.Uri;
import android.os.Handler;
import android.os.Process;
import android.support.design.widget.Snackbar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Lyric;
import huu.phong.karaokeonline.model.Properties;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.setting.Setting;

public class MediaThread extends KaraokeThread {
    /**
     * Sleep between position updates while playing, derived from the frame-rate setting.
     */
    private int millisPerFrame;
    private SimpleExoPlayer mMediaPlayer;
    private CacheDataSourceFactory mDataSourceFactory;
    private DefaultExtractorsFactory mExtractorsFactory;
    private Handler mHandler;
    private Setting setting;
    private Uri mUri;

    private Song mSong;

    public MediaThread(KaraokeActivity context, SimpleExoPlayer mediaPlayer, CacheDataSourceFactory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler) {
        super(context);
        mMediaPlayer = mediaPlayer;
        mDataSourceFactory = dataSourceFactory;
        mExtractorsFactory = extractorsFactory;
        mHandler = eventHandler;
        setting = Setting.getInstance();
        // 25 fps gives a 40 ms sleep. A setting of 0 would throw ArithmeticException.
        millisPerFrame = 1000 / setting.getFramePerSecond();
    }
    
    /**
     * Stores the song only when starting; a call while running leaves the running song unchanged.
     */
    public void execute(Song song) {
        if (isRunning()) {
            System.out.println("media thread is running");
        } else {
            mSong = song;
            start();
        }
    }
    
    @Override
    public void run() {
        mStatus = Status.RUNNING;

        // tang toc do xu ly cho media play
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        mContext.sendMessage(Properties.SHOW_MEDIA_LOADING);
        try {
            // Quality flag depends on the song type: video songs use the HD-video setting, others
            // the high-quality setting.
            Lyric lyric = Lyric.fromString(KaraokeOnlineAPI.getInstance()
                    .getLyric(mSong.id, setting.isUsingMelody(), mSong.video ? setting
                            .isHdVideo() : setting.isHighQuality()));

            // Checked after the blocking network call, so a cancelled load never replaces the
            // activity's lyric.
            if (!isCancelled()) {
                mContext.setLyric(lyric);
                // A lyric without an audio URL ends here with an error message, but
                // setMediaSuccess is not called and no retry is offered.
                if (lyric.audio == null || lyric.audio.isEmpty()) {
                    mContext.showMessage(R.string.media_player_error, Snackbar.LENGTH_LONG);
                    mStatus = Status.FINISHED;
                    return;
                }

                mUri = Uri.parse(lyric.audio);
                
                // chuan bi media tham gia cho player
                prepare();
                
                if (isCancelled()) {
                    mStatus = Status.FINISHED;
                    return;
                }

            } else {
                mStatus = Status.FINISHED;
                return;
            }
            
            if (isCancelled()) {
                System.out.println("media canceled");
                mStatus = Status.FINISHED;
                return;
            }
        } catch (Exception e) {
            mStatus = Status.FINISHED;
            if (!isCancelled()) {
                mContext.sendMessage(Properties.HIDE_MEDIA_LOADING);
                mContext.sendMessage(Properties.SHOW_MEDIA_RETRY);
                mContext.setMediaSuccess(false);
            } 
            return;
        }
        
        // Marks success only after prepare returned and the thread was not cancelled.
        mContext.setMediaSuccess(true);
        
        try {
            long currPosition;
            
            while (mMediaPlayer != null && !isCancelled()) {
                if (isPlaying()) {
                    currPosition = mMediaPlayer.getCurrentPosition();
                    // Position 0 is not pushed, so the display keeps its last value until playback
                    // has really moved.
                    if (currPosition > 0) {
                        mContext.updatePosition((int) currPosition);
                    }
                }

                try {
                    // An interrupted sleep ends the loop only if the thread was cancelled;
                    // otherwise polling continues.
                    Thread.sleep(isPlaying() ? millisPerFrame : 1000);
                } catch (Exception e) {
                    System.out.println("cancel old media since new media is being entered");
                    if (isCancelled()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("there is an error in loop playing");
        }

        System.out.println("media done");
        mStatus = Status.FINISHED;
    }

    // playing when play is requested and the player is in the ready state (3)
    private boolean isPlaying() {
        return mMediaPlayer.getPlayWhenReady() && mMediaPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Needs mUri from run. Uses ExoPlayer's prepare(source, resetPosition, resetState) with both
     * false, so playback resumes where it stopped.
     */
    public void retryPrepare() {
        System.out.println("retry set the media");
        mMediaPlayer.prepare(new ExtractorMediaSource(mUri, mDataSourceFactory,
                mExtractorsFactory, mHandler, null), false, false);
    }

    /**
     * The default prepare resets the position; the URI is also recorded as the current song's
     * media.
     */
    public void prepare() {
        System.out.println("set the media");
        mMediaPlayer.prepare(new ExtractorMediaSource(mUri, mDataSourceFactory, 
                mExtractorsFactory, mHandler, null));
        mContext.getCurrentSong().media = mUri.toString();
    }
}
