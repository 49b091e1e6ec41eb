/*
 * Runs a song search on its own thread and hands the results to the activity: the parsed songs,
 * the next-page token and the progress-bar state. execute stores the query, the token and a
 * follow-up flag, then starts the thread, so run must only read fields that are already set. A
 * call made while a search is running is dropped. Once the task is cancelled, the activity gets no
 * results and no error.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Properties;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchThread extends KaraokeThread {
    private String mQuery;
    private String mToken;
    private boolean mUpdate;

    public SearchThread(KaraokeActivity context) {
        super(context);
    }

    public void execute(final String query) {
        execute(query, null);
    }

    /**
     * A null token is sent as an empty string, which asks for the first page. mUpdate tells
     * setSongs to treat the list as an update, and on failure it picks onLoadMoreFailed over the
     * home retry message.
     */
    public void execute(final String query, final String nextPageToken) {
        if (isRunning()) {
            System.out.println("search thread is running");
            return;
        }
        mQuery = query;
        mToken = nextPageToken != null ? nextPageToken : "";
        mUpdate = !Utils.isNull(nextPageToken);
        start();
    }

    @Override
    public void run() {
        mStatus = Status.RUNNING;
        mContext.showProgressBar(true);
        try {
            final String result = KaraokeOnlineAPI.getInstance().searchSong(Utils.getEncode(mQuery), mToken);
            if (isCancelled()) {
                mStatus = Status.FINISHED;
                return;
            }
            final List<Song> list = new ArrayList<>();
            if (result == null || result.isEmpty()) {
                mContext.setPage(null);
                mContext.showProgressBar(false);
                mContext.setSongs(list, mUpdate);

                mStatus = Status.FINISHED;
                return;
            }
            // first line holds the next page token, the rest are songs
            final String[] lines = result.split("\\r?\\n");
            for (int i = 1; i < lines.length; i++) {
                final String s = lines[i];
                if (s.isEmpty()) continue;

                list.add(Song.getSong(s));
            }
            if (isCancelled()) {
                System.out.println("cancel searching result for " + mQuery);
                mStatus = Status.FINISHED;
                return;
            }
            // The token is kept only after a page of exactly 25 parsed songs. For example, 25
            // songs pass lines[0] on; 12 songs pass null, so no next page is offered.
            mContext.setPage(list.size() == 25 ? lines[0] : null);
            mContext.showProgressBar(false);
            mContext.setSongs(list, mUpdate);
        } catch (Exception e) {
            // Errors that arrive after cancellation are swallowed.
            if (!isCancelled()) {
                mContext.showProgressBar(false);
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
