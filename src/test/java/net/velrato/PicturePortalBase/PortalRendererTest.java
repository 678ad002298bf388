package net.velrato.PicturePortalBase;

import static org.junit.Assert.assertEquals;

import java.nio.Buffer;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import net.velrato.PicturePortalFree.TestPortals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PortalRendererTest {
	/** A portal of an ellipse and a rect picture, each with its own frame pattern and colour, drawn one frame. */
	@Test
	public void drawsEachPictureAndFrameWithItsMaskTextureAndColour() {
		TestPortals.create("Masks", "Masks", 2);
		ArrayList<PicturePortalFile.Portal> portals = PicturePortalFile.loadPortals("Masks.pp");
		portals.get(0).mask = PicturePortalMasks.MASK_ELLIPSE;
		portals.get(0).setFrameID(1);
		portals.get(0).setFrameColor(0xFF336699);
		portals.get(1).mask = PicturePortalMasks.MASK_RECT;
		portals.get(1).setFrameID(2);
		portals.get(1).setFrameColor(0xFFCC0000);
		PicturePortalFile.updateAllPortals("Masks.pp", portals, "Masks", PicturePortalFile.loadOptions("Masks.pp"));

		PicturePortalRenderer renderer = new PicturePortalRenderer(RuntimeEnvironment.getApplication(), "Masks", 0, false);
		// Each draw as "texture count red green blue"; glGenTextures hands out 1, 2, ...
		Set<String> draws = new HashSet<>();
		int[] state = new int[1];
		float[] color = new float[3];
		int[] next_id = {1};
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "glGenTextures": ((int[]) args[1])[(int) args[2]] = next_id[0]++; break;
			case "glBindTexture": state[0] = (int) args[1]; break;
			case "glColor4f": for (int i = 0; i < 3; i++) color[i] = (float) args[i]; break;
			case "glDrawElements":
				assertEquals(((Buffer) args[3]).remaining(), (int) args[1]);
				draws.add(state[0] + " " + args[1] + " " + Math.round(color[0] * 255) + " " + Math.round(color[1] * 255) + " " + Math.round(color[2] * 255));
			}
			return method.getReturnType() == int.class ? 0 : null;
		});
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 800);
		renderer.onDrawFrame(gl);

		// Textures load pictures first (1, 2), then frame patterns by id (1 -> 3, 2 -> 4). Each
		// picture is cut by the previous portal's mask and framed by its pattern and colour.
		assertEquals(new HashSet<>(Arrays.asList(
				"1 6 255 255 255", "4 24 204 0 0",       // picture 0 in portal 1's rect
				"2 96 255 255 255", "3 192 51 102 153")), // picture 1 in portal 0's ellipse
				draws);
	}
}
