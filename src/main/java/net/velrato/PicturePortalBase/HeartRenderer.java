/*
 * Builds a filled heart mesh onto which the picture is textured. Vertex 0 is the centre, and the
 * outline vertices come from the same two Bezier halves used by HeartFrame: the left half from top
 * notch to bottom tip, then the mirrored right half back up. Texture coordinates are the vertex
 * positions shifted by 0.5, so the image maps straight onto the shape. Indices fan triangles out
 * from the centre to each neighbouring pair of outline vertices.
 */
package net.velrato.PicturePortalBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeartRenderer extends glRenderer
	{
	/**
	 * Divisors used to scale the heart shape to the image's aspect ratio.
	 */
	public static final float MAX_WIDTH = 0.72f;
	public static final float MAX_HEIGHT = 0.56f;
	
	public HeartRenderer(int segments, float i_width, float i_height)
		{
		float t, step_size, max_x, max_y, y, size;
		
		// E.g. a 1 by 2 portrait image gives (1 / 2) / 0.72 ≈ 0.694.
		if (i_width > i_height)
			size = (i_height / i_width) / MAX_HEIGHT;
		else
			size = (i_width / i_height) / MAX_WIDTH;
		
		ForthOrderBezier curve = new ForthOrderBezier();
		
		curve.set(0, 0.0f, 0.225f);
		curve.set(1, -0.5f, 0.5f);
		curve.set(2, -0.5f, -0.25f);
		curve.set(3, -0.1f, -0.125f);
		curve.set(4, 0.0f, -0.25f);
		
		float vertices[] = new float[3 * (segments + 1)];
		float texture[] = new float[2 * (segments + 1)];
		
		short indices[] = new short[3 * (segments - 1)];
		
		// Initialize center point/origin.
		vertices[0] = 0.0f;
		vertices[1] = 0.0f;
		vertices[2] = 0.0f;
		texture[0] = 0.5f;
		texture[1] = 0.5f;
		// Generate left first.
		t = 0.0f;
		// Integer division: for segments 20, 20 / 2 = 10 gives a step of 0.1, and the loop's 10
		// samples take t from 0 to 0.9.
		step_size = 1.0f / (segments / 2);
		max_x = 0.0f;
		max_y = 0.0f;
		y = 0.0f;
		int count;
		for (count = 0; count < (segments + 1) / 2; count++)
			{
			curve.setT(t);
			if (Math.abs(curve.getX()) > max_x) max_x = Math.abs(curve.getX());
			if (Math.abs(curve.getY()) > max_y) max_y = Math.abs(curve.getY());
			vertices[(count * 3) + 3] = curve.getX() * size;
			y = curve.getY();
			vertices[(count * 3) + 4] = y * size;
			vertices[(count * 3) + 5] = 0.0f;
			// u = 0.5 + x and v = 0.5 - y flip y to match bitmap rows, e.g. vertex (0.2, 0.3) maps
			// to texel (0.7, 0.2).
			texture[(count * 2) + 2] = 0.5f + vertices[(count * 3) + 3];
			texture[(count * 2) + 3] = 0.5f - vertices[(count * 3) + 4];
			
			t+=step_size;
			}

		// Now go right.
		t = 0.0f;
		curve.set(4, 0.0f, 0.225f);
		curve.set(3, 0.5f, 0.5f);
		curve.set(2, 0.5f, -0.25f);
		curve.set(1, 0.1f, -0.125f);
		curve.set(0, 0.0f, -0.25f);
		
		// For segments 20, after 10 left samples this is 1 / 9 over 10 samples.
		step_size = 1.0f / (segments - count - 1);
		for (; count < segments; count++)
			{
			curve.setT(t);
			vertices[(count * 3) + 3] = curve.getX() * size;
			y = curve.getY();
			vertices[(count * 3) + 4] = y * size;
			vertices[(count * 3) + 5] = 0.0f;
			texture[(count * 2) + 2] = 0.5f + vertices[(count * 3) + 3];
			texture[(count * 2) + 3] = 0.5f - vertices[(count * 3) + 4];
			t += step_size;
			// Clamped so accumulated steps never pass the end of the curve.
			if (t > 1.0f) t = 1.0f;
			}
		
		// Now create the indices NOTE: Counter clock-wise order is the front facing surface
		int i = 2;
		for (count = 0; count < (segments - 1) * 3; count += 3)
			{
			indices[count] = 0;
			indices[count + 1] = (short) i;
			indices[count + 2] = (short) (i - 1);
			i++;
			}
		
		// Now map the vertices, texture, and indice buffers.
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
	}
