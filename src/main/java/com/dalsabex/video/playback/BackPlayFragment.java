/*
 * Lists a channel's records for one day, device records first and then cloud records, and reports
 * taps and day changes to an OnBackPlayFileSelected. The search runs on an io thread through
 * RxUtils.io2Main. Its result replaces mRecordFiles and the adapter together on the main thread,
 * so a row position always indexes mRecordFiles. Only one search is live at a time: each new
 * search and onDestroyView dispose the previous one.
 */
package com.dalsabex.video.playback;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dalsabex.video.util.RxUtils;
import com.dobay.com.hik.video.R;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The date panel: one day's device and cloud records of a channel, in a list. A tap on a row hands
 * the file to the listener; choosing another day tells the listener and lists that day.
 */
public class BackPlayFragment extends Fragment {

    private String mDeviceSerial;
    private int mChannelNo;
    /**
     * The listed day. It keeps the clock time it was created with, and searchRecords swaps that
     * for the day's bounds.
     */
    private final Calendar mDay = Calendar.getInstance();
    private OnBackPlayFileSelected mListener;

    private TextView mDateTv;
    private ListView mRecordLv;
    private final List<Object> mRecordFiles = new ArrayList<>(); // EZDeviceRecordFile or EZCloudRecordFile
    private Disposable mSearchDisposable;

    /** The panel opens on the day daysBefore days before today (0: today). */
    public static BackPlayFragment newInstance(String deviceSerial, int channelNo, int daysBefore,
                                               OnBackPlayFileSelected listener) {
        BackPlayFragment fragment = new BackPlayFragment();
        fragment.mDeviceSerial = deviceSerial;
        fragment.mChannelNo = channelNo;
        // A daysBefore of 3 moves the day three days back at the same clock time; 0 leaves today.
        fragment.mDay.add(Calendar.DAY_OF_MONTH, -daysBefore);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_back_play, container, false);
        mDateTv = view.findViewById(R.id.back_play_date);
        mRecordLv = view.findViewById(R.id.back_play_list);
        mDateTv.setOnClickListener(v -> new DatePickerDialog(requireContext(), (picker, year, month, dayOfMonth) -> {
            // Picking the day already shown does nothing: the listener isn't called and no new
            // search starts.
            if (year != mDay.get(Calendar.YEAR) || month != mDay.get(Calendar.MONTH)
                    || dayOfMonth != mDay.get(Calendar.DAY_OF_MONTH)) {
                mDay.set(year, month, dayOfMonth);
                // The listener hears of the new day before the new search starts.
                mListener.onSelectOtherDay();
                searchRecords();
            }
        }, mDay.get(Calendar.YEAR), mDay.get(Calendar.MONTH), mDay.get(Calendar.DAY_OF_MONTH)).show());
        mRecordLv.setOnItemClickListener((parent, row, position, id) -> {
            // Any row that is not a device record is treated as a cloud record.
            Object file = mRecordFiles.get(position);
            if (file instanceof EZDeviceRecordFile) {
                mListener.onLocalBackFileSelected((EZDeviceRecordFile) file);
            } else {
                mListener.onCloudBackFileSelected((EZCloudRecordFile) file);
            }
        });
        searchRecords();
        return view;
    }

    // 查询当天的设备录像与云录像
    private void searchRecords() {
        mDateTv.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDay.getTime()));
        // The range runs from 00:00:00 to 23:59:59 of mDay; milliseconds stay as mDay has them.
        Calendar start = (Calendar) mDay.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        Calendar end = (Calendar) mDay.clone();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        // Disposing first keeps an earlier, slower search from replacing this day's list.
        disposeSearch();
        mSearchDisposable = Observable.fromCallable(() -> {
            List<Object> files = new ArrayList<>();
            // Device records are added before cloud records, which fixes the row order: two device
            // records and one cloud record give device rows 0 and 1 and a cloud row 2.
            files.addAll(CloudOpenSDK.getInstance().searchRecordFile(mDeviceSerial, mChannelNo, start, end));
            files.addAll(CloudOpenSDK.getInstance().searchCloudRecordFile(mDeviceSerial, mChannelNo, start, end));
            return files;
        }).compose(RxUtils.io2Main()).subscribe(files -> {
            // Files and rows are replaced only on success; on an error the stack trace is printed
            // and the previous list stays.
            mRecordFiles.clear();
            mRecordFiles.addAll(files);
            List<String> rows = new ArrayList<>();
            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
            for (Object file : files) {
                if (file instanceof EZDeviceRecordFile) {
                    EZDeviceRecordFile record = (EZDeviceRecordFile) file;
                    rows.add("设备录像 " + time.format(record.getStartTime().getTime()) + "-" + time.format(record.getStopTime().getTime()));
                } else {
                    EZCloudRecordFile record = (EZCloudRecordFile) file;
                    rows.add("云录像 " + time.format(record.getStartTime().getTime()) + "-" + time.format(record.getStopTime().getTime()));
                }
            }
            mRecordLv.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        }, Throwable::printStackTrace);
    }

    private void disposeSearch() {
        if (mSearchDisposable != null && !mSearchDisposable.isDisposed()) {
            mSearchDisposable.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        // Disposing here keeps a pending result from reaching mRecordLv and requireContext after
        // the view is gone.
        disposeSearch();
        super.onDestroyView();
    }
}
