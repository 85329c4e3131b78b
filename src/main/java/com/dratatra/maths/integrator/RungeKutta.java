/*
 * Classic fourth-order Runge-Kutta integrator with no error control. integrate takes one step of
 * size dt when dt is below the configured maximum. Otherwise it splits the interval into a whole
 * number of equal steps, each using four derivative evaluations. Buffers are allocated on every
 * call and each result is a new array, so the only state an instance holds is its final maximum
 * step.
 */
package com.dratatra.maths.integrator;

public class RungeKutta implements Integrator {

    /**
     * Largest size for a single step; the default constructor uses Double.MAX_VALUE, so nearly
     * every dt takes the single-step path.
     */
    private final double mMaxDt;

    public RungeKutta(final double maxdt) {
        mMaxDt = maxdt;
    }

    public RungeKutta() {
        this(Double.MAX_VALUE);
    }

    /**
     * The stage weights are 1/6, 1/3, 1/3, 1/6, with samples at t, at t+dt/2 twice and at t+dt; y
     * is read but never written.
     */
    public double[] integrateSingleStep(final double t, final double dt, final double[] y, final Field f) {

        // ................... the first stage ............................
        // calculation of the velocity field for the current position
        // and preliminary Euler step

        final int eqs = y.length;

        final double[] res = new double[eqs];
        final double[] yd = new double[eqs];
        final double[] k1 = new double[eqs];
        final double[] k2 = new double[eqs];
        final double[] k3 = new double[eqs];
        final double[] k4 = new double[eqs];

        int i;
        double[] dydx;

        dydx = f.derive(t, y);

        for (i = 0; i < eqs; ++i) k1[i] = dt * dydx[i];

        // ................... the second stage ............................

        for (i = 0; i < eqs; ++i) yd[i] = y[i] + k1[i] / 2;

        dydx = f.derive(t + dt/2, yd);

        for (i = 0; i < eqs; ++i) k2[i] = dt * dydx[i];

        // ................... the third stage ............................

        for (i = 0; i < eqs; ++i) {
            yd[i] = y[i] + k2[i] / 2;
        }

        dydx = f.derive(t + dt/2, yd);

        for (i = 0; i < eqs; ++i) k3[i] = dt * dydx[i];

        // ................... the fourth stage ...........................

        for (i = 0; i < eqs; ++i) {
            yd[i] = y[i] + k3[i];
        }

        dydx = f.derive(t + dt, yd);

        for (i = 0; i < eqs; ++i) k4[i] = dt * dydx[i];

        for (i = 0; i < eqs; ++i) {
            res[i] = y[i] + k1[i]/6 + k2[i]/3 + k3[i]/3 + k4[i]/6;
        }

        return(res);
    }

    public double[] integrateMultiStep(final double t, final double dt, final double[] y, final Field f) {

        final int eqs = y.length;

        final double[] res = new double[eqs];
        final double[] yd = new double[eqs];
        final double[] k1 = new double[eqs];
        final double[] k2 = new double[eqs];
        final double[] k3 = new double[eqs];
        final double[] k4 = new double[eqs];

        // perform integration in several steps

        double ns = dt / mMaxDt;
        // Example: dt 1.0 with maximum 0.3 gives ns 3.33, rounded to 3 steps of 0.333; dt 0.4
        // gives ns 1.33, rounded to 1 step of 0.4.
        ns = Math.rint(ns);
        final int steps = (int) ns;
        final double dt_step = dt / ns;

        double t_step;

        int i;

        double[] dydx;

        // copy intial conditions to res initially
        for (i = 0; i < eqs; ++i) res[i] = y[i];

        // t_step is recomputed from the step index rather than accumulated, so rounding does not
        // build up across steps.
        for (int step = 0; step < steps; ++step) {

            // ................... the first stage ............................
            // calculation of the velocity field for the current position
            // and preliminary Euler step

            t_step = t + step * dt_step;
            dydx = f.derive(t_step, res);

            for (i = 0; i < eqs; ++i) {
                k1[i] = dt_step * dydx[i];
            }

            // ................... the second stage ............................

            for (i = 0; i < eqs; ++i) {
                yd[i] = res[i] + k1[i]/2;
            }

            dydx = f.derive(t_step + dt_step / 2, yd);

            for (i = 0; i < eqs; ++i) {
                k2[i] = dt_step * dydx[i];
            }

            // ................... the third stage ............................

            for (i = 0; i < eqs; ++i) {
                yd[i] = res[i] + k2[i]/2;
            }

            dydx = f.derive(t_step + dt_step / 2, yd);

            for (i = 0; i < eqs; ++i) {
                k3[i] = dt_step * dydx[i];
            }

            // ................... the fourth stage ...........................

            for (i = 0; i < eqs; ++i) {
                yd[i] = res[i] + k3[i];
            }

            dydx = f.derive(t_step + dt_step, yd);

            for (i = 0; i < eqs; ++i) {
                k4[i] = dt_step * dydx[i];
            }

            for (i = 0; i < eqs; ++i) {
                // res is updated in place, and every stage above has read the previous res before
                // this line overwrites it.
                res[i] = res[i] + k1[i]/6 + k2[i]/3 + k3[i]/3 + k4[i]/6;
            }
        }

        return(res);
    }

    // a single step suffices when dt is below the maximum step size
    @Override
    public double[] integrate(final double t, final double dt, final double[] y, final Field f) {
        // dt equal to the maximum takes the multi-step path, which rounds to exactly one step.
        return dt < mMaxDt ? integrateSingleStep(t, dt, y, f) : integrateMultiStep(t, dt, y, f);
    }

}
