package bnw.project.wallpaper.data;

/**
 * Plain holder for one animation's timing, rotation, position and frame indices.
 */
public class AnimData {
	public int id;
	public int wait;
	public int loop;

	// for rotation
	public float [][] rotation; // index, start point : x, y ; end point x, y

	// for position
	public float [][][] position; // total step// index0 ; index, start point : x, y, z / end point x, y, z ; index1

	// for count of index
	public int frameLength;
	public int [] idx;
}
