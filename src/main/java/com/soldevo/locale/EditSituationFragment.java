/*
 * Lets the user build or edit the list of conditions (type 0) or settings (type 1) for a situation
 * by opening plug-in editor activities and checking what they return. Arguments supply the type
 * and either a situation id, which starts loaders, or a list of components passed in directly.
 * Rows held in originalValues are merged with two pending lists, modifiedComponents and
 * deletedComponents, which the save button listeners receive. launchPluginEditor records the
 * component being edited in currentValues and starts the plug-in; onActivityResult validates the
 * result, records it in modifiedComponents and clears currentValues. The list is rebuilt only
 * after the plug-in map and every started loader are ready, as tracked by three flags.
 */
package com.soldevo.locale;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevo.locale.ui.activities.EditSituationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the unsaved edit state for one list of components; the pending lists and the component
 * being edited are saved and restored across recreation, while originalValues and factoryMap are
 * not.
 */
public final class EditSituationFragment extends ContentLoadingFragment {

    /**
     * Every argument and state key is prefixed with this class's name, so none of them can collide
     * with keys used by other code in the same Bundle.
     */
    private static final String argType = EditSituationFragment.class.getName() + ".arg.INT_TYPE"; //$NON-NLS-1$

    /**
     * Stored with putSerializable, so a null id can be kept and later read back as null.
     */
    private static final String argSituationId = EditSituationFragment.class.getName() + ".arg.SERIALIZABLE_LONG_SITUATION_ID"; //$NON-NLS-1$

    /**
     * Only the newInstance overload that takes a component list sets this key, so it is absent for
     * fragments created from a situation id.
     */
    private static final String argComponents = EditSituationFragment.class.getName() + ".arg.ARRAY_LIST_CONTENT_VALUES_COMPONENTS"; //$NON-NLS-1$

    /**
     * Saves the component whose plug-in editor is open, so that a result arriving after the
     * fragment is recreated still finds it.
     */
    private static final String extraCurrentComponent = EditSituationFragment.class.getName() + ".extra.CONTENT_VALUES_CURRENT_COMPONENT"; //$NON-NLS-1$

    private static final String extraDeletedComponents = EditSituationFragment.class.getName() + ".extra.LONG_ARRAY_LIST_DELETED_COMPONENTS"; //$NON-NLS-1$

    private static final String extraModifiedComponents = EditSituationFragment.class.getName() + ".extra.CONTENT_VALUES_ARRAY_LIST_MODIFIED_COMPONENTS"; //$NON-NLS-1$

    /**
     * 0 selects conditions and 1 selects settings; the editor action, the layout and the registry
     * map used all follow this value.
     */
    int type;

    /**
     * Null when the fragment was built from a component list; in that case onActivityCreated
     * starts neither cursor loader.
     */
    Long situationId;

    /**
     * Builds a fragment for a stored situation; the id may be null. Any type other than 0 or 1
     * throws. With no components argument, onCreate starts with empty pending lists.
     */
    public static EditSituationFragment newInstance(final int type, final Long id) {
        if (!(type == 0 || type == 1)) {
            throw new IllegalArgumentException(String.format("Type %d parameter is not CONDITION or SETTING", type)); //$NON-NLS-1$
        }
        final Bundle args = new Bundle();
        args.putInt(argType, type);
        args.putSerializable(argSituationId, id);

        final EditSituationFragment fragment = new EditSituationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a fragment from components passed in directly rather than loaded. A null list throws,
     * but an empty list is accepted. onCreate keeps only entries whose "type" equals the
     * fragment's type. No situation id is set, so the cursor loaders are never started.
     */
    public static EditSituationFragment newInstance(final int type, final ArrayList<ContentValues> components) {
        if (!(type == 0 || type == 1)) {
            throw new IllegalArgumentException(String.format("Type %d parameter is not CONDITION or SETTING", type)); //$NON-NLS-1$
        }

        if (components == null) {
            throw new IllegalArgumentException("components cannot be null");
        }

        final Bundle args = new Bundle();
        args.putInt(argType, type);
        args.putParcelableArrayList(argComponents, components);

        final EditSituationFragment fragment = new EditSituationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the fragment's own pending list rather than a copy, so changes made through it are
     * seen by refreshComponentList. It is null before onCreate has run.
     */
    public static ArrayList<ContentValues> getModifiedComponents(final EditSituationFragment fragment) {
        return fragment.modifiedComponents;
    }

    /**
     * Returns the live list of deleted row ids, under the same rule as getModifiedComponents.
     */
    public static ArrayList<Long> getDeletedComponents(final EditSituationFragment fragment) {
        return fragment.deletedComponents;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read on every creation because the arguments Bundle is kept with the fragment across
        // recreation; only the pending lists come from the saved state.
        situationId = (Long) getArguments().getSerializable(argSituationId);
        type = getArguments().getInt(argType);

        // A null saved state means a first creation, so the pending lists start empty and are
        // seeded from any passed components.
        if (savedInstanceState == null) {
            deletedComponents = new ArrayList<Long>();
            modifiedComponents = new ArrayList<ContentValues>();

            final ArrayList<ContentValues> passedComponents = getArguments().getParcelableArrayList(argComponents);
            if (passedComponents != null && passedComponents.size() != 0) {
                for (final ContentValues values : passedComponents) {
                    // Each passed entry must carry an integer "type", because it is unboxed for
                    // this comparison. For a type-0 fragment given entries of types 0, 1 and 0,
                    // only the two type-0 entries are kept.
                    if (type == values.getAsInteger("type")) {
                        modifiedComponents.add(values);
                    }
                }
            }
        } else {
            // These restore the three values written in onSaveInstanceState; originalValues and
            // factoryMap are not part of the saved state.
            deletedComponents = (ArrayList<Long>) savedInstanceState.getSerializable(extraDeletedComponents);
            currentValues = (ContentValues) savedInstanceState.getParcelable(extraCurrentComponent);
            modifiedComponents = savedInstanceState.getParcelableArrayList(extraModifiedComponents);
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are loaded only for a stored situation; a fragment built from a component list goes
        // straight to the plug-in map check.
        if (situationId != null) {

            // Both cursor loaders share one callbacks object. Loader 0 starts only for conditions,
            // while loader 1 starts for either type.
            final ConditionsCursorCallbacks cursorCallbacks = new ConditionsCursorCallbacks(this);
            if (type == 0) {
                // Each flag is set before initLoader because, when a loader already holds data,
                // its callbacks can run inside initLoader and clear the flag; setting the flag
                // afterwards would leave it stuck on.
                conditionLoaderPending = true;
                getLoaderManager().initLoader(0, null, cursorCallbacks);
            }

            settingLoaderPending = true;
            getLoaderManager().initLoader(1, null, cursorCallbacks);
        }

        // peekPlugins returns null when no plug-in map is cached yet. In that case the list must
        // wait for the map loader, which is started below in either case.
        final Map<String, PluginComponent> factoryCache = LocaleApplication.getManager(activity.getApplicationContext()).peekPlugins(type);
        if (factoryCache == null) {
            factoryMapMissing = true;
        } else {
            factoryMapMissing = false;
            factoryMap = factoryCache;
        }

        // While any input is missing the content is hidden. Otherwise the list is built at once
        // from cached data; refreshComponentList makes the same check itself.
        if (settingLoaderPending || factoryMapMissing || conditionLoaderPending) {
            setContentShown(false, false);
        } else {
            refreshComponentList();
        }

        // The plug-in map loader is always started, even when a cached map was found, so a later
        // map can still arrive through its callbacks.
        getLoaderManager().initLoader(2, null, new MapLoaderCallbacks(this));
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View result;
        // The two layouts must each define the content, items, container, empty and button1 views,
        // because refreshComponentList looks them up by id.
        if (type == 0) {
            result = inflater.inflate(R.layout.fragment_activity_edit_situation_conditions, container, false);
        } else {
            result = inflater.inflate(R.layout.fragment_activity_edit_situation_settings, container, false);
        }

        return result;
    }

    /**
     * Handles the plug-in editor's result. A request code other than CHILD_ACTIVITY_CODE throws.
     * For RESULT_OK the result passes through a chain of checks, and each failure returns early.
     * The finally block clears currentValues on every path. Paths that return early, or throw,
     * skip the refreshComponentList call at the end.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
        try {
            if (requestCode == CHILD_ACTIVITY_CODE) {

                switch (resultCode) {
                    case Activity.RESULT_OK: {

                        Logger.log("Received result code RESULT_OK", new Object[0]);

                        if (null == resultIntent) {
                            Logger.log("ERROR: Result Intent is null.  To resolve this issue, the child Activity needs to call setResult(RESULT_OK, Intent) or setResult(RESULT_CANCELED) before finishing.", new Object[0]);

                            // launchPluginEditor removed this component from modifiedComponents
                            // before the launch. An entry holding a stored bundle is put back so
                            // the previous unsaved edit survives. A brand-new component has no
                            // bundle yet and is simply dropped.
                            if (currentValues.containsKey("serialized_bundle")) {
                                modifiedComponents.add(currentValues);
                            }

                            PluginUtils.checkNotMonkey(activity.getApplicationContext());

                            final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity
                                    .getApplicationContext()));

                            try {
                                final Map<String, String> dimensions = new HashMap<String, String>();
                                dimensions.put("Type", String.valueOf(type));
                                dimensions.put("Error message", "Null Intent");
                                // The report is keyed by the flattened package and activity name.
                                // If the version code lookup throws, the whole event is skipped,
                                // because trackEvent is never reached.
                                dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                        currentValues.getAsString("activity_class")));
                                dimensions.put("Version code",
                                        String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                                analyticsTracker.trackEvent("Plug-in error", dimensions);
                            } catch (NameNotFoundException e) {
                                // the plug-in is no longer installed; skip the report
                            }

                            return;
                        } else {
                            // The two checks are joined by a short-circuit ||, so the bundle extra
                            // is only examined when clearCorruptExtras returned false.
                            if (LocaleHelper.clearCorruptExtras(resultIntent) || LocaleHelper.clearCorruptBundle(resultIntent.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"))) {

                                Logger.log("ERROR: Result Intent contains a private Serializable subclass.  To resolve this issue, the child Activity MUST NOT place a private Serializable subclass in the result Intent", new Object[0]);

                                if (currentValues.containsKey("serialized_bundle")) {
                                    modifiedComponents.add(currentValues);
                                }

                                PluginUtils.checkNotMonkey(activity.getApplicationContext());

                                final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity
                                        .getApplicationContext()));

                                try {
                                    final Map<String, String> dimensions = new HashMap<String, String>();
                                    dimensions.put("Type", String.valueOf(type));
                                    dimensions.put("Error message", "Private serializable");
                                    dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                            currentValues.getAsString("activity_class")));
                                    dimensions.put("Version code",
                                            String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                                    analyticsTracker.trackEvent("Plug-in error", dimensions);
                                } catch (NameNotFoundException e) {
                                    // the plug-in is no longer installed; skip the report
                                }

                                return;
                            } else {
                                // Each later check reads getExtras(), so the case of no extras at
                                // all must be caught first.
                                if (resultIntent.getExtras() == null) {
                                    Logger.log("ERROR: Result Intent contains no extras, although extras %s and %s are required.", "com.soldevo.locale.intent.extra.BLURB", "com.soldevo.locale.intent.extra.BUNDLE"); //$NON-NLS-1$

                                    if (currentValues.containsKey("serialized_bundle")) {
                                        modifiedComponents.add(currentValues);
                                    }

                                    PluginUtils.checkNotMonkey(activity.getApplicationContext());

                                    final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity
                                            .getApplicationContext()));

                                    try {
                                        final Map<String, String> dimensions = new HashMap<String, String>();
                                        dimensions.put("Type", String.valueOf(type));
                                        dimensions.put("Error message", "Null extras");
                                        dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                                currentValues.getAsString("activity_class")));
                                        dimensions.put("Version code",
                                                String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                                        analyticsTracker.trackEvent("Plug-in error", dimensions);
                                    } catch (NameNotFoundException e) {
                                        // the plug-in is no longer installed; skip the report
                                    }

                                    return;
                                } else {
                                    // A missing blurb key and a blurb key that maps to null are
                                    // told apart. containsKey is true for the second case, and
                                    // that case is caught by the null check that follows.
                                    if (false == resultIntent.getExtras().containsKey("com.soldevo.locale.intent.extra.BLURB")) {
                                        Logger.log("ERROR: Result Intent does not contain extra %s, although this extra is required.", "com.soldevo.locale.intent.extra.BLURB"); //$NON-NLS-1$

                                        if (currentValues.containsKey("serialized_bundle")) {
                                            modifiedComponents.add(currentValues);
                                        }

                                        PluginUtils.checkNotMonkey(activity.getApplicationContext());

                                        final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity
                                                .getApplicationContext()));

                                        try {
                                            final Map<String, String> dimensions = new HashMap<String, String>();
                                            dimensions.put("Type", String.valueOf(type));
                                            dimensions.put("Error message", "Missing blurb");
                                            dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                                    currentValues.getAsString("activity_class")));
                                            dimensions.put("Version code",
                                                    String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                                            analyticsTracker.trackEvent("Plug-in error", dimensions);
                                        } catch (NameNotFoundException e) {
                                            // the plug-in is no longer installed; skip the report
                                        }

                                        return;
                                    } else {
                                        if (resultIntent.getExtras().getString("com.soldevo.locale.intent.extra.BLURB") == null) {
                                            Logger.log("ERROR: Result Intent contains null extra %s.  To resolve this issue, include a non-null blurb in the result.", "com.soldevo.locale.intent.extra.BLURB"); //$NON-NLS-1$

                                            if (currentValues.containsKey("serialized_bundle")) {
                                                modifiedComponents.add(currentValues);
                                            }

                                            PluginUtils.checkNotMonkey(activity.getApplicationContext());

                                            final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity
                                                    .getApplicationContext()));

                                            try {
                                                final Map<String, String> dimensions = new HashMap<String, String>();
                                                dimensions.put("Type", String.valueOf(type));
                                                dimensions.put("Error message", "Null blurb");
                                                dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                                        currentValues.getAsString("activity_class")));
                                                dimensions.put("Version code",
                                                        String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                                                analyticsTracker.trackEvent("Plug-in error", dimensions);
                                            } catch (NameNotFoundException e) {
                                                // the plug-in is no longer installed; skip the report
                                            }

                                            return;
                                        } else {
                                            // A missing bundle is not always fatal. If the
                                            // plug-in's registry entry allows backwards-compatible
                                            // results for its installed version, a bundle is built
                                            // from the extras and processing continues. Otherwise
                                            // the result is rejected like the other failures.
                                            if (false == resultIntent.getExtras().containsKey("com.soldevo.locale.intent.extra.BUNDLE")) {
                                                Logger.log("ERROR: Result Intent does not contain extra %s.", "com.soldevo.locale.intent.extra.BUNDLE"); //$NON-NLS-1$

                                                try {
                                                    final PluginRegistry2 database = LocaleApplication.getCache(activity.getApplicationContext()).getConfiguration().pluginConfig;
                                                    final String flattenName = PluginComponent.flattenName(currentValues.getAsString("package"),
                                                            currentValues.getAsString("activity_class"));
                                                    final int pluginVersionCode = activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode;

                                                    if (type != 0 && type != 1) {
                                                        throw new IllegalArgumentException(String.format("type %d is not recognized", type)); //$NON-NLS-1$
                                                    }

                                                    if (flattenName == null) {
                                                        throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
                                                    }

                                                    final PluginRegistryEntry entry;
                                                    if (type == 0) {
                                                        // The registry maps hold untyped values, so the
                                                        // entry is cast; for an unknown name, get returns
                                                        // null and newStyle is false.
                                                        entry = (PluginRegistryEntry) database.conditions.get(flattenName);
                                                    } else {
                                                        entry = (PluginRegistryEntry) database.settings.get(flattenName);
                                                    }

                                                    // the registry entry only applies up to its version code
                                                    final boolean newStyle = null != entry && pluginVersionCode <= entry.maxVersionCode && entry.backwardsCompatibleResult;
                                                    if (newStyle) {
                                                        Logger.log(
                                                                "WARNING: Plug-in setting backwards compatibility mode is enabled.  Locale will read extras directly from the Intent although plug-ins should only be storing extras in EXTRA_BUNDLE", new Object[0]); //$NON-NLS-1$
                                                        // Copies every result extra except the blurb into a
                                                        // new bundle. For example, extras {BLURB:"On",
                                                        // volume:5} yield the bundle {volume:5}. The bundle
                                                        // is then stored as EXTRA_BUNDLE, so the null check
                                                        // below passes.
                                                        final Bundle newStyleBundle = new Bundle(resultIntent.getExtras());
                                                        newStyleBundle.remove("com.soldevo.locale.intent.extra.BLURB");
                                                        resultIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", newStyleBundle);
                                                    } else {
                                                        if (currentValues.containsKey("serialized_bundle")) {
                                                            modifiedComponents.add(currentValues);
                                                        }

                                                        PluginUtils.checkNotMonkey(activity.getApplicationContext());

                                                        final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity
                                                                .getApplicationContext()));

                                                        try {
                                                            final Map<String, String> dimensions = new HashMap<String, String>();
                                                            dimensions.put("Type", String.valueOf(type));
                                                            dimensions.put("Error message", "Missing bundle");
                                                            dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                                                    currentValues.getAsString("activity_class")));
                                                            dimensions.put("Version code",
                                                                    String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                                                            analyticsTracker.trackEvent("Plug-in error", dimensions);
                                                        } catch (NameNotFoundException e) {
                                                            // the plug-in is no longer installed; skip the report
                                                        }

                                                        return;
                                                    }
                                                } catch (NameNotFoundException e) {
                                                    if (currentValues.containsKey("serialized_bundle")) {
                                                        modifiedComponents.add(currentValues);
                                                    }

                                                    return;
                                                }
                                            }

                                            // Reached both by plug-ins that returned EXTRA_BUNDLE
                                            // and by results where a compatibility bundle was just
                                            // built; a key that is present but maps to null is
                                            // rejected here.
                                            if (resultIntent.getExtras().getBundle("com.soldevo.locale.intent.extra.BUNDLE") == null) {
                                                Logger.log("ERROR: Result Intent contains null extra %s.", "com.soldevo.locale.intent.extra.BUNDLE"); //$NON-NLS-1$

                                                if (currentValues.containsKey("serialized_bundle")) {
                                                    modifiedComponents.add(currentValues);
                                                }

                                                PluginUtils.checkNotMonkey(activity.getApplicationContext());

                                                final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity
                                                        .getApplicationContext()));

                                                try {
                                                    final Map<String, String> dimensions = new HashMap<String, String>();
                                                    dimensions.put("Type", String.valueOf(type));
                                                    dimensions.put("Error message", "Null bundle");
                                                    dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                                            currentValues.getAsString("activity_class")));
                                                    dimensions.put("Version code",
                                                            String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                                                    analyticsTracker.trackEvent("Plug-in error", dimensions);
                                                } catch (NameNotFoundException e) {
                                                    // the plug-in is no longer installed; skip the report
                                                }

                                                return;
                                            } else {
                                                // Serialization may throw for content that cannot be
                                                // written. Any exception restores the previous edit
                                                // and returns without a report.
                                                byte[] serializedResultBundle = null;
                                                try {
                                                    serializedResultBundle = LocaleHelper.serializeBundle(resultIntent.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));
                                                } catch (Exception e) {
                                                    Logger.log("ERROR: Failed to store extra %s.  To resolve this issue, be sure the Bundle doesn't contain private Serializable subclasses", "com.soldevo.locale.intent.extra.BUNDLE"); //$NON-NLS-1$

                                                    if (currentValues.containsKey("serialized_bundle")) {
                                                        modifiedComponents.add(currentValues);
                                                    }
                                                    return;
                                                }

                                                // The size cap applies only to plug-ins outside this
                                                // application's own package. A 120000-byte bundle
                                                // from another package is rejected, while the same
                                                // bundle from a built-in editor is accepted.
                                                if (false == activity.getPackageName().equals(currentValues.getAsString("package")) && serializedResultBundle.length > 100000) {
                                                    Logger.log(String.format("Bundle size is too large %d [bytes] is greater than maximum %d [bytes]", serializedResultBundle.length, 100000), new Object[0]); //$NON-NLS-1$

                                                    if (currentValues.containsKey("serialized_bundle")) {
                                                        modifiedComponents.add(currentValues);
                                                    }

                                                    PluginUtils.checkNotMonkey(activity.getApplicationContext());

                                                    final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity
                                                            .getApplicationContext()));

                                                    try {
                                                        final Map<String, String> dimensions = new HashMap<String, String>();
                                                        dimensions.put("Type", String.valueOf(type));
                                                        dimensions.put("Error message", "Bundle too big");
                                                        dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                                                currentValues.getAsString("activity_class")));
                                                        dimensions.put("Version code",
                                                                String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                                                        analyticsTracker.trackEvent("Plug-in error", dimensions);
                                                    } catch (NameNotFoundException e) {
                                                        // the plug-in is no longer installed; skip the report
                                                    }

                                                    return;
                                                }

                                                // this is either a new component or an edited component

                                                if (currentValues.containsKey("_id")) {
                                                    // For an existing component, a new entry is added
                                                    // only when the bundle or the blurb differs from the
                                                    // entry that was opened. An unchanged result puts an
                                                    // earlier unsaved edit back, as a cancel does.
                                                    boolean valuesChanged = false;

                                                    // The blurb read here is non-null, since the earlier
                                                    // null check would have returned; this lets
                                                    // newBlurb.equals run safely.
                                                    final Bundle newBundle = resultIntent.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
                                                    final String newBlurb = resultIntent.getStringExtra("com.soldevo.locale.intent.extra.BLURB");

                                                    // get the old bundle if it exists and compare the values
                                                    Bundle oldBundle = null;
                                                    try {
                                                        // Unlike the launch path, which skips an unreadable
                                                        // stored bundle, a stored bundle that cannot be read
                                                        // here ends the result with a RuntimeException.
                                                        oldBundle = LocaleHelper.deserializeBundle(currentValues.getAsByteArray("serialized_bundle"));
                                                    } catch (ClassNotFoundException e) {
                                                        throw new RuntimeException("Unable to deserialize old Bundle", e);
                                                    }
                                                    final String oldBlurb = currentValues.getAsString("blurb");

                                                    // An old blurb that is null counts as a change,
                                                    // because newBlurb.equals(null) is false. For
                                                    // example, an old blurb of "Wi-Fi off" and a new one
                                                    // of "Wi-Fi on" take the changed path, even if the
                                                    // bundles match.
                                                    if (false == LocaleHelper.bundlesEqual(oldBundle, newBundle) || false == newBlurb.equals(oldBlurb)) {
                                                        valuesChanged = true;
                                                    }

                                                    if (valuesChanged) {
                                                        // A fresh object with six keys is built rather than
                                                        // editing currentValues, which may be the same
                                                        // object as a row in originalValues. Keeping the
                                                        // "_id" lets refreshComponentList hide the original
                                                        // row that this entry replaces.
                                                        final ContentValues changedValues = new ContentValues(6);

                                                        changedValues.put("activity_class",
                                                                currentValues.getAsString("activity_class"));
                                                        changedValues.put("package",
                                                                currentValues.getAsString("package"));
                                                        changedValues.put("type",
                                                                currentValues.getAsInteger("type"));
                                                        changedValues.put("blurb", newBlurb);
                                                        changedValues.put("serialized_bundle", serializedResultBundle);
                                                        changedValues.put("_id",
                                                                currentValues.getAsLong("_id"));

                                                        modifiedComponents.add(changedValues);
                                                    } else if (false == originalValues.contains(currentValues)) {
                                                        modifiedComponents.add(currentValues);
                                                    }
                                                } else {
                                                    try {
                                                        // A new component has no "_id", so the blurb and
                                                        // serialized bundle are written straight into
                                                        // currentValues, which then joins the pending list
                                                        // as a new row.
                                                        currentValues.put("blurb", resultIntent.getStringExtra("com.soldevo.locale.intent.extra.BLURB")); //$NON-NLS-1$
                                                        currentValues.put("serialized_bundle", serializedResultBundle);

                                                        modifiedComponents.add(currentValues);
                                                    } catch (Exception e) {
                                                        // Any failure while storing the new component leaves
                                                        // the switch without adding it, so the component is
                                                        // dropped.
                                                        break;
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    }

                    // According to its own log line, this code stands for a deprecated remove
                    // result. It is reported and then falls through to the cancel handling, so the
                    // component is kept rather than removed.
                    case 15: {
                        Logger.log("WARNING: Received deprecated result code RESULT_REMOVE; treating it as if it were RESULT_CANCELED", new Object[0]);

                        PluginUtils.checkNotMonkey(activity.getApplicationContext());

                        final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity.getApplicationContext()));

                        try {
                            final Map<String, String> dimensions = new HashMap<String, String>();
                            dimensions.put("Type", String.valueOf(type));
                            dimensions.put("Error message", "Result remove");
                            dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                    currentValues.getAsString("activity_class")));
                            dimensions.put("Version code",
                                    String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                            analyticsTracker.trackEvent("Plug-in error", dimensions);
                        } catch (NameNotFoundException e) {
                            // the plug-in is no longer installed; skip the report
                        }
                    }
                    // fall through to canceled
                    case Activity.RESULT_CANCELED: {
                        Logger.log("Received result code RESULT_CANCELED", new Object[0]);

                        // currentValues can be null here, and in that case there is nothing to
                        // restore.
                        if (null != currentValues) {
                            // A new component restored from an earlier edit already holds a
                            // bundle, so it is re-added. A new component opened for the first time
                            // has no bundle and is discarded.
                            if (currentValues.containsKey("serialized_bundle") && false == currentValues.containsKey("_id")) {
                                // new condition or setting
                                modifiedComponents.add(currentValues);
                            } else if (currentValues.containsKey("serialized_bundle") && currentValues.containsKey("_id")) {
                                // old condition or setting

                                if (null != originalValues) {
                                    // An existing component that equals a stored original needs no
                                    // pending entry, since the original row already shows it.
                                    // Anything else was an unsaved edit and is put back.
                                    if (false == originalValues.contains(currentValues)) {
                                        modifiedComponents.add(currentValues);
                                    }
                                } else {
                                    modifiedComponents.add(currentValues);
                                }
                            }
                        }

                        break;
                    }

                    default: {
                        // An unrecognised result code is only logged and reported; the component
                        // being edited is not put back into the pending list.
                        Logger.log("ERROR: Received illegal result code %d", resultCode); //$NON-NLS-1$

                        PluginUtils.checkNotMonkey(activity.getApplicationContext());

                        final AnalyticsTracker analyticsTracker = new AnalyticsTracker(activity.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(activity.getApplicationContext()));

                        try {
                            final Map<String, String> dimensions = new HashMap<String, String>();
                            dimensions.put("Type", String.valueOf(type));
                            dimensions.put("Error message", "Result unknown");
                            dimensions.put("Registry name", PluginComponent.flattenName(currentValues.getAsString("package"),
                                    currentValues.getAsString("activity_class")));
                            dimensions.put("Version code",
                                    String.valueOf(activity.getPackageManager().getPackageInfo(currentValues.getAsString("package"), 0).versionCode));
                            analyticsTracker.trackEvent("Plug-in error", dimensions);
                        } catch (NameNotFoundException e) {
                            // the plug-in is no longer installed; skip the report
                        }
                        break;
                    }
                }
            } else {
                // Only CHILD_ACTIVITY_CODE is ever used for launches; any other code throws, after
                // the finally block clears currentValues.
                throw new IllegalArgumentException(String.format("Received illegal requestCode %d", requestCode)); //$NON-NLS-1$
            }
        } finally {
            // Runs on every path, including early returns and the throw, so a later result can
            // never act on a stale component.
            currentValues = null;
        }

        refreshComponentList();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // currentValues is null unless a plug-in editor is open; the null value is stored and
        // restored as it is.
        super.onSaveInstanceState(outState);

        outState.putSerializable(extraDeletedComponents, deletedComponents);
        outState.putParcelable(extraCurrentComponent, currentValues);
        outState.putParcelableArrayList(extraModifiedComponents, modifiedComponents);
    }

    /**
     * Request code passed to startActivityForResult in launchPluginEditor and checked in
     * onActivityResult.
     */
    private static final int CHILD_ACTIVITY_CODE = 0;

    /**
     * The component whose editor is open. It is set just before startActivityForResult, and
     * cleared in onActivityResult's finally block or when the launch fails.
     */
    private ContentValues currentValues;

    /**
     * Ids of original rows to leave out of the list. refreshComponentList skips any original whose
     * id is found here.
     */
    private ArrayList<Long> deletedComponents;

    /**
     * Pending entries. An entry without "_id" is a new component; an entry with "_id" replaces the
     * original row that has the same id.
     */
    private ArrayList<ContentValues> modifiedComponents;

    /**
     * Rows as stored. Each row must carry a long "_id", because refreshComponentList unboxes it
     * for every row.
     */
    final ArrayList<ContentValues> originalValues = new ArrayList<ContentValues>();

    /**
     * Maps a flattened package and activity name to its plug-in. It must be non-null before a
     * refresh builds rows, because buildView throws on null.
     */
    Map<String, PluginComponent> factoryMap = null;

    /**
     * This flag and the two loader flags below must all be false before refreshComponentList
     * builds anything.
     */
    boolean factoryMapMissing = false;

    boolean conditionLoaderPending = false;

    boolean settingLoaderPending = false;

    /**
     * Kept from onAttach, and cast to EditSituationActivity wherever the launch time or view
     * helper is needed, so the host must be that activity.
     */
    private Activity activity;

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Clearing a flag does not rebuild the list. onDataChanged does that, and only takes effect
     * once all three flags are clear.
     */
    final void onSituationLoaded() {
        conditionLoaderPending = false;
    }

    final void onComponentsLoaded() {
        settingLoaderPending = false;
    }

    final void onPlugInsLoaded() {
        factoryMapMissing = false;
    }

    /**
     * Calls refreshComponentList, which still does nothing while any of the three flags is set.
     */
    final void onDataChanged() {
        refreshComponentList();
    }

    /**
     * Opens the plug-in editor for an existing component, or for a new one when values is null; an
     * existing component must already hold a serialized bundle. Registry checks may show a dialog
     * instead of launching. The two boolean flags choose which registry checks run.
     */
    public final void launchPluginEditor(ContentValues values, final PluginComponent factory,
                                         final boolean showConditionLoader, final boolean showSettingLoader) {
        if (null == factory) {
            throw new IllegalArgumentException("factory parameter cannot be null"); //$NON-NLS-1$
        }

        if (values != null && !values.containsKey("serialized_bundle")) {
            throw new IllegalArgumentException("contentValues must have SERIALIZED_BUNDLE in order to be edited"); //$NON-NLS-1$
        }

        // The host activity holds the time of the last launch, which is written at the end of this
        // method. For example, with a last launch at 5000 ms, a tap at 5600 ms is ignored and a
        // tap at 6100 ms goes ahead.
        if (SystemClock.elapsedRealtime() - EditSituationActivity.getSituationId((EditSituationActivity) activity) < 1000) {
            // debounce
            return;
        }

        /*
         * Fetch condition fields from the cached Plugin Registry.
         */
        if (showConditionLoader) {
            try {
                final PluginRegistry2 database = LocaleApplication.getCache(activity.getApplicationContext()).getConfiguration().pluginConfig;
                final int pluginVersionCode = activity.getPackageManager().getPackageInfo(factory.packageName, 0).versionCode;

                if (factory.flattenedName == null) {
                    throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
                }

                final PluginRegistryEntry entry;
                if (type == 0) {
                    entry = (PluginRegistryEntry) database.conditions.get(factory.flattenedName);
                } else {
                    entry = (PluginRegistryEntry) database.settings.get(factory.flattenedName);
                }

                final String duplicateOfClassName;
                // If the registry marks this plug-in as a duplicate of a built-in class for its
                // installed version, the built-in editor is offered instead.
                if (null != entry && pluginVersionCode <= entry.maxVersionCode) {
                    duplicateOfClassName = entry.duplicateOf;
                } else {
                    duplicateOfClassName = null;
                }

                if (null != duplicateOfClassName) {

                    // The built-in editor's key is formed from this application's own package and
                    // the duplicateOf class name. It is then looked up in factoryMap like any
                    // other plug-in.
                    final String conditionFragmentActivityName = PluginComponent.flattenName(activity.getPackageName(), duplicateOfClassName);

                    // offer the built-in editor if it is available and its dialog is not already shown
                    if (factoryMap.containsKey(conditionFragmentActivityName)
                            && getFragmentManager().findFragmentByTag(DuplicatePlugInDialog.class.getName()) == null) {
                        // The dialog is shown only when no dialog with this tag already exists.
                        // When one does exist, the code does not return and goes on to launch the
                        // plug-in directly.
                        DuplicatePlugInDialog.newInstance(type, conditionFragmentActivityName, factory.flattenedName).show(getFragmentManager(),
                                DuplicatePlugInDialog.class.getName());

                        return;
                    }
                }

            } catch (NameNotFoundException e) {
                // silently ignore this error and attempt to open the plugin with an Intent
            }
        }

        /*
         * Fetch setting fields from the cached Plugin Registry.
         */
        if (showSettingLoader) {
            try {
                final PluginRegistry2 database = LocaleApplication.getCache(activity.getApplicationContext()).getConfiguration().pluginConfig;
                final int pluginVersionCode = activity.getPackageManager().getPackageInfo(factory.packageName, 0).versionCode;

                if (factory.flattenedName == null) {
                    throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
                }

                final PluginRegistryEntry entry;
                if (type == 0) {
                    entry = (PluginRegistryEntry) database.conditions.get(factory.flattenedName);
                } else {
                    entry = (PluginRegistryEntry) database.settings.get(factory.flattenedName);
                }

                // The same version rule applies here. buggy must also be set for the warning
                // dialog to come before the Intent launch.
                final boolean buggy = null != entry && pluginVersionCode <= entry.maxVersionCode && entry.buggy;

                // The warning dialog replaces the launch. As with the duplicate dialog, if one is
                // already showing, the launch continues instead.
                if (buggy && getFragmentManager().findFragmentByTag(BuggyPlugInDialog.class.getName()) == null) {
                    BuggyPlugInDialog.newInstance(type, factory.flattenedName).show(getFragmentManager(),
                            BuggyPlugInDialog.class.getName());
                    return;
                }

            } catch (NameNotFoundException e) {
                // silently ignore this error and attempt to open the plugin with an Intent
            }
        }

        final ContentValues componentValues;
        if (values != null) {
            componentValues = values;
        } else {
            // A new component starts with the three identifying keys only. With no
            // "serialized_bundle" key, it is reported as "Add" and no bundle is sent to the
            // editor.
            componentValues = new ContentValues(5);
            componentValues.put("activity_class", factory.activityClassName);
            componentValues.put("package", factory.packageName);
            componentValues.put("type", type);
        }

        final Intent intent = new Intent();
        // The action follows the fragment's type, while the explicit class name targets the chosen
        // plug-in's activity.
        intent.setAction((type == 0) ? "com.soldevo.locale.intent.action.EDIT_CONDITION" : "com.soldevo.locale.intent.action.EDIT_SETTING"); //$NON-NLS-1$ //$NON-NLS-2$
        intent.setClassName(factory.packageName, factory.activityClassName);

        if (componentValues.containsKey("serialized_bundle")) {
            try {
                // An unreadable stored bundle ends this block through the outer catch, so the
                // editor opens without EXTRA_BUNDLE.
                final Bundle oldBundle = LocaleHelper.deserializeBundle(componentValues.getAsByteArray("serialized_bundle"));

                try {
                    final PluginRegistry2 database = LocaleApplication.getCache(activity.getApplicationContext()).getConfiguration().pluginConfig;
                    final int pluginVersionCode = activity.getPackageManager().getPackageInfo(factory.packageName, 0).versionCode;

                    if (type != 0 && type != 1) {
                        throw new IllegalArgumentException(String.format("type %d is not recognized", type)); //$NON-NLS-1$
                    }

                    if (factory.flattenedName == null) {
                        throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
                    }

                    final PluginRegistryEntry entry;
                    if (type == 0) {
                        entry = (PluginRegistryEntry) database.conditions.get(factory.flattenedName);
                    } else {
                        entry = (PluginRegistryEntry) database.settings.get(factory.flattenedName);
                    }

                    // When backwards-compatible launch is allowed for the installed version, the
                    // stored bundle's keys are also copied straight into the Intent extras,
                    // besides being sent as EXTRA_BUNDLE.
                    final boolean newStyle = null != entry && pluginVersionCode <= entry.maxVersionCode && entry.backwardsCompatibleLaunch;
                    if (newStyle) {
                        Logger.log(
                                "WARNING: Plug-in setting backwards compatibility mode is enabled.  Extras will be placed directly in the Intent and in EXTRA_BUNDLE, athlough plug-ins should only be reading extras from EXTRA_BUNDLE", //$NON-NLS-1$
                                new Object[0]);
                        intent.putExtras(oldBundle);
                    }
                } catch (NameNotFoundException e) {
                    // swallow this error; just place the bundle in EXTRA_BUNDLE
                }

                // Sent whether or not the registry lookup succeeded; a failed lookup only skips
                // the compatibility copy.
                intent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", oldBundle);
            } catch (ClassNotFoundException e) {
                // leave EXTRA_BUNDLE out if the old Bundle cannot be read
            }
        }

        // On Honeycomb or later the breadcrumb is this screen's title string; on older versions it
        // is the host activity's current title.
        if (PluginUtils.isHoneycombOrLater()) {
            intent.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", getString(R.string.editsituation_title));
        } else {
            intent.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", activity.getTitle());
        }

        // Only components that already have a blurb pass one back to the editor.
        if (componentValues.containsKey("blurb")) {
            intent.putExtra("com.soldevo.locale.intent.extra.BLURB", componentValues.getAsString("blurb"));
        }

        boolean wasRemoved = false;
        try {
            // The component is taken out of the pending list, so the result adds exactly one
            // version back. wasRemoved records whether it was there, so a failed launch can
            // restore it.
            wasRemoved = modifiedComponents.remove(componentValues);

            currentValues = componentValues;

            // Records the launch time that the debounce check at the top compares against; it is
            // only reached once the component has been taken out of the pending list.
            EditSituationActivity.setSituationId((EditSituationActivity) activity, SystemClock.elapsedRealtime());

            Logger.log("Starting plug-in Activity %s (versionCode: %d)", factory.flattenedName, factory.getVersionCode(activity.getApplicationContext())); //$NON-NLS-1$

            final Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("Type", String.valueOf(type));
            // The same key test used for the bundle extra decides the action. Here, "Edit" means
            // the component already holds a stored bundle.
            dimensions.put("Action", (componentValues.containsKey("serialized_bundle")) ? "Edit" : "Add");
            dimensions.put("Version code", String.valueOf(factory.getVersionCode(activity.getApplicationContext())));
            dimensions.put("Registry name", factory.flattenedName);

            trackEvent("Edit Situation: Launch plug-in", dimensions);
            startActivityForResult(intent, CHILD_ACTIVITY_CODE);
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), R.string.soldevo_locale_application_not_available, Toast.LENGTH_LONG).show();

            if (wasRemoved) {
                modifiedComponents.add(currentValues);
            }

            currentValues = null;
        }
    }

    void refreshComponentList() {
        // rebuild the list only once the factory map and both loaders are ready
        if (!factoryMapMissing && !settingLoaderPending && !conditionLoaderPending) {

            // The second argument is true only when the fragment is resumed and the content view
            // is currently hidden.
            setContentShown(true, isResumed() && getView().findViewById(R.id.content).getVisibility() == View.GONE);

            // Merges rows with pending edits. For example, with originals having ids 1, 2 and 3,
            // deleted ids [2], and pending entries {_id 3, edited} plus one new entry, the kept
            // list is original 1, then edited 3, then the new entry.
            final ArrayList<ContentValues> keepingComponents = new ArrayList<ContentValues>();

            for (final ContentValues originalValue : originalValues) {

                final long originalValueId = originalValue.getAsLong("_id");

                // The long id is boxed to Long, so contains compares by value with the stored ids.
                if (deletedComponents.contains(originalValueId)) {
                    continue;
                }

                // look to see if the original ID has one that matches
                boolean updated = false;

                // An original is hidden as soon as any pending entry carries the same id; pending
                // entries without an "_id" never hide an original.
                for (final ContentValues modifiedValues : modifiedComponents) {
                    if (modifiedValues.containsKey("_id")
                            && originalValueId == modifiedValues.getAsLong("_id")) {
                        updated = true;
                        break;
                    }
                }

                if (!updated) {
                    keepingComponents.add(originalValue);
                }
            }

            // Every pending entry is appended after the kept originals, whether it is a new
            // component or an edited version.
            for (final ContentValues modifiedValues : modifiedComponents) {
                keepingComponents.add(modifiedValues);
            }

            final LinearLayout componentList = (LinearLayout) getView().findViewById(R.id.items);
            componentList.removeAllViews();

            final List<View> componentViews = new ArrayList<View>(keepingComponents.size());

            // The map is read once into a local, so every row in this pass is built from the same
            // map.
            final Map<String, PluginComponent> factoryMap = this.factoryMap;
            final LinearLayout parent = (LinearLayout) getView().findViewById(R.id.container);
            for (ContentValues contentValues : keepingComponents) {

                final View view = buildView(parent, factoryMap, contentValues);
                componentViews.add(view);
            }

            // The rows are sorted by view, so their final order comes from the comparator and not
            // from the merge order above.
            Collections.sort(componentViews, new ComponentOrderComparator());

            final TypedValue typedValue = new TypedValue();
            // The theme's list divider is resolved once and reused for every divider drawn below.
            activity.getTheme().resolveAttribute(android.R.attr.listDivider, typedValue, true);

            final LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

            // A divider goes between neighbouring rows but not after the last one, so three rows
            // give five children.
            for (int k = 0; k < componentViews.size(); k++) {
                componentList.addView(componentViews.get(k));
                if (k != componentViews.size() - 1) {
                    final ImageView divider = new ImageView(activity.getApplicationContext());
                    divider.setImageResource(typedValue.resourceId);
                    divider.setScaleType(ImageView.ScaleType.FIT_XY);
                    divider.setLayoutParams(dividerLayoutParams);
                    componentList.addView(divider);
                }
            }

            final TextView emptyView = (TextView) parent.findViewById(R.id.empty);
            // With no rows and therefore no dividers, the child count is zero, and the empty
            // message is shown instead.
            emptyView.setVisibility(componentList.getChildCount() == 0 ? View.VISIBLE : View.GONE);

            final Button saveButton = (Button) parent.findViewById(R.id.button1);
            // Both save listeners get this refresh's merged list. Each refresh creates a new list
            // and replaces the listeners, so a save always uses the latest merge.
            saveButton.setOnClickListener(new SaveClickListener(this, keepingComponents));
            saveButton.setOnLongClickListener(new SaveLongClickListener(this, keepingComponents));
        }
    }

    /**
     * Builds one row; parent, factoryMap and values must all be non-null. A click opens the editor
     * through PlugInProceedClickListener when the plug-in is known, and through
     * MissingPlugInClickListener otherwise.
     */
    private View buildView(final LinearLayout parent, final Map<String, PluginComponent> factoryMap, final ContentValues values) {

        if (null == parent) {
            throw new IllegalArgumentException("parent cannot be null"); //$NON-NLS-1$
        }

        if (null == factoryMap) {
            throw new IllegalArgumentException("factoryMap cannot be null");
        }

        if (null == values) {
            throw new IllegalArgumentException("values cannot be null");
        }

        final View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_component, parent, false);

        final ImageView iconView = (ImageView) view.findViewById(R.id.icon1);
        final TextView titleView = (TextView) view.findViewById(R.id.text1);
        final TextView blurbView = (TextView) view.findViewById(R.id.text2);
        final ImageView removeView = (ImageView) view.findViewById(R.id.icon2);

        // Components are keyed by the flattened package and activity class. The same key is stored
        // as the row's tag and used for the factoryMap lookup.
        final String flattenName = PluginComponent.flattenName(values.getAsString("package"),
                values.getAsString("activity_class"));
        view.setTag(R.id.tag_string, flattenName);

        final PluginComponent factory = factoryMap.get(flattenName);
        // A missing entry means no matching plug-in is in the map. The row then shows the raw key
        // with a generic icon and opens a different click handler.
        if (null == factory) {
            // the plug-in is no longer installed
            titleView.setText(flattenName);
            iconView.setImageResource(R.drawable.icon_plugin);

            view.setOnClickListener(new MissingPlugInClickListener(this, flattenName, values));
        } else {
            // The label and icon come from the host activity's helper, so the host must be an
            // EditSituationActivity.
            final PluginViewHelper helper = EditSituationActivity.getHelper(((EditSituationActivity) activity));
            titleView.setText(helper.getLabel(factory));
            iconView.setImageDrawable(helper.getIcon(factory));

            view.setOnClickListener(new PlugInProceedClickListener(this, values, factory, flattenName));
        }
        // A component without a blurb shows an empty text, because getAsString returns null for a
        // missing key.
        blurbView.setText(values.getAsString("blurb"));

        /*
         * The row and its remove button each get a key listener that refers
         * to the other one.
         */
        removeView.setOnClickListener(new ListItemRemoveClickListener(this, values));

        // With these listeners, arrow keys move focus between the row and its remove button.
        view.setOnKeyListener(new RightArrowKeyListener(removeView));
        removeView.setOnKeyListener(new LeftArrowKeyListener(view));

        return view;
    }

}
