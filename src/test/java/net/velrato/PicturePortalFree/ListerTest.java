package net.velrato.PicturePortalFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import net.velrato.PicturePortalBase.PicturePortalForwardStepper;
import net.velrato.PicturePortalBase.PreviewSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListerTest {
	/** Starts the launcher activity the way Android does, from the package's launch intent. */
	public static Lister start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Lister.class.getName(), launch.getComponent().getClassName());
		Lister lister = Robolectric.buildActivity(Lister.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return lister;
	}

	@Test
	public void listsPortalsAndSelectsOne() {
		TestPortals.create("MyPortal1", "Beach", 1);
		TestPortals.create("MyPortal2", "Forest", 2);
		Lister lister = start();

		lister.findViewById(R.id.edit_portal_button).performClick();
		assertEquals(lister.getString(R.string.select_portal_text), ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) lister.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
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
}
