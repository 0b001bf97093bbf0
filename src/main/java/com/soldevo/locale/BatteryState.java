package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Determines the battery state of the Android device each time {@link #update()} is called.
 */
public final class BatteryState
{
    /**
     * {@link android.content.IntentFilter} to receive {@code ACTION_BATTERY_CHANGED}.
     */
    private static final IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    
    /**
     * Reference to context
     */
    private final Context context;

    /**
     * Internal flag used to make sure {@link #update()} was called at least once.
     */
    private boolean updated = false;

    /**
     * Flag indicating if the battery is present
     */
    private boolean batteryPresent = true;

    /**
     * Current battery level in the range [0, 100].
     */
    private int batteryLevel = 0;

    /**
     * Flag indicating if the battery is discharging.
     */
    private boolean discharging = false;

    /**
     * Constructs the {@link BatteryState}.
     *
     * @param context A non-null context.
     * @throws IllegalArgumentException if {@code context} is null.
     */
    public BatteryState(final Context context)
    {
        super();

        if (null == context)
            throw new IllegalArgumentException("context cannot be null");

        this.context = LocaleHelper.getAppContext(context);
    }

    /**
     * Retrieves the current battery state.  This method should be called before calling any other method in this class.
     * <p>
     * If the battery broadcast cannot be obtained, then the battery is assumed to be present and discharging, and
     * {@link #getBatteryLevel()} will return <code>0</code>.
     */
    @SuppressWarnings("boxing")
	public final void update()
    {
        // Set before any query, so the getters stop throwing even if the rest of this method
        // throws.
        updated = true;
        
        Intent batteryStatus;
        
        if (null == context)
            throw new IllegalArgumentException("context cannot be null");
        /*
         * A null receiver just returns the current sticky broadcast.
         */
        batteryStatus = context.registerReceiver(null, batteryChangedFilter, null, null);

        // A broadcast without extras, or whose extras LocaleHelper.clearCorruptExtras flags, is
        // handled as if none were returned.
        if (null == batteryStatus || null == batteryStatus.getExtras() || LocaleHelper.clearCorruptExtras(batteryStatus))
        {
            batteryStatus = null;
        }
        
        if (null == batteryStatus)
        {
            /*
             * We could not get the battery broadcast, so assume the battery is present, discharging and at
             * 0% power.
             */
            batteryLevel = 0;
            discharging = true;
            batteryPresent = true;
        }
        else
        {
            final Object[] statusArgs = { batteryStatus, LocaleHelper.bundleToString(batteryStatus.getExtras()) };

            if (null == batteryStatus)
                throw new IllegalArgumentException("intent cannot be null");

            /*
             * Calculate the battery level as a percentage.
             */
            final int scale            = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1 /* default */);
            // A scale of 0 would make the float quotient infinite or NaN, so 1 is used instead.
            final int realScale = 0 == scale ? 1 : scale;
            final int rawLevel         = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0 /* default */);
            // Example: level 37 on scale 50 gives 74; level 150 on scale 100 gives 150, clipped to
            // 100; a missing scale defaults to 1, so level 57 gives 5700, also clipped to 100.
            batteryLevel               = Math.max(0, Math.min(100, Math.round(100f * rawLevel / realScale))); //Clip the value so it is always in range and  round to the closest integer

            if (null == batteryStatus)
                throw new IllegalArgumentException("intent cannot be null");

            // Absent only when EXTRA_PRESENT is false or missing and the status is unknown or
            // missing.
            batteryPresent = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false /* default */)
                    || BatteryManager.BATTERY_STATUS_UNKNOWN != batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

            if (null == batteryStatus)
                throw new IllegalArgumentException("intent cannot be null");

            final int batteryStatusInt = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
            // A missing status defaults to discharging; charging, full, not charging and unknown
            // all count as not discharging.
            discharging = batteryStatusInt == BatteryManager.BATTERY_STATUS_DISCHARGING;
        }

        toString();

        // Both branches keep the level in [0, 100], so this fires only if that calculation
        // changes.
        if (batteryLevel < 0 || batteryLevel > 100)
            throw new AssertionError(String.format("Battery level %d is outside of expected range [0, 100]", batteryLevel));
    }//End update()

    /**
     * @return {@code true} if the battery is present.
     */
    public final boolean isBatteryPresent()
    {
        // Each getter requires update() first; before it, the fields hold only their initial
        // values.
        if (!updated)
            throw new IllegalStateException("Cannot call this method without calling update() first");

        return batteryPresent;
    }//End isBatteryPresent()

    /**
     * @return Current battery level as a percentage in the range [0, 100].
     */
    public final int getBatteryLevel()
    {
        if (!updated)
            throw new IllegalStateException("Cannot call this method without calling update() first");

        return batteryLevel;
    }//End getBatteryLevel()

    /**
     * @return {@code true} if the battery is discharging.
     */
    public final boolean isDischarging()
    {
        if (!updated)
            throw new IllegalStateException("Cannot call this method without calling update() first");

        return discharging;
    }//End isDischarging()



    @Override
    public final String toString()
    {
        return String.format("Update called: %b; has battery %b; battery level %d; discharging %b", updated, batteryPresent, batteryLevel, discharging); //$NON-NLS-1$
    }
}//End BatteryState
