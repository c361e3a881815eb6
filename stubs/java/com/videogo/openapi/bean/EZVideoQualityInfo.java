/* Stand-in for the camera cloud SDK's description of one picture quality (not to be had here). */
package com.videogo.openapi.bean;

public class EZVideoQualityInfo {

    private final String videoQualityName;
    private final int videoLevel;

    public EZVideoQualityInfo(String videoQualityName, int videoLevel) {
        this.videoQualityName = videoQualityName;
        this.videoLevel = videoLevel;
    }

    public String getVideoQualityName() {
        return videoQualityName;
    }

    public int getVideoLevel() {
        return videoLevel;
    }
}
