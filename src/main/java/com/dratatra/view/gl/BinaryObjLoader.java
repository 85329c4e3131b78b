package com.dratatra.view.gl;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a compact binary mesh (.mod) into a PolygonObject, giving the same mesh ObjLoader gives
 * for the matching text file. The file is big-endian, as DataInputStream reads it:
 * <pre>
 * int nv, nv * (float x, y, z)        positions
 * int nn, nn * (float x, y, z)        normals
 * int nt, nt * (float u, v)           texture coordinates
 * int nf, nf * 3 corners              triangles; each corner is an unsigned short position index,
 *                                     then a normal index if nn > 0, then a UV index if nt > 0
 * int nm, nm * (UTF name, int face)   materials, each with the first triangle it applies to
 * int no, no * (UTF name, int face)   objects, the same way
 * </pre>
 * Indices are 0-based.
 */
public class BinaryObjLoader {

    /**
     * The stream is closed after reading.
     */
    public static void loadObj(InputStream in, PolygonObject mesh) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));

        float[] vertices = readFloats(data, 3);
        float[] normals = readFloats(data, 3);
        float[] uv = readFloats(data, 2);
        boolean hasNormals = normals.length > 0;
        boolean hasUV = uv.length > 0;

        int numIndices = data.readInt() * 3;
        int[] facesVerts = new int[numIndices];
        int[] facesNormals = new int[numIndices];
        int[] facesUV = new int[numIndices];
        for (int i = 0; i < numIndices; i++) {
            facesVerts[i] = data.readUnsignedShort();
            if (hasNormals)
                facesNormals[i] = data.readUnsignedShort();
            if (hasUV)
                facesUV[i] = data.readUnsignedShort();
        }

        int numMaterials = data.readInt();
        String[] materials = new String[numMaterials];
        int[] materialsIndex = new int[numMaterials];
        for (int i = 0; i < numMaterials; i++) {
            materials[i] = data.readUTF();
            materialsIndex[i] = data.readInt();
        }
        int numObjects = data.readInt();
        String[] objects = new String[numObjects];
        int[] objectsIndex = new int[numObjects];
        for (int i = 0; i < numObjects; i++) {
            objects[i] = data.readUTF();
            objectsIndex[i] = data.readInt();
        }
        data.close();

        // From here on as in ObjLoader: normal and texture coordinate before each position.
        mesh.init(numIndices, false, hasUV, hasNormals, numMaterials, numObjects);
        for (int i = 0; i < numIndices; i++) {
            if (hasNormals) {
                int index = facesNormals[i] * 3;
                mesh.normal(normals[index], normals[index + 1], normals[index + 2]);
            }
            if (hasUV) {
                int index = facesUV[i] * 2;
                mesh.texCoord(uv[index], uv[index + 1]);
            }
            int index = facesVerts[i] * 3;
            mesh.vertex(vertices[index], vertices[index + 1], vertices[index + 2]);
        }

        for (int i = 0; i < numMaterials; i++)
            mesh.addMaterial(materials[i], materialsIndex[i]);
        for (int i = 0; i < numObjects; i++)
            mesh.addObject(objects[i], objectsIndex[i]);
        mesh.setObjectRanges();
    }

    /**
     * Reads a count, then that many entries of size floats each.
     */
    private static float[] readFloats(DataInputStream data, int size) throws IOException {
        float[] values = new float[data.readInt() * size];
        for (int i = 0; i < values.length; i++)
            values[i] = data.readFloat();
        return values;
    }
}
