/*
 * Test-side stand-in for the framework's EGL context, whose GL is native code that the JVM can't
 * run: it hands out the GL that a test sets in EGLContext.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	public EGLContextImpl(long context) {
	}

	public GL getGL() {
		return current_gl;
	}
}
