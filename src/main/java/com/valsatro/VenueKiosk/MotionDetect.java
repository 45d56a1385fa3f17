/*
 * Listens to motion sensors and tells a registered listener when the device seems to be moving,
 * passing along the delay given at construction. start and pause register and unregister this
 * object with the sensor manager. Readings are reported only after setMovedListener has supplied a
 * listener.
 */
package com.valsatro.VenueKiosk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import timber.log.Timber;

public class MotionDetect implements SensorEventListener {
  Sensor mAccSensor = null;
  Sensor mGyrSensor = null;
  Sensor mNormalSensor = null;

  /**
   * The detection does not use this value; it is handed unchanged to each onMoved call.
   */
  long mDelayTime;

  public MotionDetect(Context context, long delayTime) {
    sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    mAccSensor =  sensorMgr.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    mGyrSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    mNormalSensor =  sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    mDelayTime = delayTime;
  }
  
  private SensorManager sensorMgr;
  
  public interface MovedListener {
    void onMoved(long delayTime);
  }
  
  private MovedListener mListener;
  
  public void pause() {
    if (sensorMgr != null) {
      sensorMgr.unregisterListener(this);
      Timber.i("end");
    }
  }
  
  /**
   * Each else-if runs only when the condition before it is false, and that includes a successful
   * registration, so several sensors can end up registered. A failed accelerometer registration
   * ends the chain, while a failure on the linear-acceleration or gyroscope sensor unregisters
   * this listener from every sensor.
   */
  public void start() {
    if ((mNormalSensor != null)
        && (!sensorMgr.registerListener(this, mNormalSensor,
            SensorManager.SENSOR_DELAY_GAME)) ) {
      ;
    }
    else if ((mAccSensor != null)
        && (!sensorMgr.registerListener(this, mAccSensor,
            SensorManager.SENSOR_DELAY_GAME))) {
      // couldn't get the register, so kill it
      sensorMgr.unregisterListener(this);
      } 
    else if ((mGyrSensor != null) 
        && (!sensorMgr.registerListener(this, mGyrSensor, 
            SensorManager.SENSOR_DELAY_GAME))) {
          // couldn't get the register, so kill it
        sensorMgr.unregisterListener(this);
        }else {
          Timber.i("start");
        }
  }

  
  public void setMovedListener(MovedListener listener) {
    mListener = listener;
  }

  // onAccuracyChanged and onSensorChanged are part of the SensorEventListener
  // interface

  public void onAccuracyChanged(Sensor sensor, int acc) {
  };

  public void onSensorChanged(SensorEvent event) {
    float[] values = event.values;
    Sensor sensor = event.sensor;

    if ((sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION)||  (sensor.getType() == Sensor.TYPE_GYROSCOPE)) {
      // Sum of squares without the root, compared with 1.0; for example, 0.6 on each axis gives
      // 1.08 and counts as movement.
      float acc = (float) (Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2));
      Timber.i("" + acc);
      if (mListener != null){
          if ( acc > 1.0) {
              mListener.onMoved(mDelayTime);
              return;
          }
      }
    }

    // The raw accelerometer includes gravity, so movement means a magnitude at least 0.5 away from
    // 9.8. A resting reading near 9.8 is ignored, while 10.4 triggers.
    if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      float acc = (float) Math.sqrt(Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2));
      Timber.i("" + acc);
      if (mListener != null){
        if ( Math.abs(acc-9.8f) >= 0.5f ) {
          mListener.onMoved(mDelayTime);
          return;
        }
      }
    }
  }
}
