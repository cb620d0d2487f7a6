/*
 * Repeats a task every 500 ms on the main looper. start() schedules the first tick one interval
 * later, and each tick runs the task and reposts itself while running is set. stop() clears the
 * flag and drops the pending tick.
 */
package galnotro.brazil.radio;

import android.os.Handler;
import android.os.Looper;

/** Runs a task over and over on the main thread, from start() until stop(). */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkController(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
