/*
 * Builds a ribbon mesh that traces a heart outline, used as the textured frame around a
 * heart-shaped image. Two quartic Bezier curves are sampled in turn: the left half runs from the
 * top notch to the bottom tip, and the mirrored right half runs back up. Each sample yields an
 * inner and an outer vertex, scaled by size minus and plus a border width. The texture's u
 * coordinate advances by TEXTURE_REPEAT per sample, so the pattern repeats along the ribbon, while
 * v spans its thickness. Neighbouring sample pairs are joined by two triangles each, and the
 * arrays are copied into the direct buffers that glRenderer draws.
 */
package net.velrato.PicturePortalBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeartFrame extends glRenderer
	{
	/**
	 * Texture u advance per sample; 0.75 means a pattern tile spans four samples every three
	 * tiles.
	 */
	public static final float TEXTURE_REPEAT = 0.75f;
	
	public HeartFrame(int segments, float i_width, float i_height, float frame_border)
		{
		float size, t, step_size, x, y, tex_pos;
		// Fits the heart to the shorter side, e.g. width 1.5 and height 1 give (1 / 1.5) / 0.56 ≈
		// 1.19.
		if (i_width > i_height) size = (i_height / i_width) / HeartRenderer.MAX_HEIGHT;
		else size = (i_width / i_height) / HeartRenderer.MAX_WIDTH;
		
		// Half-thickness of the ribbon; inner vertices scale by size - width and outer ones by
		// size + width.
		float width = size * frame_border * 2.5f;
		
		float vertices[] = new float[3 * ((segments + 1) * 2)]; // Two sides with segment + 1 vertices on each side.
		float texture[] = new float[2 * ((segments + 1) * 2)]; // One set of texture coords for each vertices on each side.
		short indices[] = new short[3 * ((segments - 1) * 2)]; // Two triangles between each neighbouring pair of inner/outer vertices.
		
		ForthOrderBezier curve = new ForthOrderBezier();
		
		tex_pos = 0.0f;
		
		curve.set(0, 0.0f, 0.225f);
		curve.set(1, -0.5f, 0.5f);
		curve.set(2, -0.5f, -0.25f);
		curve.set(3, -0.1f, -0.125f);
		curve.set(4, 0.0f, -0.25f);
		
		t = 0.0f;
		// Integer division: for segments 21, (21 - 1) / 2 = 10 gives a step of 0.1, and 11 samples
		// cover t from 0 to 1.
		step_size = 1.0f / ((segments - 1) / 2);
		int count;
		for (count = 0; count < ((segments + 1) / 2); count++)
			{
			// Forces the last left sample exactly onto the curve end, whatever float drift t has
			// picked up.
			if (count == ((segments + 1) / 2) - 1) t = 1.0f;
			
			curve.setT(t);
			x = curve.getX();
			// Vertex 2k of sample k is inner with v = 1; vertex 2k + 1 at offset 3 is outer with v
			// = 0.
			vertices[count * 6] = (size - width) * x;
			y = curve.getY();
			vertices[(count * 6) + 1] = (size - width) * y;
			vertices[(count * 6) + 2] = 0.0f;
			texture[count * 4] = tex_pos;
			texture[(count * 4) + 1] = 1.0f;
				
			vertices[(count * 6) + 3] = (size + width) * x;
			vertices[(count * 6) + 4] = (size + width) * y;
			vertices[(count * 6) + 5] = 0.0f;
			texture[(count * 4) + 2] = tex_pos;
			texture[(count * 4) + 3] = 0.0f;
			tex_pos += TEXTURE_REPEAT;
					
			t += step_size;
			}
		
		t = 0.0f;
		// Control points reversed and x mirrored, so this half starts at the bottom tip where the
		// left half ended and climbs back to the top notch.
		curve.set(4, 0.0f, 0.225f);
		curve.set(3, 0.5f, 0.5f);
		curve.set(2, 0.5f, -0.25f);
		curve.set(1, 0.1f, -0.125f);
		curve.set(0, 0.0f, -0.25f);
		
		// For segments 21, after 11 left samples this gives 1 / 9, so 10 samples reach t = 1.
		step_size = 1.0f / ((segments - count) - 1);
		for (; count < segments; count++)
			{
			if (count == segments - 1)
				{
				t = 1.0f;
				// For example, with segments 21 the last sample's tex_pos is 20 × 0.75 = 15.0,
				// already whole; other counts round to the nearest whole tile.
				tex_pos = Math.round(tex_pos); // Make sure the texture end on a whole span.
				}
			
			curve.setT(t);
			x = curve.getX();
			vertices[count * 6] = (size - width) * x;
			y = curve.getY();
			vertices[(count * 6) + 1] = (size - width) * y;
			vertices[(count * 6) + 2] = 0.0f;
			texture[count * 4] = tex_pos;
			texture[(count * 4) + 1] = 1.0f;
				
			vertices[(count * 6) + 3] = (size + width) * x;
			vertices[(count * 6) + 4] = (size + width) * y;
			vertices[(count * 6) + 5] = 0.0f;
			texture[(count * 4) + 2] = tex_pos;
			texture[(count * 4) + 3] = 0.0f;
			
			tex_pos += TEXTURE_REPEAT;
			t += step_size;
			}
		
		// Now create the indices NOTE: Counter clock-wise order is the front facing surface
		int i = 0;
		// i rises by 2 per pass, so sample k uses vertices 2k and 2k + 1, and the triangles (2k+2,
		// 2k+1, 2k) and (2k+1, 2k+2, 2k+3) join it to sample k + 1.
		for (count = 0; count < (segments - 1) * 6; count += 6)
			{
			indices[count] = (short) (i + 2);
			indices[count + 1] = (short) (i + 1);
			indices[count + 2] = (short) i;
			i++;
			indices[count + 3] = (short) i;
			indices[count + 4] = (short) (i + 1);
			indices[count + 5] = (short) (i + 2);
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
		
		// Number of indices glRenderer passes to the draw call.
		index_count = indices.length;
		}
	}
