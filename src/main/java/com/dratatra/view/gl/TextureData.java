/*
 * Holds the two scale factors that TalkingHead multiplies Face mouth positions by, to compare them
 * with texture coordinates.
 */
package com.dratatra.view.gl;

public class TextureData{
	private float xRatio;
	private float yRatio;

	public TextureData(float xRatio, float yRatio){
		this.xRatio = xRatio;
		this.yRatio = yRatio;
	}

	/**
	 * @return the xRatio
	 */
	public float getxRatio() {
		return xRatio;
	}

	/**
	 * @return the yRatio
	 */
	public float getyRatio() {
		return yRatio;
	}
	
}
