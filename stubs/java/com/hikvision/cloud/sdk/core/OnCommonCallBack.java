/* Stand-in for the camera cloud SDK's result callback (not to be had here). */
package com.hikvision.cloud.sdk.core;

public interface OnCommonCallBack {
    void onSuccess(Object data);

    void onFailed(Exception e);
}
