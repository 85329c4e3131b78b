/*
 * Shared logger named after this package, used for integrator warnings.
 */
package com.dratatra.maths.integrator;

import java.util.logging.Logger;

public class Log {
    public static final Logger logger = Logger.getLogger(Log.class.getPackage().getName());
    private Log() {}
}
