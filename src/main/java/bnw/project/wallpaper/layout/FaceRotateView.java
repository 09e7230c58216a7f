/*
 * Lets the user place two eye markers on a photo and turns it into a 256x256 face image. The
 * constructor copies the photo into an RGB_565 working bitmap, finds eye positions with the
 * platform face detector (or uses fixed thirds), and scales the view to fit the screen width.
 * onDraw paints eye markers and a rounded outline onto a transparent overlay in bitmap pixels,
 * draws photo and overlay through the same matrix, and adds magnified eye insets in the top
 * corners. onTouchEvent drags an eye or pans the image; getFaceBitmap then levels the photo by the
 * eye angle, crops, fits, saves and returns a bottom gap.
 */
package bnw.project.wallpaper.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class FaceRotateView extends View {

	/**
	 * Maps bitmap pixels to screen pixels; scaled once in the constructor, then only translated by
	 * drags.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix at ACTION_DOWN, so each move applies the total finger offset to it
	 * instead of adding up per-event deltas.
	 */
	private Matrix savedMatrix = new Matrix();
	/**
	 * Current gesture: 0 before any touch, then DRAG, LEFT_EYE or RIGHT_EYE, set again on every
	 * ACTION_DOWN.
	 */
	private int mode = 0;
	private static final int DRAG = 1;
	private PointF start = new PointF();
	/**
	 * Cached matrix values: index 0 is the x scale, 2 the x translation, 5 the y translation; the
	 * hit tests read it, so it must be refreshed after every matrix change.
	 */
	private float curInfo[] = new float[9];
	private Bitmap selBm;

	ArrayList<Pair<Path, Paint>> paths = new ArrayList<Pair<Path, Paint>>();
	ArrayList<Pair<Path, Paint>> undoPaths = new ArrayList<Pair<Path, Paint>>();
	private Paint paint;
	private int faceGap;

	private Canvas mCanvas;
	private Bitmap clipBm;
	private Bitmap parentBm;
	/**
	 * Eye centers in bitmap pixels: eyePos[0] is the left eye, eyePos[1] the right, each as {x,
	 * y}.
	 */
	private float[][] eyePos = new float[2][2];
	private Paint whitePaint;
	/**
	 * Inverse of the fit scale, so a size multiplied by it shows at that many screen pixels once
	 * drawn through matrix.
	 */
	private float zoomLimit;
	private Paint eyePaint;

	private PointF startPoint = new PointF();
	private PointF beforePoint = new PointF();
	private int eyeViewWidth;
	private int eyeViewHeight;
	private int rightEyeViewX;
	private Bitmap leftEyeBm;
	private Canvas leftEyeCanvas;
	private Bitmap rightEyeBm;
	private Canvas rightEyeCanvas;
	private static final int LEFT_EYE = 2;
	private static final int RIGHT_EYE = 3;
	private RectF rf;
	/**
	 * Eye distance in bitmap pixels divided by 76; recomputed by calculateEyes together with rf.
	 */
	private float eyeRatio;

	public FaceRotateView(Context context) {
		super(context);
	}

	public FaceRotateView(Context context, Bitmap bm) {
		super(context);
		setClickable(true);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		eyePaint = new Paint();
		eyePaint.setAntiAlias(true);
		eyePaint.setColor(Color.BLUE);

		parentBm = bm;
		// The platform face detector accepts only RGB_565 bitmaps, so findFaces runs on this copy,
		// which is also the image shown on screen.
		selBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(selBm);
		c.drawBitmap(bm, 0, 0, null);
		// Transparent overlay the size of the photo, cleared and redrawn with the markers every
		// frame.
		clipBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_4444);
		mCanvas = new Canvas(clipBm);

		// Insets are a quarter of the screen wide with a 4:3 shape matching their 80x60 bitmaps;
		// e.g. a 720-pixel screen gives 180x135 insets, the right one starting at x 540.
		eyeViewWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.25f);
		rightEyeViewX = getResources().getDisplayMetrics().widthPixels - eyeViewWidth;
		eyeViewHeight = (int) (eyeViewWidth * 0.75f);

		leftEyeBm = Bitmap.createBitmap(80, 60, Bitmap.Config.RGB_565);
		leftEyeCanvas = new Canvas(leftEyeBm);
		rightEyeBm = Bitmap.createBitmap(80, 60, Bitmap.Config.RGB_565);
		rightEyeCanvas = new Canvas(rightEyeBm);

		// A one-slot array makes the detector report at most one face.
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		FaceDetector detector = new FaceDetector(bm.getWidth(), bm.getHeight(), faces.length);
		int numFaces = detector.findFaces(selBm, faces);
		if (numFaces > 0) {
			PointF midPoint;
			for (FaceDetector.Face face : faces) {
				midPoint = new PointF();
				face.getMidPoint(midPoint);
				float eyesDistance = face.eyesDistance();
				// Eyes sit half the eye distance either side of the face midpoint at its height,
				// truncated to whole pixels.
				eyePos[0][0] = (int) (midPoint.x - eyesDistance / 2.f);
				eyePos[0][1] = (int) midPoint.y;
				eyePos[1][0] = (int) (midPoint.x + eyesDistance / 2.f);
				eyePos[1][1] = (int) midPoint.y;

				calculateEyes();
			}
		} else {
			// Without a detected face the eyes default to one and two thirds of the width at mid
			// height.
			eyePos[0][0] = (bm.getWidth() / 3.0f);
			eyePos[0][1] = bm.getHeight() * 0.5f;
			eyePos[1][0] = (bm.getWidth() / 3.0f) * 2;
			eyePos[1][1] = eyePos[0][1];

			calculateEyes();
		}

		// Scale that fits the bitmap width to the screen; e.g. a 1440-pixel bitmap on a 720-pixel
		// screen gives r 0.5 and zoomLimit 2.
		float r = (float) getResources().getDisplayMetrics().widthPixels / (float) bm.getWidth();
		zoomLimit = 1 / r;
		matrix.postScale(r, r, 0, 0);
		matrix.getValues(curInfo);

		whitePaint = new Paint();
		whitePaint.setAntiAlias(true);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStyle(Paint.Style.STROKE);
		whitePaint.setStrokeWidth(7 * zoomLimit);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		try {
			// 1.MASK Draw
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			// save and restore scope the outline's translate and rotate, so the eye circles below
			// are drawn untransformed.
			mCanvas.save();
			float degree = getAngle();
			// Puts the center of rf 42.04 times eyeRatio from the left eye, in the direction 26
			// degrees past the eye-line angle; the rect then turns about its own center by that
			// angle.
			float x = (float) ((eyePos[0][0] + 42.04f * eyeRatio * Math.cos(Math.toRadians(26 + degree))) - rf.centerX());
			float y = (float) ((eyePos[0][1] + 42.04f * eyeRatio * Math.sin(Math.toRadians(26 + degree))) - rf.centerY());
			mCanvas.translate(x, y);
			mCanvas.rotate(degree, rf.centerX(), rf.centerY());
			// Corner radii of half the width and height round the rect into an oval.
			mCanvas.drawRoundRect(rf, rf.centerX(), rf.centerY(), whitePaint);
			mCanvas.restore();

			// Dots and rings around each eye are sized with zoomLimit so they keep a fixed screen
			// size at the initial scale.
			mCanvas.drawCircle(eyePos[0][0], eyePos[0][1], 15 * zoomLimit, eyePaint);
			mCanvas.drawCircle(eyePos[1][0], eyePos[1][1], 15 * zoomLimit, eyePaint);

			mCanvas.drawCircle(eyePos[0][0], eyePos[0][1], 70 * zoomLimit, whitePaint);
			mCanvas.drawCircle(eyePos[1][0], eyePos[1][1], 70 * zoomLimit, whitePaint);

			// 2.Canvas Draw
			c.drawBitmap(selBm, matrix, paint);
			// The overlay uses the photo's matrix, so markers drawn in bitmap pixels line up with
			// the image.
			c.drawBitmap(clipBm, matrix, null);

			// 3.EyeCanvas Draw
			Matrix leftEyeMatrix = new Matrix();
			Matrix rightEyeMatrix = new Matrix();

			// Scales by 1.5 and shifts so the eye lands at (40, 30), the center of the 80x60
			// inset; e.g. an eye at (200, 100) maps to 300 - 260 = 40 and 150 - 120 = 30.
			leftEyeMatrix.postScale(1.5f, 1.5f, 0, 0);
			leftEyeMatrix.postTranslate(-eyePos[0][0] * 1.5f + 40, -eyePos[0][1] * 1.5f + 30);
			rightEyeMatrix.postScale(1.5f, 1.5f, 0, 0);
			rightEyeMatrix.postTranslate(-eyePos[1][0] * 1.5f + 40, -eyePos[1][1] * 1.5f + 30);

			leftEyeCanvas.drawBitmap(selBm, leftEyeMatrix, null);
			leftEyeCanvas.drawCircle(40, 30, 10, eyePaint);
			// The 80x60 inset is stretched into the top-left corner; the right eye's inset goes to
			// the top-right.
			c.drawBitmap(leftEyeBm, new Rect(0, 0, 80, 60), new Rect(0, 0, eyeViewWidth, eyeViewHeight), null);
			rightEyeCanvas.drawBitmap(selBm, rightEyeMatrix, null);
			rightEyeCanvas.drawCircle(40, 30, 10, eyePaint);
			c.drawBitmap(rightEyeBm, new Rect(0, 0, 80, 60), new Rect(rightEyeViewX, 0, rightEyeViewX + eyeViewWidth,
					eyeViewHeight), null);
		} catch (RuntimeException e) {
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(x, y);

			// Hit area is a square 20 bitmap pixels either side of an eye, which is 20 times the
			// scale on screen.
			float size = 20 * curInfo[0];
			// Removing the translation and eyePos times (scale - 1) leaves the eye position plus
			// the finger's screen offset from the eye; e.g. scale 0.5, no translation, eye x 400,
			// touch at 205 gives 205 + 200 = 405, inside 400 ± 10.
			float convertX = x - curInfo[2] - eyePos[0][0] * (curInfo[0] - 1);
			float convertY = y - curInfo[5] - eyePos[0][1] * (curInfo[0] - 1);
			// 눈위치 확인
			if (((eyePos[0][0] - size) < convertX && (eyePos[0][0] + size) > convertX)
					&& ((eyePos[0][1] - size) < convertY && (eyePos[0][1] + size) > convertY)) {
				// The left eye is tested first, so it wins where both hit areas overlap.
				mode = LEFT_EYE;
				startPoint.set(x, y);
				beforePoint.set(eyePos[0][0], eyePos[0][1]);
			} else {
				convertX = x - curInfo[2] - eyePos[1][0] * (curInfo[0] - 1);
				convertY = y - curInfo[5] - eyePos[1][1] * (curInfo[0] - 1);

				if (((eyePos[1][0] - size) < convertX && (eyePos[1][0] + size) > convertX)
						&& ((eyePos[1][1] - size) < convertY && (eyePos[1][1] + size) > convertY)) {
					mode = RIGHT_EYE;
					startPoint.set(x, y);
					beforePoint.set(eyePos[1][0], eyePos[1][1]);
				} else {
					mode = DRAG;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == LEFT_EYE) {
				// The eye moves from its ACTION_DOWN position by the finger offset divided by the
				// scale, turning screen pixels into bitmap pixels.
				eyePos[0][0] = beforePoint.x + ((x - startPoint.x) * 1 / curInfo[0]);
				eyePos[0][1] = beforePoint.y + ((y - startPoint.y) * 1 / curInfo[0]);
				calculateEyes();
			} else if (mode == RIGHT_EYE) {
				eyePos[1][0] = beforePoint.x + ((x - startPoint.x) * 1 / curInfo[0]);
				eyePos[1][1] = beforePoint.y + ((y - startPoint.y) * 1 / curInfo[0]);
				calculateEyes();
			} else if (mode == DRAG) {
				// The pan is rebuilt from the snapshot each move, and curInfo is refreshed so
				// later hit tests see the new translation.
				matrix.set(savedMatrix);
				matrix.postTranslate((x - start.x), (y - start.y));
				matrix.getValues(curInfo);
			}
			invalidate();
			break;

		}
		// The view is clickable, so the base class consumes the event and later MOVE events keep
		// arriving.
		return super.onTouchEvent(event);
	}

	/**
	 * Call once, as the last use of the view: it frees the preview bitmaps and replaces parentBm.
	 * Returns the gap written after the PNG, or -1 if any step throws.
	 */
	public int getFaceBitmap(String path) {
		try {
			leftEyeBm.recycle();
			leftEyeBm = null;
			rightEyeBm.recycle();
			rightEyeBm = null;

			selBm.recycle();
			selBm = null;

			Matrix m = new Matrix();
			// Rotating by minus the eye angle levels the eye line.
			m.preRotate(-getAngle());
			// Must run before parentBm is recycled below, since it reads its size.
			boolean isFlip = isRotateFace();
			Bitmap bitmap = Bitmap.createBitmap(parentBm, 0, 0, parentBm.getWidth(), parentBm.getHeight(), m, true);
			// createBitmap may hand back the source itself, so parentBm is recycled only when a
			// new bitmap was made.
			if (bitmap != parentBm) {
				parentBm.recycle();
				parentBm = null;
			}

			int width = 0;
			int height = 0;

			int sx = 0;
			int sy = 0;
			int dx = 0;
			int dy = 0;
			boolean isStart = false;

			// Four scans find the bounding box of pixels that are not 0: first row from the top,
			// last from the bottom, then first and last column; a bound with no hit stays 0.
			for (int i = 0; i < bitmap.getHeight(); i++) {
				for (int j = 0; j < bitmap.getWidth(); j++) {
					if (bitmap.getPixel(j, i) != 0) {
						isStart = true;
						sy = i;
						break;
					}
				}
				if (isStart) {
					break;
				}
			}
			isStart = false;
			for (int i = bitmap.getHeight() - 1; i >= 0; i--) {
				for (int j = bitmap.getWidth() - 1; j >= 0; j--) {
					if (bitmap.getPixel(j, i) != 0) {
						isStart = true;
						dy = i;
						break;
					}
				}
				if (isStart) {
					break;
				}
			}
			isStart = false;
			for (int i = 0; i < bitmap.getWidth(); i++) {
				for (int j = 0; j < bitmap.getHeight(); j++) {
					if (bitmap.getPixel(i, j) != 0) {
						isStart = true;
						sx = i;
						break;
					}
				}
				if (isStart) {
					break;
				}
			}
			isStart = false;
			for (int i = bitmap.getWidth() - 1; i >= 0; i--) {
				for (int j = bitmap.getHeight() - 1; j >= 0; j--) {
					if (bitmap.getPixel(i, j) != 0) {
						dx = i;
						isStart = true;
						break;
					}
				}
				if (isStart) {
					break;
				}
			}

			width = dx - sx;
			height = dy - sy;
			int gapX = 0;
			int gapY = 0;

			// Fits the longer side to 256 and centers the shorter with equal gaps; e.g. 100x200
			// gives ratio 1.28, a 128-wide face and gapX 64.
			if (width < height) {
				float ratio = 256f / height;
				gapX = (int) ((256f - (width * ratio)) * 0.5f);
			} else {
				float ratio = 256f / width;
				gapY = (int) ((256f - (height * ratio)) * 0.5f);
			}

			Bitmap convertBm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(convertBm);
			// Mirrors around the square's center when the right eye is farther from the photo
			// center.
			if (isFlip) {
				c.scale(-1.f, 1.f, 128.f, 128.f);
			}

			c.drawBitmap(bitmap, new Rect(sx, sy, dx, dy), new Rect(0 + gapX, 0 + gapY, 255 - gapX, 255 - gapY), paint);
			bitmap.recycle();

			faceGap = 0;
			// Counts rows up from the bottom edge along the center column to the first non-zero
			// pixel, looking at most 128 rows; stays 0 if none is found.
			for (int i = 0; i < 128; i++) {
				if (convertBm.getPixel(128, 255 - i) != 0) {
					faceGap = i;
					break;
				}
			}

			// The gap follows the PNG data as one byte; write keeps the low 8 bits, enough for any
			// value below 128.
			FileOutputStream out = new FileOutputStream(path);
			convertBm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.write(faceGap);
			out.close();

			convertBm.recycle();
			return faceGap;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void calculateEyes() {
		// e.g. eyes 152 pixels apart give eyeRatio 2 and a 320x360 rf.
		eyeRatio = (float) getDistance(eyePos[0][0], eyePos[0][1], eyePos[1][0], eyePos[1][1]) / 76.0f;
		rf = new RectF(0, 0, 160 * eyeRatio, 180 * eyeRatio);
	}

	private double getDistance(float x, float y, float x1, float y1) {
		return Math.sqrt(Math.pow(Math.abs(x1 - x), 2) + Math.pow(Math.abs(y1 - y), 2));
	}

	private int getAngle() {
		// atan2 gets the x difference first, giving the angle from vertical, so 90 minus it is the
		// eye line's angle from horizontal, clockwise on screen; e.g. level eyes give 0, a right
		// eye 100 right and 100 lower gives 45.
		float w = eyePos[1][0] - eyePos[0][0];
		float h = eyePos[1][1] - eyePos[0][1];
		double q;
		q = Math.atan2(w, h);
		int degree;
		degree = 90 - (int) (180 * q / Math.PI);
		return degree;
	}

	/**
	 * True when the right eye lies farther from the photo center than the left.
	 */
	private boolean isRotateFace() {
		float x = (float) parentBm.getWidth() * 0.5f;
		float y = (float) parentBm.getHeight() * 0.5f;

		float leftLength = (float) Math.sqrt(Math.pow(eyePos[0][0] - x, 2) + Math.pow(eyePos[0][1] - y, 2));
		float rightLength = (float) Math.sqrt(Math.pow(eyePos[1][0] - x, 2) + Math.pow(eyePos[1][1] - y, 2));

		return rightLength > leftLength;
	}

	public void setBrightness(int contra, int bright) {
		ColorMatrix cm = new ColorMatrix();
		setContrastBrightness(cm, contra / 100.f, bright / 100.f);
		// Only paint carries the filter, and it draws the photo in onDraw and the crop in
		// getFaceBitmap, so the saved image keeps the adjustment.
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		invalidate();
	}

	public int getFaceGap() {
		return faceGap;
	}

	private static void setContrastBrightness(ColorMatrix cm, float contrast, float brightness) {
		// Scales each channel by contrast + 1 and shifts so mid-gray 127.5 stays fixed; e.g. 0.5
		// gives scale 1.5, translate -63.75, and 127.5 * 1.5 - 63.75 = 127.5.
		float scale = contrast + 1.f;
		float translate = (-.5f * scale + .5f) * 255f;
		// Brightness sits in the alpha column, so it is multiplied by alpha; an opaque pixel gains
		// brightness * 255, e.g. 0.2 adds 51.
		cm.set(new float[] { scale, 0, 0, brightness, translate, 0, scale, 0, brightness, translate, 0, 0, scale, brightness,
				translate, 0, 0, 0, 1, 0 });
	}
}
