/*
 * Plays the playback component through Page with a fixed device and checks the events, toasts and
 * views that result. Most tests start from playing, which picks today's first record and clears
 * the log, and then compare log contents in order. STOPPED and SUCCESS are the playStatus lines as
 * Page logs them, and dates are built relative to today with daysAgo so they match the date
 * panel's text.
 */
package com.dalsabex.video;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsabex.video.example.Page;
import com.dobay.com.hik.video.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HikVideoPlaybackPluginTest {

    /**
     * Props for device D10000001 with code ABCDEF on channel 1 and no extra fields.
     */
    private static final String D1 = Pages.data("D10000001", "ABCDEF", 1, "");
    private static final String SUCCESS = "event playStatus {detail=success}";
    /**
     * A stop logs playStatus error, so switching from one file to another shows STOPPED between
     * two SUCCESS lines.
     */
    private static final String STOPPED = "event playStatus {detail=error}";

    @Before
    public void setUp() throws Exception {
        Pages.freshDevices();
    }

    private static Page playback(String data) throws Exception {
        return new Page("playback", data, "1", Pages.GRANTED);
    }

    /** The page after the user chose row 0 of today's list: D10000001's 08:00 device record. */
    private static Page playing() throws Exception {
        Page page = playback(D1);
        page.step("row:0");
        // Clearing drops the mount and first-play lines, so tests see only what comes after.
        page.log.clear();
        return page;
    }

    private static String text(Page page, String id) {
        return ((TextView) page.view(id)).getText().toString();
    }

    private static boolean shown(Page page, String id) {
        return page.view(id).getVisibility() == View.VISIBLE;
    }

    /** Where a stopped device file resumes, as HH:mm on its day. */
    private static String resumesAt(Page page) {
        // playTime is read as milliseconds from midnight: 47700000 gives 47700 s, 47700 / 3600 =
        // 13 and 47700 / 60 % 60 = 15, so "13:15".
        int seconds = ((HikVideoPlaybackPlugin) page.component).playTime / 1000;
        return String.format("%02d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    @Test
    public void recordListPlaysTheChosenDeviceOrCloudFile() throws Exception {
        Page page = playback(D1);
        ListView list = (ListView) page.view("back_play_list");
        // Today's list has three rows: the 08:00 device record at index 0 and the 09:00 cloud
        // record at index 2.
        assertEquals(3, list.getCount());
        assertEquals("设备录像 08:00:00-08:30:00", list.getItemAtPosition(0));
        assertEquals("云录像 09:00:00-09:05:00", list.getItemAtPosition(2));
        page.step("row:0");
        page.step("row:2");
        // Choosing row 2 while row 0 plays stops the first file before the cloud file succeeds.
        assertEquals("[" + SUCCESS + ", " + STOPPED + ", " + SUCCESS + "]", page.log.toString());
    }

    @Test
    public void anotherDayStopsPlaybackAndListsThatDay() throws Exception {
        Page page = playing();
        page.step("click:back_play_date");
        // Picking the day already shown again logs nothing; only a different day stops playback.
        page.step("pick:" + daysAgo(0));
        assertTrue(page.log.isEmpty());
        page.step("click:back_play_date");
        page.step("pick:" + daysAgo(3));
        assertEquals("[" + STOPPED + "]", page.log.toString());
        assertEquals(daysAgo(3), text(page, "back_play_date"));
        // Three days back lists three rows, and thirty days back lists none.
        assertEquals(3, ((ListView) page.view("back_play_list")).getCount());
        page.step("click:back_play_date");
        page.step("pick:" + daysAgo(30));
        assertEquals(0, ((ListView) page.view("back_play_list")).getCount());
    }

    @Test
    public void playModeHidesItsControls() throws Exception {
        Page one = playback(D1);
        // Play mode 1 hides the level, back, score and talk controls and makes the channel editor
        // invisible, but keeps capture visible.
        for (String id : new String[]{"realplay_id_level_status", "play_back_btn", "play_change_score", "play_talk_unactive"}) {
            assertEquals(View.GONE, one.view(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, one.view("play_top_channel_edit").getVisibility());
        assertTrue(shown(one, "play_capture_btn"));
        // Mode 2 also hides capture and the record panel container.
        Page two = new Page("playback", D1, "2", Pages.GRANTED);
        assertEquals(View.GONE, two.view("play_capture_btn").getVisibility());
        assertFalse(shown(two, "fragment_containter"));
        // Setting playMode before data gives the same result, so the order in which props are set
        // doesn't matter.
        HikVideoPlaybackPlugin modeFirst = new HikVideoPlaybackPlugin(two.instance, null, null);
        modeFirst.setPlayMode("2");
        modeFirst.setData(D1);
        assertEquals(View.GONE, modeFirst.getHostView().findViewById(R.id.play_capture_btn).getVisibility());
        assertEquals(View.GONE, modeFirst.getHostView().findViewById(R.id.fragment_containter).getVisibility());
    }

    @Test
    public void stopButtonResumesAndLargeButtonAndSurfaceTap() throws Exception {
        Page page = playing();
        // Surface taps show and hide both bars together.
        page.step("click:backplay_id_surface_v");
        assertTrue(shown(page, "play_control_bar") && shown(page, "play_top_bar"));
        page.step("click:backplay_id_surface_v");
        assertFalse(shown(page, "play_control_bar") || shown(page, "play_top_bar"));
        // Stop shows the large play button. The stop button then toggles playback and the large
        // button also resumes it, which gives stop, play, stop, play.
        page.step("click:play_stop_btn");
        assertTrue(shown(page, "player_play_btn"));
        page.step("click:play_stop_btn");
        page.step("click:play_stop_btn");
        page.step("click:player_play_btn");
        assertEquals("[" + STOPPED + ", " + SUCCESS + ", " + STOPPED + ", " + SUCCESS + "]", page.log.toString());
        // With the date popup open, a surface tap emits changeScoreOperate true and hides the
        // panel container.
        page.step("selectDatePopup");
        page.log.clear();
        page.step("click:backplay_id_surface_v");
        assertEquals("[event changeScoreOperate {detail=true}]", page.log.toString());
        assertFalse(shown(page, "fragment_containter"));
        // A cloud file also resumes from the large button.
        Page cloud = playback(D1);
        cloud.step("row:2");
        cloud.step("click:play_stop_btn");
        cloud.log.clear();
        cloud.step("click:player_play_btn");
        assertEquals("[" + SUCCESS + "]", cloud.log.toString());
    }

    @Test
    public void stopKeepsTheFileTimeAndAnotherChoicePlaysFromItsStart() throws Exception {
        Page page = playback(D1);
        // A surface cycle with nothing playing comes before the file choices.
        page.surface(false);
        page.surface(true);
        page.step("row:1");
        page.step("click:play_stop_btn");
        // Stopping row 1 keeps its time, 13:15; choosing row 0 afterwards resets the resume point
        // to that file's start, 08:00.
        assertEquals("13:15", resumesAt(page));
        page.step("row:0");
        page.step("click:play_stop_btn");
        assertEquals("08:00", resumesAt(page));
    }

    @Test
    public void soundCaptureAndRecordWhilePlaying() throws Exception {
        Page page = playing();
        page.step("click:play_sound_btn");
        page.step("click:play_sound_btn");
        // captureImageUpload saves a jpg under hik_capture, and the capture button reports a
        // gallery file.
        page.step("captureImageUpload");
        page.step("click:play_capture_btn");
        page.step("record");
        page.step("record");
        assertEquals("toast 声音关闭成功", page.log.get(0));
        assertEquals("toast 声音开启成功", page.log.get(1));
        assertTrue(page.log.get(2).matches("event captureImageUpload \\{detail=file:.*/hik_capture/\\d+\\.jpg}"));
        assertTrue(page.log.get(3).startsWith("event captureImageGallery {detail=file:"));
        assertEquals("event videoRecordStatus {detail=success}", page.log.get(4));
        // Log entry 5 is not checked. Entry 6 carries the recording's path, which must match the
        // sample_video name with a 14-digit stamp and exist on disk.
        String path = page.log.get(6).replaceAll("event videoRecordToGallery \\{detail=(.*)}", "$1");
        assertTrue(path.matches(".*/DCIM/sample/sample_video_\\d{14}\\.mp4") && new File(path).isFile());
        Pages.recordsAgainAfterStopAndPlay(page);
    }

    @Test
    public void refusedWhileNotPlaying() throws Exception {
        Page page = playback(D1);
        // Five actions while nothing plays log exactly three "not playing yet" toasts and no
        // events; the rate popup still works and shows x8.
        page.step("click:play_stop_btn");
        page.step("click:play_sound_btn");
        page.step("captureImage");
        page.step("record");
        page.step("click:backplay_id_play_rate");
        page.step("click:play_rate_eight");
        assertEquals("[toast 该设备还未正常播放, toast 该设备还未正常播放, toast 该设备还未正常播放]", page.log.toString());
        assertEquals("x8", text(page, "backplay_id_play_rate"));
    }

    @Test
    public void playRatePopupSetsTheRate() throws Exception {
        Page page = playing();
        // Each rate choice relabels the rate button without any event or toast.
        for (String[] rate : new String[][]{{"play_rate_sixteen", "x16"}, {"play_rate_four", "x4"}, {"play_rate_one", "x1"}}) {
            page.step("click:backplay_id_play_rate");
            page.step("click:" + rate[0]);
            assertEquals(rate[1], text(page, "backplay_id_play_rate"));
        }
        assertTrue(page.log.isEmpty());
    }

    @Test
    public void changeChannelPlaysTheFileOnTheNewChannel() throws Exception {
        Page page = playing();
        // A new channel stops the file, plays on the new device and renames the channel label;
        // D10000002 with an empty code instead ends in two stops and a 404 toast.
        page.step("changeChannel=" + Pages.data("D10000003", "QWERTY", 1, "").replace("大门", "仓库"));
        assertEquals("[" + STOPPED + ", " + SUCCESS + "]", page.log.toString());
        assertEquals("仓库", text(page, "play_top_channel_name"));
        page.log.clear();
        page.step("changeChannel=" + Pages.data("D10000002", "", 1, ""));
        assertEquals("[" + STOPPED + ", " + STOPPED + ", toast errorCode：404, 未找到录像]", page.log.toString());
    }

    @Test
    public void scoreAndDateModes() throws Exception {
        // A null playMode leaves setPlayMode uncalled. The score button alternates between showing
        // the panel and popup, labelled 打分, and hiding them, labelled 日期. Score clicks, opening
        // the date popup and closing it each emit changeScoreOperate, alternating false and true.
        Page page = new Page("playback", D1, null, Pages.GRANTED);
        page.step("click:play_change_score");
        assertTrue(shown(page, "fragment_containter") && shown(page, "video_playback_popup"));
        assertEquals("打分", text(page, "play_change_score"));
        page.step("click:play_change_score");
        assertFalse(shown(page, "fragment_containter") || shown(page, "video_playback_popup"));
        assertEquals("日期", text(page, "play_change_score"));
        page.step("selectDatePopup");
        page.step("click:close_date_popup");
        assertFalse(shown(page, "video_playback_popup"));
        assertEquals("[event changeScoreOperate {detail=false}, event changeScoreOperate {detail=true}, "
                + "event changeScoreOperate {detail=false}, event changeScoreOperate {detail=true}]", page.log.toString());
    }

    @Test
    public void selectTimePlaysTheFileDayFromThatTime() throws Exception {
        Page page = playing();
        page.step("click:select_time");
        // A picked time replays the current file's day from that time; 20:00 has no record and
        // ends in a 404 toast.
        page.step("pick:13:05");
        assertEquals("13:05", text(page, "select_time"));
        assertEquals("[" + STOPPED + ", " + SUCCESS + "]", page.log.toString());
        page.log.clear();
        page.step("click:select_time");
        page.step("pick:20:00");
        assertEquals("[" + STOPPED + ", " + STOPPED + ", toast errorCode：404, 未找到录像]", page.log.toString());
    }

    @Test
    public void customer14IsRefusedRecordsOlderThanTenDays() throws Exception {
        // With customerId 14, both a row choice and a time pick twelve days back are refused with
        // a toast, while ten days back plays. Without that customer id, twelve days back plays.
        Page page = playback(Pages.data("D10000001", "ABCDEF", 1, ",\"customerId\":14"));
        page.step("click:back_play_date");
        page.step("pick:" + daysAgo(12));
        page.step("row:0");
        page.step("click:select_time");
        page.step("pick:08:10");
        assertEquals("[toast 暂不支持观看10天前的录像, toast 暂不支持观看10天前的录像]", page.log.toString());
        page.step("click:back_play_date");
        page.step("pick:" + daysAgo(10));
        page.step("row:1");
        assertEquals(SUCCESS, page.log.get(page.log.size() - 1));
        Page other = playback(D1);
        other.step("click:back_play_date");
        other.step("pick:" + daysAgo(12));
        other.step("row:0");
        assertEquals("[" + SUCCESS + "]", other.log.toString());
    }

    @Test
    public void orientationFollowsFullscreenAndTheJsMethods() throws Exception {
        Page page = playing();
        // Fullscreen requests landscape, and horizontalScreen sets FLAG_FULLSCREEN and hides the
        // panel and the channel link. Back in landscape returns to portrait instead of leaving.
        // Only a back in portrait, after verticalScreen, finishes the activity.
        page.step("click:fullscreen_button");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        page.step("horizontalScreen");
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(shown(page, "fragment_containter") || page.view("play_top_channel_name").isClickable());
        page.step("onBackPress");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        page.step("horizontalScreen");
        page.step("click:play_navigate_back");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        page.step("verticalScreen");
        assertTrue(shown(page, "fragment_containter") && page.view("play_top_channel_name").isClickable());
        // verticalScreen restores the player area to a height of 250.
        assertEquals(250, page.view("backplay_player_area").getLayoutParams().height);
        page.step("click:play_navigate_back");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void pinchZoomsAndDragStaysInsideTheScreenInFullScreenOnly() throws Exception {
        Page page = playing();
        Pages.zoomAndDragInFullScreenOnly(page, page.view("backplay_id_surface_v"));
    }

    @Test
    public void controlsHandOverToThePage() throws Exception {
        Page page = playback(D1);
        page.step("click:play_top_channel_name");
        page.step("click:play_back_btn");
        assertEquals("[event changeChannelOperate null, event toPlayRealPage null]", page.log.toString());
        assertFalse(shown(page, "fragment_containter"));
    }

    @Test
    public void surfaceRecreatedResumesTheSameFileAndDestroyReleases() throws Exception {
        Page page = playback(D1);
        // Recreating the surface replays the chosen cloud file, logging a stop and then a success.
        page.step("row:2");
        page.surface(false);
        page.surface(true);
        assertEquals("[" + SUCCESS + ", " + STOPPED + ", " + SUCCESS + "]", page.log.toString());
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Keep-screen-on is set during playback and cleared once onActivityDestroy runs.
        assertTrue((page.activity.getWindow().getAttributes().flags & keepScreenOn) != 0);
        page.step("onActivityStart");
        page.step("onActivityResume");
        page.step("onActivityPause");
        page.step("onActivityStop");
        page.step("onActivityDestroy");
        assertEquals(0, page.activity.getWindow().getAttributes().flags & keepScreenOn);
    }
}
