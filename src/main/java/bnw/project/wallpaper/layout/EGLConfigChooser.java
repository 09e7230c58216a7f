package bnw.project.wallpaper.layout;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Strategy for picking the EGL frame buffer configuration, separate from surface and context
 * creation.
 */
interface EGLConfigChooser {
	/**
	 * Choose a configuration for the given display.
	 * @param egl the EGL10 for the current display.
	 * @param display the current display.
	 * @return the chosen configuration.
	 */
	EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
