/*
 * Replacement for RxPermissions (not served here): checks each permission against what the
 * activity has been granted, and emits one Permission for each, in order.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;

public class RxPermissions {

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Unlike RxPermissions, this never prompts the user; ungranted permissions come back denied.
     */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.fromArray(permissions).map(name -> new Permission(name,
                activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED,
                activity.shouldShowRequestPermissionRationale(name)));
    }
}
