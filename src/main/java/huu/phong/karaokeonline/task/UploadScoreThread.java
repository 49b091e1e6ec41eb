/*
 * Uploads one score for an account and song on its own thread, reporting through an optional
 * listener: onStarted first, then onCompleted or onFailed. execute stores the arguments before
 * starting and ignores calls made while an upload runs. On success the activity also shows the
 * upload_success message.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;

public class UploadScoreThread extends KaraokeThread {
    public interface UploadScoreListener {
        void onStarted();

        void onCompleted();

        void onFailed();
    }

    private String mAccountId;
    private String mSongId;
    private int mScore;

    private UploadScoreListener mListener;

    public UploadScoreThread(KaraokeActivity context, UploadScoreListener listener) {
        super(context);
        mListener = listener;
    }

    public void execute(final String accountId, final String songId, final int score) {
        if (isRunning()) {
            System.out.println("upload score thread is running");
            return;
        }

        mAccountId = accountId;
        mSongId = songId;
        mScore = score;
        start();
    }

    @Override
    public void run() {
        mStatus = Status.RUNNING;
        if (mListener != null) {
            mListener.onStarted();
        }
        try {
            KaraokeOnlineAPI.getInstance().uploadScore(mAccountId, mSongId, mScore);
            // The message is shown before onCompleted; on failure no message is shown here, only
            // onFailed.
            mContext.showMessage(R.string.upload_success);
            if (mListener != null) {
                mListener.onCompleted();
            }
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onFailed();
            }
        }
        mStatus = Status.FINISHED;
    }
}
