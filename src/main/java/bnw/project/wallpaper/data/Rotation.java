package bnw.project.wallpaper.data;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis from fromDegrees to toDegrees around (centerX, centerY).
 * depthZ pushes it back from the viewer, growing with the turn when reverse, shrinking otherwise.
 */
public class Rotation extends Animation {
	private final float fromDegrees, toDegrees, centerX, centerY, depthZ;
	private final boolean reverse;
	private Camera camera;

	public Rotation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		camera.save();
		camera.translate(0.0f, 0.0f, depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime));
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
