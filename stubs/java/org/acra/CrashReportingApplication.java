/*
 * Stand-in for ACRA's crash-report Application: the application names its report form, and no
 * report is ever sent.
 */
package org.acra;

import android.app.Application;

public abstract class CrashReportingApplication extends Application {

	/** The id of the form crash reports would go to. */
	public abstract String getFormId();
}
