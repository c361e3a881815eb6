/*
 * Embeds a recorded-video playback view in a uni-app page. The page sets the data and playMode
 * properties, and setData binds the views, reads the device serial, channel and verify code, and
 * wires the listeners. When the surface is first created, a BackPlayFragment is shown. Files
 * picked there come back through onLocalBackFileSelected or onCloudBackFileSelected, which call
 * startBackPlay to build a fresh CloudOpenSDK player. Player callbacks, the stop button and
 * surface loss share playTime, startPlayTime and the status flags, so a later start can resume
 * from the same time of day. JS methods switch orientation, record, capture and change channel,
 * and results go back to the page through fireEvent.
 */
package com.dalsabex.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.dobay.com.hik.video.R;
import com.dalsabex.video.playback.BackPlayFragment;
import com.dalsabex.video.playback.OnBackPlayFileSelected;
import com.dalsabex.video.util.DisplayUtils;
import com.dalsabex.video.util.FragmentUtils;
import com.dalsabex.video.util.ScreenOrientationHelper;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudOpenSDKListener;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.widget.CheckTextButton;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnBackPlayFileSelected so the date fragment can hand back the file to play. Its own
 * GestureDetector and SurfaceHolder callback methods are empty; surface work is done by the
 * anonymous callback added in initListeners.
 */
public class HikVideoPlaybackPlugin extends UniComponent<View> implements OnBackPlayFileSelected, GestureDetector.OnGestureListener, SurfaceHolder.Callback {
    /**
     * True while the date panel (fragment container plus popup) is hidden. Every path that hides
     * or shows that panel flips this flag and fires changeScoreOperate with "true" or "false" to
     * match.
     */
    private boolean isScoreMode = true;
    /**
     * Tells the first surfaceCreated, which shows the file fragment, apart from later ones, which
     * only resume playback.
     */
    private boolean isHolderFirstCreated = true;
    /**
     * Mirrors whether sound is on. It is set true on play success, because openSound is called
     * there, and false by stopBackPlay.
     */
    private boolean isSoundOpenStatus;
    boolean isEncrypted;

    private String mDeviceSerial;
    private String mDeviceCode;
    private String mChannelName;
    private int mChannelNo;
    private int customerId;

    /**
     * Switched by horizontalScreen and verticalScreen. The back arrow and onBackPress use it to
     * return to portrait before leaving the page.
     */
    private boolean isPortrait = true;
    /**
     * Set only in onBackPlaySuccess and cleared by stopBackPlay. Sound, capture, record, rate and
     * control-bar toggling all refuse to act while it is false.
     */
    private boolean isPlayOpenStatus;
    private boolean isRecordOpenStatus;
    /**
     * Snapshot taken when the surface is destroyed, so that the next surfaceCreated knows whether
     * to restart playback.
     */
    private boolean isOldPlaying;

    private FrameLayout mFragmentContainer;
    private LinearLayout mPlayerTopBar;
    private ProgressBar mProgressBar;
    private RelativeLayout mPlayerPlayLargeBtn;
    private RelativeLayout mPlayerAreaRl;
    private LinearLayout mPlayerControlLl;
    private ImageView mPlayerStopBtn;
    private ImageView mPlayerSoundBtn;
    private ImageView mPlayerCaptureBtn;
    private CheckTextButton mPlayerFullScreenBtn;
    private TextView mPlayVideoLevel;
    private RelativeLayout mNavigateBack;
    private TextView mPlayerTopChannelName;
    private TextView mPlayerChangeScore;
    private RelativeLayout mCloudOperate;
    private ImageView mPlayerBackBtn;
    private ImageView mPlayerTalkUnactiveBtn;
    private TextView mPlayerPlayRate;
    private RelativeLayout mCloseDatePopup;
    private LinearLayout mPlayBackPopup;
    TextView mSelectTime;

    private ScreenOrientationHelper mScreenOrientationHelper = null;
    private SurfaceHolder surfaceHolder = null;
    private RxPermissions mRxPermissions;
    private SurfaceView mBackPlayerSv;
    /**
     * Path of the current local recording, built in record and sent to the page when recording
     * stops.
     */
    private String recordPath;
    private EZCloudRecordFile mEZCloudRecordFile;
    EZDeviceRecordFile mEZDeviceRecordFile;
    CloudVideoPlayer mBackPlayer;
    /**
     * Chooses which remembered file, device or cloud, the play and stop buttons and the surface
     * restart pass to startBackPlay.
     */
    private boolean isDeviceRecord;

    /**
     * Set when startPlayback has been requested, and cleared by the success, stop-success and
     * failure callbacks. While it is set, startBackPlay returns at once, so a second start cannot
     * overlap a pending one.
     */
    private boolean willPlay = false;
    /**
     * "1" and "2" are the modes seen in this class; any value other than "1" also hides the
     * capture button and the date panel.
     */
    private String videoPlayMode = "1";

    /**
     * Milliseconds from midnight of the record file's day. When it is above zero, startBackPlay
     * starts a device file from that time of day instead of from the file's own start.
     */
    int playTime = 0; //回放时间
    /**
     * Holds playTime across stopBackPlay, which resets playTime to 0, so the elapsed time can be
     * added back afterwards.
     */
    private int oldPlayTime = 0;
    /**
     * Wall-clock time of the last play success, used to work out how far playback got before a
     * stop.
     */
    private long startPlayTime = 0L;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Gesture state of the touch listener: DRAG after the first finger, ZOOM after a second finger
     * more than 5 px away, NONE when a finger lifts.
     */
    int mode = NONE;

    /**
     * Midpoint of the two fingers in the surface view's own coordinates, taken when the second
     * finger goes down.
     */
    private PointF mid = new PointF();

    /**
     * Raw screen position of the previous touch event, so that each move is applied as a delta.
     */
    private int lastX;
    private int lastY;
    // 放大缩小初始的宽高
    private int videoWidth;
    /**
     * videoWidth and videoHeight are the 1x reference size: the screen size in landscape, or the
     * surface's size when switching back to portrait. enlarge caps at 8x this size and shrink
     * snaps back to it.
     */
    private int videoHeight;
    private int screenWidth; // 屏幕的宽
    private int screenHeight; // 屏幕的高
    // 放大缩小，变化的最终的宽高
    private float afterLength; // 两点的距离
    /**
     * Finger distance at which the last zoom step was taken; the next step is judged against it.
     */
    private float beforeLength;
    /**
     * Zoom centre in the parent's coordinates, the finger midpoint offset by the view's left and
     * top. With mid (300, 200) and the view at left -100, top 0, the centre is (200, 200).
     */
    private int cenX;
    private int cenY;
    private static final float MIN_SCALE = 1f; // 最小缩放比例
    private static final float MAX_SCALE = 8f; // 最大缩放比例
    private static final float ZOOM_STEP = 0.05f; // 缩放幅度
    /** 标记海康是否可以缩放 */
    private boolean isFullScreen;
    private float scale = 1;
    /** 是否处于双指缩放状态 */
    private boolean statusScroll = false;

    /**
     * Pans and pinch-zooms the surface only in full screen. Returning false outside full screen
     * lets the view's click listener handle taps. Returning true in full screen consumes every
     * event, so in that state the click listener that toggles the bars does not fire.
     */
    private View.OnTouchListener surfaceViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!isFullScreen) {
                return false;
            }
            // Masking the action strips the pointer index, so ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP match for any finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    mode = DRAG;
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    // A plain down event carries one pointer, so this usually leaves beforeLength
                    // unchanged; the distance is really set on pointer down.
                    if (event.getPointerCount() == 2) {
                        beforeLength = spacing(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Fingers closer than 5 px do not start a zoom, so a slightly doubled touch
                    // stays a drag.
                    if (spacing(event) > 5f) {
                        mode = ZOOM;
                        mid = getMid(event);
                        cenX = (int) (mid.x) + mBackPlayerSv.getLeft();
                        cenY = (int) (mid.y) + mBackPlayerSv.getTop();
                        beforeLength = spacing(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves where the fingers are 10 px apart or less are ignored, and spacing
                    // returns 0 for a single pointer, so a lone finger in ZOOM mode does nothing.
                    if (mode == ZOOM) {
                        if (spacing(event) > 10f) {
                            afterLength = spacing(event);
                            // beforeLength moves forward only after a step is taken, so small
                            // finger movements build up until they pass 5 px. Spreading the
                            // fingers calls enlarge, and pinching calls shrink.
                            float gapLength = afterLength - beforeLength;
                            if (gapLength == 0) {
                                break;
                            } else if (Math.abs(gapLength) > 5f) {
                                if (gapLength > 0) {
                                    statusScroll = true;
                                    if (mBackPlayerSv != null) {
                                        enlarge(mBackPlayerSv, cenX, cenY);
                                    }
                                } else {
                                    statusScroll = true;
                                    if (mBackPlayerSv != null) {
                                        shrink(mBackPlayerSv, cenX, cenY);
                                    }
                                }
                                beforeLength = afterLength;
                            }
                        }
                    } else if (mode == DRAG) {
                        // The drag uses the previous raw position, and then the fields move
                        // forward so the next move is again a small delta.
                        if (mBackPlayerSv != null) {
                            drag(event, mBackPlayerSv, lastX, lastY);
                        }
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                    }
                    break;
            }

            // Consumed here, so the surface's click listener is bypassed while zooming is enabled.
            return true;
        }
    };

    /**
     * Built by the uni-app runtime for each component instance on the page.
     */
    public HikVideoPlaybackPlugin(UniSDKInstance uniSDKInstance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(uniSDKInstance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        // The host view is inflated with no parent; the runtime attaches it. Every findViewById in
        // initViews searches this tree.
        return View.inflate(context, R.layout.activity_back_play, null);
    }

    /**
     * Order matters: views must be bound before initData writes the channel name, and initData
     * must have set the serial and channel before the listeners show the fragment. An exception
     * anywhere is printed, and the steps after it are skipped.
     */
    @UniComponentProp(name = "data")
    public void setData(String data) {
        try {
            initViews();
            JSONObject obj = new JSONObject(data);
            System.out.println("channel：" + obj);
            initData(obj);
            initListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches hide the level label, the edit area, the back button and the score button.
     * Mode other than "1" also hides capture and the date fragment. The flag is read again by
     * initViews and verticalScreen.
     */
    @UniComponentProp(name = "playMode")
    public void setPlayMode(String playMode){
        videoPlayMode = playMode;
        // The page may set playMode before data: the views are bound first.
        if (mPlayVideoLevel == null) {
            initViews();
        }
        // A null playMode would throw here, since equals is called on it.
        if(playMode.equals("1")){
            mPlayVideoLevel.setVisibility(View.GONE);
            mCloudOperate.setVisibility(View.INVISIBLE);
            mPlayerBackBtn.setVisibility(View.GONE);
            mPlayerChangeScore.setVisibility(View.GONE);

        }else{
            // The first four lines match the "1" branch; only the two after them differ.
            mPlayVideoLevel.setVisibility(View.GONE);
            mCloudOperate.setVisibility(View.INVISIBLE);
            mPlayerBackBtn.setVisibility(View.GONE);
            mPlayerChangeScore.setVisibility(View.GONE);
            mPlayerCaptureBtn.setVisibility(View.GONE);
            mFragmentContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Binds every widget from the host view, hides the talk button and the date popup, and stores
     * the display size for drag clamping. It can run twice, once from setPlayMode and once from
     * setData; the second run rebinds the same views and builds new helpers.
     */
    private void initViews() {
        // 设置手机状态栏颜色:白色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) getContext()).getWindow().setStatusBarColor(Color.WHITE);
        }
        // The context is cast to Activity here and below, so the component must be hosted by an
        // Activity (a FragmentActivity where the fragment is shown).
        mBackPlayerSv = getHostView().findViewById(R.id.backplay_id_surface_v);
        mProgressBar = getHostView().findViewById(R.id.backplay_id_pb);
        mPlayerPlayLargeBtn = getHostView().findViewById(R.id.player_play_btn);
        mPlayerAreaRl = getHostView().findViewById(R.id.backplay_player_area);
        mFragmentContainer = getHostView().findViewById(R.id.fragment_containter);
        mPlayerControlLl = getHostView().findViewById(R.id.play_control_bar);
        mPlayerTopBar = getHostView().findViewById(R.id.play_top_bar);
        mPlayerStopBtn = getHostView().findViewById(R.id.play_stop_btn);
        mPlayerSoundBtn = getHostView().findViewById(R.id.play_sound_btn);
        mPlayerCaptureBtn = getHostView().findViewById(R.id.play_capture_btn);
        mPlayerFullScreenBtn = getHostView().findViewById(R.id.fullscreen_button);
        mPlayVideoLevel = getHostView().findViewById(R.id.realplay_id_level_status);
        mNavigateBack = getHostView().findViewById(R.id.play_navigate_back);
        mPlayerTopChannelName = getHostView().findViewById(R.id.play_top_channel_name);
        mCloudOperate = getHostView().findViewById(R.id.play_top_channel_edit);
        mPlayerBackBtn = getHostView().findViewById(R.id.play_back_btn);
        mPlayerChangeScore = getHostView().findViewById(R.id.play_change_score);
        mPlayerTalkUnactiveBtn = getHostView().findViewById(R.id.play_talk_unactive);
        mPlayerPlayRate = getHostView().findViewById(R.id.backplay_id_play_rate);
        mCloseDatePopup = getHostView().findViewById(R.id.close_date_popup);
        mPlayBackPopup = getHostView().findViewById(R.id.video_playback_popup);
        mSelectTime = getHostView().findViewById(R.id.select_time);
        // The popup starts hidden, matching isScoreMode true.
        mPlayerTalkUnactiveBtn.setVisibility(View.GONE);
        mPlayBackPopup.setVisibility(View.GONE);
        if(videoPlayMode.equals("2")){
            mFragmentContainer.setVisibility(View.GONE);

        }


        // ScreenOrientationHelper drives the full-screen button and sensor rotation. Rotation is
        // enabled only after a play succeeds and is disabled again on start, destroy and channel
        // change.
        mScreenOrientationHelper = new ScreenOrientationHelper((Activity) getContext(), mPlayerFullScreenBtn);
        mRxPermissions = new RxPermissions((Activity) getContext());
        surfaceHolder = mBackPlayerSv.getHolder();
        mBackPlayerSv.setKeepScreenOn(true);
        Activity a = (Activity) getContext();
        // Portrait metrics at this point. horizontalScreen and verticalScreen refresh them after
        // each switch.
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


    }

    /**
     * Wires the surface lifecycle, the buttons, the rate popup, the time picker and the touch
     * listener. It relies on initViews having bound the views and on initData having set the
     * serial and channel.
     */
    protected void initListeners() {


        // The surface can be destroyed and recreated, for example when the page is hidden and
        // shown again. Playback is stopped on destroy and restarted on create if it was running.
        mBackPlayerSv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
                mBackPlayerSv.setBackgroundColor(Color.BLACK);
                // The fragment is shown only once the surface exists, so a file chosen in it
                // always has a holder to play on.
                if (isHolderFirstCreated) {
                    isHolderFirstCreated = false;
                    FragmentUtils.showFragment(((FragmentActivity) getContext()).getSupportFragmentManager(), BackPlayFragment.newInstance(mDeviceSerial, mChannelNo, 0, HikVideoPlaybackPlugin.this), R.id.fragment_containter);
                } else {
                    // Restarts the same file. Because playTime was rolled forward on destroy, a
                    // device file resumes near where it was.
                    if (isOldPlaying) {
                        if (isDeviceRecord) {
                            startBackPlay(isEncrypted, mEZDeviceRecordFile, null);
                        } else {
                            startBackPlay(isEncrypted, null, mEZCloudRecordFile);
                        }
                    }
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
                // stopBackPlay clears isPlayOpenStatus and playTime, so both are saved first.
                isOldPlaying = isPlayOpenStatus;
                oldPlayTime = playTime;
                stopBackPlay();
                long stopTime = System.currentTimeMillis();
                // Example: a stop at offset 3,600,000 ms (01:00:00), after 90 s of play since
                // startPlayTime, gives 3,690,000 ms, and startBackPlay resumes at 01:01:30. With
                // no saved offset, the elapsed time alone becomes the offset.
                if (!isOldPlaying) {
                    // Not playing: the offset where it stopped stays as it was.
                    playTime = oldPlayTime;
                } else if (oldPlayTime > 0) {
                    playTime = oldPlayTime + (int) (stopTime - startPlayTime);
                } else {
                    if (playTime == 0) {
                        playTime = (int) (stopTime - startPlayTime);
                    } else {
                        playTime = 0;
                    }
                }
            }
        });


        // 点击开始回放
        mPlayerPlayLargeBtn.setOnClickListener(v -> startBackPlay(isEncrypted, isDeviceRecord ? mEZDeviceRecordFile : null,
                isDeviceRecord ? null : mEZCloudRecordFile));

        // A tap while the date panel is open closes it instead of toggling the bars, and tells the
        // page that score mode is back.
        mBackPlayerSv.setOnClickListener(v -> {
            if (!isScoreMode) {
                isScoreMode = true;
                mFragmentContainer.setVisibility(View.GONE);
                mPlayBackPopup.setVisibility(View.GONE);

                Map<String, Object> map = new HashMap<>();
                map.put("detail", "true");
                fireEvent("changeScoreOperate", map);
                return;
            }
            // The top and control bars toggle together, and only while playback is running.
            if (!isPlayOpenStatus) {
                return;
            }

            if (mPlayerControlLl.getVisibility() == View.VISIBLE) {
                mPlayerControlLl.setVisibility(View.GONE);
                mPlayerTopBar.setVisibility(View.GONE);
            } else {
                mPlayerControlLl.setVisibility(View.VISIBLE);
                mPlayerTopBar.setVisibility(View.VISIBLE);
            }
        });
        // Acts as play/pause. Stopping keeps the reached time of day in playTime so the next start
        // resumes there; starting goes through startBackPlay with the last chosen file.
        mPlayerStopBtn.setOnClickListener(v -> {
            // 如果已经打开了，那么点击就停止播放
            if (isPlayOpenStatus) {
                // Same offset arithmetic as surfaceDestroyed: the saved offset plus the
                // milliseconds since startPlayTime.
                oldPlayTime = playTime;
                stopBackPlay();
                long stopTime = System.currentTimeMillis();
                if (oldPlayTime > 0) {
                    playTime = oldPlayTime + (int) (stopTime - startPlayTime);
                } else {
                    if (playTime == 0) {
                        playTime = (int) (stopTime - startPlayTime);
                    } else {
                        playTime = 0;
                    }
                }
                isPlayOpenStatus = false;
            } else {
                // If no file of the current kind has been chosen, startBackPlay returns at its
                // null check and nothing happens.
                if (isDeviceRecord) {
                    startBackPlay(isEncrypted, mEZDeviceRecordFile, null);

                } else {
                    startBackPlay(isEncrypted, null, mEZCloudRecordFile);

                }
                // Marked as open by onBackPlaySuccess, once playback has really started.
            }
        });

        // 预览声音
        mPlayerSoundBtn.setOnClickListener(v -> {
            // The flags change only when the SDK reports success; a failure keeps the old state
            // and toasts the failed message.
            if (!isPlayOpenStatus) {
                return;
            }
            String text;
            if (isSoundOpenStatus) {
                if (mBackPlayer.closeSound()) {
                    isSoundOpenStatus = false;
                    mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_off_selector);
                    text = "声音关闭成功";
                } else {
                    text = "声音关闭失败";
                }
            } else {
                if (mBackPlayer.openSound()) {
                    isSoundOpenStatus = true;
                    mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_selector);
                    text = "声音开启成功";

                } else {
                    text = "声音开启失败";

                }


            }
            toast(text);
        });

        // 抓图
        mPlayerCaptureBtn.setOnClickListener(view -> {
            // Type 1 sends the saved image's URI to the page as captureImageGallery.
            captureImageLocal(1);
        });

        // 返回按钮
        mNavigateBack.setOnClickListener(view -> {
            // In landscape the arrow only returns to portrait; in portrait it leaves the page via
            // the Activity's back handling.
            if (!isPortrait) {
                mScreenOrientationHelper.portrait();
            } else {
                ((Activity) getContext()).onBackPressed();
            }
        });

        mPlayerTopChannelName.setOnClickListener(view -> {

            // The page handles the channel picker and calls changeChannel back with the chosen
            // channel.
            fireEvent("changeChannelOperate", null);
        });

        // Toggles the date panel. Opening it sets the label to "打分" and fires "false"; closing it
        // sets "日期" and fires "true", so the page's score view stays opposite to the panel.
        mPlayerChangeScore.setOnClickListener(view -> {
            Map<String, Object> map = new HashMap<>();
            if (!isScoreMode) {
                mFragmentContainer.setVisibility(View.GONE);
                mPlayBackPopup.setVisibility(View.GONE);
                mPlayerChangeScore.setText("日期");

                isScoreMode = true;
                map.put("detail", "true");

            } else {
                mFragmentContainer.setVisibility(View.VISIBLE);
                mPlayBackPopup.setVisibility(View.VISIBLE);
                mPlayerChangeScore.setText("打分");

                isScoreMode = false;
                map.put("detail", "false");


            }
            fireEvent("changeScoreOperate", map);

        });

        // Hides the date panel and asks the page to switch to live view; playback here is not
        // stopped.
        mPlayerBackBtn.setOnClickListener(view -> {
            mFragmentContainer.setVisibility(View.GONE);
            mPlayBackPopup.setVisibility(View.GONE);
            fireEvent("toPlayRealPage", null);
        });

        // The popup is rebuilt on each tap, so its listeners always refer to the current player.
        mPlayerPlayRate.setOnClickListener(view -> initPlayRatePopWindow(view));

        // Closing the panel has the same effect as the score toggle's closing branch, but leaves
        // the button's label unchanged.
        mCloseDatePopup.setOnClickListener(view -> {
            mFragmentContainer.setVisibility(View.GONE);
            mPlayBackPopup.setVisibility(View.GONE);

            Map<String, Object> map = new HashMap<>();
            isScoreMode = true;
            map.put("detail", "true");
            fireEvent("changeScoreOperate", map);
        });

        // Replaces any earlier touch handling on the surface; the listener decides per event
        // whether to consume it.
        mBackPlayerSv.setOnTouchListener(surfaceViewTouchListener);

        // Lets the user jump to a time of day within the chosen device file's day. The dialog
        // opens at the current time in 24-hour mode.
        mSelectTime.setOnClickListener(v -> {
            Calendar ca = Calendar.getInstance();
            int mHour = ca.get(Calendar.HOUR_OF_DAY);
            int mMinute = ca.get(Calendar.MINUTE);
            TimePickerDialog pd = new TimePickerDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int min) {
                    // Pads minutes only: 9:05 shows as "9:05" and 14:30 as "14:30".
                    if (min < 10) {
                        mSelectTime.setText(hour + ":0" + min);

                    } else {
                        mSelectTime.setText(hour + ":" + min);

                    }

                    //开始时间
                    int startYear = ca.get(Calendar.YEAR);
                    int startMonth = ca.get(Calendar.MONTH);
                    int startDay = ca.get(Calendar.DAY_OF_MONTH);
                    // Without a device file, today's date is used, but startBackPlay will then
                    // return at its null check.
                    if (mEZDeviceRecordFile != null) {
                        System.out.println("mEZDeviceRecordFile");

                        Calendar startCalendar = mEZDeviceRecordFile.getStartTime();
                        //年
                        startYear = startCalendar.get(Calendar.YEAR);
                        //月,月份是从0开始的
                        startMonth = startCalendar.get(Calendar.MONTH);
                        //日
                        startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
                    }

                    // The current player is stopped before the new start. startBackPlay then
                    // releases it and builds a new one.
                    if (mBackPlayer != null) {
                        mBackPlayer.stopPlayback();
                    }
                    // The span from midnight to the picked time gives playTime. Example: 14:05
                    // gives 14×3,600,000 + 5×60,000 = 50,700,000 ms (on a day without a clock
                    // change).
                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.set(Calendar.YEAR, startYear);
                    startCalendar.set(Calendar.MONTH, startMonth);
                    startCalendar.set(Calendar.DAY_OF_MONTH, startDay);
                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    startCalendar.set(Calendar.MINUTE, 0);
                    startCalendar.set(Calendar.SECOND, 0);
                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.set(Calendar.YEAR, startYear);
                    endCalendar.set(Calendar.MONTH, startMonth);
                    endCalendar.set(Calendar.DAY_OF_MONTH, startDay);
                    endCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    endCalendar.set(Calendar.MINUTE, min);
                    endCalendar.set(Calendar.SECOND, 0);

                    playTime = (int) (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis());
                    System.out.println("playTime：" + startCalendar.get(Calendar.DAY_OF_MONTH));


                    // playTime above zero makes startBackPlay play from that time of the file's
                    // day to 23:59:59.
                    startBackPlay(isEncrypted, mEZDeviceRecordFile, null);


                }
            }, mHour, mMinute, true);
            pd.show();
        });

    }

    /**
     * 开始回放
     */
    final void startBackPlay(boolean isEncrypted, EZDeviceRecordFile baseRecordFile, EZCloudRecordFile cloudRecordFile) {
        // Starts playback of a device file when baseRecordFile is non-null, or else of a cloud
        // file. Each call releases the previous player, with its recording, and creates a new one
        // for the current serial and channel, attached to the surface. The verify code is set only
        // when isEncrypted is true.
        if (baseRecordFile == null && cloudRecordFile == null) {
            return;
        }

        // Guards against a second start while one is pending; see willPlay.
        if (willPlay) {
            return;
        }

        // The large play button and the black background are cleared at once; stopBackPlay
        // restores both.
        mPlayerPlayLargeBtn.setVisibility(View.GONE);
        mBackPlayerSv.setBackgroundColor(Color.TRANSPARENT);

        // Releasing the old player also ends any local recording it had, so the record flag is
        // reset to match.
        if (mBackPlayer != null) {
            mBackPlayer.release();
            isRecordOpenStatus = false;
        }
        // A new player is created per start, bound to the serial and channel as they are now, so a
        // changeChannel takes effect here.
        mBackPlayer = CloudOpenSDK.getInstance().createPlayer(mDeviceSerial, mChannelNo);
        mBackPlayer.setSurfaceHolder(mBackPlayerSv.getHolder());
        if (isEncrypted) {
            mBackPlayer.setPlayVerifyCode(mDeviceCode);
        }
        Activity activity = (Activity) getContext();
        // These callbacks may arrive off the UI thread; toast posts to the UI thread, while the
        // view updates here are made directly.
        mBackPlayer.setOnBackPlayListener(new CloudOpenSDKListener.OnBackPlayListener() {
            @Override
            public void onBackPlaySuccess() {
                // Success is the only place that marks playback open and records startPlayTime,
                // which the stop and surface paths use for elapsed time.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                isPlayOpenStatus = true;
                isSoundOpenStatus = true;
                mBackPlayer.openSound();
                mProgressBar.setVisibility(View.GONE);
                mPlayerStopBtn.setBackgroundResource(R.drawable.player_stop_selector);
                mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_selector);
                mScreenOrientationHelper.enableSensorOrientation();
                mPlayerControlLl.setVisibility(View.GONE);
                // Frees startBackPlay for the next call.
                willPlay= false;
                Map<String, Object> map = new HashMap<>();
                map.put("detail", "success");
                fireEvent("playStatus", map);
                startPlayTime = System.currentTimeMillis(); //正常播放的情况下获取开始时间
            }

            @Override
            public void onStopBackPlaySuccess() {
                // A completed stop is reported to the page with the same "error" status as a
                // failure.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                willPlay = false;
                Map<String, Object> map = new HashMap<>();
                map.put("detail", "error");
                fireEvent("playStatus", map);
            }

            @Override
            public void onBackPlayFailed(int code, String module, String errorDes, String solution) {
                // Shows the SDK's error code and description, then resets the UI through
                // stopBackPlay, which also clears playTime.
                toast(String.format("errorCode：%d, %s", code, errorDes));
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stopBackPlay();
                willPlay = false;

                Map<String, Object> map = new HashMap<>();
                map.put("detail", "error");
                fireEvent("playStatus", map);


            }

            @Override
            public void onVideoSizeChanged(int w, int h) {
            }
        });

        // The spinner stays until success, or until stopBackPlay hides it on failure or stop.
        mProgressBar.setVisibility(View.VISIBLE);
        if (baseRecordFile != null) {
            // With a saved offset, the device file is replaced by a time range on the file's day,
            // from the offset to the end of that day.
            if (playTime > 0) {
                Calendar startCalendar = baseRecordFile.getStartTime();
                //年
                int startYear = startCalendar.get(Calendar.YEAR);
                //月,月份是从0开始的
                int startMonth = startCalendar.get(Calendar.MONTH);
                //日
                int startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
                Calendar startCalendar2 = Calendar.getInstance();
                Calendar endCalendar = Calendar.getInstance();
                startCalendar2.set(Calendar.YEAR, startYear);
                startCalendar2.set(Calendar.MONTH, startMonth);
                startCalendar2.set(Calendar.DAY_OF_MONTH, startDay);
                startCalendar2.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar2.set(Calendar.MINUTE, 0);
                // The whole offset is put into seconds, with hour and minute at 0, and the lenient
                // Calendar carries it over. Example: 3,690,000 ms gives 3690 s, which is 01:01:30.
                // Milliseconds keep the value from Calendar.getInstance.
                startCalendar2.set(Calendar.SECOND, playTime / 1000);
                endCalendar.set(Calendar.YEAR, startYear);
                endCalendar.set(Calendar.MONTH, startMonth);
                endCalendar.set(Calendar.DAY_OF_MONTH, startDay);
                endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                endCalendar.set(Calendar.MINUTE, 59);
                endCalendar.set(Calendar.SECOND, 59);
                // For customerId 14, a start before the cut-off from beforeTenDaysStartDate is
                // refused, the UI is reset, and the player created above is left idle.
                if(customerId==14 && startCalendar2.getTimeInMillis()<beforeTenDaysStartDate()){
                    toast("暂不支持观看10天前的录像");
                    stopBackPlay();
                    willPlay = false;
                    return;
                }
                // The range runs to 23:59:59, so playback can go past the end of the selected file
                // within that day.
                mBackPlayer.startPlayback(startCalendar2, endCalendar);
            } else {
                // Without an offset, the file plays from its own start, with the same date cut-off
                // check.
                Calendar startCalendar = baseRecordFile.getStartTime();
                if(customerId==14 &&startCalendar.getTimeInMillis()<beforeTenDaysStartDate()){
                    toast("暂不支持观看10天前的录像");
                    stopBackPlay();
                    willPlay = false;
                    return;
                }
                // Example: a file starting at 08:15:30 sets playTime to ((8×60+15)×60+30)×1000 =
                // 29,730,000 ms, the base that a later stop adds elapsed time to.
                mBackPlayer.startPlayback(baseRecordFile);
                // The offset of the file's own start, from which a stop counts on.
                playTime = ((startCalendar.get(Calendar.HOUR_OF_DAY) * 60 + startCalendar.get(Calendar.MINUTE)) * 60
                        + startCalendar.get(Calendar.SECOND)) * 1000;

            }
            // Set only after startPlayback has been called, so the early returns above leave it
            // false.
            willPlay = true;

        }else{
            // Cloud files ignore playTime and always start from their own beginning.
            mBackPlayer.startPlayback(cloudRecordFile);
            willPlay = true;
        }

    }

    /**
     * 设置回放倍速
     *
     * @return 结果
     */
    private boolean setPlaybackRate(EZConstants.EZPlaybackRate ePlaybackRate) {
        // The rate can only be changed while playback is open; the SDK's result is passed back to
        // the caller.
        if (!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return false;
        }
        return mBackPlayer.setPlaybackRate(ePlaybackRate);
    }

    /**
     * 停止回放
     */
    private void stopBackPlay() {
        // The flags are cleared before the SDK calls, so buttons ignore taps even if the player is
        // null.
        isPlayOpenStatus = false;
        isSoundOpenStatus = false;
        if (mBackPlayer != null) {
            mBackPlayer.closeSound();
            mBackPlayer.stopPlayback();
        }
        mPlayerStopBtn.setBackgroundResource(R.drawable.player_play_selector);
        mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_off_selector);
        mProgressBar.setVisibility(View.GONE);

        mPlayerTopBar.setVisibility(View.GONE);
        mPlayerPlayLargeBtn.setVisibility(View.VISIBLE);
        mBackPlayerSv.setBackgroundColor(Color.BLACK);
        // The offset is always cleared. Callers that need the reached time save playTime before
        // calling here and rebuild it afterwards.
        playTime = 0;
    }


    /**
     * deviceSn, channelNo, deviceCode and channelName are required; a missing one throws, is
     * printed, and leaves the later fields and the title unset. customerId is read only when
     * present.
     */
    private void initData(JSONObject data) {
        try {
            mDeviceSerial = data.getString("deviceSn");
            mChannelNo = data.getInt("channelNo");
            mDeviceCode = data.getString("deviceCode");
            // An empty verify code means the stream is played without one; see startBackPlay.
            isEncrypted = !mDeviceCode.isEmpty();
            mChannelName = data.getString("channelName");
            if (data.opt("customerId") != null) {
                customerId = data.getInt("customerId");
            }
            mPlayerTopChannelName.setText(mChannelName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by BackPlayFragment when a device recording is picked.
     */
    @Override
    public void onLocalBackFileSelected(EZDeviceRecordFile mEZDeviceRecordFile) {
        // Stops any current playback first, so that the status flags start from zero for the new
        // file; playTime starts from zero whether or not it was playing.
        if (isPlayOpenStatus) {
            stopBackPlay();
        }
        playTime = 0;
        this.mEZDeviceRecordFile = mEZDeviceRecordFile;
        isDeviceRecord = true;
        startBackPlay(isEncrypted, mEZDeviceRecordFile, null);


    }

    /**
     * Called by BackPlayFragment when a cloud recording is picked. playTime is not touched here;
     * the cloud path in startBackPlay does not read it.
     */
    @Override
    public void onCloudBackFileSelected(EZCloudRecordFile mEZCloudRecordFile) {
        if (isPlayOpenStatus) {
            stopBackPlay();
        }
        this.mEZCloudRecordFile = mEZCloudRecordFile;
        isDeviceRecord = false;
        startBackPlay(isEncrypted, null, mEZCloudRecordFile);

    }

    /**
     * Picking another day in the fragment stops the current playback and clears the offset, but
     * the last chosen file is kept.
     */
    @Override
    public void onSelectOtherDay() {
        stopBackPlay();

    }

    /**
     * Type 1 comes from the capture button and captureImage, and type 2 from captureImageUpload.
     * The frame is grabbed only after the storage permission is granted.
     */
    public void captureImageLocal(Integer type) {
        if (!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return;
        }


        // requestEach emits one result per permission; the denied branches tell "ask again" apart
        // from "never ask".
        mRxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(permission -> {
            if (permission.granted) {
                // The SDK's snapshot may be null, which saveImageToGallery reports as a failure.
                Bitmap bitmap = mBackPlayer.capturePicture();
                saveImageToGallery(getHostView().getContext(), bitmap, type);
            } else if (permission.shouldShowRequestPermissionRationale) {
                toast("抓图失败，拒绝权限，等待下次询问哦");
            } else {
                toast("抓图失败，不再弹出询问框，请前往APP应用设置中打开相册访问权限");
            }
        });

    }

    /**
     * Writes the bitmap as JPEG at quality 60 into a hik_capture folder at the external storage
     * root. Type 1 and type 2 send the file URI to the page; any other type gets a toast. The
     * result is true only when compress succeeded.
     */
    public boolean saveImageToGallery(Context context, Bitmap bmp, Integer type) {
        // 首先保存图片
        String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "hik_capture";
        // mkdir creates one level only, and its result is not checked; a failed create surfaces as
        // an IOException when the stream opens.
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name is the current time in milliseconds, so two captures in the same millisecond
        // would share a file.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        // The directory is prepared before this check, so a null bitmap still leaves the folder in
        // place.
        if (bmp == null) {
            toast("抓图失败，请稍后再试");
            return false;
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            boolean isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(file);


            //将图片发给Js
            Map<String, Object> map = new HashMap<>();
            map.put("detail", uri.toString());
            // The page is told the URI before the compress result is checked.
            if (type == 1) {

                System.out.println("抓图上传");
                fireEvent("captureImageGallery", map);
            } else if (type == 2) {
                fireEvent("captureImageUpload", map);
            }


            // 通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            // Events already carry the result, so the toast is only for callers other than types 1
            // and 2.
            if (isSuccess) {
                if (type != 1 && type != 2) {
                    toast("图片已保存到相册，请到相册图库中查看");
                }

                return true;
            } else {
                toast("抓图失败，请稍后再试");
                return false;
            }
        } catch (IOException e) {
            toast("抓图失败，请稍后再试");
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Builds a four-choice speed menu anchored to the rate label. Each choice sets the SDK rate,
     * updates the label and closes the popup.
     */
    private void initPlayRatePopWindow(View view) {
        //加载弹出框的布局
        View contentView = LayoutInflater.from(getHostView().getContext()).inflate(R.layout.play_rate_pop, null, false);

        TextView rateOne = contentView.findViewById(R.id.play_rate_one);
        TextView rateFour = contentView.findViewById(R.id.play_rate_four);
        TextView rateEight = contentView.findViewById(R.id.play_rate_eight);
        TextView rateSixteen = contentView.findViewById(R.id.play_rate_sixteen);

        // The last argument makes the popup focusable, so it takes key and touch input while open.
        PopupWindow popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.anim.fade_up);

        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 这里如果返回true的话，touch事件将被拦截
                return false;
            }
        });

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //获取弹出框的高度
        popupWindow.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The popup is measured unconstrained before showing, so its height is known before it is
        // placed.
        int popupHeight = popupWindow.getContentView().getMeasuredHeight();
        // showAsDropDown places the popup below the anchor, so moving it up by its own height plus
        // the control bar's height puts it above the bar, 20 px to the left.
        popupWindow.showAsDropDown(view, -20, -(popupHeight + mPlayerControlLl.getHeight()));

        // The label changes to the chosen speed whatever setPlaybackRate returns.
        rateOne.setOnClickListener(v -> {
            setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1);

            mPlayerPlayRate.setText("x1");
            popupWindow.dismiss();
        });

        rateFour.setOnClickListener(v -> {
            setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4);

            mPlayerPlayRate.setText("x4");

            popupWindow.dismiss();
        });

        rateEight.setOnClickListener(v -> {
            setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8);
            mPlayerPlayRate.setText("x8");

            popupWindow.dismiss();
        });

        rateSixteen.setOnClickListener(v -> {
            setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16);
            mPlayerPlayRate.setText("x16");

            popupWindow.dismiss();
        });
    }

    /**
     * 异步弹出消息
     *
     * @param msg 要弹出的消息
     */
    protected void toast(final String msg) {
        // Nothing is shown once the uni-app instance is gone, so late SDK callbacks after the page
        // closes are dropped.
        if (getInstance() == null || getInstance().isDestroy()) {
            return;
        }
        // Posting to the UI thread lets SDK callbacks and permission results call toast from any
        // thread.
        getInstance().runOnUiThread(() -> {
            Toast.makeText(getHostView().getContext(), msg, Toast.LENGTH_SHORT).show();
        });
    }

    //Activity生命周期

    @Override
    public void onActivityStart() {
        // The helper's start hook runs first; rotation stays off until a play succeeds.
        super.onActivityStart();
        mScreenOrientationHelper.postOnStart();
        mScreenOrientationHelper.disableSensorOrientation();
    }

    /**
     * Matches postOnStart in onActivityStart.
     */
    @Override
    public void onActivityStop() {
        super.onActivityStop();
        mScreenOrientationHelper.postOnStop();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    /**
     * Releases the player and clears keep-screen-on, so the window does not stay awake after the
     * page closes.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mBackPlayer != null) {
            mBackPlayer.release();
        }
        mScreenOrientationHelper.postOnStop();
        mScreenOrientationHelper.disableSensorOrientation();
        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called from the page's back handling; in portrait it does nothing, leaving the page to
     * handle the back press.
     */
    @UniJSMethod()
    public void onBackPress() {
        if (!isPortrait) {
            mScreenOrientationHelper.portrait();
        }
    }

    /**
     * Switches to landscape full screen: the player area fills the window, the panels are hidden,
     * and the current screen size becomes the 1x zoom reference. Setting isFullScreen lets the
     * touch listener start panning and zooming.
     */
    @UniJSMethod()
    public void horizontalScreen() {
        Activity activity = (Activity) getContext();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // The layout params are changed in place and take effect at the next layout pass.
        ViewGroup.LayoutParams landParam = mPlayerAreaRl.getLayoutParams();
        landParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        landParam.width = ViewGroup.LayoutParams.MATCH_PARENT;


        // The date panel and the page buttons are hidden, and the title stops opening the channel
        // picker while in landscape.
        mFragmentContainer.setVisibility(View.GONE);
        mPlayBackPopup.setVisibility(View.GONE);
        mPlayerTopChannelName.setClickable(false);
        mPlayerChangeScore.setVisibility(View.GONE);
        mPlayerBackBtn.setVisibility(View.GONE);


        isPortrait = false;
        //切换时更新屏幕和视频的尺寸
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // In landscape the reference size is the whole screen, so shrink snaps back to full
        // screen.
        videoWidth = screenWidth;
        videoHeight = screenHeight;

        isFullScreen = true;
    }

    /**
     * Restores the portrait layout: a 250 dp player area, the date fragment visible, and zooming
     * turned off.
     */
    @UniJSMethod()
    public void verticalScreen() {
        Activity activity = (Activity) getContext();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup.LayoutParams landParam = mPlayerAreaRl.getLayoutParams();
        // dp2px converts 250 dp to pixels for this screen's density.
        landParam.height = DisplayUtils.dp2px(getContext(), 250);
        landParam.width = ViewGroup.LayoutParams.MATCH_PARENT;


        mFragmentContainer.setVisibility(View.VISIBLE);
        mPlayerTopChannelName.setClickable(true);

        // Mode "2" keeps the page buttons hidden but shows the date popup, since the fragment
        // container above is also made visible.
        if(videoPlayMode.equals("2")){
            mPlayerChangeScore.setVisibility(View.GONE);
            mPlayerBackBtn.setVisibility(View.GONE);
            mPlayerCaptureBtn.setVisibility(View.GONE);
            mPlayBackPopup.setVisibility(View.VISIBLE);

        }

        isPortrait = true;

        // The reference size is read from the surface as it is now, before the new height has been
        // laid out.
        videoWidth = mBackPlayerSv.getWidth();
        videoHeight = mBackPlayerSv.getHeight();
        //切换时更新屏幕的尺寸
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        isFullScreen = false;

    }

    /**
     * Takes the same JSON keys as initData, except customerId. It stops the current stream and
     * restarts the last device file on the new serial and channel, since startBackPlay builds its
     * player from these fields.
     */
    @UniJSMethod()
    public void changeChannel(String data) {
        try {
            // A missing key throws before anything is stopped, leaving the old channel playing and
            // the fields read so far changed.
            JSONObject options = new JSONObject(data);
            mDeviceSerial = options.getString("deviceSn");
            mDeviceCode = options.getString("deviceCode");
            isEncrypted = !mDeviceCode.isEmpty();
            mChannelNo = options.getInt("channelNo");
            mChannelName = options.getString("channelName");

            mPlayerTopChannelName.setText(mChannelName);

            // Rotation stays off until the new stream reports success.
            mScreenOrientationHelper.postOnStop();
            mScreenOrientationHelper.disableSensorOrientation();

            // stopBackPlay resets playTime, so the restart plays the device file from its own
            // start.
            stopBackPlay();
            startBackPlay(isEncrypted, mEZDeviceRecordFile, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles local recording of the playing stream. The first call asks for storage permission
     * and starts recording to a timestamped MP4; the next call stops it and sends the path to the
     * page.
     */
    @UniJSMethod()
    public void record() {
        if (!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return;
        }
        // The path is sent to the page even when stopLocalRecord fails.
        if (isRecordOpenStatus) {
            if (mBackPlayer.stopLocalRecord()) {
                isRecordOpenStatus = false;
                toast("录像关闭成功");

            } else {

                toast("录像关闭失败");

            }
            Map<String, Object> map = new HashMap<>();
            map.put("detail", recordPath);
            fireEvent("videoRecordToGallery", map);
            return;
        }
        mRxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(permission -> {
            if (permission.granted) {

                // Checked again inside the callback, because the permission result arrives later
                // and the state may have changed.
                if (!isRecordOpenStatus) {
                    String recordFile = String.format(
                            "sample_video_%s.mp4",
                            new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    );
                    // Example name: sample_video_20240101123000.mp4, under the public DCIM
                    // folder's sample directory.
                    recordPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/sample/" + recordFile;
                    // The flag is set only when the SDK accepts the file, so a failed start leaves
                    // record ready to try again.
                    if (mBackPlayer.startLocalRecordWithFile(recordPath)) {
                        isRecordOpenStatus = true;
                        toast("开启成功，开始录制");
                        Map<String, Object> map = new HashMap<>();
                        map.put("detail", "success");
                        fireEvent("videoRecordStatus", map);
                    } else {
                        toast("录制开启失败");
                    }
                } else {
                    toast("录像已开启，请勿重复操作");
                }

            } else if (permission.shouldShowRequestPermissionRationale) {
                toast("录像开启失败，拒绝权限，等待下次询问哦");
            } else {
                toast("录像开启失败，不再弹出询问框，请前往APP应用设置中打开相册访问权限");
            }
        });
    }

    /**
     * Same capture as the button, but the URI is sent to the page as captureImageUpload.
     */
    @UniJSMethod()
    public void captureImageUpload() {
        captureImageLocal(2);
    }

    /**
     * Same as the capture button: type 1, event captureImageGallery.
     */
    @UniJSMethod()
    public void captureImage() {
        captureImageLocal(1);
    }

    /**
     * Opens the date panel from the page, with the same effect as the score toggle's opening
     * branch.
     */
    @UniJSMethod()
    public void selectDatePopup() {
        mFragmentContainer.setVisibility(View.VISIBLE);
        mPlayBackPopup.setVisibility(View.VISIBLE);

        Map<String, Object> map = new HashMap<>();
        isScoreMode = false;
        map.put("detail", "false");
        fireEvent("changeScoreOperate", map);
    }

    //手势识别触摸监听

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false leaves the event unconsumed; the gesture methods here take no action.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    // 计算两点的距离
    @SuppressLint("FloatMath")
    private float spacing(MotionEvent event) {
        // Distance between the first two pointers. Example: pointers at (0, 0) and (30, 40) give
        // 50.
        float x;
        float y;
        // With one pointer, both deltas are 0, so the distance is 0 and the move thresholds in the
        // touch listener are never passed.
        if (event.getPointerCount() > 1) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        } else {
            x = 0;
            y = 0;
        }
        return (float) Math.sqrt(x * x + y * y);

    }

    // 计算两点的中点 的坐标
    private PointF getMid(MotionEvent event) {
        // The average of the first two pointers, in the view's coordinates. It needs at least two
        // pointers, and is only called on pointer down.
        float midx = event.getX(1) + event.getX(0);
        float midy = event.getY(1) + event.getY(0);
        return new PointF(midx / 2, midy / 2);
    }

    /**
     * 放大
     *
     * @param view 目标view
     * @param cenX 缩放中心的x坐标
     * @param cenY 缩放中心的y坐标
     */
    private void enlarge(SurfaceView view, int cenX, int cenY) {
        // Stops growing once either side reaches 8x the reference size.
        if ((view.getWidth() >= videoWidth * MAX_SCALE) || (view.getHeight() >= videoHeight * MAX_SCALE)) {
            return;
        }
        // Each edge moves away from the centre by 5% of its distance to it. Example: left 0, right
        // 1000, centre 400 gives left -20, right 1030, so the width grows by 50.
        int left = view.getLeft() - (int) ((cenX - view.getLeft()) * ZOOM_STEP);
        int top = view.getTop() - (int) ((cenY - view.getTop()) * ZOOM_STEP);
        int right = view.getRight() + (int) ((view.getRight() - cenX) * ZOOM_STEP);
        int bottom = view.getBottom() + (int) ((view.getBottom() - cenY) * ZOOM_STEP);
        // The buffer stays at the reference size while the view frame grows, so the picture is
        // scaled up rather than re-rendered larger.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        setSurfaceView(view, left, top, right, bottom);
    }

    /**
     * Moves each edge toward the zoom centre by 5% of its distance, the reverse of enlarge.
     */
    private void shrink(SurfaceView view, int cenX, int cenY) {
        // At or below 1x, the view snaps back to the reference size, centred in the player area,
        // and the pinch flag is cleared.
        if ((view.getWidth() <= videoWidth * MIN_SCALE) || (view.getHeight() <= videoHeight * MIN_SCALE)) {
            // 如果缩小后的尺寸小于等于初始尺寸 恢复初始的宽高 并居中
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
            // Centres the reference size in the player area. In landscape both sizes match the
            // screen, so this gives 0, 0.
            int left = (mPlayerAreaRl.getWidth() - videoWidth)/2;
            int top = (mPlayerAreaRl.getHeight() - videoHeight)/2;
            int right = left + videoWidth;
            int bottom = top + videoHeight;
            setSurfaceView(view, left, top, right,
                    bottom);
            statusScroll = false;
            return;

        }
        // The buffer keeps the reference size, matching enlarge.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        // Before shrinking, the edges are pinned so that the view covers the whole player area. The
        // step then pulls each edge 5% toward the centre.
        if (view.getLeft() > 0) {
            view.setLeft(0);
        }
        if (view.getTop() > 0) {
            view.setTop(0);
        }
        if (view.getRight() < mPlayerAreaRl.getWidth()) {
            view.setRight(mPlayerAreaRl.getWidth());
        }
        if (view.getBottom() < mPlayerAreaRl.getHeight()) {
            view.setBottom(mPlayerAreaRl.getHeight());
        }
        // 缩小实际采用的是 放大的反比例函数 所以点（x,y）处缩小的宽高 与点（-x,-y）处放大的宽高一致
        int left = view.getLeft() + (int) ((cenX - view.getLeft()) * ZOOM_STEP);
        // Example: left -20, right 1030, centre 400 gives left -20 + 21 = 1 and right 1030 - 31 =
        // 999 (int truncation), taking the view back to about 998 wide.
        int top = view.getTop() + (int) ((cenY - view.getTop()) * ZOOM_STEP);
        int right = view.getRight() - (int) ((view.getRight() - cenX) * ZOOM_STEP);
        int bottom = view.getBottom() - (int) ((view.getBottom() - cenY) * ZOOM_STEP);
        setSurfaceView(view, left, top, right, bottom);

    }

    /**
     * Moves the frame by setting the four edges directly, without asking the parent for a new
     * layout.
     */
    private void setSurfaceView(SurfaceView view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    /**
     * Pans the zoomed view by the finger's raw movement. The view is clamped so it always covers
     * the screen: left and top never go above 0, and right and bottom never go below the screen
     * size.
     */
    private void drag(MotionEvent event, SurfaceView view, int lastX, int lastY) {
        /*
         * 只有surfaceview的宽高大于初始视频的宽高时才允许拖动，否则禁止拖动
         */
        if (view.getWidth() > videoWidth && view.getHeight() > videoHeight) {
            // Raw coordinates are used because the view itself moves under the finger, which would
            // skew view-relative ones.
            int dx = (int) event.getRawX() - lastX;
            int dy = (int) event.getRawY() - lastY;

            int left = view.getLeft() + dx;
            int top = view.getTop() + dy;
            int right = view.getRight() + dx;
            int bottom = view.getBottom() + dy;
            // Example: width 2000, screen 1080, left -30 and dx +50 give left 20, clamped to 0
            // with right 2000; a later dx of -1000 would give right 1000, clamped to 1080 with
            // left -920.
            if (left > 0) {
                left = 0;
                right = left + view.getWidth();
            }
            if (right < screenWidth) {
                right = screenWidth;
                left = right - view.getWidth();
            }
            if (top > 0) {
                top = 0;
                bottom = top + view.getHeight();
            }
            if (bottom < screenHeight) {
                bottom = screenHeight;
                top = bottom - view.getHeight();
            }
            // layout applies all four edges at once.
            view.layout(left, top, right, bottom);
        }
    }

    // 11天前当天的23:59:59
    private long beforeTenDaysStartDate(){
        // The time of day is overwritten below, so only the date and the milliseconds are kept
        // from the current moment.
        Calendar beforeTenDays = Calendar.getInstance();
        // The lenient Calendar rolls back across month ends. On the 5th, 5 - 11 = -6 gives a date
        // six days before the end of the previous month (plus the final day).
        beforeTenDays.set(Calendar.DAY_OF_MONTH,beforeTenDays.get(Calendar.DATE) - 11);
        beforeTenDays.set(Calendar.HOUR_OF_DAY, 23);
        beforeTenDays.set(Calendar.MINUTE, 59);
        beforeTenDays.set(Calendar.SECOND, 59);
        // Compared against a playback start time in startBackPlay for the customerId 14 check.
        return beforeTenDays.getTimeInMillis();
    }

    /**
     * 海康surfaceview
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {

    }

    /**
     * Playback is restarted and stopped with the surface by the anonymous callback added in
     * initListeners.
     */
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

    }
}
