/*
 * Stand-in for the OrientationProvider of the "provider" orientation library, which no registry
 * serves. Only the members that Scene calls: it listens to its sensors through the SensorManager
 * it is given and answers the device's orientation as a quaternion and as Euler angles.
 */
package provider;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public abstract class OrientationProvider implements SensorEventListener
{
	protected final SensorManager sensorManager;
	protected final List<Sensor> sensorList = new ArrayList<Sensor>();
	// Guarded by itself: sensor events and the GL thread's reads come from different threads.
	protected final Quaternion currentOrientationQuaternion = new Quaternion();
	private final float[] rotationMatrix = new float[16];

	public OrientationProvider(SensorManager sensorManager)
	{
		this.sensorManager = sensorManager;
	}

	public void start()
	{
		for (Sensor sensor : sensorList)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop()
	{
		sensorManager.unregisterListener(this);
	}

	public void getQuaternion(Quaternion quaternion)
	{
		synchronized (currentOrientationQuaternion) {
			quaternion.set(currentOrientationQuaternion);
		}
	}

	/**
	 * Azimuth, pitch and roll in radians, at indices 0, 1 and 2.
	 */
	public void getEulerAngles(float[] angles)
	{
		Quaternion q = new Quaternion();
		getQuaternion(q);
		SensorManager.getRotationMatrixFromVector(rotationMatrix, new float[] {q.x, q.y, q.z, q.w});
		SensorManager.getOrientation(rotationMatrix, angles);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
