/*
 * Turns accelerometer and magnetometer readings into a compass heading and two tilt angles, all in
 * whole degrees and corrected for the current screen rotation. startSensor registers one listener
 * for both sensors, and only when the device has both. The listener caches the latest reading of
 * each and recomputes the angles once both have arrived. stopSensor unregisters and marks the
 * heading invalid with NaN, which isValidSensorDegree reports.
 */
package jp.co.cyreza.android.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import java.util.List;

public class DirectionDetector {
    private Activity mActivity;
    private float sensorDegree;
    private float sensorX;
    private float sensorY;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magneticField;
    private float[] accelerometerValues;
    private float[] geomagneticMatrix;


    /**
     * False after stopSensor or a failed rotation matrix, both of which set the heading to NaN.
     */
    public boolean isValidSensorDegree() {
        return !Float.isNaN(sensorDegree);
    }

    public float getSensorDegree() {
        return sensorDegree;
    }

    public float getSensorX() {
        return sensorX;
    }

    public float getSensorY() {
        return sensorY;
    }

    public DirectionDetector(Activity activity) {
        super();
        mActivity = activity;
    }

    /**
     * Both sensor types must be present; otherwise both references stay null, nothing is
     * registered, and the angles keep their last values.
     */
    public void startSensor() {
        accelerometer = null;
        magneticField = null;
        sensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if(sensorList.size() > 0) {
            sensorList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if(sensorList.size() > 0) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
        }

        if(isSensorValid()) {
            sensorManager.registerListener(mSensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(mSensorListener, magneticField, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stopSensor() {
        if(isSensorValid()) {
            sensorManager.unregisterListener(mSensorListener, accelerometer);
            sensorManager.unregisterListener(mSensorListener, magneticField);
        }
        sensorDegree = Float.NaN;
    }

    protected boolean isSensorValid() {
        if(accelerometer != null && magneticField != null) {
            return true;
        }
        return false;
    }

    protected final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // センサーが無い場合は実行しない
            if(!isSensorValid()) {
                return;
            }

            switch (event.sensor.getType())
            {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Readings are cloned so the cached values do not depend on the event's own
                    // array.
                    geomagneticMatrix = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    accelerometerValues = event.values.clone();
                    break;
            }

            // Nothing can be combined until one reading from each sensor has arrived.
            if (accelerometerValues == null || geomagneticMatrix == null) {
                return;
            }

            float[] inR = new float[16];
            // The first call only tests whether a matrix can be formed; the second fills outR,
            // whose angles are used.
            if (SensorManager.getRotationMatrix(inR, null, accelerometerValues, geomagneticMatrix)) {
                float[] outR = new float[16];
                SensorManager.getRotationMatrix(outR, new float[16], accelerometerValues, geomagneticMatrix);
                float[] attitude = new float[3];
                SensorManager.getOrientation(outR, attitude);

                // Replaces the angles just computed with ones remapped for the current display
                // rotation.
                calcActualOrientation(outR, attitude);

                sensorX = radianToDegree(attitude[1]);
                sensorY = radianToDegree(attitude[2]);
                // Pitch and roll become sensorX and sensorY, azimuth the heading; for example -1.6
                // rad is -91.7°, floored to -92 and then normalized to 268.
                sensorDegree = radianToDegree(attitude[0]);
                // sensorDegreeは-180～+180なのでマイナス方向は360に足しこみ正規化する。
                sensorDegree = (sensorDegree + 360) % 360;
            }
            else {
                sensorDegree = Float.NaN;
                sensorX = Float.NaN;
                sensorY = Float.NaN;
            }
        }
    };


    protected float radianToDegree(float attitude) {
        // Floors rather than rounds, so 45.9° gives 45 and -0.2° gives -1.
        return (float)Math.floor(Math.toDegrees(attitude));
    }


    protected void calcActualOrientation(float[] inR, float[] attitude) {
        // The rotation is read on every event, so a screen turn shows up in the next reading.
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        if(rotation == Surface.ROTATION_0) {
            SensorManager.getOrientation(inR, attitude);
        }
        else {
            float[] rotatedR = new float[16];

            // ROTATION_90 remaps with Y and -X, ROTATION_180 applies that same remap twice through
            // an intermediate matrix, and ROTATION_270 remaps with -Y and -X.
            if(rotation == Surface.ROTATION_90) {
                SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotatedR);
            }
            else if(rotation == Surface.ROTATION_180) {
                float[] rotatedR2 = new float[16];
                SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotatedR2);
                SensorManager.remapCoordinateSystem(rotatedR2, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotatedR);
            }
            else if(rotation == Surface.ROTATION_270) {
                SensorManager.remapCoordinateSystem( inR, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, rotatedR );
            }
            SensorManager.getOrientation(rotatedR, attitude);
        }
    }


}
