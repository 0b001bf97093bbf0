package com.soldevo.locale;

/* package */enum PlugInError
{
    /**
     * Indicates a plug-in's package is not installed.
     */
    MISSING_PLUG_IN,
    /**
     * Indicates a plug-in's package is installed, but is incompatible.
     */
    INCOMPATIBLE_PLUG_IN,
    /**
     * Indicates a plug-in's package is installed on external storage.
     */
    EXTERNAL_STORAGE,
    /**
     * Indicates a built-in condition wasn't found
     */
    MISSING_BUILT_IN_CONDITION,
    /**
     * Indicates a built-in setting wasn't found
     */
    MISSING_BUILT_IN_SETTING,
    /**
     * Indicates a plug-in may be malicious
     */
    MALICIOUS;
}
