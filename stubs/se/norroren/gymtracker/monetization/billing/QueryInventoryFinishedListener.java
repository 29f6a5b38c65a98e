// Stand-in for Google Play in-app billing's IabHelper.QueryInventoryFinishedListener.
package se.norroren.gymtracker.monetization.billing;

public interface QueryInventoryFinishedListener {
	void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
