/*
 * Holds a bitmap and the GL texture name made from it. A bitmap is set directly or decoded from a
 * raw resource; load then uploads it as a repeating 2D texture, replacing any earlier name, and
 * bind selects it for drawing.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class Texture 
{
    private int[] texture_id;
    private Bitmap bitmap;

    public void setBitmap(Bitmap b) 
    {
	bitmap = b;
    }

    public void setBitmap(Context context,int resource_id) 
    {
	// The stream is closed in finally even if decoding throws; a close failure is ignored.
	InputStream is = context.getResources().openRawResource(resource_id);
	    
	try 
	    {
		bitmap = BitmapFactory.decodeStream(is);
	    }
	finally 
	    {
		try 
		    {
			is.close();
		    } 
		catch (IOException e) 
		    {
			// Ignore.
		    }
	    }
    }

    public void bind(GL10 gl) 
    {
	// Before the first load there is no name, so bind does nothing.
	if (null != texture_id) 
	    {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture_id[0]);
	    }
    }

    public void load(GL10 gl) 
    {
	if (bitmap != null) 
	    {
		// If texture_id already exists delete it
		if (null != texture_id) 
		    {
			// Deletes the old GL texture so reloading does not leave it allocated.
			unload(gl);
			texture_id = null;
		    }

		// Bind to new texture
		texture_id = new int[1];
     
		gl.glGenTextures(1, // 1 texture
				 texture_id,
				 0); // offset

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture_id[0]);

		// Resets the texture matrix, then returns to modelview so later transforms hit the model.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
     
		// Scaling rules
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
				   GL10.GL_TEXTURE_MIN_FILTER,
				   GL10.GL_NEAREST);
		// Nearest when shrunk, linear when enlarged; this min filter needs no mipmaps, and only
		// level 0 is uploaded.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
				   GL10.GL_TEXTURE_MAG_FILTER,
				   GL10.GL_LINEAR);

		// Texture wrapping rules
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
				   GL10.GL_TEXTURE_WRAP_S, // if wrapped s axis, GL10.GL_REPEAT otherwise GL10.GL_CLAMP_TO_EDGE
				   GL10.GL_REPEAT);
		// Repeat on both axes lets coordinates beyond 0..1, as RectFrame uses, tile the image.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
				   GL10.GL_TEXTURE_WRAP_T, // if wrapped t axis, GL10.GL_REPEAT otherwise GL10.GL_CLAMP_TO_EDGE
				   GL10.GL_REPEAT);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,
				   0, bitmap, 0);
	    }
    }

    public void unload(GL10 gl) 
    {
	gl.glDeleteTextures(1, 		// 1 texture
			    texture_id,
			    0); 	// offset
    }

    public void recycle() 
    {
	// Needs a bitmap set; afterwards load does nothing until setBitmap is called again.
	bitmap.recycle();
	bitmap=null;
    }
}
