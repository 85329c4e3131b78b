/*
 * Builds a talking head on top of PolygonObject. It keeps a second copy of the mesh with the jaw
 * lowered, and per-face texture coordinates fitted to each Face's eyes and mouth.
 * createModifiedVertices must run before initVBO, which uploads that copy to its own buffer. While
 * speaking, speak toggles GeoDrawable.speakingAnimations, and beforeSpeak swaps vertexBuffer and
 * vertexHandle to the lowered copy whenever the flag is set; afterSpeak and stopSpeaking swap the
 * originals back. addFaceTextures fits coordinates per face file, and createModifiedTextures
 * reshapes their mouth area, then uploads them on a later call.
 */
package com.dratatra.view.gl;

import com.dratatra.facecapture.Face;

import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TalkingHead extends PolygonObject{

	float[] textureSafe;
	float[] verticesModified;
	FloatBuffer vertexOrigBuffer;
	FloatBuffer vertexModifiedBuffer;
	int vertexOrigHandle;
	int vertexModifiedHandle;
	
	/**
	 * Time in milliseconds of the last open/close toggle made by speak.
	 */
	long lastTransition = 0;
	
	/**
	 * Set by startSpeaking and cleared by stopSpeaking.
	 */
	boolean speaking = false;
	
	@Override
	public void draw(GL10 gl, GeoDrawable geo, GLTextures textures, boolean selectTest, boolean texture) {
		super.draw(gl, geo, textures, selectTest, texture);
	}
	@Override
	public void initVBO(GL10 gl){
		super.initVBO(gl);
		// verticesModified is read below, so createModifiedVertices must already have run.
		int[] buffer = new int[1];
		((GL11)gl).glGenBuffers(1, buffer, 0);
		vertexModifiedHandle = buffer[0];
		// Keeps the handle super.initVBO filled, so afterSpeak and stopSpeaking can switch back
		// after beforeSpeak swaps it.
		vertexOrigHandle = vertexHandle;
		
        ((GL11)gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexModifiedHandle);
        ((GL11)gl).glBufferData(GL11.GL_ARRAY_BUFFER, verticesModified.length*4, vertexModifiedBuffer, GL11.GL_STATIC_DRAW);
        ((GL11)gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

        
    }
	
	public void createModifiedVertices(){
		// Kept for the same switching back as vertexOrigHandle.
		vertexOrigBuffer = vertexBuffer;
		
		verticesModified = new float[vertices.length];
		System.arraycopy(vertices, 0, verticesModified, 0, vertices.length);
		
		// z values of the jaw vertices, used to move matching vertices outside the jaw as well
		Set<Float> zset = new HashSet<Float>();
		
		// After the loop, start and end hold the float range of the last jaw material found, or
		// the whole array if there is none. With no jaw, zset stays empty and nothing moves.
		int start = 0;
		int end = vertices.length;
		for (int i = 0; i < materials.length; i++) {
			if ("jaw".equals(materials[i])){
				// Each triangle takes 9 floats (3 vertices × x,y,z), so a material's first
				// triangle index times 9 gives its float offset.
				start = materialsIndex[i]*9;
				if ((i+1) < materials.length){
					end = materialsIndex[i+1]*9;
				}else{
					end = vertices.length;
				}
				for (int j = start; j < end; j+=3) {
					// The z value is recorded before it is lowered by 0.4.
					zset.add(verticesModified[j+2]);
					verticesModified[j+2] = verticesModified[j+2]-.4f;
					
				}
			}
		}
		// Matching uses exact float equality against the original jaw z values: a vertex at z 1.25
		// outside the jaw drops to 0.85 only if some jaw vertex had exactly 1.25.
		for (int i = 0; i < verticesModified.length; i+=3) {
			if ((i < start || i >= end) && zset.contains(verticesModified[i+2])){
				verticesModified[i+2] = verticesModified[i+2]-.4f;
			}
		}
				
		// Three floats per vertex.
		vertexModifiedBuffer= allocateBuffer(numVertices*3);
		vertexModifiedBuffer.put(verticesModified);
		vertexModifiedBuffer.position(0);
	}
	public void beforeSpeak(GL10 gl, Face face, GLTextures textures, GeoDrawable g){
		createModifiedTextures(gl, face, textures);
		if (g.speakingAnimations){
			// The swap happens only while speak has the flag set, so its toggling makes the jaw
			// alternate between open and closed.
			vertexBuffer = vertexModifiedBuffer;
			if (useVBO){
				vertexHandle = vertexModifiedHandle;
			}
		}
	}
    public void afterSpeak(){
    	vertexBuffer = vertexOrigBuffer;
    	if (useVBO){
			vertexHandle = vertexOrigHandle;
		}
    }
	public void startSpeaking(Face face, GLTextures textures){
		speaking = true;
	}
	private void createModifiedTextures(GL10 gl, Face face, GLTextures textures){
		


		// The first call for a face file reshapes the coordinates. A later call, once
		// texModBuffers has an entry for that file, uploads the entry as a VBO if no handle exists
		// yet.
		if (!texModBuffers.containsKey(face.file)){

			float[] texCoords = texCoordsList.get(face.file);
			TextureData t = textures.getTextureData(face.file);

			if (texCoords == null || t == null){
				return;
			}

			// mouth rectangle in texture coordinates
			float center = (face.mtop + face.mheight/2f) * t.getyRatio();
			float top = face.mtop * t.getyRatio();
			float bottom = (face.mtop+face.mheight) * t.getyRatio();
			float left = face.mleft * t.getxRatio();
			float right = (face.mleft+face.mwidth) * t.getxRatio();

			// Mouth width over height; above 2 counts as wide.
			float ratio = (right - left)/(bottom - top);
			
			// wide mouths are pulled towards the center line, narrow ones pushed away from it
			for (int i = 1; i < texCoords.length; i+=2) {

				// Only coordinates strictly inside the box move, by 40% of their distance from the
				// center line. With center 0.24, a y of 0.21 becomes 0.222 for a wide mouth and
				// 0.198 otherwise.
				if (texCoords[i] > top && texCoords[i] < bottom && texCoords[i-1] > left && texCoords[i-1] < right){
					if (texCoords[i] < center){
						if (ratio > 2){
							texCoords[i] = texCoords[i] + (center - texCoords[i]) * .4f;
						}else{
							texCoords[i] = texCoords[i] - (center - texCoords[i]) * .4f;
						}
					}else{
						if (ratio > 2){
							texCoords[i] = texCoords[i] - (texCoords[i] - center) * .4f;
							// Wide-mouth points on the larger-y side of the center also shift
							// right by 0.01.
							texCoords[i-1] = texCoords[i-1]+.01f;
						}else{
							texCoords[i] = texCoords[i] + (texCoords[i] - center) * .4f;
						}
					}				
				}
			}
			// The edits are written into the array that texCoordsList returned, and only then is
			// updateTextureBuffer called for this file.
			updateTextureBuffer(gl, face.file);
		}else{
			if (!texModHandles.containsKey(face.file) && useVBO){
				int[] buffer = new int[1];
				((GL11)gl).glGenBuffers(1, buffer, 0);
				texModHandles.put(face.file, buffer[0]);	
				float[] tc = texCoordsList.get(face.file);
				FloatBuffer b = texModBuffers.get(face.file);
				((GL11)gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, buffer[0]);
				((GL11)gl).glBufferData(GL11.GL_ARRAY_BUFFER, tc.length*4, b, GL11.GL_STATIC_DRAW);
				((GL11)gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

			}
		}
		
	}
	
	public void speak(GeoDrawable g){
		long now = System.currentTimeMillis();
		// Toggles at most once per 300 ms, so calling this every frame opens and closes the jaw in
		// steps of at least 300 ms.
		if (now - lastTransition > 300){
			lastTransition = now;
			if (g.speakingAnimations){
				g.setSpeakingAnimations(false);
			}else{
				g.setSpeakingAnimations(true);
			}
		}
	}
	public void stopSpeaking(GeoDrawable g){
		g.setSpeakingAnimations(false);
		// Restores the original mesh as afterSpeak does. The flag is already off, so beforeSpeak
		// will not swap the lowered mesh back in.
		vertexBuffer = vertexOrigBuffer;
		if (useVBO){
			vertexHandle = vertexOrigHandle;
		}
		
		speaking = false;
	}
	
	private float[] getCenterTexual(int start, int end, float[] texCoords){
		
		// The extremes start at opposite ends of 0..1, which assumes coordinates lie in that
		// range; an empty range yields (0.5, 0.5). The result is the bounding-box center, not the
		// mean.
		float maxx = 0;
		float minx = 1;
		float maxy = 0;
		float miny = 1;
		for (int i=start; i < end; i+=2) {
			
			if (texCoords[i] < minx){
				minx = texCoords[i];
			}
			if (texCoords[i] > maxx){
				maxx = texCoords[i];
			}
			if (texCoords[i+1] < miny){
				miny = texCoords[i+1];
			}
			if (texCoords[i+1] > maxy){
				maxy = texCoords[i+1];
			}
		}
		float x = (maxx+minx)/2;
		float y = (maxy+miny)/2;
		return new float[]{x,y};
	}
	
	private float[] getCentersAndDiffs(float correctX, float correctY, int matIdx){
		// Texture coordinates take 6 floats per triangle (3 vertices × u,v). The range ends where
		// the next material starts, or at the end of the base coordinates.
		int start = materialsIndex[matIdx]*6;
		int i = 0;
		if ((matIdx+1) < materials.length){
			i = materialsIndex[matIdx+1]*6;
		}else{
			i = texCoordsList.get(BASE_TEXTURE).length;
		}
		float[] texCoords = texCoordsList.get(BASE_TEXTURE);
		float[] center = getCenterTexual(start, i, texCoords);
		// The offset that would move the material's center onto the given face point.
		float diffX = correctX - center[0];
		float diffY = correctY - center[1];
		return new float[]{center[0],center[1],diffX,diffY};
		
	}
	private double getDistence(float x1, float y1, float x2, float y2){
		return Math.sqrt(Math.pow((double)(x1-x2), 2) + Math.pow((double)(y1-y2), 2));
	}
	/**
	 * Weights each diff pair by (total - d)/total, where d is the point's distance to the matching
	 * center, and normalizes the weights so they sum to 1. For example, distances 1, 1 and 2 give
	 * total 4, raw weights 0.75, 0.75 and 0.5, and final weights 0.375, 0.375 and 0.25. The
	 * weighted sum goes into diffTex; dis needs one slot per center pair.
	 */
	private void getBestDiff(float x, float y, float[] centers, float[] diffs, double[] dis, float[] diffTex){
		double total = 0;
		float diffX = 0;
		float diffY = 0;
		for (int i=0; i < centers.length; i+=2) {
			
			dis[i /2 ] = getDistence(x, y, centers[i], centers[i+1]);
			total += dis[i / 2];
		}
		double ptotal = 0;
		for (int i=0; i < diffs.length; i+=2) {
			ptotal += ((total - dis[i / 2]) / total);
		}
		for (int i=0; i < diffs.length; i+=2) {
			float dX = (float)((total - dis[i / 2]) / total / ptotal) * diffs[i];
			float dY = (float)((total - dis[i / 2]) / total / ptotal) * diffs[i+1];
			diffX += dX;
			diffY += dY;
		}
		diffTex[0] = diffX;
		diffTex[1] = diffY;
	}
	public void addFaceTextures(Collection<Face> faces) {
		for (Face face : faces){
			// Files that already have coordinates are skipped, so each file is fitted once.
			if (!texCoordsList.containsKey(face.file)){	
				int leftIdx = -1;
				int rightIdx = -1;
				int mouthIdx = -1;
				// A later material with the same name overwrites the earlier index.
				for (int i = 0; i < materials.length; i++) {
					if ("LeftEye".equals(materials[i])){
						leftIdx = i;
					}else if ("RightEye".equals(materials[i])){
						rightIdx = i;
					}else if ("Mouth".equals(materials[i])){
						mouthIdx = i;
					}
				}
				// Without all three features, the face gets no coordinates.
				if (leftIdx > -1 && rightIdx > -1 && mouthIdx > -1){
					float[] baseTexCoords = texCoordsList.get(BASE_TEXTURE);
					float[] texCoords = new float[baseTexCoords.length];
					float[] centers = new float[6];
					float[] diffs = new float[6];
					float[] values = getCentersAndDiffs(face.leftEyeX, face.leftEyeY, leftIdx);
					centers[0] = values[0];
					centers[1] = values[1];
					diffs[0] = values[2];
					diffs[1] = values[3];
					values = getCentersAndDiffs(face.rightEyeX, face.rightEyeY, rightIdx);
					centers[2] = values[0];
					centers[3] = values[1];
					diffs[2] = values[2];
					diffs[3] = values[3];
					{
						// The mouth point is the center of the Face's mouth box.
						float mouthCenterX = face.mleft + face.mwidth / 2f;
						float mouthCenterY = face.mtop + face.mheight / 2f;
						values = getCentersAndDiffs(mouthCenterX, mouthCenterY, mouthIdx);
						centers[4] = values[0];
						centers[5] = values[1];
						diffs[4] = values[2];
						diffs[5] = values[3];
					}
					// shift all texture coordinates by the average offset of eyes and mouth
					float[] diff = new float[2];
					{
						float xTotal = 0;
						float yTotal = 0;
						for (int i = 0; i < diffs.length; i+=2) {
							xTotal += diffs[i];
							yTotal += diffs[i+1];
						}
						// A plain mean of the three offsets: x offsets 0.02, 0.04 and 0.00 give
						// 0.02.
						diff[0] = xTotal / (diffs.length/2);
						diff[1] = yTotal / (diffs.length/2);
					}
					// Coordinates come in u,v pairs: the body handles u, steps i itself, then
					// handles v. Each value is clamped to 0..1, so a base u of 0.99 plus 0.02
					// becomes 1.
					for (int i=0;i<texCoords.length; i++) {
						texCoords[i] = baseTexCoords[i] + diff[0];
						if (texCoords[i] > 1) texCoords[i] = 1;
						if (texCoords[i] < 0) texCoords[i] = 0;
						i++;
						texCoords[i] = baseTexCoords[i] + diff[1];
						if (texCoords[i] > 1) texCoords[i] = 1;
						if (texCoords[i] < 0) texCoords[i] = 0;
					}
					// Stored under the face file, which createModifiedTextures later looks up.
					addFaceTexture(face.file, texCoords);
					
				}
			}
		}
		
	}	
}
