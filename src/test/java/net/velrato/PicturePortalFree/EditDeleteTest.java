/*
 * Robolectric tests drive the portal list and the live editor through clicks, touch gestures and
 * dialogs, then read the saved portal file back through PicturePortalFile to check what was
 * stored. Each test first builds its own portal files with TestPortals. The helpers below run the
 * main looper, build multi-finger touch events, find buttons by their label and press dialog
 * buttons. Call order matters: the editor's changes are read from disk only after
 * controller.pause(), and the delete steps resume the editor first.
 */
package net.velrato.PicturePortalFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.velrato.PicturePortalBase.EditFrameFragment;
import net.velrato.PicturePortalBase.EditStepper;
import net.velrato.PicturePortalBase.HorListView;
import net.velrato.PicturePortalBase.PicturePortalFile;
import net.velrato.PicturePortalBase.PreviewSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class EditDeleteTest {
	/**
	 * Runs every pending main-looper task, so posted UI work such as fragment transactions,
	 * dialogs and list reloads is done before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends one touch event to view; xy holds x, y for each finger (ids 0, 1). */
	private static void touch(View view, int action, float... xy) {
		// Each finger takes two values, so an odd trailing value is dropped; four floats give two
		// pointers with ids 0 and 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the trailing arguments are metaState 0,
		// buttonState 0, x and y precision 1, and zero for device, edge flags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Clicks the button showing the given text, as the user does. */
	private static void clickText(Activity activity, int text) {
		// Only touchable views are searched, and the first TextView whose text equals the resolved
		// string is clicked; idling afterwards lets any dialog the click opens attach before the
		// caller looks for it.
		for (View v : activity.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && activity.getString(text).contentEquals(((TextView) v).getText())) {
				v.performClick();
				idle();
				return;
			}
		}
		// Fails with the missing label here rather than with a null pointer in a later step.
		throw new AssertionError("no button " + activity.getString(text));
	}

	private static void confirm(DialogFragment dialog, int button) {
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Follows the whole editing path: the placement gestures land on the first picture, the mask,
	 * frame and colour on the second, then the options change. The file is checked after pause,
	 * and both pictures are then deleted.
	 */
	@Test
	public void editsAPortalAndSavesItOnLeaving() {
		TestPortals.create("EditMe", "Beach", 2);
		Lister lister = ListerTest.start();
		ListView list = (ListView) lister.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		lister.findViewById(R.id.edit_portal_button).performClick();
		// Under Robolectric the editor is not launched by the click; the intent the lister started
		// is captured and replayed to build the LiveEditor.
		Intent intent = shadowOf(lister).getNextStartedActivity();
		ActivityController<LiveEditor> controller = Robolectric.buildActivity(LiveEditor.class, intent).setup();
		LiveEditor editor = controller.get();
		idle();
		EditStepper stepper = (EditStepper) ((PreviewSurfaceView) editor.findViewById(R.id.portal_preview)).getStepper();
		// getNext(0) is the index of the picture shown now; it is compared with its value after
		// the transition to tell which portal each edit reached.
		int first = stepper.portal_tracker.getNext(0);

		// Drag by 0.1 right and 0.2 up in renderer units (the shorter side is one unit).
		View view = editor.findViewById(R.id.live_edit_view);
		// One renderer unit is the shorter side, so 0.1f * unit pixels is 0.1 units on any screen
		// size; the assertion makes sure layout has run, since a zero size would make every move
		// zero.
		float unit = Math.min(view.getWidth(), view.getHeight());
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		assertTrue(unit > 0);
		// Two MOVE steps reach the end point, and the UP lands at that same point, so lifting the
		// finger adds no further motion.
		touch(view, MotionEvent.ACTION_DOWN, cx, cy);
		touch(view, MotionEvent.ACTION_MOVE, cx + 0.05f * unit, cy - 0.1f * unit);
		touch(view, MotionEvent.ACTION_MOVE, cx + 0.1f * unit, cy - 0.2f * unit);
		touch(view, MotionEvent.ACTION_UP, cx + 0.1f * unit, cy - 0.2f * unit);
		// Pinch from 200 to 480 px apart (240 starts the scale), so the scale doubles.
		int down2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int up2 = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch(view, MotionEvent.ACTION_DOWN, cx - 100, cy);
		touch(view, down2, cx - 100, cy, cx + 100, cy);
		// Per the note above, the 240 px gap after this first move is where scaling starts;
		// widening it to 480 doubles the scale, and the stored scale is later expected as 0.5.
		touch(view, MotionEvent.ACTION_MOVE, cx - 120, cy, cx + 120, cy);
		touch(view, MotionEvent.ACTION_MOVE, cx - 240, cy, cx + 240, cy);
		touch(view, up2, cx - 240, cy, cx + 240, cy);
		touch(view, MotionEvent.ACTION_UP, cx - 240, cy);
		// Twist the fingers 30 degrees clockwise on screen.
		float dx = 200 * (float) Math.cos(Math.toRadians(30)), dy = 200 * (float) Math.sin(Math.toRadians(30));
		touch(view, MotionEvent.ACTION_DOWN, cx - 200, cy);
		touch(view, down2, cx - 200, cy, cx + 200, cy);
		// A single MOVE jumps straight to the rotated position; the stored rotation is later
		// expected as 30.
		touch(view, MotionEvent.ACTION_MOVE, cx - dx, cy - dy, cx + dx, cy + dy);
		touch(view, up2, cx - dx, cy - dy, cx + dx, cy + dy);
		touch(view, MotionEvent.ACTION_UP, cx - dx, cy - dy);

		// Next, then let the transition run its frames on a GL that records nothing.
		editor.findViewById(R.id.next_image_button).performClick();
		// The proxy returns 0 for int methods, false for boolean ones and null for the rest,
		// including void, so drawFrame can run with no real GL context.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class},
				(proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
		// Frames are drawn with 600 as the second argument until the shown picture changes; the
		// 1000-frame cap ends a transition that never finishes, and the assertion below then
		// fails.
		for (int i = 0; i < 1000 && stepper.portal_tracker.getNext(0) == first; i++) {
			stepper.drawFrame(gl, 600);
		}
		int second = stepper.portal_tracker.getNext(0);
		assertTrue(first != second);

		// Mask 2 and frame 3 from the lower lists, then the colour bars.
		for (int list_id : new int[] {R.id.mask_list, R.id.frame_list}) {
			AdapterView<?> strip = (AdapterView<?>) editor.findViewById(list_id);
			int pos = list_id == R.id.mask_list ? 2 : 3;
			// The adapter's item id is passed with the position, so listeners keyed on either one
			// see the same item.
			strip.performItemClick(strip.getChildAt(pos), pos, strip.getAdapter().getItemId(pos));
		}
		// The red, green and blue bars are set to 0x10, 0x20 and 0x30; the stored frame colour is
		// later expected as 0xFF102030.
		editor.findViewById(R.id.edit_color_button).performClick();
		idle();
		((SeekBar) editor.findViewById(R.id.red_seek_bar)).setProgress(0x10);
		((SeekBar) editor.findViewById(R.id.green_seek_bar)).setProgress(0x20);
		((SeekBar) editor.findViewById(R.id.blue_seek_bar)).setProgress(0x30);
		// Back to the frame strip: it marks the portal's frame.
		editor.findViewById(R.id.edit_frame_button).performClick();
		idle();
		AdapterView<?> frames = (AdapterView<?>) editor.findViewById(R.id.frame_list);
		// Index 3 is the frame clicked earlier, so the strip shown again marks the frame stored on
		// the portal.
		assertEquals(3, ((EditFrameFragment.BitmapAdapter) frames.getAdapter()).getSelectedIndex());

		// Options: name, mode and speed, then OK.
		shadowOf(editor).clickMenuItem(R.id.edit_settings);
		idle();
		DialogFragment options = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("edit_options_dialog");
		View options_view = options.getView();
		((EditText) ((android.view.ViewGroup) options_view).getChildAt(0)).setText("Sea");
		((Spinner) options_view.findViewById(R.id.animation_mode)).setSelection(2);
		((SeekBar) options_view.findViewById(R.id.speed_seek_bar)).setProgress(40);
		// android.R.id.button1 is the positive button as found inside the dialog's view.
		options_view.findViewById(android.R.id.button1).performClick();
		idle();
		assertEquals("Sea", editor.getSupportActionBar().getTitle());

		// The stored values are read only after pause, where the test expects the editor to save.
		controller.pause();
		ArrayList<PicturePortalFile.Portal> portals = PicturePortalFile.loadPortals("EditMe.pp");
		// Indexes into the loaded list are portal positions, so first holds the gesture edits and
		// second holds the mask, frame and colour.
		PicturePortalFile.Portal p = portals.get(first);
		assertEquals(0.6f, p.offset_x, 0.001f);
		assertEquals(0.3f, p.offset_y, 0.001f);
		assertEquals(0.5f, p.scale, 0.001f);
		assertEquals(30f, p.rotation, 0.01f);
		p = portals.get(second);
		assertEquals(2, p.mask);
		assertEquals(3, p.getFrameID());
		assertEquals(0xFF102030, p.getFrameColor());
		assertEquals("Sea", PicturePortalFile.loadName("EditMe.pp"));
		assertEquals(2, PicturePortalFile.loadOptions("EditMe.pp").mode);
		assertEquals(40, PicturePortalFile.loadOptions("EditMe.pp").speed);

		// Delete picture twice: one is left, then the file goes and the screen closes.
		controller.resume();
		File file = new File(TestPortals.dir(), "EditMe.pp");
		// left is the number of pictures expected after each deletion: 1 after the first pass,
		// then none, at which point the file is gone and the editor is finishing.
		for (int left = 1; left >= 0; left--) {
			clickText(editor, R.string.delete_picture);
			confirm((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("delete_portal_dialog"), DialogInterface.BUTTON_POSITIVE);
			if (left == 1) assertEquals(1, PicturePortalFile.loadPortals("EditMe.pp").size());
		}
		assertFalse(file.exists());
		assertTrue(editor.isFinishing());
	}

	/**
	 * Sets mask 2 on the shown picture, then deletes one picture and checks that the mask survives
	 * the rewrite of the file.
	 */
	@Test
	public void deletingAPictureKeepsTheEditsMadeBefore() {
		TestPortals.create("Three", "Three", 3);
		LiveEditor editor = Robolectric.buildActivity(LiveEditor.class, new Intent().putExtra("portal_id", "Three")).setup().get();
		idle();
		EditStepper stepper = (EditStepper) ((PreviewSurfaceView) editor.findViewById(R.id.portal_preview)).getStepper();
		// The test treats getNext(1) as the picture the delete removes.
		int edited = stepper.portal_tracker.getNext(0), deleted = stepper.portal_tracker.getNext(1);
		AdapterView<?> masks = (AdapterView<?>) editor.findViewById(R.id.mask_list);
		masks.performItemClick(masks.getChildAt(2), 2, masks.getAdapter().getItemId(2));

		clickText(editor, R.string.delete_picture);
		confirm((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("delete_portal_dialog"), DialogInterface.BUTTON_POSITIVE);
		ArrayList<PicturePortalFile.Portal> portals = PicturePortalFile.loadPortals("Three.pp");
		assertEquals(2, portals.size());
		// Deleting shifts every later portal down by one. With edited 2 and deleted 1, the edited
		// portal is at index 1; with edited 0 and deleted 1, it stays at 0.
		assertEquals(2, portals.get(edited > deleted ? edited - 1 : edited).mask);
	}

	/**
	 * Checks that a quick swipe keeps the frame strip moving past the swipe itself, and that
	 * snapTo brings it back to the start.
	 */
	@Test
	public void frameStripFlingsAlongItsLengthAndSnapsBack() {
		TestPortals.create("Strip", "Strip", 1);
		LiveEditor editor = Robolectric.buildActivity(LiveEditor.class, new Intent().putExtra("portal_id", "Strip")).setup().get();
		idle();
		HorListView strip = (HorListView) editor.findViewById(R.id.frame_list);
		int item = strip.getChildAt(0).getWidth();
		// A quick 150 px swipe to the left, with a frame drawn after each move and before the fling's first step.
		long t0 = SystemClock.uptimeMillis();
		float y = strip.getHeight() / 2f;
		for (int i = 0; i <= 4; i++) {
			strip.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 300 - 37.5f * i, y, 0));
			idle();
		}
		strip.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, 150, y, 0));
		// Advancing the clock by one 16 ms frame before idling gives the fling's first step
		// elapsed time; the 3 s idle then lets it run out.
		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// A first-child left edge below -150 - item means the strip travelled more than the 150 px
		// swipe plus one item width.
		assertTrue(strip.getChildAt(0).getLeft() < -150 - item);

		// Snapping back to the first frame moves the strip to the right until it stands at the start.
		strip.snapTo(0);
		// Three seconds of looper time let the snap animation finish before the first item is
		// checked at left edge 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, strip.getChildAt(0).getLeft());
	}

	/** Loading, saving and deleting pictures leave no file open. */
	@Test
	public void portalFileOperationsLeaveNoFileOpen() {
		TestPortals.create("Open", "Open", 3);
		// One load runs before the baseline is taken, so only descriptors added by the later calls
		// are counted.
		PicturePortalFile.loadImages("Open.pp", 16);
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 3; i++) {
			ArrayList<PicturePortalFile.Portal> portals = PicturePortalFile.loadPortals("Open.pp");
			PicturePortalFile.loadImages("Open.pp", 16);
			// Each pass reloads the portals and images and writes them all back under the same
			// name, three times in all.
			PicturePortalFile.updateAllPortals("Open.pp", portals, "Open", null);
		}
		// Removes the picture at index 1 of the three, and the call must report FILE_SUCCESS
		// before the count is taken again.
		assertEquals(PicturePortalFile.FILE_SUCCESS, PicturePortalFile.deleteImage("Open.pp", 1));
		assertEquals(before, new File("/proc/self/fd").list().length);
	}

	/**
	 * Renames a portal through the options dialog to a name with non-ASCII letters, then checks
	 * the name, speed, portals and images read back unchanged apart from the name.
	 */
	@Test
	public void renamingWithLettersOutsideAsciiKeepsThePortal() {
		TestPortals.create("Daisy", "Daisy", 2);
		Lister lister = ListerTest.start();
		lister.onListSelect("Daisy");
		lister.findViewById(R.id.edit_portal_button).performClick();
		ActivityController<LiveEditor> controller = Robolectric.buildActivity(LiveEditor.class, shadowOf(lister).getNextStartedActivity()).setup();
		LiveEditor editor = controller.get();
		idle();
		shadowOf(editor).clickMenuItem(R.id.edit_settings);
		idle();
		View options_view = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("edit_options_dialog")).getView();
		((EditText) ((android.view.ViewGroup) options_view).getChildAt(0)).setText("Gänseblümchen");
		options_view.findViewById(android.R.id.button1).performClick();
		idle();
		controller.pause();

		assertEquals("Gänseblümchen", PicturePortalFile.loadName("Daisy.pp"));
		// The speed still equals DEFAULT_SPEED, so the rename left the stored options as they
		// were.
		assertEquals(PicturePortalFile.DEFAULT_SPEED, PicturePortalFile.loadOptions("Daisy.pp").speed);
		assertEquals(2, PicturePortalFile.loadPortals("Daisy.pp").size());
		assertEquals(2, PicturePortalFile.loadImages("Daisy.pp", 0).size());
	}

	/** A name whose bytes don't fit the name section is cut to the whole letters that do. */
	@Test
	public void tooLongNamesAreCutToFitTheirBytes() {
		// new char[40] is forty NUL chars, each replaced by 'ü'. Loading returns only the first 31
		// letters, and the single image after the name still loads.
		String name = new String(new char[40]).replace('\0', 'ü');
		TestPortals.create("Long", name, 1);
		assertEquals(name.substring(0, 31), PicturePortalFile.loadName("Long.pp"));
		assertEquals(1, PicturePortalFile.loadImages("Long.pp", 0).size());
	}

	/**
	 * Deletes a portal from the list only after the dialog is confirmed, checking that cancelling
	 * changes nothing and that the other portal remains.
	 */
	@Test
	public void deletesTheSelectedPortalOnlyWhenConfirmed() {
		TestPortals.create("Gone", "Beach", 1);
		TestPortals.create("Kept", "Forest", 1);
		Lister lister = ListerTest.start();
		ListView list = (ListView) lister.findViewById(android.R.id.list);
		// The test does not fix the row order, so the row showing "Beach" is located first.
		int beach = "Beach".contentEquals(((TextView) list.getChildAt(0)).getText()) ? 0 : 1;
		list.performItemClick(list.getChildAt(beach), beach, beach);

		// The negative button comes first: the file must still exist and the list keep 2 rows; the
		// positive button then removes it, leaving 1 row.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			assertTrue(new File(TestPortals.dir(), "Gone.pp").exists());
			clickText(lister, R.string.delete_portal);
			confirm((DialogFragment) lister.getSupportFragmentManager().findFragmentByTag("delete_portal_dialog"), button);
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? 2 : 1, list.getCount());
		}
		assertFalse(new File(TestPortals.dir(), "Gone.pp").exists());
		assertTrue(new File(TestPortals.dir(), "Kept.pp").exists());
		// Only the Forest portal's row is left, at position 0.
		assertEquals("Forest", ((TextView) list.getChildAt(0)).getText().toString());
	}
}
