package com.soldevo.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Checks whether a specific package is installed, or whether the package
 * lookup was tampered with.
 */
public final class HookCheckFragment extends Fragment
{
    /**
     * Lowest stored version code for which the check applies.
     */
    /* package */static final int MINIMUM_VERSION_CODE = 10;

    /**
     * Checks for the package, and for a package lookup that was intercepted.
     * 
     * @param context A context. Must not be {@code null}.
     * @return {@code true} if the package is present, if the lookup failed
     *         outside the framework, or if the lookup failed unexpectedly.
     */
    public static boolean isHookPresent(final Context context)
    {
        // Starts false. Only a found package, a lookup exception raised outside the framework, or
        // any other exception sets it.
        boolean isVulnerable = false;

        try
        {
            //This check intentionally throws an exception if the package is not present
            context.getPackageManager().getPackageInfo(HashUtils.decode("pbz.gjbsbeglsbhenz.ybpnyr.unpx"), 0);
            // Reached only if getPackageInfo returned normally, which means the package is
            // installed.
            isVulnerable = true;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            //An exception whose top frame is outside the framework counts as tampering
            final StackTraceElement[] stackTrace = e.getStackTrace();

            // A null trace array leaves the result false.
            if (stackTrace != null)
            {
                for (int i = 0; i < stackTrace.length; i++)
                {
                    final StackTraceElement element = stackTrace[i];

                    // Only the first frame is tested; later iterations never match because of the
                    // 0 == i test. A top class outside both prefixes marks the exception as raised
                    // elsewhere.
                    if (0 == i && !element.getClassName().startsWith("android.") && !element.getClassName().startsWith("com.android"))
                    {
                        isVulnerable = true;
                        break;
                    }
                }

            }
        }
        catch (Exception e)
        {
            // Any exception other than NameNotFoundException also counts as a positive result.
            isVulnerable = true;
        }

        return isVulnerable;
    }

    /**
     * The stored version code. Will be {@code null} until returned by the
     * VersionCallbacks
     */
    /* package */Integer versionCode = null;

    
    /**
     * Flag loaded by the HookCheckCallbacks. Will be {@code null} until loaded.
     */
    /* package */Boolean hasPluginInstalled = null;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The two loaders fill versionCode and hasPluginInstalled. Results may arrive in either
        // order, so each callback repeats the full check.
        getLoaderManager().initLoader(0, null, new VersionCallbacks(this));
        getLoaderManager().initLoader(1, null, new HookCheckCallbacks(this));
    }
}
