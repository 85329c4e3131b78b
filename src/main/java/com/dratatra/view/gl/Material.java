/*
 * Holds one named material's ambient, diffuse and specular colours as RGBA arrays and applies them
 * to both polygon faces when drawn. Each alpha starts at 1 and each RGB value at 0 until the
 * setters fill them, and setAlpha changes all three alphas together.
 */
package com.dratatra.view.gl;

import javax.microedition.khronos.opengles.GL10;

public class Material {
    
    float[] ka = new float[4];
    float[] kd = new float[4];
    float[] ks = new float[4];
    float ns;
    float d;
    String name;
    float illum;
    
    public Material(String name) {
        this.name = name;        
        ka[3] = 1;
        kd[3] = 1;
        ks[3] = 1;
    }
    
    /**
     * ns, d and illum are stored but not sent to GL here.
     */
    public void onDraw(GL10 gl) {
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ka, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, kd, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, ks, 0);
    }
    
    public void setAmbient(float red, float green, float blue) {
        ka[0] = red;
        ka[1] = green;
        ka[2] = blue;
    }
    
    public void setDiffuse(float red, float green, float blue) {
        kd[0] = red;
        kd[1] = green;
        kd[2] = blue;
    }      

    public void setSpecular(float red, float green, float blue) {
        ks[0] = red;
        ks[1] = green;
        ks[2] = blue;
    }

    public String getName() {
        return name;
    }
    
    public void setAlpha(float alpha) {
        ka[3] = alpha;
        kd[3] = alpha;
        ks[3] = alpha;
    }
}
