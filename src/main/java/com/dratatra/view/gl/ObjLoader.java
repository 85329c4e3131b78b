/*
 * Parses Wavefront OBJ text into a PolygonObject. loadObj reads every line into memory, then one
 * pass collects positions, normals, texture coordinates, faces, material switches and object
 * starts into flat arrays. Faces with more than three corners are split into a triangle fan. Each
 * triangle corner is then sent to the mesh as normal, texture coordinate and position, in that
 * order, so the mesh receives unindexed triangles. Material and object starts are recorded as
 * triangle counts and passed on after the geometry, followed by setObjectRanges.
 */
package com.dratatra.view.gl;

import com.dratatra.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ObjLoader {

    /**
     * Subtracted from positive face indices, so with the OBJ default of 1, "f 1 2 3" refers to the
     * first three vertices. An "fbase" line changes it, and because it is static the new base also
     * applies to later loads until another fbase line.
     */
    private static int face_idx_base = 1;

    /**
     * Any read failure is rethrown as a RuntimeException that does not carry the original
     * exception.
     */
    public static void loadObj(InputStream in, PolygonObject obj) {
        ArrayList<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();
            while (line != null) {
                lines.add(line);
                line = reader.readLine();
            }
            reader.close();
        } catch (Exception e) {
            throw new RuntimeException("couldn't load file mesh from input stream");
        }

        loadObjFromString(lines,obj);
    }

    /**
     * Every array is sized from the total line count: three floats per line for positions, normals
     * and texture coordinates, three face slots per line, and one material and one object slot per
     * line. The running counts let relative face indices resolve against the items read so far.
     */
    private static void loadObjFromString(ArrayList<String> lines, PolygonObject mesh) {

            float[] vertices = new float[lines.size() * 3];
            float[] normals = new float[lines.size() * 3];
            float[] uv = new float[lines.size() * 3];
            String[] materials = new String[lines.size()];
            int materialsIndex[] = new int[lines.size()];
            String[] objects = new String[lines.size()];
            int objectsIndex[] = new int[lines.size()];

            int numVertices = 0;
            int numNormals = 0;
            int numUV = 0;
            int numFaces = 0;
            int numMaterials = 0;
            int numObjects = 0;

            int facesVerts[] = new int[lines.size() * 3];
            int facesNormals[] = new int[lines.size() * 3];
            int facesUV[] = new int[lines.size() * 3];

            int vertexIndex = 0;
            int normalIndex = 0;
            int uvIndex = 0;
            int faceIndex = 0;
            for (String line : lines) {
                // The fbase branch does not continue, but none of the later prefixes match it.
                if (line.startsWith("fbase ")) {
                    String[] parts = StringUtils.splitOnChar(line, ' ', true);
                    face_idx_base = Integer.parseInt(parts[1]);
                } else
                if (line.startsWith("v ")) {
                    // Positions are parsed as double and then narrowed to float.
                    String[] parts = line.split("\\s+");
                    vertices[vertexIndex] = (float)Double.parseDouble(parts[1]);
                    vertices[vertexIndex + 1] = (float)Double.parseDouble(parts[2]);
                    vertices[vertexIndex + 2] = (float)Double.parseDouble(parts[3]);
                    vertexIndex += 3;
                    numVertices++;
                    continue;
                }

                if (line.startsWith("vn ")) {
                    String[] parts = StringUtils.splitOnChar(line, ' ', true);
                    normals[normalIndex] = Float.parseFloat(parts[1]);
                    normals[normalIndex + 1] = Float.parseFloat(parts[2]);
                    normals[normalIndex + 2] = Float.parseFloat(parts[3]);
                    normalIndex += 3;
                    numNormals++;
                    continue;
                }

                // Only two components are kept per texture coordinate, so uv is packed in pairs
                // and read back at index*2.
                if (line.startsWith("vt")) {
                    String[] parts = StringUtils.splitOnChar(line, ' ', true);
                    uv[uvIndex] = Float.parseFloat(parts[1]);
                    uv[uvIndex + 1] = Float.parseFloat(parts[2]);
                    uvIndex += 2;
                    numUV++;
                    continue;
                }

                // The first three corners form one triangle. Each corner is split on '/' into
                // vertex, texture and normal indices. A missing texture or normal part leaves that
                // slot at its initial 0, which later selects the first texture coordinate or
                // normal.
                if (line.startsWith("f ")) {
                    String[] parts = StringUtils.splitOnChar(line, ' ', true);
                    int firstFaceIndex = faceIndex;

                    String[] subParts = StringUtils.splitOnChar(parts[1], '/', false);
                    facesVerts[faceIndex] = getIndex(subParts[0], numVertices);
                    if (subParts.length > 2)
                        facesNormals[faceIndex] = getIndex(subParts[2], numNormals);
                    if (subParts.length > 1)
                        facesUV[faceIndex] = getIndex(subParts[1], numUV);
                    faceIndex++;

                    subParts = StringUtils.splitOnChar(parts[2], '/', false);
                    facesVerts[faceIndex] = getIndex(subParts[0], numVertices);
                    if (subParts.length > 2)
                        facesNormals[faceIndex] = getIndex(subParts[2], numNormals);
                    if (subParts.length > 1)
                        facesUV[faceIndex] = getIndex(subParts[1], numUV);
                    faceIndex++;

                    subParts = StringUtils.splitOnChar(parts[3], '/', false);
                    facesVerts[faceIndex] = getIndex(subParts[0], numVertices);
                    if (subParts.length > 2)
                        facesNormals[faceIndex] = getIndex(subParts[2], numNormals);
                    if (subParts.length > 1)
                        facesUV[faceIndex] = getIndex(subParts[1], numUV);
                    faceIndex++;

                    numFaces++;

                    // polygon (create triangle fan)
                    for (int i = 4; i < parts.length; i++) {
                        // Each extra corner adds a triangle made of the first corner, the previous
                        // triangle's last corner and this corner. Example: "f 1 2 3 4 5" yields
                        // (1,2,3), (1,3,4) and (1,4,5), which is three triangles and nine indices.
                        subParts = StringUtils.splitOnChar(parts[i], '/', false);

                        facesVerts[faceIndex] = facesVerts[firstFaceIndex];
                        // faceIndex - 1 is the last corner written, either by the first triangle
                        // or by the previous fan step.
                        facesVerts[faceIndex + 1] = facesVerts[faceIndex - 1];
                        facesVerts[faceIndex + 2] = getIndex(subParts[0], numVertices);

                        if (subParts.length > 2) {
                            facesNormals[faceIndex] = facesNormals[firstFaceIndex];
                            facesNormals[faceIndex + 1] = facesNormals[faceIndex - 1];
                            facesNormals[faceIndex + 2] = getIndex(subParts[2], numNormals);
                        }

                        if (subParts.length > 1) {
                            facesUV[faceIndex] = facesUV[firstFaceIndex];
                            facesUV[faceIndex + 1] = facesUV[faceIndex - 1];
                            facesUV[faceIndex + 2] = getIndex(subParts[1], numUV);
                        }
                        faceIndex += 3;

                        numFaces++;
                    }

                    continue;
                }

                // Records the triangle count reached so far as this material's start. Because
                // numFaces counts triangles, a usemtl after a single quad face records 2, not 1.
                if (line.startsWith("usemtl ")) {
                    String materialName = line.substring(7).trim();
                    materials[numMaterials] = materialName;
                    materialsIndex[numMaterials] = numFaces;
                    numMaterials++;
                    continue;
                }

                // Object starts are recorded the same way, as triangle counts.
                if (line.startsWith("o ")) {
                    String objectName = line.substring(2).trim();
                    objects[numObjects] = objectName;
                    objectsIndex[numObjects] = numFaces;
                    numObjects++;
                    continue;
                }
            }

            // A single normal or texture coordinate anywhere in the input turns that attribute on
            // for every corner.
            boolean hasUV = numUV > 0;
            boolean hasNormals = numNormals > 0;

            // A mesh without "o" lines is one object.
            if (numObjects == 0)
                objects[numObjects++] = "";

            int numIndices = numFaces * 3;
            mesh.init(numIndices, false, hasUV, hasNormals, numMaterials, numObjects);
            // Each stored slot is scaled into its flat array: position index 4 reads
            // vertices[12..14], and texture index 4 reads uv[8..9].
            for (int i = 0; i < numFaces * 3; i++) {
                if (hasNormals) {
                    int index = facesNormals[i];
                    index *= 3;
                    mesh.normal(normals[index], normals[index + 1], normals[index + 2]);
                }
                if (hasUV) {
                    int index = facesUV[i];
                    index *= 2;
                    mesh.texCoord(uv[index], uv[index + 1]);
                }
                int index = facesVerts[i];
                index *= 3;
                mesh.vertex(vertices[index], vertices[index + 1], vertices[index + 2]);
            }

            // Materials and objects are added in input order after all the geometry, and
            // setObjectRanges runs last.
            for (int i = 0; i < numMaterials; i++)
                mesh.addMaterial(materials[i], materialsIndex[i]);
            for (int i = 0; i < numObjects; i++)
                mesh.addObject(objects[i], objectsIndex[i]);
            mesh.setObjectRanges();
    }
    
    /**
     * Converts one OBJ index to a zero-based array index, and empty or null text gives 0. A
     * negative value counts back from the number of items read so far: with 10 vertices, -1 gives
     * 9. A positive value has the base subtracted: with base 1, 3 gives 2. Non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int getIndex(String index, int size) {
        if (index == null || index.length() == 0)
            return 0;
        int idx = Integer.parseInt(index);
        if (idx < 0)
            return size + idx;
        else
            return idx - face_idx_base;
    }
}
