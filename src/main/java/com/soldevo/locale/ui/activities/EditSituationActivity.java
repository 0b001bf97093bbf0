/*
 * Edits one situation, its name plus its condition and setting components, through three
 * fragments, and saves everything as one content-provider batch when the activity finishes.
 * onCreate reads an optional situation URI, a template name or a list of preloaded component
 * values from the intent, rejects conflicting combinations, and adds a name fragment and two
 * EditSituationFragment instances tagged "conditions" and "settings". finish finds those fragments
 * by tag and turns their modified and deleted components into insert, update and delete
 * operations. It then applies them together with an assertion that a default situation exists,
 * adding that default if the first attempt fails. onDestroy unregisters the receiver held by the
 * helper that onCreate creates.
 */
package com.soldevo.locale.ui.activities;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;

import com.soldevo.locale.ComponentColumns;
import com.soldevo.locale.EditSituationFragment;
import com.soldevo.locale.EditSituationNameFragment;
import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.PluginViewHelper;
import com.soldevo.locale.R;
import com.soldevo.locale.SituationUris;
import com.soldevo.locale.SituationMetadataUris;
import com.soldevo.locale.service.SituationService;
import com.soldevo.locale.storage.provider.LocaleProvider;

import java.util.ArrayList;

public final class EditSituationActivity extends AbstractPluginActivity {
    /**
     * Intent extra holding a template name; onCreate forbids combining it with a situation URI.
     */
    public static final String TEMPLATE_NAME_EXTRA =
            EditSituationActivity.class.getName()
                    + ".extra.STRING_TEMPLATE_NAME";
    /**
     * Intent extra holding ContentValues to preload into both component fragments; onCreate
     * validates each entry.
     */
    public static final String CONTENT_VALUES_EXTRA =
            EditSituationActivity.class.getName()
                    + ".extra.ARRAY_LIST_CONTENT_VALUES_COMPONENTS";

    private long situationId = 0;
    /**
     * Created in onCreate and released in onDestroy.
     */
    private PluginViewHelper helper;

    /**
     * These static accessors give other classes access to the private helper and situationId
     * fields.
     */
    public static PluginViewHelper getHelper(final EditSituationActivity activity) {
        return activity.helper;
    }

    public static long getSituationId(final EditSituationActivity activity) {
        return activity.situationId;
    }

    public static void setSituationId(final EditSituationActivity activity, final long situationId) {
        activity.situationId = situationId;
    }

    @SuppressWarnings({ "unchecked", "boxing" })
    @Override
    public final void finish() {
        // With dontSave set nothing is written and this method sets no result.
        if (dontSave) {
            super.finish();
            return;
        }
        final Long requestedSituationId;
        // The id comes from the last path segment of the intent data; for example a URI ending in
        // "/42" gives 42, while a non-numeric segment makes Long.valueOf throw
        // NumberFormatException.
        if (null == getIntent().getData()) {
            requestedSituationId = null;
        } else {
            requestedSituationId =
                    Long.valueOf(getIntent().getData().getLastPathSegment());
        }

        // The fragments are looked up by the same tags onCreate gives them; if the tags diverged,
        // these lookups would return null.
        final EditSituationNameFragment nameFragment =
                (EditSituationNameFragment)
                        getSupportFragmentManager()
                                .findFragmentByTag(EditSituationNameFragment.class
                                        .getName());
        final EditSituationFragment conditionFragment =
                (EditSituationFragment) getSupportFragmentManager()
                        .findFragmentByTag("conditions");
        final EditSituationFragment settingFragment =
                (EditSituationFragment) getSupportFragmentManager()
                        .findFragmentByTag("settings");

        /*
         * Gather the list of pending applyBatch operations to the content
         * provider.
         */
        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();

        // New situation: if neither fragment has modified components nothing is queued, so a name
        // change alone is not saved and the result is RESULT_CANCELED.
        if (null == requestedSituationId) {
            if (EditSituationFragment.getModifiedComponents(
                    conditionFragment).size() <= 0
                    && EditSituationFragment.getModifiedComponents(
                            settingFragment).size() <= 0) {
                // do nothing
            } else {
                // The name operations go first, and every component insert below takes its
                // situation_id from the result of operation 0, so the first collected operation
                // has to be the one that yields the situation's id.
                nameFragment.collectSaveOperations(operations);

                for (final ContentValues value : EditSituationFragment
                        .getModifiedComponents(conditionFragment)) {
                    // withValueBackReference fills situation_id with the id produced by operation
                    // 0, because the new situation has no id yet when the batch is built.
                    operations.add(ContentProviderOperation
                            .newInsert(ComponentColumns.componentsUri)
                            .withValues(
                                    value)
                            .withValueBackReference(
                                    "situation_id",
                                    0)
                            .build());
                }
                for (final ContentValues value : EditSituationFragment
                        .getModifiedComponents(
                                settingFragment)) {
                    operations.add(ContentProviderOperation
                            .newInsert(ComponentColumns.componentsUri)
                            .withValues(
                                    value)
                            .withValueBackReference(
                                    "situation_id",
                                    0)
                            .build());
                }
            }
        } else {
            // Existing situation: the name operations are collected unconditionally, then
            // deletions are queued ahead of updates and inserts.
            nameFragment.collectSaveOperations(operations);

            // Each deleted component id becomes a delete on that component's own row URI.
            for (final long component : EditSituationFragment
                    .getDeletedComponents(
                            conditionFragment)) {
                operations
                        .add(ContentProviderOperation.newDelete(
                                ContentUris.withAppendedId(
                                        ComponentColumns.componentsUri,
                                        component)).build());
            }
            for (final long component : EditSituationFragment
                    .getDeletedComponents(
                            settingFragment)) {
                operations
                        .add(ContentProviderOperation.newDelete(
                                ContentUris.withAppendedId(
                                        ComponentColumns.componentsUri,
                                        component)).build());
            }

            // Values carrying "_id" are existing rows and are updated in place; the others are
            // inserted. In both cases withValue runs after withValues, so situation_id from the
            // intent URI overrides any situation_id already in the ContentValues.
            for (final ContentValues value : EditSituationFragment
                    .getModifiedComponents(conditionFragment)) {
                if (value.containsKey("_id")) {
                    operations
                            .add(ContentProviderOperation
                                    .newUpdate(
                                            ContentUris.withAppendedId(
                                                    ComponentColumns.componentsUri,
                                                    value.getAsLong("_id")))
                                    .withValues(value)
                                    .withValue(
                                            "situation_id",
                                            requestedSituationId)
                                    .build());
                } else {
                    operations
                            .add(ContentProviderOperation
                                    .newInsert(
                                            ComponentColumns.componentsUri)
                                    .withValues(value)
                                    .withValue(
                                            "situation_id",
                                            requestedSituationId)
                                    .build());
                }
            }
            // Setting components follow the same update-or-insert rule as conditions.
            for (final ContentValues value : EditSituationFragment
                    .getModifiedComponents(
                            settingFragment)) {
                if (value.containsKey("_id")) {
                    operations
                            .add(ContentProviderOperation
                                    .newUpdate(
                                            ContentUris.withAppendedId(
                                                    ComponentColumns.componentsUri,
                                                    value.getAsLong("_id")))
                                    .withValues(value)
                                    .withValue(
                                            "situation_id",
                                            requestedSituationId)
                                    .build());
                } else {
                    operations
                            .add(ContentProviderOperation
                                    .newInsert(
                                            ComponentColumns.componentsUri)
                                    .withValues(value)
                                    .withValue(
                                            "situation_id",
                                            requestedSituationId)
                                    .build());
                }
            }
        }

        // An empty batch means nothing to save: the caller gets RESULT_CANCELED and no update
        // broadcast is sent.
        if (operations.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<ContentProviderOperation> opsWithDefaultSituation = null;
            try {
                // The batch is a copy, so operations stays unchanged and the retry below can start
                // from it again.
                opsWithDefaultSituation =
                        new ArrayList<ContentProviderOperation>(
                                operations);

                // The trailing assert expects exactly one situation whose priority equals
                // Integer.MAX_VALUE; any other count makes applyBatch throw
                // OperationApplicationException, which leads to the retry.
                opsWithDefaultSituation
                        .add(ContentProviderOperation
                                .newAssertQuery(SituationUris.CONTENT_URI)
                                .withSelection(
                                        String.format(
                                                "%s = ?",
                                                "priority"),
                                        new String[] {
                                                Integer.toString(Integer.MAX_VALUE)
                                        })
                                .withExpectedCount(
                                        1)
                                .build());
                getContentResolver().applyBatch(
                        LocaleProvider.CONTENT_URI.getAuthority().toString(),
                        opsWithDefaultSituation);
            } catch (final OperationApplicationException e) {
                // The retry rebuilds the batch from the original operations, asserts that no
                // default situation exists, and then inserts one.
                try {
                    opsWithDefaultSituation =
                            new ArrayList<ContentProviderOperation>(
                                    operations);
                    opsWithDefaultSituation
                            .add(ContentProviderOperation
                                    .newAssertQuery(
                                            SituationUris.CONTENT_URI)
                                    .withSelection(
                                            String.format(
                                                    "%s = ?",
                                                    "priority"),
                                            new String[] {
                                                    Integer.toString(Integer.MAX_VALUE)
                                            })
                                    .withExpectedCount(
                                            0)
                                    .build());
                    // The default situation is stored with priority Integer.MAX_VALUE as a long,
                    // the same value the assert queries compare as the string "2147483647".
                    opsWithDefaultSituation
                            .add(ContentProviderOperation
                                    .newInsert(SituationUris.CONTENT_URI)
                                    .withValue(
                                            "name",
                                            getString(R.string.editsituation_defaults_name))
                                    .withValue(
                                            "priority",
                                            (long) Integer.MAX_VALUE)
                                    .withValue(
                                            "enabled",
                                            true)
                                    .build());
                    // size() - 1 is evaluated before this add, so it points at the
                    // default-situation insert just queued; with 5 user operations that insert
                    // sits at index 6 and the back reference is 6.
                    opsWithDefaultSituation
                            .add(ContentProviderOperation
                                    .newInsert(
                                            SituationMetadataUris.CONTENT_URI)
                                    .withValueBackReference(
                                            "situation_id",
                                            opsWithDefaultSituation.size() - 1)
                                    .withValue(
                                            "is_active",
                                            false)
                                    .build());
                    // If the second attempt also fails, the exception is rethrown as a
                    // RuntimeException and the activity crashes.
                    getContentResolver()
                            .applyBatch(
                                    LocaleProvider.CONTENT_URI.getAuthority()
                                            .toString(),
                                    opsWithDefaultSituation);
                } catch (final OperationApplicationException ee) {
                    throw new RuntimeException(ee);
                } catch (final RemoteException ee) {
                    throw new RuntimeException(ee);
                }
            } catch (final RemoteException e) {
                throw new RuntimeException(e);
            }

            // Reached only after one of the two batches has been applied;
            // SituationService.sendUpdateBroadcast is then called with false.
            setResult(RESULT_OK);

            SituationService.sendUpdateBroadcast(
                    getApplicationContext(),
                    null,
                    false);
        }
        super.finish();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra(
                "com.soldevo.locale.intent.extra.BUNDLE"));
        LocaleHelper.bundleToString(getIntent().getExtras());

        setContentView(R.layout.activity_edit_situation);
        setTitle(PluginUtils.isHoneycombOrLater() ? getString(R.string.app_name)
                : LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(),
                        getString(R.string.editsituation_title)));

        // A new helper is created on every onCreate, including recreation, so onDestroy always has
        // a receiver to unregister.
        helper = new PluginViewHelper(getApplicationContext());

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them under the same tags.
        if (null == savedInstanceState) {
            final Long situationUriId;
            if (null == getIntent().getData()) {
                situationUriId = null;
            } else {
                situationUriId =
                        Long.valueOf(getIntent().getData().getLastPathSegment());
            }

            final String templateName =
                    getIntent().getStringExtra(TEMPLATE_NAME_EXTRA);

            final ArrayList<ContentValues> preloadedComponents;
            {
                final ArrayList<ContentValues> preloadedComponentsArg =
                        getIntent()
                                .getParcelableArrayListExtra(CONTENT_VALUES_EXTRA);
                // A missing or empty extra is normalised to null, so the checks below only need to
                // test for null.
                if (null == preloadedComponentsArg
                        || 0 == preloadedComponentsArg.size()) {
                    preloadedComponents = null;
                } else {
                    preloadedComponents =
                            new ArrayList<ContentValues>(
                                    preloadedComponentsArg.size());
                    for (final ContentValues components : preloadedComponentsArg) {
                        // Each entry must have exactly five keys (activity_class, package,
                        // serialized_bundle, type, blurb) and no _id, so preloaded values are
                        // always inserted as new components in finish. An entry that also carries
                        // _id has six keys and is rejected.
                        if (components.size() != 5
                                || components.containsKey("_id")
                                || !components.containsKey(
                                        "activity_class")
                                || !components.containsKey(
                                        "package")
                                || !components.containsKey(
                                        "serialized_bundle")
                                || !components.containsKey(
                                        "type")
                                || !components.containsKey(
                                        "blurb")) {
                            throw new IllegalArgumentException(
                                    String.format("ContentValues %s are invalid",
                                            components));
                        }
                        preloadedComponents.add(components);
                    }
                }
            }

            // A URI cannot be combined with a template name or with preloaded values; either
            // combination throws.
            if (null != situationUriId && null != templateName) {
                throw new IllegalArgumentException(
                        "A URI and a template name cannot both be set");
            }
            if (null != situationUriId && null != preloadedComponents) {
                throw new IllegalArgumentException(
                        "A URI and template content values cannot both be set");
            }

            final FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            // The name fragment is built from the situation id, which may be null, unless a
            // template name is present.
            fragmentTransaction
                    .add(
                            R.id.frame_name,
                            (null == templateName
                                    ? EditSituationNameFragment
                                            .createForSituation(situationUriId)
                                    : EditSituationNameFragment
                                            .createForTemplate(templateName)),
                            EditSituationNameFragment.class.getName());
            // Both component fragments receive the same situation id or the same preloaded list
            // and differ only in the first argument, 0 for conditions and 1 for settings.
            fragmentTransaction
                    .add(
                            R.id.frame_conditions,
                            (preloadedComponents == null)
                                    ? EditSituationFragment.newInstance(0,
                                            situationUriId)
                                    : EditSituationFragment.newInstance(0,
                                            preloadedComponents),
                            "conditions");
            fragmentTransaction
                    .add(
                            R.id.frame_settings,
                            (preloadedComponents == null)
                                    ? EditSituationFragment.newInstance(1,
                                            situationUriId)
                                    : EditSituationFragment.newInstance(1,
                                            preloadedComponents),
                            "settings");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver on the helper's context; this pairs with the helper created in
        // onCreate.
        helper.context.unregisterReceiver(helper.receiver);
    }
}
