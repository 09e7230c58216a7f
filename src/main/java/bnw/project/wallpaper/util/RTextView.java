/*
 * Both constructors apply BaseActivity.getFont(context) as the typeface, so views made in code and
 * views inflated from layout XML get the same font.
 */
package bnw.project.wallpaper.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font.
 */
public class RTextView extends TextView {
	public RTextView(Context context) {
		super(context);
		setTypeface(BaseActivity.getFont(context));
	}

	public RTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(BaseActivity.getFont(context));
	}
}
