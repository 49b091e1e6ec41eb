/*
 * Runs one record search for AudioActivity on this thread. It sends the query (through
 * Utils.getEncode), a page token and the recent flag to KaraokeOnlineAPI, splits the reply into
 * lines, parses each record line with Record.from, and hands the list and next-page token to the
 * activity. A non-null token makes this a load-more request: setRecords gets mUpdate and errors go
 * to onLoadMoreFailed. Results of a cancelled thread are dropped.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.activities.AudioActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Properties;
import huu.phong.karaokeonline.model.Record;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchRecordThread extends AudioKaraokeThread {
    private String mQuery;
    private String mToken;

    private boolean mRecent;
    private boolean mUpdate;

    public SearchRecordThread(AudioActivity context) {
        super(context);
    }
    
    public void execute(String query, String token, boolean recent) {
        if (isRunning()) {
            System.out.println("search record thread is running");
        } else {
            mQuery = query;
            // A null token is sent as an empty string; mUpdate comes from Utils.isNull(token).
            mToken = token == null ? "" : token;
            mUpdate = !Utils.isNull(token);
            mRecent = recent;
            
            start();
        }
    }
    
    @Override
    public void run() {
        mStatus = Status.RUNNING;
        mContext.showProgressBar(true);
        
        try {
            String response = KaraokeOnlineAPI.getInstance().searchRecord(Utils.getEncode(mQuery),
                    mToken, mRecent);

            if (isCancelled()) {
                mStatus = Status.FINISHED;
                return;
            }

            List<Record> result = new ArrayList<>();

            // An empty reply gives no next page and delivers an empty list.
            if (response == null || response.isEmpty()) {
                mContext.setPage(null);
                mContext.showProgressBar(false);
                mContext.setRecords(result, mUpdate);
                mStatus = Status.FINISHED;
                return;
            }

            // first line is the next page token, the rest are records
            String[] record = response.split("\\r?\\n");
            // Starts at 1 to skip the token line; blank lines are skipped.
            for (int i = 1; i < record.length; i++) {
                if (!record[i].isEmpty()) {
                    result.add(Record.from(record[i]));
                }
            }

            if (isCancelled()) {
                System.out.println("cancel searching record result for " + mQuery);
                mStatus = Status.FINISHED;
                return;
            }
            
            // A next page is offered only for a full page of exactly 25 records, e.g. 25 keep
            // record[0] as the token, while 24 end paging with null.
            mContext.setPage(result.size() == 25 ? record[0] : null);
            mContext.showProgressBar(false);
            mContext.setRecords(result, mUpdate);
        } catch (Exception e) {
            // Errors in a cancelled thread are ignored, leaving the progress bar to whoever
            // cancelled it.
            if (!isCancelled()) {
                mContext.showProgressBar(false);
                // A failed further page goes to onLoadMoreFailed; a failed first search sends
                // SHOW_HOME_QUERY_RETRY.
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
