/*
 * Keeps the requested orientation in line with two flags and a fullscreen button. Each of the four
 * flag setters changes its flag and then calls follow. follow requests sensor orientation only
 * while both flags are set, and otherwise the button's orientation, so the calls may come in any
 * order.
 */
package com.dalsabex.video.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.videogo.widget.CheckTextButton;

/**
 * The fullscreen button switches the activity between landscape (button checked) and portrait.
 * While sensor orientation is enabled, and between postOnStart and postOnStop, the screen follows
 * the device's rotation; otherwise it keeps the button's orientation.
 */
public class ScreenOrientationHelper {

    private final Activity activity;
    private final CheckTextButton fullScreenButton;
    private boolean sensorEnabled;
    private boolean started;

    public ScreenOrientationHelper(Activity activity, CheckTextButton fullScreenButton) {
        this.activity = activity;
        this.fullScreenButton = fullScreenButton;
        // A click requests the orientation that matches the button's checked state at the moment
        // the listener runs.
        fullScreenButton.setOnClickListener(view -> activity.setRequestedOrientation(buttonOrientation()));
    }

    /**
     * Unchecking the button first means a later follow keeps portrait instead of returning to
     * landscape.
     */
    public void portrait() {
        fullScreenButton.setChecked(false);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void enableSensorOrientation() {
        sensorEnabled = true;
        follow();
    }

    public void disableSensorOrientation() {
        sensorEnabled = false;
        follow();
    }

    public void postOnStart() {
        started = true;
        follow();
    }

    public void postOnStop() {
        started = false;
        follow();
    }

    private void follow() {
        if (sensorEnabled && started) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            activity.setRequestedOrientation(buttonOrientation());
        }
    }

    private int buttonOrientation() {
        return fullScreenButton.isChecked()
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
