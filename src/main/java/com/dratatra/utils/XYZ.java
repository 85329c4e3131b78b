package com.dratatra.utils;

/**
 * A mutable point or vector of three doubles. Local scene coordinates use x east, y north and z
 * up (see GeoUtils.getCoordinates).
 */
public class XYZ {
	public double x;
	public double y;
	public double z;

	public XYZ() {
	}

	public XYZ(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Copies v, so later changes to either do not affect the other.
	 */
	public XYZ(XYZ v) {
		this(v.x, v.y, v.z);
	}
}
