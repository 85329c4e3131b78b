/*
 * Holds a body's position, velocity, attitude quaternion and angular velocity in one 13-element
 * double array, laid out by the index constants at the end. Vector getters return fresh copies,
 * while asArray exposes the live array that integrators read. fromArray and set copy values in. A
 * new state starts at rest at the origin with no rotation.
 */
package com.dratatra.kinematics;

import com.dratatra.maths.integrator.QuatUtil;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

public class KinematicState
{
    private final double[] mState;

    public KinematicState()
    {
        mState = new double[VALUECOUNT];
        for(int ii=0;ii<mState.length;ii++)
        {
            mState[ii] = 0;
        }

        // W of 1 with x, y and z at 0 is the identity quaternion, so a fresh state has no
        // rotation.
        mState[ATTITUDE_W] = 1;

        mState[POS_Z] = 0;
        
    }
    
    public KinematicState(KinematicState s)
    {
        mState = new double[VALUECOUNT];
        set(s);
    }

    public KinematicState(double[] state)
    {
        mState = new double[VALUECOUNT];
        fromArray(state);
    }

    public void normalize()
    {
        // Divides the four attitude components by their Euclidean length, e.g. (2, 0, 0, 0)
        // becomes (1, 0, 0, 0); an all-zero attitude gives a length of 0 and NaN components.
        double scale = Math.sqrt(mState[ATTITUDE_W] * mState[ATTITUDE_W] + mState[ATTITUDE_X] * mState[ATTITUDE_X] + mState[ATTITUDE_Y] * mState[ATTITUDE_Y] + mState[ATTITUDE_Z] * mState[ATTITUDE_Z]);
        mState[ATTITUDE_W] /= scale;
        mState[ATTITUDE_X] /= scale;
        mState[ATTITUDE_Y] /= scale;
        mState[ATTITUDE_Z] /= scale;
    }


    public final double element(int index)
    {
        return mState[index];
    }

    public final double[] asArray()
    {
        // Returns the backing array itself, so writes into it change this state.
        return mState;
    }

    public final void fromArray(double[] array)
    {
        // The assert only runs with assertions enabled; without it, a longer array makes arraycopy
        // throw and a shorter one leaves the later entries unchanged.
        assert(mState.length == array.length);
        System.arraycopy(array, 0, mState, 0, array.length);
    }

    public final void set(KinematicState state)
    {
        fromArray(state.asArray());
    }


    /**
     * Central position
     * 
     * @return Central position
     */
    public final Vector3d r()
    {
        // Returns a new vector, as do v and omega, so changing it does not change the state.
        return new Vector3d(mState[POS_X], mState[POS_Y], mState[POS_Z]);
    }

    /**
     * Central position
     * 
     * @param r Central position
     */
    public final void r(Vector3d r)
    {
        mState[POS_X] = r.x;
        mState[POS_Y] = r.y;
        mState[POS_Z] = r.z;
    }

    /**
     * Central velocity
     * 
     * @return Central velocity
     */
    public final Vector3d v()
    {
        return new Vector3d(mState[V_X], mState[V_Y], mState[V_Z]);
    }

    /**
     * Central velocity
     * 
     * @param r Central velocity
     */
    public final void v(Vector3d r)
    {
        mState[V_X] = r.x;
        mState[V_Y] = r.y;
        mState[V_Z] = r.z;
    }

    /**
     * Attitude expressed as a quaternion.
     * 
     * @param attitude Attitude
     */
    public final void attitude(Quat4d attitude)
    {
        mState[ATTITUDE_W] = attitude.w;
        mState[ATTITUDE_X] = attitude.x;
        mState[ATTITUDE_Y] = attitude.y;
        mState[ATTITUDE_Z] = attitude.z;
    }

    /**
     * Attitude expressed as a quaternion.
     * 
     * @return Attitude
     */
    public final Quat4d attitude()
    {
        // Storage order is w, x, y, z, but the components are passed here as x, y, z, w.
        return QuatUtil.createNotNormalized(mState[ATTITUDE_X], mState[ATTITUDE_Y], mState[ATTITUDE_Z], mState[ATTITUDE_W]);
    }

    /**
    * Angular velocity
    * 
    * @return Angular velocity
    */    
    public final Vector3d omega()
    {
        return new Vector3d(mState[SPIN_X], mState[SPIN_Y], mState[SPIN_Z]);
    }

    /**
    * Angular velocity
    * 
    * @param r Angular velocity
    */
    public final void omega(Vector3d r)
    {
        mState[SPIN_X] = r.x;
        mState[SPIN_Y] = r.y;
        mState[SPIN_Z] = r.z;
    }



    /**
     * Indices into the array: position 0 to 2, velocity 3 to 5, attitude quaternion w, x, y, z at
     * 6 to 9, angular velocity 10 to 12; VALUECOUNT is the array length.
     */
    public static final int POS_X = 0;
    public static final int POS_Y = 1;
    public static final int POS_Z = 2;
    public static final int V_X = 3;
    public static final int V_Y = 4;
    public static final int V_Z = 5;
    public static final int ATTITUDE_W = 6;
    public static final int ATTITUDE_X = 7;
    public static final int ATTITUDE_Y = 8;
    public static final int ATTITUDE_Z = 9;
    public static final int SPIN_X = 10;
    public static final int SPIN_Y = 11;
    public static final int SPIN_Z = 12;
    public static final int VALUECOUNT = 13;
}
