/*
 * Holds a textured quad for OpenGL ES 1.x in three direct buffers: positions, texture coordinates
 * and indices. setCoords fills all three from a center, half-extents and a texture region; setUV
 * rewrites only texture coordinates and setRotateH mirrors the x positions. Each rewinds the
 * buffers so draw reads from the start and the next call overwrites in place.
 */
package bnw.project.wallpaper.layout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLRectangle {

	private static final int VERTS = 4;
	/**
	 * Staging copy laid out as five floats per vertex: x, y, z, u, v.
	 */
	private float[] coords;
	private FloatBuffer mFVertexBuffer;
	private FloatBuffer mTexBuffer;
	private ShortBuffer mIndexBuffer;

	public GLRectangle() {
		init();
	}

	private void init() {
		coords = new float[5 * VERTS];
		// Direct buffers in native byte order, as GL reads native memory; 4 bytes per float, 2 per
		// short.
		ByteBuffer vbb = ByteBuffer.allocateDirect(3 * VERTS * 4);
		vbb.order(ByteOrder.nativeOrder());
		mFVertexBuffer = vbb.asFloatBuffer();

		ByteBuffer tbb = ByteBuffer.allocateDirect(VERTS * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		mTexBuffer = tbb.asFloatBuffer();

		ByteBuffer ibb = ByteBuffer.allocateDirect(VERTS * 2);
		ibb.order(ByteOrder.nativeOrder());
		mIndexBuffer = ibb.asShortBuffer();
	}

	public void setCoords(float x, float y, float width, float height, float ux,
			float uy, float u, float v) {
		// width and height are half-extents around (x, y); e.g. x 0, y 0, width 1, height 1 gives
		// vertices (-1,-1), (-1,1), (1,1), (1,-1) in that order.
		coords[0] = coords[5] = -width + x;
		coords[10] = coords[15] = width + x;
		coords[1] = coords[16] = -height + y;
		coords[6] = coords[11] = height + y;
		coords[2] = coords[7] = coords[12] = coords[17] = 0.0f;
		// The texture region spans u by v from (ux, uy), assigned to the corners in the same
		// order.
		coords[3] = coords[8] = ux;
		coords[13] = coords[18] = ux + u;
		coords[4] = coords[19] = uy;
		coords[9] = coords[14] = uy + v;

		for (int i = 0; i < VERTS; i++) {
			for (int j = 0; j < 3; j++) {
				mFVertexBuffer.put(coords[i * 5 + j]);
			}
		}
		for (int i = 0; i < VERTS; i++) {
			mTexBuffer.put(coords[i * 5 + 3]);
			mTexBuffer.put(coords[i * 5 + 4]);
		}
		for (int i = 0; i < VERTS; i++) {
			mIndexBuffer.put((short) i);
		}
		mFVertexBuffer.position(0);
		mTexBuffer.position(0);
		mIndexBuffer.position(0);
	}
	
	public void setUV(float ux, float uy, float u, float v) {
		coords[3] = coords[8] = ux;
		coords[13] = coords[18] = ux + u;
		coords[4] = coords[19] = uy;
		coords[9] = coords[14] = uy + v;
		
		for (int i = 0; i < VERTS; i++) {
			mTexBuffer.put(coords[i * 5 + 3]);
			mTexBuffer.put(coords[i * 5 + 4]);
		}
		
		mFVertexBuffer.position(0);
		mTexBuffer.position(0);
		mIndexBuffer.position(0);
	}
	
	public void setRotateH() {
		// Negates both x values, mirroring the quad about x = 0; a quad off center also moves to
		// the other side.
		coords[0] = coords[5] = -coords[0];
		coords[10] = coords[15] = -coords[10];
		
		for (int i = 0; i < VERTS; i++) {
			for (int j = 0; j < 3; j++) {
				mFVertexBuffer.put(coords[i * 5 + j]);
			}
		}
		for (int i = 0; i < VERTS; i++) {
			mTexBuffer.put(coords[i * 5 + 3]);
			mTexBuffer.put(coords[i * 5 + 4]);
		}
		for (int i = 0; i < VERTS; i++) {
			mIndexBuffer.put((short) i);
		}
		mFVertexBuffer.position(0);
		mTexBuffer.position(0);
		mIndexBuffer.position(0);
	}

	public void draw(GL10 gl) {
		gl.glFrontFace(GL10.GL_CCW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		// A fan over indices 0 to 3 draws triangles (0,1,2) and (0,2,3).
		gl.glDrawElements(GL10.GL_TRIANGLE_FAN, VERTS, GL10.GL_UNSIGNED_SHORT,
				mIndexBuffer);
	}
}
