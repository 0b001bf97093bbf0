/*
 * Holds Uris in insertion order in a public linked list, together with a boolean flag that starts
 * false.
 */
package com.soldevo.locale;

import android.net.Uri;

import java.util.LinkedList;

public final class UriQueue {
    public final LinkedList pendingUris;
    public boolean shouldNotifyBackupManager;

    public UriQueue() {
        shouldNotifyBackupManager = false;
        pendingUris = new LinkedList();
    }

    /**
     * Ignores its byte argument and builds the same empty queue.
     */
    public UriQueue(byte ignored) {
        this();
    }

    public final void addUri(Uri uri) {
        pendingUris.add(uri);
    }
}
