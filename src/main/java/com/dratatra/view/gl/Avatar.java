package com.dratatra.view.gl;

import javax.microedition.khronos.opengles.GL10;

/**
 * The body drawn under a talking head. One Avatar of each kind is shared by all the items that use
 * it, so each item sets walking just before drawing it, and the walk frame comes from the clock.
 */
public class Avatar extends PolygonObject {

	AvatarAnimation animation;
	boolean walking = false;
	int frame = 0;

	public void setAnimation(AvatarAnimation animation) {
		this.animation = animation;
	}

	public void setWalking(boolean walking) {
		this.walking = walking;
	}

	/**
	 * Walking avatars show the frame of the current time, the others the rest pose (frame 0).
	 */
	@Override
	public void draw(GL10 gl, GeoDrawable geo, GLTextures textures, boolean selectTest, boolean texture) {
		frame = walking ? animation.frameAt(System.currentTimeMillis()) : 0;
		super.draw(gl, geo, textures, selectTest, texture);
	}

	@Override
	public void beforeDrawObject(GL10 gl, String objName) {
		gl.glPushMatrix();
		animation.transform(gl, objName, frame);
	}

	@Override
	public void afterDrawObject(GL10 gl, String objName) {
		gl.glPopMatrix();
	}
}
