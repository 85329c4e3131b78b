package com.dratatra.utils;

import javax.vecmath.Matrix4f;

public class OpenGLUtils {
	
	/**
	 * Copy m into dest in column major order, as OpenGL expects.
	 * @param dest The 16 element array to fill
	 * @param m The source matrix
	 */
	public static void setFloatFromMatrix(float []dest, Matrix4f m) {

		// dest[col*4 + row] = m(row, col), so the translation m03, m13, m23 lands in 12 to 14.
		// dest needs at least 16 elements.
		dest[0] = m.m00;
		dest[1] = m.m10;
		dest[2] = m.m20;	
		dest[3] = m.m30;

		dest[4] = m.m01;
		dest[5] = m.m11;
		dest[6] = m.m21;
		dest[7] = m.m31;	

		dest[8] = m.m02;
		dest[9] = m.m12;
		dest[10] = m.m22;
		dest[11] = m.m32;

		dest[12] = m.m03;
		dest[13] = m.m13;
		dest[14] = m.m23;
		dest[15] = m.m33;	
		
	}

	/**
	 * Copy m into dest in row major order.
	 * @param dest The 16 element array to fill
	 * @param m The source matrix
	 */
	public static void setFloatFromMatrixGL(float []dest, Matrix4f m) {
		// row major
		dest[0] = m.m00;
		// dest[row*4 + col]: the transpose of the layout written by setFloatFromMatrix.
		dest[1] = m.m01;
		dest[2] = m.m02;	
		dest[3] = m.m03;

		dest[4] = m.m10;
		dest[5] = m.m11;
		dest[6] = m.m12;
		dest[7] = m.m13;	

		dest[8] = m.m20;
		dest[9] = m.m21;
		dest[10] = m.m22;
		dest[11] = m.m23;

		dest[12] = m.m30;
		dest[13] = m.m31;
		dest[14] = m.m32;
		dest[15] = m.m33;	
	}
}
