/*
 * Supplies the derivative dy/dt of state y at time t.
 */
package com.dratatra.maths.integrator;

public interface Field {
    double[] derive(double t, double[] y);
}
