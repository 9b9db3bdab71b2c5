package zalnetec.flashselfi.controller;

import android.content.Context;
import android.os.Handler;

/**
 * Hands control actions to its listener on the main thread, where they may change views and
 * start the capture timer. Actions notified before start() are dropped.
 */
public class ScreenFlashController {

	public interface ControlListener {
		void onControlAction(int action);
	}

	private final Context context;
	private final ControlListener listener;
	private Handler handler;

	public ScreenFlashController(Context context, ControlListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void start() {
		handler = new Handler(context.getMainLooper());
	}

	public void notifyControl(final int action) {
		if (handler == null)
			return;
		handler.post(new Runnable() {
			public void run() {
				listener.onControlAction(action);
			}
		});
	}
}
