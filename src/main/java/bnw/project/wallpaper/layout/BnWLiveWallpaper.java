package bnw.project.wallpaper.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: the characters of chardata2.dat on the home screen, drawn by MyRenderer.
 */
public class BnWLiveWallpaper extends GLWallpaperService {
	/** The engines alive: the wallpaper and the chooser's preview share the app's characters. */
	private int engines;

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
			SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			app.MAX_SLOT = pref.getInt("char_slot", 2);
			app.getDeviceId(BnWLiveWallpaper.this);
			if (engines++ == 0) {
				app.bodyVector.clear();
				app.animData.clear();
				app.loadDetailCharData();
			}
			// the frame after the first load shows the stars and acticons that are due
			app.isPushRefresh = true;

			renderer = new MyRenderer(BnWLiveWallpaper.this, this);
			setRenderer(renderer);
			setRenderMode(RENDERMODE_CONTINUOUSLY);

			// with the engine switch on, the first load after a boot shows its spinner until the renderer has loaded
			if (pref.getBoolean("isEngine", false)) {
				int loads = pref.getInt("engineCnt", 0);
				pref.edit().putInt("engineCnt", loads + 1).commit();
				if (loads == 0) {
					startActivity(new Intent(BnWLiveWallpaper.this, ToastActivity.class).putExtra("sw", 5).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					final Handler handler = new Handler();
					handler.post(new Runnable() {
						public void run() {
							if (!renderer.isLoaded) {
								handler.postDelayed(this, 100);
							} else {
								startActivity(new Intent(BnWLiveWallpaper.this, ToastActivity.class).putExtra("sw", 6)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
							}
						}
					});
				}
			}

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
				} else if (!getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("isOneTouch", false)) {
					// one-touch mode keeps the selection for the tap on its menu icon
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
		public void onVisibilityChanged(boolean visible) {
			// the stars and acticons that fell due while the wallpaper was hidden
			if (visible) app.isPushRefresh = true;
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onDestroy() {
			engines--;
			queueEvent(new Runnable() {
				public void run() {
					renderer.destroy();
				}
			});
			super.onDestroy();
		}
	}
}
