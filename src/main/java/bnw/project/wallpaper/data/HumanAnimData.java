package bnw.project.wallpaper.data;

/**
 * Like AnimData, but rotation and position have one fewer array dimension.
 */
public class HumanAnimData {
	public int id;
	public int action;
	public int wait;
	public int loop;
	
	public boolean isDoubleTexture;

	// for rotation
	public float [] rotation; // index, start point : x, y ; end point x, y

	// for position
	public float [][] position; // total step// index0 ; index, start point : x, y, z / end point x, y, z ; index1

	// for count of index
	public int frameLength;
	public int [] idx;
}
