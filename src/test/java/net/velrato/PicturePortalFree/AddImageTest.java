package net.velrato.PicturePortalFree;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.velrato.PicturePortalBase.PicturePortalFile;
import net.velrato.PicturePortalBase.PicturePortalForwardReverseStepper;
import net.velrato.PicturePortalBase.PicturePortalForwardStepper;
import net.velrato.PicturePortalBase.PicturePortalReverseStepper;
import net.velrato.PicturePortalBase.PortalListFragment;
import net.velrato.PicturePortalBase.PreviewSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests that drive the add-picture flow end to end. The flow starts from the lister's
 * new-portal button or the editor's add button and passes through AddImage's picker request,
 * answered with a generated JPEG or a text file, to OK and the caller's handling of the result.
 * Helpers pass intents and results between the activities by hand through shadows and then idle
 * the main looper. Further tests check that the play circle opens Preview with the stepper for
 * each mode, and that loading from a content provider closes its cursor.
 */
@RunWith(RobolectricTestRunner.class)
public class AddImageTest {
	/**
	 * Every call overwrites the same cache file, so only the latest picture is on disk.
	 */
	private static Uri jpeg(int width, int height) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
		try (FileOutputStream os = new FileOutputStream(file)) {
			TestPortals.picture(width, height, Color.YELLOW).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return Uri.fromFile(file);
	}

	/** Starts the add screen as caller asked for it and answers its picture request with uri. */
	private static AddImage answer(Activity caller, int request_code, Uri uri) {
		// The lister asks with request code 3 and the editor with 1, as the tests pass them in.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(AddImage.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(request_code, started.requestCode);
		// setup() runs onCreate, which issues the picker request checked next.
		AddImage add = Robolectric.buildActivity(AddImage.class, started.intent).setup().get();
		Intent get = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		// This calls AddImage's onActivityResult; idling then runs any work posted to the main
		// looper.
		shadowOf(add).receiveResult(get, Activity.RESULT_OK, new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idle();
		return add;
	}

	/** Presses OK on the add screen and hands its answer back to caller. */
	private static void ok(AddImage add, Activity caller) {
		// Runs the OK handler. isFinishing shows that a bitmap had loaded, since without one OK
		// does nothing.
		assertTrue(shadowOf(add).getOptionsMenu().performIdentifierAction(android.R.id.button1, 0));
		assertTrue(add.isFinishing());
		// Gives the caller the same result code and data that AddImage set, as the system would on
		// return.
		shadowOf(caller).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickNew(Lister lister) {
		ArrayList<View> found = new ArrayList<>();
		// Finds the new-portal control by its label text and clicks the first match.
		lister.getWindow().getDecorView().findViewsWithText(found, lister.getString(R.string.new_portal), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A single-pointer event with equal down and event times and meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void newPortalIsCroppedSavedListedAndSelected() throws IOException {
		// An existing portal with id MyPortal2 means the new id must avoid it; the before set
		// excludes its file from the later difference.
		TestPortals.create("MyPortal2", "Old", 1);
		Set<String> before = new HashSet<>(Arrays.asList(TestPortals.dir().list()));
		Lister lister = Robolectric.buildActivity(Lister.class).setup().get();
		clickNew(lister);
		AddImage add = answer(lister, 3, jpeg(1000, 600));

		View panel = ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
		float w = panel.getWidth(), h = panel.getHeight(), margin = Math.min(w, h) * 0.1f;
		float scale = Math.min((w - margin) / 1000, (h - margin) / 600);
		// The expected picture place: a margin of a tenth of the shorter side, with the 1000x600
		// picture fitted and centred in what is left. For an 800x480 panel the margin is 48 and
		// the scale is min(752/1000, 432/600) = 0.72. That gives x = 24 + (752 − 720)/2 = 40, and
		// y is the vertical middle, 240.
		float x = margin / 2 + (w - margin - 1000 * scale) / 2, y = margin / 2 + (h - margin) / 2;
		// Robolectric draws no window; a screen is drawn before the user can touch it
		panel.draw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)));
		// The drag starts at the picture's left edge at mid height.
		touch(panel, MotionEvent.ACTION_DOWN, x, y);
		// Four steps of 10 pixels move the edge 40 screen pixels to the right.
		for (int i = 1; i <= 4; i++) touch(panel, MotionEvent.ACTION_MOVE, x + 10 * i, y);
		touch(panel, MotionEvent.ACTION_UP, x + 40, y);
		ok(add, lister);

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		String id = shadowOf(add).getResultIntent().getStringExtra("portal_filename");
		Set<String> after = new HashSet<>(Arrays.asList(TestPortals.dir().list()));
		after.removeAll(before);
		// Exactly one file is new, named after the returned id with ".pp".
		assertEquals(Collections.singleton(id + ".pp"), after);
		assertTrue(id.matches("MyPortal\\d+"));
		// A new portal stores its id as its name.
		assertEquals(id, PicturePortalFile.loadName(id + ".pp"));
		PicturePortalFile.Image image = PicturePortalFile.loadImages(id + ".pp", 0).get(0);
		// 40 screen pixels are 40/scale picture pixels. With scale 0.72 the width becomes about
		// 1000 − 56 = 944, within 2; the height is untouched.
		assertEquals(1000 - 40 / scale, image.width, 2);
		assertEquals(600, image.height);

		ListView list = ((PortalListFragment) lister.getSupportFragmentManager().findFragmentById(R.id.portal_list)).getListView();
		// The list holds the old portal and the new one.
		assertEquals(2, list.getCount());
		lister.findViewById(R.id.play_circle_layout).performClick();
		// The play circle starts with the newly added portal, which shows it was selected.
		assertEquals(id, shadowOf(lister).getNextStartedActivity().getStringExtra("portal_id"));
	}

	@Test
	public void editorAddAppendsSecondPicture() throws IOException {
		// The editor opens portal Edit1, which has one picture.
		TestPortals.create("Edit1", "Edit", 1);
		LiveEditor editor = Robolectric.buildActivity(LiveEditor.class, new Intent().putExtra("portal_id", "Edit1")).setup().get();
		editor.findViewById(R.id.add_portal_button).performClick();
		ok(answer(editor, 1, jpeg(600, 400)), editor);

		// The picture is appended to the existing file rather than written to a new portal.
		assertEquals(2, PicturePortalFile.loadImages("Edit1.pp", 0).size());
		// The running preview's stepper has one renderer for each of the two pictures.
		assertEquals(2, ((PreviewSurfaceView) editor.findViewById(R.id.portal_preview)).getStepper().portal_renderers.size());
	}

	@Test
	public void fileThatIsNoPictureGivesAddImageError() throws IOException {
		// The portal directory is set up first; the last check expects it to stay empty.
		TestPortals.dir();
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		try (FileOutputStream os = new FileOutputStream(text)) {
			os.write("no picture here".getBytes());
		}
		Lister lister = Robolectric.buildActivity(Lister.class).setup().get();
		clickNew(lister);
		AddImage add = answer(lister, 3, Uri.fromFile(text));

		assertTrue(add.isFinishing());
		// Code 2 is the add error for an unreadable picture.
		assertEquals(2, shadowOf(add).getResultCode());
		shadowOf(lister).receiveResult(add.getIntent(), 2, null);
		// The lister answers the error code with the add-image-error toast.
		assertEquals(lister.getString(R.string.add_image_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestPortals.dir().list().length);
	}

	@Test
	public void playCircleOpensPreviewWithTheModesStepper() {
		// Expected stepper classes, indexed by animation mode 0, 1 and 2.
		Class<?>[] steppers = {PicturePortalForwardStepper.class, PicturePortalReverseStepper.class, PicturePortalForwardReverseStepper.class};
		for (int mode = 0; mode < 3; mode++) {
			TestPortals.create("Play" + mode, "Play portal " + mode, 2);
			// Each portal stores its own mode with speed 15.
			PicturePortalFile.updateOptions("Play" + mode + ".pp", new PicturePortalFile.PortalOptions(mode, 15));
		}
		Lister lister = Robolectric.buildActivity(Lister.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((PortalListFragment) lister.getSupportFragmentManager().findFragmentById(R.id.portal_list)).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			String file_name = ((PicturePortalFile.PortalFileID) list.getItemAtPosition(i)).file_name;
			// The mode is read from the file name: "Play1.pp".charAt(4) is '1', which gives 1.
			int mode = file_name.charAt(4) - '0';
			// The row must be selected before the play circle acts on it.
			list.performItemClick(list.getChildAt(i), i, i);
			lister.findViewById(R.id.play_circle_layout).performClick();
			Intent intent = shadowOf(lister).getNextStartedActivity();
			assertEquals(Preview.class.getName(), intent.getComponent().getClassName());
			Preview preview = Robolectric.buildActivity(Preview.class, intent).setup().get();
			// The preview's title is the portal's name, not its id.
			assertEquals("Play portal " + mode, preview.getSupportActionBar().getTitle());
			assertEquals(steppers[mode], ((PreviewSurfaceView) preview.findViewById(R.id.portal_preview)).getStepper().getClass());
		}
	}

	/** A gallery: its orientation query for a picture answers one row. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can inspect the last cursor after the activity has queried it.
		 */
		static MatrixCursor cursor;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			cursor = new MatrixCursor(projection);
			// One row holding the single value 0, which fits a one-column projection.
			cursor.addRow(new Object[] {0});
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void galleryPictureClosesItsOrientationQuery() throws IOException {
		TestPortals.dir();
		File picture = new File(jpeg(600, 400).getPath());
		Uri uri = Uri.parse("content://net.velrato.PicturePortalFree.gallery/picture.jpg");
		Robolectric.setupContentProvider(Gallery.class, uri.getAuthority());
		// Reads of the content URI are served from the JPEG file written above.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(picture);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		Lister lister = Robolectric.buildActivity(Lister.class).setup().get();
		clickNew(lister);
		answer(lister, 3, uri);

		// Loading the picture must close the cursor it queried.
		assertTrue(Gallery.cursor.isClosed());
	}
}
