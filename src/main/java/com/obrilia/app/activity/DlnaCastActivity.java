/*
 * Controls a DLNA/UPnP renderer that the caller has already started casting to. The activity never
 * sets the first URI itself. It binds to DlnaService to get a jUPnP control point and talks to one
 * AVTransport service. A one-second main-thread tick either runs a GetPositionInfo +
 * GetTransportInfo poll or interpolates position locally. A DlnaPlaybackTracker decides whether
 * each report belongs to the current media and whether playback has ended. On completion it exits
 * on the last episode; otherwise it checks membership over HTTP and hands SetAVTransportURI/Play
 * for the next playlist entry to a DlnaNextEpisodeController. Counters stamp every asynchronous
 * callback so that stale replies are dropped, and exit sends Stop, clear URI, Pause, Stop with a
 * 5-second fallback before finishing.
 */
package com.obrilia.app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.R;
import com.obrilia.app.dlna.DlnaCastSession;
import com.obrilia.app.dlna.DlnaNextEpisodeController;
import com.obrilia.app.dlna.DlnaPlaybackTracker;
import com.obrilia.app.player.listening.VideoPlaybackService;
import com.obrilia.app.service.DlnaService;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.activity.AbsActivity;
import com.pelbelia.common.bean.UserInfoBean;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.SpUtil;

import java.util.ArrayList;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportInfo;

public class DlnaCastActivity extends AbsActivity {
    /**
     * Intent extra keys read in main(). The four playlist lists are parallel by index. Missing
     * vip-flag and duration entries are padded with 0 up to the URL list size, so a 0 means "not
     * VIP" and "duration unknown".
     */
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_VIDEO_TITLE = "video_title";
    public static final String EXTRA_DEVICE_UDN = "device_udn";
    public static final String EXTRA_PLAYLIST_TITLES = "playlist_titles";
    public static final String EXTRA_PLAYLIST_URLS = "playlist_urls";
    public static final String EXTRA_PLAYLIST_VIP_FLAGS = "playlist_vip_flags";
    public static final String EXTRA_PLAYLIST_DURATIONS = "playlist_durations";
    public static final String EXTRA_CURRENT_INDEX = "current_index";
    public static final String EXTRA_INITIAL_DURATION_SECONDS = "initial_duration_seconds";
    private static final String TAG_AUTO_NEXT = "autonext";

    private ImageView mPlayPause;
    private TextView mCurrentTime, mTotalTime;
    private SeekBar mSeekBar;

    private AndroidUpnpService mUpnpService;
    private String mTargetDeviceUdn;
    private boolean mBound = false;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsSeeking = false;
    private boolean mIsPlaying = true; // 默认播放状态，用于插值
    /**
     * The state the user last asked for. mIsPlaying only takes this value after the device
     * confirms Play or Pause; on failure this value is rolled back to mIsPlaying.
     */
    private boolean mRequestedPlaying = true;
    private long mDurationSeconds = 0;
    private long mLastKnownPosition = 0; // 上次查询到的精确位置（秒）
    private long mLastSyncTime = 0;      // 上次同步时间戳（毫秒）
    private boolean mDevicePositionReady = false;
    private long mSeekIgnoreUntil = 0;   // seek 后忽略 UPnP position 更新的截止时间戳
    private boolean mExiting = false;
    private boolean mExitFinished = false;
    private boolean mDestroyed;
    private boolean mPolling;
    /**
     * Raised for each new poll and by invalidateProgressPoll. A poll callback carrying an older
     * token fails isCurrentPoll and does nothing.
     */
    private long mPollToken;
    /**
     * Raised on an episode switch, on exit and on destroy. Async results captured under an older
     * generation (polls, seeks, play/pause, duration lookups, membership checks) are discarded.
     */
    private long mMediaGeneration;
    /**
     * Makes each GetPositionInfo poll handled once, whether the reply arrives as received, failure
     * or both.
     */
    private boolean mPollPositionHandled;
    private ArrayList<String> mPlaylistTitles;
    private ArrayList<String> mPlaylistUrls;
    private ArrayList<Integer> mPlaylistVipFlags;
    private ArrayList<Integer> mPlaylistDurations;
    private int mCurrentIndex = 0;
    /**
     * True from the moment a completion is accepted until the next episode starts or fails. While
     * set, polling, seeking and play/pause are all blocked.
     */
    private boolean mAutoNextTriggered = false;
    /**
     * Token for seek commands. A newer seek or the seek timeout raises it, so callbacks of an
     * older seek are ignored.
     */
    private long mControlToken;
    private boolean mSeekControlPending;
    /**
     * Raising this cancels any membership check in flight, because its reply compares against this
     * value (see onPause and togglePlayPause).
     */
    private long mMembershipRequest;
    private boolean mPlaybackControlPending;
    private long mPlaybackControlToken;
    private final DlnaPlaybackTracker mPlaybackTracker = new DlnaPlaybackTracker();
    private DlnaNextEpisodeController mNextEpisodeController;
    /**
     * -1 when no episode switch is pending, otherwise the index being switched to. It stays set
     * after a failed switch, so the play button retries the switch instead of resuming the old
     * episode.
     */
    private int mPendingNextIndex = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dlna_cast;
    }

    @Override
    protected boolean isStatusBarWhite() {
        return false;
    }

    @Override
    protected void main() {
        String deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        String videoTitle = getIntent().getStringExtra(EXTRA_VIDEO_TITLE);
        mTargetDeviceUdn = getIntent().getStringExtra(EXTRA_DEVICE_UDN);
        mPlaylistTitles = getIntent().getStringArrayListExtra(EXTRA_PLAYLIST_TITLES);
        mPlaylistUrls = getIntent().getStringArrayListExtra(EXTRA_PLAYLIST_URLS);
        mPlaylistVipFlags = getIntent().getIntegerArrayListExtra(EXTRA_PLAYLIST_VIP_FLAGS);
        mPlaylistDurations = getIntent().getIntegerArrayListExtra(EXTRA_PLAYLIST_DURATIONS);
        mCurrentIndex = getIntent().getIntExtra(EXTRA_CURRENT_INDEX, 0);
        // A missing or empty URL list becomes one blank entry. That keeps size() at 1 or more, so
        // the clamp below can never set the index to -1.
        if (mPlaylistUrls == null || mPlaylistUrls.isEmpty()) {
            mPlaylistUrls = new ArrayList<>();
            mPlaylistUrls.add("");
        }
        if (mCurrentIndex < 0) mCurrentIndex = 0;
        // Out-of-range index is clamped, e.g. index 5 with 3 URLs becomes 2.
        if (mCurrentIndex >= mPlaylistUrls.size()) mCurrentIndex = mPlaylistUrls.size() - 1;
        if (mPlaylistVipFlags == null) mPlaylistVipFlags = new ArrayList<>();
        // Pads flags to the URL count so isVipEpisode and getPlaylistDurationSeconds can read any
        // valid index.
        while (mPlaylistVipFlags.size() < mPlaylistUrls.size()) {
            mPlaylistVipFlags.add(0);
        }
        if (mPlaylistDurations == null) mPlaylistDurations = new ArrayList<>();
        while (mPlaylistDurations.size() < mPlaylistUrls.size()) {
            mPlaylistDurations.add(0);
        }
        // A playlist title replaces the title extra only when it is non-null and non-empty.
        if (mPlaylistTitles != null && mCurrentIndex >= 0 && mCurrentIndex < mPlaylistTitles.size()
                && mPlaylistTitles.get(mCurrentIndex) != null && !mPlaylistTitles.get(mCurrentIndex).isEmpty()) {
            videoTitle = mPlaylistTitles.get(mCurrentIndex);
        }

        TextView tvDeviceName = findViewById(R.id.tv_device_name);
        TextView tvVideoTitle = findViewById(R.id.tv_video_title);
        TextView tvCastStatus = findViewById(R.id.tv_cast_status);

        tvDeviceName.setText(deviceName != null ? deviceName : "");
        tvVideoTitle.setText(videoTitle != null ? videoTitle : "");
        tvCastStatus.setText("正在投屏中");
        Log.d(TAG_AUTO_NEXT, "cast page init index=" + mCurrentIndex + ", playlistSize=" + mPlaylistUrls.size());

        mPlayPause = findViewById(R.id.iv_play_pause);
        mCurrentTime = findViewById(R.id.tv_current_time);
        mTotalTime = findViewById(R.id.tv_total_time);
        mSeekBar = findViewById(R.id.seek_bar);

        // Duration source order: the explicit extra, then the playlist entry for this index, then
        // 0, which displays "--:--" until the device reports one.
        long initialDuration = getIntent().getLongExtra(EXTRA_INITIAL_DURATION_SECONDS, 0L);
        if (initialDuration <= 0) {
            initialDuration = getPlaylistDurationSeconds(mCurrentIndex);
        }
        applyKnownDurationHint(initialDuration);
        if (initialDuration > 0) {
            Log.d(TAG_AUTO_NEXT, "cast page init duration from api/player=" + initialDuration + ", index=" + mCurrentIndex);
        }
        mLastKnownPosition = 0;
        mLastSyncTime = System.currentTimeMillis();
        mCurrentTime.setText(formatTime(0));
        mSeekBar.setProgress(0);
        // Must follow applyKnownDurationHint so the tracker is reset with the duration hint just
        // applied.
        resetPositionWarmup();
        mNextEpisodeController = createNextEpisodeController();

        // 播放/暂停
        mPlayPause.setOnClickListener(v -> togglePlayPause());

        // 进度条拖拽
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Preview only. While dragging, the label shows the target; e.g. duration 1800 s
                // at progress 25 gives 450 s, "07:30". Nothing is sent to the device until the
                // touch ends.
                if (fromUser && mDurationSeconds > 0) {
                    long seekTo = (mDurationSeconds * progress) / 100;
                    mCurrentTime.setText(formatTime(seekTo));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // During an episode switch or exit the drag is not marked as seeking, so the tick
                // keeps interpolating.
                if (!canControlCurrentMedia()) return;
                mIsSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!canControlCurrentMedia()) {
                    mIsSeeking = false;
                    return;
                }
                // With an unknown duration the release sends nothing; the bar is redrawn by later
                // updates.
                if (mDurationSeconds > 0) {
                    // Progress is a 0..100 percentage with integer division, e.g. duration 2700 s
                    // at 40 gives 1080 s.
                    long seekSeconds = (mDurationSeconds * seekBar.getProgress()) / 100;
                    // seek 后立即更新本地位置，避免进度条跳回旧值
                    mLastKnownPosition = seekSeconds;
                    mLastSyncTime = System.currentTimeMillis();
                    // seek 后忽略 UPnP position 更新 3 秒，避免设备返回旧位置覆盖
                    mSeekIgnoreUntil = System.currentTimeMillis() + 3000;
                    mCurrentTime.setText(formatTime(seekSeconds));
                    updateProgressUi(seekSeconds, mDurationSeconds);
                    // Marks the position as known, so interpolation runs from the seek point even
                    // before the device has reported any position.
                    mDevicePositionReady = true;
                    // Drops any poll already in flight, so its pre-seek position cannot arrive
                    // after the local jump.
                    invalidateProgressPoll();
                    mPlaybackTracker.seek(seekSeconds, SystemClock.elapsedRealtime());
                    seekTo(seekSeconds);
                }
                mIsSeeking = false;
            }
        });

        // 返回按钮
        findViewById(R.id.iv_back).setOnClickListener(v -> exitCast());

        // 退出投屏按钮
        findViewById(R.id.btn_exit_cast).setOnClickListener(v -> exitCast());

        // 系统返回键同样先停止电视端播放，再关闭页面
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitCast();
            }
        });

        // 绑定后台服务
        Intent intent = new Intent(this, DlnaService.class);
        // The poll loop starts only in onServiceConnected; until then the bar shows the initial
        // state.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is used directly as AndroidUpnpService. mBound also gates the onResume
            // membership check and unbinding in onDestroy.
            mUpnpService = (AndroidUpnpService) service;
            mBound = true;
            // 启动进度刷新
            startProgressUpdate();
            // Empty callback: on connect only the deny path matters, which shows a toast and
            // exits.
            refreshCastMembership(() -> {
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The tick keeps running after a disconnect. queryPosition then finds no transport
            // and, with mUpnpService null, does not search either.
            mUpnpService = null;
            mBound = false;
            invalidateProgressPoll();
        }
    };

    /**
     * Reset to 0 when the loop starts and when a new episode starts, so the very next tick (count
     * 1) queries the device at once.
     */
    private int mTickCount = 0;

    /**
     * Estimates the position as the last synced position plus whole seconds since the sync, capped
     * at the duration. E.g. 120 s synced 2500 ms ago gives 122 s, and 1795 s synced 9 s ago with
     * duration 1800 gives 1800.
     */
    private void interpolatePosition() {
        if (!mDevicePositionReady || mDurationSeconds <= 0) return;
        long now = System.currentTimeMillis();
        long elapsed = (now - mLastSyncTime) / 1000;
        long estimated = mLastKnownPosition + elapsed;
        if (estimated > mDurationSeconds) estimated = mDurationSeconds;
        updateProgressUi(estimated, mDurationSeconds);
    }

    private void startProgressUpdate() {
        // Removes any queued run first, so repeated calls never leave two loops posting.
        stopProgressUpdate();
        mTickCount = 0;
        mHandler.post(mProgressRunnable);
    }

    private void stopProgressUpdate() {
        mHandler.removeCallbacks(mProgressRunnable);
    }

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            mTickCount++;
            // 每3秒(tick 1,4,7,10...)查询一次设备位置，其余tick做插值
            if (mTickCount % 3 == 1) {
                queryPosition();
            } else if (mIsPlaying && !mIsSeeking) {
                interpolatePosition();
            }
            // Reschedules itself every time; only stopProgressUpdate or removeCallbacksAndMessages
            // ends the loop.
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * With a target UDN, only that device is accepted, and null is returned if it is not in the
     * registry (no fallback to another renderer). Without a UDN, the first registered device
     * exposing AVTransport is used.
     */
    private Service findAVTransport() {
        if (mUpnpService == null) return null;
        if (mTargetDeviceUdn != null && !mTargetDeviceUdn.isEmpty()) {
            for (Device device : mUpnpService.getRegistry().getDevices()) {
                if (device.getIdentity() != null && device.getIdentity().getUdn() != null) {
                    if (mTargetDeviceUdn.equals(device.getIdentity().getUdn().toString())) {
                        return device.findService(new UDAServiceType("AVTransport"));
                    }
                }
            }
            return null;
        }
        for (Device device : mUpnpService.getRegistry().getDevices()) {
            Service s = device.findService(new UDAServiceType("AVTransport"));
            if (s != null) return s;
        }
        return null;
    }

    /**
     * Resets both fields, so the next tick can start a fresh poll and every callback of the old
     * poll fails isCurrentPoll.
     */
    private void invalidateProgressPoll() {
        mPollToken++;
        mPolling = false;
    }

    /**
     * A poll result counts only if it is the latest poll, still running, for the current
     * generation, and no exit, destroy or auto-next has begun.
     */
    private boolean isCurrentPoll(long token, long generation) {
        return mPolling
                && !mDestroyed
                && !mExiting
                && token == mPollToken
                && generation == mMediaGeneration
                && !mAutoNextTriggered;
    }

    /**
     * Time of the last search, on the elapsedRealtime clock, used to rate-limit discovery.
     */
    private long mLastDiscoveryTime = 0;

    private void queryPosition() {
        if (mDestroyed || mExiting) return;
        // mPolling prevents overlap: if tick 1's poll is still waiting, tick 4 does not start
        // another.
        if (mAutoNextTriggered || mPolling) return;
        Service avTransport = findAVTransport();
        if (avTransport == null || mUpnpService == null) {
            // 没找到设备，定期触发局域网扫描（每5秒最多一次，避免频繁扫描）
            long now = SystemClock.elapsedRealtime();
            if (mUpnpService != null && (now - mLastDiscoveryTime) >= 5000) {
                mLastDiscoveryTime = now;
                mUpnpService.getControlPoint().search();
            }
            return;
        }
        // While an episode switch is pending, the old media is not polled, even after a failed
        // switch.
        if (mPendingNextIndex >= 0) return;

        mPolling = true;
        mPollPositionHandled = false;
        // Token and generation are captured here and checked in every callback of this poll.
        final long token = ++mPollToken;
        final long generation = mMediaGeneration;
        // 8-second watchdog. If the replies never come, the poll is invalidated so later ticks can
        // poll again. If the poll already ended, mPolling is false and the check fails, so nothing
        // happens.
        mHandler.postDelayed(() -> {
            if (isCurrentPoll(token, generation)) {
                invalidateProgressPoll();
            }
        }, 8000);
        mUpnpService.getControlPoint().execute(new GetPositionInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                // Results are posted to the main-looper handler, so all fields are read and
                // written on one thread.
                mHandler.post(() -> {
                    if (!isCurrentPoll(token, generation) || mPollPositionHandled) {
                        return;
                    }
                    mPollPositionHandled = true;
                    // Duration is clamped to 0 when unparsable, while relSec stays -1; the tracker
                    // receives both raw values.
                    long totalSec = parseToSeconds(positionInfo.getTrackDuration());

                    long relSec = parsePositionSeconds(positionInfo.getRelTime());
                    // Short-circuit: within 3 s of a seek the tracker is not consulted at all, so
                    // the device report is ignored. Otherwise the tracker decides whether the URI
                    // and position belong to the current media.
                    boolean matchesCurrent = System.currentTimeMillis() >= mSeekIgnoreUntil
                            && mPlaybackTracker.observePosition(
                            positionInfo.getTrackURI(), relSec, totalSec,
                            SystemClock.elapsedRealtime());
                    if (matchesCurrent) {
                        // Position and duration are taken from the tracker rather than the raw
                        // report.
                        mLastKnownPosition = mPlaybackTracker.getPosition();
                        mLastSyncTime = System.currentTimeMillis();
                        mDevicePositionReady = true;
                        // A tracker duration of 0 clears mDurationSeconds, which then triggers the
                        // GetMediaInfo lookup just below.
                        applyKnownDurationHint(mPlaybackTracker.getDuration());
                        if (!mIsSeeking) {
                            updateProgressUi(mLastKnownPosition, mDurationSeconds);
                        }
                    }

                    if (mDurationSeconds <= 0) {
                        queryMediaInfoForDuration();
                    }
                    // If the track URI is not ours, the poll ends without a transport check, so
                    // other media on the renderer cannot be taken as our episode finishing.
                    if (!mPlaybackTracker.matchesMedia(positionInfo.getTrackURI())) {
                        mPolling = false;
                        return;
                    }
                    queryTransportStateForAutoNext(avTransport, token, generation);
                });
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                mHandler.post(() -> {
                    // A failed position query still goes on to the transport check, so a renderer
                    // that cannot report position can still signal completion.
                    if (!isCurrentPoll(token, generation) || mPollPositionHandled) {
                        return;
                    }
                    mPollPositionHandled = true;
                    queryTransportStateForAutoNext(avTransport, token, generation);
                });
            }
        });
    }

    /**
     * Fallback duration source, used only while the duration is unknown. The generation is
     * captured so a reply arriving after an episode switch is dropped.
     */
    private void queryMediaInfoForDuration() {
        if (mExiting || mDestroyed || mAutoNextTriggered || mDurationSeconds > 0) return;
        Service avTransport = findAVTransport();
        if (avTransport == null || mUpnpService == null) return;
        final long generation = mMediaGeneration;
        mUpnpService.getControlPoint().execute(new GetMediaInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, MediaInfo mediaInfo) {
                // These checks run on the callback's own thread before anything is posted; a
                // missing or zero duration is simply ignored.
                if (mediaInfo == null) return;
                long total = parseToSeconds(mediaInfo.getMediaDuration());
                if (total <= 0) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked on the main thread, because an exit, a switch or a poll may
                        // have filled the duration in the meantime, and the media URI must still
                        // match ours.
                        if (mExiting || mDestroyed || generation != mMediaGeneration
                                || mDurationSeconds > 0
                                || !mPlaybackTracker.matchesMedia(mediaInfo.getCurrentURI())) {
                            return;
                        }
                        mPlaybackTracker.updateDuration(total);
                        mDurationSeconds = total;
                        mTotalTime.setText(formatTotalTime(total));
                        Log.d(TAG_AUTO_NEXT, "duration filled by MediaInfo=" + total + ", index=" + mCurrentIndex);
                    }
                });
            }

            // Failure is ignored; the next poll calls this again while the duration is still 0.
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    /**
     * Second step of a poll. It ends the poll by clearing mPolling and passes the transport state
     * to the tracker, which may report completion.
     */
    private void queryTransportStateForAutoNext(Service avTransport, long pollToken, long generation) {
        if (!isCurrentPoll(pollToken, generation) || mUpnpService == null) {
            mPolling = false;
            return;
        }
        mUpnpService.getControlPoint().execute(new GetTransportInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                mHandler.post(() -> {
                    if (!isCurrentPoll(pollToken, generation)) {
                        return;
                    }
                    mPolling = false;
                    String state = transportState(transportInfo);
                    // "UNKNOWN" (no info or no state) is treated like an unreachable transport.
                    // Any other state name is given to the tracker with the current
                    // elapsedRealtime, and the tracker decides whether playback has ended.
                    boolean completed = "UNKNOWN".equals(state)
                            ? mPlaybackTracker.transportUnavailable(SystemClock.elapsedRealtime())
                            : mPlaybackTracker.observeTransport(state, SystemClock.elapsedRealtime());
                    if (completed) {
                        handlePlaybackCompleted();
                    }
                });
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                mHandler.post(() -> {
                    if (!isCurrentPoll(pollToken, generation)) {
                        return;
                    }
                    mPolling = false;
                    if (mPlaybackTracker.transportUnavailable(SystemClock.elapsedRealtime())) {
                        handlePlaybackCompleted();
                    }
                });
            }
        });
    }

    /**
     * The ERROR_OCCURRED transport status takes precedence and maps to "ERROR". Otherwise the
     * transport state enum name is used, such as "PLAYING" or "STOPPED", or "UNKNOWN" when absent.
     */
    private String transportState(TransportInfo transportInfo) {
        if (transportInfo == null) return "UNKNOWN";
        if (transportInfo.getCurrentTransportStatus() != null
                && "ERROR_OCCURRED".equals(transportInfo.getCurrentTransportStatus().name())) {
            return "ERROR";
        }
        return transportInfo.getCurrentTransportState() != null
                ? transportInfo.getCurrentTransportState().name()
                : "UNKNOWN";
    }

    /**
     * Seeks and play/pause are allowed only while not destroyed, not exiting, not auto-advancing
     * and with no episode switch pending.
     */
    private boolean canControlCurrentMedia() {
        return !mDestroyed && !mExiting && !mAutoNextTriggered && mPendingNextIndex < 0;
    }

    /**
     * A seek callback is current only if its generation and seek token still match and control is
     * still allowed.
     */
    private boolean isCurrentControl(long generation, long controlToken) {
        return canControlCurrentMedia()
                && generation == mMediaGeneration
                && controlToken == mControlToken;
    }

    /**
     * 8-second seek watchdog. It clears the pending flag and raises the token, so a late success
     * or failure of that seek is ignored.
     */
    private void armControlTimeout(long generation, long controlToken) {
        mHandler.postDelayed(() -> {
            if (isCurrentControl(generation, controlToken) && mSeekControlPending) {
                mSeekControlPending = false;
                mControlToken++;
            }
        }, 8000);
    }

    /**
     * Like isCurrentControl, but for play/pause, and it also requires the command to still be
     * pending.
     */
    private boolean isCurrentPlaybackControl(long generation, long controlToken) {
        return canControlCurrentMedia()
                && generation == mMediaGeneration
                && controlToken == mPlaybackControlToken
                && mPlaybackControlPending;
    }

    /**
     * Success commits the requested state and restarts interpolation from now. Failure rolls the
     * request back. E.g. the user taps pause while playing and Pause fails: mRequestedPlaying
     * returns to true and the pause icon and unpaused tracker are restored.
     */
    private void finishPlaybackControl(long generation, long controlToken, boolean success) {
        if (!isCurrentPlaybackControl(generation, controlToken)) return;
        mPlaybackControlPending = false;
        if (success) {
            mIsPlaying = mRequestedPlaying;
            mLastSyncTime = System.currentTimeMillis();
        } else {
            mRequestedPlaying = mIsPlaying;
        }
        mPlaybackTracker.setPaused(!mRequestedPlaying);
        mPlayPause.setImageResource(mRequestedPlaying
                ? R.drawable.sp_cut_cast_pause
                : R.drawable.sp_cut_video_play);
    }

    /**
     * Pausing, or retrying a pending switch, acts at once and cancels any membership check in
     * flight. Resuming first re-checks membership and proceeds only when it is allowed.
     */
    private void togglePlayPause() {
        if (mRequestedPlaying || mPendingNextIndex >= 0) {
            mMembershipRequest++;
            togglePlayPauseAfterMembershipRefresh();
            return;
        }
        refreshCastMembership(this::togglePlayPauseAfterMembershipRefresh);
    }

    private void togglePlayPauseAfterMembershipRefresh() {
        // A second tap while a command is pending is ignored rather than queued.
        if (mExiting || mDestroyed || mAutoNextTriggered || mPlaybackControlPending) return;
        // Retry path after a failed next-episode switch: the switch is attempted again instead of
        // toggling the old media.
        if (mPendingNextIndex >= 0) {
            mAutoNextTriggered = true;
            autoCastNext();
            return;
        }
        Service avTransport = findAVTransport();
        // With no device found, the tap does nothing and the icon is not changed.
        if (avTransport == null) return;

        final long generation = mMediaGeneration;
        final long controlToken = ++mPlaybackControlToken;
        // Optimistic flip. The icon changes before the device replies and is corrected in
        // finishPlaybackControl if the command fails.
        mRequestedPlaying = !mRequestedPlaying;
        mPlaybackControlPending = true;
        // A poll started before the command is dropped, so it cannot feed pre-command state to the
        // tracker.
        invalidateProgressPoll();
        mPlayPause.setImageResource(mRequestedPlaying
                ? R.drawable.sp_cut_cast_pause
                : R.drawable.sp_cut_video_play);

        if (!mRequestedPlaying) {
            // The tracker is marked paused before Pause is sent. For Play it stays paused until
            // finishPlaybackControl confirms the command.
            mPlaybackTracker.setPaused(true);
            mUpnpService.getControlPoint().execute(new Pause(avTransport) {
                @Override
                public void success(ActionInvocation invocation) {
                    mHandler.post(() -> finishPlaybackControl(generation, controlToken, true));
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    mHandler.post(() -> finishPlaybackControl(generation, controlToken, false));
                }
            });
        } else {
            mUpnpService.getControlPoint().execute(new Play(avTransport) {
                @Override
                public void success(ActionInvocation invocation) {
                    mHandler.post(() -> finishPlaybackControl(generation, controlToken, true));
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    mHandler.post(() -> finishPlaybackControl(generation, controlToken, false));
                }
            });
        }
    }

    /**
     * Tries REL_TIME first and falls back to ABS_TIME on failure. Both use the same generation and
     * token, so a newer seek supersedes the whole chain. The timeout is armed before the device
     * lookup.
     */
    private void seekTo(long seconds) {
        if (!canControlCurrentMedia()) return;
        final long generation = mMediaGeneration;
        final long controlToken = ++mControlToken;
        mSeekControlPending = true;
        armControlTimeout(generation, controlToken);
        Service avTransport = findAVTransport();
        if (avTransport == null) {
            mSeekControlPending = false;
            Log.d("dlna_seek", "seek aborted, avTransport null, seconds=" + seconds);
            return;
        }
        // Renderer time format, e.g. 3725 s gives "1:02:05".
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        final String target = String.format("%d:%02d:%02d", h, m, s);
        Log.d("dlna_seek", "seek REL_TIME request target=" + target + " (" + seconds + "s)");
        mUpnpService.getControlPoint().execute(new Seek(avTransport, SeekMode.REL_TIME, target) {
            @Override
            public void success(ActionInvocation invocation) {
                Log.d("dlna_seek", "seek REL_TIME success target=" + target);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // seek 真成功后才延长“忽略 UPnP position”的时间，避免和轮询互相覆盖
                        if (isCurrentControl(generation, controlToken) && mSeekControlPending) {
                            mSeekControlPending = false;
                            mPlaybackTracker.confirmSeek(seconds, SystemClock.elapsedRealtime());
                            mLastKnownPosition = seconds;
                            mLastSyncTime = System.currentTimeMillis();
                            mSeekIgnoreUntil = System.currentTimeMillis() + 3000;
                            // A confirmed seek may be followed by Play when the user wants
                            // playback; see ensurePlayingAfterSeek.
                            ensurePlayingAfterSeek(generation, controlToken);
                        }
                    }
                });
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.d("dlna_seek", "seek REL_TIME failed target=" + target + ", msg=" + defaultMsg
                        + ", op=" + (operation != null ? operation.getStatusMessage() : "null"));
                mHandler.post(() -> {
                    // The fallback runs only if this seek is still the latest and still pending.
                    if (isCurrentControl(generation, controlToken) && mSeekControlPending) {
                        seekWithAbsTime(seconds, generation, controlToken);
                    }
                });
            }
        });
    }

    /**
     * Second seek attempt with the same target in ABS_TIME mode. It runs only if the REL_TIME seek
     * it follows is still current.
     */
    private void seekWithAbsTime(long seconds, long generation, long controlToken) {
        if (!isCurrentControl(generation, controlToken) || !mSeekControlPending) return;
        Service avTransport = findAVTransport();
        if (avTransport == null || mUpnpService == null) {
            mSeekControlPending = false;
            Log.d("dlna_seek", "ABS_TIME fallback aborted, transport null");
            return;
        }

        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        final String target = String.format("%d:%02d:%02d", h, m, s);
        Log.d("dlna_seek", "seek ABS_TIME retry target=" + target);
        mUpnpService.getControlPoint().execute(new Seek(avTransport, SeekMode.ABS_TIME, target) {
            @Override
            public void success(ActionInvocation invocation) {
                Log.d("dlna_seek", "seek ABS_TIME success target=" + target);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCurrentControl(generation, controlToken) && mSeekControlPending) {
                            mSeekControlPending = false;
                            mPlaybackTracker.confirmSeek(seconds, SystemClock.elapsedRealtime());
                            mLastKnownPosition = seconds;
                            mLastSyncTime = System.currentTimeMillis();
                            mSeekIgnoreUntil = System.currentTimeMillis() + 3000;
                            ensurePlayingAfterSeek(generation, controlToken);
                        }
                    }
                });
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.d("dlna_seek", "seek ABS_TIME also failed target=" + target + ", msg=" + defaultMsg);
                mHandler.post(() -> {
                    // On a second failure, pending is cleared. The local position set at release
                    // stays until a poll after the 3-second ignore window corrects it.
                    if (isCurrentControl(generation, controlToken)) {
                        mSeekControlPending = false;
                    }
                });
            }
        });
    }

    /**
     * Sends Play 200 ms after a confirmed seek, but only if the user wants playback. The playback
     * token is captured, so a user toggle in between cancels this step. While another play/pause
     * is pending, it waits in 200 ms steps. The transport is the one found when the seek was
     * confirmed.
     */
    private void ensurePlayingAfterSeek(long generation, long previousControlToken) {
        if (!isCurrentControl(generation, previousControlToken)) return;
        long playbackTokenAtSeek = mPlaybackControlToken;
        Service avTransport = findAVTransport();
        if (avTransport == null || mUpnpService == null) return;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCurrentControl(generation, previousControlToken)
                        || playbackTokenAtSeek != mPlaybackControlToken
                        || mUpnpService == null) {
                    return;
                }
                if (mPlaybackControlPending) {
                    mHandler.postDelayed(this, 200);
                    return;
                }
                // If the user paused, the device is left as the seek left it.
                if (!mRequestedPlaying) return;
                final long controlToken = ++mPlaybackControlToken;
                mPlaybackControlPending = true;
                mUpnpService.getControlPoint().execute(new Play(avTransport) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        Log.d("dlna_seek", "post-seek play success");
                        mHandler.post(() -> finishPlaybackControl(generation, controlToken, true));
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        Log.d("dlna_seek", "post-seek play failed msg=" + defaultMsg);
                        mHandler.post(() -> finishPlaybackControl(generation, controlToken, false));
                    }
                });
            }
        }, 200);
    }

    /**
     * Minutes are not wrapped into hours: 3725 s gives "62:05", and negative values show "00:00".
     */
    private String formatTime(long seconds) {
        if (seconds < 0) seconds = 0;
        long m = seconds / 60;
        long s = seconds % 60;
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Zero or negative durations show the placeholder instead of "00:00".
     */
    private String formatTotalTime(long seconds) {
        if (seconds <= 0) return UNKNOWN_DURATION_TEXT;
        return formatTime(seconds);
    }

    /**
     * Returns 0 for an out-of-range index, a null entry or a non-positive entry.
     */
    private long getPlaylistDurationSeconds(int index) {
        if (mPlaylistDurations == null || index < 0 || index >= mPlaylistDurations.size()) return 0;
        Integer value = mPlaylistDurations.get(index);
        return value != null && value > 0 ? value : 0;
    }

    /**
     * Non-positive hints clear the known duration, which re-enables the GetMediaInfo fallback
     * during polling.
     */
    private void applyKnownDurationHint(long durationSeconds) {
        if (durationSeconds <= 0) {
            mDurationSeconds = 0;
            mTotalTime.setText(formatTotalTime(0));
            return;
        }
        mDurationSeconds = durationSeconds;
        mTotalTime.setText(formatTotalTime(durationSeconds));
    }

    /**
     * Device positions are not shown until the tracker accepts one for this URL. The URL is
     * normalized the same way as next-episode URLs, so the tracker compares the http form.
     */
    private void resetPositionWarmup() {
        mDevicePositionReady = false;
        // Only the upper bound is checked here; main() already keeps the index at 0 or above.
        String url = mPlaylistUrls != null && mCurrentIndex < mPlaylistUrls.size()
                ? normalizeCastUrl(mPlaylistUrls.get(mCurrentIndex))
                : "";
        mPlaybackTracker.reset(url, mDurationSeconds);
    }

    /**
     * Clamps the position to the duration and converts it to a percentage, e.g. 450 of 1800 s
     * gives 25. A zero duration leaves the UI untouched.
     */
    private void updateProgressUi(long positionSeconds, long durationSeconds) {
        if (durationSeconds <= 0) return;
        long safePosition = Math.max(0, Math.min(positionSeconds, durationSeconds));
        mCurrentTime.setText(formatTime(safePosition));
        int progress = (int) (safePosition * 100 / durationSeconds);
        mSeekBar.setProgress(Math.max(0, Math.min(100, progress)));
    }

    /**
     * Runs only once. Raising the generation and the poll token makes every outstanding callback a
     * no-op before the stop sequence starts.
     */
    private void exitCast() {
        if (mExiting) return;
        mExiting = true;
        mMediaGeneration++;
        invalidateProgressPoll();
        if (mNextEpisodeController != null) mNextEpisodeController.cancel();
        stopProgressUpdate();
        Service avTransport = findAVTransport();
        // With no device to stop, the page closes immediately.
        if (avTransport == null || mUpnpService == null) {
            finishExitUi();
            return;
        }
        // 5-second fallback. finishExitUi runs its body once, so whichever of this and the
        // sequence comes first closes the page.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishExitUi();
            }
        }, 5000);
        startExitSequence(avTransport, new Runnable() {
            @Override
            public void run() {
                finishExitUi();
            }
        });
    }

    /**
     * Stop, clear URI, Pause, Stop. Each step continues to the next after success or failure, so
     * one rejected action does not halt the sequence.
     */
    private void startExitSequence(Service avTransport, Runnable onDone) {
        sendStop(avTransport, new Runnable() {
            @Override
            public void run() {
                clearTransportUri(avTransport, new Runnable() {
                    @Override
                    public void run() {
                        sendPause(avTransport, new Runnable() {
                            @Override
                            public void run() {
                                sendStop(avTransport, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (onDone != null) onDone.run();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Sends an empty URI and empty metadata to the renderer.
     */
    private void clearTransportUri(Service avTransport, Runnable next) {
        if (mUpnpService == null || avTransport == null) {
            if (next != null) next.run();
            return;
        }
        SetAVTransportURI action = new SetAVTransportURI(avTransport, "", "") {
            @Override
            public void success(ActionInvocation invocation) {
                // The step delays add up to 220+220+180+220 = 840 ms, plus the device round trips,
                // before the 5-second fallback would fire.
                runNext(next, 220);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                runNext(next, 220);
            }
        };
        mUpnpService.getControlPoint().execute(action);
    }

    private void sendStop(Service avTransport, Runnable next) {
        if (mUpnpService == null || avTransport == null) {
            if (next != null) next.run();
            return;
        }
        Stop stop = new Stop(avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                runNext(next, 220);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                runNext(next, 220);
            }
        };
        mUpnpService.getControlPoint().execute(stop);
    }

    private void sendPause(Service avTransport, Runnable next) {
        if (mUpnpService == null || avTransport == null) {
            if (next != null) next.run();
            return;
        }
        Pause pause = new Pause(avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                runNext(next, 180);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                runNext(next, 180);
            }
        };
        mUpnpService.getControlPoint().execute(pause);
    }

    /**
     * Delayed steps go through mHandler, so onDestroy's removeCallbacksAndMessages cancels any
     * steps still queued.
     */
    private void runNext(Runnable next, long delayMs) {
        if (next == null) return;
        mHandler.postDelayed(next, delayMs);
    }

    /**
     * Guarded so the fallback and the sequence cannot both end the session. Ends the cast session,
     * tells VideoPlaybackService with the CAST_ENDED action, then finishes.
     */
    private void finishExitUi() {
        if (mExitFinished) return;
        mExitFinished = true;
        DlnaCastSession.endCast();
        notifyLocalPlaybackCastEnded();
        finish();
    }

    private void notifyLocalPlaybackCastEnded() {
        startService(new Intent(this, VideoPlaybackService.class)
                .setAction("com.obrilia.app.action.CAST_ENDED"));
    }

    /**
     * On the last index it exits instead of advancing. E.g. with 3 URLs, index 2 exits and index 1
     * sets the pending index to 2.
     */
    private void handlePlaybackCompleted() {
        if (mAutoNextTriggered || mExiting || mDestroyed) return;
        if (mCurrentIndex >= mPlaylistUrls.size() - 1) {
            Log.d(TAG_AUTO_NEXT, "confirmed end on last episode index=" + mCurrentIndex);
            exitCast();
            return;
        }
        mAutoNextTriggered = true;
        mPendingNextIndex = mCurrentIndex + 1;
        // Disabled until onStarted re-enables it for the new episode; it stays disabled after a
        // failed switch.
        mSeekBar.setEnabled(false);
        invalidateProgressPoll();
        autoCastNext();
    }

    /**
     * Checks the transport, the index and the URL before the membership check. Each failure goes
     * through onNextEpisodeFailed, which leaves the pending index set so the play button can
     * retry.
     */
    private void autoCastNext() {
        Service avTransport = findAVTransport();
        if (avTransport == null || mUpnpService == null) {
            Log.d(TAG_AUTO_NEXT, "skip auto next, transport unavailable");
            onNextEpisodeFailed("transport unavailable");
            return;
        }
        int nextIndex = mCurrentIndex + 1;
        if (nextIndex < 0 || nextIndex >= mPlaylistUrls.size()) {
            Log.d(TAG_AUTO_NEXT, "skip auto next, invalid next index=" + nextIndex);
            onNextEpisodeFailed("invalid next index");
            return;
        }

        // The next URL is sent in http form; see normalizeCastUrl.
        String nextUrl = normalizeCastUrl(mPlaylistUrls.get(nextIndex));
        if (nextUrl == null || nextUrl.isEmpty()) {
            Log.d(TAG_AUTO_NEXT, "skip auto next, next url empty index=" + nextIndex);
            onNextEpisodeFailed("empty next URL");
            return;
        }
        // A missing title becomes "" here and "Video" in the DIDL metadata.
        String nextTitle = mPlaylistTitles != null && nextIndex < mPlaylistTitles.size()
                ? mPlaylistTitles.get(nextIndex)
                : "";
        String metadata = buildDidlMetadata(nextTitle != null ? nextTitle : "", nextUrl);
        Log.d(TAG_AUTO_NEXT, "start auto next index=" + nextIndex);
        verifyVipPermissionThenAutoCast(avTransport, nextIndex, nextUrl, metadata, nextTitle != null ? nextTitle : "");
    }

    /**
     * Only flag value 1 counts as VIP; padded zeros and other values count as free.
     */
    private boolean isVipEpisode(int index) {
        if (mPlaylistVipFlags == null || index < 0 || index >= mPlaylistVipFlags.size()) return false;
        Integer value = mPlaylistVipFlags.get(index);
        return value != null && value == 1;
    }

    /**
     * Without login the switch is denied whatever the episode's flag. Level 0 or below is always
     * denied, and VIP episodes need level 2 or higher. E.g. level 1 is allowed for a free episode
     * and denied for a VIP one.
     */
    private void verifyVipPermissionThenAutoCast(Service avTransport, int nextIndex, String nextUrl, String metadata, String nextTitle) {
        if (!CommonAppConfig.getInstance().isLogin()) {
            denyAutoNextByVip("下一集为会员视频，请先登录并开通会员");
            return;
        }
        final long generation = mMediaGeneration;
        CommonHttpUtil.getUserInfo(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (mDestroyed || mExiting || generation != mMediaGeneration) return;
                int level = resolveUserLevel(info);
                Log.d(TAG_AUTO_NEXT, "vip check for next index=" + nextIndex + ", level=" + level + ", apiCode=" + code);
                if (level <= 0 || (isVipEpisode(nextIndex) && level < 2)) {
                    denyAutoNextByVip("下一集为会员视频，会员等级不足");
                    return;
                }
                continueAutoCastNext(avTransport, nextIndex, nextUrl, metadata, nextTitle);
            }

            @Override
            public void onError() {
                // On a network error, a free episode continues and a VIP one is denied.
                if (mDestroyed || mExiting || generation != mMediaGeneration) return;
                // 鉴权接口异常时，普通视频允许继续，会员视频不允许自动放行
                if (!isVipEpisode(nextIndex)) {
                    continueAutoCastNext(avTransport, nextIndex, nextUrl, metadata, nextTitle);
                    return;
                }
                denyAutoNextByVip("下一集为会员视频，会员校验失败");
            }
        });
    }

    /**
     * Used for every membership denial, including refreshCastMembership. It posts to the handler
     * so HTTP callbacks can call it, then shows the tip and exits the cast.
     */
    private void denyAutoNextByVip(String tip) {
        Log.d(TAG_AUTO_NEXT, "vip denied, exit cast. tip=" + tip);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mExiting) return;
                Toast.makeText(DlnaCastActivity.this, tip, Toast.LENGTH_LONG).show();
                exitCast();
            }
        });
    }

    /**
     * Freezes the old episode's state and raises the generation, so any poll, seek or play/pause
     * for the old media is dropped. The controller then drives the renderer and reports through
     * the listener.
     */
    private void continueAutoCastNext(Service avTransport, int nextIndex, String nextUrl, String metadata, String nextTitle) {
        if (mDestroyed || mExiting) return;
        mPendingNextIndex = nextIndex;
        mIsPlaying = false;
        mRequestedPlaying = false;
        // Clearing both pending flags releases a togglePlayPause that would otherwise be blocked.
        mPlaybackControlPending = false;
        mSeekControlPending = false;
        mSeekBar.setEnabled(false);
        ((TextView) findViewById(R.id.tv_cast_status)).setText("正在切换下一集");
        mMediaGeneration++;
        invalidateProgressPoll();

        mNextEpisodeController.start(nextUrl, metadata, new DlnaNextEpisodeController.Listener() {
            @Override
            public void onStarted() {
                // Commits the new index and resets the position. The duration comes from the
                // playlist (0 falls back to GetMediaInfo), and resetPositionWarmup re-arms the
                // tracker with the new URL after the duration is applied.
                if (mDestroyed || mExiting) return;
                mCurrentIndex = nextIndex;
                mPendingNextIndex = -1;
                mAutoNextTriggered = false;
                mIsPlaying = true;
                mRequestedPlaying = true;
                mLastKnownPosition = 0;
                mLastSyncTime = System.currentTimeMillis();
                mSeekIgnoreUntil = 0;
                mTickCount = 0;
                applyKnownDurationHint(getPlaylistDurationSeconds(nextIndex));
                resetPositionWarmup();
                mCurrentTime.setText(formatTime(0));
                mSeekBar.setProgress(0);
                mSeekBar.setEnabled(true);
                mPlayPause.setImageResource(R.drawable.sp_cut_cast_pause);
                ((TextView) findViewById(R.id.tv_video_title)).setText(nextTitle);
                ((TextView) findViewById(R.id.tv_cast_status)).setText("正在投屏中");
                Log.d(TAG_AUTO_NEXT, "confirmed next playback index=" + nextIndex);
                // Polls right away instead of waiting for the next tick.
                queryPosition();
            }

            @Override
            public void onFailed(String message) {
                onNextEpisodeFailed(message);
            }
        });
    }

    /**
     * Leaves mPendingNextIndex, mCurrentIndex and the generation as they are, so polling stays
     * blocked and the next play tap retries the switch. The seek bar stays disabled.
     */
    private void onNextEpisodeFailed(String message) {
        if (mDestroyed || mExiting) return;
        mAutoNextTriggered = false;
        mIsPlaying = false;
        mRequestedPlaying = false;
        mPlaybackControlPending = false;
        mPlaybackTracker.setPaused(true);
        mPlayPause.setImageResource(R.drawable.sp_cut_video_play);
        ((TextView) findViewById(R.id.tv_cast_status)).setText("下一集投屏失败，点击播放重试");
        Log.d(TAG_AUTO_NEXT, "next playback failed index=" + mPendingNextIndex);
    }

    /**
     * Adapter mapping the controller's Transport operations onto jUPnP actions against the current
     * AVTransport. The final argument schedules the controller's delays on the main handler.
     */
    private DlnaNextEpisodeController createNextEpisodeController() {
        return new DlnaNextEpisodeController(new DlnaNextEpisodeController.Transport() {
            @Override
            public void setUri(String uri, String metadata, DlnaNextEpisodeController.Completion completion) {
                Service avTransport = findAVTransport();
                if (avTransport == null || mUpnpService == null) {
                    completion.failure("transport unavailable");
                    return;
                }
                mUpnpService.getControlPoint().execute(new SetAVTransportURI(avTransport, uri, metadata) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        // Replies go through completeNextAction, so the controller is always
                        // called back on the main thread.
                        completeNextAction(completion, null);
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        // A null library message is replaced so the failure text is never null.
                        completeNextAction(completion, defaultMsg == null ? "action failed" : defaultMsg);
                    }
                });
            }

            @Override
            public void play(DlnaNextEpisodeController.Completion completion) {
                Service avTransport = findAVTransport();
                if (avTransport == null || mUpnpService == null) {
                    completion.failure("transport unavailable");
                    return;
                }
                mUpnpService.getControlPoint().execute(new Play(avTransport) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        completeNextAction(completion, null);
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        completeNextAction(completion, defaultMsg == null ? "action failed" : defaultMsg);
                    }
                });
            }

            @Override
            public void stop(DlnaNextEpisodeController.Completion completion) {
                Service avTransport = findAVTransport();
                if (avTransport == null || mUpnpService == null) {
                    completion.failure("transport unavailable");
                    return;
                }
                mUpnpService.getControlPoint().execute(new Stop(avTransport) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        completeNextAction(completion, null);
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        completeNextAction(completion, defaultMsg == null ? "action failed" : defaultMsg);
                    }
                });
            }

            // Reads the position first and then the transport state. A failed position read passes
            // "" and -1, so the controller still receives a state.
            @Override
            public void probe(DlnaNextEpisodeController.ProbeCallback callback) {
                Service avTransport = findAVTransport();
                if (avTransport == null || mUpnpService == null) {
                    callback.failure("transport unavailable");
                    return;
                }
                mUpnpService.getControlPoint().execute(new GetPositionInfo(avTransport) {
                    @Override
                    public void received(ActionInvocation invocation, PositionInfo info) {
                        mHandler.post(() -> probeNextTransport(callback, info.getTrackURI(),
                                parsePositionSeconds(info.getRelTime())));
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        mHandler.post(() -> probeNextTransport(callback, "", -1L));
                    }
                });
            }
        }, (runnable, delayMs) -> mHandler.postDelayed(runnable, delayMs));
    }

    /**
     * Moves the result to the main thread. After exit or destroy the completion is never called.
     */
    private void completeNextAction(DlnaNextEpisodeController.Completion completion, String failure) {
        mHandler.post(() -> {
            if (mDestroyed || mExiting) return;
            if (failure == null) completion.success(); else completion.failure(failure);
        });
    }

    /**
     * Second half of the probe. A failed transport read reports "UNKNOWN" instead of failing, and
     * an exception thrown by execute is reported as a failure.
     */
    private void probeNextTransport(DlnaNextEpisodeController.ProbeCallback callback, String uri, long position) {
        if (mDestroyed || mExiting) return;
        Service avTransport = findAVTransport();
        if (avTransport == null || mUpnpService == null) {
            callback.failure("transport unavailable");
            return;
        }
        try {
            mUpnpService.getControlPoint().execute(new GetTransportInfo(avTransport) {
                @Override
                public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                    mHandler.post(() -> callback.received(transportState(transportInfo), uri, position));
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    mHandler.post(() -> callback.received("UNKNOWN", uri, position));
                }
            });
        } catch (RuntimeException e) {
            callback.failure("transport unavailable");
        }
    }

    private String normalizeCastUrl(String rawUrl) {
        if (rawUrl == null) return "";
        if (rawUrl.startsWith("https://")) {
            return "http://" + rawUrl.substring("https://".length());
        }
        return rawUrl;
    }

    /**
     * Builds one DIDL-Lite video item with a fixed video/mp4 protocolInfo. The title escapes &, <
     * and >, while the URL, which sits in element text, escapes only &.
     */
    private String buildDidlMetadata(String title, String url) {
        String safeTitle = title == null || title.isEmpty() ? "Video" : title;
        // & is replaced first so the entities added afterwards are not escaped a second time.
        safeTitle = safeTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String safeUrl = url.replace("&", "&amp;");
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + safeTitle + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">" + safeUrl + "</res>"
                + "</item></DIDL-Lite>";
    }

    /**
     * Reads a top-level "level" first, then "userinfo.level". Negative values become 0, and
     * missing or unparsable input also gives 0, which callers treat as denied.
     */
    private int resolveUserLevel(String info) {
        try {
            JSONObject root = JSON.parseObject(info);
            if (root == null) return 0;
            if (root.containsKey("level")) {
                int level = root.getIntValue("level");
                return Math.max(0, level);
            }
            JSONObject nested = root.getJSONObject("userinfo");
            if (nested != null && nested.containsKey("level")) {
                int level = nested.getIntValue("level");
                return Math.max(0, level);
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Without login, denies and exits at once. Otherwise it snapshots the request counter,
     * generation, index and login revision, and ignores the reply if any of them has changed.
     * Called on connect, on resume and before resuming playback.
     */
    private void refreshCastMembership(Runnable onAllowed) {
        // mPlayPause is null only before main() has set up the views.
        if (mDestroyed || mExiting || mPlayPause == null) return;
        if (!CommonAppConfig.getInstance().isLogin()) {
            denyAutoNextByVip("请先登录并开通会员");
            return;
        }
        final long request = ++mMembershipRequest;
        final long generation = mMediaGeneration;
        final int index = mCurrentIndex;
        final long loginRevision = CommonAppConfig.getInstance().getLoginSessionRevision();
        CommonHttpUtil.getUserInfo(new ApiCallback() {
            private boolean current() {
                return !mDestroyed && !mExiting && request == mMembershipRequest
                        && generation == mMediaGeneration && index == mCurrentIndex
                        && loginRevision == CommonAppConfig.getInstance().getLoginSessionRevision();
            }

            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!current()) return;
                int level = resolveUserLevel(info);
                // Same rule as auto-next: level 1 or above for free episodes, level 2 or above for
                // VIP ones.
                if (level > 0 && (!isVipEpisode(index) || level >= 2)) {
                    onAllowed.run();
                    return;
                }
                denyAutoNextByVip("会员资格已失效，请开通会员");
            }

            // The error variant with a code is handled the same way as a plain error.
            @Override
            public void onError(int code, String msg) { onError(); }

            @Override
            public void onError() {
                if (!current()) return;
                // On error, VIP episodes are denied and free ones allowed.
                if (isVipEpisode(index)) denyAutoNextByVip("会员状态获取失败，请重试");
                else onAllowed.run();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks membership on return to the page, but only once the service is bound.
        if (mBound) refreshCastMembership(() -> {
        });
    }

    @Override
    protected void onPause() {
        // Cancels any membership check in flight, so a reply that arrives while the page is paused
        // is dropped; onResume starts a new one.
        mMembershipRequest++;
        super.onPause();
    }

    /**
     * Reads the "userInfo" string cached in SpUtil. It tries the bean's level first, then
     * top-level "level", then "userinfo.level". A missing value or a parse error gives 0, and
     * unlike resolveUserLevel the raw JSON values are not clamped.
     */
    private int resolveUserLevelFromCache() {
        try {
            String raw = SpUtil.getInstance().getStringValue("userInfo");
            if (TextUtils.isEmpty(raw)) return 0;
            UserInfoBean info = JSON.parseObject(raw, UserInfoBean.class);
            if (info != null && info.getLevel() > 0) {
                return info.getLevel();
            }
            JSONObject root = JSON.parseObject(raw);
            if (root == null) return 0;
            if (root.containsKey("level")) {
                return root.getIntValue("level");
            }
            if (root.containsKey("userinfo")) {
                JSONObject nested = root.getJSONObject("userinfo");
                if (nested != null) {
                    return nested.getIntValue("level");
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    private static final String UNKNOWN_DURATION_TEXT = "--:--";

    /**
     * Same parse, but failures give 0 instead of -1; used for durations.
     */
    private long parseToSeconds(String duration) {
        return Math.max(0L, parsePositionSeconds(duration));
    }

    /**
     * Accepts H+:MM:SS with an optional leading + and optional fraction, e.g. "01:02:03.500" gives
     * 3723. Text such as "NOT_IMPLEMENTED", minutes or seconds of 60 or more, or overflow gives
     * -1.
     */
    private long parsePositionSeconds(String duration) {
        if (duration == null) return -1L;
        String value = duration.trim();
        if (!value.matches("\\+?\\d+:\\d{2}:\\d{2}(?:\\.\\d+(?:/\\d+)?)?")) return -1L;
        int fractionIndex = value.indexOf('.');
        String whole = fractionIndex >= 0 ? value.substring(0, fractionIndex) : value;
        String[] p = whole.split(":");
        try {
            long hours = Long.parseLong(p[0]);
            long minutes = Long.parseLong(p[1]);
            long seconds = Long.parseLong(p[2]);
            if (minutes >= 60 || seconds >= 60
                    || hours > (Long.MAX_VALUE - minutes * 60 - seconds) / 3600) {
                return -1L;
            }
            return hours * 3600 + minutes * 60 + seconds;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Runs on every destroy, including after finishExitUi, so the session end and the CAST_ENDED
     * notice can be sent a second time.
     */
    @Override
    protected void onDestroy() {
        mDestroyed = true;
        mMediaGeneration++;
        invalidateProgressPoll();
        if (mNextEpisodeController != null) mNextEpisodeController.cancel();
        DlnaCastSession.endCast();
        notifyLocalPlaybackCastEnded();
        super.onDestroy();
        // The tick is removed here, and the final removeCallbacksAndMessages also drops watchdogs,
        // the exit fallback and any queued exit steps.
        stopProgressUpdate();
        if (mBound) {
            try {
                // Unbinding errors are ignored so the remaining cleanup still runs.
                unbindService(mServiceConnection);
            } catch (Exception ignored) {
            }
            mBound = false;
        }
        // The device dialog started DlnaService so that it outlived the dialog; the cast ends here.
        stopService(new Intent(this, DlnaService.class));
        // Clears every pending runnable on the main handler, so no delayed callback touches this
        // activity after destroy.
        mHandler.removeCallbacksAndMessages(null);
    }
}
