/*
 * Helpers shared by the component tests: a per-test devices file, the JSON props that choose a
 * simulated camera, and synthetic touches. touch builds one- or two-pointer MotionEvents, pinch
 * and drag dispatch them straight to a view, and zoomAndDragInFullScreenOnly uses both to check
 * the zoom cap and drag clamping in full screen and that nothing happens after leaving it.
 */
package com.dalsabex.video;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalsabex.video.example.Page;

import org.junit.Assert;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** What the component tests share: their cameras, props and touches. */
final class Pages {

    /**
     * Audio serves talk and storage serves capture and record, judging by the refusal toasts.
     */
    static final String[] GRANTED = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Pages() {
    }

    /** Each test gets its own copy of stubs/devices.json, so that a level it sets stays its own. */
    static void freshDevices() throws IOException {
        Path copy = Files.createTempFile("devices", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already made the file; without it
        // Files.copy throws FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/devices.json"), copy, StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("hik.devices", copy.toString());
    }

    static String data(String serial, String code, int channelNo, String extra) {
        // Built by plain concatenation with no escaping, so arguments must not hold quotes; extra
        // goes in raw after channelName and must begin with a comma, e.g.
        // ",\"channelId\":\"c-7\"".
        return "{\"deviceSn\":\"" + serial + "\",\"deviceCode\":\"" + code + "\",\"channelNo\":" + channelNo
                + ",\"channelName\":\"大门\"" + extra + "}";
    }

    /**
     * In full screen a spread zooms up to 8 times the screen, a pinch goes back to the screen's size,
     * and a drag keeps the picture over the whole screen; out of full screen touches do nothing.
     */
    static void zoomAndDragInFullScreenOnly(Page page, View surface) throws Exception {
        page.step("horizontalScreen");
        int screenWidth = page.activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = page.activity.getResources().getDisplayMetrics().heightPixels;
        surface.layout(0, 0, screenWidth, screenHeight);
        pinch(surface, 20, 302);
        // A spread from a 20 px to a 302 px gap must end at 8 or more screen widths but under 9.
        Assert.assertTrue(surface.getWidth() >= screenWidth * 8 && surface.getWidth() < screenWidth * 9);
        pinch(surface, 302, 20);
        Assert.assertEquals(screenWidth, surface.getWidth());
        Assert.assertEquals(screenHeight, surface.getHeight());
        pinch(surface, 20, 302);
        // A drag ten screens down-right must leave the picture's left and top at 0, and one twenty
        // screens back its right and bottom at the screen edge.
        drag(surface, 10 * screenWidth, 10 * screenHeight);
        Assert.assertEquals(0, surface.getLeft());
        Assert.assertEquals(0, surface.getTop());
        drag(surface, -20 * screenWidth, -20 * screenHeight);
        Assert.assertEquals(screenWidth, surface.getRight());
        Assert.assertEquals(screenHeight, surface.getBottom());
        page.step("verticalScreen");
        int width = surface.getWidth();
        // After verticalScreen the same spread must leave the width unchanged.
        pinch(surface, 20, 302);
        Assert.assertEquals(width, surface.getWidth());
    }

    /** A recording that stopped with playback is over: after play, record starts a new one. */
    static void recordsAgainAfterStopAndPlay(Page page) throws Exception {
        page.step("record");
        // The first stop click stops play and the second plays again.
        page.step("click:play_stop_btn");
        page.step("click:play_stop_btn");
        page.log.clear();
        page.step("record");
        Assert.assertEquals("[event videoRecordStatus {detail=success}, toast 开启成功，开始录制]", page.log.toString());
    }

    /** Two fingers on the screen's top row, from fromGap apart to toGap apart, in steps of 6 px. */
    static void pinch(View view, int fromGap, int toGap) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // ACTION_POINTER_DOWN carries the new pointer's index, 1, in the bits at
        // ACTION_POINTER_INDEX_SHIFT; the second finger starts fromGap px right of the first.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                10, 10, 10 + fromGap, 10));
        // The gap moves 6 px per move toward toGap and stops at the last value not past it: 20 to
        // 302 gives 20, 26 ... 302, 48 moves since 282 / 6 = 47, ending exactly on 302.
        for (int gap = fromGap; fromGap < toGap ? gap <= toGap : gap >= toGap; gap += fromGap < toGap ? 6 : -6) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 10 + gap, 10));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
    }

    /** One finger dragged by dx, dy. */
    static void drag(View view, int dx, int dy) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The whole offset arrives in one move event.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy));
    }

    /** A touch with one pointer (x, y) or two (x0, y0, x1, y1). */
    static MotionEvent touch(int action, float... xy) {
        // Pairs of values make pointers with ids 0, 1; an odd last value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now; meta and button state, device, edge flags, source and
        // flags are 0, both precisions 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
