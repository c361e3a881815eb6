/*
 * Runs the example page from the command line: builds a Page from system properties with audio and
 * storage permissions granted, then performs each step and echoes the step and the log lines it
 * produced.
 */
package com.dalsabex.video.example;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.PrintStream;

/**
 * The example host, run under Robolectric: mounts the component named by -Dcomponent (live or
 * playback) with -Ddata and -DplayMode, grants what the user is asked for, runs -Dsteps in order
 * and prints every event and toast.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        Page page = new Page(System.getProperty("component", "live"),
                System.getProperty("data", "{\"deviceSn\":\"D10000001\",\"deviceCode\":\"ABCDEF\",\"channelNo\":1,\"channelName\":\"大门\"}"),
                System.getProperty("playMode", "1"),
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int printed = 0;
        // The leading "mount" entry is printed but never run, so the lines logged while the Page
        // was built appear under "> mount"; an empty steps property leaves just that entry.
        for (String step : ("mount " + System.getProperty("steps", "")).trim().split("\\s+")) {
            if (!step.equals("mount")) {
                page.step(step);
            }
            out.println("> " + step);
            // printed carries over between steps, so each step prints only the log lines added
            // since the previous one.
            for (; printed < page.log.size(); printed++) {
                out.println("  " + page.log.get(printed));
            }
        }
    }
}
