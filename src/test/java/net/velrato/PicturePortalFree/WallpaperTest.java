/*
 * Robolectric tests of the wallpaper feature: choosing a portal in Lister as a free user (through
 * the upgrade dialog) or as a premium user, the live wallpaper engine following and then clearing
 * the stored portal, and the settings activity that picks it. All tests check the
 * "wallpaper_portal" key in the shared preferences from prefs(). They also share the purchase set
 * by PremiumTest.givePurchase, which the @After method takes back. idle runs the work the app
 * posts to the main looper, so steps that post are followed by an idle before their results are
 * checked.
 */
package net.velrato.PicturePortalFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import net.velrato.PicturePortalBase.PicturePortalStepper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/**
	 * The tests assert that the app writes its chosen wallpaper portal to this preferences file,
	 * so the name must match the one the app uses.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE);
	}

	/**
	 * idleFor runs the main-looper tasks that fall due within the given time and moves the clock
	 * forward. Duration.ZERO runs only tasks already due, such as callbacks the billing helper has
	 * posted.
	 */
	private static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/**
	 * Each call creates the one-picture portal "wall". The idle after setup lets the billing setup
	 * and inventory answers, which are posted to the main looper, reach Lister before the test
	 * clicks anything.
	 */
	private static Lister lister(String owned_sku) throws Exception {
		PremiumTest.givePurchase(owned_sku);
		TestPortals.create("wall", "Wall", 1);
		Lister lister = Robolectric.buildActivity(Lister.class).setup().get();
		idle(Duration.ZERO);
		return lister;
	}

	@After
	public void takeBackPurchase() throws Exception {
		PremiumTest.givePurchase(null);
	}

	@Test
	public void freeUserSetsWallpaperThroughTheUpgradeDialog() throws Exception {
		Lister lister = lister(null);
		lister.findViewById(R.id.set_wallpaper_button).performClick();
		// With no portal selected, the button only shows the select-portal toast.
		assertEquals(lister.getString(R.string.select_portal_text), ShadowToast.getTextOfLatestToast());

		lister.onListSelect("wall");
		lister.findViewById(R.id.set_wallpaper_button).performClick();
		// The dialog is added by a fragment transaction, which commits on the main looper, so it
		// can only be found by tag after this idle.
		idle(Duration.ZERO);
		DialogFragment dialog = (DialogFragment) lister.getSupportFragmentManager().findFragmentByTag("upgrade_premium_dialog");
		assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.wallpaper_reset).getVisibility());
		dialog.getView().findViewById(R.id.set_wallpaper_button).performClick();

		assertEquals("wall", prefs().getString("wallpaper_portal", null));
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(lister).getNextStartedActivity().getAction());
		// Dismissing the dialog is also posted, so it is gone only after this idle.
		idle(Duration.ZERO);
		assertNull(lister.getSupportFragmentManager().findFragmentByTag("upgrade_premium_dialog"));
	}

	@Test
	public void premiumUserSkipsTheDialogAndIsToldWhenAlreadySet() throws Exception {
		// setWallpaperComponent needs this permission. Making the app's Wallpaper the active
		// component means Lister only toasts that it is already set and starts no chooser.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
			.setWallpaperComponent(new ComponentName(RuntimeEnvironment.getApplication(), Wallpaper.class));
		Lister lister = lister(Lister.SKU_PREMIUM);
		lister.onListSelect("wall");
		lister.findViewById(R.id.set_wallpaper_button).performClick();
		idle(Duration.ZERO);

		assertNull(lister.getSupportFragmentManager().findFragmentByTag("upgrade_premium_dialog"));
		assertEquals("wall", prefs().getString("wallpaper_portal", null));
		assertEquals(lister.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(lister).getNextStartedActivity());
	}

	/**
	 * Reads the engine's private renderer field by reflection and calls getStepper on it.
	 * portal_renderers then holds one entry per picture of the shown portal: 3 for "first" and 2
	 * for "second".
	 */
	private static PicturePortalStepper stepper(WallpaperService.Engine engine) {
		return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(engine, "renderer"), "getStepper");
	}

	@Test
	public void liveWallpaperDrawsTheStoredPortalUntilTheTrialEnds() {
		TestPortals.create("first", "First", 3);
		TestPortals.create("second", "Second", 2);
		// commit() writes synchronously, so the engine created below already starts on "first".
		prefs().edit().putString("wallpaper_portal", "first").commit();
		PicturePortalStatus status = new PicturePortalStatus(RuntimeEnvironment.getApplication());
		status.setWallTimeNow();
		WallpaperService.Engine engine = Robolectric.setupService(Wallpaper.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		assertEquals(3, stepper(engine).portal_renderers.size());

		// The engine follows this change without any idle: 3 renderers become 2.
		prefs().edit().putString("wallpaper_portal", "second").apply();
		assertEquals(2, stepper(engine).portal_renderers.size());

		// With wall_time at 0, an hour of idling keeps the portal while the status is premium.
		// Once the status is free, the next hour empties the preference.
		status.wall_time = 0L;
		status.setStatus(PicturePortalStatus.STATUS_PREMIUM);
		idle(Duration.ofHours(1));
		assertEquals("second", prefs().getString("wallpaper_portal", null));
		status.setStatus(PicturePortalStatus.STATUS_FREE);
		idle(Duration.ofHours(1));
		assertEquals("", prefs().getString("wallpaper_portal", null));

		// After onDestroy, two hours pass and "first" stays stored, and the stepper is the same
		// object. A destroyed engine therefore neither clears the preference nor reloads on a
		// change.
		engine.onDestroy();
		status.setStatus(PicturePortalStatus.STATUS_FREE);
		PicturePortalStepper last = stepper(engine);
		prefs().edit().putString("wallpaper_portal", "first").apply();
		idle(Duration.ofHours(2));
		assertEquals("first", prefs().getString("wallpaper_portal", null));
		assertSame(last, stepper(engine));
	}

	@Test
	public void settingsPickTheWallpaperPortalAndShowTheUpgradeNotice() {
		TestPortals.create("pick", "Pick", 1);
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		// The upgrade notice shows while the status is free. Clicking row 0 stores that portal's
		// id and finishes the activity.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.upgrade_info_layout).getVisibility());
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("pick", prefs().getString("wallpaper_portal", null));
		assertTrue(settings.isFinishing());

		new PicturePortalStatus(RuntimeEnvironment.getApplication()).setStatus(PicturePortalStatus.STATUS_PREMIUM);
		settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		assertEquals(View.GONE, settings.findViewById(R.id.upgrade_info_layout).getVisibility());
	}
}
