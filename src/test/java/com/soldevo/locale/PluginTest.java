/*
 * Checks how the app finds and talks to plug-ins, under Robolectric and its package-manager
 * shadow. Fake packages are installed with an exported edit activity and receiver, and package
 * broadcasts drive the registry, whose change broadcasts the tests count. Condition plug-ins are
 * driven through a worker HandlerThread, as the engine does, while a receiver registered in the
 * test answers queries with a chosen result code. A fired setting is checked by reading back the
 * broadcast it sends. All tests share the application context, and Background.settle runs after
 * each one.
 */
package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.soldevo.locale.conditions.PluginConditionFactory;
import com.soldevo.locale.conditions.PluginConditionFactory$PluginAsynchronousUpdateReceiver;
import com.soldevo.locale.ui.activities.TimeConditionActivity;
import com.soldevo.locale.ui.activities.VolumeSettingActivity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plug-in registry and third-party plug-ins.
 */
@RunWith(RobolectricTestRunner.class)
public final class PluginTest {

	/**
	 * Runs after every test, so each test ends by handing over to Background.settle whatever it
	 * started.
	 */
	@After
	public void settle() throws Exception {
		Background.settle();
	}

    /**
     * Action of the edit activity that install() gives each fake condition plug-in.
     */
    private static final String EDIT_CONDITION = "com.soldevo.locale.intent.action.EDIT_CONDITION";
    /**
     * Filter action for the fake plug-in receivers and for PlugInReceiver, which lets queries sent
     * to the plug-in land in the test.
     */
    private static final String QUERY_CONDITION = "com.soldevo.locale.intent.action.QUERY_CONDITION";
    /**
     * Action the fired-setting test expects on the broadcast PluginSetting sends.
     */
    private static final String FIRE_SETTING = "com.soldevo.locale.intent.action.FIRE_SETTING";

    /**
     * Every helper works through this application's package manager shadow, so packages installed
     * in one helper are visible to the registry.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Installs a plug-in package with an edit activity for editAction and one receiver for receiverAction. */
    private void install(final String pkg, final String editAction, final String receiverAction) {
        // Both test packages get version code 3, which is under the max_version_code of 5 that the
        // registry test's compatibility list gives com.example.bad.
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.targetSdkVersion = 34;
        shadowOf(context.getPackageManager()).installPackage(info);
        // The edit activity is exported and has an icon and a label. Its filter for editAction
        // lets a query by that action find it.
        final ComponentName edit = new ComponentName(pkg, pkg + ".Edit");
        final ActivityInfo activity = shadowOf(context.getPackageManager()).addActivityIfNotPresent(edit);
        activity.exported = true;
        activity.icon = android.R.drawable.star_on;
        activity.nonLocalizedLabel = "Plug-in " + pkg;
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(edit, new IntentFilter(editAction));
        // The receiver is named pkg + ".Receiver" and is exported with a filter for
        // receiverAction.
        final ComponentName receiver = new ComponentName(pkg, pkg + ".Receiver");
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(receiver).exported = true;
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(receiverAction));
    }

    /** Counts the registry's change broadcasts. */
    private static final class ChangeCounter extends BroadcastReceiver {
        /**
         * Volatile so the polling loop in awaitChange reads each increment, whichever thread
         * delivered the broadcast.
         */
        volatile int changes;

        @Override
        public void onReceive(final Context c, final Intent intent) {
            changes++;
        }
    }

    /** Waits until the registry broadcasts its next change. */
    private static void awaitChange(final PluginRegistry registry, final ChangeCounter counter, final int before) throws InterruptedException {
        // Polls at most 100 rounds of 20 ms, about two seconds. Each round runs the registry's own
        // looper, then the main looper that delivers the broadcast. It returns quietly when time
        // runs out, so the assertion after it is what fails.
        for (int i = 0; i < 100 && counter.changes == before; i++) {
            shadowOf(registry.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Puts a compatibility list into the app's current configuration. */
    private void useCompatibilityList(final String plugins) throws Exception {
        // Swaps the app's configuration for one built through Configuration2's non-public
        // constructor. It keeps the current genericConfig and parses a PluginRegistry2 from XML
        // that wraps the given plugin elements.
        final AppContainer container = LocaleApplication.getCache(context);
        final Constructor<Configuration2> constructor = Configuration2.class.getDeclaredConstructor(String.class, GenericConfig.class, PluginRegistry2.class);
        constructor.setAccessible(true);
        container.configuration = constructor.newInstance("test", container.getConfiguration().genericConfig,
                new PluginRegistry2(new ByteArrayInputStream(("<configuration><plugins>" + plugins + "</plugins></configuration>").getBytes("UTF-8"))));
    }

    @Test
    public void registryListsBuiltInsAndPlugInsAndFollowsPackageChanges() throws Exception {
        // The list marks com.example.bad's edit activity as malicious. Type 0 is the same index
        // that getPlugins(0) uses for conditions in this test.
        useCompatibilityList("<plugin><type>0</type><package>com.example.bad</package><activity>com.example.bad.Edit</activity>"
                + "<max_version_code>5</max_version_code><malicious>true</malicious></plugin>");
        // The registry is created only after the list is in place, and the counter is registered
        // for its change action before any package changes.
        final PluginRegistry registry = new PluginRegistry(context, LocaleApplication.getCache(context));
        final ChangeCounter counter = new ChangeCounter();
        context.registerReceiver(counter, new IntentFilter(registry.getRegistryChangedAction()));
        // Before any package is installed, the built-ins are listed already: the time condition
        // under 0 and the volume setting under 1. Keys have the form package:class.
        final Map<?, ?> conditions = registry.getPlugins(0);
        assertTrue(conditions.containsKey(PluginComponent.flattenName(context.getPackageName(), TimeConditionActivity.class.getName())));
        assertTrue(registry.getPlugins(1).containsKey(PluginComponent.flattenName(context.getPackageName(), VolumeSettingActivity.class.getName())));

        // Both packages get the same actions, so only the compatibility list can tell them apart.
        // Idling the main looper lets the installs settle before the change count is read.
        install("com.example.good", EDIT_CONDITION, QUERY_CONDITION);
        install("com.example.bad", EDIT_CONDITION, QUERY_CONDITION);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is taken right before the broadcast, so awaitChange waits for a change that
        // this broadcast causes.
        int before = counter.changes;
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.good")));
        awaitChange(registry, counter, before);
        // The good package's edit activity becomes a PluginConditionFactory. The bad one stays out
        // even though it is installed with the same filters.
        assertTrue(registry.getPlugins(0).get("com.example.good:com.example.good.Edit") instanceof PluginConditionFactory);
        assertFalse(registry.getPlugins(0).containsKey("com.example.bad:com.example.bad.Edit"));

        // The package is deleted before the broadcast, so the registry no longer finds it when it
        // looks again.
        shadowOf(context.getPackageManager()).deletePackage("com.example.good");
        before = counter.changes;
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.good")));
        awaitChange(registry, counter, before);
        assertFalse(registry.getPlugins(0).containsKey("com.example.good:com.example.good.Edit"));
        registry.notifyRegistryChanged();
    }

    /** The plug-in's receiver: answers each query with the given result code and counts the queries. */
    private static final class PlugInReceiver extends BroadcastReceiver {
        /**
         * Each incoming query is kept; tests count them and read the first one's target component.
         */
        final List<Intent> queries = new ArrayList<Intent>();
        /**
         * The result code this receiver sets on each ordered query; it stays 0 until a test sets
         * it.
         */
        int answer;

        @Override
        public void onReceive(final Context c, final Intent intent) {
            queries.add(intent);
            // The tests expect the factory to take this result code as the condition's result: 16
            // and later 17 are read back from the state.
            setResultCode(answer);
        }
    }

    /** Starts monitoring the states on a worker thread, as the engine does. */
    private static HandlerThread monitor(final Context context, final PluginConditionFactory factory, final List<ConditionState> states) {
        // The worker stands in for the engine's thread. onRequery is posted to its looper and run
        // at once by idling it. The caller must quit the worker.
        final HandlerThread worker = new HandlerThread("engine");
        worker.start();
        new android.os.Handler(worker.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                factory.onRequery(context, states);
            }
        });
        shadowOf(worker.getLooper()).idle();
        return worker;
    }

    /**
     * Idles worker, main, then worker again, so work passed from the worker to the main looper and
     * back within one call is finished before the test checks.
     */
    private static void query(final PluginConditionFactory factory, final Context context, final Intent intent, final HandlerThread worker) {
        factory.onIntentReceived(context, intent);
        shadowOf(worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(worker.getLooper()).idle();
    }

    @Test
    public void conditionPlugInAnswersSatisfiedThenUnsatisfied() {
        final PlugInReceiver plugIn = new PlugInReceiver();
        context.registerReceiver(plugIn, new IntentFilter(QUERY_CONDITION));
        final PluginConditionFactory factory = PluginConditionFactory.getInstance("com.example.cond", "com.example.cond.Edit", "com.example.cond.Receiver");
        final ConditionState state = factory.createState(new Bundle());
        final List<ConditionState> states = new ArrayList<ConditionState>();
        states.add(state);
        final HandlerThread worker = monitor(context, factory, states);

        // The first call, with a null intent, must send a query aimed at the plug-in's own
        // receiver component.
        plugIn.answer = 16;
        query(factory, context, null, worker);
        assertEquals(new ComponentName("com.example.cond", "com.example.cond.Receiver"), plugIn.queries.get(0).getComponent());
        // An unforced UPDATE_SITUATIONS passes the answer 16 to the monitored state.
        query(factory, context, new Intent("com.soldevo.locale.intent.action.UPDATE_SITUATIONS"), worker);
        assertEquals(16, state.getConditionResult(context));

        // Of the four calls only two queries reach the plug-in. The unforced update sends none,
        // and exactly one of the last two does, which brings the new answer 17.
        plugIn.answer = 17;
        query(factory, context, new Intent("com.soldevo.locale.intent.action.UPDATE_SITUATIONS").putExtra("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK", true), worker);
        query(factory, context, null, worker);
        assertEquals(2, plugIn.queries.size());
        assertEquals(17, state.getConditionResult(context));
        // Stops the factory listening and quits the worker, so neither carries into later tests.
        factory.stopListening(context);
        worker.quit();
    }

    @Test
    public void requestQueryBroadcastLeadsToRequery() {
        final PlugInReceiver plugIn = new PlugInReceiver();
        context.registerReceiver(plugIn, new IntentFilter(QUERY_CONDITION));
        final PluginConditionFactory factory = PluginConditionFactory.getInstance("com.example.req", "com.example.req.Edit", "com.example.req.Receiver");
        final List<ConditionState> states = new ArrayList<ConditionState>();
        states.add(factory.createState(new Bundle()));
        final HandlerThread worker = monitor(context, factory, states);
        // Two calls with a null intent send only one query: the second call alone does not ask the
        // plug-in again.
        query(factory, context, null, worker);
        query(factory, context, null, worker);
        assertEquals(1, plugIn.queries.size());

        // Enables the update receiver component so the REQUEST_QUERY broadcast can reach it. The
        // broadcast is limited to this package and names the plug-in by its edit activity.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, PluginConditionFactory$PluginAsynchronousUpdateReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        context.sendBroadcast(new Intent("com.soldevo.locale.intent.action.REQUEST_QUERY").setPackage(context.getPackageName())
                .putExtra("com.soldevo.locale.intent.extra.ACTIVITY", "com.example.req.Edit"));
        // Idles main, worker, main, so the request is received, the query is sent from the worker
        // and the answer is delivered. That makes a second query.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, plugIn.queries.size());
        factory.stopListening(context);
        worker.quit();
    }

    @Test
    public void firingASettingSendsItsBundleToThePlugInReceiver() {
        // The stored bundle holds one key, level = 7. It must arrive whole, nested under the
        // BUNDLE extra and not spread into the intent's top-level extras.
        final Bundle stored = new Bundle();
        stored.putInt("level", 7);
        PluginSetting.getInstance("com.example.set", "com.example.set.Edit", "com.example.set.Fire").fire(context, stored);
        // Checks the most recent broadcast, which is the one fire() just sent to the plug-in's
        // Fire receiver.
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        final Intent fired = sent.get(sent.size() - 1);
        assertEquals(FIRE_SETTING, fired.getAction());
        assertEquals(new ComponentName("com.example.set", "com.example.set.Fire"), fired.getComponent());
        assertEquals(7, fired.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE").getInt("level"));
        assertFalse(fired.hasExtra("level"));
    }
}
