/*
 * Holds face, body and screen indices, x/y coordinates, text fields that default to empty strings,
 * and flags.
 */
package bnw.project.wallpaper.data;

public class SaveAddr {
	public int idx;
	public int face;
	public int body;
	public int sbody;
	public int screen;
	public int x;
	public int y;

	public String name = "";
	public String phone = "";
	public String email = "";
	public String id = "";
	
	public int key;

	public boolean isSelected;
	
	public int isSlot;
	public int isFixed;
}
