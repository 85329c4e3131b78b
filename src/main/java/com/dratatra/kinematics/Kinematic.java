/*
 * Advances a body's kinematic state through time: progress passes the state array and a
 * KinematicField wrapping the acceleration source to the integrator, then copies the result back.
 * The integrator can be swapped between steps.
 */
package com.dratatra.kinematics;

import com.dratatra.maths.integrator.Integrator;

/**
 * The totality of the kinematic model.
 * 
 */
public class Kinematic
{
    private final KinematicState mState = new KinematicState();
    private Integrator mIntegrator;
    private final KinematicField mField;

    public Kinematic(Integrator solver, Acceleration acc)
    {
        mIntegrator = solver;
        mField = new KinematicField( acc );
    }

    public Kinematic(Integrator solver, Acceleration acc, KinematicState s)
    {
        this(solver, acc);
        getState().set(s);
    }
    
    public void progress(double t, double dt)
    {
        // The result is copied into the held state and the attitude quaternion rescaled to unit
        // length, so integration error in its length does not build up over steps.
        mState.fromArray(mIntegrator.integrate(t, dt, mState.asArray(), mField));
        mState.normalize();
    }

    public KinematicState getState()
    {
        return mState;
    }

    public void setIntegrator(Integrator i)
    {
        mIntegrator = i;
    }

}
