package com.soldevo.locale;

import android.content.Context;

/**
 * Something that registers its broadcast receiver (or listener) with a context, and unregisters it again.
 */
interface ReceiverRegistrar {
    void register(Context context);

    void unregister(Context context);
}
