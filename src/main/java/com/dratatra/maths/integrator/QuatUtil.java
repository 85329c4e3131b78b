package com.dratatra.maths.integrator;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Quaternion helpers for integrating an attitude. Quat4d's (x, y, z, w) constructor normalizes,
 * which would spoil a derivative, so the results here are filled field by field.
 */
public class QuatUtil {
    private QuatUtil() {}

    /**
     * Time derivative of the attitude q turning at the angular velocity omega (world frame):
     * q' = 0.5 * (0, omega) * q. For q the identity and omega (2,0,0) it gives (x 1, y 0, z 0, w 0).
     */
    public static Quat4d qdot(Vector3d omega, Quat4d q)
    {
        // Hamilton product of the pure quaternion (0, omega) with q, halved.
        double w = -(omega.x * q.x + omega.y * q.y + omega.z * q.z);
        double x = q.w * omega.x + (omega.y * q.z - omega.z * q.y);
        double y = q.w * omega.y + (omega.z * q.x - omega.x * q.z);
        double z = q.w * omega.z + (omega.x * q.y - omega.y * q.x);
        return createNotNormalized(0.5 * x, 0.5 * y, 0.5 * z, 0.5 * w);
    }

    /**
     * A quaternion holding exactly these components, not scaled to unit length.
     */
    public static Quat4d createNotNormalized(double x, double y, double z, double w)
    {
        Quat4d q = new Quat4d();
        q.x = x;
        q.y = y;
        q.z = z;
        q.w = w;
        return q;
    }
}
