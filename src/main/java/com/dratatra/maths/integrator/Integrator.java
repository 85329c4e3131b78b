package com.dratatra.maths.integrator;

/**
 * Implementations may return an internal array that later calls overwrite, as CashKarp does.
 */
public interface Integrator {

    /**
     * Integrates a differential equation.
     * @param t Starting point.
     * @param dt Step size.
     * @param y Current position.
     * @param field Field to compute current derivative.
     * @return New position after given step.
     */
    public double[] integrate(final double t, final double dt, final double[] y, final Field field);

}
