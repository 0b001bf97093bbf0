/*
 * Names the two ways an event-name filter is compared, whole-string equality or substring, and
 * parses them from lowercase words.
 */
package com.soldevo.locale;

/* package */enum TextMatchMode
{
    EXACT,
    CONTAINS;

    public static TextMatchMode parse(final String input)
    {
        TextMatchMode desiredValue;
        // A null input yields null instead of a mode, while any other unknown word, including one
        // with different capitalization, throws IllegalArgumentException.
        if (null == input)
        {
            desiredValue = null;
        }
        else if ("contains".equals(input))
        {
            desiredValue = CONTAINS;
        }
        else if ("exact".equals(input))
        {
            desiredValue = EXACT;
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return desiredValue;
    }
}
