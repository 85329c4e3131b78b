/*
 * A single forward-Euler step: one field evaluation at (t, y), returning a new array y + dt·dy/dt.
 */
package com.dratatra.maths.integrator;

public class Euler implements Integrator {
    @Override
    public double[] integrate(final double t, final double dt, final double[] y, final Field f)
    {
	double[] res  = new double[y.length];
	double[] dydt = f.derive(t, y);

	for (int i = 0; i < dydt.length; ++i)
	    res[i] = y[i] + dydt[i] * dt;

	return(res);
    }
}
