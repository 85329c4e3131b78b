/*
 * Holds one geolocated object in the GL scene, with its position, bearing, distance, screen
 * projection, text and rendering settings. It hands the actual drawing to an attached
 * OpenGLDrawable after applying a z-axis scroll rotation. Static fields carry scene-wide state
 * shared by every instance: the gathered and following counts, the selected item, the face
 * currently speaking, viewer motion and the last yaw. initialise must run over each fresh item
 * list so the selected and speaking references point at instances in that list and the counts
 * match it. gather temporarily moves an item and ungather puts it back, and setSpeakingFace moves
 * the speaking face in front of the viewer and restores it when speaking ends.
 */
package com.dratatra.view.gl;

import android.location.Location;

import com.dratatra.activity.GlobalStore;
import com.dratatra.utils.GeoUtils;
import com.dratatra.utils.XYZ;

import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.gavaghan.geodesy.GlobalCoordinates;

public class GeoDrawable {
    
    /**
     * Set by any first gather call and cleared by setGeoGathered(false) or initialise, both of
     * which also zero numGathered.
     */
    static boolean geoGathered = false;
    static int numFollowing = 0;
    static int numGathered = 0;
    static boolean manualSelection = false; // was the object selected manually?
    
    /**
     * Matched by key, not identity: initialise swaps it for the instance with the same key in the
     * new item list, or null if that key is gone.
     */
    private static GeoDrawable selected = null;
    /**
     * Non-null exactly while some face is speaking, which is what isIsspeaking reports; within
     * this class only setSpeakingFace and initialise change it.
     */
    private static GeoFaceDrawable speakingFace = null;
    private static boolean viewerMoving = false;
    /**
     * Viewer heading passed to setLastYaw; setSpeakingFace uses it as the bearing along which it
     * places the speaking face.
     */
    private static float lastYaw = 0;
    
    boolean gathered = false;
    /**
     * Position saved by savePreSpeakingLocation before a face is moved in front of the viewer, and
     * put back by restorePreSpeakingLocation.
     */
    private double preSpeakingLat;
    private double preSpeakingLng;
    private String text;
    private String ttsText;
    private String voiceRecording;
    /**
     * Position held from before gather, restored by ungather.
     */
    private double origLat, origLng;
    /**
     * Bearing and distance saved by gather; ungather restores them only when the item is
     * following.
     */
    private double savedBearing, savedDistence;
    
    boolean speakingAnimations = false;
    String texture;
    boolean hasTexture = false;
    /**
     * Read by GeoFaceDrawable, which while speaking replaces scrollRotation with the negated value
     * of this field.
     */
    float rotation; // the rotation in degrees   
    protected float rColorTest; 
    protected float gColorTest; 
    protected float bColorTest;   
    /**
     * Degrees about the z axis applied by doRotation; scrollRotation steps it by 10 and keeps it
     * within -350..350 because Java's % keeps the sign of the left operand.
     */
    int scrollRotation = 0;
    boolean scrolling = false;
    boolean positionChanged = false;
    boolean following = false;
    boolean moving = false;
    float movingDelta = 0;
    
    private String title;
    private long key;
    private OpenGLDrawable drawable;
    private double lat;
    private double lng;
    private double bearing;
    private double distence;
    private double bearingDifference;
    private double pitch;
    private float screenX, screenY, screenZ;
    private int flags;
    private XYZ xyz;
    private Locale locale;  
    
    /**
     * Rebinds the shared state to a newly built item list. numFollowing is recounted from each
     * item's following flag, numGathered is zeroed and every item's gathered flag is cleared, but
     * positions already moved by gather are not restored here. The selected and speaking
     * references are replaced by the first item with the same key, or set to null when no key
     * matches. An item matched to the speaking face must be a GeoFaceDrawable or the cast throws
     * ClassCastException.
     */
    public static void initialise(ArrayList<GeoDrawable> geoItems) {
        geoGathered = false;
        numGathered = 0;
        numFollowing = 0;
        boolean foundSelected = false;
        boolean foundSpeaking = false;
        for (GeoDrawable g : geoItems) {
            if (g.following) numFollowing++;
            g.gathered = false;
            if (selected != null && !foundSelected && g.getKey() == selected.getKey()) {
                selected = g;
                foundSelected = true;
            }
            if (speakingFace != null && !foundSpeaking && g.getKey() == speakingFace.getKey()) {
                speakingFace = (GeoFaceDrawable) g;
                foundSpeaking = true;
            }
        }
        if (!foundSelected) selected = null;
        if (!foundSpeaking) speakingFace = null;
    }

    public static int getNumFollowing() {
        return numFollowing;
    }

    public static int getNumGathered() {
        return numGathered;
    }

    public GeoDrawable(long key, String title) {
        this.key = key;
        this.title = title;
    }
    
    /**
     * Moves the item to a temporary position once; later calls are ignored until ungather clears
     * the flag, so the saved original position is not overwritten by a gathered one. Each first
     * call raises the shared count and marks the scene as gathered.
     */
    public void gather(double latNew, double lngNew) {
        if (!gathered) {
            origLat = lat;
            origLng = lng;
            lat = latNew;
            lng = lngNew;
            savedBearing = bearing;
            savedDistence = distence;
            gathered = true;
            geoGathered = true;
            numGathered++;
        }
    }

    public static float getLastYaw() {
        return lastYaw;
    }

    public static void setLastYaw(float lastYaw) {
        GeoDrawable.lastYaw = lastYaw;
    }

    /**
     * Clearing also zeroes the gathered count, but each item's own gathered flag and position stay
     * as they are.
     */
    public static void setGeoGathered(boolean val) {
        geoGathered = val;
        if (!geoGathered) numGathered = 0;
    }
    
    public static boolean isGeoGathered() {
        return geoGathered;
    }
    
    public boolean isGathered() {
        return gathered;
    }

    /**
     * Undoes gather and does nothing on an item that is not gathered. Position always returns, but
     * bearing and distance come back only for following items. numGathered and geoGathered are
     * left as they are here; setGeoGathered(false) or initialise resets them.
     */
    public void ungather() {
        if (gathered) {
            lat = origLat;
            lng = origLng;
            if (isFollowing()) {
                bearing = savedBearing;
                distence = savedDistence;
            }
            gathered = false;
        }
    }

    public static boolean isIsspeaking() {
        return speakingFace != null;
    }

    public static GeoFaceDrawable getSpeakingFace() {
        return speakingFace;
    }

    public void savePreSpeakingLocation() {
        preSpeakingLat = lat;
        preSpeakingLng = lng;
    }

    public void restorePreSpeakingLocation() {
        lat = preSpeakingLat;
        lng = preSpeakingLng;
    }
    
    
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Starts or ends the speaking state for the whole scene. A non-null face first has its current
     * position saved, then is placed 5.0 along bearing lastYaw from the peer's current location
     * through GeoUtils.moveBearingDist. A null argument restores the previous speaking face to its
     * saved position. Passing a face while another is speaking does not restore the first one;
     * only null does.
     */
    public static void setSpeakingFace(GeoFaceDrawable speakingFace) {
        if (speakingFace != null) {
            Location loc = GlobalStore.getInstance().getLocPeer().getLocation();
            GlobalCoordinates dest = GeoUtils.moveBearingDist(loc.getLatitude(), loc.getLongitude(), GeoDrawable.lastYaw, 5.0);
            speakingFace.savePreSpeakingLocation();
            speakingFace.setLocation(dest.getLatitude(), dest.getLongitude());
        } else if (GeoDrawable.speakingFace != null) {
            GeoDrawable.speakingFace.restorePreSpeakingLocation();
        }
        // Assigned last so the null branch above can still reach the face that was speaking.
        GeoDrawable.speakingFace = speakingFace;
    }    

    public boolean isFollowing() {
        return following;
    }

    /**
     * The shared count changes only on a real transition, so repeated calls with the same value
     * leave it unchanged.
     */
    public void setFollowing(boolean following) {
        if (following != this.following) {
            this.following = following;
            if (following) numFollowing++;
            else
                numFollowing--;
        }
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public float getMovingDelta() {
        return movingDelta;
    }

    public void setMovingDelta(float movingDelta) {
        this.movingDelta = movingDelta;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public static boolean isViewerMoving() {
        return viewerMoving;
    }

    public static void setViewerMoving(boolean moving) {
        GeoDrawable.viewerMoving = moving;
    }   

    public boolean isPositionChanged() {
        return positionChanged;
    }

    public void setPositionChanged(boolean positionChanged) {
        this.positionChanged = positionChanged;
    }

    public String getText() {
        return text;
    }

    public String getTTSText() {
        return ttsText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTTSText(String text) {
        this.ttsText = text;
    }

    public void setSelectionTestColor(float red, float green, float blue) {
        this.rColorTest = red;
        this.gColorTest = green;
        this.bColorTest = blue;
    }

    public float getrColorTest() {
        return rColorTest;
    }

    public float getgColorTest() {
        return gColorTest;
    }

    public float getbColorTest() {
        return bColorTest;
    }
    
    public static void setSelected(GeoDrawable sel, boolean manual) {
        selected = sel;
        manualSelection = manual;
    }

    public static GeoDrawable getSelected() {
        return selected;
    }

    public String getTexture() {
        return texture;
    }

    public boolean isSpeakingAnimations() {
        return speakingAnimations;
    }

    public void setSpeakingAnimations(boolean speakingAnimations) {
        this.speakingAnimations = speakingAnimations;
    }
    
    /**
     * Stores the number as decimal text through the string overload, e.g. 12 becomes "12".
     */
    public void setTexture(int texture) {
        setTexture("" + texture);
    }

    /**
     * Any call, even with null, marks the item as textured.
     */
    public void setTexture(String texture) {
        this.texture = texture;
        hasTexture = true;
    }

    public boolean isHasTexture() {
        return hasTexture;
    }

    public double getBearingDifference() {
        return bearingDifference;
    }

    public void setBearingDifference(double bearingDifference) {
        this.bearingDifference = bearingDifference;
    }
    
    public void setDrawable(OpenGLDrawable drawable) {
        this.drawable = drawable;
    }
    
    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
    
    public void setScreenXYZ(float x, float y, float z) {
        this.screenX = x;
        this.screenY = y;
        this.screenZ = z;
    }

    public float getScreenX() {
        return screenX;
    }

    public float getScreenY() {
        return screenY;
    }

    public float getScreenZ() {
        return screenZ;
    }    

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public double getDistence() {
        return distence;
    }

    public void setDistence(double distence) {
        this.distence = distence;
    }

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public String getTitle() {
        return title;
    }

    public long getKey() {
        return key;
    }

    public OpenGLDrawable getDrawable() {
        return drawable;
    }

    public void setXYZ(XYZ xyz) {
        this.xyz = xyz;
    }
    
    public XYZ getXYZ() {
        return xyz;
    }
    
    /**
     * A positive direction adds 10 degrees, a negative one subtracts 10, and zero only clears the
     * scrolling flag. Example: 350 stepped up gives 360 % 360 = 0, while 0 stepped down gives -10
     * % 360 = -10.
     */
    public void scrollRotation(int direction) {
        scrolling = (direction != 0);
        if (scrolling) {
            if (direction > 0) {
                scrollRotation = (scrollRotation + 10) % 360;
            } else
                if (direction < 0) {
                    scrollRotation = (scrollRotation - 10) % 360;
                }
        }
    }

    public int getScrollRotation() {
        return scrollRotation;
    }
    
    public void setRotation(float degrees) {
        rotation = degrees;
    }

    public void setScrollRotation(int scrollRotation) {
        this.scrollRotation = scrollRotation;
    }
    
    /**
     * GeoFaceDrawable calls this too, so the scroll rotation turns its avatar and head as well.
     */
    protected void doRotation(GL10 gl) {
        gl.glRotatef(scrollRotation, 0, 0, 1);        
    }
    
    /**
     * The rotation is applied to the current GL matrix even when no drawable is attached; geo is
     * passed through to the drawable untouched.
     */
    public void draw(GL10 gl, GeoDrawable geo, GLTextures textures, boolean selectTest, boolean texture) {
        doRotation(gl);
        if (drawable != null) drawable.draw(gl, geo, textures, selectTest, texture);
    }

    /**
     * Identity is the key alone, matching how initialise finds the selected and speaking items;
     * hashCode hashes the same key so the two agree in hash collections.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GeoDrawable ? key == ((GeoDrawable)o).key : false; 
    }

    @Override
    public int hashCode() {
        return Long.valueOf(key).hashCode();
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getVoiceRecording() {
        return voiceRecording;
    }

    public void setVoiceRecording(String voiceRecording) {
        this.voiceRecording = voiceRecording;
    }

    public static boolean isManualSelection() {
        return manualSelection;
    }
    
}
