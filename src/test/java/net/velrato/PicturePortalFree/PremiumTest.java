/*
 * Tests for the free and premium status that PicturePortalStatus keeps in shared preferences, and
 * for how the list and the editor react to it. A static field on IabHelper, set by reflection
 * through givePurchase, decides which purchase the billing code reports. The @After method clears
 * that field so a purchase made for one test does not carry into the next.
 */
package net.velrato.PicturePortalFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import net.velrato.PicturePortalFree.IAB.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new PicturePortalStatus is built on each call, so every check reads the stored value
	 * again.
	 */
	private static int status() {
		return new PicturePortalStatus(context()).getStatus();
	}

	/** Makes the billing stand-in's inventory hold a purchase of sku (null: none). */
	static void givePurchase(String sku) throws Exception {
		// The field is static, which is why it is set with a null target.
		Field owned = IabHelper.class.getDeclaredField("test_owned_sku");
		owned.setAccessible(true);
		owned.set(null, sku);
	}

	private static View upgradeDialogView(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("upgrade_premium_dialog")).getView();
	}

	@After
	public void takeBackPurchase() throws Exception {
		givePurchase(null);
	}

	@Test
	public void statusIsStoredEncryptedAndReadBack() {
		SharedPreferences prefs = context().getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE);
		// A stored value written in plain text is not accepted and reads back as STATUS_UNKNOWN.
		prefs.edit().putString("picture_portal_stats", "status:premium;wall_time:0;").apply();
		assertEquals(PicturePortalStatus.STATUS_UNKNOWN, status());

		new PicturePortalStatus(context()).setStatus(PicturePortalStatus.STATUS_PREMIUM);
		// After setStatus, the stored string no longer contains "premium" as plain text, yet it
		// still reads back as STATUS_PREMIUM.
		assertFalse(prefs.getString("picture_portal_stats", "").contains("premium"));
		assertEquals(PicturePortalStatus.STATUS_PREMIUM, status());
	}

	@Test
	public void firstStartIsFreeWithAdAndUpgrade() {
		Lister lister = ListerTest.start();
		assertEquals(PicturePortalStatus.STATUS_FREE, status());
		assertEquals(View.VISIBLE, lister.findViewById(R.id.ad_view).getVisibility());
		assertTrue(lister.upgrade_menu_item.isVisible());

		shadowOf(lister).clickMenuItem(R.id.premium_upgrade);
		upgradeDialogView(lister).findViewById(R.id.upgrade_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(PicturePortalStatus.STATUS_FREE, status());
		assertEquals(View.VISIBLE, lister.findViewById(R.id.ad_view).getVisibility());
		assertTrue(lister.upgrade_menu_item.isVisible());
	}

	@Test
	public void purchaseHidesAdAndUpgrade() throws Exception {
		// The purchase is set before the lister starts, so it is already in place at launch.
		givePurchase(Lister.SKU_PREMIUM);
		Lister lister = ListerTest.start();
		assertEquals(PicturePortalStatus.STATUS_PREMIUM, status());
		assertEquals(View.GONE, lister.findViewById(R.id.ad_view).getVisibility());
		assertFalse(lister.upgrade_menu_item.isVisible());
	}

	@Test
	public void freeUserIsLimitedToTwoPictures() {
		TestPortals.create("TwoPictures", "Beach", 2);
		Intent intent = new Intent(context(), LiveEditor.class).putExtra("portal_id", "TwoPictures");
		new PicturePortalStatus(context()).setStatus(PicturePortalStatus.STATUS_FREE);
		LiveEditor editor = Robolectric.buildActivity(LiveEditor.class, intent).setup().get();
		editor.findViewById(R.id.add_portal_button).performClick();
		assertEquals(View.VISIBLE, upgradeDialogView(editor).findViewById(R.id.picture_limit).getVisibility());
		assertNull(shadowOf(editor).getNextStartedActivity());

		new PicturePortalStatus(context()).setStatus(PicturePortalStatus.STATUS_PREMIUM);
		editor = Robolectric.buildActivity(LiveEditor.class, intent).setup().get();
		editor.findViewById(R.id.add_portal_button).performClick();
		assertEquals(AddImage.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}
}
