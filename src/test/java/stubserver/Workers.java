package stubserver;

import bnw.project.wallpaper.util.LoadingDialog;

/**
 * Lets the app's worker threads ("Thread-N") finish and closes its loading dialog before a test's
 * app goes away, so that nothing of it reaches the next test.
 */
public class Workers {
	public static void finish() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().matches("Thread-\\d+")) t.join(5000);
		}
		LoadingDialog.dismiss();
	}
}
