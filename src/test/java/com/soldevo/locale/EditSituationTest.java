/*
 * Drives the home screen and the situation editor together under Robolectric and checks the
 * provider rows they leave. home() sets the start-up preferences and opens LocaleHomeActivity;
 * editor() builds the EditSituationActivity the home screen asked to start and waits until both
 * its condition and setting fragments show content; add() plays a built-in plug-in editor's round
 * trip back into the editor through receiveResult. situation() and component() seed rows, query()
 * and orderedNames() read them, and most steps wait with Background.waitFor because the lists fill
 * only after their data reaches the main looper.
 */
package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.soldevo.locale.Background.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.soldevo.locale.ui.activities.WifiSettingActivity;
import com.soldevo.locale.ui.activities.EditSituationActivity;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;
import com.soldevo.locale.ui.activities.TimeConditionActivity;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Situations created, edited, deleted, reordered, toggled, and the defaults edited, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public final class EditSituationTest {

	/**
	 * Name of the preferences file that holds the start-up flags set in home().
	 */
	private static final String MAIN = "com.soldevo.locale.preferences.main";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * JUnit runs this after every test, failed ones included.
	 */
	@After
	public void settle() throws Exception {
		Background.settle();
	}

	/** The home screen after the EULA was agreed; the defaults dialog only when asked for. */
	private LocaleHomeActivity home(final boolean defaultsSeen) {
		// Background.install() comes before the activity is built. Two flags are set true and the
		// third takes defaultsSeen; commit() writes at once, so the activity reads these values
		// when it is created. The keys are used as they stand.
		Background.install();
		LocaleHelper.getPreferences(app, MAIN).edit().putBoolean("apKKqbl0TqO4wqZXq7joMoOaVPbvMS", true)
				.putBoolean("hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1", true).putBoolean("wlVCnKrT1qO6vytuM4hVStTnx", defaultsSeen).commit();
		final LocaleHomeActivity activity = Robolectric.buildActivity(LocaleHomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Row {@code position} of the home list, bound by its adapter. */
	private static View row(final LocaleHomeActivity home, final int count, final int position) throws InterruptedException {
		// Waits until the adapter holds exactly count rows, then binds a fresh view for position
		// with no convertView; clicks on it go through the listeners the adapter set on that view.
		final ListFragment list = (ListFragment) home.getSupportFragmentManager().findFragmentByTag(SituationListFragment.class.getName());
		waitFor(() -> null != list.getListAdapter() && count == list.getListAdapter().getCount());
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/**
	 * Matches labels by the items' toString, clicks the first match, and on no match fails with
	 * every label the dialog holds.
	 */
	private static void clickItem(final AlertDialog dialog, final String label) {
		final ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (label.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		final List<String> all = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) all.add(items.getAdapter().getItem(i).toString());
		throw new AssertionError(label + " not in " + all);
	}

	/** Opens the editor the home screen started. */
	private static EditSituationActivity editor(final Activity from) throws InterruptedException {
		// The start is read from the for-result list; the next line also takes it off the plain
		// started list, so later lookups there begin after it. The editor counts as ready once the
		// content view of both the "conditions" and "settings" fragments is visible.
		final Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).getNextStartedActivity();
		assertEquals(EditSituationActivity.class.getName(), intent.getComponent().getClassName());
		final EditSituationActivity editor = Robolectric.buildActivity(EditSituationActivity.class, intent).setup().get();
		for (final String tag : new String[] { "conditions", "settings" }) {
			waitFor(() -> View.VISIBLE == editor.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.content).getVisibility());
		}
		return editor;
	}

	/** Home's add button, then the template of that title. */
	private EditSituationActivity fromTemplate(final String template) throws InterruptedException {
		// home(true) keeps the defaults dialog from opening over the template dialog.
		final LocaleHomeActivity home = home(true);
		clickItem(templates(home), template);
		return editor(home);
	}

	/** Home's add button: the template dialog. */
	private static AlertDialog templates(final LocaleHomeActivity home) throws InterruptedException {
		// button3 is the add button; the template dialog is found through its fragment's
		// class-name tag once that fragment exists.
		home.findViewById(android.R.id.button3).performClick();
		waitFor(() -> null != home.getSupportFragmentManager().findFragmentByTag(SituationTemplateDialogFragment.class.getName()));
		return (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(SituationTemplateDialogFragment.class.getName())).getDialog();
	}

	/**
	 * tag is "conditions" or "settings"; R.id.items holds that fragment's rows.
	 */
	private static ViewGroup items(final EditSituationActivity editor, final String tag) {
		return (ViewGroup) editor.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.items);
	}

	/** Adds the component of that label with its editor, run as the plug-in host would run it. */
	private static void add(final EditSituationActivity editor, final String tag, final String label, final Class<? extends Activity> editorClass, final boolean pickFirst) throws InterruptedException {
		// The main looper's clock is first moved on two seconds, running whatever falls due. The
		// plug-in editor is built from the exact intent the editor started, optionally with row 0
		// of its list clicked, and after finish() must report RESULT_OK; its result goes back
		// through receiveResult with that same intent so the editor matches it to its request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		editor.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.button1).performClick();
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), label);
		final ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(editorClass.getName(), started.intent.getComponent().getClassName());
		final Activity plugIn = Robolectric.buildActivity(editorClass, started.intent).setup().get();
		if (pickFirst) {
			final ListView list = (ListView) plugIn.findViewById(R.id.list);
			list.performItemClick(list.getChildAt(0), 0, 0);
		}
		plugIn.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(plugIn).getResultCode());
		shadowOf(editor).receiveResult(started.intent, shadowOf(plugIn).getResultCode(), shadowOf(plugIn).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads one column as strings from a path under the provider's authority, ordered by _id; the
	 * where text goes into the query as given, so callers quote literals themselves, e.g. "name =
	 * 'Gym'".
	 */
	private List<String> query(final String uri, final String column, final String where) {
		final List<String> result = new ArrayList<String>();
		final Cursor c = app.getContentResolver().query(android.net.Uri.parse("content://com.soldevo.locale.provider/" + uri), new String[] { column }, where, null, "_id");
		while (c.moveToNext()) {
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}

	/**
	 * Priority is set explicitly, so callers control the order; the situation is enabled.
	 */
	private long situation(final String name, final int priority) {
		final ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("priority", priority);
		values.put("enabled", 1);
		return ContentUris.parseId(app.getContentResolver().insert(SituationUris.CONTENT_URI, values));
	}

	/**
	 * A type-0 row pointing at this application's TimeConditionActivity, with a bundle for every
	 * day from 0 to 3,600,000 ms, midnight to one o'clock.
	 */
	private void component(final long situationId, final String blurb) throws Exception {
		final ContentValues values = new ContentValues();
		values.put("situation_id", situationId);
		values.put("type", 0);
		values.put("package", app.getPackageName());
		values.put("activity_class", TimeConditionActivity.class.getName());
		values.put("blurb", blurb);
		values.put("serialized_bundle", LocaleHelper.serializeBundle(TimeCondition.createArguments(new boolean[] { true, true, true, true, true, true, true }, 0, 3600000)));
		app.getContentResolver().insert(ComponentColumns.componentsUri, values);
	}

	/** A blank situation with a name, a built-in condition and a built-in setting is stored, with the default situation. */
	@Test
	public void createBlankWithConditionAndSetting() throws Exception {
		// Time is added without picking and wifi with its first row picked; rows come back ordered
		// by _id, so types [0, 1] mean the condition was stored before the setting. Saving also
		// leaves a situation at priority Integer.MAX_VALUE carrying the localised defaults name.
		final EditSituationActivity editor = fromTemplate(app.getString(R.string.template_no_template_title));
		((EditText) editor.findViewById(R.id.text2)).setText("Gym");
		add(editor, "conditions", app.getString(R.string.time_name), TimeConditionActivity.class, false);
		add(editor, "settings", app.getString(R.string.wifi_name), WifiSettingActivity.class, true);
		assertEquals(2, items(editor, "conditions").getChildCount() + items(editor, "settings").getChildCount());
		editor.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		final String id = query("situations", "_id", "name = 'Gym'").get(0);
		assertEquals("[0, 1]", query("components", "type", "situation_id = " + id).toString());
		assertEquals(app.getString(R.string.wifi_blurb_on), query("components", "blurb", "type = 1").get(0));
		assertEquals("[" + app.getString(R.string.editsituation_defaults_name) + "]", query("situations", "name", "priority = " + Integer.MAX_VALUE).toString());
	}

	/** An editor's result without a blurb, or whose bundle can't be serialised, adds no component; a good one adds one. */
	@Test
	public void badEditorResultsRefused() throws Exception {
		// Each bad result is returned with RESULT_OK to the time condition's request and must
		// leave the conditions list empty; a normal round trip afterwards must add exactly one
		// row.
		final EditSituationActivity editor = fromTemplate(app.getString(R.string.template_no_template_title));
		final Bundle unstorable = new Bundle();
		unstorable.putSerializable("x", new Serializable() { }); // holds this test, which isn't Serializable
		for (final Intent result : new Intent[] { new Intent().putExtra("com.soldevo.locale.intent.extra.BUNDLE", new Bundle()),
				new Intent().putExtra("com.soldevo.locale.intent.extra.BLURB", "b").putExtra("com.soldevo.locale.intent.extra.BUNDLE", unstorable) }) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			editor.getSupportFragmentManager().findFragmentByTag("conditions").getView().findViewById(R.id.button1).performClick();
			clickItem(ShadowAlertDialog.getLatestAlertDialog(), app.getString(R.string.time_name));
			shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, items(editor, "conditions").getChildCount());
		}
		add(editor, "conditions", app.getString(R.string.time_name), TimeConditionActivity.class, false);
		assertEquals(1, items(editor, "conditions").getChildCount());
	}

	/** Each template the add dialog offers opens the editor; "Asleep" creates its two time conditions and its volume setting. */
	@Test
	public void templateCreatesItsComponents() throws Exception {
		final LocaleHomeActivity home = home(true);
		// count starts at 1 so the first pass runs, then takes the dialog's item count, so every
		// template is clicked once, with the dialog reopened each time. Each click must start
		// EditSituationActivity for a result; the assertion message names the template that
		// failed.
		for (int i = 0, count = 1; i < count; i++) {
			final AlertDialog dialog = templates(home);
			count = dialog.getListView().getAdapter().getCount();
			shadowOf(dialog).clickOnItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			final ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
			assertNotNull(dialog.getListView().getAdapter().getItem(i).toString(), started);
			assertEquals(EditSituationActivity.class.getName(), started.intent.getComponent().getClassName());
		}
		// "Asleep" is saved untouched; its rows by _id must be two conditions, then one setting.
		fromTemplate(app.getString(R.string.template_asleep_title)).finish();
		final String id = query("situations", "_id", "name = '" + app.getString(R.string.template_asleep_title) + "'").get(0);
		assertEquals("[0, 0, 1]", query("components", "type", "situation_id = " + id).toString());
	}

	/** An empty name is not stored; the field's hint is saved instead. */
	@Test
	public void emptyNameSavesHint() throws Exception {
		// The name field is emptied before saving; the query skips the defaults row by its
		// priority.
		final EditSituationActivity editor = fromTemplate(app.getString(R.string.template_asleep_title));
		((EditText) editor.findViewById(R.id.text2)).setText("");
		editor.finish();
		assertEquals("[" + app.getString(R.string.editsituation_untitled) + "]", query("situations", "name", "priority != " + Integer.MAX_VALUE).toString());
	}

	/** Renaming and removing a component of a stored situation change its rows. */
	@Test
	public void renameAndRemoveComponent() throws Exception {
		// Two components of one situation; after renaming it and removing the first listed
		// component through its icon2, saving must leave the new name and one component row.
		final long id = situation("Old", 0);
		component(id, "first");
		component(id, "second");
		final LocaleHomeActivity home = home(true);
		row(home, 1, 0).performClick();
		final EditSituationActivity editor = editor(home);
		// Waits for both stored component rows and for the conditions list to hold three children.
		waitFor(() -> 2 == query("components", "_id", null).size() && 3 == items(editor, "conditions").getChildCount());
		((EditText) editor.findViewById(R.id.text2)).setText("New");
		items(editor, "conditions").getChildAt(0).findViewById(R.id.icon2).performClick();
		assertEquals(1, items(editor, "conditions").getChildCount());
		editor.finish();
		assertEquals("[New]", query("situations", "name", "_id = " + id).toString());
		assertEquals(1, query("components", "_id", "situation_id = " + id).size());
	}

	/** Opens the one stored situation from home, once its one condition is listed. */
	private EditSituationActivity openWithOneCondition() throws InterruptedException {
		// The caller must have seeded exactly one situation with one component before calling
		// this.
		final LocaleHomeActivity home = home(true);
		row(home, 1, 0).performClick();
		final EditSituationActivity editor = editor(home);
		waitFor(() -> 1 == items(editor, "conditions").getChildCount());
		return editor;
	}

	/** A component edited, then opened again and confirmed unchanged, keeps the edit, which is stored. */
	@Test
	public void reopenedEditConfirmedUnchangedIsKept() throws Exception {
		// The result sets alternate days and a two-hour window, 0 to 7,200,000 ms.
		final long id = situation("Gym", 0);
		component(id, "first");
		final EditSituationActivity editor = openWithOneCondition();
		final Intent result = new Intent().putExtra("com.soldevo.locale.intent.extra.BLURB", "edited").putExtra("com.soldevo.locale.intent.extra.BUNDLE",
				TimeCondition.createArguments(new boolean[] { true, false, true, false, true, false, true }, 0, 7200000));
		// Two rounds: tap the row, which starts its editor, and return the same result; the second
		// round is the reopened edit confirmed unchanged. The row's text and the stored blurb must
		// both read "edited".
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			items(editor, "conditions").getChildAt(0).performClick();
			shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("edited", ((TextView) items(editor, "conditions").getChildAt(0).findViewById(R.id.text2)).getText().toString());
		editor.finish();
		assertEquals("[edited]", query("components", "blurb", "situation_id = " + id).toString());
	}

	/** Components deleted while the editor is open leave its list. */
	@Test
	public void componentsDeletedWhileOpenLeaveTheList() throws Exception {
		final long id = situation("Gym", 0);
		component(id, "first");
		final EditSituationActivity editor = openWithOneCondition();
		// Deleted through the resolver while the editor is open; the list must empty with no
		// action in the editor.
		app.getContentResolver().delete(ComponentColumns.componentsUri, "situation_id = ?", new String[] { String.valueOf(id) });
		waitFor(() -> 0 == items(editor, "conditions").getChildCount());
	}

	/** A stored component of an installed plug-in that the compatibility list blacklists says so when tapped. */
	@Test
	public void blacklistedPlugInIsReportedWhenTapped() throws Exception {
		// The application's cache object outlives this test, so the shipped configuration is kept
		// and put back in the finally block. The replacement comes through the private
		// constructor, with a plug-in list naming com.example.bad, its edit activity,
		// max_version_code 5 and the malicious element set to true.
		final AppContainer container = LocaleApplication.getCache(app);
		final Configuration2 shipped = container.getConfiguration();
		final Constructor<Configuration2> constructor = Configuration2.class.getDeclaredConstructor(String.class, GenericConfig.class, PluginRegistry2.class);
		constructor.setAccessible(true);
		container.configuration = constructor.newInstance("test", shipped.genericConfig, new PluginRegistry2(new ByteArrayInputStream(("<configuration><plugins>"
				+ "<plugin><type>0</type><package>com.example.bad</package><activity>com.example.bad.Edit</activity>"
				+ "<max_version_code>5</max_version_code><malicious>true</malicious></plugin></plugins></configuration>").getBytes("UTF-8"))));
		try {
			// The installed package has version code 3, below the listed maximum of 5.
			final PackageInfo info = new PackageInfo();
			info.packageName = "com.example.bad";
			info.versionCode = 3;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			shadowOf(app.getPackageManager()).installPackage(info);
			final ContentValues values = new ContentValues();
			values.put("situation_id", situation("Gym", 0));
			values.put("type", 0);
			values.put("package", "com.example.bad");
			values.put("activity_class", "com.example.bad.Edit");
			values.put("blurb", "bad");
			values.put("serialized_bundle", LocaleHelper.serializeBundle(new Bundle()));
			app.getContentResolver().insert(ComponentColumns.componentsUri, values);
			final EditSituationActivity editor = openWithOneCondition();
			// Tapping the stored component must show PlugInErrorDialog with the message naming the
			// package.
			items(editor, "conditions").getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			final AlertDialog dialog = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(PlugInErrorDialog.class.getName())).getDialog();
			assertEquals(app.getString(R.string.editsituation_dialog_malicious_plugin_message, "com.example.bad"), shadowOf(dialog).getMessage().toString());
		} finally {
			container.configuration = shipped;
		}
	}

	/** Leaving a stored situation's editor before its name has loaded keeps the stored name. */
	@Test
	public void leavingBeforeTheNameLoadsKeepsIt() throws Exception {
		final long id = situation("Gym", 0);
		final LocaleHomeActivity home = home(true);
		row(home, 1, 0).performClick();
		final Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		// started without idling the main thread, so the name's row has not been delivered yet
		final EditSituationActivity editor = Robolectric.buildActivity(EditSituationActivity.class, intent).create().start().resume().get();
		// With the name not yet delivered the field is empty, yet saving must keep "Gym", unlike
		// emptyNameSavesHint, where an emptied loaded name saves the hint.
		assertEquals("", ((EditText) editor.findViewById(R.id.text2)).getText().toString());
		editor.finish();
		assertEquals("[Gym]", query("situations", "name", "_id = " + id).toString());
	}

	/** Deleting removes the situation, its components and its metadata row. */
	@Test
	public void deleteRemovesSituationAndComponents() throws Exception {
		final long id = situation("Work", 0);
		component(id, "c");
		final LocaleHomeActivity home = home(true);
		// icon2 on a home row asks for deletion, and the positive button confirms it; no situation
		// or component row may remain.
		row(home, 1, 0).findViewById(R.id.icon2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(DeleteSituationDialogFragment.class.getName())).getDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(query("situations", "_id", null).isEmpty());
		assertTrue(query("components", "_id", null).isEmpty());
	}

	/** The priority mode of the home screen moves a situation and stores consecutive priorities. */
	@Test
	public void reorderChangesPriorities() throws Exception {
		// Priorities 0, 1 and 2 give the order A, B, C; row() waits for all three before the menu
		// opens.
		final long a = situation("A", 0), b = situation("B", 1), c = situation("C", 2);
		final LocaleHomeActivity home = home(true);
		row(home, 3, 0);
		// A PopupMenu supplies an empty Menu for the home screen to fill; its priority item then
		// switches to SituationListHoneycombFragment.
		final Menu menu = new PopupMenu(home, home.getWindow().getDecorView()).getMenu();
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		menu.performIdentifierAction(R.id.menu_item_priority, 0);
		waitFor(() -> null != home.getSupportFragmentManager().findFragmentByTag(SituationListHoneycombFragment.class.getName()));
		final SituationListHoneycombFragment fragment = (SituationListHoneycombFragment) home.getSupportFragmentManager().findFragmentByTag(SituationListHoneycombFragment.class.getName());
		// Four children: three situation rows and the drop placeholder.
		waitFor(() -> null != fragment.itemsLayout && 4 == fragment.itemsLayout.getChildCount());
		// Moving position 0 to position 3 puts A after C, so the provider order becomes B, C, A,
		// with each priority one more than the one before.
		SituationListHoneycombFragment.reprioritize(fragment, 0, 3);
		waitFor(() -> "[B, C, A]".equals(orderedNames().toString()));
		assertEquals(Long.parseLong(query("situations", "priority", "_id = " + b).get(0)) + 1, Long.parseLong(query("situations", "priority", "_id = " + c).get(0)));
		assertEquals(Long.parseLong(query("situations", "priority", "_id = " + c).get(0)) + 1, Long.parseLong(query("situations", "priority", "_id = " + a).get(0)));
		// The list reloads in the new order, and the next drag (C above B) moves by it.
		waitFor(() -> "[B, C, A]".equals(shownNames(fragment).toString()));
		// positions maps situation ids to their current rows, so this move follows the reloaded
		// order: C to B's place gives C, B, A.
		SituationListHoneycombFragment.reprioritize(fragment, fragment.positions.get(c), fragment.positions.get(b));
		waitFor(() -> "[C, B, A]".equals(orderedNames().toString()) && "[C, B, A]".equals(shownNames(fragment).toString()));
	}

	private static List<String> shownNames(final SituationListHoneycombFragment fragment) {
		final List<String> result = new ArrayList<String>();
		// The visibility test sits in the loop condition, so while the content is hidden the
		// result is empty.
		for (int i = 0; View.VISIBLE == fragment.getView().findViewById(R.id.content).getVisibility() && i < fragment.itemsLayout.getChildCount(); i++) {
			// Situation rows carry their id; the drop placeholder after them does not.
			if (fragment.itemsLayout.getChildAt(i).getTag() instanceof Long) {
				result.add(((TextView) fragment.itemsLayout.getChildAt(i).findViewById(R.id.text1)).getText().toString());
			}
		}
		return result;
	}

	private List<String> orderedNames() {
		final List<String> result = new ArrayList<String>();
		// Provider order by priority, lowest first.
		final Cursor c = app.getContentResolver().query(SituationUris.CONTENT_URI, new String[] { "name" }, null, null, "priority ASC");
		while (c.moveToNext()) {
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}

	/** The status dialog's checkbox disables the situation, and the dialog then shows it disabled. */
	@Test
	public void statusDialogDisables() throws Exception {
		final long id = situation("Home", 0);
		final LocaleHomeActivity home = home(true);
		// icon1 opens the status dialog; its last row shows the enabled or disabled text.
		row(home, 1, 0).findViewById(R.id.icon1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final DialogFragment status = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(SituationStatusDialogFragment.class.getName());
		final ViewGroup rows = (ViewGroup) status.getDialog().findViewById(R.id.items);
		waitFor(() -> rows.getChildCount() > 0 && app.getString(R.string.home_dialog_situation_status_enabled).equals(((TextView) rows.getChildAt(rows.getChildCount() - 1)).getText().toString()));
		final CheckBox enabled = (CheckBox) status.getDialog().findViewById(R.id.toggle1);
		assertTrue(enabled.isChecked());
		// The row is checked with no wait, so the click writes enabled = 0 at once; the dialog's
		// last row and the checkbox follow afterwards.
		enabled.performClick();
		assertEquals("[0]", query("situations", "enabled", "_id = " + id).toString());
		waitFor(() -> app.getString(R.string.home_dialog_situation_status_disabled).equals(((TextView) rows.getChildAt(rows.getChildCount() - 1)).getText().toString()));
		assertFalse(enabled.isChecked());
	}

	/** The defaults dialog of the home screen opens the default situation in the editor, without conditions. */
	@Test
	public void defaultsDialogOpensDefaultSituation() throws Exception {
		situation("Work", 0);
		final long defaults = situation(app.getString(R.string.editsituation_defaults_name), Integer.MAX_VALUE);
		// home(false) lets the defaults dialog open; its positive button starts the editor with
		// the defaults row's URI as data.
		final LocaleHomeActivity home = home(false);
		waitFor(() -> null != home.getSupportFragmentManager().findFragmentByTag(DefaultsDialogFragment.class.getName()));
		final AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(DefaultsDialogFragment.class.getName())).getDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// peek leaves the start queued, so editor() can still read it.
		final Intent intent = shadowOf(home).peekNextStartedActivity();
		assertEquals(ContentUris.withAppendedId(SituationUris.CONTENT_URI, defaults), intent.getData());
		final EditSituationActivity editor = editor(home);
		// The defaults situation's editor hides the conditions fragment, shows its localised name
		// in a disabled field, and still has a settings fragment.
		waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("conditions").isHidden());
		final EditText name = (EditText) editor.findViewById(R.id.text2);
		assertEquals(app.getString(R.string.editsituation_defaults_name), name.getText().toString());
		assertFalse(name.isEnabled());
		assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("settings"));
	}
}
