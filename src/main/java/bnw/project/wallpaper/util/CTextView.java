package bnw.project.wallpaper.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView in the app's font: the same view as RTextView, under the name the face maker uses.
 */
public class CTextView extends RTextView {
	public CTextView(Context context) {
		super(context);
	}

	public CTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
