/*
 * Loads one page of songs for an account on a background thread and pushes the result into the
 * activity. execute records the page and whether it follows an earlier one; run shows the progress
 * bar, calls the API, parses every line after the first as a Song, then sets the next page, hides
 * the bar and hands the list to setSongs. Cancellation is checked after the request and after
 * parsing so a stale result is dropped.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Properties;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class ListThread extends KaraokeThread {

	private String mAccountId;
	private String mPage;
	
	private boolean mUpdate;
	
	public ListThread(KaraokeActivity context) {
		super(context);
	}

	public void execute(String accountId) {
		execute(accountId, null);
	}

	public void execute(String accountId, String page) {
		if (isRunning()) {
			System.out.println("list thread is running");
			return;
		}
		mAccountId = accountId;
		mPage = page == null ? "" : page;
		// A null page becomes empty text; mUpdate is true unless Utils.isNull judges that page
		// null.
		mUpdate = !Utils.isNull(mPage);
		start();
	}

	@Override
	public void run() {
		mStatus = Status.RUNNING;
		System.out.println("init get list");
		mContext.showProgressBar(true);
		try {
			String response = KaraokeOnlineAPI.getInstance().list(mAccountId, mPage);
			if (isCancelled()) {
				mStatus = Status.FINISHED;
				return;
			}
			System.out.println("server listing done");
			List<Song> songs = new ArrayList<Song>();
			// An empty reply still clears the page and passes an empty list, so the progress bar
			// never stays on.
			if (response == null || response.isEmpty()) {
				mContext.setPage(null);
				mContext.showProgressBar(false);
				mContext.setSongs(songs, mUpdate);
				mStatus = Status.FINISHED;
				return;
			}
			String[] lines = response.split("\\r?\\n");
			// The first line is the page token, not a song.
			for (int i = 1; i < lines.length; i++) {
				songs.add(Song.getSong(lines[i]));
			}
			if (isCancelled()) {
				mStatus = Status.FINISHED;
				return;
			}
			// Only a full page of exactly 25 songs keeps the first line as the next page; 24 songs
			// set null, which ends paging.
			mContext.setPage(songs.size() == 25 ? lines[0] : null);
			mContext.showProgressBar(false);
			mContext.setSongs(songs, mUpdate);
		} catch (Exception ex) {
			if (!isCancelled()) {
				mContext.showProgressBar(false);
				// A failed follow-up page reports onLoadMoreFailed; a failed first load asks the
				// activity to show its retry prompt.
				if (mUpdate) {
					mContext.onLoadMoreFailed();
				} else {
					mContext.sendMessage(Properties.SHOW_HOME_QUERY_RETRY);
				}
			}
		}
		mStatus = Status.FINISHED;
	}
}
