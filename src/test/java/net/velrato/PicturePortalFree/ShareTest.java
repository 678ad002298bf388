/*
 * Tests sharing a portal and opening a shared link, against a local HttpServer started by
 * ShareServer. setUp binds the server to a free port and points the app's "upload_server"
 * preference at its upload.php. It also sends AsyncTask work to a paused executor, so uploads and
 * downloads run only when runBackground is called. tearDown stops the server and drops any queued
 * work.
 */
package net.velrato.PicturePortalFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import net.velrato.PicturePortalBase.PicturePortalFile;
import net.velrato.PicturePortalBase.PicturePortalLister;
import net.velrato.PicturePortalBase.PortalListFragment;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import share.ShareServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private HttpServer server;
	private String base;
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from the bound address
		// to build base.
		server = ShareServer.start(new InetSocketAddress("127.0.0.1", 0));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// AsyncTasks queue on background instead of running, which keeps their timing under the
		// test's control.
		ShadowPausedAsyncTask.overrideExecutor(background);
		setUploadServer(base + "/upload.php");
	}

	@After
	public void tearDown() {
		server.stop(0);
		background.shutdownNow();
	}

	private static void setUploadServer(String address) {
		// commit writes the preference at once, so the value is in place before the Lister reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE)
			.edit().putString("upload_server", address).commit();
	}

	private void runBackground() {
		// Runs the queued background work, then idles the main looper so the results posted back
		// to the UI are handled.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Lister share(String id) {
		// Creates a two-picture portal, selects it and presses share; the upload then waits in the
		// paused executor.
		TestPortals.create(id, "Shared", 2);
		Lister lister = Robolectric.buildActivity(Lister.class).setup().get();
		lister.onListSelect(id);
		lister.findViewById(R.id.share_portal_button).performClick();
		return lister;
	}

	private static PortalListFragment list(Lister lister) {
		return (PortalListFragment) lister.getSupportFragmentManager().findFragmentById(R.id.portal_list);
	}

	private static Set<String> portalFiles() {
		return new HashSet<String>(Arrays.asList(TestPortals.dir().list()));
	}

	@Test
	public void shareUploadsTheSelectedPortalAndOffersItsKey() throws Exception {
		Lister lister = share("up");
		runBackground();

		Intent chooser = shadowOf(lister).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The key is everything after the last "/Portals/", which is 9 characters long. The
		// server's copy at /Portals/key.pp must match the local file byte for byte.
		String key = text.substring(text.lastIndexOf("/Portals/") + 9);
		try (InputStream in = new URL(base + "/Portals/" + key + ".pp").openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(TestPortals.dir(), "up.pp").toPath()), in.readAllBytes());
		}
	}

	@Test
	public void shareWithNoServerShowsTheFailAlert() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once gives a port with no listener, so the
		// upload fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		setUploadServer("http://127.0.0.1:" + port + "/upload.php");
		Lister lister = share("up");
		runBackground();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(lister.getString(R.string.upload_portal_fail), shadowOf(alert).getMessage().toString());
	}

	@Test
	public void openingALinkSavesListsAndSelectsThePortal() throws Exception {
		File source = TestPortals.create("source", "Linked", 3);
		// Uploads straight through postHttp with a progress callback that does nothing; the
		// response body is the key.
		String key = EntityUtils.toString(PicturePortalFile.postHttp(base + "/upload.php", "source", p -> {}).getEntity());
		Set<String> before = portalFiles();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/Portals/" + key));
		Lister lister = Robolectric.buildActivity(Lister.class, intent).setup().get();
		runBackground();
		shadowOf(Looper.getMainLooper()).idle();

		// The set difference holds the single file the link download saved.
		Set<String> added = portalFiles();
		added.removeAll(before);
		assertEquals(1, added.size());
		String file_name = added.iterator().next();
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(TestPortals.dir(), file_name).toPath()));
		ListAdapter adapter = list(lister).getListAdapter();
		boolean listed = false;
		for (int i = 0; i < adapter.getCount(); i++) {
			listed |= ((PicturePortalFile.PortalFileID) adapter.getItem(i)).file_name.equals(file_name);
		}
		assertTrue(listed);
		Field selected = PicturePortalLister.class.getDeclaredField("selected_portal_id");
		selected.setAccessible(true);
		// selected_portal_id is stored without ".pp", so the extension is added before comparing.
		assertEquals(file_name, selected.get(lister) + ".pp");
	}

	@Test
	public void openingAnUnknownLinkSavesNothingAndReloadsTheList() throws Exception {
		TestPortals.create("old", "Old", 1);
		Set<String> before = portalFiles();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/Portals/unknown"));
		Lister lister = Robolectric.buildActivity(Lister.class, intent).setup().get();
		// The adapter is captured before the background work runs; a different adapter afterwards
		// shows that the list was reloaded.
		ListAdapter shown = list(lister).getListAdapter();
		runBackground();

		assertEquals(before, portalFiles());
		assertNotSame(shown, list(lister).getListAdapter());
	}
}
