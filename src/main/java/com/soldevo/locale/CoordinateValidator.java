package com.soldevo.locale;

import java.util.regex.Pattern;

/**
 * Validates user input.
 */
public final class CoordinateValidator
{
    /**
     * Matches two optionally signed decimal numbers separated by a comma and optional whitespace. Value ranges are not checked.
     */
    private static final Pattern coordinatePattern = Pattern.compile("^((\\-?|\\+?)(\\d+\\.?\\d*|\\.\\d+)),\\s*((\\-?|\\+?)(\\d+\\.?\\d*|\\.\\d+))$"); //$NON-NLS-1$

    /**
     * Validates that a string represents a coordinate.
     * 
     * @param coordinate coordinate location
     * @return true if valid
     */
    public static boolean isCoordinate(final String coordinate)
    {
        // A null value returns false instead of throwing.
        if (null == coordinate)
        {
            return false;
        }

        // The anchors make find() match the whole trimmed string. Signs are optional but each number needs a digit,
        // so "12.5, -0.1" and "+1,2" both match. No range is checked.
        return coordinatePattern.matcher(coordinate.trim()).find();
    }
}
