package com.dratatra.view.gl;

import static org.junit.Assert.*;

import com.dratatra.host.RecordingGL;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjLoaderTest {

    @Test
    public void loadsAPolygonAsATriangleFanWithItsMaterials() {
        String obj = "o quad\n"
                + "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\n"
                + "vt 0 0\nvt 1 1\n"
                + "usemtl red\n"
                + "f 1/1 2/1 3/2 4/2\n"
                + "usemtl blue\n"
                + "f -4 -2 -1\n";
        PolygonObject mesh = new PolygonObject();
        ObjLoader.loadObj(new ByteArrayInputStream(obj.getBytes()), mesh);

        // the quad becomes (1,2,3) and (1,3,4), then the third triangle (1,3,4) again by negative indices
        assertEquals(9, mesh.getMaximumVertices());
        float[] expected = {0,0,0, 1,0,0, 1,1,0,  0,0,0, 1,1,0, 0,1,0,  0,0,0, 1,1,0, 0,1,0};
        assertArrayEquals(expected, mesh.vertices, 0f);
        assertArrayEquals(new String[] {"red", "blue"}, mesh.materials);
        assertArrayEquals(new int[] {0, 2}, mesh.materialsIndex);
        float[] uv = mesh.texCoordsList.get(PolygonObject.BASE_TEXTURE);
        assertEquals(1f, uv[2 * 2], 0f);   // third corner takes vt 2
        assertEquals(0f, uv[3 * 2], 0f);   // the fan starts again at the first corner
    }

    @Test
    public void drawsAMeshWithoutMaterialsOrObjectLinesWhole() {
        RecordingGL gl = new RecordingGL();
        for (String o : new String[] {"o tri\n", ""}) {
            PolygonObject mesh = new PolygonObject();
            ObjLoader.loadObj(new ByteArrayInputStream((o + "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n").getBytes()), mesh);
            mesh.draw(gl.gl, null, null, false, false);
        }
        assertEquals(2, gl.calls.stream().filter(c -> c.equals("glDrawArrays 4 0 3")).count());
    }
}
