package net.velrato.PicturePortalFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.velrato.PicturePortalBase.EditColorFragment;
import net.velrato.PicturePortalBase.EditFrameFragment;
import net.velrato.PicturePortalBase.PicturePortalPreview;
import net.velrato.PicturePortalBase.PicturePortalShareDialog;
import net.velrato.PicturePortalBase.PreviewSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;

/** Every screen, dialog and menu inflates with the app's theme, with the view types the code casts to. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View dialogView(FragmentActivity activity, String tag) {
		idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue(dialog.getDialog().isShowing());
		return dialog.getView();
	}

	/** Saves the activity's screen as target/name.png for a look, and checks its buttons fit the screen. */
	private static void screen(Activity activity, String name, int... buttons) throws Exception {
		View decor = activity.getWindow().getDecorView();
		for (int id : buttons) {
			View button = activity.findViewById(id);
			int[] xy = new int[2];
			button.getLocationOnScreen(xy);
			assertTrue(name + " button " + id, button.getWidth() > 0 && xy[0] + button.getWidth() <= decor.getWidth());
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	@Test
	public void listerScreenMenuAndDialogs() throws Exception {
		TestPortals.create("MyPortal1", "Beach", 1);
		Lister lister = Robolectric.buildActivity(Lister.class).setup().get();
		idle();
		assertEquals(1, ((android.widget.ListView) lister.findViewById(android.R.id.list)).getChildCount());
		screen(lister, "lister_screen", R.id.edit_portal_button, R.id.share_portal_button, R.id.set_wallpaper_button);

		Menu menu = new RoboMenu(lister);
		lister.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.premium_upgrade).isVisible());
		lister.onOptionsItemSelected(menu.findItem(R.id.premium_upgrade));
		View upgrade = dialogView(lister, "upgrade_premium_dialog");
		assertEquals(View.GONE, upgrade.findViewById(R.id.set_wallpaper_button).getVisibility());
		assertEquals(View.VISIBLE, upgrade.findViewById(R.id.upgrade_button).getVisibility());
		upgrade.findViewById(R.id.cancel_upgrade_button).performClick();

		PicturePortalShareDialog share = new PicturePortalShareDialog();
		Bundle args = new Bundle();
		args.putInt("type", 0);
		share.setArguments(args);
		share.show(lister.getSupportFragmentManager(), "share_portal_dialog");
		View share_view = dialogView(lister, "share_portal_dialog");
		assertEquals(100, ((ProgressBar) share_view.findViewById(R.id.share_dialoag_progress)).getMax());
		share_view.findViewById(R.id.share_cancel_button).performClick();

		// Layouts of adapters that no screen shows yet
		LayoutInflater inflater = LayoutInflater.from(lister);
		ViewGroup parent = (ViewGroup) lister.findViewById(android.R.id.content);
		assertNotNull((TextView) inflater.inflate(R.layout.edit_frame_item_layout, parent, false).findViewById(R.id.label));
		assertNotNull((ImageView) inflater.inflate(R.layout.picture_list_layout, null).findViewById(R.id.picture_list_image));
	}

	@Test
	public void editorScreenFragmentsMenuAndDialogs() throws Exception {
		TestPortals.create("MyPortal1", "Beach", 2);
		Intent intent = new Intent().putExtra("portal_id", "MyPortal1");
		LiveEditor editor = Robolectric.buildActivity(LiveEditor.class, intent).setup().get();
		idle();
		EditFrameFragment frames = (EditFrameFragment) editor.getSupportFragmentManager().findFragmentById(R.id.lower_fragment);
		for (int list : new int[] { R.id.mask_list, R.id.frame_list }) {
			Adapter adapter = ((android.widget.AdapterView<?>) frames.getView().findViewById(list)).getAdapter();
			assertEquals(list == R.id.mask_list ? 4 : 16, adapter.getCount());
			for (int i = 0; i < adapter.getCount(); i++) {
				assertNotNull("thumbnail " + i, adapter.getItem(i));
			}
		}
		screen(editor, "editor_screen", R.id.next_image_button, R.id.add_portal_button, R.id.edit_frame_button, R.id.edit_color_button);

		editor.findViewById(R.id.edit_color_button).performClick();
		idle();
		EditColorFragment colors = (EditColorFragment) editor.getSupportFragmentManager().findFragmentById(R.id.lower_fragment);
		assertEquals(255, ((SeekBar) colors.getView().findViewById(R.id.blue_seek_bar)).getMax());

		Menu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.play));
		editor.onOptionsItemSelected(menu.findItem(R.id.edit_settings));
		View options = dialogView(editor, "edit_options_dialog");
		Spinner mode = (Spinner) options.findViewById(R.id.animation_mode);
		assertEquals(3, mode.getCount());
		assertEquals("Forward and reverse", mode.getItemAtPosition(2));
		assertNotNull((SeekBar) options.findViewById(R.id.speed_seek_bar));

		// Two pictures count past the free limit: the upgrade dialog tells of it
		editor.findViewById(R.id.add_portal_button).performClick();
		View upgrade = dialogView(editor, "upgrade_premium_dialog");
		assertEquals(View.VISIBLE, upgrade.findViewById(R.id.picture_limit).getVisibility());
	}

	@Test
	public void settingsAndPreviewScreens() {
		TestPortals.create("MyPortal1", "Beach", 1);
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.upgrade_info_layout).getVisibility());

		Intent intent = new Intent().putExtra("portal_id", "MyPortal1");
		Preview preview = Robolectric.buildActivity(Preview.class, intent).setup().get();
		assertNotNull(((PreviewSurfaceView) preview.findViewById(R.id.portal_preview)).getStepper());
		Robolectric.buildActivity(PicturePortalPreview.class, intent).setup();
	}
}
