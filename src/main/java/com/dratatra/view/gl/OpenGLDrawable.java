/*
 * Abstract base for shapes that draw into a GL10 context and can prepare vertex buffer objects and
 * rescale texture coordinates.
 */
package com.dratatra.view.gl;

import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public abstract class OpenGLDrawable {
	public abstract void draw(GL10 gl, GeoDrawable geo, GLTextures textures, boolean selectTest, boolean texture);
	public abstract void initVBO(GL10 gl);
	public abstract void modifyTextureCoordinates(GL10 gl, Set<String> keySet, GLTextures textures);
}
