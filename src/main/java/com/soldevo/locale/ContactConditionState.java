/*
 * Evaluates a contact condition from the call state held on the shared ContactCondition. The
 * result is 16 while a call from one of the contact's cached numbers rings, or is off hook after
 * such a ring, and 17 otherwise. The satisfied flag carries the outcome between calls: an answered
 * call keeps the result, and an unknown phone state repeats the last one.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

final class ContactConditionState implements ConditionState {

    
    /**
     * True only after a ringing call matched one of the contact's numbers; any later state other
     * than off hook clears it.
     */
    private boolean satisfied;

    
    private ContactCondition config;
    
    final String lookupKey;
    
    /**
     * Validation goes through the condition's checkBundle, and a BundleException is rethrown
     * unchecked as IllegalArgumentException, so a bad bundle fails construction.
     */
    private ContactConditionState(final ContactCondition contactCondition, final Bundle config) {
        this.config = contactCondition;
        this.satisfied = false;
        
        try {
           this.config.checkBundle(config);
        } catch (final BundleException e) {
            throw new IllegalArgumentException(e);
        }
        
        this.lookupKey = config.getString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY");
    }

    ContactConditionState(final ContactCondition contactCondition, final Bundle config, final byte unused) {
        this(contactCondition, config);
    }

    @Override
    public final int getConditionResult(final Context context) {
        final int state;
        
        if (null == config.phoneState) {
            /*
             * No phone state is known yet, so keep the last result.
             */
            
            if (satisfied) {
                state = 16;
            }
            else {
                state = 17;
            }
            
        } else {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(config.phoneState)) {
                /*
                 * See if the incoming number is one of the contact's numbers
                 */
                if (!TextUtils.isEmpty(config.incomingNumber)) {
                    // The contact's numbers come from the plugin-wide cache under this state's
                    // lookup key, and each one is checked against the incoming number with
                    // PhoneNumberUtils.compare.
                    final List<String> savedNumbers = (List<String>) config.cachedNumbers.get(lookupKey);
                    for (final String number : savedNumbers) {
                        if (PhoneNumberUtils.compare(context, number, config.incomingNumber)) {
                            satisfied = true;
                            return 16;
                        }
                    }
                }
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(config.phoneState) && satisfied) {
                /*
                 * The call that was ringing from the contact has been picked up
                 */
                return 16;
            }

            // Reached on idle, on ringing with an empty or unmatched number, and on off hook
            // without an earlier match.
            satisfied = false;
            state = 17;
        }
        
        return state;
    }

    @Override
    public final RequeryType getRequeryType() {
        return RequeryType.REQUERY_TYPE_ASYNCHRONOUS;
    }
    
    @Override
    public final long getRequeryDelay() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final PluginComponent getPluginComponent() {
        return config;
    }
}
