package bnw.project.wallpaper.layout;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Lets callers supply how EGL contexts are created and torn down. Both methods take the display,
 * so a context is destroyed on the display it was created for.
 */
interface EGLContextFactory {
	/**
	 * Create an EGL context for the given display and configuration.
	 * @param egl The EGL interface used for creating the context.
	 * @param display The EGL display connection.
	 * @param config The EGL frame buffer configuration.
	 * @return The created EGLContext.
	 */
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);
	/**
	 * Destroy an EGL context on the given display.
	 * @param egl The EGL interface used for destroying the context.
	 * @param display The EGL display connection.
	 * @param context The EGL context to be destroyed.
	 */
	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
