/* Stand-in for the camera cloud SDK's PTZ commands (not to be had here). */
package com.hikvision.cloud.sdk.core.ptz;

public enum PTZCommand {
    UP, DOWN, LEFT, RIGHT, ZOOMIN, ZOOMOUT
}
