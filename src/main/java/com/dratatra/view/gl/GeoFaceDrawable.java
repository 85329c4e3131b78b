/*
 * Renders a face that can speak: an optional avatar body is drawn first, then a TalkingHead in two
 * culling passes, with speech driven through the head. startSpeaking begins the speech at once,
 * while stopSpeaking only sets a flag that the next draw acts on. The head must be attached with
 * the TalkingHead overload of setDrawable before speaking or drawing.
 */
package com.dratatra.view.gl;

import com.dratatra.activity.GlobalStore;
import com.dratatra.facecapture.Face;

import javax.microedition.khronos.opengles.GL10;

public class GeoFaceDrawable extends GeoDrawable {

    boolean speaking = false;
    TalkingHead head;
    boolean stopSpeaking = false;
    Avatar avatar;
    Face face;
    
    public GeoFaceDrawable(long key, String title, Face face) {
        super(key, title);
        this.face = face;
    }

    /**
     * Only this overload sets head; a call through an OpenGLDrawable-typed reference reaches the
     * base method and leaves head null.
     */
    public void setDrawable(TalkingHead drawable) {
        super.setDrawable(drawable);
        head = drawable;
    }
    
    /**
     * Looks the avatar up by name in the shared model store; an unknown name yields null, and then
     * no avatar is drawn.
     */
    public void setAvatar(String name) {
        avatar = GlobalStore.getInstance().getModelStore().getAvatar(name);
    }
    
    public void startSpeaking() {
        head.startSpeaking(face, GlobalStore.getInstance().getModelStore().getTextures());
        speaking = true;
        stopSpeaking = false;
    }
    
    public void stopSpeaking() {
        if (speaking)
            stopSpeaking = true;
    }

    @Override
    public void draw(GL10 gl, GeoDrawable geo, GLTextures textures, boolean selectTest, boolean texture) {
        
        if (avatar != null)
            avatar.setWalking(moving || speaking || scrolling || (following && isViewerMoving()));

        // While speaking, the scroll rotation is replaced by minus the rotation, cast to int
        // before the modulo: rotation 90.7 gives -90.
        if (speaking)
            scrollRotation = (int) (-rotation) % 360;

        doRotation(gl);

        if (avatar != null)
            avatar.draw(gl, geo, textures, selectTest, false);

        // Pass 0 culls back faces and pass 1 culls front faces, and head.draw is told which pass
        // it is. Speak or stop runs once per frame on pass 0, so after a stop the second pass
        // already skips beforeSpeak and afterSpeak.
        for (int i = 0; i < 2; i++) {

            if (i == 0 && speaking) {
                if (stopSpeaking) {
                    head.stopSpeaking(this);
                    speaking = false;
                    stopSpeaking = false;
                } else
                    head.speak(this);
            }

            if (speaking)
                head.beforeSpeak(gl, face, GlobalStore.getInstance().getModelStore().getTextures(), this);

            if (i == 0) {
                gl.glEnable(GL10.GL_CULL_FACE);
                gl.glCullFace(GL10.GL_BACK);
            } else {
                gl.glEnable(GL10.GL_CULL_FACE);
                gl.glCullFace(GL10.GL_FRONT);
            }

            head.draw(gl, geo, textures, selectTest, i == 0);

            if (speaking)
                head.afterSpeak();

            gl.glDisable(GL10.GL_CULL_FACE);
        }
    }

}
