/*
 * Robolectric tests of the live-view plugin, driven through the example Page by step strings
 * (click:<view id>, type:<view id>=<text>, name=argument or a bare method name) and checked
 * against Page's log, a list of "event <name> <detail>" and "toast <text>" strings. Every test
 * first gets its own devices file from Pages.freshDevices. The JSON from Pages.data picks which
 * simulated camera answers, so a serial, verify code and channel number decide whether play
 * succeeds. Most tests clear the log after building the page, so the playStatus of the first start
 * is not part of what they compare.
 */
package com.dalsabex.video;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalsabex.video.example.Page;
import com.dobay.com.hik.video.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HikVideoPluginTest {

    /**
     * The combination the tests expect to play: serial D10000001, code ABCDEF, channel 1; other
     * tests change one of these fields to reach a failure.
     */
    private static final String D1 = Pages.data("D10000001", "ABCDEF", 1, "");

    @Before
    public void setUp() throws Exception {
        // Each new temp copy changes hik.devices, and SimulatedDevices reloads whenever that path
        // differs, so a level set through setVideoLevel in one test is gone in the next.
        Pages.freshDevices();
    }

    private static Page live(String data) throws Exception {
        return new Page("live", data, "1", Pages.GRANTED);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(Page page, String id) {
        return page.view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void dataPlaysLive() throws Exception {
        Page page = live(D1);
        // A good start is expected to log exactly one playStatus success, and the title to show
        // the channelName that Pages.data always writes.
        assertEquals("[event playStatus {detail=success}]", page.log.toString());
        assertEquals("大门", ((TextView) page.view("play_top_channel_name")).getText().toString());
    }

    @Test
    public void badOrUnknownDataPlaysNothing() throws Exception {
        // A missing deviceSn, unparsable text and a serial the tests treat as unknown must all end
        // quietly, with no event and no toast.
        assertTrue(live("{}").log.isEmpty());
        assertTrue(live("not json").log.isEmpty());
        assertTrue(live(Pages.data("D99999999", "", 1, "")).log.isEmpty());
    }

    @Test
    public void verifyCodeFailuresToastAndOtherFailuresStop() throws Exception {
        // An empty code and a wrong code reach the stub's two separate verify-code failures
        // (400035, 400036) yet are expected to give one toast; channel 9, which the device lacks,
        // gives the stub's 404 description after the fixed play-failure prefix.
        assertEquals("[event playStatus {detail=error}, toast 设备验证码错误]",
                live(Pages.data("D10000001", "", 1, "")).log.toString());
        assertEquals("[event playStatus {detail=error}, toast 设备验证码错误]",
                live(Pages.data("D10000001", "WRONG", 1, "")).log.toString());
        assertEquals("[event playStatus {detail=error}, toast 播放失败,请重试,失败原因：设备或通道不存在]",
                live(Pages.data("D10000001", "ABCDEF", 9, "")).log.toString());
    }

    @Test
    public void playModeHidesItsControls() throws Exception {
        Page page = live(D1);
        // The edit button is expected INVISIBLE, keeping its space, while back, capture and talk
        // are GONE.
        assertEquals(View.INVISIBLE, page.view("play_top_channel_edit").getVisibility());
        for (String id : new String[]{"play_back_btn", "play_capture_btn", "play_talk_unactive"}) {
            assertEquals(View.GONE, page.view(id).getVisibility());
        }
        // Here setPlayMode runs before setData, and the back button must still be GONE, so the
        // order of the two calls must not change the result.
        HikVideoPlugin modeFirst = new HikVideoPlugin(page.instance, null, null);
        modeFirst.setPlayMode("1");
        modeFirst.setData(D1);
        assertEquals(View.GONE, modeFirst.getHostView().findViewById(R.id.play_back_btn).getVisibility());
    }

    @Test
    public void stopPlayButtonsAndSurfaceTap() throws Exception {
        Page page = live(D1);
        // The stop button is expected to report playStatus error, which follows the stub's posted
        // onStopRealPlaySuccess, and to bring up the centre play button, whose press replays with
        // one success.
        page.step("click:play_stop_btn");
        assertTrue(page.log.contains("event playStatus {detail=error}"));
        assertTrue(shown(page, "player_play_btn"));
        page.log.clear();
        page.step("click:player_play_btn");
        assertEquals("[event playStatus {detail=success}]", page.log.toString());
        // Taps on the surface toggle both bars together: the first shows the control and top bars,
        // the second hides both.
        page.step("click:realplay_id_surface_v");
        assertTrue(shown(page, "play_control_bar") && shown(page, "play_top_bar"));
        page.step("click:realplay_id_surface_v");
        assertFalse(shown(page, "play_control_bar") || shown(page, "play_top_bar"));
        page.log.clear();
        page.step("stopRealPlay");
        assertEquals("[event playStatus {detail=error}]", page.log.toString());
    }

    @Test
    public void soundButtonClosesAndOpensSound() throws Exception {
        Page page = live(D1);
        // The first press closes sound and the second opens it; the stub's closeSound and
        // openSound both return true while playing, so both toasts report success.
        page.step("click:play_sound_btn");
        page.step("click:play_sound_btn");
        assertEquals("[event playStatus {detail=success}, toast 声音关闭成功, toast 声音开启成功]", page.log.toString());
    }

    @Test
    public void captureSavesJpegAndFiresItsUri() throws Exception {
        Page page = live(D1);
        // After the clear the three steps must give exactly three events: the method and the
        // button both fire the gallery event, the upload method its own.
        page.log.clear();
        page.step("captureImage");
        page.step("click:play_capture_btn");
        page.step("captureImageUpload");
        assertEquals(3, page.log.size());
        assertTrue(page.log.get(0).startsWith("event captureImageGallery {detail=file:"));
        assertTrue(page.log.get(1).startsWith("event captureImageGallery {detail=file:"));
        assertTrue(page.log.get(2).startsWith("event captureImageUpload {detail=file:"));
        File file = new File(page.log.get(2).replaceAll(".*file://(.*)}", "$1"));
        assertEquals("hik_capture", file.getParentFile().getName());
        byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
    }

    @Test
    public void refusedWhileNotPlaying() throws Exception {
        // Without a code play fails, so each step must give only the not-yet-playing toast;
        // clearing after each checks every step alone.
        Page page = live(Pages.data("D10000001", "", 1, ""));
        page.log.clear();
        for (String step : new String[]{"captureImage", "record", "cloudTouchStart=up", "cloudZoom=zoomin", "getTalkAbility"}) {
            page.step(step);
            assertEquals("[toast 该设备还未正常播放]", page.log.toString());
            page.log.clear();
        }
    }

    @Test
    public void refusedPermissionsToastWhetherAskedAgainOrNot() throws Exception {
        Page page = new Page("live", D1, "1");
        page.log.clear();
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(page.activity.getPackageManager());
        // The rationale flag is set only for storage, so capture and record first get the
        // ask-again toasts while both talk steps already get never-ask toasts; once the flag is
        // false, capture and record switch to the never-ask wording too.
        pm.setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        page.step("captureImage");
        page.step("record");
        page.step("click:play_talk_unactive");
        page.step("startVoiceTalk");
        pm.setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        page.step("captureImage");
        page.step("record");
        assertEquals("[toast 抓图失败，拒绝权限，等待下次询问哦, toast 录像开启失败，拒绝权限，等待下次询问哦, "
                + "toast 对讲开启失败，不再弹出询问框，请前往APP应用设置中打开此权限, "
                + "toast 对讲开启失败，不再弹出询问框，请前往APP应用设置中打开录制音频权限, "
                + "toast 抓图失败，不再弹出询问框，请前往APP应用设置中打开相册访问权限, "
                + "toast 录像开启失败，不再弹出询问框，请前往APP应用设置中打开相册访问权限]", page.log.toString());
    }

    @Test
    public void qualityPopupShowsTheCameraLevelsAndReplays() throws Exception {
        Page page = live(D1);
        // The popup must offer fluent, balanced and HD but not superclear, and balanced is
        // expected to be the current level, so choosing it only warns.
        page.step("click:realplay_id_level_status");
        assertTrue(shown(page, "realplay_level_flunet_btn") && shown(page, "realplay_level_balanced_btn")
                && shown(page, "realplay_level_hd_btn"));
        assertFalse(shown(page, "realplay_level_superclear_btn"));
        page.step("click:realplay_level_balanced_btn");
        assertTrue(page.log.contains("toast 当前清晰度已是均衡，请勿重复操作"));
        page.log.clear();
        page.step("click:realplay_id_level_status");
        // Changing to HD is expected to restart play, logging error, the success toast, then
        // success in that order, and to relabel the status view; picking HD again only warns.
        page.step("click:realplay_level_hd_btn");
        assertEquals("[event playStatus {detail=error}, toast 设置清晰度(高清)成功, event playStatus {detail=success}]",
                page.log.toString());
        assertEquals("高清", ((TextView) page.view("realplay_id_level_status")).getText().toString());
        page.step("click:realplay_id_level_status");
        page.step("click:realplay_level_hd_btn");
        assertTrue(page.log.contains("toast 当前清晰度已是高清，请勿重复操作"));

        // On channel 9 play failed, so a tap on the level status must leave the latest popup
        // window closed.
        Page noCamera = live(Pages.data("D10000001", "ABCDEF", 9, ""));
        noCamera.step("click:realplay_id_level_status");
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(page.activity.getApplication()).getLatestPopupWindow();
        assertFalse(popup.isShowing());
    }

    @Test
    public void recordStartsThenStopsWithItsPath() throws Exception {
        Page page = live(D1);
        page.log.clear();
        // Two record steps start and stop a recording; the stop's event carries a path under
        // DCIM/acmecam whose name has 14 digits, and the file exists because the stub's
        // startLocalRecordWithFile creates it.
        page.step("record");
        page.step("record");
        assertEquals("event videoRecordStatus {detail=success}", page.log.get(0));
        assertEquals("toast 开启成功，开始录制", page.log.get(1));
        String path = page.log.get(2).replaceAll("event videoRecordToGallery \\{detail=(.*)}", "$1");
        assertTrue(path.matches(".*/DCIM/acmecam/acmecam_video_\\d{14}\\.mp4") && new File(path).isFile());
        assertEquals("toast 录像关闭成功", page.log.get(3));
        Pages.recordsAgainAfterStopAndPlay(page);
    }

    @Test
    public void changeChannelReplaysTheNewChannel() throws Exception {
        Page page = live(D1);
        page.log.clear();
        // The new data is D10000002 on channel 2 renamed to 后门; the old player must report its
        // stop (error) before the new one succeeds, and "{}" must fail with org.json's missing-key
        // message in the toast.
        page.step("changeChannel=" + Pages.data("D10000002", "", 2, "").replace("大门", "后门"));
        assertEquals("[event playStatus {detail=error}, event playStatus {detail=success}]", page.log.toString());
        assertEquals("后门", ((TextView) page.view("play_top_channel_name")).getText().toString());
        page.log.clear();
        page.step("changeChannel={}");
        assertEquals("[toast 通道切换失败，失败原因：No value for deviceSn]", page.log.toString());
    }

    @Test
    public void ptzOnlyOnAPtzDevice() throws Exception {
        Page page = live(D1);
        page.log.clear();
        page.step("cloudTouchStart=left");
        page.step("cloudTouchStop=left");
        page.step("cloudZoom=zoomout");
        // Three steps give four success toasts, so one of them is expected to make two PTZ calls
        // on this device.
        assertEquals("[toast 操作成功, toast 操作成功, toast 操作成功, toast 操作成功]", page.log.toString());

        // This device is expected not to allow PTZ, so both steps give the not-supported toast.
        Page noPtz = live(Pages.data("D10000002", "", 1, ""));
        noPtz.log.clear();
        noPtz.step("cloudTouchStart=up");
        noPtz.step("cloudZoom=zoomin");
        assertEquals("[toast 该设备不支持云台操作, toast 该设备不支持云台操作]", noPtz.log.toString());
    }

    @Test
    public void talkButtonFollowsTheTalkAbility() throws Exception {
        Page full = live(D1);
        full.log.clear();
        // On D10000001 the button toggles talk on and then off, each change with a talkStatusSync
        // event.
        full.step("click:play_talk_unactive");
        full.step("click:play_talk_unactive");
        assertEquals("[event talkStatusSync {detail=true}, toast 对讲开启成功，请开始对讲, "
                + "event talkStatusSync {detail=false}, toast 对讲关闭成功]", full.log.toString());

        Page half = live(Pages.data("D10000002", "", 1, ""));
        half.log.clear();
        half.step("click:play_talk_unactive");
        // A half-duplex device only fires videoTalkPopup with its ability instead of starting
        // talk.
        assertEquals("[event videoTalkPopup {detail=EZTalkbackHalfDuplex}]", half.log.toString());

        Page none = live(Pages.data("D10000003", "QWERTY", 1, ""));
        none.log.clear();
        none.step("click:play_talk_unactive");
        none.step("getTalkAbility");
        none.step("startVoiceTalk");
        none.step("voiceTalkDown");
        // On a device without talk the first three steps get one toast, while voiceTalkDown is
        // expected to reach the stub's startVoiceTalk and show its 405 description.
        assertEquals("[toast 该设备不支持对讲功能, toast 该设备不支持对讲功能, toast 该设备不支持对讲功能, toast 设备不支持对讲]",
                none.log.toString());
    }

    @Test
    public void talkMethodsStartAndStopTalk() throws Exception {
        Page half = live(Pages.data("D10000002", "", 1, ""));
        half.log.clear();
        half.step("getTalkAbility");
        half.step("startVoiceTalk");
        half.step("stopVoiceTalk");
        half.step("voiceTalkDown");
        half.step("voiceTalkUp");
        // Both pairs, startVoiceTalk/stopVoiceTalk and voiceTalkDown/voiceTalkUp, must start and
        // stop talk in the same way.
        assertEquals("[event getTalkAbility {detail=EZTalkbackHalfDuplex}, "
                + "event talkStatusSync {detail=true}, toast 对讲开启成功，请开始对讲, event talkStatusSync {detail=false}, toast 对讲关闭成功, "
                + "event talkStatusSync {detail=true}, toast 对讲开启成功，请开始对讲, event talkStatusSync {detail=false}, toast 对讲关闭成功]",
                half.log.toString());
    }

    @Test
    public void orientationFollowsFullscreenAndTheJsMethods() throws Exception {
        Page page = live(D1);
        page.step("click:fullscreen_button");
        // Fullscreen asks for landscape; horizontalScreen then sets the window fullscreen and the
        // player area height to -1, MATCH_PARENT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        page.step("horizontalScreen");
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(-1, page.view("realplay_player_area").getLayoutParams().height);
        page.step("click:play_navigate_back");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        page.step("verticalScreen");
        // verticalScreen is expected to give the player area a fixed height of 250.
        assertEquals(250, page.view("realplay_player_area").getLayoutParams().height);
        page.step("onActivityStart");
        page.step("click:play_stop_btn");
        page.step("click:play_stop_btn");
        // After onActivityStart and a stop and replay, the requested orientation must be SENSOR,
        // which disableOrientation turns back to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, page.activity.getRequestedOrientation());
        page.step("disableOrientation");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        page.step("horizontalScreen");
        // In landscape onBackPress only returns to portrait; in portrait the back button finishes
        // the activity.
        page.step("onBackPress");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        page.step("verticalScreen");
        page.step("click:play_navigate_back");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void pinchZoomsAndDragStaysInsideTheScreenInFullScreenOnly() throws Exception {
        Page page = live(D1);
        Pages.zoomAndDragInFullScreenOnly(page, page.view("realplay_id_surface_v"));
    }

    @Test
    public void controlsHandOverToThePage() throws Exception {
        Page page = live(D1);
        page.log.clear();
        // Edit, name and back each hand over through an event without detail; once talking, back
        // is refused with a toast instead.
        page.step("click:play_top_channel_edit");
        page.step("click:play_top_channel_name");
        page.step("click:play_back_btn");
        page.step("startVoiceTalk");
        page.step("click:play_back_btn");
        assertEquals("[event openCloudOperate null, event changeChannelOperate null, event toPlayBackPage null, "
                + "event talkStatusSync {detail=true}, toast 对讲开启成功，请开始对讲, toast 对讲中，请先关闭对讲]", page.log.toString());
    }

    @Test
    public void lifecycleStopsTalkAndReleasesThePlayers() throws Exception {
        Page page = live(D1);
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((page.activity.getWindow().getAttributes().flags & keepScreenOn) != 0);
        // Talk is on before the clear, so resume's first logged effect is a stop of talk; stop and
        // destroy end talk too, while pause, with talk already off, logs nothing.
        page.step("startVoiceTalk");
        page.log.clear();
        page.step("onActivityResume");
        page.step("startVoiceTalk");
        page.step("onActivityStop");
        page.step("onActivityPause");
        page.step("startVoiceTalk");
        page.step("onActivityDestroy");
        assertEquals("[event talkStatusSync {detail=false}, toast 对讲关闭成功, "
                + "event talkStatusSync {detail=true}, toast 对讲开启成功，请开始对讲, event talkStatusSync {detail=false}, toast 对讲关闭成功, "
                + "event talkStatusSync {detail=true}, toast 对讲开启成功，请开始对讲, event talkStatusSync {detail=false}, toast 对讲关闭成功]",
                page.log.toString());
        // Destroy must clear the KEEP_SCREEN_ON flag that live play set.
        assertEquals(0, page.activity.getWindow().getAttributes().flags & keepScreenOn);

        Page unknown = live(Pages.data("D99999999", "", 1, ""));
        // With an unknown device no lifecycle step may log anything.
        for (String step : new String[]{"onActivityStart", "onActivityResume", "onBackPress", "onActivityStop", "onActivityDestroy"}) {
            unknown.step(step);
        }
        assertTrue(unknown.log.isEmpty());
    }

    @Test
    public void channelNameEditHandsTheNameToThePage() throws Exception {
        // extra adds channelId c-7, which must come back in the event beside the name.
        Page page = live(Pages.data("D10000001", "ABCDEF", 1, ",\"channelId\":\"c-7\""));
        page.log.clear();
        page.step("channelNameEdit");
        // A blank name only prompts; " 侧门 " is sent trimmed. button1 is the id Android's
        // AlertDialog gives its positive button.
        page.step("type:channel_name_edit=  ");
        page.step("click:button1");
        page.step("channelNameEdit");
        page.step("type:channel_name_edit= 侧门 ");
        page.step("click:button1");
        assertEquals("[toast 请输入设备通道名, event channelNameEdit {\"channelName\":\"侧门\",\"channelId\":\"c-7\"}]",
                page.log.toString());
    }
}
