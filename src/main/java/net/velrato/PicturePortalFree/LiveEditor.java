/*
 * Adds premium gating to the portal editor in the free edition. Billing is set up only when the
 * stored status is not PREMIUM, and adding a picture once the portal count is past
 * MAX_FREE_PORTALS opens the upgrade dialog. A purchase then follows the same path as in Lister
 * and reuses its SKU, request code and payload length. A completed purchase writes the status that
 * Lister reads again on resume.
 */
package net.velrato.PicturePortalFree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import net.velrato.PicturePortalBase.PicturePortalImage;
import net.velrato.PicturePortalBase.PicturePortalLiveEdit;
import net.velrato.PicturePortalFree.IAB.IabHelper;
import net.velrato.PicturePortalFree.IAB.IabResult;
import net.velrato.PicturePortalFree.IAB.Purchase;

public class LiveEditor extends PicturePortalLiveEdit {
	/**
	 * getPortalCount is compared with >, so adding stays allowed at counts 0, 1 and 2; at 3 the
	 * upgrade dialog appears.
	 */
	private static int MAX_FREE_PORTALS = 2;
	
	private AdView ad_view;
	
	/**
	 * Remains null for users who were premium when the activity was created.
	 */
	protected IabHelper helper = null;
	protected boolean is_iab_ready = false;
	protected String random_payload;

	private InterstitialAd interstitial_ad = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PicturePortalStatus status = new PicturePortalStatus(this);

		if (status.getStatus() != PicturePortalStatus.STATUS_PREMIUM) {

			helper = new IabHelper(this, StrBuilder.get());
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						if (helper != null) {
							is_iab_ready = true;
						}
					}
				}
			});
		}
		
		// Here ads are hidden for both PREMIUM and UNKNOWN, while Lister shows them for any status
		// other than PREMIUM.
		setPremiumVisibility(status.getStatus() != PicturePortalStatus.STATUS_FREE);
		
		status.dispose();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no helper, for example for a premium user, every result goes straight to the base
		// class, including ADD_IMAGE.
		if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    // Handle actionbar item clicks here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

        int id = item.getItemId();

		// Opens Preview on the portal being edited at the default image quality; every other item
		// goes to the base class.
		if (id == R.id.play) {
			Intent intent = new Intent(this, Preview.class);

			intent.putExtra("portal_id", portal_id);
			intent.putExtra("image_quality", PicturePortalImage.DEFAULT_IMAGE_QUALITY);
			startActivity(intent);
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}

        return handled;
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
		
		if (ad_view != null) {
			ad_view.resume();
		}
	}

	@Override
	public void onDestroy() {
		if (ad_view != null) {
			ad_view.destroy();
		}
		 	
		super.onDestroy();
	}

    @Override
    public void onAddPortal(View view)
	{
		// free users past the portal limit get the premium dialog instead
		PicturePortalStatus status = new PicturePortalStatus(this);		
		// Premium users skip the limit check and always go straight to AddImage.
		if (status.getStatus() != PicturePortalStatus.STATUS_PREMIUM && stepper.getPortalCount() > MAX_FREE_PORTALS) {
			FragmentManager fm = getSupportFragmentManager();
			UpgradePremiumDialog upgrade_dialog = new UpgradePremiumDialog();

			Bundle args = new Bundle();
			args.putBoolean("pictures", true);
			upgrade_dialog.setArguments(args);
			
			upgrade_dialog.setOnUpgradePremiumListener(upgrade_premium_listener);
			
			upgrade_dialog.show(fm, "upgrade_premium_dialog");
		}
		else {
			Intent intent = new Intent(this, AddImage.class);
			intent.putExtra("portal_id", portal_id);
			startActivityForResult(intent, ADD_IMAGE);

			SharedPreferences 	prefs = getSharedPreferences("net.velrato.PicturePortal", Context.MODE_PRIVATE);
			// Clears the add-picture help stage only if it is current; an absent preference counts
			// as NONE and is left unchanged.
			int help_id = prefs.getInt("live_edit_help_id", LIVE_EDIT_HELP_ID_NONE);
			if (help_id == LIVE_EDIT_HELP_ID_ADD) {
				prefs.edit().putInt("live_edit_help_id", LIVE_EDIT_HELP_ID_NONE).apply();
				setHelpVisibility();
			}
		}
    }

// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// if we were disposed of in the meantime, quit.
			if (helper == null) return;

			if (result.isFailure()) {
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				return;
			}

			PicturePortalStatus status = new PicturePortalStatus(LiveEditor.this);

			// Unlike Lister, a verified purchase of any other SKU writes FREE and shows ads.
			if (purchase.getSku().equals(Lister.SKU_PREMIUM)) {
					// bought the premium !
				status.setStatus(PicturePortalStatus.STATUS_PREMIUM);
				setPremiumVisibility(true);
			}
			else {
				status.setStatus(PicturePortalStatus.STATUS_FREE);
				setPremiumVisibility(false);
			}
			status.dispose();
		}
	};

	protected UpgradePremiumDialog.onUpgradePremiumListener upgrade_premium_listener = new UpgradePremiumDialog.onUpgradePremiumListener() {
		public void onUpgradePremium() {
			if (helper != null && is_iab_ready) {
				// New payload for each launch; verifyDeveloperPayload compares against the latest
				// one.
				random_payload = IabHelper.generateRandom(Lister.MAX_RANDOM_LENGTH);

				helper.flagEndAsync();

				helper.launchPurchaseFlow(LiveEditor.this, Lister.SKU_PREMIUM, Lister.RC_REQUEST, mPurchaseFinishedListener, random_payload);
			}
			else {
				alert(getResources().getString(R.string.iab_start_error));
			}
		}
	};
	
	
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return random_payload.compareTo(payload) == 0;
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/**
	 * Same logic as in Lister but without an upgrade menu item; a free user gets a new ad request
	 * on each call.
	 */
	protected void setPremiumVisibility(boolean premium) {
		if (premium) {
			if (ad_view != null) {
				ad_view.setVisibility(View.GONE);
				ad_view.pause();
				ad_view = null;
			}
		}
		else {
			if (ad_view == null) {
				ad_view = (AdView)findViewById(R.id.ad_view);
			}
			ad_view.setVisibility(View.VISIBLE);
			
			AdRequest ad_request = new AdRequest.Builder().build();
			ad_view.loadAd(ad_request);
		}
	}

	/**
	 * Shows the interstitial only when one exists and has finished loading; otherwise does
	 * nothing.
	 */
	private void showInterstitial() {
		if (interstitial_ad != null) {
			if (interstitial_ad.isLoaded()) {
				interstitial_ad.show();
			}
		}
	}
}
