/*
 * Stand-in for the Facebook Android SDK's DialogError: a failure of the login dialog, which the
 * local sign-in never raises.
 */
package com.facebook.android;

public class DialogError extends Throwable {
}
