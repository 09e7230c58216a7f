/*
 * Builds the dialog's content in code as a four-column grid with one plain View per entry of
 * COLORS. Each swatch's click handler reads the listener field when it is tapped, so the listener
 * can be set after construction.
 */
package bnw.project.wallpaper.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.GridLayout;

/**
 * A dialog of colour swatches; tapping one hands its colour to the listener and closes it.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorPickedListener {
		void colorPicked(int color);
	}

	private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835,
			0xFF43A047, 0xFF00ACC1, 0xFF1E88E5, 0xFF3949AB, 0xFF8E24AA, 0xFFEC407A, 0xFF6D4C41, 0xFF8B5A2B, 0xFFFFCDD2 };

	private OnColorPickedListener listener;

	public ColorPickerDialog(Context context) {
		super(context);
		GridLayout grid = new GridLayout(context);
		grid.setColumnCount(4);
		// 48 density-independent pixels in real pixels; at density 2.0 each swatch is 96 px
		// square.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		// Sixteen colours in four columns give four rows.
		for (final int color : COLORS) {
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = params.height = size;
			// These margins are raw pixels and are not scaled by density.
			params.setMargins(4, 4, 4, 4);
			swatch.setLayoutParams(params);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With no listener set, a tap only closes the dialog.
					if (listener != null) listener.colorPicked(color);
					dismiss();
				}
			});
			grid.addView(swatch);
		}
		setContentView(grid);
	}

	public void setOnColorPickedListener(OnColorPickedListener listener) {
		this.listener = listener;
	}
}
