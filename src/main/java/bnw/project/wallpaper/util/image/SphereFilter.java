package bnw.project.wallpaper.util.image;

import android.graphics.Bitmap;

/**
 * A glass sphere laid on the picture: inside its circle each pixel shows the point that the
 * refracted view ray reaches; outside it the picture is unchanged.
 */
public class SphereFilter {
	private float centreX = 0.5f, centreY = 0.5f; // as fractions of the width and height
	private float radius = 10; // in pixels
	private float refractionIndex = 1.5f;

	public void setCentreX(float centreX) {
		this.centreX = centreX;
	}

	public void setCentreY(float centreY) {
		this.centreY = centreY;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setRefractionIndex(float refractionIndex) {
		this.refractionIndex = refractionIndex;
	}

	/** A new bitmap of src's size; src is left as it is. */
	public Bitmap filter(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		int[] out = new int[w * h];
		float cx = centreX * w, cy = centreY * h, r2 = radius * radius;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = x - cx, dy = y - cy, d2 = dx * dx + dy * dy;
				if (d2 >= r2) {
					out[y * w + x] = in[y * w + x];
					continue;
				}
				// height of the sphere here, then the bend of the ray along each axis
				double z = Math.sqrt(r2 - d2);
				double sx = x - z * Math.tan(bend(dx, z)), sy = y - z * Math.tan(bend(dy, z));
				out[y * w + x] = WarpFilter.sample(in, w, h, (float) sx, (float) sy);
			}
		}
		return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
	}

	/** The angle between the refracted ray and the straight one, over one axis offset d. */
	private double bend(float d, double z) {
		double incidence = Math.atan2(d, z);
		return incidence - Math.asin(Math.sin(incidence) / refractionIndex);
	}
}
