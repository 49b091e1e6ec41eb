/*
 * Fetches one random advertisement on a background thread and hands it to a listener. execute
 * stores the listener and starts the thread; run asks the API for an ad matched to the encoded
 * account gender, parses the reply with Advertise.from and delivers it on the UI thread. A null or
 * empty reply ends the run without calling either listener method.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Advertise;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.Utils;

public class AdThread extends KaraokeThread {

	private Setting setting = Setting.getInstance();
	
	private AdThreadListener mListener;
	
	public AdThread(KaraokeActivity context) {
		super(context);
	}

	/**
	 * A Thread can be started only once, so each fetch needs a new AdThread; the isRunning guard
	 * only ignores calls made while this one is running.
	 */
	public void execute(AdThreadListener listener) {
		if (isRunning()) {
			System.out.println("ad thread is running");
			return;
		}
		mListener = listener;
		start();
	}

	@Override
	public void run() {
		mStatus = Status.RUNNING;
		try {
			String response = KaraokeOnlineAPI.getInstance().randomAd(Utils.getEncode(setting.getAccountGender()));
			if (response == null || response.isEmpty()) {
				mStatus = Status.FINISHED;
				return;
			}
			final Advertise advertise = Advertise.from(response);
			// the ad view loads its images with Glide, which must be called on the main thread
			mContext.runOnUiThread(new Runnable() { public void run() { mListener.onCompleted(advertise); } });
		} catch (Exception ex) {
			System.out.println("there is an error during get ad");
			mListener.onFailed();
		}
		mStatus = Status.FINISHED;
	}

	public interface AdThreadListener {
		void onCompleted(Advertise advertise);
		void onFailed();
	}
}
