/*
 * Acceleration source fed from outside: update stores the latest x, y, z reading as translational
 * acceleration, compute ignores the state, and rotational acceleration stays zero.
 */
package com.dratatra.kinematics;

import javax.vecmath.Vector3d;

public class SensorAccelerometer implements Acceleration
{
    Vector3d vRot = new Vector3d();
    Vector3d vTrans = null;

    public void update(double x, double y, double z)
    {
        vTrans = new Vector3d(x, y, z);
    }

    @Override
    public void compute(KinematicState arr, double curTime)
    {
    }

    @Override
    public Vector3d translational() 
    {
        // Null until update is first called.
        return vTrans;
    }

    @Override
    public Vector3d rotational() 
    {
        return vRot;
    }
    
}
