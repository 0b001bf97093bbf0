/*
 * Orders LocationFix objects by result realtime, ascending. Equal times return 0, so a sorted set
 * treats two fixes with the same time as duplicates.
 */
package com.soldevo.locale;

import java.util.Comparator;

final class TimestampComparator implements Comparator<Object> {
    
    @Override
    public final int compare(final Object lhs, final Object rhs) {

        int     returnValue     =   0;
        
        // Any argument that is not a LocationFix throws ClassCastException.
        final LocationFix    lhsArg      =   (LocationFix)lhs;
        final LocationFix    rhsArg      =   (LocationFix)rhs;
        
        if(lhsArg.getResultRealtime() == rhsArg.getResultRealtime()) {
            
            returnValue =   0;
            
        } else if (lhsArg.getResultRealtime() > rhsArg.getResultRealtime()) {
            
            returnValue =   1;
            
        } else {
            returnValue =   -1;
        }
        
        return returnValue;
    }
}
