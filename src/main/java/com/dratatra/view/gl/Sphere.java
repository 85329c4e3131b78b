/*
 * Builds a sphere of radius 4 at the origin once, in the constructor, as one triangle strip whose
 * positions, normals and texture coordinates sit in direct float buffers. Drawing reads those
 * buffers as client-side arrays, so the buffer-object and texture-coordinate hooks do nothing. A
 * normal draw is textured and lit with a fixed ambient material; a select test draws the same
 * strip in the geo's flat test color.
 */
package com.dratatra.view.gl;

import com.dratatra.utils.XYZ;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class Sphere extends OpenGLDrawable {
	private static final double PI = Math.PI;
	private static final double TWOPI = 2 * PI;
	private static final double PID2 = PI / 2;
	/**
	 * Ambient reflectance set on both faces at each textured draw.
	 */
	float [] lightAmbient = new float[]{0.9f, 0.9f, 0.9f, 1.0f};
	int numVertices;
	FloatBuffer sphereBuff;
	FloatBuffer normalBuff;
	FloatBuffer texBuff;
	
	@Override
	public void modifyTextureCoordinates(GL10 gl, Set<String> textureList,
			GLTextures textures) {}
	@Override
	public void initVBO(GL10 gl) {}
	
	/**
	 * dim 2 writes only x and y, as for texture coordinates; capacity is size × dim floats at 4
	 * bytes each.
	 */
	protected static FloatBuffer makeFloatBuffer(List<XYZ> args, int dim) {
		ByteBuffer bb = ByteBuffer.allocateDirect(args.size() * 4 * dim);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		for(XYZ v: args){
			fb.put((float)v.x);
			fb.put((float)v.y);
			if(dim > 2){
				fb.put((float)v.z);
			}
		}
		fb.position(0);
		return fb;
	}
	
	public Sphere(){
		// create geometry
		ArrayList<XYZ> vertices = new ArrayList<XYZ>();
		ArrayList<XYZ> normals = new ArrayList<XYZ>();
		ArrayList<XYZ> textures = new ArrayList<XYZ>();
		// 24 segments give 12 bands of 25 column pairs, so 600 vertices.
		createSphere(new XYZ(0,0,0), 4.0, 24, vertices, normals, textures);
		numVertices = vertices.size();
		sphereBuff = makeFloatBuffer(vertices, 3);
		normalBuff = makeFloatBuffer(normals, 3);
		texBuff = makeFloatBuffer(textures, 2);
	}
	
	// Builds a triangle strip of rings around the center, with normals and texture coordinates
	private void createSphere(XYZ c,     // center
	                                     double   r,     // radius
	                                     int      n,     // segments per ring, rounded down to even
	                                     List<XYZ> vertices, 
	                                     List<XYZ> normals, 
	                                     List<XYZ> textures) 
   {
	    XYZ e = new XYZ();
	    XYZ p = new XYZ();
	 
	    // numRings also counts the segments around each ring, while bands take half of it because
	    // they span 180°: n = 24 gives 12 bands of 15° from -90° upward.
	    int numRings = n / 2 * 2;
	    for (int j = 0; j < (numRings / 2); j++) {
	        double theta1 = j * TWOPI / numRings - PID2;
	        double theta2 = (j + 1) * TWOPI / numRings - PID2;
	        // i includes numRings so the last column repeats the first and closes the seam; a
	        // band's last vertex and the next band's first share a position, so the triangles
	        // joining bands have zero area.
	        for (int i = 0; i <= numRings; i++) {
	            double theta3 = i * TWOPI / numRings;
	            {
	            	e.x = Math.cos(theta1) * Math.cos(theta3);
	            	e.y = Math.sin(theta1);
	            	e.z = Math.cos(theta1) * Math.sin(theta3);
	            	p.x = c.x + e.x * r;
	            	p.y = c.y + e.y * r;
	            	p.z = c.z + e.z * r;                        

	            	normals.add(new XYZ(e));
	            	vertices.add(new XYZ(p));
	            	// u falls from 1 to 0 around the ring, and v rises by 2/numRings per band,
	            	// reaching 1 at the top.
	            	textures.add(new XYZ(1.0 - ((double)i / numRings), (double)(j * 2) / numRings, 0.0));
	            }
	            {
	             	e.x = Math.cos(theta2) * Math.cos(theta3);
	            	e.y = Math.sin(theta2);
	            	e.z = Math.cos(theta2) * Math.sin(theta3);
	            	p.x = c.x + e.x * r;
	            	p.y = c.y + e.y * r;
	            	p.z = c.z + e.z * r;

	            	normals.add(new XYZ(e));
	            	vertices.add(new XYZ(p));
	            	textures.add(new XYZ(1.0 - ((double)i / numRings), (double)((j + 1) * 2) / numRings, 0.0));
	            	
	            }
	        }
	    }
	}
	@Override
	public void draw(GL10 gl, GeoDrawable geo, GLTextures textures, boolean selectTest, boolean texture) {
		// Applied to the current matrix with no push or pop here, so the rotation remains after
		// the call.
		gl.glRotatef( -90.0f, 1.0f, 0.0f, 0.0f );
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if(!selectTest){
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			textures.setTexture(gl, geo.getTexture());
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, lightAmbient, 0);
		} 
		gl.glFrontFace(GL10.GL_CCW);		
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, sphereBuff);
		if(!selectTest){
			gl.glColor4f(1f, 1f, 1f, 1f);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuff);
			gl.glEnable(GL10.GL_TEXTURE_2D);
	        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuff);
		} else {
			// Turns off the texture and normal arrays an earlier draw left enabled, so only
			// positions and the test color are used.
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glColor4f(geo.getrColorTest(), geo.getgColorTest(), geo.getbColorTest(), 1f);
		}
        // Draws one vertex fewer than were built, 599 for this sphere.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, numVertices - 1);
	}

}
