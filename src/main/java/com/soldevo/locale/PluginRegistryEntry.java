package com.soldevo.locale;

/**
 * One plug-in entry of the compatibility list ({@link PluginRegistry2}); each flag applies only to
 * plug-in versions up to {@link #maxVersionCode}. The XML tag of each field is named beside it.
 */
public final class PluginRegistryEntry
{
    /** max_version_code */
    public final int maxVersionCode;
    /** allow_missing_activity_icon */
    public final boolean isIconOptional;
    /** allow_non_internal_install_location */
    public final boolean isExternalInstallAllowed;
    /** allow_extras_in_edit_result_intent */
    public final boolean backwardsCompatibleResult;
    /** allow_extras_in_broadcast_intent */
    public final boolean backwardsCompatible;
    /** allow_extras_in_edit_intent */
    public final boolean backwardsCompatibleLaunch;
    /** malicious */
    public final boolean malicious;
    /** buggy: a warning dialog comes before the plug-in's editor */
    public final boolean buggy;
    /** duplicate_of: class name of the built-in editor doing the same job, or null */
    public final String duplicateOf;

    public PluginRegistryEntry(final int maxVersionCode, final boolean isIconOptional, final boolean isExternalInstallAllowed,
            final boolean backwardsCompatibleResult, final boolean backwardsCompatible, final boolean backwardsCompatibleLaunch,
            final boolean malicious, final boolean buggy, final String duplicateOf)
    {
        this.maxVersionCode = maxVersionCode;
        this.isIconOptional = isIconOptional;
        this.isExternalInstallAllowed = isExternalInstallAllowed;
        this.backwardsCompatibleResult = backwardsCompatibleResult;
        this.backwardsCompatible = backwardsCompatible;
        this.backwardsCompatibleLaunch = backwardsCompatibleLaunch;
        this.malicious = malicious;
        this.buggy = buggy;
        this.duplicateOf = duplicateOf;
    }
}
