/*
 * Robolectric tests that drive the category screen of the main activity through clicks and then
 * check both the views and the database. Each test begins in startAndOpenCategories, which
 * registers an account, starts the activity, answers the first profile dialog, stores one exercise
 * and opens the screen from the drawer. group, edit, create and text then find a category header
 * by its shown name, open its edit dialog, add a category or read a label. Each click is followed
 * by AppIdle.settle before any view or row is read, and the fields activity, app, db, list and
 * curl are filled anew by each test.
 */
package se.norroren.gymtracker.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.norroren.gymtracker.AppIdle;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.main.GymTrackerActivity;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.monetization.billing.BillingResponse;

@RunWith(RobolectricTestRunner.class)
public class ManageCategoriesFragmentTest {
	GymTrackerActivity activity;
	GymTrackerApplication app;
	DatabaseHelper db;
	ExpandableListView list;
	ExerciseTemplate curl;

	/** ORMLite keeps its helper in a static across tests: none is passed on to or from a test. */
	@Before
	@After
	public void dropDatabaseHelper() {
		OpenHelperManager.setHelper(null);
	}

	/** A new user starts the app, names a profile, has a "Curl" in Biceps and opens drawer row 4. */
	void startAndOpenCategories(String accountName, boolean buyFullVersion) {
		// The account is registered before the activity is built, so it already exists when the
		// activity starts.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account(accountName, "com.google"));
		activity = Robolectric.buildActivity(GymTrackerActivity.class).setup().visible().get();
		app = (GymTrackerApplication) activity.getApplication();
		db = app.getDatabaseHelper();
		AppIdle.settle();
		// For a new user the latest dialog after start is the profile dialog; entering "Anna" and
		// pressing OK creates the profile that is read back below.
		Dialog profileDialog = ShadowDialog.getLatestDialog();
		((EditText) profileDialog.findViewById(R.id.profileNameEditText)).setText("Anna");
		profileDialog.findViewById(R.id.okButton).performClick();
		AppIdle.settle();
		Profile anna = db.getProfile("Anna");
		// The day is created with number 1, which the exercise row later shows as "Day 1".
		ScheduleDay day = db.createDaySchedule(anna.getScheduleWeek(), 1);
		curl = new ExerciseTemplate("Curl", anna, day, -1);
		curl.setRest(90);
		// The colour at index 1 is read again in the test, where the row must show its name.
		curl.setColor(db.getAllColors().get(1));
		// The exercise is joined to the first "Biceps" category only, which raises Biceps to 7
		// exercises (six samples plus Curl).
		db.createExerciseTemplate(curl, Collections.singletonList(db.getCategories("Biceps").get(0)));
		if (buyFullVersion) {
			// The purchase is set to succeed before it is started; the free-user test never does
			// this, and there the buy button leaves the upgrade unowned.
			BillingResponse.letNextPurchaseSucceedForTest();
			app.initiateBuyFullVersion(activity);
		}
		ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
		// Drawer position 4, passed as both position and id, opens the category screen; its list
		// exists only after the settle.
		drawer.performItemClick(null, 4, 4);
		AppIdle.settle();
		list = (ExpandableListView) activity.findViewById(R.id.categoryListView);
	}

	/**
	 * Builds a fresh header for each group and compares its name label, so the view returned is
	 * not the one on screen, though its edit button still opens the dialog. Returns null when no
	 * name matches, which tests use to prove a category is gone; edit on such a name would throw.
	 */
	View group(String name) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			View header = adapter.getGroupView(i, false, null, list);
			if (name.equals(((TextView) header.findViewById(R.id.categoryNameTextView)).getText().toString())) {
				return header;
			}
		}
		return null;
	}

	Dialog edit(String name) {
		group(name).findViewById(R.id.editCategoryButton).performClick();
		AppIdle.settle();
		return ShadowDialog.getLatestDialog();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void freeUserSeesCategoriesWithExercisesAndBuyingLeavesThemLocked() {
		startAndOpenCategories("free@example.com", false);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// A free user sees 11 categories; the full-version test reaches 12 after adding exactly
		// one.
		assertEquals(11, adapter.getGroupCount());
		assertEquals("[7]", text(group("Biceps"), R.id.numberOfExercisesInCategorytextView));
		// Group 2 is Biceps: the user's exercise first, then the six samples. A sample's row is
		// recycled for the user's exercise.
		View userRow = adapter.getChildView(2, 0, false, adapter.getChildView(2, 1, false, null, list), list);
		assertEquals("Curl", text(userRow, R.id.exerciseNameTextView));
		assertEquals(View.VISIBLE, userRow.findViewById(R.id.editExerciseButton).getVisibility());
		assertEquals("Day 1", text(userRow, R.id.dayTextView));
		assertEquals("Rest 90 s", text(userRow, R.id.exerciseRestValueText));
		assertEquals(db.getAllColors().get(1).getName(), text(userRow, R.id.exerciseColorText));
		assertEquals("Barbell Preacher Curl", text(adapter.getChildView(2, 1, false, null, list), R.id.exerciseNameTextView));
		// The add button is hidden for a free user, which is why create is only used after a
		// purchase.
		assertEquals(View.GONE, activity.findViewById(R.id.addCategoryButton).getVisibility());

		Dialog dialog = edit("Biceps");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.noteContainer).getVisibility());
		assertFalse(dialog.findViewById(R.id.exerciseCategoryNameEditText).isEnabled());
		dialog.findViewById(R.id.buyFullVersionButton).performClick();
		// Pressing buy inside the dialog does not grant the upgrade in this test.
		assertFalse(app.isUpgradeToFullVersionOwned());
		((EditText) dialog.findViewById(R.id.exerciseCategoryNameEditText)).setText("Arms");
		// Text is typed into the disabled name field and confirmed, yet the database keeps Biceps
		// and gains no "Arms".
		dialog.findViewById(R.id.positive_button).performClick();
		AppIdle.settle();
		assertNull(db.getExerciseCategory("Arms"));
		assertEquals(1, db.getCategories("Biceps").size());
	}

	@Test
	public void theMenuDialogClosedWithBackLeavesTheScreen() throws Exception {
		// The dialog that an earlier test's screen left tracked is not this app's.
		Field tracked = ManageCategoriesFragment.class.getDeclaredField("thisFragment");
		tracked.setAccessible(true);
		tracked.set(null, null);
		((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper().addProfile("Anna", 1);
		activity = Robolectric.buildActivity(GymTrackerActivity.class).setup().visible().get();
		AppIdle.settle();
		shadowOf(activity).clickMenuItem(R.id.manage_categories_action);
		AppIdle.settle();
		FragmentManager fragments = activity.getSupportFragmentManager();
		((DialogFragment) fragments.findFragmentByTag(ManageCategoriesFragment.MANAGE_CATEGORIES_FRAGMENT_TAG)).getDialog().onBackPressed();
		AppIdle.settle();
		assertNull(fragments.findFragmentByTag(ManageCategoriesFragment.MANAGE_CATEGORIES_FRAGMENT_TAG));
	}

	void create(String name) {
		activity.findViewById(R.id.addCategoryButton).performClick();
		AppIdle.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.exerciseCategoryNameEditText)).setText(name);
		dialog.findViewById(R.id.positive_button).performClick();
		AppIdle.settle();
	}

	@Test
	public void fullVersionCreatesRenamesAndDeletesCategories() {
		startAndOpenCategories("paid@example.com", true);
		assertTrue(app.isUpgradeToFullVersionOwned());
		// "Core" is entered twice and an empty name once; only one category is added, so 11
		// becomes 12 and one "Core" exists.
		create("Core");
		create("Core");
		create("");
		assertEquals(12, list.getExpandableListAdapter().getGroupCount());
		assertEquals(1, db.getCategories("Core").size());
		assertEquals("[0]", text(group("Core"), R.id.numberOfExercisesInCategorytextView));

		Dialog dialog = edit("Core");
		// With the full version the note in the edit dialog is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.noteContainer).getVisibility());
		((EditText) dialog.findViewById(R.id.exerciseCategoryNameEditText)).setText("Abs & core");
		dialog.findViewById(R.id.positive_button).performClick();
		AppIdle.settle();
		// The rename removes the old name from both the database and the list.
		assertNull(db.getExerciseCategory("Core"));
		assertNull(group("Core"));
		ExerciseCategory absAndCore = db.getCategories("Abs & core").get(0);
		// Curl is joined here so that the deletion below has an exercise attached to the category.
		db.createJoinCategoryExerciseTemplate(absAndCore, curl);

		dialog = edit("Abs & core");
		dialog.findViewById(R.id.removeCategoryButton).performClick();
		AppIdle.settle();
		// Answering no in the confirm dialog keeps the category.
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		AppIdle.settle();
		assertEquals(1, db.getCategories("Abs & core").size());
		// The edit dialog is still open, so its remove button is pressed again.
		dialog.findViewById(R.id.removeCategoryButton).performClick();
		AppIdle.settle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) confirm.findViewById(R.id.deleteCategoryMsg)).getText().toString().contains("Abs & core"));
		confirm.findViewById(R.id.positive_button).performClick();
		AppIdle.settle();
		assertNull(group("Abs & core"));
		assertNull(db.getExerciseCategory("Abs & core"));
		// Confirming the deletion also closes the edit dialog.
		assertFalse(dialog.isShowing());
		// The exercise stays, joined to Biceps only.
		assertEquals("Curl", db.getExerciseTemplate(curl.getID()).getName());
		assertEquals(Collections.singletonList(db.getCategories("Biceps").get(0)), db.lookupCategoriesForExerciseTemplate(curl, false));
	}
}
