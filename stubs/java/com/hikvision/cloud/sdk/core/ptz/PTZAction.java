/* Stand-in for the camera cloud SDK's PTZ actions (not to be had here). */
package com.hikvision.cloud.sdk.core.ptz;

public enum PTZAction {
    START, STOP
}
