package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Detects instrumentation by comparing the stack traces of exceptions thrown
 * by {@link ExceptionThrower}.
 */
public final class HookDetectionFragment extends Fragment
{
    /**
     * Method to detect the presence of class instrumentation by emulating exception throws in
     * individual methods.
     * 
     * @return {@code true} if the app has been hooked/instrumented.
     */
    public static boolean detectHook()
    {
        try
        {
            // getDeclaredMethods also returns non-public methods, in no fixed order. Each is
            // invoked with no arguments.
            for (final Method method : ExceptionThrower.class.getDeclaredMethods())
            {
                ReflectionUtils.invokeStatic(ExceptionThrower.class, method.getName(), null, null);
            }

            /*
             * Every method of ExceptionThrower throws, so finishing the loop
             * without an exception means the calls were intercepted.
             */
            return true;
        }
        catch (Exception escapeException)
        {
            /*
             * Reference trace from a direct call
             */
            Throwable referenceException = null;
            // The escaped exception may be wrapped by the reflective call, so the cause chain is
            // walked below.
            Throwable throwable = escapeException;

            try
            {
                // A direct call gives the stack a plain invocation produces, which serves as the
                // baseline.
                ExceptionThrower.throwIllegalState();
            }
            catch (Exception e)
            {
                referenceException = e;
            }

            /*
             * Elements of the escaped trace that are missing from the
             * reference trace are foreign.
             */
            while (throwable != null)
            {
                // Only the first IllegalStateException in the cause chain is compared; the method
                // returns from inside this branch.
                if (throwable instanceof IllegalStateException)
                {
                    /*
                     * A Set drops duplicate entries.
                     */
                    final Set<StackTraceElement> foreignElements = new HashSet<StackTraceElement>();

                    for (final StackTraceElement editedElement : throwable.getStackTrace())
                    {
                        boolean isForeign = true;

                        // referenceException is never null here, because throwIllegalState always
                        // throws.
                        for (final StackTraceElement baseElement : referenceException.getStackTrace())
                        {
                            // An element is foreign only if it matches no reference frame. Frames
                            // of this app and of reflection are excused, but only inside this
                            // loop, so the reference trace must be non-empty.
                            if (baseElement.equals(editedElement)
                            /*
                             * Frames of this app and of reflection are expected.
                             */
                            || editedElement.getClassName().contains("com.soldevo.locale") || editedElement.getClassName().contains("java.lang.reflect"))
                            {
                                isForeign = false;
                                break;
                            }
                        }

                        if (isForeign)
                        {
                            foreignElements.add(editedElement);
                        }
                    }

                    // One foreign frame is enough to report instrumentation.
                    if (!foreignElements.isEmpty())
                    {
                        return true;
                    }

                    return false;
                }

                throwable = throwable.getCause();
            }
        }

        // Reached when no IllegalStateException appears anywhere in the cause chain.
        return false;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Id 0 must match the only id InstallTimeCallbacks accepts.
        getLoaderManager().initLoader(0, null, new InstallTimeCallbacks(this));
    }
}
