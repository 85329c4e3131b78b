/*
 * Loads the head and the animated avatar models from the app's assets and hands them to the
 * renderers. loadModels reads the head's mesh and materials, then three avatars, each with its own
 * material store and animation, registered as "dancer", "bee" and "beetle". The head and a sphere
 * go into the objects list and the avatars into the name map, and initVBO walks both, so it must
 * come after loadModels with a live GL10. The textures object is built from the context at
 * construction and reached by faces through GlobalStore.
 */
package com.dratatra.view.gl;

import android.content.Context;
import android.content.res.AssetManager;

import com.dratatra.events.ModelLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class ModelStore {

    /**
     * Material store for the head only; each avatar gets a new one of its own.
     */
    MaterialStore mts = new MaterialStore();
    GLTextures textures;
    TalkingHead head;
    Map<String, Avatar> avatarMap = new HashMap<String, Avatar>();
    Sphere sphere;

    ArrayList<OpenGLDrawable> objects = new ArrayList<OpenGLDrawable>();
    boolean modelsLoaded = false;
    
    AssetManager assets;
    
    public ModelStore(AssetManager assets, Context context) {
        this.assets = assets;
        textures = new GLTextures(context);
    }
    
    public void initVBO(GL10 gl) {
        for (OpenGLDrawable obj : objects)
            obj.initVBO(gl);
        for (Avatar avatar : avatarMap.values())
            avatar.initVBO(gl);
    }
    
    public GLTextures getTextures() {
        return textures;
    }

    public MaterialStore getMts() {
        return mts;
    }

    public TalkingHead getHead() {
        return head;
    }
    
    public Avatar getAvatar(String name) {
        return avatarMap.get(name);
    }
    
    public ArrayList<OpenGLDrawable> getObjects() {
        return objects;
    }

    /**
     * A single try covers every asset, so the first IOException skips all later models and is only
     * printed. The sphere is still created and modelsLoaded still becomes true, so that flag does
     * not show that every model loaded. The listener, if any, gets each model's name before that
     * model is read.
     */
    public void loadModels(ModelLoadingListener listener) {
        try {
            if (listener != null)
                listener.modelLoading("Head");
            head = new TalkingHead();
            BinaryObjLoader.loadObj(assets.open("cr.mod"), head);
            mts.loadMaterial(assets.open("cr.mtl"));
            head.setMaterialStore(mts);
            Avatar avatar;
            head.createModifiedVertices();
            objects.add(head);
            if (listener != null)
                listener.modelLoading("Dancer");
            avatar = new Avatar();
            BinaryObjLoader.loadObj(assets.open("dancer.mod"), avatar);
            MaterialStore amts = new MaterialStore();
            amts.loadMaterial(assets.open("dancer.mtl"));
            avatar.setMaterialStore(amts);
            // Each avatar gets its mesh, materials and animation before it is registered under the
            // name that GeoFaceDrawable.setAvatar looks up.
            AvatarAnimation anim = AvatarAnimation.create(assets.open("dancer.ani"));
            avatar.setAnimation(anim);
            avatarMap.put("dancer", avatar);
            if (listener != null)
                listener.modelLoading("Bee");
            avatar = new Avatar();
            BinaryObjLoader.loadObj(assets.open("bee.mod"), avatar);
            amts = new MaterialStore();
            amts.loadMaterial(assets.open("bee.mtl"));
            avatar.setMaterialStore(amts);
            anim = AvatarAnimation.create(assets.open("bee.ani"));
            avatar.setAnimation(anim);
            avatarMap.put("bee", avatar);
            if (listener != null)
                listener.modelLoading("Beetle");
            avatar = new Avatar();
            BinaryObjLoader.loadObj(assets.open("beetle.mod"), avatar);
            amts = new MaterialStore();
            amts.loadMaterial(assets.open("beetle.mtl"));
            avatar.setMaterialStore(amts);
            anim = AvatarAnimation.create(assets.open("beetle.ani"));
            avatar.setAnimation(anim);
            avatarMap.put("beetle", avatar);
        } catch (IOException e) {
            e.printStackTrace();
        }

        sphere = new Sphere();
        objects.add(sphere);                
        modelsLoaded = true;
    }

    public Sphere getSphere() {
        return sphere;
    }
    
    public boolean isModelsLoaded() {
        return modelsLoaded;
    }
    
}
