/*
 * Unlike HomeTest, this starts BuddyServer at the infoUrl MyApp already holds rather than
 * redirecting the app. The home screen therefore runs against its own configured address, and the
 * server is stopped at the end.
 */
package bnw.project.wallpaper.buddycons;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import bnw.project.wallpaper.layout.MyApp;
import stubserver.BuddyServer;

/**
 * The start command (mvn -q test -Dtest=Start): runs the server stand-in where the settings point,
 * opens the launcher's home screen, writes target/screens/home.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		BuddyServer server = BuddyServer.startAt(app.infoUrl);

		Activity home = Robolectric.buildActivity(BnWLiveWallpaperSettings.class).setup().get();
		View root = home.getWindow().getDecorView();
		// The decor view is measured and laid out by hand at exactly 480x800 so that drawing fills
		// the bitmap of that size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));

		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "home.png"))) {
			// PNG is lossless, so the quality value of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + home.getClass().getSimpleName() + ", written to target/screens/home.png");
		printTexts(root);
		System.out.println("characters: " + app.saveAddr.size() + ", stars: " + (app.star[1] ^ 0x998D1));
		server.stop();
	}

	/**
	 * Depth-first walk over the view tree. Only each view's own visibility is checked, so visible
	 * TextViews inside a hidden parent are still printed.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
