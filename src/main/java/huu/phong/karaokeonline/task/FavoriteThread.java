/*
 * Adds or removes a song from an account's favorites on a background thread and passes the
 * server's answer to the activity. execute stores the account, song and desired state and starts
 * the thread; run calls the API and, unless cancelled, sends the parsed boolean to updateFavorite.
 * A null or empty reply changes nothing, and an exception shows a network error.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;

public class FavoriteThread extends KaraokeThread {

	private String mAccountId;
	private String mSongId;
	
	private boolean mFavorite;
	
	public FavoriteThread(KaraokeActivity context) {
		super(context);
	}

	public void execute(String accountId, String songId, boolean favorite) {
		if (isRunning()) {
			System.out.println("add to favorite thread is running");
			return;
		}
		mAccountId = accountId;
		mSongId = songId;
		mFavorite = favorite;
		start();
		
	}

	@Override
	public void run() {
		mStatus = Status.RUNNING;
		try {
			String response = KaraokeOnlineAPI.getInstance().addFavorite(mAccountId, mSongId, mFavorite);
			if (response == null || response.isEmpty()) {
				mStatus = Status.FINISHED;
				return;
			}
			// parseBoolean gives true only for "true", ignoring case; any other text updates the
			// favorite to false.
			if (!isCancelled())
				mContext.updateFavorite(Boolean.parseBoolean(response));
		} catch (Exception ex) {
			System.out.println("there is an error during adding " + mSongId + " to favorite list of " + mAccountId);
			mContext.showMessage(R.string.network_connection_error);
		}
		mStatus = Status.FINISHED;
	}
}
