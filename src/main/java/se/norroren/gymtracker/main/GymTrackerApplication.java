/*
 * Holds app-wide state: a lazily created ORMLite database helper, the in-app billing helper, a
 * background sound loader and a shared, sorted list of exercise names. Three boolean flags record
 * which upgrades are owned. onCreate first restores those flags from integer keys in a private
 * file, then starts billing setup. When setup succeeds, an inventory query sets each flag from
 * purchases whose developer payload matches one derived from a Google account on the device.
 * Purchases started through the initiateBuy methods end in the purchase listener, which checks the
 * payload the same way, sets the flag and adds an encoded key to the file.
 */
package se.norroren.gymtracker.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.commons.lang3.exception.ExceptionUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import se.norroren.gymtracker.AndroidHelper;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.monetization.billing.BillingResponse;
import se.norroren.gymtracker.monetization.billing.IabResult;
import se.norroren.gymtracker.monetization.billing.Inventory;
import se.norroren.gymtracker.monetization.billing.PurchaseFinishedListener;
import se.norroren.gymtracker.monetization.billing.Purchase;
import se.norroren.gymtracker.monetization.billing.QueryInventoryFinishedListener;
import se.norroren.gymtracker.monetization.billing.SetupFinishedListener;

public class GymTrackerApplication extends Application {
	/**
	 * Set to this instance in onCreate so that the static context() can reach the application; it
	 * is null before then.
	 */
	private static Context app;
	public static final String TAG = "se.norroren.gymtracker";

	/**
	 * Created on the first getDatabaseHelper call; destroyApplication releases and nulls it once
	 * the populate task is done.
	 */
	DatabaseHelper databaseHelper = null;
	/**
	 * Null until getIabHelper creates it, and null again after destroyIABHelper disposes it.
	 */
	BillingResponse iabHelper = null;

	/**
	 * Installed in onCreate as the process-wide default handler, which reports uncaught exceptions
	 * to analytics.
	 */
	private Thread.UncaughtExceptionHandler exceptionHandler;

	public static final String END_OF_LINE = "\n";

	/**
	 * Name of the private app file holding one integer key per line, each the sum of a purchase
	 * payload and its SKU's hashCode.
	 */
	public static final String KEY_FILENAME = "keys";

	// Does the user has the upgrade to remove ads and allow unlimited history?
	boolean upgradeToRemoveAdsAndAllowUnlimitedHistoryOwned = false;

	// Does the user own the upgrade to increasing number of exercises and sets?
	boolean upgradeToIncreaseNumberOfExercisesAndSetsOwned = false;

	// Does the user own the full version upgrade?
	boolean upgradeToFullVersionOwned = false;

	/**
	 * Built once by getImportExercises and then shared by every caller; null until first
	 * requested.
	 */
	private ArrayList<String> importExercises = null;

	// SKU for our product: no ads and more storage upgrade
	static final String SKU_NO_ADS_MORE_EXERCISE_EVENTS = "no_ads_and_increased_data_storage"; // Product id in Google Play.

	// SKU for our product: increase number of exercises and sets upgrade
	static final String SKU_MORE_EXERCISES_AND_SETS = "increase_number_of_exercises_and_sets"; // Product id in Google Play.

	// SKU for our product: full version
	static final String SKU_FULL_VERSION = "no_ads_and_inc_data_storage_and_inc_number_of_exercises_and_sets"; // Product id in Google Play.

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 50001;

	// Offset used when calculating the payloads.
	static final int PAYLOAD_RANDOMNESS = 80400;

	// Minimum time in milliseconds between two initiated purchases.
	public static final int DELAY_BETWEEN_POSSIBLE_PURCHASES = 2000;
	/**
	 * Time of the last launched purchase flow, shared by all three initiateBuy methods, so any
	 * launch blocks every purchase type for DELAY_BETWEEN_POSSIBLE_PURCHASES.
	 */
	private long previousPurchaseInitiated = 0;

	// Set when the in-app purchase helper has finished its setup.
	boolean iABHelperInitialized = false;

	// Public key identifying this application in Google Play, split into parts.
	final static String sp1 = "YOUR_PLAY_LICENSE_KEY_PART1";
	final static String sp2 = "YOUR_PLAY_LICENSE_KEY_PART2";
	final static String sp3 = "YOUR_PLAY_LICENSE_KEY_PART3";
	
	// Listener called when a purchase flow finishes.
	PurchaseFinishedListener mPurchaseFinishedListener = new PurchaseFinishedListener() {

		// Runs when a flow launched by an initiateBuy method ends; on failure it only logs,
		// leaving the flags and the keys file untouched.
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				AndroidHelper.logProblem("Error purchasing: " + result,
						getApplicationContext());
				return;
			}

			// Each verify method returns its SKU's expected payload string when the given payload
			// equals one derived from a device account, otherwise null; the purchase passes if any
			// of the three matches.
			String expectedPayloadNoAdsUpgrade = verifyNoAdsPurchase(purchase.getDeveloperPayload());
			String expectedPayloadFullVersionUpgrade = verifyFullVersionPurchase(purchase.getDeveloperPayload());
			String expectedPayloadMoreExercisesUpgrade = verifyMoreExercisesAndSetsPurchase(purchase.getDeveloperPayload());

			if (expectedPayloadNoAdsUpgrade == null && expectedPayloadFullVersionUpgrade == null && expectedPayloadMoreExercisesUpgrade == null) {
				AndroidHelper.logProblem("Error purchasing. Authenticity verification failed.", getApplicationContext());
				return;
			}

			Log.i(TAG, "Purchase successful.");

			// The flag and stored key are chosen by the SKU the purchase reports;
			// storePurchaseLocally writes nothing if that SKU's own verification returned null.
			String purchasedItemSku = purchase.getSku();
			if (purchasedItemSku.equals(SKU_NO_ADS_MORE_EXERCISE_EVENTS)) {
				Log.i(TAG, "Purchase is 'no ads'.");
				upgradeToRemoveAdsAndAllowUnlimitedHistoryOwned = true;
				storePurchaseLocally(expectedPayloadNoAdsUpgrade, SKU_NO_ADS_MORE_EXERCISE_EVENTS);
			} else if (purchasedItemSku.equals(SKU_MORE_EXERCISES_AND_SETS)) {
				Log.i(TAG, "Purchase is 'more exercises and sets'.");
				upgradeToIncreaseNumberOfExercisesAndSetsOwned = true;
				storePurchaseLocally(expectedPayloadMoreExercisesUpgrade, SKU_MORE_EXERCISES_AND_SETS);
			} else if (purchasedItemSku.equals(SKU_FULL_VERSION)) {
				Log.i(TAG, "Purchase is 'full version'.");
				upgradeToFullVersionOwned = true;
				storePurchaseLocally(expectedPayloadFullVersionUpgrade, SKU_FULL_VERSION);
			}
		}
	};

	/**
	 * Every caller here passes an expected payload from a verify method, which is String.valueOf
	 * an int, so the parse in getSecretFunctionCode succeeds.
	 */
	final void storePurchaseLocally(String payload, String purchasedItemSku) {
		// Stores a code for the purchased upgrade in the keys file.

		if (payload == null || payload.isEmpty())
			return;

		// Merges the new key with those already in the file, because the later write replaces the
		// whole file.
		FileInputStream fileInputStream = null;
		Set<Integer> keysSetFromFile = new HashSet<Integer>(); // We use a set to prevent duplicates.
		if (getFileStreamPath(KEY_FILENAME).exists()) {
			try {
				fileInputStream = openFileInput(KEY_FILENAME);
				InputStreamReader inputStreamReader = new InputStreamReader(
						fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					// A line that does not parse goes into the set as -1 through getIntegerValue
					// and is written back with the rest.
					if (!line.isEmpty())
						keysSetFromFile.add(getIntegerValue(line.trim()));
				}
			} catch (IOException e) {
				AndroidHelper.logException(e,
						"storePurchaseLocally IO",
						getApplicationContext());
			} finally {
				if (fileInputStream != null)
					try {
						fileInputStream.close();
					} catch (IOException e) {
						AndroidHelper.logException(e,
								"storePurchaseLocally close FileInputStream",
								getApplicationContext());
					}
			}
		}

		// Here we write the set into the file disk space but converted to a string first.
		FileOutputStream fileOutputStream = null;
		try {
			// Set.add returns false for a key that is already stored, so repeated inventory
			// queries for the same purchase skip the write.
			if (keysSetFromFile.add(getSecretFunctionCode(payload, purchasedItemSku))) {
				Iterator<Integer> iterator = keysSetFromFile.iterator();
				String fileContent = "";
				while(iterator.hasNext()) {
					fileContent += iterator.next()+END_OF_LINE;
				}
				// MODE_PRIVATE replaces the file's contents, which is why every key in the set,
				// old and new, is written out; their order follows HashSet iteration.
				fileOutputStream = openFileOutput(KEY_FILENAME, Context.MODE_PRIVATE);
			    fileOutputStream.write(fileContent.getBytes());
			}
		} catch (IOException e) {
			AndroidHelper
					.logException(e, "storePurchaseLocally2 IO",
							getApplicationContext());
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					AndroidHelper
							.logException(e,
									"storePurchaseLocally close FileOutputStream",
									getApplicationContext());
				}
			}
		}

	}

	/**
	 * Encodes a payload for storage: payload "1000" with a SKU whose hashCode is 5 gives 1005, and
	 * int overflow wraps. getPurchaseCodeFromStoredCode undoes this by subtraction.
	 */
	private int getSecretFunctionCode(String payload, String purchasedItemSku) {
		return Integer.valueOf(payload) + purchasedItemSku.hashCode();
	}

	/**
	 * Ties a payload to one account name: a name hashing to 10 gives 10*3 - 80400 + the SKU
	 * hashCode, that is -80370 + hash, in wrapping int arithmetic.
	 */
	private String getPayloadNoAdsUnlimitedHistory(String email) {
		return String.valueOf(email.hashCode()*3-PAYLOAD_RANDOMNESS+SKU_NO_ADS_MORE_EXERCISE_EVENTS.hashCode());
	}

	private String getPayloadFullVersion(String email) {
		return String.valueOf(email.hashCode()*3-PAYLOAD_RANDOMNESS+SKU_FULL_VERSION.hashCode());
	}

	/**
	 * Uses a different offset from the other two formulas: a name hashing to 10 gives 30 - 160800
	 * + hash - 2, that is -160772 + hash.
	 */
	private String getPayloadMoreExercisesAndSets(String email) {
		return String.valueOf(email.hashCode()*3-PAYLOAD_RANDOMNESS*2+SKU_MORE_EXERCISES_AND_SETS.hashCode()-2);
	}

	/**
	 * The database helper is released only when the Runnable runs after DatabaseHelper's populate
	 * task, while the billing helper is disposed at once.
	 */
	public void destroyApplication() {
		if (databaseHelper != null) {
			databaseHelper.waitForPopulateDatabaseTask(new Runnable() {

				@Override
				public void run() {
					OpenHelperManager.releaseHelper();
					databaseHelper = null;
				}
			});
		}
		destroyIABHelper();
	}

	/**
	 * Lazily obtains the ORMLite helper through OpenHelperManager; the matching releaseHelper call
	 * is in destroyApplication.
	 */
	public DatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}
	
	/**
	 * Disposes the helper if there is one and clears the field, so the next getIabHelper call
	 * builds and sets up a fresh one.
	 */
	private void destroyIABHelper() {
		if (iabHelper != null)
			iabHelper.dispose();
		iabHelper = null;
	}

	public void reInitializeInAppPurchase() {
		destroyIABHelper();
		getIabHelper(); // Calling this method initializes the helper.
	}
	
	/**
	 * Creates the helper on first use with the key joined from the three parts and starts its
	 * asynchronous setup; the helper is returned before setup finishes, so the purchase methods
	 * also check iABHelperInitialized.
	 */
	public BillingResponse getIabHelper() {
		if (iabHelper == null) {

			// Create the helper, passing it our context and the public key.
			iabHelper = new BillingResponse(GymTrackerApplication.this,
					sp1 + sp2 + sp3);

			// Start setup in asynchronous method call
			iabHelper.startSetup(new SetupFinishedListener() {

				// Called when IabHelper is finished setup.
				public void onIabSetupFinished(IabResult result) {
					// A failed setup changes nothing: iABHelperInitialized keeps its value and no
					// inventory query runs.
					if (!result.isSuccess()) {
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (iabHelper == null)
						return;

					// Setup successful, query inventory.
					iABHelperInitialized = true;
					// queryPurchaseInventory uses the iabHelper field directly, so it is started
					// here, only after setup has succeeded on a helper that is still present.
					queryPurchaseInventory();
				}
			});
		}
		return iabHelper;
	}

	public void initiateBuyFullVersion(Activity parentActivity) {
		// Rate limit: with a previous launch at 10000 ms, a call at 11500 is dropped and one at
		// 12001 proceeds, because the test is <=.
		if (System.currentTimeMillis() <= previousPurchaseInitiated + DELAY_BETWEEN_POSSIBLE_PURCHASES)
			return;
		
		if (!iABHelperInitialized)
			return;
		
		AccountManager am = AccountManager.get(this);
		if (am != null) {
			Account[] accounts = am.getAccountsByType("com.google");
			// The payload comes from the first Google account only; with no Google account no flow
			// is launched and the timestamp stays unchanged.
			if (accounts.length > 0) {
				String payload = getPayloadFullVersion(accounts[0].name);
				// Stamped just before the launch, so the rate limit counts from this launch.
				previousPurchaseInitiated = System.currentTimeMillis();
				getIabHelper().launchPurchaseFlow(parentActivity,
						SKU_FULL_VERSION, RC_REQUEST, mPurchaseFinishedListener,
						payload);
			}
		}
	}

	/**
	 * Same guard and launch steps as initiateBuyFullVersion, using the no-ads SKU and its payload
	 * formula.
	 */
	public void initiateBuyNoAdsUpgrade(Activity parentActivity) {
		if (System.currentTimeMillis() <= previousPurchaseInitiated + DELAY_BETWEEN_POSSIBLE_PURCHASES)
			return;

		if (!iABHelperInitialized)
			return;
		
		AccountManager am = AccountManager.get(this);
		if (am != null) {
			Account[] accounts = am.getAccountsByType("com.google");
			if (accounts.length > 0) {
				String payload = getPayloadNoAdsUnlimitedHistory(accounts[0].name);
				previousPurchaseInitiated = System.currentTimeMillis();
				getIabHelper().launchPurchaseFlow(parentActivity,
						SKU_NO_ADS_MORE_EXERCISE_EVENTS, RC_REQUEST,
						mPurchaseFinishedListener, payload);
			}
		}
	}
	
	/**
	 * Same guard and launch steps as initiateBuyFullVersion, using the more-exercises SKU and its
	 * payload formula.
	 */
	public void initiateBuyMoreExercises(Activity parentActivity) {
		if (System.currentTimeMillis() <= previousPurchaseInitiated + DELAY_BETWEEN_POSSIBLE_PURCHASES)
			return;

		if (!iABHelperInitialized)
			return;
		
		AccountManager am = AccountManager.get(this);
		if (am != null) {
			Account[] accounts = am.getAccountsByType("com.google");
			if (accounts.length > 0) {
				String payload = getPayloadMoreExercisesAndSets(accounts[0].name);
				previousPurchaseInitiated = System.currentTimeMillis();
				getIabHelper().launchPurchaseFlow(parentActivity,
						SKU_MORE_EXERCISES_AND_SETS, RC_REQUEST,
						mPurchaseFinishedListener, payload);
			}
		}
	}

	/**
	 * Passes an activity result on to the billing helper, whose return value is handed back; if
	 * none exists, getIabHelper first creates one and starts its setup.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return getIabHelper().handleActivityResult(requestCode, resultCode,
				data);
	}

	/**
	 * While DebugActivity.FULL_VERSION_DEBUG is set, the flag is forced to true and stays true for
	 * the rest of the process.
	 */
	public boolean isUpgradeToFullVersionOwned() {
		if (DebugActivity.FULL_VERSION_DEBUG) {
			upgradeToFullVersionOwned = true;
		}
		return upgradeToFullVersionOwned;
	}

	public boolean isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned() {
		// Full version owners also have removed ads and unlimited history.
		if (upgradeToFullVersionOwned)
			return true;

		// While this debug flag is set, the no-ads flag is forced to true and stays true.
		if (DebugActivity.REMOVE_ADS_UPGRADE_DEBUG) {
			upgradeToRemoveAdsAndAllowUnlimitedHistoryOwned = true;
		}
		return upgradeToRemoveAdsAndAllowUnlimitedHistoryOwned;
	}
	
	public boolean isMoreExercisesPurchased() {
		return true; // Numbers of exercises and sets are not limited.
	}

	/**
	 * Needs a non-null iabHelper; the setup listener in getIabHelper calls it after a successful
	 * setup, and results reach mGotInventoryListener.
	 */
	public void queryPurchaseInventory() {
		iabHelper.queryInventoryAsync(true, null, mGotInventoryListener);
	}

	/*
	 * Listener called when the inventory query finishes.
	 */
	QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				AndroidHelper.logProblem("Failed to query inventory: " + result, GymTrackerApplication.this.getApplicationContext());
				return;
			}

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct.
			 */
			boolean payloadStatus;

			/*
			 * Check for the existence of remove ads and allow unlimited history
			 * upgrade.
			 */
			Purchase upgradeNoAdsPurchase = inventory
					.getPurchase(SKU_NO_ADS_MORE_EXERCISE_EVENTS);
			// Each SKU's flag is set to its payload check, so a purchase whose payload matches no
			// device account clears the flag; a SKU missing from the inventory leaves its flag,
			// perhaps restored from the keys file, as it was.
			if (upgradeNoAdsPurchase != null) {
				payloadStatus = (verifyNoAdsPurchase(upgradeNoAdsPurchase
						.getDeveloperPayload()) != null);
				upgradeToRemoveAdsAndAllowUnlimitedHistoryOwned = payloadStatus;
				Log.d(TAG, "User is "
						+ (upgradeToRemoveAdsAndAllowUnlimitedHistoryOwned ? "NoAds"
								: "Free version (ads)"));
				// Verifies a second time to get the expected payload string to encode;
				// storePurchaseLocally skips the write when that key is already in the file.
				if (upgradeToRemoveAdsAndAllowUnlimitedHistoryOwned) {
					String payload = verifyNoAdsPurchase(upgradeNoAdsPurchase
							.getDeveloperPayload());
					storePurchaseLocally(payload,
							SKU_NO_ADS_MORE_EXERCISE_EVENTS);
				}
			}
			
			/*
			 * Check for the existence of more exercises and sets upgrade.
			 */
			Purchase upgradeMoreExercisesAndSets = inventory
					.getPurchase(SKU_MORE_EXERCISES_AND_SETS);
			if (upgradeMoreExercisesAndSets != null) {
				payloadStatus = (verifyMoreExercisesAndSetsPurchase(upgradeMoreExercisesAndSets
						.getDeveloperPayload()) != null);
				upgradeToIncreaseNumberOfExercisesAndSetsOwned = payloadStatus;
				if (upgradeToIncreaseNumberOfExercisesAndSetsOwned) {
					String payload = verifyMoreExercisesAndSetsPurchase(upgradeMoreExercisesAndSets.getDeveloperPayload());
					storePurchaseLocally(payload, SKU_MORE_EXERCISES_AND_SETS);
				}
			}
			
			/*
			 * Check for the existence of full version upgrade.
			 */
			Purchase upgradeFullVersion = inventory
					.getPurchase(SKU_FULL_VERSION);
			if (upgradeFullVersion != null) {
				payloadStatus = (verifyFullVersionPurchase(upgradeFullVersion
						.getDeveloperPayload()) != null);
				upgradeToFullVersionOwned = payloadStatus;
				if (upgradeToFullVersionOwned) {
					String payload = verifyFullVersionPurchase(upgradeFullVersion.getDeveloperPayload());
					storePurchaseLocally(payload, SKU_FULL_VERSION);
				}
			}

		}
	};
	
	/*
	 * Returns the expected payload if the given payload matches one of the
	 * device's Google accounts, otherwise null.
	 */
	String verifyNoAdsPurchase(String payload) {
		// Checks every Google account on the device and returns on the first match; a null payload
		// matches none, since equals(null) is false.
		Account[] accounts = AccountManager.get(this)
				.getAccountsByType("com.google");
		for (Account account : accounts) {
			// This validation should be done server side with payload encryption.
			String expectedPayload = getPayloadNoAdsUnlimitedHistory(account.name);
			if (expectedPayload.equals(payload)) {
				return expectedPayload;
			}
		}
		return null;
	}

	final String verifyFullVersionPurchase(String payload) {
		// Same account loop as verifyNoAdsPurchase, using the full-version payload formula.
		Account[] accounts = AccountManager.get(this)
				.getAccountsByType("com.google");
		for (Account account : accounts) {
			// This validation should be done server side with payload encryption.
			String expectedPayload = getPayloadFullVersion(account.name);
			if (expectedPayload.equals(payload)) {
				return expectedPayload;
			}
		}
		return null;
	}
	
	final String verifyMoreExercisesAndSetsPurchase(String payload) {
		// Same account loop as verifyNoAdsPurchase, using the more-exercises payload formula.
		Account[] accounts = AccountManager.get(this)
				.getAccountsByType("com.google");
		for (Account account : accounts) {
			// This validation should be done server side with payload encryption.
			String expectedPayload = getPayloadMoreExercisesAndSets(account.name);
			if (expectedPayload.equals(payload)) {
				return expectedPayload;
			}
		}
		return null;
	}
	/**
	 * Inverse of getSecretFunctionCode: stored key 1005 with a SKU hashCode of 5 gives "1000".
	 * Returns null, after logging, when the key is not an integer.
	 */
	private String getPurchaseCodeFromStoredCode(String storedCode,
			String skuType) {
		storedCode = storedCode.replace(END_OF_LINE, "");
		int algorithmConstant;
		try {
			algorithmConstant = Integer.valueOf(storedCode);
		} catch (NumberFormatException e) {
			AndroidHelper.logProblem("Could not get purchase code from local key.", this);
			return null;
		}
		int skuHashCode = skuType.hashCode();
		return String.valueOf(algorithmConstant - skuHashCode);
	}

	/** Checks which upgrades a stored key unlocks. */
	private void verifyPurchasedFunctionality(String storedKey) {
		// A stored key does not record its SKU, so it is decoded against each SKU in turn, and a
		// flag is set only when that decode yields a payload matching a device account. Flags are
		// only ever set to true here, never cleared.
		String noAdsPayload = getPurchaseCodeFromStoredCode(storedKey, SKU_NO_ADS_MORE_EXERCISE_EVENTS);
		if (verifyNoAdsPurchase(noAdsPayload) != null)
			upgradeToRemoveAdsAndAllowUnlimitedHistoryOwned = true;

		String moreExercisesPayload = getPurchaseCodeFromStoredCode(storedKey, SKU_MORE_EXERCISES_AND_SETS);
		if (verifyMoreExercisesAndSetsPurchase(moreExercisesPayload) != null)
			upgradeToIncreaseNumberOfExercisesAndSetsOwned = true;

		String fullVersionPayload = getPurchaseCodeFromStoredCode(storedKey,
				SKU_FULL_VERSION);
		if (verifyFullVersionPurchase(fullVersionPayload) != null)
			upgradeToFullVersionOwned = true;
	}

	/**
	 * Runs in onCreate before billing setup, so upgrades recorded earlier apply before any store
	 * connection; each non-empty line is checked on its own.
	 */
	private void checkForPurchasedUpgrades() {
		if (getFileStreamPath(KEY_FILENAME).exists()) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = openFileInput(KEY_FILENAME);

				InputStreamReader inputStreamReader = new InputStreamReader(
						fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);

				StringBuilder sb = new StringBuilder();
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					if (!line.isEmpty()) { // In case of multiple lines.
						sb.append(line); 
						verifyPurchasedFunctionality(line);
					}
				}
			} catch (IOException e) {
				AndroidHelper.logException(e,
						"checkForPurchasedUpgrades IO",
						getApplicationContext());
			} finally {
				if (fileInputStream != null)
					try {
						fileInputStream.close();
					} catch (IOException e) {
						AndroidHelper
								.logException(e,
										"closing FileInputStream",
										getApplicationContext());
					}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		// Flags restored here may later be overwritten by the inventory result.
		checkForPurchasedUpgrades();
		// Sound loading runs on a background thread; playSound waits for it to finish.
		miscLoader = new MiscLoader(this);
		miscLoader.execute();
		getIabHelper();

		exceptionHandler = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {

				// Reports the thread name and the full stack trace to Google Analytics as a fatal
				// exception; the handler does nothing else with the exception.
				EasyTracker tracker = EasyTracker
						.getInstance(getApplicationContext());
				tracker.send(MapBuilder.createException(
						thread.getName() + ": "
								+ ExceptionUtils.getStackTrace(ex), true)
						.build());
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	public static Context context() {
		// Throws NullPointerException if called before onCreate has set app.
		return app.getApplicationContext();
	}

	/**
	 * Loads the two sounds off the main thread; the task's result is unused, and get() serves only
	 * to wait until it is done.
	 */
	private class MiscLoader extends AsyncTask<Void, Double, Void> {
		private final GymTrackerApplication application;
		private int successSound;
		private int countDownSound;
		private SoundPool soundPool;

		MiscLoader(GymTrackerApplication application) {
			super();
			this.application = application;
		}

		/**
		 * get() blocks the caller until doInBackground has returned, so soundPool and the sound
		 * ids are assigned before play is called.
		 */
		private void playSound(int sound, float fVolume) {
			// Waits until the sounds have been loaded.
			try {
				get();
			} catch (InterruptedException e) {
				AndroidHelper.logException(e, "playSound InterruptedException",
						application.getApplicationContext());
			} catch (ExecutionException e) {
				AndroidHelper.logException(e, "playSound ExecutionException",
						application.getApplicationContext());
			}
			// Same volume on left and right, priority 1, loop 0 so the sound plays once, and rate
			// 1f for normal speed.
			soundPool.play(sound, fVolume, fVolume, 1, 0, 1f);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Thread.currentThread().setName("MiscLoader");

			// Soundpool stuff
			soundPool = new SoundPool(2, AudioManager.STREAM_ALARM, 100);
			successSound = soundPool.load(application.getApplicationContext(),
					R.raw.success, 1);
			countDownSound = soundPool.load(
					application.getApplicationContext(), R.raw.countdown1, 1);

			return null;
		}

		public void playCountDownSound(float fVolume) {
			playSound(countDownSound, fVolume);
		}

		public void playSuccessSound(float fVolume) {
			playSound(successSound, fVolume);
		}

	}

	private MiscLoader miscLoader;

	/**
	 * True when the configured locale's country code contains "SE"; a null at any step gives
	 * false.
	 */
	private boolean isSwedish() {
		Resources res = getResources();
		if (res != null) {
			Configuration config = res.getConfiguration();
			if (config != null) {
				Locale locale = config.locale;
				if (locale != null) {
					String country = locale.getCountry();
					if (country != null && country.contains("SE")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Appends a fixed list of names; its caller has already created importExercises.
	 */
	private void getExercisesEnglish() {
		importExercises.add("Leg Press");
		importExercises.add("Bench Press");
		importExercises.add("Biceps Curls");
		importExercises.add("Bench Fly's");
		importExercises.add("Bent Over Rows");
		importExercises.add("Chin lifts");
		importExercises.add("Chest Press");
		importExercises.add("Cable Pull Down");
		importExercises.add("Cable Cross Over's");
		importExercises.add("Deadlift");
		importExercises.add("Dumbbell Lunges");
		importExercises.add("Flat Bench Press");
		importExercises.add("Heavy Dumbbell Shrugs");
		importExercises.add("Incline Bench Dumbbell curls");
		importExercises.add("Inclined Bench (30°)");
		importExercises.add("Leg Extension");
		importExercises.add("Lying Leg Curls");
		importExercises.add("Lat Pulldown");
		importExercises.add("Machine Tricep Dips");
		importExercises.add("Overhead Press");
		importExercises.add("Pec Deck");
		importExercises.add("Reverse Curl");
		importExercises.add("Seated Cable Row");
		importExercises.add("Standing Biceps");
		importExercises.add("Seated Cable Curls");
		importExercises.add("Swiss Ball Close Grip Press Up");
		importExercises.add("Single Arm Tricep Pullover");
		importExercises.add("Squats");
		importExercises.add("Shoulder Press");
		importExercises.add("Seated Dumbbell Side Lateral Raises");
		importExercises.add("Triceps Pushdown");
		importExercises.add("Wide Grip Pull-down");
	}

	// To give a chance to share import exercises between activities.
	public ArrayList<String> getImportExercises() {
		// Built only on the first call and then returned as the same list, so a change made by one
		// caller is seen by all.
		if (importExercises == null) {
			importExercises = new ArrayList<String>();
			if (isSwedish()) {
				getExercisesEnglish();
			} else {
				getExercisesEnglish();
			}
			// String.compareTo is case-sensitive: "Chest Press" sorts before "Chin lifts" since
			// 'e' < 'i', and at the same position a capital letter sorts before a lowercase one.
			Collections.sort(importExercises);
		}
		return importExercises;
	}

	/**
	 * Delegates to the loader, so this call blocks until the sounds have loaded.
	 */
	public void playCountDownSound(float fVolume) {
		miscLoader.playCountDownSound(fVolume);
	}

	public void playSuccessSound(float fVolume) {
		miscLoader.playSuccessSound(fVolume);
	}

	/**
	 * Returns -1 instead of throwing when the text is not an integer; "abc", for example, gives -1
	 * after an error log.
	 */
	private Integer getIntegerValue(String number) {
		Integer numAsInt = -1;
		try {
			numAsInt = Integer.valueOf(number);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Error interpreting number.");
		}
		return numAsInt;
	}
}
