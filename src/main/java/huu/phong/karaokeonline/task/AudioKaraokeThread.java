/*
 * Base thread for work tied to an AudioActivity, keeping a PENDING/RUNNING/FINISHED status, a
 * cancel flag and a lock object that subclasses wait on.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.activities.AudioActivity;

public class AudioKaraokeThread extends Thread {

	public enum Status {PENDING, RUNNING, FINISHED}

	protected AudioActivity mContext;

	protected Status mStatus;

	protected boolean mCancel;

	protected final Object lock = new Object();

	public AudioKaraokeThread(AudioActivity context) {
		mContext = context;
		mStatus = Status.PENDING;
	}

	/**
	 * Sets the flag, and only while the status is RUNNING interrupts the thread and wakes any wait
	 * on lock so the loop sees the flag; subclasses must set RUNNING themselves.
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
