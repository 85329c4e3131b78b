/*
 * A mutable float pair; toString gives "x, y", for example "1.0, 2.0".
 */
package com.dratatra.view;

class Point {
	float x;
	float y;

	@Override
	public String toString() {
		return "" + x + ", " + y;
	}
}
