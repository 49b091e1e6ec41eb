/*
 * Loads one page of scores for a song on a background thread and reports it to a ScoreListener.
 * execute records the query and whether it is a follow-up page; run calls the API, reads the first
 * reply line as the next page token and each later line as a Score, then calls onCompleted with
 * the list, the update flag and that token. An exception calls onFailed instead; onStarted comes
 * first in each run.
 */
package huu.phong.karaokeonline.task;

import com.facebook.AccessToken;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Score;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class ListScoreThread extends KaraokeThread {

	private String mAccountId;
	private String mSongId;
	private String mPage;
	
	private boolean mUpdate;
	private boolean mFriend;
	
	private ScoreListener mListener;
	
	public ListScoreThread(KaraokeActivity context, ScoreListener listener) {
		super(context);
		mListener = listener;
	}

	public void execute(String accountId, String songId, String page) {
		execute(accountId, songId, page, false);
	}

	public void execute(String accountId, String songId, String page, boolean friend) {
		if (isRunning()) {
			System.out.println("list score thread is running");
			return;
		}
		mAccountId = accountId;
		mSongId = songId;
		// A null page becomes empty text, and mUpdate is true unless Utils.isNull judges that page
		// null, marking a follow-up page rather than a first load.
		mPage = page == null ? "" : page;
		mFriend = friend;
		mUpdate = !Utils.isNull(mPage);
		start();
	}

	@Override
	public void run() {
		if (mListener != null) {
			mListener.onStarted();
		}
		mStatus = Status.RUNNING;
		try {
			Setting setting = Setting.getInstance();
			// A Facebook access token is sent only for Facebook accounts; otherwise an empty
			// string is sent.
			String response = KaraokeOnlineAPI.getInstance().getScore(mAccountId, mSongId, mPage, mFriend, setting.isFacebook() ? AccessToken.getCurrentAccessToken().getToken() : "");
			List<Score> scores = new ArrayList<Score>();
			if (response == null || response.isEmpty()) {
				// An empty reply gives an empty list and a null token.
				mPage = null;
			} else {
				// For a reply of "p2\nA\nB", the token is "p2" and two scores are parsed from "A"
				// and "B".
				String[] lines = response.split("\\r?\\n");
				mPage = lines.length > 0 ? lines[0] : null;
				for (int i = 1; i < lines.length; i++) {
					scores.add(Score.from(lines[i]));
				}
			}
			if (mListener != null) {
				mListener.onCompleted(scores, mUpdate, mPage);
			}
		} catch (Exception ex) {
			if (mListener != null) {
				mListener.onFailed();
			}
		}
		mStatus = Status.FINISHED;
	}

	public interface ScoreListener {
		void onStarted();
		void onCompleted(List<Score> scores, boolean update, String page);
		void onFailed();
	}
}
