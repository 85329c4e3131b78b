/*
 * Adaptive embedded Runge-Kutta integrator using the Cash-Karp coefficients. integrate advances
 * the state over an interval in sub-steps, and each sub-step takes six derivative evaluations from
 * the Field. Two weighted combinations of those stages are compared to estimate the local error.
 * Steps whose scaled error is at most one are accepted and may grow the next step; others are
 * retried with a smaller step. Tolerances, the maximum sub-step size, the stage buffers and the
 * optional Observer are all fields, so every call on one instance reuses the same arrays.
 */
package com.dratatra.maths.integrator;

import java.util.logging.Level;

public class CashKarp implements Integrator {

    /**
     * Relative tolerance given to every equation by the constructors that take no tolerance of
     * their own.
     */
    static double DEFAULT_RELATIVE_TOLERANCE = 0.001;
    /**
     * Attempt budget per sub-interval; integrate multiplies it by the number of sub-intervals.
     */
    static int DEFAULT_MAX_ITERATIONS = 100;
    /**
     * Any non-positive maximum, like this one, makes integrate start with one step over the whole
     * interval.
     */
    static double NO_MAX_DT = -1;

    /**
     * Attempt limit for the current integrate call, recomputed at its start; rejected attempts
     * count against it too.
     */
    int maxiter;
    private double mMaxDt;
    /**
     * Per-equation absolute error floor; the single-tolerance constructor leaves it all zero, so
     * there the accepted error is purely relative to |y5|.
     */
    private final double[] mAbsTols;
    private final double[] mRelTols;

    // some pre-allocated arrays:
    private final double[] k1;
    private final double[] k2;
    private final double[] k3;
    private final double[] k4;
    private final double[] k5;
    private final double[] k6;
    /**
     * Candidate next state; it is copied into res only when the step is accepted.
     */
    private final double[] y5;
    private final double[] yd;
    /**
     * Running solution, and the very array integrate returns, so the next call on this instance
     * overwrites a previous result; callers keep a copy if they need it.
     */
    private final double[] res;

    /**
     * Attempts made by the latest integrate call, including rejected ones; reset to zero at its
     * start.
     */
    int stepcount = 0;

    public interface Observer {
        /**
         * Called after every attempt, accepted or rejected: t is the time after the attempt
         * (advanced only if accepted), j the equation with the largest scaled error or -1 if all
         * were zero, deltax that equation's raw difference, y the derivative taken at the
         * attempt's start, error the largest scaled error and dt the size chosen for the next
         * attempt.
         */
        public void stepinfo(final double t,
                             final int j,
                             final double deltax,
                             final double[] y,
                             final double error,
                             final double dt);
    }

    private Observer mObserver = null;

    /**
     * Passing null turns reporting off.
     */
    public void setObserver(final Observer o) {
        mObserver = o;
    }

    /**
     * eqs sizes every buffer; each relative tolerance is set to reltol and each absolute tolerance
     * stays zero.
     */
    public CashKarp(final int eqs,
                    final double maxdt,
                    final double reltol) {
        mMaxDt = maxdt;
        mAbsTols = new double[eqs];
        mRelTols = new double[eqs];
        for (int i = 0; i < mRelTols.length; ++i) mRelTols[i] = reltol;

        k1 = new double[eqs];
        k2 = new double[eqs];
        k3 = new double[eqs];
        k4 = new double[eqs];
        k5 = new double[eqs];
        k6 = new double[eqs];
        y5 = new double[eqs];
        yd = new double[eqs];
        res = new double[eqs];
    }

    /**
     * Both tolerance arrays are cloned, so later changes by the caller have no effect here;
     * integrate asserts that their length equals the state length.
     */
    public CashKarp(final int eqs,
                    final double maxdt,
                    final double[] reltols,
                    final double[] abstols) {
        assert(reltols.length == abstols.length);
        mMaxDt = maxdt;
        mRelTols = reltols.clone();
        mAbsTols = abstols.clone();

        k1 = new double[eqs];
        k2 = new double[eqs];
        k3 = new double[eqs];
        k4 = new double[eqs];
        k5 = new double[eqs];
        k6 = new double[eqs];
        y5 = new double[eqs];
        yd = new double[eqs];
        res = new double[eqs];
    }

    public CashKarp(final int eqs,
                    final double maxdt) {
        this(eqs, maxdt, DEFAULT_RELATIVE_TOLERANCE);
    }

    public CashKarp(final int eqs) {
        this(eqs, NO_MAX_DT);
    }

    public void setRelTolerance(final double reltol) {
        for (int i = 0; i < mRelTols.length; ++i) mRelTols[i] = reltol;
    }

    /**
     * Copies the values into the existing array instead of keeping the caller's array.
     */
    public void setRelTolerance(final double[] reltols) {
        assert(reltols.length == mRelTols.length);
        System.arraycopy(reltols, 0, mRelTols, 0, mRelTols.length);
    }

    public void setAbsTolerance(final double[] abstols) {
        assert(abstols.length == mAbsTols.length);
        System.arraycopy(abstols, 0, mAbsTols, 0, mAbsTols.length);
    }

    public void setMaxDt(final double maxdt) {
        mMaxDt = maxdt;
    }

    /**
     * Added to the error scale so that a zero scale (zero state and zero absolute tolerance) does
     * not divide by zero.
     */
    static final double TINY = 1.0e-30;
    /**
     * Factor below one that keeps each predicted change of step size conservative.
     */
    private static final double SAFETY = 0.9;

    @Override
    public double[] integrate(final double t, final double dt, final double[] y, final Field f) {

        final int eqs = y.length;

        final double t_end = t + dt;

        assert(eqs == res.length);
        assert(eqs == mRelTols.length);
        assert(eqs == mAbsTols.length);

        double dt_step;

        // figure-out whether we need to split the integration
        if (mMaxDt > 0) {

            // perform integration in several steps
            double ns = dt / mMaxDt;
            // An interval shorter than half of mMaxDt still takes one step.
            ns = Math.max(1, Math.rint(ns));
            // Example: dt 1.0 with mMaxDt 0.3 gives ns 3.33, rounded to 3, so the first sub-step
            // is 0.333 and the attempt budget is 300.
            maxiter = (int) ns * DEFAULT_MAX_ITERATIONS;
            dt_step = dt / ns;

        } else {
            // perform integration in a single step
            maxiter = DEFAULT_MAX_ITERATIONS;
            // Without a maximum the first attempt spans the whole interval, and rejections shrink
            // it from there.
            dt_step = dt;
        }

        double[] dydx_t;

        double[] dydx;

        // copy intial conditions to res initially
        int i;
        // Working on a copy leaves the caller's y untouched; if dt is not positive the loop never
        // runs and this copy is returned.
        for (i = 0; i < eqs; ++i) res[i] = y[i];

        double t_step = t;

        stepcount = 0;

        // The loop ends once t_step reaches or passes t_end; the last-step clamp below aims it at
        // t_end.
        while(t_step < t_end) {

            // This counts attempts rather than accepted steps, so repeated rejections also exhaust
            // the budget.
            if (++stepcount > maxiter) {
                throw new ArithmeticException("Maximum number of iterations exceeded");
            }
            // get derivative for current position

            dydx_t = f.derive(t_step, res);

            // Each k is a derivative scaled by the step, that is, a state increment; the stages
            // sample at 0, 1/5, 3/10, 3/5, 1 and 7/8 of the step.
            for (i = 0; i < eqs; ++i) k1[i] = dydx_t[i] * dt_step;

            // determine y(+1/5 h) for f

            for (i = 0; i < eqs; ++i) yd[i] = res[i] + k1[i] / 5.0;

            dydx = f.derive(t_step + (dt_step / 5.0), yd);
            for (i = 0; i < eqs; ++i) k2[i] = dydx[i] * dt_step;


            for (i = 0; i < eqs; ++i) yd[i] = res[i] +
                    (3.0 * k1[i] + 9.0 * k2[i]) / 40.0;

            // determine f(y)
            dydx = f.derive(t_step + (3.0 * dt_step / 10.0), yd);
            for (i = 0; i < eqs; ++i) k3[i] = dydx[i] * dt_step;


            // determine f(y)
            for (i = 0; i < eqs; ++i) yd[i] = res[i] + (3.0 * k1[i] -
                    9.0 * k2[i] + 12.0 * k3[i]) / 10.0;
            dydx = f.derive(t_step + (3.0 * dt_step / 5.0), yd);
            for (i = 0; i < eqs; ++i) k4[i] = dydx[i] * dt_step;


            // determine f(y)
            for (i = 0; i < eqs; ++i) yd[i] = res[i] -
                    11.0 * k1[i] / 54.0 + 5.0 * k2[i] / 2.0 - 70.0 * k3[i] / 27.0 +
                    35.0 * k4[i] / 27.0;
            dydx = f.derive(t_step + dt_step, yd);
            for (i = 0; i < eqs; ++i) k5[i] = dydx[i] * dt_step;


            // determine f(y)
            for (i = 0; i < eqs; ++i) yd[i] = res[i] +
                    1631.0 * k1[i] / 55296.0 + 175.0 * k2[i] / 512.0 +
                    575.0 * k3[i] / 13824.0 + 44275.0 * k4[i] / 110592.0 +
                    253.0 * k5[i] / 4096.0;
            dydx = f.derive(t_step + (7.0 * dt_step / 8.0), yd);
            for (i = 0; i < eqs; ++i) k6[i] = dydx[i] * dt_step;

            // compute 4th and 5th order step estimators
            // deltax is the error (difference between estimators)
            double deltax0, deltax1, deltax;


            // The scan keeps the largest scaled error over all equations; because the comparison
            // is strict, an all-zero error leaves the index at -1 and maxdiff at 0.
            double maxdiff = 0;
            double maxrelerr = 0;
            int maxrelerrorindex = -1;
            for (i = 0; i < eqs; ++i) {
                // The solution advances with the y5 combination, and y6 is used only to form the
                // difference; k2 has zero weight in both and enters only through later stages.
                y5[i] = res[i] +
                        2825.0 * k1[i] / 27648.0 + 18575.0 * k3[i] / 48384.0 + 13525.0 * k4[i] / 55296.0 +
                        277.0 * k5[i] / 14336.0 + k6[i] / 4.0;
                final double y6 =  res[i] +
                        37.0 * k1[i] / 378.0 + 250.0 * k3[i] / 621.0 + 125.0 * k4[i] / 594.0 +
                        512.0 * k6[i] / 1771.0;

                deltax1 = Math.abs(y6 - y5[i]);

                // Example: y5 = 2 with relative tolerance 0.001 and absolute 0 gives a scale of
                // 0.002, so a difference of 0.001 yields a scaled error of 0.5 and the step is
                // accepted.
                deltax0 = Math.abs(y5[i]) * mRelTols[i] + mAbsTols[i];
                deltax = deltax1 / (TINY + deltax0);

                if(deltax > maxrelerr) {
                    maxrelerr = deltax;
                    maxrelerrorindex = i;
                    maxdiff = deltax1;
                }
            }

            if(maxrelerr <= 1.0) { // the error is ok, accept the step

                t_step += dt_step;

                // enlarge dt_step for the next step
                double scale_dt = SAFETY * Math.pow(maxrelerr, -0.2);

                // The growth factor 0.9*err^-0.2 is capped at 4: err 0.01 gives about 2.26, err
                // 0.5 about 1.03, and zero error gives infinity and hence the cap. For err above
                // about 0.59 the factor is at most 1, and the step is left as it is rather than
                // shrunk.
                if(scale_dt > 4.0) dt_step *= 4.0;
                else if(scale_dt > 1.0) dt_step *= scale_dt;
                // the next bit is for the last step:
                if (t_step + dt_step > t_end) dt_step = t_end - t_step;

                // Copying only on acceptance means a rejected attempt restarts from the same
                // state.
                System.arraycopy(y5, 0, res, 0, eqs);

            } else { // relative error is still too large

                // The shrink factor 0.9*err^-0.25 gives 0.45 for err 16; the 0.1 floor applies
                // once err exceeds 6561.
                double scale_dt = SAFETY * Math.pow(maxrelerr, -0.25);

                // do not let the step size be reduced too quickly
                if(scale_dt < 0.1) scale_dt = 0.1;

                // t_step and res stay unchanged, so the next loop pass retries from the same point
                // with the smaller step.
                dt_step *= scale_dt;
                if(Log.logger.isLoggable(Level.WARNING))
                    Log.logger.warning("needs more steps due to equ. " +
                            maxrelerrorindex + " diff=" + maxdiff +
                            " rel.error=" + maxrelerr + ", new stepsize=" +
                            dt_step + ", time is " + t_step);
            }

            // deliver information about current step to observer

            if (mObserver != null)
                mObserver.stepinfo(t_step, maxrelerrorindex, maxdiff, dydx_t, maxrelerr, dt_step);

        }

        return(res);
    }
}
