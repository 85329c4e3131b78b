package com.dratatra.view.gl;

import com.dratatra.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Materials by name, read from the text of a .mtl file: "newmtl", "Ka", "Kd", "Ks", "Ns", "d" and
 * "illum" lines. Other lines are ignored.
 */
public class MaterialStore {

    private Map<String, Material> materials = new HashMap<String, Material>();

    /**
     * Adds the stream's materials to the store and closes it. A later material with the same name
     * replaces the earlier one. Lines before the first "newmtl" are ignored.
     */
    public void loadMaterial(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        Material mat = null;
        String line = reader.readLine();
        while (line != null) {
            String[] parts = StringUtils.splitOnChar(line.trim(), ' ', true);
            if (parts.length > 1) {
                if (parts[0].equals("newmtl")) {
                    mat = new Material(line.trim().substring(7).trim());
                    materials.put(mat.getName(), mat);
                } else if (mat != null) {
                    if (parts[0].equals("Ka"))
                        mat.setAmbient(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
                    else if (parts[0].equals("Kd"))
                        mat.setDiffuse(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
                    else if (parts[0].equals("Ks"))
                        mat.setSpecular(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
                    else if (parts[0].equals("Ns"))
                        mat.ns = Float.parseFloat(parts[1]);
                    else if (parts[0].equals("d")) {
                        // The dissolve value is the alpha of all three colours.
                        mat.d = Float.parseFloat(parts[1]);
                        mat.setAlpha(mat.d);
                    } else if (parts[0].equals("illum"))
                        mat.illum = Float.parseFloat(parts[1]);
                }
            }
            line = reader.readLine();
        }
        reader.close();
    }

    /**
     * Null for a name no loaded file defined.
     */
    public Material getMaterial(String name) {
        return materials.get(name);
    }
}
