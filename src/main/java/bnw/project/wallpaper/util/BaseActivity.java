package bnw.project.wallpaper.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the app's screens: their content is shown in the app's font (assets/myfont.ttf).
 * onCreate adds no content, since subclasses ask for window features after it.
 */
public class BaseActivity extends Activity {
	private static Typeface font;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setGlobalFont(this, (ViewGroup) findViewById(android.R.id.content));
	}

	static Typeface getFont(Context context) {
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(), "myfont.ttf");
		}
		return font;
	}

	/**
	 * Sets the app's font on every TextView below root.
	 */
	public static void setGlobalFont(Context context, ViewGroup root) {
		if (root == null) return;
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTypeface(getFont(context));
			} else if (child instanceof ViewGroup) {
				setGlobalFont(context, (ViewGroup) child);
			}
		}
	}
}
