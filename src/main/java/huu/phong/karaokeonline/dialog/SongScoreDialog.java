/*
 * Shows the score of a finished song as a counter that climbs to the final value, and lets the
 * user upload that score for the song currently playing in the hosting KaraokeActivity. The Mark
 * passed to init, or restored from the saved state, drives both the counter and the upload check,
 * and the song is read from the activity on each resume. Users who are not logged in are sent to
 * LoginActivity first, and the upload resumes after a successful login. The upload thread reports
 * back through the listener methods, which switch between the uploading, failed and dismissed
 * states on the UI thread.
 */
package huu.phong.karaokeonline.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.activities.LoginActivity;
import huu.phong.karaokeonline.model.Mark;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.task.UploadScoreThread;

public class SongScoreDialog extends DialogFragment implements View.OnClickListener, UploadScoreThread.UploadScoreListener {

    // context
    private KaraokeActivity mContext;

    // view
    private View mRoot;
    private TextView totalScore;
    private Button uploadScore;
    private TextView noMatchRequire;
    private View scoreUploading;
    private View uploadFailed;

    // score
    private final static String MARK = "mark";
    /**
     * Must be set through init before the dialog is first shown, because onResume reads it. After
     * recreation it comes from the saved state, or is a fresh Mark if none was saved.
     */
    private Mark mMark;
    /**
     * Value shown by the counting animation; it only increases, from 0 up to mMark.score.
     */
    private int current;
    private boolean counting;
    private Song mSong;

    // setting
    private Setting setting;

    public void init(Mark mark) {
        this.mMark = mark;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setStyle(STYLE_NORMAL, R.style.LeaderBoardTheme);
        super.onCreate(savedInstanceState);
        // The host must be a KaraokeActivity, or this cast fails.
        this.mContext = (KaraokeActivity) getActivity();
        this.setting = Setting.getInstance();

        // restore
        if (savedInstanceState != null) {
            mMark = (Mark) savedInstanceState.getSerializable(MARK);
            if (mMark == null) {
                mMark = new Mark();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the mark across recreation, where init is not called again.
        outState.putSerializable(MARK, mMark);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // root
        mRoot = inflater.inflate(R.layout.score_of_song, container, false);

        // init view here
        totalScore = mRoot.findViewById(R.id.totalScore);
        Button close = mRoot.findViewById(R.id.closeButton);
        close.setOnClickListener(this);
        uploadScore = mRoot.findViewById(R.id.uploadScore);
        uploadScore.setOnClickListener(this);
        noMatchRequire = mRoot.findViewById(R.id.noMatchRequire);
        scoreUploading = mRoot.findViewById(R.id.scoreUploading);
        uploadFailed = mRoot.findViewById(R.id.uploadFailed);
        Button cancel = mRoot.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(this);
        Button retry = mRoot.findViewById(R.id.retryUpload);
        retry.setOnClickListener(this);

        return mRoot;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.closeButton:
            this.dismiss();
            break;
        case R.id.uploadScore:
        case R.id.retryUpload:
            this.uploadScore();
            break;
        case R.id.cancelButton:
            // Cancel only hides the failure and uploading panels; it does not touch an upload
            // thread that is already running.
            this.uploadFailed.setVisibility(View.GONE);
            if (this.scoreUploading.getVisibility() == View.VISIBLE) {
                this.scoreUploading.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Uploads the score, asking the user to log in first if needed.
     */
    private void uploadScore() {
        // if not login yet
        if (!setting.isLogged()) {
            Intent login = new Intent(getContext(), LoginActivity.class);
            // Request code 7 ties the login result back to onActivityResult, which calls this
            // method again on RESULT_OK.
            startActivityForResult(login, 7);
            return;
        }

        UploadScoreThread thread = new UploadScoreThread(mContext, this);
        // mSong is assigned in onResume, so this depends on the dialog having resumed before the
        // button can be tapped.
        thread.execute(setting.getAccountId(), mSong.id, mMark.score);
    }

    @Override
    public void onResume() {
        super.onResume();

        // if the duration is not enough for uploading
        if (mMark.duration < 120000) {
            noMatchRequire.setVisibility(View.VISIBLE);
            uploadScore.setEnabled(false);
        }

        // get current song
        mSong = mContext.getCurrentSong();

        // start score counting
        if (mMark.score > 0 && !counting) {
            // The animation only starts for a positive score, which also keeps the divisor in the
            // delay non-zero, and only once, so a later resume does not start a second count.
            counting = true;
            new Thread() {
                @Override
                public void run() {
                    // Shows every value from 0 through score inclusive. The pause grows with
                    // progress: for a score of 50, current 0 waits 30 ms, 25 waits 25*100/50+30 =
                    // 80 ms, and 50 waits 130 ms, so the count slows near the end.
                    while (current <= mMark.score) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                totalScore.setText(String.valueOf(current));
                            }
                        });
                        // On interruption current is not advanced, so the same value is shown
                        // again on the next pass.
                        try {
                            sleep(current * 100 / mMark.score + 30);
                            current++;
                        } catch (InterruptedException e) {
                            System.out.println("interrupt in score counting thread");
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void onStarted() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switches to the uploading panel and hides any earlier failure, so a retry does
                // not keep showing the old error.
                if (scoreUploading.getVisibility() == View.GONE) {
                    scoreUploading.setVisibility(View.VISIBLE);
                }

                if (uploadFailed.getVisibility() == View.VISIBLE) {
                    uploadFailed.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCompleted() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scoreUploading.setVisibility(View.GONE);
                // State loss is allowed because this runs from a posted callback, which can arrive
                // after the activity has saved its state.
                SongScoreDialog.this.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onFailed() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The uploading panel stays visible here; the cancel button hides both panels.
                uploadFailed.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful login retries the upload; a cancelled login leaves the dialog as it
        // was.
        if (resultCode != android.app.Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
        case 7:
            this.uploadScore();
            break;
        default:
            break;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Uses the same retry-once pattern: on IllegalStateException, wait 200 ms and show again,
        // ignoring a second failure.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            System.out.println("there is an error during showing audio player dialog");
            try {
                Thread.sleep(200L);
                super.show(manager, tag);
            } catch (Exception error) {
            }
        }
    }
}
