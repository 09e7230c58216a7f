/*
 * Groups an index, a position value and a long timestamp.
 */
package bnw.project.wallpaper.data;

public class FaceAddr {
	public int idx;
	public int position;
	public long time;
}
