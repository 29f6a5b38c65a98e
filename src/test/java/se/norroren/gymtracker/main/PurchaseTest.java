/*
 * Drives GymTrackerApplication's upgrade purchases under Robolectric with the BillingResponse
 * class these tests run with, which fails each purchase flow unless letNextPurchaseSucceedForTest
 * was called and calls its listeners before returning. A failed or missing flow must leave all
 * three upgrades locked and write no keys file. A paid flow must unlock at once and write the keys
 * file, which alone unlocks the next start. A damaged keys file must unlock nothing.
 */
package se.norroren.gymtracker.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import se.norroren.gymtracker.monetization.billing.BillingResponse;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private final GymTrackerApplication app = (GymTrackerApplication) RuntimeEnvironment.getApplication();
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	// Each test uses its own account, so a purchase the stand-in keeps from another test never
	// verifies here.
	private void addGoogleAccount(String name) {
		// noGoogleAccountStartsNoFlow shows that a purchase call starts a flow only once an
		// account of this type exists.
		shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
	}

	/** A new Application on the same files, as at the next start of the app. */
	private GymTrackerApplication restart() {
		GymTrackerApplication restarted = new GymTrackerApplication();
		// Application.attach is not public, so it is called by reflection; the same base context
		// gives the new instance the same files directory, and onCreate then reads what the
		// earlier instance wrote.
		ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
				ClassParameter.from(Context.class, app.getBaseContext()));
		restarted.onCreate();
		return restarted;
	}

	private static boolean anythingUnlocked(GymTrackerApplication application) {
		return application.isUpgradeToFullVersionOwned() || application.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned()
				|| application.upgradeToIncreaseNumberOfExercisesAndSetsOwned;
	}

	@Test
	public void unpaidPurchaseFlowLeavesEverythingLocked() {
		addGoogleAccount("free@example.com");
		app.initiateBuyFullVersion(activity);
		// True because BillingResponse.handleActivityResult answers true only for the request code
		// of a flow it started, so this proves the flow was launched with RC_REQUEST.
		assertTrue(app.handleActivityResult(GymTrackerApplication.RC_REQUEST, Activity.RESULT_OK, null));
		assertFalse(anythingUnlocked(app));
		assertFalse(app.getFileStreamPath(GymTrackerApplication.KEY_FILENAME).exists());
	}

	@Test
	public void noGoogleAccountStartsNoFlow() {
		app.initiateBuyNoAdsUpgrade(activity);
		assertFalse(app.handleActivityResult(GymTrackerApplication.RC_REQUEST, Activity.RESULT_OK, null));
		assertFalse(anythingUnlocked(app));
	}

	@Test
	public void paidPurchaseStoresKeyThatUnlocksTheNextStart() throws Exception {
		addGoogleAccount("buyer@example.com");
		// The flag is static and the next launchPurchaseFlow consumes it, calling the listener
		// before it returns, so the asserts below need no waiting.
		BillingResponse.letNextPurchaseSucceedForTest();
		app.initiateBuyFullVersion(activity);
		assertTrue(app.isUpgradeToFullVersionOwned());
		assertTrue(app.getFileStreamPath(GymTrackerApplication.KEY_FILENAME).exists());
		// Empty the stand-in's inventory, so only the keys file can unlock the next start.
		((List<?>) ReflectionHelpers.getStaticField(BillingResponse.class, "purchases")).clear();
		assertTrue(restart().isUpgradeToFullVersionOwned());
	}

	@Test
	public void damagedKeysFileUnlocksNothing() throws Exception {
		addGoogleAccount("damaged@example.com");
		FileOutputStream keys = app.openFileOutput(GymTrackerApplication.KEY_FILENAME, Context.MODE_PRIVATE);
		keys.write("not a key\n".getBytes());
		keys.close();
		assertFalse(anythingUnlocked(restart()));
	}
}
