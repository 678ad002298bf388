/*
 * Drives the free edition's portal list screen and its in-app billing. On create it reads the
 * stored status, shows or hides ads and the upgrade menu item through setPremiumVisibility, and
 * starts the billing helper; a successful setup queries the store, whose answer overwrites the
 * stored status. An upgrade starts at the UpgradePremiumDialog, goes through
 * upgrade_premium_listener to launchPurchaseFlow with a fresh random payload, returns through
 * onActivityResult to the helper, and ends in mPurchaseFinishedListener, which checks the payload
 * and stores premium. Portal actions also advance the "lister_help_id" preference, which tracks
 * which help stage is showing.
 */
package net.velrato.PicturePortalFree;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import net.velrato.PicturePortalBase.PicturePortalFile;
import net.velrato.PicturePortalBase.PicturePortalImage;
import net.velrato.PicturePortalBase.PicturePortalLister;
import net.velrato.PicturePortalFree.IAB.IabHelper;
import net.velrato.PicturePortalFree.IAB.IabResult;
import net.velrato.PicturePortalFree.IAB.Inventory;
import net.velrato.PicturePortalFree.IAB.Purchase;

public class Lister extends PicturePortalLister {
	public static String TAG = "ListerIAB";

	/**
	 * Stays null until onCreateOptionsMenu runs; setPremiumVisibility can run earlier (from
	 * onCreate), so every use checks for null.
	 */
	protected MenuItem upgrade_menu_item = null;
	protected IabHelper helper;
	/**
	 * Set only after billing setup succeeds; upgrade_premium_listener refuses to launch a purchase
	 * while it is false.
	 */
	protected boolean is_iab_ready = false;
	
	static final String SKU_PREMIUM = "premium_upgrade";
	/**
	 * Request code for the purchase flow; the helper uses it to recognise its own result in
	 * onActivityResult. LiveEditor uses the same constant.
	 */
	static final int RC_REQUEST = 10001;	// For in-app requests
	static final int MAX_RANDOM_LENGTH = 128;
	/**
	 * Replaced before each purchase launch and compared with the payload the finished purchase
	 * carries, so only the most recent launch can verify.
	 */
	protected String random_payload;
	
	public static final boolean	ALLOW_INTERSTITIAL_ADS = false;

	/**
	 * Null whenever the user is premium; setPremiumVisibility looks the view up again when ads
	 * must be shown.
	 */
	protected AdView ad_view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setPremiumVisibility below, which may already load an ad.
		MobileAds.initialize(this, getString(R.string.admod_app_id));

		PicturePortalStatus status = new PicturePortalStatus(this);

		// The key comes from StrBuilder.get().
		helper = new IabHelper(this, StrBuilder.get());
		
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				} else {
					// onDestroy disposes and nulls the helper, and setup can finish after that; in
					// that case the inventory is not queried.
					if (helper != null) {
						Log.d(TAG, "Setup successful. Querying inventory.");
						is_iab_ready = true;
						helper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			}
		});
		
		// Uses the stored status so the screen is correct at once; the inventory callback may
		// change it moments later.
		setPremiumVisibility(status.getStatus() == PicturePortalStatus.STATUS_PREMIUM);
		
		LinearLayout play_circle_layout = (LinearLayout)findViewById(R.id.play_circle_layout);
		play_circle_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no portal selected the click does nothing.
				if (selected_portal_id != null) {
					Intent intent = new Intent(Lister.this, Preview.class);
					intent.putExtra("portal_id", selected_portal_id);
					intent.putExtra("image_quality", PicturePortalImage.DEFAULT_IMAGE_QUALITY);
					startActivity(intent);
				}
			}
		});
		
		ActionBar action_bar = getSupportActionBar();
		if (action_bar != null) {
			action_bar.setTitle(R.string.portal_lister_title);
			action_bar.setHomeButtonEnabled(true);
			action_bar.setDisplayHomeAsUpEnabled(true);
		}
		
		// The status object is not used again after this point, so its context reference is
		// released.
		status.dispose();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lister_menu, menu);
		// The menu is created after onCreate, so this is the first point where the item exists;
		// for non-premium users it is made visible here, and otherwise it keeps its inflated
		// visibility.
		upgrade_menu_item = menu.findItem(R.id.premium_upgrade);

		PicturePortalStatus status = new PicturePortalStatus(this);		
		if (status.getStatus() != PicturePortalStatus.STATUS_PREMIUM) {
			upgrade_menu_item.setVisible(true);
		}
		status.dispose();

        return super.onCreateOptionsMenu(menu);
    }

    // Handle actionbar item clicks here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // Every item except the upgrade item, the home/up button included, acts as Back.
        int id = item.getItemId();

		if (id == R.id.premium_upgrade) {
			FragmentManager fm = getSupportFragmentManager();
			UpgradePremiumDialog upgrade_dialog = new UpgradePremiumDialog();

			upgrade_dialog.setOnUpgradePremiumListener(upgrade_premium_listener);
			
			upgrade_dialog.show(fm, "upgrade_premium_dialog");
		}
		else {
			onBackPressed();
		}

        return true;
    }


	// IAB helper EVENT Handlers

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (helper == null) return;

				// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// The store's answer always replaces the stored status: with no premium purchase the
			// status is written back as FREE, even if PREMIUM was stored before.
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			PicturePortalStatus status = new PicturePortalStatus(Lister.this);
			if (premiumPurchase == null) {
				status.setStatus(PicturePortalStatus.STATUS_FREE);
				Log.d(TAG, "User is NOT PREMIUM");
				setPremiumVisibility(false);
			}
			else {
				status.setStatus(PicturePortalStatus.STATUS_PREMIUM);
				Log.d(TAG, "User is PREMIUM");
				setPremiumVisibility(true);
			}
			status.dispose();
		}
	};

// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Reached via helper.handleActivityResult from onActivityResult once the purchase flow
		// started in upgrade_premium_listener returns.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (helper == null) return;

			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				return;
			}
			// Rejects the purchase unless its developer payload exactly matches random_payload
			// from this launch.
			if (!verifyDeveloperPayload(purchase)) {
				Log.e(TAG, "Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Any other SKU is only logged as a success; status and ads stay unchanged.
			if (purchase.getSku().equals(SKU_PREMIUM)) {
					// bought the premium upgrade!
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				alert("Thank you for upgrading to premium!");

				PicturePortalStatus status = new PicturePortalStatus(Lister.this);
				status.setStatus(PicturePortalStatus.STATUS_PREMIUM);
				status.dispose();
				
				setPremiumVisibility(true);
			}
		}
	};	
	
// Cleanup
	@Override
	public void onDestroy() {
		// The ad is destroyed before super.onDestroy. The helper is then disposed and nulled, so
		// billing callbacks that arrive late see helper == null and return.
		if (ad_view != null) {
			ad_view.destroy();
		}
		 	
		super.onDestroy();

		Log.d(TAG, "Destroying helper.");
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
	
	protected UpgradePremiumDialog.onUpgradePremiumListener upgrade_premium_listener = new UpgradePremiumDialog.onUpgradePremiumListener() {
		public void onUpgradePremium() {
			if (helper != null && is_iab_ready) {
				// Each launch gets a new payload, which replaces the one from any earlier launch.
				random_payload = IabHelper.generateRandom(MAX_RANDOM_LENGTH);
				Log.d(TAG, "Random Payload: "+random_payload);

				helper.flagEndAsync();
				helper.launchPurchaseFlow(Lister.this, SKU_PREMIUM, RC_REQUEST,
						mPurchaseFinishedListener, random_payload);
			}
			else {
				// Also reached if setup failed or the helper was already disposed.
				alert(getResources().getString(R.string.iab_start_error));
			}
		}
	};
	
	/**
	 * Passed to the dialog opened from onSetWallpaper so that a free user can still continue to
	 * setWallpaper without buying.
	 */
	protected UpgradePremiumDialog.onWallpaperListener wallpaper_listener = new UpgradePremiumDialog.onWallpaperListener() {
		public void onWallpaper() {
			setWallpaper();
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Pass on the activity result to the helper for handling
		if (!helper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	@Override
	public void onPause() {
		if (ad_view != null) {
			ad_view.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		PicturePortalStatus status = new PicturePortalStatus(this);
		// The status is read again on every resume because LiveEditor can write a new status while
		// this screen is in the background.
		setPremiumVisibility(status.getStatus() == PicturePortalStatus.STATUS_PREMIUM);
		status.dispose();
		
		if (ad_view != null) {
			ad_view.resume();
		}
	}
	
    @Override
    public void onNewPortal(View view)
	{
        // Without external storage the button does nothing.
        if (PicturePortalFile.hasExternalStorage())	{
			Intent intent = new Intent(Lister.this, AddImage.class);
			startActivityForResult(intent, ADD_IMAGE);

			SharedPreferences 	prefs = getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE);
			// Help stages only move forward from the expected stage: adding a portal moves NEW to
			// EDIT, editing moves EDIT to SHARE, and setting the wallpaper moves WALLPAPER to
			// NONE. An absent preference counts as NEW here.
			int help_id = prefs.getInt("lister_help_id", LISTER_HELP_ID_NEW);
			if (help_id == LISTER_HELP_ID_NEW) {
				prefs.edit().putInt("lister_help_id", LISTER_HELP_ID_EDIT).apply();
			}
		}
    }

    @Override
    public void onEditPortal(View view)
	{
		if (selected_portal_id != null) {
			Intent intent = new Intent(this, LiveEditor.class);
			intent.putExtra("portal_id", selected_portal_id);
			startActivity(intent);

			SharedPreferences 	prefs = getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE);
			// Here an absent preference defaults to NONE, so this step does not advance it.
			int help_id = prefs.getInt("lister_help_id", LISTER_HELP_ID_NONE);
			if (help_id == LISTER_HELP_ID_EDIT) {
				prefs.edit().putInt("lister_help_id", LISTER_HELP_ID_SHARE).apply();
			}
		}
		else {
			Toast toast = Toast.makeText(this, R.string.select_portal_text, Toast.LENGTH_LONG);
			toast.show();
		}
    }
	
	@Override
	public void onSharePortal(View view) {
		super.onSharePortal(view);
	}

	
	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return random_payload.compareTo(payload) == 0;
	}

	/**
	 * Shows a message with a single OK button that just dismisses it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	@Override
	public void onSetWallpaper(View view) {
		if (selected_portal_id == null) {
			Toast toast = Toast.makeText(this, R.string.select_portal_text, Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			PicturePortalStatus status = new PicturePortalStatus(this);		
			// Free and unknown users see the upgrade dialog in its wallpaper mode, which can
			// either buy or go on to setWallpaper through wallpaper_listener; premium users go
			// straight to setWallpaper.
			if (status.getStatus() != PicturePortalStatus.STATUS_PREMIUM) {
				FragmentManager fm = getSupportFragmentManager();
				UpgradePremiumDialog upgrade_dialog = new UpgradePremiumDialog();

				Bundle args = new Bundle();
				args.putBoolean("wallpaper", true);
				upgrade_dialog.setArguments(args);

				upgrade_dialog.setOnUpgradePremiumListener(upgrade_premium_listener);
				upgrade_dialog.setOnWallpaperListener(wallpaper_listener);

				upgrade_dialog.show(fm, "upgrade_premium_dialog");
			}
			else {
				setWallpaper();
			}
		}
	}
	
	@Override
	protected void setWallpaper() {
		if (selected_portal_id == null) {
			Toast toast = Toast.makeText(this, R.string.select_portal_text, Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			SharedPreferences prefs = getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE);
			// The selected portal's id ends up stored under "wallpaper_portal".
			prefs.edit().putString("wallpaper_portal", "").apply();
			prefs.edit().putString("wallpaper_portal", selected_portal_id).apply();

			WallpaperManager wallpaper_manager = WallpaperManager.getInstance(getApplicationContext());
			WallpaperInfo info = wallpaper_manager.getWallpaperInfo();
			// If this app's Wallpaper service is already the active live wallpaper, only a
			// confirmation is shown; otherwise the system live wallpaper chooser is opened for the
			// user to pick it.
			if (info != null && info.getServiceName().contentEquals(Wallpaper.class.getName())) {
				Toast toast = Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(this, R.string.select_wallpaper, Toast.LENGTH_LONG);
				toast.show();

				Intent intent = new Intent();
				intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
				startActivity(intent);
			}

			int help_id = prefs.getInt("lister_help_id", LISTER_HELP_ID_NONE);
			// Clears the help only if it was at the wallpaper stage, then refreshes the help
			// display.
			if (help_id == LISTER_HELP_ID_WALLPAPER) {
				prefs.edit().putInt("lister_help_id", LISTER_HELP_ID_NONE).apply();
				setHelpVisibility();
			}
		}
	}
	
	/**
	 * For premium, the ad is hidden and paused and the reference dropped, so onPause, onResume and
	 * onDestroy skip it. For free, the view is fetched if needed and a new ad request is made, so
	 * each onResume loads a fresh ad for a free user.
	 */
	protected void setPremiumVisibility(boolean premium) {
		if (premium) {
			if (ad_view != null) {
				ad_view.setVisibility(View.GONE);
				ad_view.pause();
				ad_view = null;
			}
			if (upgrade_menu_item != null) {
				upgrade_menu_item.setVisible(false);
			}
		}
		else {
			if (ad_view == null) {
				ad_view = (AdView)findViewById(R.id.ad_view);
			}
			ad_view.setVisibility(View.VISIBLE);
			
			AdRequest ad_request = new AdRequest.Builder().build();
			ad_view.loadAd(ad_request);
			
			if (upgrade_menu_item != null) {
				upgrade_menu_item.setVisible(true);
			}
		}
	}
}
