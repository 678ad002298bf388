/*
 * Test-side stand-in for the framework's EGLContext, whose EGL is native code that the JVM can't
 * run: getEGL's current context hands out the GL that a test sets.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLContext {
	public static GL10 current_gl;

	public static EGL getEGL() {
		return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class[] {EGL10.class},
				(proxy, method, args) -> method.getName().equals("eglGetCurrentContext") ? new EGLContextImpl(0) : null);
	}

	public abstract GL getGL();
}
