/*
 * Sends a like or dislike for a song on a background thread and passes the server's updated counts
 * to the activity. execute stores the account, song and both flags and starts the thread; run
 * calls the API, parses the reply with Like.from and, unless cancelled, hands it to
 * updateMetadata. A null or empty reply changes nothing, and an exception shows a network error.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Like;

public class LikeThread extends KaraokeThread {

	private String mAccountId;
	private String mSongId;
	
	private boolean mLike;
	private boolean mDislike;
	
	public LikeThread(KaraokeActivity context) {
		super(context);
	}

	public void execute(String accountId, String songId, boolean like, boolean dislike) {
		if (isRunning()) {
			System.out.println("like thread is running");
			return;
		}
		mAccountId = accountId;
		mSongId = songId;
		mLike = like;
		mDislike = dislike;
		start();
		
	}

	@Override
	public void run() {
		mStatus = Status.RUNNING;
		try {
			String response = KaraokeOnlineAPI.getInstance().like(mAccountId, mSongId, mLike, mDislike);
			if (response == null || response.isEmpty()) {
				mStatus = Status.FINISHED;
				return;
			}
			// A cancelled thread still makes the request but drops the result.
			if (!isCancelled())
				mContext.updateMetadata(Like.from(response));
		} catch (Exception ex) {
			System.out.println("there is an error during invoking like for " + mSongId);
			mContext.showMessage(R.string.network_connection_error);
		}
		mStatus = Status.FINISHED;
	}
}
