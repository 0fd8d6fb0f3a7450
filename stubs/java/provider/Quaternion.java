/*
 * Stand-in for the Quaternion of the "provider" orientation library, which no registry serves.
 * Only what Scene and the stand-in providers use: a rotation as x, y, z (the axis times the sine
 * of half the angle) and w (the cosine of half the angle).
 */
package provider;

public class Quaternion
{
	public float x, y, z, w = 1.0f;

	public void set(Quaternion q)
	{
		x = q.x;
		y = q.y;
		z = q.z;
		w = q.w;
	}

	/**
	 * This quaternion becomes this * (qx, qy, qz, qw): the rotation q applied after this one, in
	 * this one's frame.
	 */
	public void multiply(float qx, float qy, float qz, float qw)
	{
		float nx = w * qx + x * qw + y * qz - z * qy;
		float ny = w * qy - x * qz + y * qw + z * qx;
		float nz = w * qz + x * qy - y * qx + z * qw;
		w = w * qw - x * qx - y * qy - z * qz;
		x = nx;
		y = ny;
		z = nz;
	}
}
