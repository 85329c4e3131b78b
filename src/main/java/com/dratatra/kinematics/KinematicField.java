/*
 * Turns a flat 13-value kinematic state into its time derivative for an integrator. Position
 * changes by velocity, attitude by a quaternion rate from angular velocity, and velocity and spin
 * by the accelerations the Acceleration source reports.
 */
package com.dratatra.kinematics;

import com.dratatra.maths.integrator.Field;
import com.dratatra.maths.integrator.QuatUtil;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

class KinematicField implements Field
{
    /**
     * Reused by every derive call, so each returned array is overwritten by the next call.
     */
    private final double[] dydt = new double[KinematicState.VALUECOUNT];
    private Acceleration mAcc;

    KinematicField(Acceleration acc)
    {
        mAcc = acc;
    }

    @Override
    public double[] derive(double t, double[] y)
    {
        assert(dydt.length == y.length);

        KinematicState state = new KinematicState(y);

        // Runs before translational and rotational are read, so a source that computes from the
        // state can update them for this y and t.
        mAcc.compute(state, t);

        dydt[KinematicState.POS_X] = y[KinematicState.V_X];
        dydt[KinematicState.POS_Y] = y[KinematicState.V_Y];
        dydt[KinematicState.POS_Z] = y[KinematicState.V_Z];
        
	    // Quaternion representation of angular velocity
        Quat4d omega = QuatUtil.qdot(state.omega(), state.attitude());

        dydt[KinematicState.ATTITUDE_W] = omega.w;
        dydt[KinematicState.ATTITUDE_X] = omega.x;
        dydt[KinematicState.ATTITUDE_Y] = omega.y;
        dydt[KinematicState.ATTITUDE_Z] = omega.z;

        Vector3d trans = mAcc.translational();
        dydt[KinematicState.V_X] = trans.x;
        dydt[KinematicState.V_Y] = trans.y;
        dydt[KinematicState.V_Z] = trans.z;

        Vector3d rot = mAcc.rotational();
        dydt[KinematicState.SPIN_X] = rot.x;
        dydt[KinematicState.SPIN_Y] = rot.y;
        dydt[KinematicState.SPIN_Z] = rot.z;

        return dydt;
    }
}
