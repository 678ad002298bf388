package net.velrato.PicturePortalBase;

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
