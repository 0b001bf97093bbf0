/*
 * Robolectric tests that drive LocaleHomeActivity through the app's start: the configuration load,
 * the EULA decline and agree paths, the situation list, the menu, the survey card and the engine
 * toggle. Most tests first store the agreement flags with agreed(), then call start(), which
 * installs Background, brings the activity up and drains the main looper. Work on other threads is
 * awaited by polling with Background.waitFor or by joining threads found by name. Engine state is
 * read back through BootReceiver's component setting and the ENABLED preference, and settle() runs
 * after every test.
 */
package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.soldevo.locale.Background.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.soldevo.locale.service.SituationService;
import com.soldevo.locale.service.receivers.external.BootReceiver;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts, the home screen with its EULA, list, menu and engine toggle. */
@RunWith(RobolectricTestRunner.class)
public final class HomeTest {

	/**
	 * Name of the shared preferences file that agreed() writes and that the tests read back.
	 */
	private static final String MAIN = "com.soldevo.locale.preferences.main";
	/**
	 * Key that eulaAgreeEnablesEngine expects to be true after the positive EULA button is
	 * clicked.
	 */
	private static final String EULA = "apKKqbl0TqO4wqZXq7joMoOaVPbvMS";
	/**
	 * Key that toggleTurnsEngineOffAndOn expects to follow the switch: false after the first
	 * click, true after the second.
	 */
	private static final String ENABLED = "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1";

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void settle() throws Exception {
		// Lets the Background helper finish work started during the test, as the other test
		// classes here do in their own after-methods.
		Background.settle();
	}

	private LocaleHomeActivity start() throws InterruptedException {
		// Background is installed before the activity exists, and setup() then runs create through
		// resume.
		Background.install();
		final LocaleHomeActivity activity = Robolectric.buildActivity(LocaleHomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Drains tasks posted to the main looper during startup, so that fragment transactions
		// queued there have run before the caller looks for fragments.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void agreed() {
		// commit() writes synchronously, so both flags are stored before start() builds the
		// activity that reads them.
		LocaleHelper.getPreferences(app, MAIN).edit().putBoolean(EULA, true).putBoolean(ENABLED, true).commit();
	}

	private boolean bootReceiverEnabled() {
		// Only an explicit ENABLED state counts, so a component left in its default state reads as
		// false; this is what eulaAgreeEnablesEngine asserts before agreement.
		return PackageManager.COMPONENT_ENABLED_STATE_ENABLED == app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class));
	}

	private static void join(final String threadName) throws InterruptedException {
		// getAllStackTraces lists only live threads, so a named thread that has already ended is
		// not joined and the method returns at once.
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (threadName.equals(thread.getName())) {
				// Each matching thread gets up to 5 seconds; a timeout does not fail here, and the
				// assertions that follow catch it.
				thread.join(5000);
			}
		}
	}

	private static AlertDialog eula(final LocaleHomeActivity activity) throws InterruptedException {
		// The EULA fragment is added asynchronously under its class name as tag, so the test polls
		// until it appears before taking its dialog.
		waitFor(() -> null != activity.getSupportFragmentManager().findFragmentByTag(EulaDialogFragment.class.getName()));
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(EulaDialogFragment.class.getName())).getDialog();
	}

	/** The process starts: the configuration is loaded from the app's assets. */
	@Test
	public void appStartLoadsConfiguration() {
		// Checks only that the key is present in the loaded generic configuration, not what value
		// it holds.
		assertTrue(LocaleApplication.getCache(app).getConfiguration().genericConfig.hasInteger("lvMlH8bSWzmOqGoPSzusmtV4O"));
	}

	/** A fresh install shows the EULA; declining closes the app. */
	@Test
	public void eulaDeclineFinishes() throws Exception {
		final LocaleHomeActivity activity = start();
		final AlertDialog dialog = eula(activity);
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The click's handling is posted to the main looper, so the looper must be drained before
		// isFinishing() reflects the decline.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** Agreeing enables the engine's components, keeps the list and adds the home fragments. */
	@Test
	public void eulaAgreeEnablesEngine() throws Exception {
		final LocaleHomeActivity activity = start();
		assertFalse(bootReceiverEnabled());
		eula(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Agreement work runs on a thread with this name, and the preference and component checks
		// below are only meaningful after it ends.
		join("EulaAgreeThread");
		assertTrue(LocaleHelper.getPreferences(app, MAIN).getBoolean(EULA, false));
		assertTrue(bootReceiverEnabled());
		// The list stays; the home helper fragments (toggle, licence and integrity gates) follow.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SituationListFragment.class.getName()).isVisible());
		waitFor(() -> null != activity.getSupportFragmentManager().findFragmentByTag(HomeToggleFragment.class.getName()));
	}

	/** Situations put into the provider show by name, in priority order. */
	@Test
	public void listShowsSituationsInPriorityOrder() throws Exception {
		agreed();
		// Work is inserted first with priority 2 and Home second with priority 1, so rows in
		// insertion order would read Work, Home; the asserts expect Home, Work, which shows that
		// the lower priority value is listed first.
		for (final Object[] row : new Object[][] { { "Work", 2 }, { "Home", 1 } }) {
			final ContentValues values = new ContentValues();
			values.put("name", (String) row[0]);
			values.put("enabled", 1);
			values.put("priority", (Integer) row[1]);
			app.getContentResolver().insert(SituationUris.CONTENT_URI, values);
		}
		final LocaleHomeActivity activity = start();
		final ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag(SituationListFragment.class.getName());
		// The adapter is filled after a background load, so the test polls until both inserted
		// rows are counted.
		waitFor(() -> null != list.getListAdapter() && 2 == list.getListAdapter().getCount());
		final ViewGroup listView = list.getListView();
		final String[] names = new String[2];
		for (int i = 0; i < 2; i++) {
			// Passing null as the recycled view makes the adapter inflate a fresh row for each
			// position.
			names[i] = ((TextView) list.getListAdapter().getView(i, null, listView).findViewById(R.id.text1)).getText().toString();
		}
		assertEquals("Home", names[0]);
		assertEquals("Work", names[1]);
	}

	/** The plug-ins item searches the market; the support item opens SupportActivity. */
	@Test
	public void menuPluginsAndSupport() throws Exception {
		agreed();
		final LocaleHomeActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_plugins);
		final Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The query's quotes are kept literally, and the space inside them is encoded as %20.
		assertEquals("market://search?q=\"Locale%20plug-in\"", market.getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_support);
		assertEquals("com.soldevo.locale.ui.activities.SupportActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The survey card stays hidden behind its gates; shown as they show it, "Good" opens the rating dialog and removes the card. */
	@Test
	public void surveyCardShowsAndAnswers() throws Exception {
		agreed();
		final FragmentManager fragments = start().getSupportFragmentManager();
		final String tag = HomeSurveyFragment.class.getName();
		// The survey fragment is added hidden, so the test waits until it exists and is hidden
		// before showing it itself.
		waitFor(() -> null != fragments.findFragmentByTag(tag) && fragments.findFragmentByTag(tag).isHidden());
		final Fragment card = fragments.findFragmentByTag(tag);
		// What evaluateSurveyConditions commits once every condition holds.
		fragments.beginTransaction().show(card).commitAllowingStateLoss();
		// isShown() also requires every ancestor view to be visible, not just the card's own view.
		waitFor(() -> card.isVisible() && card.getView().isShown());
		card.getView().findViewById(R.id.button1).performClick();
		waitFor(() -> null != fragments.findFragmentByTag(SurveyPositiveDialogFragment.class.getName()));
		assertTrue(((DialogFragment) fragments.findFragmentByTag(SurveyPositiveDialogFragment.class.getName())).getDialog().isShowing());
		// Answering removes the card fragment entirely, so the lookup by tag returns null.
		assertNull(fragments.findFragmentByTag(tag));
		assertTrue(LocaleHelper.getPreferences(app, MAIN).getBoolean("GgHms2BWvCZ57ZpSHV2xS41jleeYSj", false));
	}

	/** The home toggle turns the engine's components off, then on again. */
	@Test
	public void toggleTurnsEngineOffAndOn() throws Exception {
		agreed();
		// Enabling the components first puts the engine in the on state, so the first click in the
		// loop below turns it off.
		SituationService.enableComponents(app);
		final LocaleHomeActivity activity = start();
		// The switch is found by walking the window's whole view tree, since the test holds no
		// reference to the toggle fragment's views.
		final Switch toggle = find(activity.getWindow().getDecorView());
		assertNotNull(toggle);
		// Two passes: the first click expects everything off, the second expects everything on
		// again.
		for (final boolean expected : new boolean[] { false, true }) {
			waitFor(() -> View.VISIBLE == toggle.getVisibility() && toggle.isEnabled());
			toggle.performClick();
			// The toggle's work runs on a thread named after HomeToggleFragment's simple name,
			// which is joined before the state is read.
			join(HomeToggleFragment.class.getSimpleName());
			assertEquals(expected, bootReceiverEnabled());
			// The default is the opposite of the expected value, so a missing key fails the
			// assertion instead of passing by accident.
			assertEquals(expected, LocaleHelper.getPreferences(app, MAIN).getBoolean(ENABLED, !expected));
			waitFor(() -> expected == toggle.isChecked());
		}
	}

	/**
	 * Depth-first search that returns the first Switch met in child order, or null when the tree
	 * holds none.
	 */
	private static Switch find(final View view) {
		if (view instanceof Switch) {
			return (Switch) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final Switch found = find(((ViewGroup) view).getChildAt(i));
				if (null != found) {
					return found;
				}
			}
		}
		return null;
	}
}
