package bnw.project.wallpaper.layout;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Frees the pictures of a screen that is closing: every drawable below root is unbound, and the
 * bitmaps shown in ImageViews are recycled. root may be null.
 */
public class RecycleUtils {

	public static void recursiveRecycle(View root) {
		if (root == null) return;

		if (root.getBackground() != null) {
			root.getBackground().setCallback(null);
			root.setBackground(null);
		}

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}

		if (root instanceof ImageView) {
			ImageView image = (ImageView) root;
			Drawable drawable = image.getDrawable();
			image.setImageDrawable(null);
			if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
				((BitmapDrawable) drawable).getBitmap().recycle();
			}
		}
	}
}
