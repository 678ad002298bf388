// Stand-in for the in-app billing helper: no billing service here, so it answers unpaid.
package net.velrato.PicturePortalFree.IAB;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// set by tests only (through reflection): the product the inventory then holds a purchase of
	private static String test_owned_sku = null;

	private Handler handler = new Handler(Looper.getMainLooper());
	private int purchase_request_code = -1;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context ctx, String public_key) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(test_owned_sku);
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * Always reports billing unavailable with no purchase and starts no purchase screen. With the
	 * Google Play billing service present, a real purchase flow would show one.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int request_code, final OnIabPurchaseFinishedListener listener, String payload) {
		purchase_request_code = request_code;
		handler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
			}
		});
	}

	public boolean handleActivityResult(int request_code, int result_code, Intent data) {
		return request_code == purchase_request_code;
	}

	public void flagEndAsync() {
	}

	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}

	public static String generateRandom(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
