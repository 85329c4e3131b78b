/*
 * Holds a triangle mesh in per-vertex arrays and draws it with OpenGL ES, either from client-side
 * direct buffers or, when the static useVBO switch is on, from GL buffer objects. A mesh is loaded
 * in this order: init sizes the arrays, then color, normal and texCoord fill each vertex before
 * vertex advances to the next slot, then addMaterial and addObject record where runs start, and
 * setObjectRanges splits the materials among the objects. With buffer objects, initVBO must run
 * before the first draw so the handles exist. That first draw calls update, which copies the
 * arrays into the buffers and uploads them once. Drawing walks the objects, then each object's
 * materials, and issues one glDrawArrays per material run, using a second set of texture
 * coordinates when the geo reports speaking animations.
 */
package com.dratatra.view.gl;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class PolygonObject extends OpenGLDrawable {
	/**
	 * Key of the coordinate set that texCoord writes and update uploads; init registers it only
	 * when the mesh has texture coordinates.
	 */
	public static final String BASE_TEXTURE = "0";
	private static PolygonObject lastMesh;
	/**
	 * Static, so setting it switches every PolygonObject between buffer objects and client-side
	 * arrays at once.
	 */
	protected static boolean useVBO = false;
	public static boolean globalVBO = false;
	
	public static void setUseVBO(boolean val) {
		useVBO = val;
	}
	protected FloatBuffer vertexBuffer;
	protected int vertexHandle = -1;
	protected float[] vertices;
	private FloatBuffer colorBuffer;
	private int colorHandle = -1;
	private float[] colors;

	protected FloatBuffer savedTexBuf = null;
	protected FloatBuffer modifiedTexBuf = null;
	
	protected String activeTexture = BASE_TEXTURE;
	
	private FloatBuffer normalBuffer;
	private int normalHandle = -1;
	private float[] normals;
	/**
	 * Vertex slot written by the per-vertex calls; only vertex advances it, and update rewinds it.
	 */
	private int index = 0;
	protected int numVertices = 0;
	/**
	 * Set by update and cleared only by initVBO, so array changes made after the first draw reach
	 * the buffers only after initVBO runs again.
	 */
	private boolean initialised = false;
	int mIdx = 0;
	String [] materials = null;
	/**
	 * Per material, the face where its run starts; drawObject multiplies it by 3 to get a vertex
	 * offset.
	 */
	int [] materialsIndex;
	
	MaterialStore mts;
	
	int oIdx = 0;
	ModelObject [] objects = null;
	
	/**
	 * Texture name to (u, v) pairs per vertex; these arrays are what the buffers are refilled
	 * from.
	 */
	protected Map<String, float []> texCoordsList = new HashMap<String, float []>();
	protected Map<String, FloatBuffer> texBuffers = new HashMap<String, FloatBuffer>();
	/**
	 * Filled by updateTextureBuffer; draw uses these instead of texBuffers and texHandles when the
	 * geo reports speaking animations.
	 */
	protected Map<String, FloatBuffer> texModBuffers = new HashMap<String, FloatBuffer>();
	/**
	 * Textures already scaled in place by modifyTextureCoordinates, so the scaling is never
	 * applied twice.
	 */
	protected Set<String> texturesModified = new HashSet<String>();
	
	protected Map<String, Integer> texHandles = new HashMap<String, Integer>();
	protected Map<String, Integer> texModHandles = new HashMap<String, Integer>();

	
	/**
	 * The buffer is sized from numVertices, so this must follow init, and a longer array overflows
	 * it; the texture gets a buffer handle only from a later initVBO.
	 */
	protected void addFaceTexture(String tex, float[] textCoords){
		this.texCoordsList.put(tex, textCoords);
		FloatBuffer b = allocateBuffer(this.numVertices * 2);
		b.position(0);
		b.put(textCoords);
		b.position(0);
		texBuffers.put(tex, b);
	}
	
	
	public PolygonObject() {
	}


	@Override
	public void initVBO(GL10 gl) {
		this.texHandles.clear();
		this.texModHandles.clear();
		// Clearing the flag makes the next draw run update and upload the arrays into these new
		// buffers.
		initialised = false;
		int[] buffer = new int[1];
		((GL11) gl).glGenBuffers(1, buffer, 0);
		vertexHandle = buffer[0];
		((GL11) gl).glGenBuffers(1, buffer, 0);
		colorHandle = buffer[0];
		// One buffer per texture registered so far; textures added later get no handle here.
		for(String key:this.texBuffers.keySet()){
			((GL11) gl).glGenBuffers(1, buffer, 0);
			this.texHandles.put(key, buffer[0]);
		}
		((GL11) gl).glGenBuffers(1, buffer, 0);
		normalHandle = buffer[0];
	}

	/**
	 * Sizes each array from numVertices: 3 floats per position and normal, 4 per color, 2 per
	 * texture pair, so 100 vertices give 300, 400 and 200 floats. The material and object tables
	 * stay null when their counts are 0.
	 */
	public void init(int numVertices, boolean hasColors, boolean hasTextureCoordinates, boolean hasNormals, int numMaterials, int numObjects) {
		this.numVertices = numVertices;
		vertices = new float[numVertices * 3];
		vertexBuffer = allocateBuffer(numVertices * 3);
		if(numMaterials > 0){
			materials = new String[numMaterials];
			materialsIndex = new int[numMaterials];
		}
		if(numObjects > 0){
			objects = new ModelObject[numObjects];
		}
		if (hasColors) {
			colors = new float[numVertices * 4];
			colorBuffer = allocateBuffer(numVertices * 4);
		}
		if (hasTextureCoordinates) {
			float[] texCoords = new float[numVertices * 2];
			this.texCoordsList.put(BASE_TEXTURE, texCoords);
			texBuffers.put(BASE_TEXTURE, this.allocateBuffer(numVertices * 2));
		}
		if (hasNormals) {
			normals = new float[numVertices * 3];
			normalBuffer = allocateBuffer(numVertices * 3);
		}
	}

	protected  FloatBuffer allocateBuffer(final int size) {
		// size counts floats, 4 bytes each; GL reads direct buffers in native byte order.
		ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
		buffer.order(ByteOrder.nativeOrder());
		return buffer.asFloatBuffer();
	}

	private void update(GL10 gl) {
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		if (colors != null) {
			colorBuffer.put(colors);
			colorBuffer.position(0);
		}
		// Only the base texture is refreshed here; other textures keep what addFaceTexture or
		// modifyTextureCoordinates put in their buffers.
		if (this.texCoordsList.size() > 0) {
			float [] tc = this.texCoordsList.get(BASE_TEXTURE);
			FloatBuffer b = texBuffers.get(BASE_TEXTURE);
			b.position(0);
			b.put(tc);
			b.position(0);
		}
		if (normals != null) {
			normalBuffer.put(normals);
			normalBuffer.position(0);
		}

		// Byte sizes are float counts times 4; the handles, including the base texture's, must
		// already come from initVBO.
		if (useVBO) {
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexHandle);
			gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.length * 4, vertexBuffer, GL11.GL_STATIC_DRAW);
			if (colors != null) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorHandle);
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, colors.length * 4, colorBuffer, GL11.GL_STATIC_DRAW);
			}
			if (normals != null) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalHandle);
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, normals.length * 4, normalBuffer, GL11.GL_STATIC_DRAW);
			}
			
			if (this.texCoordsList.size() > 0) {
				float [] tc = this.texCoordsList.get(BASE_TEXTURE);
				FloatBuffer b = texBuffers.get(BASE_TEXTURE);
				int texHandle = texHandles.get(BASE_TEXTURE);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texHandle);
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, tc.length * 4, b, GL11.GL_STATIC_DRAW);
			}
			
			// Unbinding makes later client-side pointer calls take real buffers rather than
			// offsets into this one.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
		initialised = true;
		index = 0;
	}

	public enum PrimitiveType {
		Points, Lines, Triangles, LineStrip, TriangleStrip, TriangleFan
	}

	private int getPrimitiveType(PrimitiveType type) {
		// Anything the chain does not match, TriangleFan, maps to GL_TRIANGLE_FAN.
		return type == PrimitiveType.Lines ? GL10.GL_LINES : type == PrimitiveType.Triangles ? GL10.GL_TRIANGLES
				: type == PrimitiveType.LineStrip ? GL10.GL_LINE_STRIP : type == PrimitiveType.TriangleStrip ? GL10.GL_TRIANGLE_STRIP : type == PrimitiveType.Points? GL10.GL_POINTS:
					GL10.GL_TRIANGLE_FAN;
	}


	/**
	 * offset and numVertices count vertices, not faces.
	 */
	public void draw(GL10 gl, PrimitiveType type, GeoDrawable geo, int offset, int numVertices, GLTextures textures, boolean selectTest, boolean texture) {
		if (initialised == false) {
			update(gl);
		}
		int glerror = gl.glGetError();
		if (glerror != GL10.GL_NO_ERROR) {
			Log.i("vbo", "GL_ERROR=" + glerror);
		}
		// Every array and texturing is switched off first so state left by an earlier drawable
		// cannot feed this call; each array is then enabled only if used.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		// A select test draws only positions in the geo's test color; the color, texture and
		// normal arrays below are skipped.
		if(selectTest){
			gl.glColor4f(geo.getrColorTest(), geo.getgColorTest(), geo.getbColorTest(), 1f);
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// With a bound buffer the pointer argument 0 is an offset into it; otherwise the direct
		// buffer is passed.
		if (useVBO) {
			((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexHandle);
			((GL11) gl).glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
		} else {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		}
		if (!selectTest && colors != null) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			if (useVBO) {
				((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, colorHandle);
				((GL11) gl).glColorPointer(4, GL10.GL_FLOAT, 0, 0);
			} else {
				gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
			}
		}
		
		if (!selectTest && texture && this.texCoordsList.size() > 0) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			textures.setTexture(gl, geo.getTexture());
			gl.glEnable(GL10.GL_TEXTURE_2D);	
			if (useVBO) {
				int texHandle = 0;
				// The modified set must already have been built by updateTextureBuffer for this
				// texture name.
				if(geo.isSpeakingAnimations()){
					texHandle = texModHandles.get(geo.getTexture());
				} else {
					texHandle = texHandles.get(geo.getTexture());
				}
				((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, texHandle);
				((GL11) gl).glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
			} else {
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, geo.isSpeakingAnimations() ? this.texModBuffers.get(geo.getTexture()) : this.texBuffers.get(geo.getTexture() ));
			}
		}
		if (!selectTest && normals != null) {
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			if (useVBO) {
				((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, normalHandle);
				((GL11) gl).glNormalPointer(GL10.GL_FLOAT, 0, 0);
			} else {
				gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
			}
		}
		gl.glDrawArrays(getPrimitiveType(type), offset, numVertices);

		((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		((GL11) gl).glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		if (selectTest) {
			lastMesh = null;
		} else {
			lastMesh = this;
		}
	}

	/**
	 * Snapshots the current coordinates of tex into a new buffer and, with buffer objects, a newly
	 * generated handle, replacing any earlier entry for that name.
	 */
	protected void updateTextureBuffer(GL10 gl, String tex) {
		float [] tc = this.texCoordsList.get(tex);
		FloatBuffer b = this.allocateBuffer(numVertices * 2);
		b.position(0);
		b.put(tc);
		b.position(0);
		texModBuffers.put(tex, b);
		if(useVBO){
			int [] texHandleBuffer = new int[1];
			((GL11) gl).glGenBuffers(1, texHandleBuffer, 0);
			texModHandles.put(tex, texHandleBuffer[0]);
			((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, texHandleBuffer[0]);
			((GL11) gl).glBufferData(GL11.GL_ARRAY_BUFFER, tc.length * 4, b, GL11.GL_STATIC_DRAW);
			((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}
	/**
	 * Draws material runs mStart up to mEnd of one object between the object hooks. A run ends
	 * where the next material starts, even past the object, and the last material runs to the mesh
	 * end: materialsIndex {0, 10, 25} with 120 vertices gives runs 0–30, 30–75 and 75–120.
	 */
	public void drawObject(int objIdx, int mEnd, GL10 gl, PrimitiveType type, GeoDrawable geo, GLTextures textures, boolean selectTest, boolean texture) {
		this.beforeDrawObject(gl, this.objects[objIdx].name);
		if(materials != null){
			for(int i = objects[objIdx].mStart; i < mEnd; i++){
				Material mat = mts.getMaterial(this.materials[i]);
				// Materials the store cannot find draw nothing and skip their hooks.
				if(mat != null){
					beforeDrawMaterial(gl, materials[i]);
					if(!selectTest){
						mat.onDraw(gl);
					}
					
					int offset = this.materialsIndex[i] * 3;
					int numVertices = 0;
					
					if(i + 1 < this.materials.length){
						numVertices = this.materialsIndex[i+1] * 3 - offset;
					} else {
						numVertices = this.numVertices - offset;
					}
					draw(gl, type, geo, offset, numVertices, textures, selectTest, texture);
					afterDrawMaterial(gl, materials[i]);
				}
			}
		} else {
			// Without materials the whole mesh is one run, whatever mEnd is.
			draw(gl, type, geo, 0, this.numVertices, textures, selectTest, texture);
		}
		this.afterDrawObject(gl, objects[objIdx].name);
	}
	@Override
	public void draw(GL10 gl, GeoDrawable geo, GLTextures textures, boolean selectTest, boolean texture) {
		// Needs objects from init and addObject, and mStart values from setObjectRanges.
		for(int i = 0; i < objects.length; i++){
			// An object's materials end where the next object's begin, and the last object ends at
			// the final material. Without materials drawObject draws the whole mesh.
			drawObject(i, i + 1 < objects.length ? objects[i+1].mStart : materials == null ? 0 : materials.length, gl, PrimitiveType.Triangles, geo, textures, selectTest, texture);
		}
	}
 
	/**
	 * Writes 3 floats at the current slot and advances it: at index 5 it fills vertices[15..17].
	 */
	public void vertex(float x, float y, float z) {
		int offset = index * 3;
		vertices[offset] = x;
		vertices[offset + 1] = y;
		vertices[offset + 2] = z;
		index++;
	}

	/**
	 * Does not advance, so it must precede its vertex call: at index 5 it fills colors[20..23].
	 */
	public void color(float r, float g, float b, float a) {
		int offset = index * 4;
		colors[offset] = r;
		colors[offset + 1] = g;
		colors[offset + 2] = b;
		colors[offset + 3] = a;
	}

	/**
	 * Also written before vertex advances the slot: index 5 fills normals[15..17].
	 */
	public void normal(float x, float y, float z) {
		int offset = index * 3;
		normals[offset] = x;
		normals[offset + 1] = y;
		normals[offset + 2] = z;
	}

	/**
	 * Writes only the base texture set: index 5 fills entries 10 and 11.
	 */
	public void texCoord(float u, float v) {
		int offset = index * 2;
		float [] texCoords = this.texCoordsList.get(PolygonObject.BASE_TEXTURE);
		texCoords[offset] = u;
		texCoords[offset + 1] = v;
	}


	/**
	 * Each texture is scaled once, in place, by its TextureData ratios, so ratios 0.5 and 0.75
	 * turn (1, 1) into (0.5, 0.75); the name is recorded even without coordinates or data. Later
	 * calls copy the scaled array back into its buffer and, with buffer objects, upload it again.
	 */
	@Override
	public void modifyTextureCoordinates(GL10 gl, Set<String> textures, GLTextures textureSet) {
		for(String tex:textures){
			if(!this.texturesModified.contains(tex)){
				float [] texCoords = this.texCoordsList.get(tex);
				TextureData t = textureSet.getTextureData(tex);
				if(texCoords != null && t != null){
					for(int i = 0; i < texCoords.length; i+=2){
						texCoords[i] = texCoords[i] * t.getxRatio();
						texCoords[i+1] = texCoords[i+1] * t.getyRatio();
					}
					float [] tc = this.texCoordsList.get(tex);
					FloatBuffer b = texBuffers.get(tex);
					b.position(0);
					b.put(tc);
					b.position(0);
					// A fresh handle replaces the one initVBO made for this texture.
					if(useVBO){
						int [] texHandleBuffer = new int[1];
						((GL11) gl).glGenBuffers(1, texHandleBuffer, 0);
						texHandles.put(tex, texHandleBuffer[0]);
						((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, texHandleBuffer[0]);
						((GL11) gl).glBufferData(GL11.GL_ARRAY_BUFFER, tc.length * 4, b, GL11.GL_STATIC_DRAW);
						((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
					}
				}
				this.texturesModified.add(tex);
			} else {
				float [] tc = this.texCoordsList.get(tex);
				if(tc != null){
					FloatBuffer b = this.texBuffers.get(tex);
					b.position(0);
					b.put(tc);
					b.position(0);
					if(useVBO){
						int [] texHandleBuffer = new int[1];
						// the buffer of the last upload is freed before its handle is replaced
						if(texHandles.containsKey(tex))
							((GL11) gl).glDeleteBuffers(1, new int[]{texHandles.get(tex)}, 0);
						((GL11) gl).glGenBuffers(1, texHandleBuffer, 0);
						texHandles.put(tex, texHandleBuffer[0]);
						((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, texHandleBuffer[0]);
						((GL11) gl).glBufferData(GL11.GL_ARRAY_BUFFER, tc.length * 4, b, GL11.GL_STATIC_DRAW);
						((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
					}
				}
			}
		}
	}
	
	/**
	 * Starts must come in increasing face order, since each start ends the previous run; more
	 * calls than init's numMaterials overflow the arrays.
	 */
	public void addMaterial(String material, int idx){
		this.materials[mIdx] = material;
		this.materialsIndex[mIdx] = idx;
		mIdx++;
	}
	
	/**
	 * idx is the object's first face; setObjectRanges splits materials there only if some material
	 * starts at that same face.
	 */
	public void addObject(String objName, int idx){
		this.objects[oIdx] = new ModelObject(objName, idx);
		oIdx++;
	}
	/**
	 * fStart is the object's first face; mStart, set by setObjectRanges, is its first material
	 * index.
	 */
	public class ModelObject {
		public ModelObject(String objName, int idx) {
			this.name = objName;
			fStart = idx;
		}
		int mStart = 0;
		int fStart;
		String name;
	}
	/**
	 * Advances through the materials to the one starting at the next object's fStart:
	 * materialsIndex {0, 4, 10, 18} with objects at faces 0 and 10 gives mStart 0 and 2. With no
	 * match, later objects get materials.length and draw no runs.
	 */
	public void setObjectRanges() {
		int mIdx = 0;
		for(int oIdx = 0; oIdx < this.objects.length; oIdx++){
			this.objects[oIdx].mStart = mIdx;
			if(oIdx + 1 < objects.length && materials != null){
				while(mIdx < materials.length && materialsIndex[mIdx] != objects[oIdx + 1].fStart){
					mIdx++;
				}
			}
		}
		
	}
	/**
	 * Equals init's numVertices, not the number written so far.
	 */
	public int getMaximumVertices() {
		return this.vertices.length/3;
	}
	public void setMaterialStore(MaterialStore mts) {
		this.mts = mts;
	}
	
	/**
	 * Rewinds the write slot so vertex data can be rewritten in place.
	 */
	public void reset() {
		this.index = 0;
	}

	/**
	 * Drops the arrays and their client buffers; the texture buffers and GL handles stay.
	 */
	public void dispose(){
		vertices = null;
		vertexBuffer = null;
		colors = null;
		colorBuffer = null;
		normals = null;
		normalBuffer = null;
		this.texCoordsList = null;
		meshes--;
	}
	static public int meshes = 0;
	/**
	 * Empty hooks for subclasses, called around each object and each drawn material run.
	 */
	public void beforeDrawObject(GL10 gl, String objName) {}
	public void afterDrawObject(GL10 gl, String objName) {}
	public void beforeDrawMaterial(GL10 gl, String objName) {}
	public void afterDrawMaterial(GL10 gl, String objName) {}
}
