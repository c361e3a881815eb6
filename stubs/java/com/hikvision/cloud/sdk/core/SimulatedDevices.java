/*
 * Stand-in for the cameras behind the camera cloud SDK (devices that can't be had here): reads
 * them from a JSON file of devices, the path in system property hik.devices, else
 * stubs/devices.json. The file is read again when the property names another file; levels set
 * through a player are kept in what was read. Records are made every day at the file's times,
 * for the last recordDays days (today counts).
 */
package com.hikvision.cloud.sdk.core;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class SimulatedDevices {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String loadedPath;
    private static JSONObject devices;

    private SimulatedDevices() {
    }

    /** Runs a device's answer on the main thread, after the call that caused it has returned. */
    public static void post(Runnable answer) {
        MAIN.post(answer);
    }

    /** The device of that serial in the devices file, or null. */
    public static synchronized JSONObject device(String serial) {
        String path = System.getProperty("hik.devices", "stubs/devices.json");
        if (!path.equals(loadedPath)) {
            try {
                devices = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read devices file " + path, e);
            }
            loadedPath = path;
        }
        return serial == null ? null : devices.optJSONObject(serial);
    }

    /** The camera of that number on the device, or null. */
    public static JSONObject camera(String serial, int cameraNo) {
        JSONObject device = device(serial);
        JSONArray cameras = device == null ? null : device.optJSONArray("cameras");
        for (int i = 0; cameras != null && i < cameras.length(); i++) {
            JSONObject camera = cameras.optJSONObject(i);
            if (camera != null && camera.optInt("cameraNo") == cameraNo) {
                return camera;
            }
        }
        return null;
    }

    /**
     * The records of one kind ("deviceRecords" or "cloudRecords") of the device's camera that
     * overlap the time from..to, each as {start, stop}, oldest first.
     */
    public static List<Calendar[]> records(String serial, int cameraNo, String kind, Calendar from, Calendar to) {
        List<Calendar[]> found = new ArrayList<>();
        JSONObject device = device(serial);
        if (camera(serial, cameraNo) == null) {
            return found;
        }
        JSONArray times = device.optJSONArray(kind);
        Calendar firstDay = midnight(Calendar.getInstance());
        firstDay.add(Calendar.DAY_OF_MONTH, 1 - device.optInt("recordDays"));
        Calendar today = midnight(Calendar.getInstance());
        for (Calendar day = midnight(from); !day.after(to); day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (day.before(firstDay) || day.after(today)) {
                continue;
            }
            for (int i = 0; times != null && i < times.length(); i++) {
                String[] span = times.optString(i).split("-");
                Calendar start = at(day, span[0]);
                Calendar stop = at(day, span[1]);
                if (!start.after(to) && stop.after(from)) {
                    found.add(new Calendar[]{start, stop});
                }
            }
        }
        return found;
    }

    private static Calendar midnight(Calendar time) {
        Calendar day = (Calendar) time.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static Calendar at(Calendar day, String hms) {
        String[] parts = hms.trim().split(":");
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        time.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        time.set(Calendar.SECOND, Integer.parseInt(parts[2]));
        return time;
    }
}
