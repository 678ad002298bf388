package net.velrato.PicturePortalBase;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Off-screen EGL pbuffer surface with an OpenGL ES 1 context, current on the thread that made it;
 * getBitmap draws one frame of the renderer and reads it back.
 */
public class PixelBuffer {

	private int width, height;
	private GLSurfaceView.Renderer renderer;

	private EGL10 egl;
	private EGLDisplay egl_display;
	private EGLConfig egl_config;
	private EGLContext egl_context;
	private EGLSurface egl_surface;
	private GL10 gl;

	public PixelBuffer(int i_width, int i_height) {
		width = i_width;
		height = i_height;

		int[] version = new int[2];
		int[] config_attribs = {
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_NONE
		};
		int[] surface_attribs = {
				EGL10.EGL_WIDTH, width,
				EGL10.EGL_HEIGHT, height,
				EGL10.EGL_NONE
		};

		egl = (EGL10) EGLContext.getEGL();
		egl_display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(egl_display, version);

		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		egl.eglChooseConfig(egl_display, config_attribs, configs, 1, num_config);
		egl_config = configs[0];

		// Without a client version attribute the context is OpenGL ES 1.
		egl_context = egl.eglCreateContext(egl_display, egl_config, EGL10.EGL_NO_CONTEXT, null);
		egl_surface = egl.eglCreatePbufferSurface(egl_display, egl_config, surface_attribs);
		egl.eglMakeCurrent(egl_display, egl_surface, egl_surface, egl_context);
		gl = (GL10) egl_context.getGL();
		Log.d(PixelBuffer.class.getName(), "PixelBuffer " + width + "x" + height + " EGL error " + egl.eglGetError());
	}

	public void setRenderer(GLSurfaceView.Renderer i_renderer) {
		renderer = i_renderer;
		egl.eglMakeCurrent(egl_display, egl_surface, egl_surface, egl_context);
		renderer.onSurfaceCreated(gl, egl_config);
		renderer.onSurfaceChanged(gl, width, height);
	}

	public Bitmap getBitmap() {
		egl.eglMakeCurrent(egl_display, egl_surface, egl_surface, egl_context);
		renderer.onDrawFrame(gl);

		int[] pixels = new int[width * height];
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));

		// GL rows run bottom up and each pixel holds the bytes R, G, B, A, which a little endian
		// int reads as ABGR; swap red and blue and flip the rows for an ARGB bitmap.
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = pixels[y * width + x];
				argb[(height - 1 - y) * width + x] = (pixel & 0xff00ff00) | ((pixel << 16) & 0x00ff0000) | ((pixel >> 16) & 0xff);
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Frees the surface and context; the display is shared with the rest of the process, so it is
	 * not terminated.
	 */
	public void recycle() {
		egl.eglMakeCurrent(egl_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(egl_display, egl_surface);
		egl.eglDestroyContext(egl_display, egl_context);
	}
}
