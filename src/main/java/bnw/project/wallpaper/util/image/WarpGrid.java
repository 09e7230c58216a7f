package bnw.project.wallpaper.util.image;

/**
 * A grid of control points over a picture: rows x cols points spread evenly from corner to
 * corner of a width x height picture.
 */
public class WarpGrid {
	public final int rows, cols;
	public final float[] xGrid, yGrid; // point (row, col) is at index row * cols + col

	public WarpGrid(int rows, int cols, int width, int height) {
		this.rows = rows;
		this.cols = cols;
		xGrid = new float[rows * cols];
		yGrid = new float[rows * cols];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				xGrid[row * cols + col] = cols > 1 ? (float) col * (width - 1) / (cols - 1) : 0;
				yGrid[row * cols + col] = rows > 1 ? (float) row * (height - 1) / (rows - 1) : 0;
			}
		}
	}
}
