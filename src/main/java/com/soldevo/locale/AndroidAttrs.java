package com.soldevo.locale;

/**
 * Contains common "android:" attributes that may be referenced programmatically from a TypedArray.
 */
final class AndroidAttrs
{
    /**
     * Each attribute's array position is its TypedArray index, as the trailing comments show.
     * Reordering changes every index.
     */
    public static final int[] ATTRIBUTES = {
            android.R.attr.name,// 0
            android.R.attr.id,// 1
            android.R.attr.tag,// 2
    };
}
