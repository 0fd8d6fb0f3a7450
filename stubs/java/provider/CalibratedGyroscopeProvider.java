/*
 * Stand-in for the CalibratedGyroscopeProvider of the "provider" orientation library, which no
 * registry serves. It integrates the gyroscope's rotation rates into the orientation, starting
 * from the pose the device has when the first event arrives.
 */
package provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class CalibratedGyroscopeProvider extends OrientationProvider
{
	private static final float NS2S = 1.0f / 1000000000.0f;
	private long timestamp;

	public CalibratedGyroscopeProvider(SensorManager sensorManager)
	{
		super(sensorManager);
		sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (timestamp != 0) {
			float dt = (event.timestamp - timestamp) * NS2S;
			float wx = event.values[0], wy = event.values[1], wz = event.values[2];
			// Rotation rates in rad/s about the device's axes.
			float omega = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
			if (omega > 1e-9f) {
				float halfAngle = omega * dt / 2.0f;
				float sine = (float) Math.sin(halfAngle) / omega;
				synchronized (currentOrientationQuaternion) {
					currentOrientationQuaternion.multiply(wx * sine, wy * sine, wz * sine,
							(float) Math.cos(halfAngle));
				}
			}
		}
		timestamp = event.timestamp;
	}
}
