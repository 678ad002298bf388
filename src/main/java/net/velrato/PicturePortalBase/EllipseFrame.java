/*
 * Builds the vertex, texture and index buffers for a flat elliptical band, made of a ring of inner
 * and outer points around the origin. Each segment of the ring is joined into two triangles. The
 * texture's s coordinate runs along the band and t runs across it, so a strip texture is laid
 * around the ellipse.
 */
package net.velrato.PicturePortalBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EllipseFrame extends glRenderer {

	final public static float TEXTURE_REPEAT = 0.5f;

	 
	public EllipseFrame(int segments, float width, float height, float offset) {

		// offset widens the band on both sides. For example, width 1 with offset 0.1 gives an
		// inner radius of 0.4 and an outer radius of 0.6.
		float inner_x_radius = (width / 2.0f) - offset;
		float inner_y_radius = (height / 2.0f) - offset;
		float outter_x_radius = (width / 2.0f) + offset;
		float outter_y_radius = (height / 2.0f) + offset;

		// Vertices
		float[] vertices = new float[(segments + 1) * 3 * 2];
		// Each sample point stores an inner and an outer vertex, so the inner one has vertex index
		// 2i and the outer one 2i+1.
		float[] texture = new float[(segments + 1) * 2 * 2];
		short[] indices = new short[(segments - 1) * 3 * 2];

		// coordinate pair on the texture bitmap
		float tex_pos = 0;
		float degree = 0;
		// Dividing by segments - 1 puts the last point back at angle 2π, on top of the first, so
		// the band closes while its s coordinate keeps running on. For example, segments 3 gives
		// points at 0, π and 2π and two quads.
		float step = ((float) Math.PI * 2.0f) / (segments - 1);

		for (int i = 0; i < segments; i++) {

			float x_pos = (float) Math.cos(degree);
			float y_pos = (float) Math.sin(degree);

			vertices[i * 6] = inner_x_radius * x_pos;
			vertices[i * 6 + 1] = inner_y_radius * y_pos;
			vertices[i * 6 + 2] = 0.0f;

			texture[i * 4] = tex_pos;
			// Inner points take t 1 and outer points t 0, so the texture's height spans the band's
			// width.
			texture[i * 4 + 1] = 1f;
			
			vertices[i * 6 + 3] = outter_x_radius * x_pos;
			vertices[i * 6 + 4] = outter_y_radius * y_pos;
			vertices[i * 6 + 5] = 0.0f;

			texture[i * 4 + 2] = tex_pos;
			texture[i * 4 + 3] = 0f;
			
			// s grows by 0.5 per point, so one texture width covers two segments.
			tex_pos += TEXTURE_REPEAT;
			degree += step;

		}

		int pos = 0;
		// Each pass covers the quad between one sample point and the next. With pos 0 it emits the
		// triangles 2,1,0 and 1,2,3, and pos ends two further on.
		for (int i = 0; i < (segments - 1) * 3 * 2; i += 6) {

			indices[i] = (short) (pos + 2);
			indices[i + 1] = (short) (pos + 1);
			indices[i + 2] = (short) (pos);
			pos++;
			indices[i + 3] = (short) (pos);
			indices[i + 4] = (short) (pos + 1);
			indices[i + 5] = (short) (pos + 2);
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
