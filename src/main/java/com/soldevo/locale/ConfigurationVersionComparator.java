package com.soldevo.locale;

import java.util.Comparator;

/**
 * Orders configurations by descending version.
 */
final class ConfigurationVersionComparator implements Comparator
{
    @Override
    public final int compare(Object lhs, Object rhs)
    {
        final Configuration aa = (Configuration)lhs;
        final Configuration bb = (Configuration)rhs;
        
        return bb.genericConfig.getInt("lvMlH8bSWzmOqGoPSzusmtV4O") - aa.genericConfig.getInt("lvMlH8bSWzmOqGoPSzusmtV4O");
    }
}

/* vim: set ai et ts=4 sw=4: */
