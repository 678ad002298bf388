/*
 * Builds buffers for a filled ellipse drawn as triangles from a centre vertex to a ring of rim
 * points. The texture coordinates put the centre at the middle of the texture.
 */
package net.velrato.PicturePortalBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EllipseRenderer extends glRenderer {

	public EllipseRenderer(int segments, float width, float height) {

		float x_radius = width / 2.0f;
		float y_radius = height / 2.0f;

		// Vertices
		float[] vertices = new float[(segments + 1) * 3];
		float[] texture = new float[(segments + 1) * 2];
		short[] indices = new short[(segments - 1) * 3];

		vertices[0] = 0.0f; // Center x
		vertices[1] = 0.0f; // Center y
		vertices[2] = 0.0f; // Center z

		// coordinate pair on the texture bitmap
		texture[0] = 0.5f; // Center s
		texture[1] = 0.5f; // Center t

		double degree = 0;
		// The last of the rim points lands back at angle 2π, on top of the first, which closes the
		// shape with segments - 1 triangles.
		double step = (Math.PI * 2.0) / (segments - 1);

		for (int i = 0; i < segments; i++) {
			vertices[i * 3 + 3] = (float) Math.cos(degree) * x_radius;
			vertices[i * 3 + 4] = (float) Math.sin(degree) * y_radius;
			vertices[i * 3 + 5] = 0.0f; // Z

			// Texture coordinates come straight from the vertex positions, so only a width and
			// height of 1 spread the rim over 0..1; for example x of -0.5 gives s 0. y is
			// subtracted, so a higher point gets a smaller t.
			texture[i * 2 + 2] = 0.5f + vertices[i * 3 + 3];
			texture[i * 2 + 3] = 0.5f - vertices[i * 3 + 4];

			degree += step;
		}

		short pos = 2;
		for (int i = 0; i < (segments - 1) * 3; i += 3) {
			// Rim point i sits at vertex i + 1, after the centre, so the first triangle is 0, 2, 1
			// and each later one shifts by one.
			indices[i] = 0;
			indices[i + 1] = pos;
			indices[i + 2] = (short) (pos - 1);
			pos++;
		}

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
