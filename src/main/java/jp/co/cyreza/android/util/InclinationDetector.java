/*
 * Tracks device pitch from the accelerometer and magnetometer and exposes it as an inclination in
 * degrees. startSensor allocates the matrix and angle buffers and registers one listener for both
 * sensors. Each event caches its sensor's latest values; once both kinds exist, it recomputes the
 * angles into mAttitude, which getInclination reads.
 */
package jp.co.cyreza.android.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class InclinationDetector {

    private Activity mActivity;

    private SensorManager mSensorManager;
    private Sensor mAcceleromterSensor;
    private Sensor mMagneticSensor;

    private float[] mInclinations;
    private float[] mMagnetics;
    private float[] mRotationMatrix;
    private float[] mAttitude;

    public InclinationDetector(Activity activity) {
        super();
        mActivity = activity;
    }

    /**
     * Fresh buffers on each start reset the reported inclination to 0 until the next event; sensor
     * values cached before are kept.
     */
    public void startSensor() {
        if(mSensorManager == null) {
            mSensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
        }
        mRotationMatrix = new float[9];
        mAttitude = new float[3];
        mAcceleromterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorManager.registerListener(mSensorListener, mAcceleromterSensor, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(mSensorListener, mMagneticSensor, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Must follow startSensor, which creates the sensor manager.
     */
    public void stopSensor() {
        mSensorManager.unregisterListener(mSensorListener, mMagneticSensor);
        mSensorManager.unregisterListener(mSensorListener, mAcceleromterSensor);
    }

    protected final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mInclinations = event.values.clone();
            }
            else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mMagnetics = event.values.clone();
            }
            
            if(mInclinations != null && mMagnetics != null) {
                SensorManager.getRotationMatrix(mRotationMatrix, null, mInclinations, mMagnetics);
                SensorManager.getOrientation(mRotationMatrix, mAttitude);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Returns the negated pitch, so a pitch of -0.5 rad gives about 28.6. Before startSensor it
     * returns Float.MIN_VALUE, the smallest positive float, not a negative value; after stopSensor
     * the last angle is kept.
     */
    public float getInclination() {
        final float INCLINATION_INVALID_VALUE = Float.MIN_VALUE;
        if(mAttitude != null && mAttitude.length >= 3) {
            return -radianToDegree(mAttitude[1]);
        }
        return INCLINATION_INVALID_VALUE;
    }
    
    /**
     * Unlike DirectionDetector, no flooring is applied.
     */
    protected float radianToDegree(float attitude) {
        return (float)Math.toDegrees(attitude);
    }
}
