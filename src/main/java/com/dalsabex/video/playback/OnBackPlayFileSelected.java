/*
 * Receives BackPlayFragment's choices: a tapped device or cloud record file, or a newly picked
 * day, reported before that day is searched.
 */
package com.dalsabex.video.playback;

import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

/** What the record list hands on: the file chosen, or that another day was chosen. */
public interface OnBackPlayFileSelected {

    void onLocalBackFileSelected(EZDeviceRecordFile file);

    void onCloudBackFileSelected(EZCloudRecordFile file);

    void onSelectOtherDay();
}
