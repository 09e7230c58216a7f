/*
 * Runs each wallpaper engine's renderer on a GLThread of its own. GLEngine collects the renderer
 * and the optional EGL factories through setters, starts the thread when the first surface is
 * created, then forwards surface, size, visibility and destroy callbacks to it. The thread owns an
 * EglHelper holding the display, config, context and window surface. The engine's calls only
 * change flags under the thread's monitor and notify it; the loop reads those flags under the same
 * lock, runs queued events first and draws only when unpaused with a sized surface. setRenderer
 * and the factory setters take effect only when called before the surface is created.
 */
package bnw.project.wallpaper.layout;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * A live wallpaper drawn with OpenGL ES 1.x. Each engine renders on a GL thread of its own, which
 * keeps one EGL context for its renderer: onSurfaceCreated runs once, onSurfaceChanged before the
 * first frame and after each resize, onDrawFrame while the wallpaper is visible.
 */
public class GLWallpaperService extends WallpaperService {
	private static final String TAG = "GLWallpaperService";

	/**
	 * WHEN_DIRTY draws only after requestRender or a resume; CONTINUOUSLY draws whenever the loop
	 * is able to.
	 */
	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;

	/**
	 * Gives engines a type of their own to take; it adds nothing to GLSurfaceView.Renderer.
	 */
	public interface Renderer extends GLSurfaceView.Renderer {
	}

	@Override
	public Engine onCreateEngine() {
		// A plain GLEngine has no renderer, so it never starts a thread.
		return new GLEngine();
	}

	public class GLEngine extends Engine {
		private GLThread mGLThread;
		private Renderer mRenderer;
		private int mRenderMode = RENDERMODE_CONTINUOUSLY;
		private EGLConfigChooser mEGLConfigChooser;
		private EGLContextFactory mEGLContextFactory;
		private EGLWindowSurfaceFactory mEGLWindowSurfaceFactory;
		private GLWrapper mGLWrapper;

		/**
		 * Read only when the thread is made in onSurfaceCreated; with no renderer set, no thread
		 * is started.
		 */
		public void setRenderer(Renderer renderer) {
			mRenderer = renderer;
		}

		/**
		 * Read once when the thread is made; null falls back to SimpleEGLConfigChooser.
		 */
		public void setEGLConfigChooser(EGLConfigChooser chooser) {
			mEGLConfigChooser = chooser;
		}

		/**
		 * null falls back to DefaultContextFactory.
		 */
		public void setEGLContextFactory(EGLContextFactory factory) {
			mEGLContextFactory = factory;
		}

		/**
		 * null falls back to DefaultWindowSurfaceFactory.
		 */
		public void setEGLWindowSurfaceFactory(EGLWindowSurfaceFactory factory) {
			mEGLWindowSurfaceFactory = factory;
		}

		/**
		 * null leaves the GL object unwrapped.
		 */
		public void setGLWrapper(GLWrapper wrapper) {
			mGLWrapper = wrapper;
		}

		/**
		 * Kept for a thread started later and passed on to one already running.
		 */
		public void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
			if (mGLThread != null) mGLThread.setRenderMode(renderMode);
		}

		public void requestRender() {
			if (mGLThread != null) mGLThread.requestRender();
		}

		/** Runs r on the GL thread; without one yet, it runs at once on the caller's thread. */
		public void queueEvent(Runnable r) {
			if (mGLThread != null) {
				mGLThread.queueEvent(r);
			} else {
				r.run();
			}
		}

		public void onPause() {
			if (mGLThread != null) mGLThread.onPause();
		}

		public void onResume() {
			if (mGLThread != null) mGLThread.onResume();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// A hidden wallpaper stops drawing; becoming visible also requests one frame, so
			// WHEN_DIRTY mode redraws.
			if (visible) {
				onResume();
			} else {
				onPause();
			}
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			// One thread per engine; a later surface reuses it and only gets a new window surface.
			if (mGLThread == null && mRenderer != null) {
				mGLThread = new GLThread(mRenderer,
						mEGLConfigChooser != null ? mEGLConfigChooser : new SimpleEGLConfigChooser(),
						mEGLContextFactory != null ? mEGLContextFactory : new DefaultContextFactory(),
						mEGLWindowSurfaceFactory != null ? mEGLWindowSurfaceFactory : new DefaultWindowSurfaceFactory(),
						mGLWrapper);
				mGLThread.setRenderMode(mRenderMode);
				mGLThread.start();
			}
			// The thread is already running here, but the loop waits until this call and
			// onSurfaceChanged have given it a surface and a size.
			if (mGLThread != null) mGLThread.surfaceCreated(holder);
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// A width or height of 0 keeps the loop from drawing.
			if (mGLThread != null) mGLThread.onWindowResize(width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Returns at once; the loop releases the window surface on its own thread the next
			// time it checks.
			if (mGLThread != null) mGLThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Blocks until the thread has released EGL, waiting up to a second at a time.
			if (mGLThread != null) mGLThread.requestExitAndWait();
		}
	}

	/** Any RGB configuration with a depth buffer; the renderer needs no alpha or stencil. */
	static class SimpleEGLConfigChooser implements EGLConfigChooser {
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// RGB 565 with a 16 bit depth buffer; eglChooseConfig returns configs at least this
			// large, and the first is taken.
			int[] spec = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			// The exception ends the GL thread through the catch in GLThread.run, which logs it
			// and calls finish.
			if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] < 1) {
				throw new RuntimeException("no EGL configuration");
			}
			return configs[0];
		}
	}

	/** An OpenGL ES 1.x context. */
	static class DefaultContextFactory implements EGLContextFactory {
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// With no attribute list, EGL gives its default ES 1.x context, sharing with no other
			// context.
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/** The display, context and window surface of one GL thread. */
	static class EglHelper {
		private final EGLConfigChooser mConfigChooser;
		private final EGLContextFactory mContextFactory;
		private final EGLWindowSurfaceFactory mSurfaceFactory;
		private final GLWrapper mGLWrapper;
		EGL10 mEgl;
		EGLDisplay mDisplay;
		EGLConfig mConfig;
		EGLContext mContext;
		EGLSurface mSurface;

		EglHelper(EGLConfigChooser chooser, EGLContextFactory contextFactory, EGLWindowSurfaceFactory surfaceFactory, GLWrapper wrapper) {
			mConfigChooser = chooser;
			mContextFactory = contextFactory;
			mSurfaceFactory = surfaceFactory;
			mGLWrapper = wrapper;
		}

		void start() {
			mEgl = (EGL10) EGLContext.getEGL();
			mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			// The major and minor version are written to a throwaway array.
			mEgl.eglInitialize(mDisplay, new int[2]);
			mConfig = mConfigChooser.chooseConfig(mEgl, mDisplay);
			mContext = mContextFactory.createContext(mEgl, mDisplay, mConfig);
			// A failed context throws, and GLThread.run then logs it and calls finish.
			if (mContext == null || mContext == EGL10.EGL_NO_CONTEXT) {
				throw new RuntimeException("eglCreateContext failed");
			}
		}

		/** Makes a surface for holder current; null when EGL gives none. */
		GL10 createSurface(SurfaceHolder holder) {
			// Any earlier surface is released first, so the old one never stays current.
			destroySurface();
			mSurface = mSurfaceFactory.createWindowSurface(mEgl, mDisplay, mConfig, holder);
			if (mSurface == null || mSurface == EGL10.EGL_NO_SURFACE) {
				mSurface = null;
				return null;
			}
			// On failure mSurface stays set; the next createSurface or finish destroys it.
			if (!mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
				return null;
			}
			GL gl = mContext.getGL();
			// The wrapper, when set, gets the GL object of each new surface.
			return (GL10) (mGLWrapper != null ? mGLWrapper.wrap(gl) : gl);
		}

		/** False when the context was lost. */
		boolean swap() {
			if (!mEgl.eglSwapBuffers(mDisplay, mSurface)) {
				// Only EGL_CONTEXT_LOST ends the loop; any other swap error is ignored and drawing
				// goes on.
				return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
			}
			return true;
		}

		void destroySurface() {
			if (mSurface != null) {
				// The surface is unbound from the context before it is destroyed.
				mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mSurfaceFactory.destroySurface(mEgl, mDisplay, mSurface);
				mSurface = null;
			}
		}

		void finish() {
			// Released in order: surface, then context, then display.
			destroySurface();
			if (mContext != null) {
				mContextFactory.destroyContext(mEgl, mDisplay, mContext);
				mContext = null;
			}
			if (mDisplay != null) {
				mEgl.eglTerminate(mDisplay);
				mDisplay = null;
			}
		}
	}

	/** Draws frames for one renderer; the engine's calls only change its state under the lock. */
	static class GLThread extends Thread {
		private final Renderer mRenderer;
		private final EglHelper mEglHelper;
		/**
		 * Filled by queueEvent and run in arrival order on this thread, each one before the next
		 * frame.
		 */
		private final ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
		private SurfaceHolder mHolder;
		/**
		 * mRequestRender starts true so the first frame is drawn even in WHEN_DIRTY mode.
		 */
		private boolean mDone, mExited, mPaused, mHasSurface, mNewSurface, mSizeChanged, mRequestRender = true;
		private int mWidth, mHeight, mRenderMode = RENDERMODE_CONTINUOUSLY;

		GLThread(Renderer renderer, EGLConfigChooser chooser, EGLContextFactory contextFactory, EGLWindowSurfaceFactory surfaceFactory, GLWrapper wrapper) {
			super("GLThread");
			mRenderer = renderer;
			mEglHelper = new EglHelper(chooser, contextFactory, surfaceFactory, wrapper);
		}

		@Override
		public void run() {
			try {
				// All EGL calls happen on this thread, which owns the context.
				mEglHelper.start();
				loop();
			} catch (Throwable t) {
				Log.e(TAG, "GL thread stopped", t);
			} finally {
				try {
					mEglHelper.finish();
				} catch (Throwable t) {
					Log.e(TAG, "EGL not released", t);
				}
				// Wakes requestExitAndWait, whether the loop returned, lost its context or threw.
				synchronized (this) {
					mExited = true;
					notifyAll();
				}
			}
		}

		private void loop() throws InterruptedException {
			// gl is null while no window surface is current; created limits onSurfaceCreated to
			// one call per thread, even across new surfaces.
			GL10 gl = null;
			boolean created = false;
			while (true) {
				Runnable event = null;
				boolean newSurface, sizeChanged;
				int w, h;
				SurfaceHolder holder;
				synchronized (this) {
					while (true) {
						// Events are taken before mDone is checked, so queued events still run
						// after requestExitAndWait. BnWEngine relies on this for the
						// renderer.destroy it queues just before.
						if (!mEventQueue.isEmpty()) {
							event = mEventQueue.remove(0);
							break;
						}
						if (mDone) return;
						// A surface lost since the last frame is released here, under the lock.
						if (!mHasSurface && gl != null) {
							mEglHelper.destroySurface();
							gl = null;
						}
						// Unpaused, with a surface, at 1080x1920 in CONTINUOUSLY mode, the loop
						// breaks out and draws. In WHEN_DIRTY mode with no request pending, it
						// waits.
						if (!mPaused && mHasSurface && mWidth > 0 && mHeight > 0 && (mRenderMode == RENDERMODE_CONTINUOUSLY || mRequestRender)) {
							break;
						}
						wait();
					}
					// A new holder, or a surface lost earlier, forces a fresh window surface and
					// an onSurfaceChanged with the current size.
					newSurface = mNewSurface || gl == null;
					sizeChanged = mSizeChanged || newSurface;
					// Cleared under the lock, so a request that arrives during the draw sets them
					// again and yields another frame.
					mNewSurface = mSizeChanged = mRequestRender = false;
					w = mWidth;
					h = mHeight;
					holder = mHolder;
				}

				if (event != null) {
					// Run outside the lock so engine calls are not blocked; the next pass checks
					// the queue again.
					event.run();
					continue;
				}
				if (newSurface) {
					gl = mEglHelper.createSurface(holder);
					if (gl == null) {
						synchronized (this) {
							// Without a surface the loop waits for the next surfaceCreated instead
							// of retrying at once.
							mHasSurface = false;
						}
						continue;
					}
				}
				if (!created) {
					// mConfig is the one chosen in EglHelper.start.
					mRenderer.onSurfaceCreated(gl, mEglHelper.mConfig);
					created = true;
				}
				if (sizeChanged) {
					mRenderer.onSurfaceChanged(gl, w, h);
				}
				mRenderer.onDrawFrame(gl);
				// A lost context ends the thread; run's finally then releases EGL, and the engine
				// gets no more frames.
				if (!mEglHelper.swap()) {
					Log.e(TAG, "EGL context lost");
					return;
				}
			}
		}

		synchronized void surfaceCreated(SurfaceHolder holder) {
			mHolder = holder;
			mHasSurface = true;
			// Set even for the same holder, so the loop always builds a new window surface.
			mNewSurface = true;
			notifyAll();
		}

		synchronized void surfaceDestroyed() {
			mHasSurface = false;
			notifyAll();
		}

		synchronized void onWindowResize(int w, int h) {
			mWidth = w;
			mHeight = h;
			mSizeChanged = true;
			notifyAll();
		}

		synchronized void onPause() {
			mPaused = true;
			notifyAll();
		}

		synchronized void onResume() {
			mPaused = false;
			// Asks for one frame after resume, even in WHEN_DIRTY mode.
			mRequestRender = true;
			notifyAll();
		}

		synchronized void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
			notifyAll();
		}

		synchronized void requestRender() {
			mRequestRender = true;
			notifyAll();
		}

		synchronized void queueEvent(Runnable r) {
			mEventQueue.add(r);
			notifyAll();
		}

		/** Ends the thread after the events already queued have run. */
		void requestExitAndWait() {
			synchronized (this) {
				mDone = true;
				notifyAll();
				// isAlive stops the wait for a thread that has already died; an interrupt ends it
				// early and restores the interrupt flag.
				while (!mExited && isAlive()) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}
}

