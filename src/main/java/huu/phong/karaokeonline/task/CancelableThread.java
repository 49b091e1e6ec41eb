/*
 * Base thread with a cancel flag, a lock for waits and a status that start itself moves to
 * RUNNING.
 */
package huu.phong.karaokeonline.task;

public class CancelableThread extends Thread {
	protected boolean mCancel;

	protected final Object lock = new Object();

	protected Status mStatus;

	protected enum Status {PENDING, RUNNING, FINISHED}

	public CancelableThread() {
		mStatus = Status.PENDING;
	}
	
	/**
	 * Interrupts, and wakes any lock wait, only while running.
	 */
	public void cancel(boolean kill) {
		mCancel = kill;
		if (mCancel && isRunning()) {
			interrupt();
			releaseLock();
		}
	}

	/**
	 * Same as cancel but without interrupt, so a blocking call in progress runs to its end and
	 * only lock waits are woken.
	 */
	public void cancelWithoutInterrupt(boolean kill) {
		mCancel = kill;
		if (mCancel && isRunning()) {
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

	@Override
	public synchronized void start() {
		super.start();
		mStatus = Status.RUNNING;
	}
	
}
