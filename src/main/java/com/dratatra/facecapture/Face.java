/*
 * Holds one face record: an id, two eye points, a file name, and a rectangle given as left, top,
 * width and height.
 */
package com.dratatra.facecapture;

public class Face 
{
	public long id;
	public float leftEyeX;
	public float leftEyeY;
	public float rightEyeX;
	public float rightEyeY;
	public String file;
	public float mleft;
	public float mtop;
	public float mwidth;
	public float mheight;
	public Face(long id, float leftEyeX, float leftEyeY, float rightEyeX,
			float rightEyeY, String file,  float mleft, float mtop,
			float mwidth, float mheight) 
	{
		this.id = id;
		this.leftEyeX = leftEyeX;
		this.leftEyeY = leftEyeY;
		this.rightEyeX = rightEyeX;
		this.rightEyeY = rightEyeY;
		this.file = file;
		this.mleft = mleft;
		this.mtop = mtop;
		this.mwidth = mwidth;
		this.mheight = mheight;
	}
	
	/**
	 * Two faces are equal when their file strings match, whatever their id or coordinates.
	 */
	@Override
	public boolean equals(Object o) 
	{
		boolean equals;
		if (o instanceof Face )
		{
			Face other = (Face)o ;
			equals = other.file.equals(this.file);
		}
		else 
			equals = false;

		
		return equals;
	}

	
}
