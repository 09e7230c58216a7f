package stubserver;

/** Lets the app's worker threads ("Thread-N") finish before a test's app goes away. */
public class Workers {
	public static void finish() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().matches("Thread-\\d+")) t.join(5000);
		}
	}
}
