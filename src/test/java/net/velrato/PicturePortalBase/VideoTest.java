package net.velrato.PicturePortalBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import net.velrato.PicturePortalFree.TestPortals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * Runs VidEncoder as the video dialog does, up to its final drain(true), which waits for an end
	 * of stream that Robolectric's encoder never sends.
	 */
	@Test
	public void drawsTheSelectedPortalIntoEachFrame() throws Exception {
		TestPortals.create("Clip", "Clip", 3);
		int[] draws = new int[1];
		EGLContext.current_gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glDrawElements")) draws[0]++;
			return method.getReturnType() == int.class ? 0 : null;
		});
		VidEncoder vid_encoder = new VidEncoder();
		String path = vid_encoder.prepare(RuntimeEnvironment.getApplication(), "Clip");
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Clip.mp4").getPath(), path);

		// The renderer holds the portal's three 64x48 pictures, not the default portal's one.
		Field renderer = VidEncoder.class.getDeclaredField("renderer");
		renderer.setAccessible(true);
		PicturePortalForwardStepper stepper = (PicturePortalForwardStepper) ((PicturePortalRenderer) renderer.get(vid_encoder)).getStepper();
		assertEquals(3, stepper.textures.size());
		assertEquals(64, stepper.textures.get(0).image.width);
		for (int frame = 0; frame < 30; frame++) {
			long steps_left = stepper.step_num;
			int drawn = draws[0];
			vid_encoder.drain(false);
			vid_encoder.renderFrame(frame);
			assertTrue(stepper.step_num < steps_left);
			assertTrue(draws[0] > drawn);
		}
	}
}
