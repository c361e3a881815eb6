/*
 * Shows a live camera stream inside a uni-app page and reports player results and user actions to
 * JS through fireEvent. The data prop binds views, parses device serial, verification code and
 * channel, and registers listeners. The first surface creation then looks up device info through
 * an Observable, records talk, PTZ and quality support, and starts two players on the same
 * channel: one draws video and one carries voice talk. Destroying the surface stops play and
 * remembers whether it was playing, so the next creation can restart it. JS methods drive capture,
 * recording, channel switching, orientation layout, PTZ and talk, and a touch listener zooms and
 * drags the surface only in full screen.
 */
package com.dalsabex.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dobay.com.hik.video.R;
import com.dalsabex.video.util.DisplayUtils;
import com.dalsabex.video.util.RxUtils;
import com.dalsabex.video.util.ScreenOrientationHelper;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudOpenSDKListener;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.ptz.PTZAction;
import com.hikvision.cloud.sdk.core.ptz.PTZCommand;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZVideoQualityInfo;
import com.videogo.widget.CheckTextButton;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * uni-app component showing a cloud camera live stream. setData must run before any other entry
 * point but setPlayMode, because it binds every view field used elsewhere (setPlayMode binds them
 * too when it comes first). Results go to JS as events: playStatus,
 * talkStatusSync, videoTalkPopup, getTalkAbility, capture and record events.
 */
public class HikVideoPlugin extends UniComponent<View>
        implements GestureDetector.OnGestureListener, SurfaceHolder.Callback {

    /**
     * Stored by setPlayMode and read only by verticalScreen, where "2" hides more controls than
     * any other value.
     */
    private String videoPlayMode = "1"; // 播放模式
    private SurfaceView mSurfaceView;                 // SurfaceView
    /**
     * Draws to mSurfaceView. It stays null until the first successful device lookup, and startPlay
     * replaces it on each new play.
     */
    private CloudVideoPlayer mRealPlayer;     // 播放器对象
    /**
     * A second player created on the same serial and channel, used only for voice talk. startPlay
     * creates and replaces it together with mRealPlayer, so both are null or both are set.
     */
    private CloudVideoPlayer mTalkPlayer;     // 对讲播放器对象

    private RelativeLayout mPlayerPlayLargeBtn;         // 大播放按钮
    private ProgressBar mProgressBar;                 // 加载进度条

    // 播放器控制面板
    private LinearLayout mPlayerControlLl;             // 控制面板
    private LinearLayout mPlayerTopBar;             // 顶部栏
    private ImageView mPlayerStopBtn;                 // 停止按钮
    private ImageView mPlayerSoundBtn;                 // 声音按钮
    private ImageView mPlayerCaptureBtn;                 // 截屏按钮
    private TextView mVideoLevelStatusTv;           // 流畅标清高清按钮
    private CheckTextButton mPlayerFullScreenBtn;    // 全屏
    private RelativeLayout mCloudOperate;         // 云台控制
    private RelativeLayout mPlayerAreaRl;           // 播放器区域
    private RelativeLayout mNavigateBack;           // 播放返回
    private TextView mPlayerTopChannelName;
    private ImageView mPlayerBackBtn;           // 播放返回按钮
    private TextView mPlayerChangeScore;     // 变清晰率
    private TextView mPlayerPlayRate;     // 播放速率
    private ImageView mPlayerTalkUnactiveBtn;      // 对讲开闭

    /**
     * Set when a recording starts and sent with the videoRecordToGallery event when record() stops
     * it.
     */
    private String recordPath;   // 录像文件存储路径

    private EZDeviceInfo mDeviceInfo;        // 设备信息对象
    private String mChannelName;
    private String mChannelId;

    private Disposable mPlayerDeviceInfoDisposable; // rxjava
    private Disposable mPlayerLevelSettingDisposable; // rxjava

    /**
     * True until the first surfaceCreated. That first callback starts the device lookup, and later
     * ones only restart play.
     */
    private boolean isHolderFirstCreated = true;
    /**
     * Set true by onRealPlaySuccess and by the stop button, and false on stop or failure. Capture,
     * record, PTZ and talk entry points refuse to run while it is false.
     */
    private boolean isPlayOpenStatus; // 播放开启状态
    /**
     * Copied from isPlayOpenStatus when the surface is destroyed, so the next surface creation
     * knows whether to restart play.
     */
    private boolean isOldPlaying; // 暂停播放状态
    private boolean isSoundOpenStatus; // 声音开启状态
    private boolean isRecordOpenStatus; // 录像开启状态
    private boolean isTalkOpenStatus; // 对讲开启状态
    private boolean isFullScreen;
    private boolean isEncrypted = false; // 是否加密

    /**
     * Base size for zooming. horizontalScreen sets it to the screen size and verticalScreen to the
     * surface size. Enlarging stops at MAX_SCALE times this size, and shrinking snaps back to it.
     */
    private int videoWidth;
    private int videoHeight;// 实际分辨率
    private int lastX;
    private int lastY;// 拖动控件时的x和y坐标
    /**
     * Read in initViews and again on each orientation switch. drag keeps the surface edges from
     * moving inside these bounds.
     */
    private int screenWidth;
    private int screenHeight;//屏幕宽高

    private RxPermissions mRxPermissions;

    private ScreenOrientationHelper mScreenOrientationHelper = null;// 设备翻转
    private EZConstants.EZTalkbackCapability mTalkAbility;// 对讲能力
    private ArrayList<EZVideoQualityInfo> mVideoQualityList;// 支持清晰度列表
    /**
     * Starts at the fluent level and is overwritten by the camera's level on each device lookup.
     * setVideoLevel compares against it to reject a request for the level already in use.
     */
    private int mCurrentLevelQuality = EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET
            .getVideoLevel();// 清晰度等级

    private String mDeviceSerial;
    private String mDeviceCode;
    private int mChannelNo;

    private AlertDialog mChannelNameAlertDialog;
    /**
     * Set false by horizontalScreen and true by verticalScreen. The back area and onBackPress call
     * portrait() only while it is false.
     */
    private boolean isPortrait = true;// true 纵 false 横

    /**
     * Copied from device info on each lookup. cloudTouchStart, cloudTouchStop and cloudZoom refuse
     * to send commands while it is false.
     */
    private boolean isSupportPTZ;   // 是否支持云台操作

    public HikVideoPlugin(UniSDKInstance uniSDKInstance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(uniSDKInstance, parent, basicComponentData);
    }

    /**
     * Inflates the whole player layout as the host view; initViews later finds every child view in
     * it.
     */
    @Override
    protected View initComponentHostView(Context context) {
        // 最外侧容器
        return View.inflate(context, R.layout.video_real_play, null);
    }

    // 初始化视频
    private void initPlayer() {
        // Called from initData, so the callback is registered only after the device keys are
        // parsed. Play starts through this callback and not directly from setData.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The first creation fetches device info, which then starts play. Later creations,
                // such as after the page returns, restart only if play was on when the surface
                // went away.
                if (isHolderFirstCreated) {
                    isHolderFirstCreated = false;
                    getDeviceInfo();
                } else if (isOldPlaying) {
                    startPlay(isEncrypted);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The flag is copied before stopPlay. The play flag itself is cleared later, in
                // onStopRealPlaySuccess.
                isOldPlaying = isPlayOpenStatus;
                stopPlay();
            }
        });
    }

    // 获取设备信息并开始播放
    private void getDeviceInfo() {
        // The blocking SDK lookup runs inside the Observable, and the result goes through
        // RxUtils.io2Main() to the observer. A null result becomes onError with a bare Throwable,
        // and onError does nothing, so play never starts and no playStatus event fires. RxJava
        // drops the onComplete that follows onError.
        mPlayerDeviceInfoDisposable = Observable.create((ObservableOnSubscribe<EZDeviceInfo>) emitter -> {
            EZDeviceInfo one = CloudOpenSDK.getEZDeviceInfo(mDeviceSerial);
            if (one != null) {
                emitter.onNext(one);
            } else {
                emitter.onError(new Throwable());
            }
            emitter.onComplete();
        }).compose(RxUtils.io2Main()).subscribeWith(new DisposableObserver<EZDeviceInfo>() {
            @Override
            public void onNext(EZDeviceInfo ezDeviceInfo) {
                // 获取设备信息
                mDeviceInfo = ezDeviceInfo;
                // 对讲
                mTalkAbility = mDeviceInfo.isSupportTalk();
                //云台
                isSupportPTZ = mDeviceInfo.isSupportPTZ();
                // 获取摄像通道信息
                List<EZCameraInfo> cameraInfoList = mDeviceInfo.getCameraInfoList();
                // A device with no camera list returns before startPlay, so nothing plays.
                if (cameraInfoList == null) {
                    return;
                }
                // Only the camera whose number equals mChannelNo sets the quality list and label.
                // If no camera matches, the list keeps its earlier value, which is null on the
                // first lookup, but play still starts.
                for (EZCameraInfo cameraInfo : cameraInfoList) {
                    if (cameraInfo.getCameraNo() == mChannelNo) {
                        // 获取对应通道清晰度
                        mVideoQualityList = cameraInfo.getVideoQualityInfos();
                        //获取当前播放画面等级
                        mCurrentLevelQuality = cameraInfo.getVideoLevel().getVideoLevel();
                        // A level equal to none of the four compared values keeps this first
                        // label.
                        String currQuality = "流畅";
                        if (mCurrentLevelQuality == EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET
                                .getVideoLevel()) {
                            currQuality = "流畅";
                        } else if (mCurrentLevelQuality == EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED.getVideoLevel()) {
                            currQuality = "均衡";
                        } else if (mCurrentLevelQuality == EZConstants.EZVideoLevel.VIDEO_LEVEL_HD
                                .getVideoLevel()) {
                            currQuality = "高清";
                        } else if (mCurrentLevelQuality == EZConstants.EZVideoLevel.VIDEO_LEVEL_SUPERCLEAR
                                .getVideoLevel()) {
                            currQuality = "超清";
                        }
                        mVideoLevelStatusTv.setText(currQuality);
                    }
                }
                // Reached on every successful lookup, including those started by setVideoLevel and
                // changeChannel, so each of these paths rebuilds both players.
                startPlay(isEncrypted);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    // 开始播放
    private void startPlay(boolean isEncrypted) {
        // 释放上一次的播放器
        if (mRealPlayer != null) {
            // Releasing both players before creating new ones keeps only one pair alive. Checking
            // mRealPlayer alone is enough because the two are always assigned in the same call.
            mRealPlayer.release();
            mTalkPlayer.release();
        }
        // 创建播放器   初始化播放器
        mRealPlayer = CloudOpenSDK.getInstance().createPlayer(mDeviceSerial, mChannelNo);
        mRealPlayer.setSurfaceHolder(mSurfaceView.getHolder());
        // 创建对讲播放器
        mTalkPlayer = CloudOpenSDK.getInstance().createPlayer(mDeviceSerial, mChannelNo);
        mTalkPlayer.setOnVoicTalkListener(onVoiceTalkListener);
        //设置播放器校验码
        mRealPlayer.setPlayVerifyCode(mDeviceCode);
        mTalkPlayer.setPlayVerifyCode(mDeviceCode);
        // 关闭声音
        mRealPlayer.closeSound();
        mRealPlayer.startRealPlay();
        mPlayerPlayLargeBtn.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        final Activity activity = (Activity) getContext();
        mRealPlayer.setOnRealPlayListener(new CloudOpenSDKListener.OnRealPlayListener() {
            @Override
            public void onRealPlaySuccess() {
                // The screen stays on only while the stream plays. The orientation sensor is
                // enabled only after a success, which pairs with onActivityStart turning it off.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mScreenOrientationHelper.enableSensorOrientation();
                isPlayOpenStatus = true;
                mPlayerPlayLargeBtn.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                if (mRealPlayer.openSound()) {
                    isSoundOpenStatus = true;
                }
                mPlayerStopBtn.setBackgroundResource(R.drawable.player_stop_selector);
                Map<String, Object> data = new HashMap<>();
                data.put("detail", "success");
                fireEvent("playStatus", data);
            }

            @Override
            public void onStopRealPlaySuccess() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                isPlayOpenStatus = false;
                isSoundOpenStatus = false;
                mPlayerControlLl.setVisibility(View.GONE);
                mPlayerPlayLargeBtn.setVisibility(View.VISIBLE);
                mPlayerStopBtn.setBackgroundResource(R.drawable.player_play_selector);
                Map<String, Object> data = new HashMap<>();
                data.put("detail", "error");
                fireEvent("playStatus", data);
            }

            @Override
            public void onRealPlayFailed(int code, String module, String errorDes, String solution) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                isPlayOpenStatus = false;
                isSoundOpenStatus = false;
                mProgressBar.setVisibility(View.GONE);
                mPlayerTopBar.setVisibility(View.VISIBLE);
                Map<String, Object> data = new HashMap<>();
                data.put("detail", "error");
                fireEvent("playStatus", data);
                // For these two codes the player is left as it is and only a short toast shows.
                // Any other code shows the SDK's error text in a long toast and then calls
                // stopPlay.
                if (code == 400035 || code == 400036) {
                    toast("设备验证码错误");
                } else {
                    longToast(String.format("播放失败,请重试,失败原因：%s", errorDes));
                    stopPlay();
                }
            }

            @Override
            public void onVideoSizeChanged(int i, int i1) {
            }
        });
    }

    // 停止播放
    private void stopPlay() {
        // The guard checks only mRealPlayer. startPlay always assigns both players in the same
        // call. The play state flags are reset in onStopRealPlaySuccess; the record flag is reset
        // here, with the recording.
        if (null != mRealPlayer) {
            mRealPlayer.closeSound();
            mRealPlayer.stopRealPlay();
            mTalkPlayer.stopVoiceTalk();
            if (isRecordOpenStatus) {
                mRealPlayer.stopLocalRecord();
                isRecordOpenStatus = false;
            }
        }
    }

    // 初始化视频组件
    private void initViews() {
        // Runs only on API level M (23) and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity)getContext()).getWindow().setStatusBarColor(Color.WHITE); //设置自定义状态栏的颜色
        }
        // Every view field used by the listeners, the JS methods and the zoom code is bound here.
        // Calling any of them before initViews hits null fields.
        mSurfaceView = getHostView().findViewById(R.id.realplay_id_surface_v);
        mPlayerPlayLargeBtn = getHostView().findViewById(R.id.player_play_btn);
        mProgressBar = getHostView().findViewById(R.id.realplay_id_pb);
        mPlayerControlLl = getHostView().findViewById(R.id.play_control_bar);
        mPlayerTopBar = getHostView().findViewById(R.id.play_top_bar);
        mPlayerStopBtn = getHostView().findViewById(R.id.play_stop_btn);
        mPlayerSoundBtn = getHostView().findViewById(R.id.play_sound_btn);
        mPlayerCaptureBtn = getHostView().findViewById(R.id.play_capture_btn);
        mPlayerBackBtn = getHostView().findViewById(R.id.play_back_btn);
        mVideoLevelStatusTv = getHostView().findViewById(R.id.realplay_id_level_status);
        mPlayerFullScreenBtn = getHostView().findViewById(R.id.fullscreen_button);
        mCloudOperate = getHostView().findViewById(R.id.play_top_channel_edit);
        mPlayerAreaRl = getHostView().findViewById(R.id.realplay_player_area);
        mNavigateBack = getHostView().findViewById(R.id.play_navigate_back);
        mPlayerTopChannelName = getHostView().findViewById(R.id.play_top_channel_name);
        mPlayerChangeScore = getHostView().findViewById(R.id.play_change_score);
        mPlayerTalkUnactiveBtn = getHostView().findViewById(R.id.play_talk_unactive);
        mPlayerPlayRate = getHostView().findViewById(R.id.backplay_id_play_rate);

        mPlayerChangeScore.setVisibility(View.GONE);
        mPlayerPlayRate.setVisibility(View.GONE);

        // The helper needs the full-screen button and the activity. RxPermissions is bound to the
        // activity so later requestEach calls can show the runtime prompt.
        mScreenOrientationHelper = new ScreenOrientationHelper((Activity) getContext(),
                mPlayerFullScreenBtn);
        mRxPermissions = new RxPermissions((Activity) getContext());
        // The holder is kept for zooming, which calls setFixedSize on it. The component's own
        // SurfaceHolder callbacks are empty; play control lives in the callback from initPlayer.
        surfaceHolder = mSurfaceView.getHolder();
        surfaceHolder.addCallback(this);
        mSurfaceView.setKeepScreenOn(true);

        Activity activity = (Activity) getContext();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The starting screen size in pixels, refreshed by horizontalScreen and verticalScreen.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    // 初始化数据  获取设备序列号与通道号
    private void initData(JSONObject options) {
        // getString and getInt throw when a required key is missing. The catch then skips
        // initPlayer, so no surface callback is registered and nothing plays. channelId is
        // optional and keeps its earlier value when absent.
        try {
            mDeviceSerial = options.getString("deviceSn"); // 设备序列号
            mDeviceCode = options.getString("deviceCode"); // 设备验证码
            mChannelNo = options.getInt("channelNo"); // 通道号
            mChannelName = options.getString("channelName"); // 通道名称
            if (options.opt("channelId") != null) {
                mChannelId = options.getString("channelId");
            }
            mPlayerTopChannelName.setText(mChannelName); // 设备通道名称
            initPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initListener() {
        // Restarting goes through startPlay, which releases and recreates both players.
        mPlayerPlayLargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlay(isEncrypted);
            }
        });

        // Taps toggle the control bar and the top bar together, and only while playing.
        mSurfaceView.setOnClickListener(view -> {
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

        // The flag flips at once instead of waiting for the listener. After a restart it reads
        // true before success, and onRealPlayFailed sets it back to false if play fails.
        mPlayerStopBtn.setOnClickListener(view -> {
            if (isPlayOpenStatus) {
                stopPlay();
                isPlayOpenStatus = false;
            } else {
                startPlay(isEncrypted);
                isPlayOpenStatus = true;
            }
        });

        // The flag and icon change only when the SDK call returns true. A toast reports the result
        // either way.
        mPlayerSoundBtn.setOnClickListener(view -> {
            if (!isPlayOpenStatus) {
                return;
            }
            String msg;
            if (isSoundOpenStatus) {
                if (mRealPlayer.closeSound()) {
                    msg = "声音关闭成功";
                    isSoundOpenStatus = false;
                    mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_off_selector);
                } else {
                    msg = "声音关闭失败";
                }
            } else {
                if (mRealPlayer.openSound()) {
                    msg = "声音开启成功";
                    isSoundOpenStatus = true;
                    mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_selector);
                } else {
                    msg = "声音开启失败";
                }
            }
            toast(msg);
        });

        // Type 1 makes saveImageToGallery fire captureImageGallery.
        mPlayerCaptureBtn.setOnClickListener(view -> capture(1));

        mVideoLevelStatusTv.setOnClickListener(view -> initVideoLevelPopWindow(view));

        // In landscape the back area returns to portrait; in portrait it goes back in the
        // activity.
        mNavigateBack.setOnClickListener(view -> {
            if(!isPortrait) {
                mScreenOrientationHelper.portrait();
            } else {
                ((Activity) getContext()).onBackPressed();
            }
        });

        // These three buttons send events with no data, leaving the action to the JS page.
        mCloudOperate.setOnClickListener(view -> fireEvent("openCloudOperate", null));

        mPlayerTopChannelName.setOnClickListener(view -> fireEvent("changeChannelOperate", null));

        // Going to playback is refused while a talk session is on.
        mPlayerBackBtn.setOnClickListener(view -> {
            if(isTalkOpenStatus) {
                toast("对讲中，请先关闭对讲");
                return;
            }
            fireEvent("toPlayBackPage", null);
        });

        // A tap while talking stops talk right away. Otherwise it asks for RECORD_AUDIO. Full
        // duplex starts talk here, half duplex passes the capability name to JS through
        // videoTalkPopup, and any other capability shows the unsupported toast. isTalkOpenStatus
        // is also set by the talk listener callbacks.
        mPlayerTalkUnactiveBtn.setOnClickListener(view -> {
            if (isTalkOpenStatus) {
                mTalkPlayer.stopVoiceTalk();
                mPlayerTalkUnactiveBtn.setBackgroundResource(R.drawable.play_talk_unactive);
                isTalkOpenStatus = false;
            } else {
                mRxPermissions.requestEach(Manifest.permission.RECORD_AUDIO).subscribe(permission -> {
                    if (permission.granted) {
                        if (mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex) {
                            if (mTalkPlayer == null) {
                                return;
                            }
                            mTalkPlayer.setOnVoicTalkListener(onVoiceTalkListener);
                            mTalkPlayer.startVoiceTalk();
                            mPlayerTalkUnactiveBtn.setBackgroundResource(R.drawable.play_talk_active);

                            isTalkOpenStatus = true;
                        } else if (mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("detail", mTalkAbility.toString());
                            fireEvent("videoTalkPopup", data);
                        } else {
                            toast("该设备不支持对讲功能");
                        }
                    } else {
                        // RxPermissions reports true when the user denied but can still be asked
                        // again. False after a denial means the system will not ask again, so the
                        // toast points to the app settings.
                        if (permission.shouldShowRequestPermissionRationale) {
                            toast("对讲开启失败，拒绝权限，等待下次询问哦");
                        } else {
                            toast("对讲开启失败，不再弹出询问框，请前往APP应用设置中打开此权限");
                        }
                    }
                });
            }
        });

        // The touch listener acts only in full screen. Outside it the listener returns false, so
        // the click listener above still toggles the bars.
        mSurfaceView.setOnTouchListener(surfaceViewTouchListener); // 监听手势

    }

    // 对讲监听器
    private CloudOpenSDKListener.OnVoiceTalkListener onVoiceTalkListener = new CloudOpenSDKListener.OnVoiceTalkListener() {
        // On talk start, live sound is closed so the speaker does not feed back into the call. A
        // half duplex device also gets its talk status set. JS receives talkStatusSync with
        // "true".
        @Override
        public void onStartVoiceTalkSuccess() {
            isTalkOpenStatus = true;
            if (isSoundOpenStatus) {
                isSoundOpenStatus = false;
                mRealPlayer.closeSound();
            }
            if(mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex) {
                mTalkPlayer.setVoiceTalkStatus(true);
            }
            toast("对讲开启成功，请开始对讲");
            Map<String, Object> data = new HashMap<>();
            data.put("detail", "true");
            fireEvent("talkStatusSync", data);
        }

        // Sound is reopened whenever the flag is false, so live audio is on after talk ends even
        // if it was muted before talk began. JS receives talkStatusSync with "false".
        @Override
        public void onStopVoiceTalkSuccess() {
            isTalkOpenStatus = false;
            mPlayerTalkUnactiveBtn.setBackgroundResource(R.drawable.play_talk_unactive);
            if (!isSoundOpenStatus) {
                isSoundOpenStatus = true;
                mRealPlayer.openSound();
            }
            toast("对讲关闭成功");
            Map<String, Object> data = new HashMap<>();
            data.put("detail", "false");
            fireEvent("talkStatusSync", data);
        }

        @Override
        public void onVoiceTalkFail(int code, String module, String errorDes, String solution) {
            // A failure only shows the SDK's error text. The flags and the talk icon stay as they
            // were.
            toast(errorDes);
        }
    };

    // 初始化组件、数据与监听
    @UniComponentProp(name = "data")
    public void setData(String data) {
        // The order matters: views first, because initData writes to the channel name view and
        // initListener uses every bound view. A JSON parse error skips both later steps. initData
        // catches its own errors, so listeners are still registered when a key is missing.
        try {
            initViews();
            JSONObject options = new JSONObject(data);
            initData(options);
            initListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置播放模式
    @UniComponentProp(name = "playMode")
    public void setPlayMode(String playMode) {
        // Kept for verticalScreen, which reads the mode again whenever the page returns to
        // portrait.
        this.videoPlayMode = playMode;
        // The page may set playMode before data: the views are bound first.
        if (mCloudOperate == null) {
            initViews();
        }
        // Either value hides the PTZ entry, the playback button, capture and talk.
        // horizontalScreen shows capture again.
        if (playMode.equals("1")) {
            mCloudOperate.setVisibility(View.INVISIBLE);
            mPlayerBackBtn.setVisibility(View.GONE);
            mPlayerCaptureBtn.setVisibility(View.GONE);
            mPlayerTalkUnactiveBtn.setVisibility(View.GONE);
        } else {
            mCloudOperate.setVisibility(View.INVISIBLE);
            mPlayerBackBtn.setVisibility(View.GONE);
            mPlayerCaptureBtn.setVisibility(View.GONE);
            mPlayerTalkUnactiveBtn.setVisibility(View.GONE);
        }
    }

    // 设备清晰度列表弹框
    private void initVideoLevelPopWindow(View view) {
        System.out.println("设备清晰度列表");
        // No list before the device lookup, or when no camera matches the channel.
        if (mVideoQualityList == null) {
            return;
        }
        // The popup is inflated fresh on every click. All four buttons start hidden and are shown
        // only for quality names in the device list, so a name that matches no case leaves its
        // button hidden.
        View mVideoLevelPop = LayoutInflater.from(getHostView().getContext()).inflate(R.layout.video_level_pop, null, false);
        // 流畅标清高清按钮
        TextView mRealplayFlunetBtn = mVideoLevelPop.findViewById(R.id.realplay_level_flunet_btn);
        TextView mRealplayBalancedBtn = mVideoLevelPop.findViewById(R.id.realplay_level_balanced_btn);
        TextView mRealplayHdBtn = mVideoLevelPop.findViewById(R.id.realplay_level_hd_btn);
        TextView mRealplaySuperclearBtn = mVideoLevelPop.findViewById(R.id.realplay_level_superclear_btn);
        mRealplayFlunetBtn.setVisibility(View.GONE);
        mRealplayBalancedBtn.setVisibility(View.GONE);
        mRealplayHdBtn.setVisibility(View.GONE);
        mRealplaySuperclearBtn.setVisibility(View.GONE);
        for (EZVideoQualityInfo video : mVideoQualityList) {
            switch (video.getVideoQualityName()) {
                case "流畅":
                    mRealplayFlunetBtn.setVisibility(View.VISIBLE);
                    break;
                case "均衡":
                    mRealplayBalancedBtn.setVisibility(View.VISIBLE);
                    break;
                case "高清":
                    mRealplayHdBtn.setVisibility(View.VISIBLE);
                    break;
                case "超清":
                    mRealplaySuperclearBtn.setVisibility(View.VISIBLE);
                    break;
            }
        }
        @SuppressLint("WrongConstant")
        PopupWindow mVideoLevelPopWindow = new PopupWindow(mVideoLevelPop, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mVideoLevelPopWindow.setAnimationStyle(R.anim.fade_up);
        mVideoLevelPopWindow.setTouchable(true);
        mVideoLevelPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // 点击外部消失 设置了 setBackgroundDrawable 才有效
        mVideoLevelPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置好参数之后再show
        mVideoLevelPopWindow.getContentView().measure(0, 0);
        // measure(0, 0) measures without limits, so the content height is known before the popup
        // is shown. showAsDropDown places it below the anchor, and the negative offset lifts it
        // above both itself and the control bar. For example, a popup 300 px tall and a bar 120 px
        // tall give a y offset of -420.
        mVideoLevelPopWindow.showAsDropDown(view, -20, -(mVideoLevelPopWindow.getContentView().getMeasuredHeight() + mPlayerControlLl.getHeight()));
        // Each button checks the level against the device list, switches only if the device lists
        // it, and dismisses the popup in every case.
        mRealplayFlunetBtn.setOnClickListener(flunetBtnView -> {
            // 设置流畅
            if (!containVideoLevel(EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET
                    .getVideoLevel())) {
                toast("该设备不支持切流畅清晰度");
            } else {
                setVideoLevel("流畅",EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET
                        .getVideoLevel());
            }
            mVideoLevelPopWindow.dismiss();
        });

        mRealplayBalancedBtn.setOnClickListener(balancedBtnView -> {
            // 设置均衡
            if (!containVideoLevel(EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED
                    .getVideoLevel())) {
                toast("该设备不支持切均衡清晰度");
            } else {
                setVideoLevel( "均衡",EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED
                        .getVideoLevel());
            }
            mVideoLevelPopWindow.dismiss();
        });

        mRealplayHdBtn.setOnClickListener(hdBtnView -> {
            // 设置高清
            if (!containVideoLevel(EZConstants.EZVideoLevel.VIDEO_LEVEL_HD
                    .getVideoLevel())) {
                toast("该设备不支持切高清清晰度");
            } else {
                setVideoLevel("高清", EZConstants.EZVideoLevel.VIDEO_LEVEL_HD
                        .getVideoLevel());
            }
            mVideoLevelPopWindow.dismiss();
        });

        mRealplaySuperclearBtn.setOnClickListener(superclearBtnView -> {
            // 设置超清
            if (!containVideoLevel(EZConstants.EZVideoLevel.VIDEO_LEVEL_SUPERCLEAR
                    .getVideoLevel())) {
                toast("该设备不支持切超清清晰度");
            } else {
                setVideoLevel( "超清", EZConstants.EZVideoLevel.VIDEO_LEVEL_SUPERCLEAR
                        .getVideoLevel());
            }
            mVideoLevelPopWindow.dismiss();
        });
    }

    /**
     * 判断设备是否支持该清晰度
     */
    private boolean containVideoLevel(int level) {
        // A linear scan that compares integer levels, not names. A null list means nothing is
        // supported.
        if (mVideoQualityList == null) {
            return false;
        }
        for (EZVideoQualityInfo video : mVideoQualityList) {
            if (level == video.getVideoLevel()) {
                return true;
            }
        }
        return false;
    }



    // 设置摄像头质量
    private void setVideoLevel(String levelName,int level) {
        // A repeat request only shows a toast; the progress bar is never shown.
        if (mCurrentLevelQuality == level) {
            toast(String.format("当前清晰度已是%s，请勿重复操作", levelName));
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        // 开启子线程
        mPlayerLevelSettingDisposable = Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            // The emitter always sends one Boolean and then completes, so onNext runs before
            // onComplete. An exception thrown by the SDK call goes to onError instead.
            boolean isSuccess = mRealPlayer.setVideoLevel(level);
            emitter.onNext(isSuccess);
            emitter.onComplete();
        }).compose(RxUtils.io2Main()).subscribeWith(new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                String errorMessage;
                if (aBoolean) {
                    mCurrentLevelQuality = level;
                    errorMessage = String.format("设置清晰度(%s)成功", levelName);
                    mVideoLevelStatusTv.setText(levelName);
                    // On success the stream is stopped and the device is looked up again. That
                    // creates new players and re-reads the level from the camera, which overwrites
                    // mCurrentLevelQuality.
                    stopPlay();
                    getDeviceInfo();
                } else {
                    errorMessage = String.format("设置清晰度(%s)失败", levelName);
                }
                toast(errorMessage);
            }

            @Override
            public void onError(Throwable e) {
                // Disposing here and in onComplete ends the subscription stored in the field; both
                // paths hide the progress bar.
                if (mPlayerLevelSettingDisposable != null && !mPlayerLevelSettingDisposable.isDisposed()) {
                    mPlayerLevelSettingDisposable.dispose();
                }
                mProgressBar.setVisibility(View.GONE);
                toast(String.format("设置清晰度(%s)失败", levelName));
            }

            @Override
            public void onComplete() {
                if (mPlayerLevelSettingDisposable != null && !mPlayerLevelSettingDisposable.isDisposed()) {
                    mPlayerLevelSettingDisposable.dispose();
                }
                // The progress bar is hidden on completion, and on error.
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 云台操作
     */
    private void invokePTZControl(PTZCommand command, PTZAction action) {
        // A null command or action sends nothing and shows no toast.
        if (command == null || action == null) {
            return;
        }
        Observable.create((ObservableOnSubscribe<Boolean>) emitter ->
            CloudOpenSDK.getInstance().controlPTZ(mDeviceSerial, mChannelNo, command, action, 2, new OnCommonCallBack() {
                @Override
                public void onSuccess(Object data) {
                    emitter.onNext(true);
                    emitter.onComplete();
                }

                @Override
                public void onFailed(Exception e) {
                    emitter.onError(e);
                }
            })).compose(RxUtils.io2Main()).subscribe(new Observer<Boolean>() {
            private Disposable disposable;
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }
            @Override
            public void onNext(Boolean aBoolean) {
                // The success toast shows only while the subscription is live, and the
                // subscription is disposed right after, so at most one toast shows per request.
                if(disposable != null && !disposable.isDisposed()) {
                    toast("操作成功");
                    disposable.dispose();
                }
            }
            @Override
            public void onError(Throwable e) {
                // One device error message is replaced by the unsupported-PTZ toast; any other
                // message is shown as the SDK gave it.
                if(e.getMessage().equals("设备返回其他错误")) {
                    toast("设备不支持云台操作");
                } else {
                    toast(e.getMessage());
                }
                if(disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
            @Override
            public void onComplete() { }
        });
    }

    // 保存图片到手机相册
    public boolean saveImageToGallery(Context context, Bitmap bmp, Integer type) {
        //生成路径
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Pictures go into a fixed folder under the external storage root. mkdir creates only that
        // last folder level. File names are the current time in milliseconds.
        String dirName = "hik_capture";
        File appDir = new File(root, dirName);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        //文件名为时间
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        // The null check comes after the folder is created, so the folder can exist even when the
        // capture returned no picture.
        if (bmp == null) {
            toast("抓图失败，请稍后再试");
            return false;
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            //通过io流的方式来压缩保存图片
            boolean isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(file);
            Map<String, Object> data = new HashMap<>();
            data.put("detail", uri.toString());
            if(type == 1) {
                fireEvent("captureImageGallery", data);
            } else if (type == 2) {
                fireEvent("captureImageUpload", data);
            }
            //保存图片后发送广播通知更新数据库
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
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
     * 返回时关闭对讲，横屏时切回竖屏
     * document.getElementById('VideoContainer').__instance__.onBackPress()
     */
    @UniJSMethod
    public void onBackPress() {
        // Talk is stopped and its status cleared before leaving. A landscape page is also turned
        // back to portrait.
        if (mTalkPlayer != null) {
            mTalkPlayer.stopVoiceTalk();
            mTalkPlayer.setVoiceTalkStatus(false);
        }
        if (!isPortrait) {
            mScreenOrientationHelper.portrait();
        }
    }

    /**
     * 关闭播放器
     * document.getElementById('VideoContainer').__instance__.stopRealPlay()
     */
    @UniJSMethod
    public void stopRealPlay() {
        // Stops the stream and any recording without releasing the players; startPlay or
        // onActivityDestroy releases them.
        stopPlay();
    }

    @Override
    public void onActivityStart() {
        // The helper is built in initViews, so this needs setData to have run. The sensor stays
        // off until the next onRealPlaySuccess turns it back on.
        super.onActivityStart();
        mScreenOrientationHelper.postOnStart();
        mScreenOrientationHelper.disableSensorOrientation();
    }

    @Override
    public void onActivityStop() {
        // Talk is stopped whenever the activity stops, and again on resume, so a returning page
        // never resumes mid-talk.
        super.onActivityStop();
        mScreenOrientationHelper.postOnStop();
        if (mTalkPlayer != null) {
            mTalkPlayer.stopVoiceTalk();
            mTalkPlayer.setVoiceTalkStatus(false);
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (mTalkPlayer != null) {
            mTalkPlayer.stopVoiceTalk();
            mTalkPlayer.setVoiceTalkStatus(false); // 恢复时关闭对讲
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    // 注销应用
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // No talk player before the device lookup succeeds.
        if (mTalkPlayer != null) {
            mTalkPlayer.stopVoiceTalk();
            mTalkPlayer.setVoiceTalkStatus(false); // 销毁时销毁对讲
        }
        // The current players are released here; startPlay releases the ones it replaces. stopPlay
        // stops them but does not release them.
        if (mRealPlayer != null) {
            mRealPlayer.release();
        }
        if (mTalkPlayer != null) {
            mTalkPlayer.release();
        }
        // Orientation tracking and keep-screen-on are turned off as the activity goes away.
        mScreenOrientationHelper.postOnStop();
        mScreenOrientationHelper.disableSensorOrientation();
        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void toast(final String message) {
        // Posting through the instance lets SDK and Rx callbacks show toasts from any thread.
        // Nothing shows once the instance is null or destroyed.
        if (getInstance() != null && !getInstance().isDestroy()) {
            getInstance().runOnUiThread(() -> {
                Toast.makeText(getHostView().getContext(), message, Toast.LENGTH_SHORT).show();
            });
        }
    }

    protected void longToast(final String message) {
        if (getInstance() != null && !getInstance().isDestroy()) {
            getInstance().runOnUiThread(() -> {
                Toast.makeText(getHostView().getContext(), message, Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * The positive button sends channelNameEdit with the stored channelId and the trimmed name. An
     * empty name only shows a toast. Button colours are set after show() because AlertDialog
     * buttons are not available before that.
     */
    public void channelNameEdit() {
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.channel_edit_view, null);
        EditText mChannelNameEdit = dialogView.findViewById(R.id.channel_name_edit);
        mChannelNameEdit.setText(mChannelName);
        TextView tv = new TextView(getContext());
        tv.setText("修改通道名");
        tv.setPadding(10, 50, 10, 10);//设置间距
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(18);
        tv.setTextColor(Color.BLACK);
        mChannelNameAlertDialog = new AlertDialog.Builder(getContext())
                .setCustomTitle(tv)
                .setView(dialogView)
                .setPositiveButton("确定", (dialog, which) -> {
                    String channelName = mChannelNameEdit.getText().toString().trim();
                    if (channelName.isEmpty()) {
                        toast("请输入设备通道名");
                    } else {
                        com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
                        params.put("channelId", mChannelId);
                        params.put("channelName", channelName);
                        fireEvent("channelNameEdit", params);
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    mChannelNameAlertDialog.dismiss();
                })
                .create();
        mChannelNameAlertDialog.show();
        mChannelNameAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#1e8fff"));
        mChannelNameAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#78797a"));
        mChannelNameAlertDialog.setCanceledOnTouchOutside(false);

    }

    // 抓图
    public void capture( Integer type) {
        // Play must be on. Storage permission is requested on every capture. On a grant, the frame
        // is captured from the live player and saved with the given type.
        if (!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return;
        }
        // 读取内存卡权限
        mRxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(permission -> {
            if (permission.granted) {
                Bitmap bitmap = mRealPlayer.capturePicture(); // 手机画面的抓图
                saveImageToGallery(this.getHostView().getContext(), bitmap, type);
            } else {
                if (permission.shouldShowRequestPermissionRationale) {
                    toast("抓图失败，拒绝权限，等待下次询问哦");
                } else {
                    toast("抓图失败，不再弹出询问框，请前往APP应用设置中打开相册访问权限");
                }
            }
        });
    }
    /**
     * 给 vue 的接口
     *
     */
    // 抓图  保存
    @UniJSMethod
    public void captureImage() {
        // Type 1: save and notify JS with captureImageGallery.
        capture(1);
    }

    // 抓图  上传
    @UniJSMethod
    public void captureImageUpload() {
        // Type 2: save and notify JS with captureImageUpload, with no saved toast.
        capture(2);
    }

    // 横屏
    @UniJSMethod
    public void horizontalScreen() {
        // Hides the status bar and makes the player area fill its parent. The zoom base becomes
        // the full screen size, and isFullScreen enables the zoom and drag touch handling.
        Activity activity = (Activity) getContext();
        // 隐藏状态栏
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        ViewGroup.LayoutParams params = mPlayerAreaRl.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mPlayerCaptureBtn.setVisibility(View.VISIBLE);
        mPlayerBackBtn.setVisibility(View.GONE);
        mCloudOperate.setVisibility(View.INVISIBLE);
        mPlayerTalkUnactiveBtn.setVisibility(View.GONE);
        isPortrait = false;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        videoWidth = screenWidth;
        videoHeight = screenHeight;
        isFullScreen = true;
    }

    // 竖屏
    @UniJSMethod
    public void verticalScreen() {
        Activity activity = (Activity) getContext();
        Window window = activity.getWindow();
        //显示状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup.LayoutParams params = mPlayerAreaRl.getLayoutParams();
        // Portrait uses a player area 250 dp tall and as wide as the parent. Mode "2" also hides
        // playback, PTZ entry and talk, while other modes hide only capture.
        params.height = DisplayUtils.dp2px(getContext(), 250);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if(this.videoPlayMode.equals("2")) {
            mPlayerBackBtn.setVisibility(View.GONE);
            mCloudOperate.setVisibility(View.INVISIBLE);
            mPlayerTalkUnactiveBtn.setVisibility(View.GONE);
            mPlayerCaptureBtn.setVisibility(View.GONE);
        } else {
            mPlayerCaptureBtn.setVisibility(View.GONE);
        }
        isPortrait = true;
        // The zoom base becomes the surface's current size, and isFullScreen turns off zoom and
        // drag.
        videoWidth = mSurfaceView.getWidth();
        videoHeight = mSurfaceView.getHeight();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        isFullScreen = false;
    }

    // 录像
    @UniJSMethod
    public void record() {
        // A second call stops recording. videoRecordToGallery is sent with the saved path whether
        // or not the stop call succeeded, and the flag stays true on failure.
        if (!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return;
        }
        if (isRecordOpenStatus) {
            boolean isSuccess = mRealPlayer.stopLocalRecord();
            if (isSuccess) {
                isRecordOpenStatus = false;
                toast("录像关闭成功");
            } else {
                toast("录像关闭失败");
            }
            Map<String, Object> data = new HashMap<>();
            data.put("detail", recordPath);
            fireEvent("videoRecordToGallery", data);
            return;
        }
        // 读取内存卡权限
        mRxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(permission -> {
            if (permission.granted) {
                // Checked again inside the callback because the permission result arrives later.
                if (!isRecordOpenStatus) {
                    // The name carries a 14-digit timestamp, year through second, and the file
                    // goes to a subfolder of the public DCIM directory. videoRecordStatus fires
                    // only when the SDK reports the recording started.
                    String fileName = String.format("acmecam_video_%s.mp4", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                    recordPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/acmecam/" + fileName;
                    boolean isSuccess = mRealPlayer.startLocalRecordWithFile(recordPath);
                    if (isSuccess) {
                        isRecordOpenStatus = true;
                        toast("开启成功，开始录制");
                        Map<String, Object> data = new HashMap<>();
                        data.put("detail", "success");
                        fireEvent("videoRecordStatus", data);
                    } else {
                        toast("录制开启失败");
                    }
                } else {
                    toast("录像已开启，请勿重复操作");
                }
            } else {
                if (permission.shouldShowRequestPermissionRationale) {
                    toast("录像开启失败，拒绝权限，等待下次询问哦");
                } else {
                    toast("录像开启失败，不再弹出询问框，请前往APP应用设置中打开相册访问权限");
                }
            }
        });
    }

    @UniJSMethod
    public void changeChannel(String data) {
        // Reads the same keys as initData. A missing key throws before stopPlay, so the old
        // channel keeps playing and a toast shows the reason. On success the sensor is disabled,
        // play stops, and the device lookup rebuilds both players for the new channel.
        try {
            JSONObject options = new JSONObject(data);
            mDeviceSerial = options.getString("deviceSn");
            mDeviceCode = options.getString("deviceCode");
            mChannelNo = options.getInt("channelNo");
            mChannelName = options.getString("channelName");
            if (options.opt("channelId") != null) {
                mChannelId = options.getString("channelId");
            }
            mPlayerTopChannelName.setText(mChannelName);
            mScreenOrientationHelper.postOnStop();
            mScreenOrientationHelper.disableSensorOrientation();
            stopPlay();
            getDeviceInfo();
        } catch (Exception e) {
            toast("通道切换失败，失败原因："+e.getMessage());
            e.printStackTrace();
        }
    }

    @UniJSMethod
    public void cloudTouchStart(String direction) {
        // Sends a move start. Direction names are "up", "bottom", "left" and "right"; any other
        // string moves up.
        if(!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return;
        }
        if(!isSupportPTZ){
            toast("该设备不支持云台操作");
            return;
        }
        PTZCommand command;
        switch (direction) {
            case "up":
                command = PTZCommand.UP;
                break;
            case "bottom":
                command = PTZCommand.DOWN;
                break;
            case "left":
                command = PTZCommand.LEFT;
                break;
            case "right":
                command = PTZCommand.RIGHT;
                break;
            default:
                command = PTZCommand.UP;
        }
        invokePTZControl(command, PTZAction.START);
    }

    @UniJSMethod
    public void cloudTouchStop(String direction) {
        // Sends a move stop with the same direction mapping. It pairs with cloudTouchStart, which
        // keeps moving until this stop arrives.
        if(!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return;
        }
        if(!isSupportPTZ){
            toast("该设备不支持云台操作");
            return;
        }
        PTZCommand command;
        switch (direction) {
            case "up":
                command = PTZCommand.UP;
                break;
            case "bottom":
                command = PTZCommand.DOWN;
                break;
            case "left":
                command = PTZCommand.LEFT;
                break;
            case "right":
                command = PTZCommand.RIGHT;
                break;
            default:
                command = PTZCommand.UP;
        }
        invokePTZControl(command, PTZAction.STOP);
    }

    @UniJSMethod
    public void cloudZoom(String zoom) {
        // Zoom sends start and then stop at once as two separate requests, so one call zooms a
        // short step. Each request may show its own result toast. Any value other than "zoomout"
        // zooms in.
        if(!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return;
        }
        if(!isSupportPTZ){
            toast("该设备不支持云台操作");
            return;
        }
        PTZCommand command;
        switch (zoom) {
            case "zoomin":
                command = PTZCommand.ZOOMIN;
                break;
            case "zoomout":
                command = PTZCommand.ZOOMOUT;
                break;
            default:
                command = PTZCommand.ZOOMIN;
        }
        invokePTZControl(command, PTZAction.START);
        invokePTZControl(command, PTZAction.STOP);
    }

    @UniJSMethod
    public void getTalkAbility() {
        // After the audio permission, JS gets the capability name through getTalkAbility. Devices
        // without talk support, or a page with no talk player yet, get a toast instead.
        if(!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return;
        }
        mRxPermissions.requestEach(Manifest.permission.RECORD_AUDIO).subscribe(permission -> {
            if (permission.granted) {
                if (mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackNoSupport) {
                    toast("该设备不支持对讲功能");
                } else if (mTalkPlayer == null) {
                    toast("对讲开启失败");
                } else {
                    Map<String, Object> data = new HashMap<>();
                    data.put("detail",mTalkAbility.toString());
                    fireEvent("getTalkAbility", data);
                }
            } else {
                if (permission.shouldShowRequestPermissionRationale) {
                    toast("对讲开启失败，拒绝权限，等待下次询问哦");
                } else {
                    toast("对讲开启失败，不再弹出询问框，请前往APP应用设置中打开录制音频权限");
                }
            }
        });
    }

    @UniJSMethod
    public void startVoiceTalk() {
        // Full and half duplex are both accepted. The talk result reaches JS through the
        // listener's talkStatusSync event rather than here.
        if(!isPlayOpenStatus) {
            toast("该设备还未正常播放");
            return;
        }
        mRxPermissions.requestEach(Manifest.permission.RECORD_AUDIO).subscribe(permission -> {
            if (permission.granted) {
                if (mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex ||mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex) {
                    if(mTalkPlayer == null) {
                        toast("对讲开启失败");
                        return;
                    }
                    mTalkPlayer.setOnVoicTalkListener(onVoiceTalkListener);
                    mTalkPlayer.startVoiceTalk();
                } else {
                    toast("该设备不支持对讲功能");
                }
            } else {
                if (permission.shouldShowRequestPermissionRationale) {
                    toast("对讲开启失败，拒绝权限，等待下次询问哦");
                } else {
                    toast("对讲开启失败，不再弹出询问框，请前往APP应用设置中打开录制音频权限");
                }
            }
        });
    }

    @UniJSMethod
    public void stopVoiceTalk() {
        // Stops talk and clears its status. onStopVoiceTalkSuccess then restores sound and
        // notifies JS.
        mTalkPlayer.stopVoiceTalk();
        mTalkPlayer.setVoiceTalkStatus(false);
    }

    @UniJSMethod
    public void voiceTalkDown() {
        // Push-to-talk pair: voiceTalkDown starts talk with the shared listener, and voiceTalkUp
        // ends it the same way as stopVoiceTalk.
        mTalkPlayer.setOnVoicTalkListener(onVoiceTalkListener);
        mTalkPlayer.startVoiceTalk();
    }

    @UniJSMethod
    public void voiceTalkUp() {
        mTalkPlayer.stopVoiceTalk();
        mTalkPlayer.setVoiceTalkStatus(false);
    }

    @UniJSMethod
    public void disableOrientation() {
        // Calls only postOnStop on the orientation helper.
        mScreenOrientationHelper.postOnStop();

    }

    /**
     * These component callbacks do nothing. Play reacts to the surface through the callback
     * registered in initPlayer.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }



    /*******************************
     * 可缩放拖动视频放大缩小
     **********************/
    private int cenX;
    /**
     * cenX and cenY hold the zoom centre in the parent's coordinates, set when the second finger
     * goes down.
     */
    private int cenY;
    /**
     * Assigned in initViews. enlarge and shrink use it to keep the video buffer at the base size
     * while the view grows or shrinks.
     */
    private SurfaceHolder surfaceHolder = null;
    /**
     * Finger distances in pixels. beforeLength is the baseline, and it advances only after a zoom
     * step is applied.
     */
    private float beforeLength;// 两触点距离
    private float afterLength;// 两触点距离
    /** 最大缩放级别 */
    private static final float MAX_SCALE = 8.0f;
    /** 最小缩放级别 */
    private static final float MIN_SCALE = 1.0f;
    // 缩放时的坐标
    private PointF mid = new PointF();
    /**
     * Gesture state: DRAG after the first finger, ZOOM after a second finger lands far enough
     * away, NONE after any finger lifts.
     */
    int mode = NONE;// 初始状态
    /** 无操作 */
    static final int NONE = 0;
    /** 移动 */
    static final int DRAG = 1;
    /** 缩放 */
    static final int ZOOM = 2;
    private float scale = 1.0f;
    /**
     * Set true on each zoom step and false when shrink snaps back to the base size.
     */
    private boolean statusScroll = false;

    /**
     * Each zoom step moves every edge by 5% of its distance from the zoom centre. For example,
     * edges 0 and 1000 with a centre at 500 become -25 and 1025, so the width grows from 1000 to
     * 1050.
     */
    private static final float ZOOM_STEP = 0.05f;

    //两指之间的距离
    private float spacing(MotionEvent event){
        // The distance between the first two pointers in pixels, or 0 with a single pointer, so
        // one-finger moves never count as a zoom.
        if(event.getPointerCount() > 1){
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float)Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    //中心点
    private PointF getMid(MotionEvent event) {
        // Reads pointers 0 and 1. It is called only after spacing has returned more than 5, which
        // requires a second pointer.
        float midX = (event.getX(1) + event.getX(0)) / 2;
        float midY = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(midX, midY);
    }

    /**
     * 放大
     */
    private void enlarge(SurfaceView surface, int x, int y) {
        // Growth stops once either side reaches MAX_SCALE times the base. The base is set by
        // horizontalScreen before touch handling turns on, because isFullScreen is set there.
        if (surface.getWidth() >= videoWidth * MAX_SCALE || surface.getHeight() >= videoHeight * MAX_SCALE) {
            return;
        }

        int l = surface.getLeft() - (int) ((x - surface.getLeft()) * ZOOM_STEP);
        int r = surface.getRight() + (int) ((surface.getRight() - x) * ZOOM_STEP);
        int t = surface.getTop() - (int) ((y - surface.getTop()) * ZOOM_STEP);
        int b = surface.getBottom() + (int) ((surface.getBottom() - y) * ZOOM_STEP);

        // The buffer stays at the base size while the view bounds grow, so the picture is scaled
        // up instead of showing more pixels.
        surfaceHolder.setFixedSize(videoWidth , videoHeight );
        setSurfaceView(surface,l,t,r,b);
    }

    /**
     * 缩小
     */
    private void shrink(SurfaceView surface, int x, int y) {
        // When either side is at or below the base size, the view snaps back to exactly the base
        // size, centred in the player area. Example: an area 1080 wide, videoWidth 1080 gives l = 0
        // and r = 1080.
        if ((surface.getWidth() <= videoWidth * MIN_SCALE) ||
                (surface.getHeight() <= videoHeight * MIN_SCALE)) {
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
            int l = (mPlayerAreaRl.getWidth() - videoWidth) / 2;
            int r = l + videoWidth;
            int t = (mPlayerAreaRl.getHeight() - videoHeight) / 2;
            int b = t + videoHeight;
            setSurfaceView(surface, l, t, r, b);
            statusScroll = false;
            return;
        }

        surfaceHolder.setFixedSize(videoWidth,videoHeight);
        // Before shrinking, edges are pushed out so the view still covers the whole player area.
        if (surface.getLeft() > 0) {
            surface.setLeft(0);
        }
        if (surface.getTop() > 0) {
            surface.setTop(0);
        }
        if (surface.getRight() < mPlayerAreaRl.getWidth()) {
            surface.setRight(mPlayerAreaRl.getWidth());
        }
        if (surface.getBottom() < mPlayerAreaRl.getHeight()) {
            surface.setBottom(mPlayerAreaRl.getHeight());
        }

        // Edges move toward the centre by 5% of their distance. For example, left -100 with centre
        // 500 becomes -100 + 30 = -70.
        int l = surface.getLeft() + (int) ((x - surface.getLeft()) * ZOOM_STEP);
        int r = surface.getRight() - (int) ((surface.getRight() - x) * ZOOM_STEP);
        int t = surface.getTop() + (int) ((y - surface.getTop()) * ZOOM_STEP);
        int b = surface.getBottom() - (int) ((surface.getBottom() - y) * ZOOM_STEP);

        setSurfaceView(surface,l,t,r,b);
    }

    /**
     * Sets the four bounds directly instead of going through layout, in a fixed order: left, top,
     * right, bottom.
     */
    private void setSurfaceView(SurfaceView surface, int l, int t, int r, int b) {
        surface.setLeft(l);
        surface.setTop(t);
        surface.setRight(r);
        surface.setBottom(b);
    }

    /**
     * 拖动
     * @param event 事件
     * @param surface 视图组件
     * @param x1 上次的x坐标
     * @param y1 上次的y坐标
     */
    private void drag(MotionEvent event,SurfaceView surface,int x1,int y1) {
        // Dragging runs only when both sides are larger than the base, meaning the view is zoomed
        // in.
        if (surface.getWidth() <= videoWidth || surface.getHeight() <= videoHeight) {
            return;
        }

        // The move is the raw screen delta since the last event, so the position does not depend
        // on where the view currently sits.
        int x = (int) event.getRawX() - x1;
        int y = (int) event.getRawY() - y1;
        int l = surface.getLeft() + x;
        int t = surface.getTop() + y;
        int r = surface.getRight() + x;
        int b = surface.getBottom() + y;

        // 上下左右不留空
        if (l > 0) {
            l = 0;
            r = l + surface.getWidth();
        }
        if (r < screenWidth) {
            r = screenWidth;
            l = r - surface.getWidth();
        }
        if (t > 0) {
            t = 0;
            b = t + surface.getHeight();
        }
        if (b < screenHeight) {
            b = screenHeight;
            t = b - surface.getHeight();
        }

        // layout() applies all four clamped bounds in one call.
        surface.layout(l, t, r, b);
    }

    /**
     * These GestureDetector callbacks all report the event as unhandled; the zoom and drag work is
     * in surfaceViewTouchListener.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    private View.OnTouchListener surfaceViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true below consumes the events, so the view's own touch handling, and with
            // it the click listener, does not run while full screen.
            if(!isFullScreen) {
                return false;
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK){
                // A first finger starts a drag from its raw screen position.
                case MotionEvent.ACTION_DOWN:
                    //单指拖动的处理
                    mode = DRAG;
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    if(event.getPointerCount() == 2) beforeLength = spacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == ZOOM) {
                        // Moves with fingers under 10 px apart are ignored. A step needs more than
                        // 5 px of change from the baseline. For example, a baseline of 200 and a
                        // new spacing of 207 enlarge once and set the baseline to 207, while a
                        // later spacing of 204 (a 3 px change) does nothing.
                        if (spacing(event) > 10f) {
                            //两手指移动的处理操作
                            afterLength = spacing(event);
                            float gapLength = afterLength - beforeLength;
                            if (gapLength == 0) {
                                break;
                            } else if (Math.abs(gapLength) > 5f) {
                                if (gapLength > 0) {
                                    statusScroll = true;
                                    if (mSurfaceView != null)
                                        enlarge(mSurfaceView, cenX, cenY);
                                } else {
                                    statusScroll = true;
                                    if (mSurfaceView != null)
                                        shrink(mSurfaceView, cenX, cenY);
                                }
                                beforeLength = afterLength;
                            }

                        }
                    } else if (mode == DRAG) {
                        if (mSurfaceView != null)
                            drag(event, mSurfaceView, lastX, lastY);
                        // Updating the last position after each move gives drag the delta of one
                        // event, not of the whole gesture.
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                    }
                    break;
                case  MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;
                // A second finger more than 5 px from the first switches to zoom. The midpoint is
                // in view coordinates, so adding the view's left and top gives the parent
                // coordinates that enlarge and shrink use. For example, midpoint x 300 and left
                // -50 give cenX 250.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (spacing(event) > 5f) {
                        mode = ZOOM;
                        mid = getMid(event);
                        //记录放大的中心点
                        cenX = (int)mid.x + mSurfaceView.getLeft();
                        cenY = (int)mid.y + mSurfaceView.getTop();
                        // 设置初始距离
                        beforeLength = spacing(event);
                    }
                    break;
                // Lifting any finger of a pair ends the zoom. Dragging does not resume until a new
                // first finger goes down.
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
                default:

            }

            // Returning true keeps the following move and up events coming to this listener.
            return true;
        }

    };

    /*****************
     * 可缩放拖动视频放大缩小
     *********************************/
}
