/*
 * Runs one metadata request for an account and song on this thread, parses the reply with
 * RelatedMetadata.from and passes it to the activity unless cancelled. A null or empty reply ends
 * quietly. An exception, unless cancelled, shows a network error, offers a retry and reports
 * setMetaSuccess(false).
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Properties;
import huu.phong.karaokeonline.model.RelatedMetadata;

/**
 * Fetches related metadata for a song. HIDE_METADATA_LOADING is sent on every path, including
 * failure and cancellation.
 */
public class MetadataThread extends KaraokeThread {
    private String mSongId;
    private String mAccountId;

    public MetadataThread(KaraokeActivity context) {
        super(context);
    }
    
    /**
     * Ids are stored only when starting; a call while running is ignored.
     */
    public void execute(String accountId, String songId) {
        if (isRunning()) {
            System.out.println("get meta data thread is running");
        } else {
            mAccountId = accountId;
            mSongId = songId;
            start();
        }
    }
    
    @Override
    public void run() {
        mStatus = Status.RUNNING;

        try {
            String response = KaraokeOnlineAPI.getInstance().getMetadata(mAccountId, mSongId);
            
            // A cancelled thread still sends HIDE_METADATA_LOADING below; only the setMetadata
            // call is skipped.
            if (response != null && !response.isEmpty()) {
                if (!isCancelled()) {
                    mContext.setMetadata(RelatedMetadata.from(response));
                }
            } else {
                mStatus = Status.FINISHED;
                mContext.sendMessage(Properties.HIDE_METADATA_LOADING);
                return;
            }
        } catch (Exception e) {
            if (!isCancelled()) {
                System.out.println("there is an error during get meta data for " + mSongId);
                mContext.showMessage(R.string.network_connection_error);
                mContext.sendMessage(Properties.SHOW_META_RETRY);
                mContext.setMetaSuccess(false);
            }
        }
        
        mContext.sendMessage(Properties.HIDE_METADATA_LOADING);
        mStatus = Status.FINISHED;
    }
}
