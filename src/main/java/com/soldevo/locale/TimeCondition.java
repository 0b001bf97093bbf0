/*
 * Condition plug-in that is satisfied during a daily time window on chosen weekdays. Each bundle
 * carries exactly three extras, a seven-entry day array plus start and end times in milliseconds
 * since midnight; createArguments builds it and checkBundle validates it. onRequery creates the
 * Time object and registers receivers for clock and timezone changes. onIntentReceived stores the
 * current position in the week for TimeConditionState, and stopListening unregisters the
 * receivers, so onRequery must run before either of the other two.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.soldevo.locale.ui.activities.TimeConditionActivity;

import java.util.Calendar;
import java.util.List;

public final class TimeCondition extends ConditionPlugin
{
  /**
   * setReceiver, timezoneReceiver and time are non-null only between onRequery and stopListening.
   */
  private TimeSetReceiver setReceiver;
  private BroadcastReceiver timezoneReceiver;
  private Time time;
  /**
   * Milliseconds since the start of the week, where 0 is Sunday midnight (Time.weekDay 0).
   * TimeConditionState reads it.
   */
  long weekMillis;
  /**
   * Singleton. Because getInstance is synchronized, concurrent first calls create one object, and
   * the name passed by the first call is the one kept.
   */
  private static TimeCondition instance = null;

  private TimeCondition(String name)
  {
    super(name, TimeConditionActivity.class.getName());
  }

  /**
   * For example, millisSinceMidnight 5,430,000 gives 90 whole minutes, so 30.
   */
  private static int minuteOfHour(int millisSinceMidnight)
  {
    return (int) (millisSinceMidnight / 60000L) % 60;
  }

  public static Bundle createArguments(boolean[] days, int startMillis, int endMillis)
  {
    if (days == null)
      throw new IllegalArgumentException("days cannot be null");
    if (7 != days.length)
      throw new IllegalArgumentException("days must be 7 elements long");
    // 86399999 is the last millisecond of a day (86,400,000 − 1). An end earlier than the start is
    // accepted here; TimeConditionState treats it as crossing midnight.
    if ((startMillis < 0) || (startMillis > 86399999))
      throw new IllegalArgumentException(String.format("Extra startMillis=%d is not within the range [%d, %d]", new Object[] { Integer.valueOf(startMillis), Integer.valueOf(0), Integer.valueOf(86399999) }));
    if ((endMillis < 0) || (endMillis > 86399999))
      throw new IllegalArgumentException(String.format("Extra endMillis=%d is not within the range [%d, %d]", new Object[] { Integer.valueOf(endMillis), Integer.valueOf(0), Integer.valueOf(86399999) }));
    Bundle bundle = new Bundle();
    bundle.putBooleanArray("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS", days);
    bundle.putInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT", startMillis);
    bundle.putInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT", endMillis);
    return bundle;
  }

  public static synchronized TimeCondition getInstance(String name)
  {
    if (instance == null)
      instance = new TimeCondition(name);
    return instance;
  }

  public static String formatTimeOfDay(Context context, int millisSinceMidnight)
  {
    // Starts from the current date; only the hour and minute come from the argument, so any
    // seconds and milliseconds in it are dropped.
    Time time = new Time();
    time.setToNow();
    time.second = 0;
    time.minute = minuteOfHour(millisSinceMidnight);
    // For 5,430,000 ms there are 90 whole minutes; 90 minus minute 30 is 60, giving hour 1 and a
    // time of 01:30.
    time.hour = (int) (millisSinceMidnight / 60000L - minuteOfHour(millisSinceMidnight)) / 60;
    return DateUtils.formatDateTime(context, time.toMillis(true), 513).toString();
  }

  public static String describe(Context context, Bundle bundle)
  {
    if (context == null)
      throw new IllegalArgumentException("context cannot be null");
    if (bundle == null)
      throw new IllegalArgumentException("bundle cannot be null");
    // The bundle is not validated here. A missing int extra reads as 0, and a missing day array
    // makes formatDays throw NullPointerException.
    return context.getString(R.string.time_blurb_format_string, new Object[] { formatTimeOfDay(context, bundle.getInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT")), formatTimeOfDay(context, bundle.getInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT")), formatDays(bundle.getBooleanArray("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS")) });
  }

  // Lists the selected days starting from the locale's first day of the week
  public static String formatDays(boolean[] days)
  {
    // Calendar numbers days from SUNDAY = 1, so subtracting 1 gives an index into days where 0 is
    // Sunday. The + 1 below turns the index back into a Calendar day for getDayOfWeekString.
    int firstDay = -1 + Calendar.getInstance().getFirstDayOfWeek();
    StringBuilder builder = new StringBuilder(7);
    // In a Monday-first locale firstDay is 1, so the order is Mon..Sat followed by days[0] (Sunday) last.
    for (int j = 0; j < 7; j++)
      if (days[((firstDay + j) % 7)])
        builder.append(DateUtils.getDayOfWeekString(1 + (firstDay + j) % 7, 50));
    return builder.toString();
  }

  public final void checkBundle(Bundle bundle)
    throws BundleException
  {
    // Base checks run first. After that, all three extras must be present and no other key may
    // exist.
    super.checkBundle(bundle);
    if (!bundle.containsKey("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT"))
      throw new BundleException(String.format("Bundle must contain extra %s", new Object[] { "com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT" }));
    if (!bundle.containsKey("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT"))
      throw new BundleException(String.format("Bundle must contain extra %s", new Object[] { "com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT" }));
    if (!bundle.containsKey("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS"))
      throw new BundleException(String.format("Bundle must contain extra %s", new Object[] { "com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS" }));
    if (3 != bundle.keySet().size())
      throw new BundleException(String.format("bundle must contain 3 keys, but currently contains %d keys: %s", new Object[] { Integer.valueOf(bundle.keySet().size()), bundle.keySet().toString() }));
    // Reading with two different defaults detects an extra of the wrong type
    int startMillis = bundle.getInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT", Integer.MIN_VALUE);
    // Example: a String stored under this key makes both getInt calls return their defaults,
    // MIN_VALUE and then MAX_VALUE, so it is rejected. A genuine int equal to MIN_VALUE returns
    // MIN_VALUE both times and is caught by the range check instead.
    if ((Integer.MIN_VALUE == startMillis) && (Integer.MAX_VALUE == bundle.getInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT", Integer.MAX_VALUE)))
      throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be an int", new Object[] { "com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT" }));
    if ((startMillis < 0) || (startMillis > 86399999))
      throw new BundleException(String.format("Extra %s=%d is not within the range [%d, %d]", new Object[] { "com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT", Integer.valueOf(startMillis), Integer.valueOf(0), Integer.valueOf(86399999) }));
    int endMillis = bundle.getInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT", Integer.MIN_VALUE);
    if ((Integer.MIN_VALUE == endMillis) && (Integer.MAX_VALUE == bundle.getInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT", Integer.MAX_VALUE)))
      throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be an int", new Object[] { "com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT" }));
    if ((endMillis < 0) || (endMillis > 86399999))
      throw new BundleException(String.format("Extra %s=%d is not within the range [%d, %d]", new Object[] { "com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT", Integer.valueOf(endMillis), Integer.valueOf(0), Integer.valueOf(86399999) }));
    boolean[] days = bundle.getBooleanArray("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS");
    if (days == null)
      throw new BundleException(String.format("Extra %s was null, meaning either it is actually null or it is the wrong type.  It must be a boolean[]", new Object[] { "com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS" }));
    if (7 != days.length)
      throw new BundleException(String.format("Extra %s is length %d but it must be length 7", new Object[] { "com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS", Integer.valueOf(days.length) }));
  }

  public final ConditionState createState(Bundle bundle)
  {
    return new TimeConditionState(this, bundle);
  }

  public final boolean isSupported(Context context)
  {
    if (context == null)
      throw new IllegalArgumentException("context cannot be null");
    // When present, a flag in the cached configuration decides the result instead of the base
    // class. It is read with a default of true.
    GenericConfig genericConfig = LocaleApplication.getCache(context).getConfiguration().genericConfig;
    boolean supported;
    if (genericConfig.hasBoolean("N6aR47k2lUToaoNd9tLyt1JWu"))
    {
      supported = genericConfig.getBoolean("N6aR47k2lUToaoNd9tLyt1JWu", true);
      Object[] arrayOfObject2 = new Object[1];
      arrayOfObject2[0] = Boolean.valueOf(supported);
    }
    else
    {
      supported = super.isSupported(context);
    }
    return supported;
  }

  // Stores the current time as milliseconds since the start of the week
  public final void onIntentReceived(Context context, Intent intent)
  {
    // Restarting the clock-change baseline means TimeSetReceiver measures drift only from this
    // reading onward.
    this.setReceiver.reset();
    this.time.setToNow();
    // Switching to the current zone keeps the hour and weekDay fields local after a timezone
    // change.
    this.time.switchTimezone(Time.getCurrentTimezone());
    Time now = this.time;
    // Example: Tuesday (weekDay 2) at 09:30:15 gives 2 × 86,400,000 + 9 × 3,600,000 + 30 × 60,000
    // + 15 × 1,000 = 207,015,000.
    long weekMillis = now.hour * 3600000L + now.minute * 60000L + now.second * 1000L + now.weekDay * 86400000L;
    this.weekMillis = weekMillis;
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = Long.valueOf(weekMillis);
  }

  public final void onRequery(Context context, List stateList)
  {
    this.time = new Time();
    this.setReceiver = new TimeSetReceiver((byte)0);
    // new Handler() runs TIME_SET callbacks on the calling thread's Looper, so this must be called
    // from a thread that has one. The timezone receiver passes a null scheduler and runs on the
    // main thread.
    context.registerReceiver(this.setReceiver, new IntentFilter("android.intent.action.TIME_SET"), null, new Handler());
    this.timezoneReceiver = new TimeZoneReceiver((byte)0);
    context.registerReceiver(this.timezoneReceiver, new IntentFilter("android.intent.action.TIMEZONE_CHANGED"), null, null);
  }

  public final void stopListening(Context context)
  {
    // Must follow onRequery, because unregistering a receiver that is not registered throws
    // IllegalArgumentException.
    context.unregisterReceiver(this.setReceiver);
    context.unregisterReceiver(this.timezoneReceiver);
    // After this, calling onIntentReceived before the next onRequery throws NullPointerException
    // on setReceiver.
    this.time = null;
    this.setReceiver = null;
    this.timezoneReceiver = null;
  }

}
