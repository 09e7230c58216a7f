package bnw.project.wallpaper.layout;

import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: the characters of chardata2.dat on the home screen, drawn by MyRenderer.
 */
public class BnWLiveWallpaper extends GLWallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new BnWEngine();
	}

	public class BnWEngine extends GLEngine {
		final MyRenderer renderer;
		private final MyApp app;
		private final GestureDetector gesture;
		private boolean touched;

		BnWEngine() {
			app = (MyApp) getApplication();
			SharedPreferences pref = getSharedPreferences(getPackageName(), 0);
			app.MAX_SLOT = pref.getInt("char_slot", 2);
			app.getDeviceId(BnWLiveWallpaper.this);
			app.bodyVector.clear();
			app.animData.clear();
			app.loadDetailCharData();
			// the frame after the first load shows the stars and acticons that are due
			app.isPushRefresh = true;

			renderer = new MyRenderer(BnWLiveWallpaper.this, this);
			setRenderer(renderer);
			setRenderMode(RENDERMODE_CONTINUOUSLY);

			// a double tap on a character opens its menu
			gesture = new GestureDetector(BnWLiveWallpaper.this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					renderer.setDoubleTouched(e.getX() * app.xDip, e.getY() * app.yDip);
					return true;
				}
			});
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			float x = event.getX() * app.xDip;
			float y = event.getY() * app.yDip;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touched = renderer.setTouched(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (touched) renderer.moveXY(x, y);
				break;
			case MotionEvent.ACTION_UP:
				if (renderer.isDrag) {
					renderer.setNotTouched();
				} else {
					renderer.setSelected();
				}
				touched = false;
				break;
			}
			gesture.onTouchEvent(event);
			super.onTouchEvent(event);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			renderer.setOffset(xOffset);
			renderer.setCurScreen(xOffsetStep > 0 ? Math.round(xOffset / xOffsetStep) : 0);
		}

		@Override
		public void onDestroy() {
			queueEvent(new Runnable() {
				public void run() {
					renderer.destroy();
				}
			});
			super.onDestroy();
		}
	}
}
