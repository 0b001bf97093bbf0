/*
 * Turns accelerometer readings into a FaceOrientation and reports settled changes. Each reading is
 * classified by where gravity falls along the z axis, with tolerances that depend on the current
 * candidate. The candidate must then stay the same for five consecutive readings before it becomes
 * reportedState and currentState. A settled change that leaves or enters one of the watched states
 * triggers SituationService.sendUpdateBroadcast with the application context.
 */
package com.soldevo.locale;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.soldevo.locale.service.SituationService;

import java.util.EnumSet;

final class OrientationSensorListener
  implements SensorEventListener
{
  private final Context appContext;
  private int debounceCount = 0;
  private final EnumSet watchedStates;

  /**
   * Requires a non-null context and a non-null, non-empty set of watched states; only the
   * application context is kept, so the listener does not hold on to the caller's context.
   */
  private OrientationSensorListener(Context context, EnumSet watchedStates)
  {
    if (context == null)
      throw new IllegalArgumentException();
    if (watchedStates == null)
      throw new IllegalArgumentException();
    if (watchedStates.isEmpty())
      throw new IllegalArgumentException();
    this.appContext = context.getApplicationContext();
    this.watchedStates = watchedStates;
  }

  /**
   * Package-visible entry point that delegates to the validating private constructor.
   */
  OrientationSensorListener(Context context, EnumSet watchedStates, byte ignored)
  {
    this(context, watchedStates);
  }

  public final void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  /**
   * Throws for any sensor type other than the accelerometer. values[0..2] are read as the x, y and
   * z axes.
   */
  public final void onSensorChanged(SensorEvent event)
  {
    if (Sensor.TYPE_ACCELEROMETER != event.sensor.getType())
      throw new IllegalArgumentException("Sensor is not an accelerometer");
    float[] values = event.values;
    FaceOrientation lastCandidate = this.candidateState;
    float x = values[0];
    float y = values[1];
    float z = values[2];
    if (lastCandidate == null)
      throw new IllegalArgumentException();
    // A reading that matches no branch leaves the candidate as OUT_OF_RANGE.
    FaceOrientation newCandidate = FaceOrientation.OUT_OF_RANGE;
    // Without a previous orientation, tighter tolerances are used; once known, looser ones keep it stable
    if ((lastCandidate == FaceOrientation.OUT_OF_RANGE) || (lastCandidate == FaceOrientation.UNKNOWN))
    {
      // From UNKNOWN, x=0.2, y=3.0, z=9.9 is FACE_UP here: x is within 0.5 of zero and z is above
      // GRAVITY_EARTH (9.80665). x=0.3, y=0.4, z=6.0 fails this branch but is FACE_UP by the
      // third, since both axes are near zero and 6.0 exceeds half of gravity. Once the candidate
      // is FACE_UP or FACE_DOWN, the tolerances widen to 0.7 and 0.8, and 4.457568 replaces half
      // of gravity as the bound in the last two branches.
      if (((LocaleHelper.isWithinRange(0.0F, 0.5F, x)) || (LocaleHelper.isWithinRange(0.0F, 0.5F, y))) && ((LocaleHelper.isWithinRange(SensorManager.GRAVITY_EARTH, 0.5F, z)) || (Float.compare(SensorManager.GRAVITY_EARTH, z) < 0)))
        newCandidate = FaceOrientation.FACE_UP;
      else if (((LocaleHelper.isWithinRange(0.0F, 0.6F, x)) || (LocaleHelper.isWithinRange(0.0F, 0.6F, y))) && ((LocaleHelper.isWithinRange(-SensorManager.GRAVITY_EARTH, 0.6F, z)) || (Float.compare(-SensorManager.GRAVITY_EARTH, z) > 0)))
        newCandidate = FaceOrientation.FACE_DOWN;
      else if ((LocaleHelper.isWithinRange(0.0F, 0.5F, x)) && (LocaleHelper.isWithinRange(0.0F, 0.5F, y)) && (Float.compare(0.5F * SensorManager.GRAVITY_EARTH, z) < 0))
        newCandidate = FaceOrientation.FACE_UP;
      else if ((LocaleHelper.isWithinRange(0.0F, 0.6F, x)) && (LocaleHelper.isWithinRange(0.0F, 0.6F, y)) && (Float.compare(-0.5F * SensorManager.GRAVITY_EARTH, z) > 0))
        newCandidate = FaceOrientation.FACE_DOWN;
    }
    else if (((LocaleHelper.isWithinRange(0.0F, 0.7F, x)) || (LocaleHelper.isWithinRange(0.0F, 0.7F, y))) && ((LocaleHelper.isWithinRange(SensorManager.GRAVITY_EARTH, 0.7F, z)) || (Float.compare(SensorManager.GRAVITY_EARTH, z) < 0)))
      newCandidate = FaceOrientation.FACE_UP;
    else if (((LocaleHelper.isWithinRange(0.0F, 0.8F, x)) || (LocaleHelper.isWithinRange(0.0F, 0.8F, y))) && ((LocaleHelper.isWithinRange(-SensorManager.GRAVITY_EARTH, 0.8F, z)) || (Float.compare(-SensorManager.GRAVITY_EARTH, z) > 0)))
      newCandidate = FaceOrientation.FACE_DOWN;
    else if ((LocaleHelper.isWithinRange(0.0F, 0.7F, x)) && (LocaleHelper.isWithinRange(0.0F, 0.7F, y)) && (Float.compare(4.457568F, z) < 0))
      newCandidate = FaceOrientation.FACE_UP;
    else if ((LocaleHelper.isWithinRange(0.0F, 0.8F, x)) && (LocaleHelper.isWithinRange(0.0F, 0.8F, y)) && (Float.compare(-4.457568F, z) > 0))
      newCandidate = FaceOrientation.FACE_DOWN;
    if (this.candidateState != newCandidate)
    {
      this.candidateState = newCandidate;
      this.debounceCount = 0;
    }
    // The new orientation must be seen on several consecutive readings before it is reported
    if (4 > this.debounceCount)
    {
      // The first reading of a new candidate resets the count to 0 and raises it to 1, and
      // readings two to four take it to 4. Only the fifth matching reading in a row gets past the
      // check.
      this.debounceCount = (1 + this.debounceCount);
      return;
    }
    // Because the count restarts after each check, a steady candidate is checked again every fifth
    // reading.
    this.debounceCount = 0;
    // Nothing has changed since the last report, so nothing is published.
    if (this.reportedState == this.candidateState)
      return;
    FaceOrientation previousState = this.reportedState;
    // currentState is written together with reportedState so that outside readers see only
    // debounced values.
    this.reportedState = this.candidateState;
    this.currentState = this.candidateState;
    // With watched states {FACE_DOWN}, FACE_DOWN to OUT_OF_RANGE broadcasts and FACE_UP to
    // FACE_DOWN broadcasts, while FACE_UP to OUT_OF_RANGE does not.
    if ((this.watchedStates.contains(previousState)) || (this.watchedStates.contains(this.candidateState)))
    {
      Context context = this.appContext;
      SituationService.sendUpdateBroadcast(context, null, false);
    }
  }

  /**
   * Volatile, so reads from other threads see the latest settled orientation.
   */
  volatile FaceOrientation currentState = FaceOrientation.UNKNOWN;

  /**
   * Last orientation that passed the debounce; compared with the candidate to decide whether to
   * publish.
   */
  private FaceOrientation reportedState = FaceOrientation.UNKNOWN;

  /**
   * Orientation being debounced. Starting at UNKNOWN makes the first readings use the tighter
   * tolerances.
   */
  private FaceOrientation candidateState = FaceOrientation.UNKNOWN;

}
