/*
 * Turns raw proximity and accelerometer events into three callbacks on one OnShakeListener. A
 * proximity reading of exactly 0 calls ProximityON, and any other reading calls ProximityOFF. An
 * accelerometer reading counts only when the sum of its three axes differs from the last counted
 * reading's sum by more than MIN_FORCE. A shake is reported once three such readings arrive less
 * than 200 ms apart and within 400 ms in total. A late reading clears all tracking state.
 */
package com.quavatec.flashlight;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public
class ShakeEventListener implements SensorEventListener
{
  /**
   * The threshold applies to the absolute change in x+y+z, not to the size of the acceleration
   * vector.
   */
  private static final int MIN_FORCE = 30;

  private static final int MIN_DIRECTION_CHANGE = 3;

  private static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 200;

  private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;

   private long mFirstDirectionChangeTime = 0;

   private int mDirectionChangeCount = 0;

   private long mLastDirectionChangeTime;
   /**
    * These hold the last counted reading. They are zero after a reset, so the first new reading is
    * compared against a sum of 0.
    */
   private float lastX=0,lastY=0,lastZ=0;
  private OnShakeListener mShakeListener;

  public interface OnShakeListener
    {
      public void onShake(); 
      public void ProximityON();
      public void ProximityOFF();
    }

  /**
   * This must be called before events arrive, because onSensorChanged calls the listener without a
   * null check.
   */
  public void setOnShakeListener(OnShakeListener listener) {
     this.mShakeListener = listener;
    }

  		@Override
  public void onAccuracyChanged(Sensor sensor , int accuracy) { }

  @Override
  public void onSensorChanged(SensorEvent se)
    {
      if  ( se.sensor.getType() == Sensor.TYPE_PROXIMITY)
      {
      	if(se.values[0]==0)
      		mShakeListener.ProximityON();
      	else
      		mShakeListener.ProximityOFF();
      		
        
      }
      if  ( se.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
      	{
      	float x =se.values[0];
      	float y =se.values[1];
      	float z =se.values[2];
      	// Example: the last counted sums are 0 and a new reading sums to 35, so totalforce is 35,
      	// which exceeds 30 and is counted. Readings at or below 30 leave lastX, lastY and lastZ
      	// unchanged.
      	float totalforce = Math.abs(x +y +z - lastX - lastY - lastZ);
      	if( totalforce > MIN_FORCE )
      	{

      		long now = System.currentTimeMillis();
       
        // store first sensor event occurence.
        if (mFirstDirectionChangeTime == 0)
        {
          // The first qualifying reading sets both times to now, so the gap check below sees 0 and
          // counts it as change number 1.
          mFirstDirectionChangeTime = now;
          mLastDirectionChangeTime =now;
        }
       
        // check if in the time allowed  is possible to have a direction change.
        long lastChangeWasAgo = now - mLastDirectionChangeTime;
        // A reading that arrives 200 ms or more after the previous counted one drops to the else
        // branch and resets the state.
        if (lastChangeWasAgo < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE) 
        {
       
          // store last sensor event occurence.
          mLastDirectionChangeTime = now ; 
           mDirectionChangeCount=mDirectionChangeCount+1;
            lastX = x; 
            lastY= y; 
            lastZ = z;
         
          

          // check if the number of direction change is respected.
          if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE)
          {
            // check the total duration of the shake.
            long totalDuration = now - mFirstDirectionChangeTime;
            // Counted readings at 0, 100 and 250 ms fire onShake, since each gap is under 200 ms
            // and the total of 250 ms is under 400. If the count reaches 3 but 400 ms have passed,
            // nothing resets here, and counting continues until a late reading clears it.
            if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE)
            {
            	mShakeListener.onShake();
            
            
            resetShakeParameters();
            
                
               
                
            }
              
        	 }
        }
        else
        {
          // The late reading itself is discarded rather than kept as the start of a new shake.
          resetShakeParameters();
        }
      
    	}
      }
    }    

private void resetShakeParameters()
    {
      mFirstDirectionChangeTime = 0;
       mDirectionChangeCount = 0;
      mLastDirectionChangeTime = 0;
      lastX = 0;
      lastY = 0;
      lastZ = 0;
          }
}
