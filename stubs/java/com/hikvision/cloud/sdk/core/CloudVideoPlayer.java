/*
 * Stand-in for the camera cloud SDK's player (not to be had here): plays one camera of the
 * simulated devices of SimulatedDevices live, in playback and in talk. Every listener callback is
 * posted to the main thread and runs after the call returns, as a real device's answer does.
 */
package com.hikvision.cloud.sdk.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;

import com.videogo.openapi.EZConstants;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class CloudVideoPlayer {

    private final String deviceSerial;
    private final int cameraNo;
    private String verifyCode;
    private CloudOpenSDKListener.OnRealPlayListener realPlayListener;
    private CloudOpenSDKListener.OnVoiceTalkListener voiceTalkListener;
    private CloudOpenSDKListener.OnBackPlayListener backPlayListener;
    private boolean playing;
    private boolean playingBack;
    private boolean recording;
    private boolean talking;
    private boolean voiceTalkStatus;

    public CloudVideoPlayer(String deviceSerial, int cameraNo) {
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
    }

    /**
     * The holder is ignored here and nothing is drawn, unlike the SDK's player, which renders the
     * video onto it.
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
    }

    public void setPlayVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setOnRealPlayListener(CloudOpenSDKListener.OnRealPlayListener listener) {
        realPlayListener = listener;
    }

    public void setOnVoicTalkListener(CloudOpenSDKListener.OnVoiceTalkListener listener) {
        voiceTalkListener = listener;
    }

    public void setOnBackPlayListener(CloudOpenSDKListener.OnBackPlayListener listener) {
        backPlayListener = listener;
    }

    public void startRealPlay() {
        JSONObject device = SimulatedDevices.device(deviceSerial);
        String deviceCode = device == null ? "" : device.optString("verifyCode");
        if (SimulatedDevices.camera(deviceSerial, cameraNo) == null) {
            SimulatedDevices.post(() -> realPlayListener.onRealPlayFailed(404, "device", "设备或通道不存在", ""));
        } else if (!deviceCode.isEmpty() && (verifyCode == null || verifyCode.isEmpty())) {
            SimulatedDevices.post(() -> realPlayListener.onRealPlayFailed(400035, "device", "需要设备验证码", ""));
        } else if (!deviceCode.isEmpty() && !deviceCode.equals(verifyCode)) {
            SimulatedDevices.post(() -> realPlayListener.onRealPlayFailed(400036, "device", "设备验证码错误", ""));
        } else {
            playing = true;
            SimulatedDevices.post(() -> realPlayListener.onRealPlaySuccess());
        }
    }

    public void stopRealPlay() {
        if (playing) {
            playing = false;
            SimulatedDevices.post(() -> realPlayListener.onStopRealPlaySuccess());
        }
    }

    /**
     * Sound is not changed here; both calls only report whether something plays, where the SDK's
     * player switches the audio.
     */
    public boolean openSound() {
        return playing || playingBack;
    }

    public boolean closeSound() {
        return playing || playingBack;
    }

    /** A frame of the picture while playing, else null. */
    public Bitmap capturePicture() {
        if (!playing && !playingBack) {
            return null;
        }
        // Always a fixed 64x36 dark grey frame here, not the camera's picture.
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }

    /** Sets the camera's level when the camera lists it. */
    public boolean setVideoLevel(int level) {
        JSONObject camera = SimulatedDevices.camera(deviceSerial, cameraNo);
        JSONArray qualities = camera == null ? null : camera.optJSONArray("qualities");
        for (int i = 0; qualities != null && i < qualities.length(); i++) {
            if (qualities.optJSONObject(i).optInt("level") == level) {
                try {
                    camera.put("videoLevel", level);
                } catch (JSONException e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public boolean startLocalRecordWithFile(String path) {
        if (!playing && !playingBack) {
            return false;
        }
        File file = new File(path);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return false;
        }
        recording = true;
        return true;
    }

    public boolean stopLocalRecord() {
        boolean wasRecording = recording;
        recording = false;
        return wasRecording;
    }

    public void startVoiceTalk() {
        JSONObject device = SimulatedDevices.device(deviceSerial);
        String talk = device == null ? "none" : device.optString("talk", "none");
        if (talk.equals("full") || talk.equals("half")) {
            talking = true;
            SimulatedDevices.post(() -> voiceTalkListener.onStartVoiceTalkSuccess());
        } else {
            SimulatedDevices.post(() -> voiceTalkListener.onVoiceTalkFail(405, "talk", "设备不支持对讲", ""));
        }
    }

    public void stopVoiceTalk() {
        if (talking) {
            talking = false;
            SimulatedDevices.post(() -> voiceTalkListener.onStopVoiceTalkSuccess());
        }
    }

    /** Half duplex: true while this side speaks. */
    public void setVoiceTalkStatus(boolean speaking) {
        voiceTalkStatus = speaking;
    }

    public void startPlayback(EZDeviceRecordFile file) {
        startPlayback("deviceRecords", file.getStartTime(), file.getStartTime());
    }

    public void startPlayback(EZCloudRecordFile file) {
        startPlayback("cloudRecords", file.getStartTime(), file.getStartTime());
    }

    public void startPlayback(Calendar start, Calendar end) {
        startPlayback("deviceRecords", start, end);
    }

    private void startPlayback(String kind, Calendar start, Calendar end) {
        if (SimulatedDevices.records(deviceSerial, cameraNo, kind, start, end).isEmpty()) {
            SimulatedDevices.post(() -> backPlayListener.onBackPlayFailed(404, "playback", "未找到录像", ""));
        } else {
            playingBack = true;
            SimulatedDevices.post(() -> backPlayListener.onBackPlaySuccess());
        }
    }

    public void stopPlayback() {
        if (playingBack) {
            playingBack = false;
            SimulatedDevices.post(() -> backPlayListener.onStopBackPlaySuccess());
        }
    }

    /**
     * The rate is ignored here; only whether playback is on comes back, where the SDK's player
     * changes the playback speed.
     */
    public boolean setPlaybackRate(EZConstants.EZPlaybackRate rate) {
        return playingBack;
    }

    /** Ends all that this player does, without reporting it. */
    public void release() {
        playing = false;
        playingBack = false;
        recording = false;
        talking = false;
    }
}
