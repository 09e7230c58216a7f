/*
 * Shows a photo scaled to the screen width under a translucent overlay bitmap, on which the user
 * paints a red mask or erases it, and then cuts the masked pixels out as a new bitmap. drawMode
 * picks what a touch does: mode 0 pans and pinch-zooms the shared matrix, while modes 1 and 2
 * record strokes whose brush size a pinch changes. Each stroke is kept in paths as a Path paired
 * with a copy of its Paint, and onDraw replays all of them onto clipBm every frame, which is what
 * lets setUndo wipe the overlay and setRedo restore entries. getFaceRect and getFaceBitmap scan
 * that overlay for its bounding box and copy or mask the image with it, rotated by the angle that
 * onCW and onCCW keep.
 */
package bnw.project.wallpaper.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class FaceMakeView extends View {

	// 멤버변수
	private FaceMakeActivity activity;
	/**
	 * selBm and clipBm are created with the same width and height, so overlay pixel (i, j) marks
	 * image pixel (i, j), which getFaceRect and getFaceBitmap rely on.
	 */
	private Bitmap selBm, // 선택된 이미지
			clipBm; // 자른 이미지
	private Canvas mCanvas; // clipBm 따른 캔버스
	/**
	 * Last stroke point in bitmap coordinates, used as the control point of the next quadTo.
	 */
	private float mX, mY; // 좌표

	private Matrix matrix = new Matrix(); // 확대/축소/이동에 쓰이는 매트릭스
	/**
	 * Matrix at the start of a pan or pinch; each move rebuilds from it, so offsets and ratios
	 * measured from the gesture's start don't compound.
	 */
	private Matrix savedMatrix = new Matrix();

	// 드래그는 한손가락 터치, 줌은 두손가락 터치
	private static final int DRAG = 1; // 손가락하나로 그림
	private static final int ZOOM = 2; // 손가락두개로 줌

	/**
	 * DRAG or ZOOM for the current gesture, 0 before the first touch; it keeps its value after
	 * fingers lift until the next ACTION_DOWN or pinch.
	 */
	private int mode = 0;
	// 두손가락 터치를 위한 변수들
	private PointF start = new PointF(); // 시작점
	private PointF mid = new PointF(); // 중심점
	private float oldDist = 1f; // 처음 두손가락의 거리
	/**
	 * Last pinch ratio seen while drawing or erasing, used only to tell spreading from closing; it
	 * is not reset between pinches.
	 */
	private float beforeZoom = 1f; // 이전 줌값
	/**
	 * Values in Matrix order: [0] x scale, [2] x translation, [5] y translation; [0] serves as the
	 * single zoom factor.
	 */
	private float[] curInfo = new float[9]; // 매트릭스 현재 정보값

	/**
	 * Stroke in progress; it is the same object stored in paths, so points added here show on the
	 * next onDraw.
	 */
	private Path mPath; // 드로잉시 쓰이는 패스
	private Paint brushPaint, // 브러쉬 페인트
			clipPaint, // 자른 이미지를 보여줄 페인트
			circlePaint; // 브러쉬원

	private int rotateValue; // 0,90,180,270
	/**
	 * For a 1080x1920 view this is 420, used when remapping touches at 90 and 270 degrees.
	 */
	private float viewGap; // 뷰 세로가로 길이의 차이의 절반
	/**
	 * w / 720, so sizes tuned for a 720-pixel width follow the screen; on a 1080-pixel screen it
	 * is 1.5.
	 */
	private float brushRatio; // 해상도별 브러쉬 사이즈
	/**
	 * selX and selY are the brush circle's center in view coordinates; brushScale is the brush
	 * radius in bitmap pixels and the stroke width is twice it.
	 */
	private int selX = 100, selY = 100, // 원 좌표
			brushScale = 60; // 원 싸이즈

	/**
	 * Strokes in drawing order, erasures included with a CLEAR paint, so replay order matters;
	 * undoPaths is a stack of entries removed by setUndo.
	 */
	ArrayList<Pair<Path, Paint>> paths = new ArrayList<Pair<Path, Paint>>(); // path
																				// 저장
	ArrayList<Pair<Path, Paint>> undoPaths = new ArrayList<Pair<Path, Paint>>(); // redo,
																					// undo
																					// 에
																					// 쓰일
																					// path
																					// 리스트
	public FaceMakeView(Context context) {
		super(context);
	}
	public FaceMakeView(FaceMakeActivity context, Bitmap bm) {
		super(context);

		activity = context;

		this.setClickable(true);

		// Original width over screen width: a 2160-pixel-wide photo on a 1080-pixel screen gives
		// 2.
		faceRatio = (float) bm.getWidth()
				/ getResources().getDisplayMetrics().widthPixels;

		// 선택된 이미지를 화면 너비에 맞게 스케일 변환
		int w = context.getResources().getDisplayMetrics().widthPixels;
		// Keeps the aspect ratio: 2160x2880 at w 1080 gives h 1440.
		int h = (int) (((float) bm.getHeight() / bm.getWidth()) * w);
		selBm = Bitmap.createScaledBitmap(bm, w, h, true);
		// createScaledBitmap returns the source itself when the size already matches, so the
		// source is recycled only when a copy was made.
		if (selBm != bm) {
			bm.recycle();
		}

		// 비트맵, 캔버스 생성
		clipBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		mCanvas = new Canvas(clipBm);

		brushRatio = w / 720f;
		// brushScale is an int, so the compound assignment truncates: 60 × 1.5 gives 90.
		brushScale *= brushRatio;
		zoomLimit = 1f;

		// 초기 매트릭스 값 지정
		matrix.postScale(1f, 1f, 0, 0);
		matrix.getValues(curInfo);

		// 초기값 지정
		mPath = new Path();

		// 페인트 초기화
		brushPaint = new Paint();
		brushPaint.setAntiAlias(true);
		brushPaint.setDither(true);
		brushPaint.setStyle(Paint.Style.STROKE);
		brushPaint.setStrokeJoin(Paint.Join.ROUND);
		brushPaint.setStrokeWidth(brushScale * 2);
		brushPaint.setStrokeCap(Paint.Cap.ROUND);

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(4f);

		clipPaint = new Paint();
		clipPaint.setAlpha(80);
	}

	protected void onDraw(Canvas canvas) { // 저장된 path들을 clipBm 위에 다시 그려서 보여줌
		super.onDraw(canvas);

		// Any RuntimeException while drawing is caught and dropped, leaving the frame as drawn so
		// far.
		try {
			canvas.save();
			canvas.drawBitmap(selBm, matrix, null);
			canvas.restore();

			// 그리기
			for (Pair<Path, Paint> p : paths) {
				// Replays every stroke into clipBm each frame, so after setUndo wipes it the
				// overlay again matches paths.
				mCanvas.drawPath(p.first, p.second);
			}
			// The overlay uses the image's matrix so both pan and zoom together; clipPaint's alpha
			// 80 of 255 keeps it see-through.
			canvas.drawBitmap(clipBm, matrix, clipPaint);

			// The radius is in bitmap pixels, so multiplying by the x scale gives its on-screen
			// size.
			if (drawMode > 0)
				canvas.drawCircle(selX, selY, brushScale * curInfo[0],
						circlePaint);
		} catch (RuntimeException e) {

		}
	}

	public boolean onTouchEvent(MotionEvent event) {

		float x = 0.0f;
		float y = 0.0f;

		if (rotateValue == 0) {
			// The touch point is shifted up and left by the on-screen brush radius, so the circle
			// and stroke sit that far from the finger.
			x = event.getX() - (brushScale * curInfo[0]);
			y = event.getY() - (brushScale * curInfo[0]);
		} else if (rotateValue == 90) {
			// The parent's rotation animation doesn't rotate touch events, so at 90 and 270
			// degrees the axes are swapped here and viewGap corrects for height exceeding width;
			// 180 mirrors both axes.
			x = event.getY() - (brushScale * curInfo[0]) - viewGap;
			y = getWidth() - event.getX() + (brushScale * curInfo[0]) + viewGap;
		} else if (rotateValue == 180) {
			x = getWidth() - event.getX() + (brushScale * curInfo[0]);
			y = getHeight() - event.getY() + (brushScale * curInfo[0]);
		} else if (rotateValue == 270) {
			x = getHeight() - event.getY() + (brushScale * curInfo[0]) - viewGap;
			y = event.getX() - (brushScale * curInfo[0]) + viewGap;
		}

		if (drawMode == 0) { // 보기

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(x, y);
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Fingers closer than 10 pixels are ignored, which also keeps newDist / oldDist
				// from dividing by a near-zero distance.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					// Rebuilds from savedMatrix and applies the whole offset since ACTION_DOWN.
					matrix.set(savedMatrix);
					matrix.postTranslate(x - start.x, y - start.y); // 이전좌표와
																	// 현재좌표와의
																	// 차이만큼 주욱
																	// 이동
					matrix.getValues(curInfo);
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// The limits apply to the scale at the pinch's start, which scale multiplies.
						matrix.getValues(curInfo);
						float scale = (newDist / oldDist);
						if ((curInfo[0] * scale > 0.4f)
								&& (curInfo[0] * scale < 5.0f)) {
							matrix.postScale(scale, scale, mid.x, mid.y); // 중심을
																			// 기준으로
																			// 확대
																			// 축소
							matrix.getValues(curInfo);
						} else {
							// An overshoot clamps to the limit exactly: starting at scale 2 and
							// pinching by 3 would give 6, so scaling by 5 / 2 = 2.5 about mid ends
							// at 5. The last branch runs only when the product equals 0.4 or 5.0,
							// and sets the scale to zoomLimit.
							if (curInfo[0] * scale < 0.4f)
								matrix.postScale(0.4f / curInfo[0],
										0.4f / curInfo[0], mid.x, mid.y);
							else if (curInfo[0] * scale > 5.0f)
								matrix.postScale(5f / curInfo[0], 5f
										/ curInfo[0], mid.x, mid.y);
							else
								matrix.postScale(zoomLimit / curInfo[0],
										zoomLimit / curInfo[0], mid.x, mid.y);

							matrix.getValues(curInfo);
						}
					}
				}
				break;
			}
		} else if (drawMode == 1) { // 추가

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				if (mode == DRAG) {
					// Finishes the stroke at its last point and paints it into clipBm; the fresh
					// Path leaves the stored one unchanged from then on.
					mPath.lineTo(mX, mY);
					mCanvas.drawPath(mPath, brushPaint);
					mPath = new Path();
				} else if (mode == ZOOM) {
					// After a pinch mode stays ZOOM, so lifting the last finger sends message 1 to
					// the activity's handler.
					activity.handler.sendEmptyMessage(1);
				}
				break;
			case MotionEvent.ACTION_DOWN:

				mode = DRAG;
				// A new stroke empties the redo list, so redo only works straight after undo.
				undoPaths.clear();

				// Clearing the xfermode drops the CLEAR set by erase mode, so the brush paints
				// again.
				brushPaint.setXfermode(null);
				brushPaint.setColor(Color.RED);
				brushPaint.setStrokeWidth(brushScale * 2);

				// The Paint is copied so later changes to brushPaint don't alter stored strokes;
				// the Path is stored before moveTo because it is shared and filled in as the
				// finger moves.
				Paint newPaint = new Paint(brushPaint);
				paths.add(new Pair<Path, Paint>(mPath, newPaint));

				mPath.reset();
				// Inverts the matrix, (x - tx) / scale: with scale 2 and tx 100, a touch at 300
				// maps to bitmap x 100.
				x = (x / curInfo[0] - curInfo[2] / curInfo[0]);
				y = (y / curInfo[0] - curInfo[5] / curInfo[0]);

				mPath.moveTo(x, y);
				mX = x;
				mY = y;

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > 10f) {
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					// The circle follows the finger in view coordinates, taken before x and y
					// become bitmap coordinates.
					selX = (int) x;
					selY = (int) y;
					x = (x / curInfo[0] - curInfo[2] / curInfo[0]);
					y = (y / curInfo[0] - curInfo[5] / curInfo[0]);

					float dx = Math.abs(x - mX);
					float dy = Math.abs(y - mY);

					// Moves under 4 bitmap pixels on both axes are skipped; otherwise a curve to
					// the midpoint of the last and new points smooths the stroke.
					if (dx >= 4 || dy >= 4) {
						mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
						mX = x;
						mY = y;
					}
				} else if (mode == ZOOM) {

					float newDist = spacing(event);
					if (newDist > 10f) {
						selX = (int) (mid.x);
						selY = (int) (mid.y);

						float scale = newDist / oldDist;
						// Pinching resizes the brush, not the image: each spreading move adds
						// (int)(2 × brushRatio) and each closing move subtracts it, clamped to
						// 10..90 × brushRatio; at brushRatio 1.5 that is steps of 3 between 15 and
						// 135.
						if (scale > beforeZoom) {
							beforeZoom = scale;
							brushScale += (int) (2 * brushRatio);
							if (brushScale > (int) (90 * brushRatio))
								brushScale = (int) (90 * brushRatio);
							brushPaint.setStrokeWidth(brushScale * 2);
						} else if (scale < beforeZoom) {
							beforeZoom = scale;
							brushScale -= (int) (2 * brushRatio);
							if (brushScale < (int) (10 * brushRatio))
								brushScale = (int) (10 * brushRatio);
							brushPaint.setStrokeWidth(brushScale * 2);
						}
					}

					activity.handler.sendEmptyMessage(1);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (mode == ZOOM) {
					// Swaps in a Path that isn't in paths, so the stroke stored at ACTION_DOWN
					// stays as it was.
					mPath = new Path();
				}
				break;
			}
		} else if (drawMode == 2) { // 지우

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				if (mode == DRAG) {
					mPath.lineTo(mX, mY);
					mCanvas.drawPath(mPath, brushPaint);
					mPath = new Path();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (mode == ZOOM) {
					mPath = new Path();
				}
				break;
			case MotionEvent.ACTION_DOWN:

				mode = DRAG;

				// CLEAR turns overlay pixels back to 0, so getFaceRect and getFaceBitmap no longer
				// count them.
				brushPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
				brushPaint.setStrokeWidth(brushScale * 2);

				Paint newPaint = new Paint(brushPaint);
				paths.add(new Pair<Path, Paint>(mPath, newPaint));
				undoPaths.clear();

				mPath.reset();
				x = (x / curInfo[0] - curInfo[2] / curInfo[0]);
				y = (y / curInfo[0] - curInfo[5] / curInfo[0]);

				mPath.moveTo(x, y);
				mX = x;
				mY = y;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > 10f) {
					midPoint(mid, event);
					mode = ZOOM;
				}

				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					selX = (int) x;
					selY = (int) y;
					x = (x / curInfo[0] - curInfo[2] / curInfo[0]);
					y = (y / curInfo[0] - curInfo[5] / curInfo[0]);

					float dx = Math.abs(x - mX);
					float dy = Math.abs(y - mY);

					if (dx >= 4 || dy >= 4) {
						mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
						mX = x;
						mY = y;
					}
				} else if (mode == ZOOM) {

					float newDist = spacing(event);
					if (newDist > 10f) {
						selX = (int) (mid.x);
						selY = (int) (mid.y);

						float scale = newDist / oldDist;
						// Same sizing as draw mode, but the stroke width is not set here;
						// ACTION_DOWN sets it from brushScale at the next stroke.
						if (scale > beforeZoom) {
							beforeZoom = scale;
							brushScale += (int) (2 * brushRatio);
							if (brushScale > (int) (90 * brushRatio))
								brushScale = (int) (90 * brushRatio);
						} else if (scale < beforeZoom) {
							beforeZoom = scale;
							brushScale -= (int) (2 * brushRatio);
							if (brushScale < (int) (10 * brushRatio))
								brushScale = (int) (10 * brushRatio);
						}
					}

					activity.handler.sendEmptyMessage(1);
				}
				break;
			}
		}

		// The view was made clickable, so super.onTouchEvent returns true and the rest of the
		// gesture keeps arriving.
		invalidate();
		return super.onTouchEvent(event);
	}

	// 손가락 두개의 거리
	private float spacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		// With fewer than two pointers the distance is 0, which fails every > 10 check.
		if (event.getPointerCount() >= 2) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return (float) Math.sqrt(x * x + y * y);

	}

	// 두손가락의 중심점
	private void midPoint(PointF point, MotionEvent event) {
		// Needs two pointers; it is only called after spacing returned more than 10.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	// 모드 수정
	// ----------------------------------------------------------------------------------------
	private int drawMode; // 0:보기 1:추가 2:지우

	/**
	 * onDraw draws the brush circle only when drawMode is above 0, so redrawing shows or hides it.
	 */
	public void setDrawMode(int val) {
		drawMode = val;

		invalidate();
	}

	// 이미지 생성
	// ---------------------------------------------------------------------------------------
	private float faceRatio;
	/**
	 * Only set to 1 in the constructor.
	 */
	private float zoomLimit;

	/**
	 * Four scans: first painted row from the top and from the bottom, first painted column from
	 * the left and from the right. Any non-zero pixel counts, even a nearly transparent edge.
	 */
	public Rect getFaceRect() { // rect구하기
		int sx = 0;
		int sy = 0;
		int dx = 0;
		int dy = 0;
		boolean isStart = false;

		try {
			for (int j = 0; j < clipBm.getHeight(); j++) {
				for (int i = 0; i < clipBm.getWidth(); i++) {
					if (clipBm.getPixel(i, j) != 0x0) {
						isStart = true;
						sy = j;
						break;
					}
				}

				if (isStart == true)
					break;
			}

			isStart = false;
			for (int j = clipBm.getHeight() - 1; j >= 0; j--) {
				for (int i = clipBm.getWidth() - 1; i >= 0; i--) {
					if (clipBm.getPixel(i, j) != 0x0) {
						isStart = true;
						dy = j;
						break;
					}
				}

				if (isStart == true)
					break;
			}

			isStart = false;
			for (int j = 0; j < clipBm.getWidth(); j++) {
				for (int i = 0; i < clipBm.getHeight(); i++) {
					if (clipBm.getPixel(j, i) != 0x0) {
						isStart = true;
						sx = j;
						break;
					}
				}

				if (isStart == true)
					break;
			}

			isStart = false;
			for (int j = clipBm.getWidth() - 1; j >= 0; j--) {
				for (int i = clipBm.getHeight() - 1; i >= 0; i--) {
					if (clipBm.getPixel(j, i) != 0x0) {
						isStart = true;
						dx = j;
						break;
					}
				}

				if (isStart == true)
					break;
			}

			// dx and dy are the last painted column and row; spans of at most two pixels,
			// including an empty overlay where all four stay 0, give null, as does any exception.
			if ((dx - sx <= 1) || (dy - sy <= 1)) {
				return null;
			} else {
				Rect rect = new Rect(sx, sy, dx, dy);

				Log.d("",
						"image width=="
								+ faceRatio
								+ "//"
								+ (rect.width() * faceRatio
										+ "//" + (rect.height() * faceRatio)));

				// When the source was downscaled and the region is at most 256x256 original
				// pixels, an empty Rect is returned instead. For example, with faceRatio 2 a
				// 100x120 box is 200x240.
				if ((faceRatio > 1f)
						&& ((rect.width() * faceRatio) <= 256f)
						&& ((rect.height() * faceRatio) <= 256f))
					return new Rect(0, 0, 0, 0);
				return new Rect(sx, sy, dx, dy);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * With a box, copies image pixels under painted overlay pixels; with null, masks parentBm by
	 * the whole overlay and crops to what remains. Either result is rotated by rotateValue.
	 */
	public Bitmap getFaceBitmap(Bitmap parentBm, Rect rect) { // 이미지 생성
		Bitmap maskedBm;

		if (rect != null) {
			// The +1 makes right and bottom inclusive, matching the <= loops; unpainted pixels
			// stay transparent.
			maskedBm = Bitmap.createBitmap(rect.width() + 1, rect.height() + 1,
					Bitmap.Config.ARGB_8888);

			int index_y = 0;

			for (int j = rect.top; j <= rect.bottom; j++, index_y++) {
				int index_x = 0;
				for (int i = rect.left; i <= rect.right; i++, index_x++) {
					if (clipBm.getPixel(i, j) != 0x0) {
						// The result is at screen scale, taken from selBm at the same coordinates.
						maskedBm.setPixel(index_x, index_y, selBm.getPixel(i, j));
					}
				}
			}

			if (rotateValue == 0) {
				return maskedBm;
			} else {
				Bitmap rotatedBitmap;
				Matrix m = new Matrix();
				// The rotated bitmap is sized to its content, so 100x200 becomes 200x100 at 90
				// degrees.
				m.preRotate(rotateValue);
				rotatedBitmap = Bitmap.createBitmap(maskedBm, 0, 0, maskedBm.getWidth(),
						maskedBm.getHeight(), m, true);

				maskedBm.recycle();

				return rotatedBitmap;
			}
		} else {
			maskedBm = Bitmap.createBitmap(parentBm.getWidth(), parentBm.getHeight(),
					Bitmap.Config.ARGB_8888);

			Canvas tmpCanvas = new Canvas(maskedBm);
			Paint tmpPaint = new Paint();
			// DST_IN keeps parentBm only where the stretched overlay has alpha, scaled by that
			// alpha, so parentBm may be larger than the overlay.
			tmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			tmpCanvas.drawBitmap(parentBm, 0, 0, null);
			tmpCanvas.drawBitmap(clipBm, new Rect(0, 0, clipBm.getWidth(),
					clipBm.getHeight()),
					new Rect(0, 0, parentBm.getWidth(), parentBm.getHeight()),
					tmpPaint);

			// parentBm is recycled, so the caller can't use it after this call.
			parentBm.recycle();

			try {
				// Writes the masked image as a JPEG at the external storage root, replacing any
				// earlier file; a failure here is ignored.
				FileOutputStream out = new FileOutputStream(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/asdf.jpg");
				maskedBm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (Exception e) {
			}

			// 사각형 x1,y1,x2,y2
			int sx = 0, sy = 0, dx = 0, dy = 0;
			boolean isStart = false;

			try {
				// Same four scans as getFaceRect, on the masked result, so transparent borders get
				// cropped.
				for (int j = 0; j < maskedBm.getHeight(); j++) {
					for (int i = 0; i < maskedBm.getWidth(); i++) {
						if (maskedBm.getPixel(i, j) != 0x0) {
							isStart = true;
							sy = j;
							break;
						}
					}

					if (isStart == true)
						break;
				}

				isStart = false;
				for (int j = maskedBm.getHeight() - 1; j >= 0; j--) {
					for (int i = maskedBm.getWidth() - 1; i >= 0; i--) {
						if (maskedBm.getPixel(i, j) != 0x0) {
							isStart = true;
							dy = j;
							break;
						}
					}

					if (isStart == true)
						break;
				}

				isStart = false;
				for (int j = 0; j < maskedBm.getWidth(); j++) {
					for (int i = 0; i < maskedBm.getHeight(); i++) {
						if (maskedBm.getPixel(j, i) != 0x0) {
							isStart = true;
							sx = j;
							break;
						}
					}

					if (isStart == true)
						break;
				}

				isStart = false;
				for (int j = maskedBm.getWidth() - 1; j >= 0; j--) {
					for (int i = maskedBm.getHeight() - 1; i >= 0; i--) {
						if (maskedBm.getPixel(j, i) != 0x0) {
							isStart = true;
							dx = j;
							break;
						}
					}

					if (isStart == true)
						break;
				}

				if ((dx - sx <= 1) || (dy - sy <= 1)) {
					maskedBm.recycle();
					return null;
				} else {
					// +1 because dx and dy are inclusive: sx 10 and dx 20 crop 11 pixels wide.
					Bitmap convertBm = Bitmap.createBitmap(maskedBm, sx, sy, dx - sx
							+ 1, dy - sy + 1);
					maskedBm.recycle();

					Log.d("", "convertBm width===" + convertBm.getWidth() + "//"
							+ convertBm.getHeight());

					if (rotateValue == 0) {
						return convertBm;
					} else {
						Bitmap rotatedBitmap;
						Matrix m = new Matrix();
						m.preRotate(rotateValue);
						rotatedBitmap = Bitmap.createBitmap(convertBm, 0, 0,
								convertBm.getWidth(), convertBm.getHeight(), m,
								true);

						return rotatedBitmap;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	// 비트맵 해제 ---------------------------------------------------------------------
	public void onDestroy() {
		// Every drawing, scanning and export method reads clipBm, so none can run after this.
		clipBm.recycle();
		clipBm = null;
	}

	// 실행취소 -------------------------------------------------------------------------
	public void setUndo() {
		if (paths.size() > 0) {
			undoPaths.add(paths.get(paths.size() - 1));
			paths.remove(paths.size() - 1);

			// Wipes the overlay; the next onDraw rebuilds it from the remaining paths.
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			invalidate();
		}
	}

	public void setRedo() {
		if (undoPaths.size() > 0) {
			paths.add(undoPaths.get(undoPaths.size() - 1));
			undoPaths.remove(undoPaths.size() - 1);

			// No wipe is needed: the next onDraw replays every path, the restored one last, over
			// the current overlay.
			invalidate();
		}
	}

	// 이미지 회전
	// -------------------------------------------------------------------------------------------------
	public void onCW() {
		rotateValue += 90;

		// rotateValue cycles 0, 90, 180, 270; from 270 it wraps to 0 and the animation runs from
		// -90 to 0, the same on screen.
		if (rotateValue >= 360)
			rotateValue = 0;

		RotateAnimation animation = new RotateAnimation(rotateValue - 90, // 이전각도
				rotateValue, // 이후각도
				getWidth() / 2, getHeight() / 2 // 중심점
		);

		animation.setDuration(200);
		// setFillAfter keeps the parent rotated after the 200 ms animation; the parent must be a
		// LinearLayout for the cast.
		animation.setFillAfter(true);

		((LinearLayout) this.getParent()).startAnimation(animation);
	}

	public void onCCW() {
		rotateValue -= 90;

		if (rotateValue < 0)
			rotateValue += 360;

		RotateAnimation animation = new RotateAnimation(rotateValue + 90, // 이전각도
				rotateValue, // 이후각도
				getWidth() / 2, getHeight() / 2 // 중심점
		);

		animation.setDuration(200);
		animation.setFillAfter(true);

		((LinearLayout) this.getParent()).startAnimation(animation);
	}

	// 브러쉬 사이즈
	// ------------------------------------------------------------------------------------------------------------
	public void setBrushSize(int val) {
		// The slider value maps to a radius: 20 at brushRatio 1.5 gives 45.
		brushScale = (int) ((val + 10) * brushRatio);
		brushPaint.setStrokeWidth(brushScale * 2);

		invalidate();
	}

	public int getSize() {
		// Inverse of setBrushSize: 45 / 1.5 - 10 gives 20 back, though truncation can lose one.
		return (int) (brushScale / brushRatio - 10f);
	}

	public int getRotateValue() {
		return rotateValue;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewGap = (h - w) / 2f;
	}
}
