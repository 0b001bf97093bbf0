package com.soldevo.locale;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.soldevo.locale.ui.activities.ContactConditionActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * There is one instance per process, obtained through getInstance. The caches, receiver, observer
 * and thread exist only between onRequery and stopListening.
 */
public final class ContactCondition extends ConditionPlugin
{
    /**
     * The singleton instance.
     */
    private static ContactCondition instance = null;

    /**
     * Phone numbers of each contact, keyed by the contact's lookup key.
     */
    /* package */
    Map cachedNumbers = null;

    /**
     * Phone numbers changed by the {@link ContentObserver} that are not yet merged into {@link #cachedNumbers}.
     */
    Map unsyncedNumbers = null;


    /**
     * An observer that detects changes to the contacts <code>ContentProvider</code>.
     */
    ContentObserver contactObserver = null;

    /**
     * <code>ContentProvider</code> columns for querying contacts.
     */
    private static final String[] CONTACT_PROJECTION =
            {
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER
            };

    /**
     * <code>ContentProvider</code> column for querying phone numbers.
     */
    private static final String[] PHONE_PROJECTION   =
            {
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };


    /**
     * The contact id is bound as a selection argument rather than formatted into the selection.
     */
    private static final String PHONE_SELECTION = String.format("%s = ?", ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

    /**
     * The background thread on which changes to the contacts database are handled.
     */
    private HandlerThread handlerThread = null;

    private ContactCondition(final String name)
    {
        super(name, ContactConditionActivity.class.getName());
    }

    /**
     * Returns an instance of this class.
     *
     * @param packageName The package name for the instance.
     * @return a lazily instantiated instance of this object.
     */
    public static synchronized ContactCondition getInstance(final String packageName)
    {
        // The first call fixes packageName. Later calls with a different name return that first
        // instance unchanged.
        if (null == instance)
        {
            instance = new ContactCondition(packageName);
        }
        return instance;
    }

    /**
     * Queries the contacts <code>ContentProvider</code> for the phone numbers of a contact.
     *
     * @param resolver A reference to an open ContentResolver
     * @param contactLookupKey The lookup key of the contact to query.
     *
     * @return a non-null list of phone numbers of the contact.
     *
     * @throws IllegalArgumentException if <code>resolver</code> or <code>contactLookupKey</code> is null
     * @see android.provider.ContactsContract
     */
    /* package */
    static List queryPhoneNumbers(final ContentResolver resolver, final String contactLookupKey)
    {
        if (null == resolver)
        {
            throw new IllegalArgumentException("resolver cannot be null");
        }

        if (null == contactLookupKey)
        {
            throw new IllegalArgumentException("contact cannot be null");
        }

        final List contactPhoneNumbers = new ArrayList();

        final Cursor contactCursor;
        try
        {
            contactCursor =  resolver.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookupKey),
                    CONTACT_PROJECTION, null, null, null);
        }
        catch (final IllegalArgumentException e)
        {
            /*
             * Invalid lookup URI, for example because the contact was deleted.
             */
            return contactPhoneNumbers;
        }

        if (null == contactCursor)
        {
            return contactPhoneNumbers;
        }

        // The catch above covers only the lookup query. Failures below still propagate, after both
        // cursors are closed.
        try
        {
            final int contactHasPhoneNumberCol = contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            final int contactIdCol = contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);

            while (contactCursor.moveToNext())
            {
                // A contact without numbers skips the second query entirely.
                if (contactCursor.getInt(contactHasPhoneNumberCol) != 0)
                {
                    /*
                     * Now find all phone numbers for the contact
                     */
                    final long contactId = contactCursor.getLong(contactIdCol);
                    Cursor phoneNumberCursor = null;
                    try
                    {
                        // One phone query runs per contact row. Numbers are appended in cursor
                        // order and duplicates are kept.
                        phoneNumberCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, PHONE_SELECTION, new String[]
                                {
                                        Long.toString(contactId)
                                }, null);

                        if (null == phoneNumberCursor)
                        {
                            continue;
                        }

                        // Positions the cursor before the first row, so the loop starts at row 0.
                        phoneNumberCursor.moveToPosition(-1);

                        while (phoneNumberCursor.moveToNext())
                        {
                            final String phoneNumber = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            contactPhoneNumbers.add(phoneNumber);
                        }
                    }
                    finally
                    {
                        if (null != phoneNumberCursor)
                        {
                            phoneNumberCursor.close();
                        }
                    }
                }
            }
        }
        finally
        {
            if (null != contactCursor)
            {
                contactCursor.close();
            }
        }

        // Returns a new list, which callers wrap in unmodifiableList.
        return new ArrayList(contactPhoneNumbers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onIntentReceived(final Context context, final Intent intent)
    {
        /*
         * Merge the numbers changed since the last query into the cache.
         */
        cachedNumbers.putAll(unsyncedNumbers);
        // Both maps are null outside onRequery to stopListening, so this may run only while
        // listening. Clearing after the merge applies each observed change exactly once.
        unsyncedNumbers.clear();

        // Any other intent, including a null one, clears both the phone state and the incoming
        // number.
        if (null != intent && TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
        {
            phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // The incoming number is kept only while ringing. Any other state clears it.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState))
            {
                incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            }
            else
            {
                /*
                 * clear off the last incoming number
                 */
                incomingNumber = null;
            }


        }
        else
        {
            incomingNumber = null;
            phoneState = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onRequery(final Context context, final List states)
    {
        // A new thread is created on every onRequery. stopListening quits its looper.
        handlerThread = LocaleHelper.createHandlerThread(this.getClass().getSimpleName(), Process.THREAD_PRIORITY_LOWEST);

        unsyncedNumbers = new HashMap();

        /*
         * Caches the phone numbers of all the contacts before the observer starts watching
         */
        Map tempContactCacher = new HashMap();

        // Each state must be a ContactConditionState, or a ClassCastException is thrown. With
        // duplicate lookup keys, the last query wins.
        for (final Object possibleState : states)
        {
            final ContactConditionState contactState = (ContactConditionState) possibleState;
            tempContactCacher.put(contactState.lookupKey, Collections.unmodifiableList(queryPhoneNumbers(context.getContentResolver(), contactState.lookupKey)));
        }

        // The cache is published only after every watched contact has been queried.
        // ContactCacheUpdater relies on each watched key being present.
        cachedNumbers = tempContactCacher;

        phoneStateReceiver = new SituationBroadcastReceiver((byte) 0);
        context.registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // Observer callbacks run on handlerThread's looper, which keeps contact re-queries off the
        // calling thread.
        contactObserver = new ContactObserver(this, new Handler(handlerThread.getLooper()), states, context);
        // Passing true for descendants makes a change to any URI under Contacts.CONTENT_URI
        // trigger onChange.
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    /**
     * Verifies that the bundle holds a valid contact lookup key.
     *
     * @param bundle A non-null Bundle
     * @throws BundleException if the bundle is invalid.
     */
    @Override
    public final void checkBundle(final Bundle bundle) throws BundleException
    {
        super.checkBundle(bundle);

        if (!bundle.containsKey("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY"))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", "com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY"));
        }

        // Any extra key is rejected, even when the lookup key itself is valid.
        if (bundle.keySet().size() != 1)
        {
            throw new BundleException(String.format("bundle must contain 1 key, but currently contains %d keys: %s", bundle.keySet().size(), bundle.keySet().toString()));
        }

        // The two-argument getString exists only on these releases. Earlier ones rely on the
        // emptiness check below.
        if (PluginUtils.isHoneycombMr1OrLater())
        {
            /*
             * Both defaults are returned only when the value is not a String.
             */
            if ("bar".equals(bundle.getString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY", "bar")) && "foo".equals(bundle.getString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY", "foo")))
            {
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be a String", "com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY"));
            }
        }

        if (TextUtils.isEmpty(bundle.getString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY")))
        {
            throw new BundleException(String.format("Extra %s cannot be null or empty", "com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ConditionState createState(final Bundle bundle)
    {
        return new ContactConditionState(this, bundle, (byte) 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isSupported(final Context context)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null");
        }

        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;

        // A stored value alone decides the result. The permission and telephony checks are
        // skipped.
        if (config.hasBoolean("j9NzWDKV38rjjEFnbKDxDFdn7"))
        {
            final boolean result = config.getBoolean("j9NzWDKV38rjjEFnbKDxDFdn7", true);

            return result;
        }

        // Both READ_CONTACTS and READ_PHONE_STATE must be granted.
        if (context.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
        {
            return false;
        }

        if (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
        {
            return false;
        }

        /*
         * Some devices, such as tablets, have no telephony
         */
        if (!PluginUtils.isGenericEmulatorDevice(context) && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            return false;
        }

        return super.isSupported(context);
    }

    /**
     * Receiver registered for phone state changes.
     */
    private BroadcastReceiver phoneStateReceiver = null;

    /**
     * Phone state from the last phone state broadcast.
     */
    /* package */
    String phoneState = null;

    /**
     * Incoming phone number from the last phone state broadcast while ringing.
     */
    /* package */
    String incomingNumber = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void stopListening(final Context context)
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so onRequery must have run first.
        context.unregisterReceiver(phoneStateReceiver);
        phoneStateReceiver = null;

        context.getContentResolver().unregisterContentObserver(contactObserver);
        // With the field null, a queued ContactCacheUpdater sees that its observer no longer
        // matches and stores nothing.
        contactObserver = null;

        // Quitting the looper discards onChange calls still queued on the background thread.
        handlerThread.getLooper().quit();
        handlerThread = null;

        /*
         * Release the references
         */
        cachedNumbers = null;
        unsyncedNumbers = null;
        incomingNumber = null;
        phoneState = null;
    }
}
