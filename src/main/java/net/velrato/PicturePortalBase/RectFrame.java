/*
 * Builds the mesh for a flat rectangular picture frame in the z=0 plane, centered on the origin.
 * The frame is made of four quads, one per side, each bridging an outer and an inner rectangle,
 * with texture coordinates that tile a pattern along the side. The constructor fills plain arrays,
 * then copies them into direct native-order buffers and sets index_count; these fields are
 * declared in glRenderer, and nothing here changes them after construction.
 */
package net.velrato.PicturePortalBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RectFrame extends glRenderer {

    /**
     * Pattern repeats per unit of side length; a side of length 1.5 gets round(1.5*8) = 12 repeats
     * along its strip.
     */
    public static final float TEXTURE_REPEAT = 8.0f;

    /**
     * border is half the band thickness: outer edges sit border beyond the half size and inner
     * edges border inside it, so frame_width=2 with border=0.1 puts outer x at ±1.1 and inner x at
     * ±0.9.
     */
    public RectFrame(float frame_width, float frame_height, float border)
	{
	    float _frame_width = frame_width/2.0f;
	
	    float _frame_height = frame_height/2.0f;
	
	    // four vertices per each of the four faces of the frame - inner and outer
	    float vertices[] = new float[48];
	    float tex_coords[] = new float[32]; // 2 coordinates per vertex
	    short indices[] = new short[24]; // 6 indices per each of the four faces
	    // Rounding gives each side a whole number of repeats, e.g. 2.3*8 = 18.4 becomes 18.
	    float tex_width  = Math.round(frame_width*(TEXTURE_REPEAT));
	    float tex_height = Math.round(frame_height*(TEXTURE_REPEAT));

	    // Top
	    int vertex_index  = 0;

	    // Top front vertices
	    vertices[vertex_index+0] = -_frame_width-border;
	    // Every face lists its vertices in the same order: outer start, inner start, outer end,
	    // inner end; the index loop relies on it. Faces run clockwise (top left-to-right, right
	    // downward, bottom right-to-left, left upward), so neighbors share corner points.
	    vertices[vertex_index+1] = _frame_height+border;
	    vertices[vertex_index+2] = 0.0f;
	    vertices[vertex_index+3] = -_frame_width+border;
	    vertices[vertex_index+4] = _frame_height-border;
	    vertices[vertex_index+5] = 0.0f;
	    vertices[vertex_index+6] =  _frame_width+border;
	    vertices[vertex_index+7] = _frame_height+border;
	    vertices[vertex_index+8] = 0.0f;
	    vertices[vertex_index+9] = _frame_width-border;
	    vertices[vertex_index+10]= _frame_height-border;
	    vertices[vertex_index+11]= 0.0f;

	    int tex_index = 0;
	    //Top front tex coords
	    tex_coords[tex_index+0] = -0.5f;
	    // s runs along the side and t across it, 0 on the outer edge and 0.98 on the inner. Outer
	    // vertices span s from -0.5 to tex_width+0.5 and inner ones 0.5 to tex_width-0.5, so the
	    // longer outer edge covers two more repeats.
	    tex_coords[tex_index+1] = 0.0f;
	    tex_coords[tex_index+2] =  0.5f;
	    tex_coords[tex_index+3] =  0.98f;
	    tex_coords[tex_index+4] =  0.5f+tex_width;
	    tex_coords[tex_index+5] =  0.0f;
	    tex_coords[tex_index+6] =  tex_width-0.5f;
	    tex_coords[tex_index+7] =  0.98f;
	    vertex_index += 12;
	    tex_index += 8;

	    // Right vertices
	    vertices[vertex_index+0] = _frame_width+border;
	    vertices[vertex_index+1] = _frame_height+border;
	    vertices[vertex_index+2] = 0.0f;
	    vertices[vertex_index+3] = _frame_width-border;
	    vertices[vertex_index+4] = _frame_height-border;
	    vertices[vertex_index+5] = 0.0f;
	    vertices[vertex_index+6] =  _frame_width+border;
	    vertices[vertex_index+7] = -_frame_height-border;
	    vertices[vertex_index+8] = 0.0f;
	    vertices[vertex_index+9] = _frame_width-border;
	    vertices[vertex_index+10]= -_frame_height+border;
	    vertices[vertex_index+11]= 0.0f;

	    // Right front tex coordinates
	    tex_coords[tex_index+0] = -0.5f;
	    tex_coords[tex_index+1] = 0.0f;
	    tex_coords[tex_index+2] = 0.5f;
	    tex_coords[tex_index+3] = 0.98f;
	    // Vertical sides use tex_height, so repeats follow each side's own length.
	    tex_coords[tex_index+4] = 0.5f+tex_height;
	    tex_coords[tex_index+5] = 0.0f;
	    tex_coords[tex_index+6] = tex_height - 0.5f;
	    tex_coords[tex_index+7] = 0.98f;
	    tex_index += 8;
	    vertex_index += 12;

	    // Bottom vertices
	    vertices[vertex_index+0] = _frame_width+border;
	    vertices[vertex_index+1] = -_frame_height-border;
	    vertices[vertex_index+2] = 0.0f;
	    vertices[vertex_index+3] = _frame_width-border;
	    vertices[vertex_index+4] = -_frame_height+border;
	    vertices[vertex_index+5] = 0.0f;
	    vertices[vertex_index+6] = -_frame_width-border;
	    vertices[vertex_index+7] = -_frame_height-border;
	    vertices[vertex_index+8] = 0.0f;
	    vertices[vertex_index+9] = -_frame_width+border;
	    vertices[vertex_index+10]= -_frame_height+border;
	    vertices[vertex_index+11]= 0.0f;

	    // Bottom texture coordinates
	    tex_coords[tex_index+0] = -0.5f;
	    tex_coords[tex_index+1] = 0.0f;
	    tex_coords[tex_index+2] = 0.5f;
	    tex_coords[tex_index+3] = 0.98f;
	    tex_coords[tex_index+4] = tex_width + 0.5f;
	    tex_coords[tex_index+5] = 0.0f;
	    tex_coords[tex_index+6] = tex_width - 0.5f;
	    tex_coords[tex_index+7] = 0.98f;
	    vertex_index +=12;
	    tex_index += 8;

	    // Left vertices
	    vertices[vertex_index+0] = -_frame_width-border;
	    vertices[vertex_index+1] = -_frame_height-border;
	    vertices[vertex_index+2] = 0.0f;
	    vertices[vertex_index+3] = -_frame_width+border;
	    vertices[vertex_index+4] = -_frame_height+border;
	    vertices[vertex_index+5] = 0.0f;
	    vertices[vertex_index+6] = -_frame_width-border;
	    vertices[vertex_index+7] = _frame_height+border;
	    vertices[vertex_index+8] = 0.0f;;
	    vertices[vertex_index+9] = -_frame_width+border;
	    vertices[vertex_index+10]= _frame_height-border;
	    vertices[vertex_index+11]= 0.0f;

	    // Left texture coordinates
	    tex_coords[tex_index+0] = -0.5f;
	    tex_coords[tex_index+1] = 0.0f;
	    tex_coords[tex_index+2] = 0.5f;
	    tex_coords[tex_index+3] = 0.98f;
	    tex_coords[tex_index+4] = tex_height + 0.5f;
	    tex_coords[tex_index+5] = 0.0f;
	    tex_coords[tex_index+6] = tex_height - 0.5f;
	    tex_coords[tex_index+7] = 0.98f;

	    // Create indices
	    short vert_index=0;
	    // Each pass makes two triangles from one face, (v+2,v+1,v) and (v+1,v+2,v+3), sharing the
	    // inner-start to outer-end diagonal with the same winding; four passes, the second giving
	    // 6,5,4,5,6,7.
	    for (int i=0;i<indices.length; i+=6)
		{
		    indices[i] = (short)(vert_index+2);
		    indices[i+1] = (short)(vert_index+1);
		    indices[i+2] = vert_index;
		    
		    indices[i+3] = (short)(vert_index+1);
		    indices[i+4] = (short)(vert_index+2);
		    indices[i+5] = (short)(vert_index+3);
		    vert_index+=4;
		}
	    
	    // Copy vertices to vertex buffer for OpenGL
	    ByteBuffer byte_buffer = ByteBuffer.allocateDirect(vertices.length * 4);
	    byte_buffer.order(ByteOrder.nativeOrder());
	    
	    vertexBuffer = byte_buffer.asFloatBuffer();
	    vertexBuffer.put(vertices);
	    // Rewind so readers start at the first element, not where put stopped.
	    vertexBuffer.position(0);
	    
	    // Copy texture to float buffer for OpenGL
	    byte_buffer = ByteBuffer.allocateDirect(tex_coords.length*4);
	    byte_buffer.order(ByteOrder.nativeOrder());

	    textureBuffer = byte_buffer.asFloatBuffer();
	    textureBuffer.put(tex_coords);
	    textureBuffer.position(0);

	    // Copy indices to index buffer for OpenGL
	    ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
	    ibb.order(ByteOrder.nativeOrder());
	    indexBuffer = ibb.asShortBuffer();
	    indexBuffer.put(indices);
	    indexBuffer.position(0);
	    // 24 = 4 faces × 2 triangles × 3 indices.
	    index_count = indices.length;
	}
}
