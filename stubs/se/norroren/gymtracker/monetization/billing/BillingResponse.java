// Stand-in for Google Play in-app billing's IabHelper: talks to no store and answers unpaid.
// Setup succeeds, the inventory holds no purchase and a purchase flow fails, unless a test has
// called letNextPurchaseSucceedForTest. Listeners are called at once, on the caller's thread.
package se.norroren.gymtracker.monetization.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BillingResponse {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Purchases made through letNextPurchaseSucceedForTest, seen by every helper.
	private static final List<Purchase> purchases = new ArrayList<Purchase>();
	private static boolean nextPurchaseSucceeds = false;

	private boolean flowStarted = false;
	private int flowRequestCode;

	public BillingResponse(Context context, String base64PublicKey) {
	}

	public void startSetup(SetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (Purchase purchase : purchases)
			inventory.addPurchase(purchase);
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseFinishedListener listener, String extraData) {
		flowStarted = true;
		flowRequestCode = requestCode;
		if (!nextPurchaseSucceeds) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store to buy from."), null);
			return;
		}
		nextPurchaseSucceeds = false;
		Purchase purchase = new Purchase(sku, extraData);
		purchases.add(purchase);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	/** True only for the request code of a purchase flow this helper started. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return flowStarted && requestCode == flowRequestCode;
	}

	public void dispose() {
		flowStarted = false;
	}

	/**
	 * For tests only; nothing in the app calls it. The next launchPurchaseFlow succeeds with a
	 * Purchase of the given sku and developer payload, and later inventory queries list it.
	 */
	public static void letNextPurchaseSucceedForTest() {
		nextPurchaseSucceeds = true;
	}
}
