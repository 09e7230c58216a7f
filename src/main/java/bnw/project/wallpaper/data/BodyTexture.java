/*
 * Stores per-layer rectangles in xywh and computes, for each layer, the fraction of a 32, 64 or
 * 128 texture size that its width and height fill. setTotalLayer must run before xywh is filled,
 * and refresh must run after.
 */
package bnw.project.wallpaper.data;

public class BodyTexture {
	
	public float [] pW;
	public float [] pH;

	public int [] animIdx; // index
	
	public int totalLayer;
	public int [][] xywh; // index ; startX startY wid hei
	
	public int width;
	public int height;
	
	public int size;
	
	public void setAnimIdx(int length){
		animIdx = new int [length];
	}
	
	public void setTotalLayer(int val){
		totalLayer = val;
		xywh = new int [totalLayer][4];
	}
	
	public void refresh(){
		pW = new float [totalLayer];
		pH = new float [totalLayer];
		
		int wid;
		int hei;
		for(int i = 0;i < totalLayer;i++){
			// For example, width 40 rounds up to 64, giving pW 0.625; width 20 stays at 32, giving
			// 0.625.
			wid = hei = 32;
			
			if(xywh[i][2] > 32 && xywh[i][2] <= 64) wid = 64;
			else if(xywh[i][2] > 64) wid = 128;

			if(xywh[i][3] > 32 && xywh[i][3] <= 64) hei = 64;
			else if(xywh[i][3] > 64) hei = 128;
			
			pW[i] = (float)xywh[i][2] / (float)wid;
			pH[i] = (float)xywh[i][3] / (float)hei;
		}
	}
}
