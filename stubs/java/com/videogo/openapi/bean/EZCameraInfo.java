/* Stand-in for the camera cloud SDK's camera description (not to be had here), read from a camera of the devices file. */
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class EZCameraInfo {

    private final JSONObject camera;

    public EZCameraInfo(JSONObject camera) {
        this.camera = camera;
    }

    public int getCameraNo() {
        return camera.optInt("cameraNo");
    }

    public ArrayList<EZVideoQualityInfo> getVideoQualityInfos() {
        ArrayList<EZVideoQualityInfo> list = new ArrayList<>();
        JSONArray qualities = camera.optJSONArray("qualities");
        for (int i = 0; qualities != null && i < qualities.length(); i++) {
            JSONObject quality = qualities.optJSONObject(i);
            list.add(new EZVideoQualityInfo(quality.optString("name"), quality.optInt("level")));
        }
        return list;
    }

    /** The camera's current level; a level that is none of the four reads as the first. */
    public EZConstants.EZVideoLevel getVideoLevel() {
        int level = camera.optInt("videoLevel");
        for (EZConstants.EZVideoLevel one : EZConstants.EZVideoLevel.values()) {
            if (one.getVideoLevel() == level) {
                return one;
            }
        }
        return EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET;
    }
}
