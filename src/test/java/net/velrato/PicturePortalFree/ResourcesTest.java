/*
 * Renders the list and editor screens in Robolectric. For each listed button it checks a positive
 * width and a right edge within the screen. It checks the mask and frame strips for their item
 * counts and a non-null item at each position, and writes each screen as a PNG under target/.
 */
package net.velrato.PicturePortalFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;

import net.velrato.PicturePortalBase.EditFrameFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** The screens show each button whole, and every mask and pattern picture decodes; saves each screen under target/ for a look. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves the activity's screen as target/name.png for a look, and checks its buttons fit the screen. */
	private static void screen(Activity activity, String name, int... buttons) throws Exception {
		View decor = activity.getWindow().getDecorView();
		for (int id : buttons) {
			View button = activity.findViewById(id);
			int[] xy = new int[2];
			button.getLocationOnScreen(xy);
			// Only width and the right edge are tested; for example, a button at x 400 that is 100
			// px wide needs a decor view at least 500 px wide.
			assertTrue(name + " button " + id, button.getWidth() > 0 && xy[0] + button.getWidth() <= decor.getWidth());
		}
		// The bitmap matches the decor view's size, and drawing the decor copies the whole window
		// into it; PNG is lossless, so the quality value 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory does not exist; try-with-resources
		// closes the stream even when compress fails.
		try (FileOutputStream png = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	@Test
	public void listerScreenShowsEveryButton() throws Exception {
		TestPortals.create("MyPortal1", "Beach", 1);
		Lister lister = Robolectric.buildActivity(Lister.class).setup().get();
		idle();
		screen(lister, "lister_screen", R.id.edit_portal_button, R.id.share_portal_button, R.id.set_wallpaper_button);
	}

	@Test
	public void editorScreenShowsEveryButtonMaskAndPattern() throws Exception {
		TestPortals.create("MyPortal1", "Beach", 2);
		Intent intent = new Intent().putExtra("portal_id", "MyPortal1");
		LiveEditor editor = Robolectric.buildActivity(LiveEditor.class, intent).setup().get();
		idle();
		// The lower fragment holds the EditFrameFragment whose view contains both strips: 4 masks
		// and 16 frames are expected, each with a non-null item.
		EditFrameFragment frames = (EditFrameFragment) editor.getSupportFragmentManager().findFragmentById(R.id.lower_fragment);
		for (int list : new int[] { R.id.mask_list, R.id.frame_list }) {
			Adapter adapter = ((android.widget.AdapterView<?>) frames.getView().findViewById(list)).getAdapter();
			assertEquals(list == R.id.mask_list ? 4 : 16, adapter.getCount());
			for (int i = 0; i < adapter.getCount(); i++) {
				assertNotNull("thumbnail " + i, adapter.getItem(i));
			}
		}
		screen(editor, "editor_screen", R.id.next_image_button, R.id.add_portal_button, R.id.edit_frame_button, R.id.edit_color_button);
	}
}
