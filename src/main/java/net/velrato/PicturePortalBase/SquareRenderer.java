package net.velrato.PicturePortalBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Textured unit quad centred on the origin, covering the whole square image bitmap. The t axis is
 * flipped, as in EllipseRenderer.
 */
public class SquareRenderer extends glRenderer {

	public SquareRenderer() {

		float[] vertices = {
				-0.5f, -0.5f, 0.0f, // bottom left
				0.5f, -0.5f, 0.0f, // bottom right
				0.5f, 0.5f, 0.0f, // top right
				-0.5f, 0.5f, 0.0f // top left
		};
		float[] texture = {
				0.0f, 1.0f,
				1.0f, 1.0f,
				1.0f, 0.0f,
				0.0f, 0.0f
		};
		short[] indices = { 0, 1, 2, 0, 2, 3 };

		// The vertex buffer.
		ByteBuffer byte_buffer = ByteBuffer
				.allocateDirect(vertices.length * 4);
		byte_buffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byte_buffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		// The texture buffer
		byte_buffer = ByteBuffer.allocateDirect(texture.length * 4);
		byte_buffer.order(ByteOrder.nativeOrder());
		textureBuffer = byte_buffer.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);

		// initialize byte buffer for the draw list
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);

		index_count = indices.length;
	}

}
