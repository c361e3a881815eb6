/* Stand-in for the camera cloud SDK's player listeners (not to be had here). */
package com.hikvision.cloud.sdk.core;

public interface CloudOpenSDKListener {

    interface OnRealPlayListener {
        void onRealPlaySuccess();

        void onStopRealPlaySuccess();

        void onRealPlayFailed(int code, String module, String errorDes, String solution);

        void onVideoSizeChanged(int width, int height);
    }

    interface OnVoiceTalkListener {
        void onStartVoiceTalkSuccess();

        void onStopVoiceTalkSuccess();

        void onVoiceTalkFail(int code, String module, String errorDes, String solution);
    }

    interface OnBackPlayListener {
        void onBackPlaySuccess();

        void onStopBackPlaySuccess();

        void onBackPlayFailed(int code, String module, String errorDes, String solution);

        void onVideoSizeChanged(int width, int height);
    }
}
