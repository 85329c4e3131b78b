/*
 * Computes, from a state and time, the translational and rotational acceleration it then returns.
 */
package com.dratatra.kinematics;

import javax.vecmath.Vector3d;

public interface Acceleration
{
    public void compute(KinematicState arr, double curTime);
    public Vector3d translational();
    public Vector3d rotational();
}
