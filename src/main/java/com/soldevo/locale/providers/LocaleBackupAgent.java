package com.soldevo.locale.providers;

/**
 * Backup agent of the application.
 */
public final class LocaleBackupAgent extends com.soldevo.locale.storage.backup.LocaleBackupAgent {
}
