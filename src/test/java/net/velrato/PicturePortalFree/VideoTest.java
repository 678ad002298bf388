package net.velrato.PicturePortalFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * Selects a portal in Lister and presses "video". The task runs on a daemon thread until its
	 * final drain(true), which waits for an end of stream that Robolectric's encoder never sends.
	 */
	@Test
	public void videoDrawsTheSelectedPortalIntoEachFrame() throws Exception {
		TestPortals.create("Clip", "Clip", 3);
		Semaphore frames = new Semaphore(0);
		AtomicInteger next_id = new AtomicInteger(1);
		int[] bound = new int[1];
		Set<Integer> drawn = ConcurrentHashMap.newKeySet();
		EGLContext.current_gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "glGenTextures": ((int[]) args[1])[(int) args[2]] = next_id.getAndIncrement(); break;
			case "glBindTexture": bound[0] = (int) args[1]; break;
			case "glDrawElements": drawn.add(bound[0]); break;
			case "glClear": frames.release();
			}
			return method.getReturnType() == int.class ? 0 : null;
		});
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}));

		Lister lister = Robolectric.buildActivity(Lister.class).setup().get();
		lister.onListSelect("Clip");
		ArrayList<View> buttons = new ArrayList<>();
		lister.getWindow().getDecorView().findViewsWithText(buttons, lister.getString(R.string.convert_to_video), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();

		assertTrue(frames.tryAcquire(30, 10, TimeUnit.SECONDS));
		// The portal's three pictures and its frame pattern get textures 1 to 4; the default
		// portal would have only two.
		assertEquals(5, next_id.get());
		assertTrue(drawn.containsAll(Arrays.asList(1, 2, 3)));
	}
}
