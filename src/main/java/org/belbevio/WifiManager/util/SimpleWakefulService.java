/*
 * Keeps the device awake from the moment work is handed to an IntentService until its handler
 * finishes. submit takes one count on a shared, reference-counted partial wake lock and starts the
 * service. onHandleIntent drops a count after handleWorkIntent, even if it throws. Each acquire
 * times out after 15 seconds, so longer work runs on without the lock.
 */
package org.belbevio.WifiManager.util;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

import org.belbevio.WifiManager.CrashLogger;

/*
 * An IntentService that holds a partial wake lock from submit() until the work intent is handled.
 */
abstract public class SimpleWakefulService extends IntentService {
	private static final String TAG = "SimpleWakefulService";
	
    private static final long ACQUIRE_FOR = TimeUnit.SECONDS.toMillis(15);

    private static final Object gWakeLockLock = new Object();
    
    private static PowerManager.WakeLock gWakeLock;

	protected SimpleWakefulService(String name) {
		super(name);
	}
	
	/**
	 * Every caller holds gWakeLockLock. The lock is built once from the application context and is
	 * reference-counted, so each acquire needs its own release.
	 */
	private static PowerManager.WakeLock getLockLocked(Context context) {
		if (gWakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(
	                Context.POWER_SERVICE);
	        gWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SimpleWakefulService.class.getSimpleName());
	        gWakeLock.setReferenceCounted(true);
		}
		
		return gWakeLock;
	}
	
	private static void acquireLockAlways(Context context) {
		synchronized (gWakeLockLock) {
			final PowerManager.WakeLock wl = getLockLocked(context);
			wl.acquire(ACQUIRE_FOR);
		}
	}

	private static void acquireLockIfNotHeld(Context context, boolean redelivered) {
		synchronized (gWakeLockLock) {
			final PowerManager.WakeLock wl = getLockLocked(context);
			if (!wl.isHeld() || redelivered) {
				wl.acquire(ACQUIRE_FOR);
			}
		}
	}
	
	private static void releaseLock(Context context) {
		synchronized (gWakeLockLock) {
			PowerManager.WakeLock	wl = getLockLocked(context);
			try {
				// A timed acquire may already have lapsed, and releasing an unheld lock throws.
				if (wl.isHeld()) {
					wl.release();
				}
			} catch (Exception x) {
				CrashLogger.logWarning(TAG, "Error releasing the lock", x);
			}
		}
	}

	public static void submit(Context context, Intent intent) {
		// Grab the wake lock
		acquireLockAlways(context);
	
		// Schedule to be delivered
		if (context.startService(intent) == null) {
			// With no matching service, nothing would ever release the count taken above.
			releaseLock(context);
		}
	}
	
	/*
	 * The work method that subclasses implement.
	 */
	protected abstract void handleWorkIntent(Intent intent);
	
	/*
	 * This is the real onHandleIntent() that is called 
	 * by the IntentService
	 */
	@Override
	final protected void onHandleIntent(Intent intent) {
		try {
			handleWorkIntent(intent);
		} finally {
			releaseLock(this);
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// A normal start relies on the count from submit while the lock is still held. A
		// redelivery, or a start after the timeout, acquires here so the release after handling
		// has a count to drop.
		acquireLockIfNotHeld(this, (flags & Service.START_FLAG_REDELIVERY) != 0);
	
		super.onStartCommand(intent, flags, startId);
		// If the process dies before handling ends, the system restarts the service and redelivers
		// the intent.
		return Service.START_REDELIVER_INTENT;
	}

}
