/*
 * Pairs an item index with a file timestamp used for newest-first sorting.
 */
package bnw.project.wallpaper.data;

public class BodyAddr {
	public int idx;
	public long time;
}
