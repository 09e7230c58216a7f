/*
 * Declares one method that takes a GL object and returns a GL.
 */
package bnw.project.wallpaper.layout;

import javax.microedition.khronos.opengles.GL;

interface GLWrapper {
	public GL wrap(GL gl);
}
