// Stand-in for Google Play in-app billing's IabHelper.OnIabPurchaseFinishedListener.
package se.norroren.gymtracker.monetization.billing;

public interface PurchaseFinishedListener {
	void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
