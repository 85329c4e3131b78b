/*
 * Every call on the proxy gl lands in invoke, which first appends its name and arguments to calls
 * and then updates the state the renderer can read back. The state is two matrices, one
 * current-mode index, a push stack, a texture counter and an RGBA colour. invoke is synchronized
 * and calls is a synchronized list, so the log can be read while another thread draws.
 */
package com.dratatra.host;

import android.opengl.Matrix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The host's GL driver as far as the renderer can tell: a GL10/GL11 that records each call (name
 * and arguments), keeps the projection and model-view matrices for glGetFloatv, hands out texture
 * names and answers glReadPixels with the last colour set (a one-pixel rasteriser). It says it is
 * the emulator's software renderer, so no VBOs are used.
 */
public class RecordingGL implements InvocationHandler {

    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * GL11 extends GL10, so GL10 calls made through this proxy also reach invoke.
     */
    public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class}, this);

    /**
     * Index 0 is model-view and index 1 is projection; mode chooses which one each later transform
     * changes.
     */
    private final float[][] matrix = {new float[16], new float[16]};
    /**
     * Both modes share this one stack, so a pop restores the matrix pushed last, whatever mode was
     * set at the push.
     */
    private final ArrayDeque<float[]> stack = new ArrayDeque<float[]>();
    /**
     * Texture names only count up and are never reused: two glGenTextures(2, ...) calls give 1, 2
     * and then 3, 4.
     */
    private int mode = 0, names = 0;
    private final byte[] colour = new byte[4];

    public RecordingGL() {
        Matrix.setIdentityM(matrix[0], 0);
        Matrix.setIdentityM(matrix[1], 0);
    }

    /**
     * Post-multiplies as GL does (current × m). The result goes into a fresh array, so copies
     * already on the stack stay as they were.
     */
    private void multiply(float[] m) {
        float[] r = new float[16];
        Matrix.multiplyMM(r, 0, matrix[mode], 0, m, 0);
        matrix[mode] = r;
    }

    public synchronized Object invoke(Object proxy, Method method, Object[] a) {
        String name = method.getName();
        StringBuilder call = new StringBuilder(name);
        for (int i = 0; a != null && i < a.length; i++)
            call.append(' ').append(a[i] instanceof float[] ? Arrays.toString((float[]) a[i]) : a[i]);
        calls.add(call.toString());
        // m starts as the identity, so glLoadIdentity can store it directly, and translate, rotate
        // and frustum build on it.
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        if (name.equals("glGetString")) {
            int which = (Integer) a[0];
            return which == GL10.GL_RENDERER ? "Android PixelFlinger 1.4" : which == GL10.GL_VERSION ? "OpenGL ES-CM 1.0" : "";
        } else if (name.equals("glMatrixMode")) {
            // Any mode other than GL_PROJECTION, GL_TEXTURE included, edits the model-view matrix.
            mode = (Integer) a[0] == GL10.GL_PROJECTION ? 1 : 0;
        } else if (name.equals("glLoadIdentity")) {
            matrix[mode] = m;
        } else if (name.equals("glLoadMatrixf")) {
            // Copies 16 floats from the caller's offset, so later changes to the caller's array
            // don't affect the kept matrix.
            matrix[mode] = Arrays.copyOfRange((float[]) a[0], (Integer) a[1], (Integer) a[1] + 16);
        } else if (name.equals("glTranslatef")) {
            Matrix.translateM(m, 0, (Float) a[0], (Float) a[1], (Float) a[2]);
            multiply(m);
        } else if (name.equals("glRotatef")) {
            Matrix.setRotateM(m, 0, (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3]);
            multiply(m);
        } else if (name.equals("glFrustumf")) {
            Matrix.frustumM(m, 0, (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3], (Float) a[4], (Float) a[5]);
            multiply(m);
        } else if (name.equals("glPushMatrix")) {
            stack.push(matrix[mode].clone());
        } else if (name.equals("glPopMatrix")) {
            matrix[mode] = stack.pop();
        } else if (name.equals("glGetFloatv")) {
            // Any pname other than GL_PROJECTION_MATRIX reads back the model-view matrix, written
            // at the caller's offset.
            System.arraycopy(matrix[(Integer) a[0] == GL11.GL_PROJECTION_MATRIX ? 1 : 0], 0, (float[]) a[1], (Integer) a[2], 16);
        } else if (name.equals("glGenTextures")) {
            for (int i = 0; i < (Integer) a[0]; i++)
                ((int[]) a[1])[(Integer) a[2] + i] = ++names;
        } else if (name.equals("glColor4f")) {
            // Scales 0..1 to 0..255 and rounds: glColor4f(1, 0.5f, 0, 1) stores 255, 128, 0, 255.
            // 255 is stored as the signed byte -1, which has the same bits.
            for (int i = 0; i < 4; i++)
                colour[i] = (byte) Math.round((Float) a[i] * 255);
        } else if (name.equals("glReadPixels")) {
            ((ByteBuffer) a[6]).put(colour).rewind();
        }
        // Every int-returning call answers 0, and all other calls return null.
        return method.getReturnType() == int.class ? (Object) 0 : null;
    }
}
