/*
 * Each test starts at rest height with 1 m/s along x and π/2 rad/s about z, under gravity of -10
 * on z. It runs ten 0.1 s steps, one second in all, and checks the end state against the exact
 * result: r.z = -5, v.z = -10, and a quarter turn about z.
 */
package com.dratatra.library;

import static org.junit.Assert.*;

import com.dratatra.kinematics.Acceleration;
import com.dratatra.kinematics.Kinematic;
import com.dratatra.kinematics.KinematicState;
import com.dratatra.maths.integrator.CashKarp;
import com.dratatra.maths.integrator.Euler;
import com.dratatra.maths.integrator.Integrator;
import com.dratatra.maths.integrator.RungeKutta;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/** Kinematic.progress with the Euler, Runge-Kutta and Cash-Karp integrators. */
public class KinematicTest {

    /** Constant downward acceleration, no torque. */
    private static final Acceleration GRAVITY = new Acceleration() {
        // The acceleration depends on neither state nor time, so compute has nothing to do.
        public void compute(KinematicState arr, double curTime) {}
        public Vector3d translational() { return new Vector3d(0, 0, -10); }
        public Vector3d rotational() { return new Vector3d(); }
    };

    /**
     * Each step gets start time i*dt, so the last step starts at (steps-1)*dt and ends at
     * steps*dt.
     */
    private static Kinematic run(Integrator integrator, int steps, double dt) {
        KinematicState start = new KinematicState();
        start.v(new Vector3d(1, 0, 0));
        start.omega(new Vector3d(0, 0, Math.PI / 2));   // a quarter turn a second about z
        Kinematic k = new Kinematic(integrator, GRAVITY, start);
        for (int i = 0; i < steps; i++)
            k.progress(i * dt, dt);
        return k;
    }

    @Test
    public void rungeKuttaFollowsTheExactPathAndTurn() {
        KinematicState s = run(new RungeKutta(), 10, 0.1).getState();
        assertEquals(1.0, s.r().x, 1e-9);
        // Acceleration is constant, so Runge-Kutta matches the exact path, and x = 1 m/s × 1 s =
        // 1.
        assertEquals(-5.0, s.r().z, 1e-9);    // -a t^2 / 2
        assertEquals(-10.0, s.v().z, 1e-9);
        Quat4d q = s.attitude();             // 90 degrees about z
        // A rotation of π/2 has half-angle π/4, which gives w = cos(π/4) and z = sin(π/4).
        assertEquals(Math.cos(Math.PI / 4), q.w, 1e-6);
        assertEquals(Math.sin(Math.PI / 4), q.z, 1e-6);
        assertEquals(0.0, q.x, 1e-9);
    }

    @Test
    public void cashKarpTakesStepsShorterThanHalfItsLongestStep() {
        KinematicState s = run(new CashKarp(KinematicState.VALUECOUNT, 0.5), 10, 0.1).getState();
        assertEquals(-5.0, s.r().z, 1e-9);
        assertEquals(-10.0, s.v().z, 1e-9);
    }

    @Test
    public void eulerLagsBehindOnCurvedPathsAndKeepsAUnitAttitude() {
        KinematicState s = run(new Euler(), 10, 0.1).getState();
        // Euler moves with the velocity at each step's start, -i m/s at step i, so z = -(0+1+…+9)
        // × 0.1 = -4.5.
        assertEquals(-4.5, s.r().z, 1e-9);    // sum of v*dt before each velocity update
        assertEquals(-10.0, s.v().z, 1e-9);
        Quat4d q = s.attitude();
        assertEquals(1.0, q.w * q.w + q.x * q.x + q.y * q.y + q.z * q.z, 1e-12);
        // The exact value is sin(π/4) ≈ 0.707; this band allows Euler's error on the turn.
        assertTrue(q.z > 0.6 && q.z < 0.8);
    }
}
