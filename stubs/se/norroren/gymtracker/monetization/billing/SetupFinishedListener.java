// Stand-in for Google Play in-app billing's IabHelper.OnIabSetupFinishedListener.
package se.norroren.gymtracker.monetization.billing;

public interface SetupFinishedListener {
	void onIabSetupFinished(IabResult result);
}
