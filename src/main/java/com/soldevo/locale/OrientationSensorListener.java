package com.soldevo.locale;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.soldevo.locale.service.SituationService;

import java.util.EnumSet;

/**
 * Turns accelerometer readings into FACE_UP, FACE_DOWN or OUT_OF_RANGE. A new state is reported
 * only after it has been stable for several readings, and a broadcast goes out only when a watched
 * state is entered or left.
 */
final class OrientationSensorListener
  implements SensorEventListener
{
  private final Context appContext;
  private int debounceCount = 0;
  private final EnumSet watchedStates;

  /**
   * The context must not be null, and the set must be non-null and non-empty. Only the application
   * context is kept, not the context passed in.
   */
  private OrientationSensorListener(Context paramContext, EnumSet paramEnumSet)
  {
    if (paramContext == null)
      throw new IllegalArgumentException();
    if (paramEnumSet == null)
      throw new IllegalArgumentException();
    if (paramEnumSet.isEmpty())
      throw new IllegalArgumentException();
    this.appContext = paramContext.getApplicationContext();
    this.watchedStates = paramEnumSet;
  }

  OrientationSensorListener(Context paramContext, EnumSet paramEnumSet, byte paramByte)
  {
    this(paramContext, paramEnumSet);
  }

  public final void onAccuracyChanged(Sensor paramSensor, int paramInt)
  {
  }

  /**
   * Throws for any sensor type other than 1 (accelerometer). values[0..2] are read as the x, y and
   * z axes.
   */
  public final void onSensorChanged(SensorEvent paramSensorEvent)
  {
    if (1 != paramSensorEvent.sensor.getType())
      throw new IllegalArgumentException("Sensor is not an accelerometer");
    float[] arrayOfFloat = paramSensorEvent.values;
    FaceOrientation localFaceOrientation1 = this.candidateState;
    float f1 = arrayOfFloat[0];
    float f2 = arrayOfFloat[1];
    float f3 = arrayOfFloat[2];
    if (localFaceOrientation1 == null)
      throw new IllegalArgumentException();
    // A reading that matches none of the tests below counts as OUT_OF_RANGE.
    FaceOrientation localFaceOrientation2 = FaceOrientation.OUT_OF_RANGE;
    // Without a previous orientation, tighter tolerances are used; once known, looser ones keep it stable
    if ((localFaceOrientation1 == FaceOrientation.OUT_OF_RANGE) || (localFaceOrientation1 == FaceOrientation.UNKNOWN))
    {
      // Each state has two tests. The first needs x or y near 0 and z near or beyond ±g. The
      // fallback needs both x and y near 0 and z beyond a fixed fraction of g, e.g. 0.5 × 9.81 ≈
      // 4.9 for the tighter FACE_UP test.
      if (((LocaleHelper.isWithinRange(0.0F, 0.5F, f1)) || (LocaleHelper.isWithinRange(0.0F, 0.5F, f2))) && ((LocaleHelper.isWithinRange(SensorManager.GRAVITY_EARTH, 0.5F, f3)) || (Float.compare(SensorManager.GRAVITY_EARTH, f3) < 0)))
        localFaceOrientation2 = FaceOrientation.FACE_UP;
      else if (((LocaleHelper.isWithinRange(0.0F, 0.6F, f1)) || (LocaleHelper.isWithinRange(0.0F, 0.6F, f2))) && ((LocaleHelper.isWithinRange(-SensorManager.GRAVITY_EARTH, 0.6F, f3)) || (Float.compare(-SensorManager.GRAVITY_EARTH, f3) > 0)))
        localFaceOrientation2 = FaceOrientation.FACE_DOWN;
      else if ((LocaleHelper.isWithinRange(0.0F, 0.5F, f1)) && (LocaleHelper.isWithinRange(0.0F, 0.5F, f2)) && (Float.compare(0.5F * SensorManager.GRAVITY_EARTH, f3) < 0))
        localFaceOrientation2 = FaceOrientation.FACE_UP;
      else if ((LocaleHelper.isWithinRange(0.0F, 0.6F, f1)) && (LocaleHelper.isWithinRange(0.0F, 0.6F, f2)) && (Float.compare(-0.5F * SensorManager.GRAVITY_EARTH, f3) > 0))
        localFaceOrientation2 = FaceOrientation.FACE_DOWN;
    }
    else if (((LocaleHelper.isWithinRange(0.0F, 0.7F, f1)) || (LocaleHelper.isWithinRange(0.0F, 0.7F, f2))) && ((LocaleHelper.isWithinRange(SensorManager.GRAVITY_EARTH, 0.7F, f3)) || (Float.compare(SensorManager.GRAVITY_EARTH, f3) < 0)))
      localFaceOrientation2 = FaceOrientation.FACE_UP;
    else if (((LocaleHelper.isWithinRange(0.0F, 0.8F, f1)) || (LocaleHelper.isWithinRange(0.0F, 0.8F, f2))) && ((LocaleHelper.isWithinRange(-SensorManager.GRAVITY_EARTH, 0.8F, f3)) || (Float.compare(-SensorManager.GRAVITY_EARTH, f3) > 0)))
      localFaceOrientation2 = FaceOrientation.FACE_DOWN;
    else if ((LocaleHelper.isWithinRange(0.0F, 0.7F, f1)) && (LocaleHelper.isWithinRange(0.0F, 0.7F, f2)) && (Float.compare(4.457568F, f3) < 0))
      localFaceOrientation2 = FaceOrientation.FACE_UP;
    else if ((LocaleHelper.isWithinRange(0.0F, 0.8F, f1)) && (LocaleHelper.isWithinRange(0.0F, 0.8F, f2)) && (Float.compare(-4.457568F, f3) > 0))
      localFaceOrientation2 = FaceOrientation.FACE_DOWN;
    // Any change in the candidate restarts the count, so readings that alternate never get
    // reported.
    if (this.candidateState != localFaceOrientation2)
    {
      this.candidateState = localFaceOrientation2;
      this.debounceCount = 0;
    }
    // The new orientation must be seen on several consecutive readings before it is reported
    if (4 > this.debounceCount)
    {
      this.debounceCount = (1 + this.debounceCount);
      return;
    }
    // Code reaches this point on the fifth consecutive reading of the same candidate. The count is
    // reset, so a stable state is rechecked every five readings.
    this.debounceCount = 0;
    if (this.reportedState == this.candidateState)
      return;
    FaceOrientation localFaceOrientation3 = this.reportedState;
    this.reportedState = this.candidateState;
    this.currentState = this.candidateState;
    // A change between two unwatched states sends no broadcast.
    if ((this.watchedStates.contains(localFaceOrientation3)) || (this.watchedStates.contains(this.candidateState)))
    {
      Context localContext = this.appContext;
      SituationService.sendUpdateBroadcast(localContext, null, false);
    }
  }

  /**
   * Declared volatile so that reads from another thread see the latest reported state.
   */
  volatile FaceOrientation currentState = FaceOrientation.UNKNOWN;

  private FaceOrientation reportedState = FaceOrientation.UNKNOWN;

  private FaceOrientation candidateState = FaceOrientation.UNKNOWN;

}
