/*
 * Source of a FaceOrientation that callers start, query and stop.
 */
package com.soldevo.locale;

interface SensorStateSource
{
  public abstract FaceOrientation getState();

  public abstract void start();

  public abstract void stop();
}
