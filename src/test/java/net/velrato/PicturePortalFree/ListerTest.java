/*
 * Robolectric tests for the launcher's portal list. start() builds Lister from the package's
 * launch intent, runs the main looper, and is reused by other test classes. The tests cover
 * listing and selecting a portal with its preview, a user's pick that must outlast a reload and
 * scrolling, and a picture that fails to decode.
 */
package net.velrato.PicturePortalFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import net.velrato.PicturePortalBase.PicturePortalFile;
import net.velrato.PicturePortalBase.PicturePortalForwardStepper;
import net.velrato.PicturePortalBase.PicturePortalLister;
import net.velrato.PicturePortalBase.PreviewSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ListerTest {
	/** Starts the launcher activity the way Android does, from the package's launch intent. */
	public static Lister start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails if the manifest's launcher entry is anything other than Lister.
		assertEquals(Lister.class.getName(), launch.getComponent().getClassName());
		Lister lister = Robolectric.buildActivity(Lister.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return lister;
	}

	/**
	 * Pressing edit with nothing selected shows the select-portal toast; selecting the two-picture
	 * Forest portal then gives a forward-stepping preview with one renderer per picture.
	 */
	@Test
	public void listsPortalsAndSelectsOne() {
		TestPortals.create("MyPortal1", "Beach", 1);
		TestPortals.create("MyPortal2", "Forest", 2);
		Lister lister = start();

		lister.findViewById(R.id.edit_portal_button).performClick();
		assertEquals(lister.getString(R.string.select_portal_text), ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) lister.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		// -1 means not found; if several rows matched, the loop would keep the last one.
		int forest = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Forest".contentEquals(((TextView) list.getChildAt(i)).getText())) {
				forest = i;
			}
		}
		assertTrue(forest >= 0);
		list.performItemClick(list.getChildAt(forest), forest, forest);

		PreviewSurfaceView preview = (PreviewSurfaceView) lister.findViewById(R.id.portal_preview);
		assertTrue(preview.getStepper() instanceof PicturePortalForwardStepper);
		assertEquals(2, preview.getStepper().portal_renderers.size());
		assertEquals(View.VISIBLE, lister.findViewById(R.id.play_circle).getVisibility());
	}

	/** After a reload selects a portal, the user's pick of another row outlasts scrolling the list. */
	@Test
	public void theUsersPickOutlastsTheReloadedSelection() throws Exception {
		// Creates twenty portals, P10 to P29, so selecting the last row and then the first moves
		// across the list.
		for (int i = 10; i < 30; i++) TestPortals.create("P" + i, "Portal " + i, 1);
		ActivityController<Lister> controller = Robolectric.buildActivity(Lister.class).setup();
		Lister lister = controller.get();
		ListView list = (ListView) lister.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Coming back to the screen reloads the list with that portal selected.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(1), 1, 1);
		String picked = ((PicturePortalFile.PortalFileID) list.getItemAtPosition(1)).file_name;

		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// selected_portal_id is private to PicturePortalLister and read by reflection; it holds
		// the id without ".pp", so the extension is added before comparing with file_name.
		Field selected = PicturePortalLister.class.getDeclaredField("selected_portal_id");
		selected.setAccessible(true);
		assertEquals(picked, selected.get(lister) + ".pp");
		// After scrolling back, row 0, which the reload chose, must not show the selection colour.
		View reloaded = list.getChildAt(0);
		assertFalse(reloaded.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) reloaded.getBackground()).getColor() == lister.getResources().getColor(R.color.portal_list_select_color));
	}

	/** A portal whose picture doesn't decode previews as the default portal. */
	@Test
	public void pictureThatDoesNotDecodePreviewsTheDefaultPortal() throws Exception {
		File file = TestPortals.create("Broken", "Broken", 2);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Blank the first picture's JPEG start marker.
		for (int i = 0; i + 1 < bytes.length; i++) {
			if ((bytes[i] & 0xff) == 0xff && (bytes[i + 1] & 0xff) == 0xd8) {
				bytes[i] = bytes[i + 1] = 0;
				break;
			}
		}
		Files.write(file.toPath(), bytes);
		Lister lister = start();
		ListView list = (ListView) lister.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);

		PreviewSurfaceView preview = (PreviewSurfaceView) lister.findViewById(R.id.portal_preview);
		// Two pictures were stored, but the preview holds one renderer.
		assertEquals(1, preview.getStepper().portal_renderers.size());
	}
}
