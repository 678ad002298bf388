package net.velrato.PicturePortalBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the mesh renderers: subclasses fill the vertex, texture and index buffers, and onRender
 * draws them as indexed triangles with the bound texture, tinted by the colour and alpha.
 */
public abstract class glRenderer implements glRendererInterface {

	protected FloatBuffer vertexBuffer;
	protected FloatBuffer textureBuffer;
	protected ShortBuffer indexBuffer;
	protected int index_count = 0;

	private float red = 1.0f;
	private float green = 1.0f;
	private float blue = 1.0f;
	private float alpha = 1.0f;

	/**
	 * Copies the mesh into the direct, native-order buffers that OpenGL reads from their start.
	 */
	protected void setBuffers(float[] vertices, float[] texture, short[] indices) {
		ByteBuffer byte_buffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byte_buffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byte_buffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		byte_buffer = ByteBuffer.allocateDirect(texture.length * 4);
		byte_buffer.order(ByteOrder.nativeOrder());
		textureBuffer = byte_buffer.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);

		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);

		index_count = indices.length;
	}

	@Override
	public void setRed(float i_red) {
		red = i_red;
	}

	@Override
	public void setGreen(float i_green) {
		green = i_green;
	}

	@Override
	public void setBlue(float i_blue) {
		blue = i_blue;
	}

	@Override
	public void setAlpha(float i_alpha) {
		alpha = i_alpha;
	}

	@Override
	public void setColor(int color) {
		alpha = ((color >> 24) & 0xff) / 255.0f;
		red = ((color >> 16) & 0xff) / 255.0f;
		green = ((color >> 8) & 0xff) / 255.0f;
		blue = (color & 0xff) / 255.0f;
	}

	@Override
	public void onRender(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glColor4f(red, green, blue, alpha);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, index_count, GL10.GL_UNSIGNED_SHORT, indexBuffer);

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Drops the buffers; the renderer must not be drawn afterwards.
	 */
	public void recycle() {
		vertexBuffer = null;
		textureBuffer = null;
		indexBuffer = null;
		index_count = 0;
	}
}
