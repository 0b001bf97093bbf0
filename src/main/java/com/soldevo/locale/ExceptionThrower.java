package com.soldevo.locale;

/**
 * A simple utility class used when detecting hooks. Used to open/close an
 * exception frame on the call stack.
 * 
 * @see HookDetectionFragment
 */
public final class ExceptionThrower
{
    /**
     * Throws an {@link IllegalStateException}.
     */
    public static void throwIllegalState()
    {
        // Must always throw. HookDetectionFragment treats a call that returns normally as
        // interception.
        throw new IllegalStateException();
    }
}
