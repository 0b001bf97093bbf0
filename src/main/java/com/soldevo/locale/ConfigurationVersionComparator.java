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
        final Configuration2 aa = (Configuration2)lhs;
        final Configuration2 bb = (Configuration2)rhs;
        
        return bb.genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O") - aa.genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O");
    }
}

/* vim: set ai et ts=4 sw=4: */
