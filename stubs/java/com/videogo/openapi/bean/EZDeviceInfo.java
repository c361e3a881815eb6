/* Stand-in for the camera cloud SDK's device description (not to be had here), read from a device of the devices file. */
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EZDeviceInfo {

    private final JSONObject device;

    public EZDeviceInfo(JSONObject device) {
        this.device = device;
    }

    public EZConstants.EZTalkbackCapability isSupportTalk() {
        switch (device.optString("talk")) {
            case "full":
                return EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex;
            case "half":
                return EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex;
            default:
                return EZConstants.EZTalkbackCapability.EZTalkbackNoSupport;
        }
    }

    public boolean isSupportPTZ() {
        return device.optBoolean("ptz");
    }

    /** The cameras, or null when the device lists none. */
    public List<EZCameraInfo> getCameraInfoList() {
        JSONArray cameras = device.optJSONArray("cameras");
        if (cameras == null) {
            return null;
        }
        List<EZCameraInfo> list = new ArrayList<>();
        for (int i = 0; i < cameras.length(); i++) {
            list.add(new EZCameraInfo(cameras.optJSONObject(i)));
        }
        return list;
    }
}
