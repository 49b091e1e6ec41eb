/*
 * Shows the score leaderboard for the song KaraokeActivity is playing, either for everyone or,
 * when mFriend is set, for friends only. Loads run on a ListScoreThread that reports through
 * onStarted, onCompleted and onFailed, each moving its view work onto the UI thread. mPage holds
 * the next-page token: null means the first page is loading, and a set value lets scrolling fetch
 * further pages to append. Each resume reloads from the first page. Tapping a row opens that
 * player's profile, or the user's own account screen.
 */
package huu.phong.karaokeonline.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.AccountActivity;
import huu.phong.karaokeonline.activities.AuthorActivity;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.activities.LoginActivity;
import huu.phong.karaokeonline.adapter.ScoreAdapter;
import huu.phong.karaokeonline.decorator.DividerItemDecorator;
import huu.phong.karaokeonline.listener.ScrollListener;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Score;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.task.ListScoreThread;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorldFragment extends Fragment implements View.OnClickListener, OnClickListener, ListScoreThread.ScoreListener {
    /* các chức năng của đối tượng */
    protected Setting setting;
    /**
     * The host supplies the current song, messages and the UI thread used by every callback.
     */
    protected KaraokeActivity mContext;

    /* các tham số của đối tượng */
    protected Song mSong;
    protected String mPage;
    /**
     * When true, only friends' scores are requested, which needs a logged-in account.
     */
    protected boolean mFriend;
    protected List<Score> mScores;
    protected ScoreAdapter adapter;

    protected ScrollListener updateListener;
    protected ListScoreThread scoreThread;


    /* các thành phần view của đối tượng */
    protected View mRoot;
    protected RecyclerView mScoreView;
    protected View loadingLeaderBoard;
    protected View emptyLeaderBoard;
    protected View leaderBoardFailed;
    protected View requireLogin;
    protected Button retryLeaderBoard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setting = Setting.getInstance();
        // The cast throws when the fragment is created if the host activity is not a
        // KaraokeActivity.
        mContext = (KaraokeActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.leader_board_tab, container, false);
        mScoreView =  mRoot.findViewById(R.id.scoreView);

        LinearLayoutManager scoreLayoutManager = new LinearLayoutManager(getContext());
        mScoreView.setLayoutManager(scoreLayoutManager);
        // The score list is created with the view, so a rebuilt view starts with an empty list.
        mScoreView.setAdapter(adapter = new ScoreAdapter(mScores = new ArrayList<>(), this));
        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.divider);
        mScoreView.addItemDecoration(new DividerItemDecorator(drawable));
        // Scrolling asks for more only while mPage holds a next-page token.
        mScoreView.addOnScrollListener(updateListener = new ScrollListener(scoreLayoutManager) {
            @Override
            public void onLoadMore() {
                WorldFragment.this.loadMore();
            }

            @Override
            public boolean isLoadMore() {
                return !Utils.isNull(mPage);
            }
        });
        emptyLeaderBoard = mRoot.findViewById(R.id.emptyLeaderBoard);
        leaderBoardFailed = mRoot.findViewById(R.id.leaderBoardFailed);
        retryLeaderBoard = mRoot.findViewById(R.id.retryLeaderBoard);
        retryLeaderBoard.setOnClickListener(this);
        loadingLeaderBoard = mRoot.findViewById(R.id.loadingLeaderBoard);

        /* thay ":record:" trong gợi ý bằng biểu tượng thu âm */
        TextView emptyScoreHint = mRoot.findViewById(R.id.emptyScoreHint);
        SpannableString spannableString = new SpannableString(emptyScoreHint.getText());
        // The icon is scaled to the text line's height. Ascent is negative, so with ascent -30 and
        // descent 8 the square is 38 pixels.
        int height = (int) (-emptyScoreHint.getPaint().ascent() + emptyScoreHint.getPaint().descent());
        Bitmap temp = BitmapFactory.decodeResource(mRoot.getResources(), R.drawable.record_icon_up);
        Bitmap scale = Bitmap.createScaledBitmap(temp, height,  height, true);
        // createScaledBitmap can return the source bitmap itself when no scaling is needed. The
        // original is recycled only when a separate copy was made.
        if(scale != temp) {
            temp.recycle();
        }
        Pattern pattern = Pattern.compile(":record:");
        Matcher matcher = pattern.matcher(emptyScoreHint.getText());
        // Only the first ":record:" in the hint is replaced. If the text has none, the hint is
        // shown unchanged.
        if(matcher.find()) {
            ImageSpan span = new ImageSpan(mRoot.getContext(), scale, DynamicDrawableSpan.ALIGN_BOTTOM);
            spannableString.setSpan(span, matcher.start(), matcher.end(), 0);
        }
        emptyScoreHint.setText(spannableString);
        requireLogin =  mRoot.findViewById(R.id.requireLogin);
        Button gotoSignUp = mRoot.findViewById(R.id.gotoSignUp);
        gotoSignUp.setOnClickListener(this);
        return  mRoot;
    }


    private void loadMore() {
        // A page is requested only when no thread is running and a next-page token exists. A guest
        // is sent as an empty account id.
        if((scoreThread == null || !scoreThread.isRunning())
                && !Utils.isNull(mPage)) {
            scoreThread = new ListScoreThread(mContext, this);
            scoreThread.execute(setting.isLogged() ? setting.getAccountId() : "", mSong.id,
                    mPage, mFriend);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The friends view requires login. Otherwise every resume reloads the list from its first
        // page.
        if(mFriend && !setting.isLogged()) {
            requireLogin.setVisibility(View.VISIBLE);
        } else {
            if(requireLogin.getVisibility() == View.VISIBLE) {
                requireLogin.setVisibility(View.GONE);
            }
            loadLeaderBoard();
        }
    }

    @Override
    public void onStarted() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty or failure messages from an earlier load are hidden before the new load
                // shows its progress.
                if(emptyLeaderBoard.getVisibility() == View.VISIBLE) {
                    emptyLeaderBoard.setVisibility(View.GONE);
                }
                if(leaderBoardFailed.getVisibility() == View.VISIBLE) {
                    leaderBoardFailed.setVisibility(View.GONE);
                }
                // A first page shows the full loading view; a later page marks the adapter as
                // loading instead.
                if(Utils.isNull(mPage)) {
                    if(loadingLeaderBoard.getVisibility() == View.GONE) {
                        loadingLeaderBoard.setVisibility(View.VISIBLE);
                    }
                } else {
                    adapter.setLoading(true);
                }
            }
        });
    }

    @Override
    public void onCompleted(final List<Score> scores, final boolean update, final String nextPage) {
        // For a first page the old scores are cleared on the UI thread, just before the new ones
        // are added.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!update) {
                    mScores.clear();
                }
                // Only an appended page clears the adapter's loading state. The full loading view
                // is hidden in both cases, and the empty view is shown when no scores remain.
                if(update) {
                    adapter.setLoading(false);
                }
                mScores.addAll(scores);
                adapter.notifyDataSetChanged();
                loadingLeaderBoard.setVisibility(View.GONE);
                if(mScores.isEmpty()) {
                    emptyLeaderBoard.setVisibility(View.VISIBLE);
                }
            }
        });
        // mPage is updated on the calling thread after the UI work is queued. The runnable relies
        // on the update flag it was given, not on mPage.
        mPage = nextPage;
    }

    @Override
    public void onFailed() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed first page shows the retry view. A failed later page keeps the rows and
                // shows a Snackbar whose retry action requests the same page again.
                if (mPage == null || mPage.isEmpty()) {
                    leaderBoardFailed.setVisibility(View.VISIBLE);
                    loadingLeaderBoard.setVisibility(View.GONE);
                } else {
                    Snackbar.make(mRoot, R.string.network_connection_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry_button, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    scoreThread = new ListScoreThread(mContext, WorldFragment.this);
                                    scoreThread.execute(setting.isLogged() ? setting.getAccountId() : "",
                                            mSong.id, mPage, mFriend);
                                }
                            }).show();
                    adapter.setLoading(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retryLeaderBoard:
                loadLeaderBoard();
                break;
            case R.id.gotoSignUp:
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // The login screen is started from the parent fragment, so request code 6 returns
                // there rather than here. This fragment must be nested, or getParentFragment is
                // null.
                getParentFragment().startActivityForResult(intent, 6);
                break;
        }
    }

    /**
     * Reads the current song on every load and keeps it in mSong for loadMore and retry, and loads
     * the first page. With no song a message is shown and nothing loads.
     */
    private void loadLeaderBoard() {
        mSong = mContext.getCurrentSong();
        if(mSong == null) {
            mContext.showMessage(R.string.no_song_playing, Snackbar.LENGTH_LONG);
            return;
        }
        mPage = null;
        scoreThread = new ListScoreThread(mContext, WorldFragment.this);
        scoreThread.execute(setting.isLogged() ? setting.getAccountId() : "",
                mSong.id, mPage, mFriend);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewClicked(int position) {
        // Positions outside the list are ignored.
        if(position >= 0 && position < mScores.size()) {
            gotoAuthor(mScores.get(position).id);
        }
    }

    private void gotoAuthor(String id) {
        // Tapping one's own score opens AccountActivity on tab 0; any other id opens
        // AuthorActivity for that player. Both add FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing
        // instance is brought forward.
        if(id.equals(setting.getAccountId())) {
            Intent intent = new Intent(getContext(), AccountActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("selectTab", 0);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), AuthorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("id", id);
            startActivity(intent);
        }
    }

}
