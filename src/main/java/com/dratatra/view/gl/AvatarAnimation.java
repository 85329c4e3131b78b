package com.dratatra.view.gl;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * A looping walk: for each animated object of an avatar mesh, one transform per frame. Read from a
 * big-endian .ani file:
 * <pre>
 * int frameMillis, int numFrames, int numTracks,
 * numTracks * (UTF object name, numFrames * (float angle, ax, ay, az, tx, ty, tz))
 * </pre>
 * A frame's transform is a translation by (tx, ty, tz) of a rotation by angle degrees about the
 * axis (ax, ay, az) through the mesh origin. Frame 0 is the pose at rest.
 */
public class AvatarAnimation {

	private static final int FRAME_SIZE = 7;

	private int frameMillis;
	private int numFrames;
	private Map<String, float[]> tracks = new HashMap<String, float[]>();

	/**
	 * The stream is closed after reading.
	 */
	public static AvatarAnimation create(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		AvatarAnimation anim = new AvatarAnimation();
		anim.frameMillis = data.readInt();
		anim.numFrames = data.readInt();
		int numTracks = data.readInt();
		for (int t = 0; t < numTracks; t++) {
			String name = data.readUTF();
			float[] frames = new float[anim.numFrames * FRAME_SIZE];
			for (int i = 0; i < frames.length; i++)
				frames[i] = data.readFloat();
			anim.tracks.put(name, frames);
		}
		data.close();
		return anim;
	}

	/**
	 * The frame shown at a time in milliseconds; the loop restarts every numFrames * frameMillis.
	 */
	public int frameAt(long millis) {
		return (int) ((millis / frameMillis) % numFrames);
	}

	/**
	 * Multiplies the current GL matrix by the object's transform in the frame. Objects without a
	 * track are left in place.
	 */
	public void transform(GL10 gl, String objName, int frame) {
		float[] frames = tracks.get(objName);
		if (frames != null) {
			int i = frame * FRAME_SIZE;
			gl.glTranslatef(frames[i + 4], frames[i + 5], frames[i + 6]);
			gl.glRotatef(frames[i], frames[i + 1], frames[i + 2], frames[i + 3]);
		}
	}
}
