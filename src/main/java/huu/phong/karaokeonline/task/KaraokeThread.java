/*
 * Base thread for background work tied to a KaraokeActivity, keeping a PENDING/RUNNING/FINISHED
 * status, a cancel flag and a lock object that subclasses wait on.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.activities.KaraokeActivity;

public class KaraokeThread extends Thread {

	public enum Status {PENDING, RUNNING, FINISHED}

	protected KaraokeActivity mContext;

	protected Status mStatus;

	protected boolean mCancel;

	protected final Object lock = new Object();

	public KaraokeThread(KaraokeActivity context) {
		mContext = context;
		mStatus = Status.PENDING;
	}

	/**
	 * Only a thread whose run has already set RUNNING is interrupted and woken; earlier, only the
	 * flag is set.
	 */
	public void cancel(boolean kill) {
		mCancel = kill;
		if (mCancel && isRunning()) {
			interrupt();
			releaseLock();
		}
	}

	public boolean isCancelled() {
		return mCancel;
	}

	public boolean isRunning() {
		return mStatus == Status.RUNNING;
	}

	public void releaseLock() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

}
