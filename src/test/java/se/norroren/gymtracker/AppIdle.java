package se.norroren.gymtracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Lets the app's background work (AsyncTasks and the database waits) and the main looper run
 * until nothing is left for a while.
 */
public final class AppIdle {

	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quietRounds = 0;
		for (int round = 0; round < 1000 && quietRounds < 5; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			boolean quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quietRounds = quiet ? quietRounds + 1 : 0;
		}
	}
}
