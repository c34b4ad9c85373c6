/*
 * Collects vertex coordinates in a float array, copies them into a direct FloatBuffer and draws
 * them with OpenGL client vertex arrays. allocate or allocatePoints must run first, because the
 * constructor creates no array or buffer. Then addVertex calls fill the array, and flushAndDraw
 * uploads and draws it.
 */
package app.linkage;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class VertexBuffer {


	private FloatBuffer buffer;
	private int count;
	private int size;
	private int mode;
	private int cursor;	
	private float[] data;
	
	public VertexBuffer() {
		size = 2;
		mode = GL11.GL_QUADS;
		cursor = -1;
	}
	
	
	
	public void reset() {
		cursor = 0;
		// The new array is sized from the current count and size.
		data = new float[count*size];
		buffer.clear();
	}
	
	// Allocates for three components per vertex.
	public void allocatePoints(int count, int mode) {
		allocate(count, mode, 3);
	}
	
	
	public void draw() {
		
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		// Stride 0 means the components are tightly packed.
		GL11.glVertexPointer(size, 0, buffer);
		GL11.glDrawArrays(mode, 0, count);
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		cursor = 0;
		
	}

	public void addVertex2(float p, float q) {
		
		data[cursor++] = p;
		data[cursor++] = q;
	}



	public void addVertex3(double p, double q, double r) {
		data[cursor++] = (float) p;
		data[cursor++] = (float) q;		
		data[cursor++] = (float) r;	
	}
	
	
	public void flushAndDraw() {
	
		buffer.put(data);
		// flip sets the limit to the written length and the position to 0, so GL reads from the
		// start.
		buffer.flip();
		draw();		
	}



	public void allocate(int allocatePoints, int mode, int size) {
		count = allocatePoints;
		this.mode = mode;
		this.size=size;
		// Example: allocate(4, GL_QUADS, 2) gives 8 floats, filled by four addVertex2 calls.
		data = new float[allocatePoints*size];
		buffer = BufferUtils.createFloatBuffer(allocatePoints*size);
	}
	
}
