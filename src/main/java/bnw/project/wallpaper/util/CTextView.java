package bnw.project.wallpaper.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font.
 */
public class CTextView extends TextView {
	public CTextView(Context context) {
		super(context);
		setTypeface(BaseActivity.getFont(context));
	}

	public CTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(BaseActivity.getFont(context));
	}
}
