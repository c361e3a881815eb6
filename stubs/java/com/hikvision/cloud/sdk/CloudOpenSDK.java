/*
 * Stand-in for the camera cloud SDK's entry point (not to be had here): device lookup, players,
 * PTZ control and record search, all answered by the simulated cameras of SimulatedDevices.
 */
package com.hikvision.cloud.sdk;

import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.SimulatedDevices;
import com.hikvision.cloud.sdk.core.ptz.PTZAction;
import com.hikvision.cloud.sdk.core.ptz.PTZCommand;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CloudOpenSDK {

    private static final CloudOpenSDK INSTANCE = new CloudOpenSDK();

    public static CloudOpenSDK getInstance() {
        return INSTANCE;
    }

    /** The device as it is now, or null for a serial that is not known. */
    public static EZDeviceInfo getEZDeviceInfo(String deviceSerial) {
        JSONObject device = SimulatedDevices.device(deviceSerial);
        return device == null ? null : new EZDeviceInfo(device);
    }

    public CloudVideoPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new CloudVideoPlayer(deviceSerial, cameraNo);
    }

    /**
     * Command, action and speed are ignored here; the stub only answers by the device's ptz flag,
     * while the SDK's call moves the camera.
     */
    public void controlPTZ(String deviceSerial, int cameraNo, PTZCommand command, PTZAction action, int speed,
                           OnCommonCallBack callBack) {
        JSONObject device = SimulatedDevices.device(deviceSerial);
        SimulatedDevices.post(() -> {
            if (device == null) {
                callBack.onFailed(new Exception("设备不存在"));
            } else if (!device.optBoolean("ptz")) {
                callBack.onFailed(new Exception("设备返回其他错误"));
            } else {
                callBack.onSuccess(null);
            }
        });
    }

    /** The device's own records of the camera between start and end. */
    public List<EZDeviceRecordFile> searchRecordFile(String deviceSerial, int cameraNo, Calendar start, Calendar end) {
        List<EZDeviceRecordFile> files = new ArrayList<>();
        for (Calendar[] span : SimulatedDevices.records(deviceSerial, cameraNo, "deviceRecords", start, end)) {
            files.add(new EZDeviceRecordFile(span[0], span[1]));
        }
        return files;
    }

    /** The cloud records of the camera between start and end. */
    public List<EZCloudRecordFile> searchCloudRecordFile(String deviceSerial, int cameraNo, Calendar start, Calendar end) {
        List<EZCloudRecordFile> files = new ArrayList<>();
        for (Calendar[] span : SimulatedDevices.records(deviceSerial, cameraNo, "cloudRecords", start, end)) {
            files.add(new EZCloudRecordFile(span[0], span[1]));
        }
        return files;
    }
}
