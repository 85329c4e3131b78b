package com.dratatra.view.gl;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Keeps copies of the viewport and of the GL projection and model-view matrices, so that points can
 * be projected to window coordinates the way GL would draw them.
 */
public class Projector {

    private int[] view = new int[4];
    private float[] projection = new float[16];
    private float[] modelView = new float[16];

    public void setCurrentView(int x, int y, int width, int height) {
        view[0] = x;
        view[1] = y;
        view[2] = width;
        view[3] = height;
    }

    /**
     * Reads the current projection matrix back from GL, whatever the matrix mode.
     */
    public void getCurrentProjection(GL10 gl) {
        ((GL11) gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, projection, 0);
    }

    public void getCurrentModelView(GL10 gl) {
        ((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelView, 0);
    }

    /**
     * Projects the x, y and z of obj (obj[3] is not read) through the recorded matrices and
     * viewport into win[offset..offset+2]: window x and y in pixels from the bottom left, and depth
     * from 0 (near) to 1 (far).
     */
    public void GLUproject(float[] obj, float[] win, int offset) {
        GLU.gluProject(obj[0], obj[1], obj[2], modelView, 0, projection, 0, view, 0, win, offset);
    }
}
