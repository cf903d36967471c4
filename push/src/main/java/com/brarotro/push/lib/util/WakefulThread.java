package com.brarotro.push.lib.util;

import android.os.HandlerThread;
import android.os.PowerManager;

/**
 * HandlerThread that runs its work while a wake lock, acquired by the caller before start(), is
 * held, and releases that lock when its looper ends. Subclasses start their work in onPreExecute,
 * end it with quit(), clean up in onPostExecute and react to the release in onUnlocked.
 */
public class WakefulThread extends HandlerThread {

	private PowerManager.WakeLock lock;

	/**
	 * @param lock wake lock, already acquired, that this thread releases when it ends
	 * @param name name of the thread
	 */
	public WakefulThread(PowerManager.WakeLock lock, String name) {
		super(name);
		this.lock = lock;
	}

	/**
	 * Called once on this thread when its looper is prepared, before it starts looping. Handlers
	 * and listeners created here run on this thread.
	 */
	protected void onPreExecute() {
	}

	/**
	 * Called on this thread after its looper has ended. Releases the wake lock if it is held and
	 * then calls onUnlocked. Subclasses that override this must call super.
	 */
	protected void onPostExecute() {
		if (lock.isHeld()) {
			Util.LogVerbose("Releasing wakelock");
			lock.release();
		}
		onUnlocked();
	}

	/**
	 * Called after the wake lock has been released.
	 */
	protected void onUnlocked() {
	}

	@Override
	protected void onLooperPrepared() {
		onPreExecute();
	}

	/**
	 * Loops until quit(), then runs onPostExecute, also when the looper ends by an exception, so
	 * the lock is never left held.
	 */
	@Override
	public void run() {
		try {
			super.run();
		} finally {
			onPostExecute();
		}
	}
}
