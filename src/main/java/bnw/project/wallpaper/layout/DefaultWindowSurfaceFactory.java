package bnw.project.wallpaper.layout;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Retries every 10 ms until EGL returns a non-null surface.
 */
class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
		EGLSurface result = null;
		boolean loop = true;
		// This blocks until a surface exists and never returns null. Exceptions from EGL are
		// swallowed and retried.
		while (loop) {
			try {
				// Create an EGL surface we can render into.
				try {
					result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
				} catch (Throwable t) {
					// ignore and retry
				}
				// The call above can return null
				if (result == null) {
					Thread.sleep(10);
					// Loop around and try again
				} else {
					loop = false;
				}
			} catch (InterruptedException e) {
				// Interruption alone does not end the loop while no surface exists.
				if (result != null) {
					loop = false;
				}
			}
		}
		return result;
	}

	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}
}
