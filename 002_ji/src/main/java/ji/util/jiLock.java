package ji.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import valritor.logging.jiLogManager;

/**
 * A reentrant lock of one viewer. Each lock call names its caller by a number; a wait longer
 * than {@link #WARN_MILLIS} is logged with that number and the number of the current holder.
 */
public class jiLock {

	public static final long WARN_MILLIS = 5000;

	private final String parentId;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Volatile so a waiting thread logs the latest holder. It is never cleared on unlock, so it
	 * names the last caller that took the lock.
	 */
	private volatile int holderId;

	public jiLock(String parentId) {
		this.parentId = parentId;
	}

	public final void lock(int callerId) {
		try {
			// The first wait is bounded only so that a long wait is logged once; afterwards the
			// thread waits without limit.
			if (!lock.tryLock(WARN_MILLIS, TimeUnit.MILLISECONDS)) {
				jiLogManager.logText(parentId, "Lock " + callerId + " waiting for " + holderId);
				lock.lockInterruptibly();
			}
		} catch (InterruptedException e) {
			// An interrupt never leaves the caller without the lock. The flag is restored and the
			// lock is taken uninterruptibly.
			Thread.currentThread().interrupt();
			lock.lock();
		}
		holderId = callerId;
	}

	/** Releases the lock; a call by a thread that does not hold it is ignored. */
	public final void unlock() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	public final boolean isLocked() {
		return lock.isLocked();
	}
}
