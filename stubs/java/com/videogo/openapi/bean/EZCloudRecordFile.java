/* Stand-in for the camera cloud SDK's description of one cloud record (not to be had here). */
package com.videogo.openapi.bean;

import java.util.Calendar;

public class EZCloudRecordFile {

    private final Calendar startTime;
    private final Calendar stopTime;

    public EZCloudRecordFile(Calendar startTime, Calendar stopTime) {
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }
}
