package com.dratatra.view.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.dratatra.Constants.LogTags;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL textures of image files, keyed by file path. GeoUpdater queues the paths a scene needs from
 * its own thread; the GL thread loads them and binds them while drawing.
 */
public class GLTextures {

	private Set<String> texturesToLoad = new HashSet<String>();
	private Map<String, Integer> handles = new HashMap<String, Integer>();
	private Map<String, TextureData> textureData = new HashMap<String, TextureData>();

	public GLTextures(Context context) {
	}

	/**
	 * For a new GL context: it has none of the old textures, so the next loadTextures loads every
	 * queued file again. Texture data is kept, since a file always gives the same ratios.
	 */
	public synchronized void initialise() {
		handles.clear();
	}

	public synchronized void clearTexturesToLoad() {
		texturesToLoad.clear();
	}

	public synchronized void add(String path) {
		texturesToLoad.add(path);
	}

	/**
	 * Loads each queued file that has no texture in this context yet. Needs the GL thread.
	 */
	public synchronized void loadTextures(GL10 gl) {
		for (String path : texturesToLoad) {
			if (!handles.containsKey(path))
				loadTexture(gl, path);
		}
	}

	/**
	 * GL ES 1 textures need power-of-two sides, so the image is copied into the top left of the
	 * smallest such bitmap that holds it, and its TextureData records how much of the texture it
	 * covers: a 200x300 image in a 256x512 texture gives 0.78 and 0.59. A file that can't be
	 * decoded gets no texture.
	 */
	private void loadTexture(GL10 gl, String path) {
		Bitmap image = BitmapFactory.decodeFile(path);
		if (image == null) {
			Log.w(LogTags.GLTextures.name(), "can't decode texture " + path);
			return;
		}
		int width = powerOfTwo(image.getWidth());
		int height = powerOfTwo(image.getHeight());
		Bitmap texture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(texture).drawBitmap(image, 0, 0, null);
		// ARGB_8888 pixels are stored as R, G, B, A bytes, the layout GL_RGBA reads.
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
		pixels.order(ByteOrder.nativeOrder());
		texture.copyPixelsToBuffer(pixels);
		pixels.position(0);

		int[] handle = new int[1];
		gl.glGenTextures(1, handle, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, handle[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);

		handles.put(path, handle[0]);
		textureData.put(path, new TextureData((float) image.getWidth() / width, (float) image.getHeight() / height));
		image.recycle();
		texture.recycle();
	}

	private static int powerOfTwo(int size) {
		int p = 1;
		while (p < size)
			p *= 2;
		return p;
	}

	/**
	 * Binds the file's texture, or no texture (0) while it has none in this context.
	 */
	public synchronized void setTexture(GL10 gl, String path) {
		Integer handle = handles.get(path);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, handle != null ? handle : 0);
	}

	/**
	 * Null until the file has been loaded once.
	 */
	public synchronized TextureData getTextureData(String path) {
		return textureData.get(path);
	}

	/**
	 * The files loaded so far. The set is live and changes only in loadTextures.
	 */
	public synchronized Set<String> getTextureDataKeys() {
		return textureData.keySet();
	}
}
