package bnw.project.wallpaper.util.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Warps the morph image so that the points of the source grid move to those of the destination
 * grid. Each grid cell is split into two triangles, and every output pixel takes the colour of
 * the matching point of its triangle in the source.
 */
public class WarpFilter {
	private final WarpGrid src, dst;
	private Bitmap morphImage;

	public WarpFilter(WarpGrid src, WarpGrid dst) {
		this.src = src;
		this.dst = dst;
	}

	public void setMorphImage(Bitmap morphImage) {
		this.morphImage = morphImage;
	}

	/** The warped pixels, row by row; without inPixels they come from the morph image. */
	public int[] filterPixels(int width, int height, int[] inPixels, Rect transformedSpace) {
		if (inPixels == null) {
			inPixels = new int[width * height];
			morphImage.getPixels(inPixels, 0, width, 0, 0, width, height);
		}
		int[] out = new int[width * height];
		for (int row = 0; row + 1 < dst.rows; row++) {
			for (int col = 0; col + 1 < dst.cols; col++) {
				int a = row * dst.cols + col, b = a + 1, c = a + dst.cols, d = c + 1;
				triangle(inPixels, out, width, height, a, b, c);
				triangle(inPixels, out, width, height, b, d, c);
			}
		}
		return out;
	}

	private void triangle(int[] in, int[] out, int w, int h, int i, int j, int k) {
		float x0 = dst.xGrid[i], y0 = dst.yGrid[i], x1 = dst.xGrid[j], y1 = dst.yGrid[j], x2 = dst.xGrid[k], y2 = dst.yGrid[k];
		float det = (y1 - y2) * (x0 - x2) + (x2 - x1) * (y0 - y2);
		if (det == 0) return;
		int minX = Math.max(0, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
		int maxX = Math.min(w - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
		int minY = Math.max(0, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
		int maxY = Math.min(h - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));
		final float e = -1e-4f;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				float l0 = ((y1 - y2) * (x - x2) + (x2 - x1) * (y - y2)) / det;
				float l1 = ((y2 - y0) * (x - x2) + (x0 - x2) * (y - y2)) / det;
				float l2 = 1 - l0 - l1;
				if (l0 < e || l1 < e || l2 < e) continue;
				float sx = l0 * src.xGrid[i] + l1 * src.xGrid[j] + l2 * src.xGrid[k];
				float sy = l0 * src.yGrid[i] + l1 * src.yGrid[j] + l2 * src.yGrid[k];
				out[y * w + x] = sample(in, w, h, sx, sy);
			}
		}
	}

	/** The colour at (x, y) between the four nearest pixels, the edges held. */
	static int sample(int[] pixels, int w, int h, float x, float y) {
		x = Math.max(0, Math.min(w - 1, x));
		y = Math.max(0, Math.min(h - 1, y));
		int x0 = (int) x, y0 = (int) y, x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
		float fx = x - x0, fy = y - y0;
		int p00 = pixels[y0 * w + x0], p10 = pixels[y0 * w + x1], p01 = pixels[y1 * w + x0], p11 = pixels[y1 * w + x1];
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			float top = (p00 >>> shift & 0xff) * (1 - fx) + (p10 >>> shift & 0xff) * fx;
			float bottom = (p01 >>> shift & 0xff) * (1 - fx) + (p11 >>> shift & 0xff) * fx;
			result |= Math.round(top * (1 - fy) + bottom * fy) << shift;
		}
		return result;
	}
}
