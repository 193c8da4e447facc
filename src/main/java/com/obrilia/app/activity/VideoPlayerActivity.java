/*
 * Runs the video screen for a playback session that VideoPlaybackService owns. The activity starts
 * and binds that service, then opens or reuses a session based on its intent extras. After that it
 * redraws itself from each PlaybackSnapshot the service pushes to its observer. User actions go to
 * the service's LocalBinder, and the UI fields mirror the latest snapshot: play and pause, both
 * seek bars, speed, loop, lock, episode taps, casting and the listening panel. A pan layer over
 * the video turns horizontal drags into seeks and vertical drags into brightness or volume
 * changes, each with a hint overlay that hides on a timer. Lifecycle callbacks attach and detach
 * the video containers and the observer, and onDestroy closes the session this activity owns
 * unless playback is meant to outlive it.
 */
package com.obrilia.app.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.R;
import com.obrilia.app.dialog.DlnaDeviceDialogFragment;
import com.obrilia.app.dialog.VipTipDialogFragment;
import com.obrilia.app.dlna.DlnaCastSession;
import com.obrilia.app.player.PlayerPanGestureType;
import com.obrilia.app.player.PlayerPanGestureTypes;
import com.obrilia.app.player.listening.ListeningPanelController;
import com.obrilia.app.player.listening.PlaybackContract;
import com.obrilia.app.player.listening.VideoPlaybackService;
import com.obrilia.app.player.subtitle.SubtitlePanelController;
import com.obrilia.app.util.VideoPlayLauncher;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.ReviewModeManager;
import com.pelbelia.common.activity.AbsActivity;
import com.pelbelia.common.glide.ImgLoader;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.L;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Setup runs in main(), which overrides AbsActivity, and getLayoutId supplies the layout.
 */
public class VideoPlayerActivity extends AbsActivity {

    public static final String EXTRA_VIDEO_URL = "video_url";
    public static final String EXTRA_VIDEO_TITLE = "video_title";
    public static final String EXTRA_COLLECT_ID = "collect_id";
    public static final String EXTRA_VIDEO_ID = "video_id";
    /**
     * When true, openOrReuseSession restores an existing listening session instead of opening one.
     * It passes the generation and collect id extras to restoreListening, and the extra is removed
     * once the restore succeeds.
     */
    public static final String EXTRA_REUSE_SESSION = "reuse_playback_session";
    /**
     * Read with a default of -1 when the launcher did not supply it.
     */
    public static final String EXTRA_SESSION_GENERATION = "playback_session_generation";

    /**
     * Key under which onSaveInstanceState records whether the listening panel had been requested,
     * so onRestoreInstanceState can show it again.
     */
    private static final String STATE_LISTENING_ENTRY_REQUESTED = "listening_entry_requested";
    /**
     * Wait after a seek, volume or brightness drag ends before its hint overlay is hidden.
     */
    private static final long GESTURE_HINT_HIDE_DELAY_MS = 900L;

    private FrameLayout mVideoHost, mFullscreenControls, mSmallVideoContainer;
    private RecyclerView mRvEpisodes;
    private EpisodeAdapter mEpisodeAdapter;
    private TextView mTvTitle, mTvTitleSmall, mCurrentTime, mTotalTime, mCurrentSmall, mTotalSmall;
    private ImageView mIvBack, mPlayPause, mIvXunting, mIvTouping, mIvXunhuan, mIvBeisu, mIvFavorite;
    private View mSmallMode, mLoadingView;
    private ImageView mIvBackSmall, mPauseSmall, mIvXuntingSmall, mIvToupingSmall, mIvXunhuanSmall, mIvBeisuSmall, mIvFavoriteSmall;
    private SeekBar mSeekBar, mSeekBarSmall;

    private SubtitlePanelController mSubtitlePanel;
    /**
     * Full-screen overlay that holds the speed popup. A tap on the mask outside the popup content
     * closes it.
     */
    private FrameLayout mSpeedPopupMask;
    /**
     * Inflated on the first showSpeedPopup and then reused, so its listeners are set up only once.
     */
    private View mSpeedPopupContent;
    private ImageView mLockBtn;

    /**
     * True while a seek bar is being dragged or a SEEK pan is in progress. Snapshot progress
     * updates are skipped meanwhile, so the drag preview is not overwritten.
     */
    private boolean mIsSeeking = false;
    /**
     * Whether the video sits in the small container with the episode strip. It is re-read from the
     * binder on each snapshot, so the service's value wins.
     */
    private boolean mIsSmallMode = false;
    private boolean mIsLocked = false;
    /**
     * Copied from the snapshot's listening play mode only while listening is inactive. While
     * listening, the last video loop state is kept.
     */
    private boolean mIsLoopSingle = false;
    private float mCurrentSpeed = 1.0f;
    /**
     * Mirrors snapshot.isListeningActive(). It controls the screen-awake flag, the listening icon
     * tint and whether playback errors are shown.
     */
    private boolean mIsAudioMode = false;
    private boolean mIsFavorited = false;
    /**
     * Blocks a second favourite toggle while a request is in flight. Each of the three callbacks
     * clears it.
     */
    private boolean mFavoriteRequesting = false;

    private String mVideoUrl;
    private String mVideoTitle;
    private int mCollectId;
    /**
     * Index into mEpisodeList of the playing item. It falls back to 0 when the snapshot's current
     * id is absent from the list.
     */
    private int mCurrentEpisode = 0;
    /**
     * Refilled in place on every snapshot. The adapter and the cast list builders read this same
     * instance.
     */
    private List<PlaybackContract.Item> mEpisodeList = new ArrayList<>();
    /**
     * Video id from the launching intent. currentVideoId uses it when the snapshot's current item
     * id is not numeric.
     */
    private int mVideoIdFromHistory = 0;
    /**
     * Generation of the session this activity opened or adopted. onDestroy passes it to
     * closeSession, and it is -1 until a session is opened or reused.
     */
    private long mOwnedSessionGeneration = -1L;
    /**
     * Last error text shown. Repeated snapshots carrying the same error do not pop it again.
     */
    private String mLastErrorSignature;
    /**
     * When true, onDestroy skips closeSession so playback continues after the activity finishes.
     * It is set for minimize and for a failed listening restore.
     */
    private boolean mKeepPlaybackOnFinish;
    /**
     * Mirrors snapshot.isPlaybackRequested(). togglePlayPause and the play/pause icon use it.
     */
    private boolean mPlaybackRequested = false;

    /**
     * Latest snapshot received, null until the first render. Gestures, seek bars and cast lists
     * compute positions from it.
     */
    private PlaybackContract.PlaybackSnapshot mPlaybackSnapshot;
    private ListeningPanelController mListeningPanel;
    private VideoPlaybackService.LocalBinder mPlaybackBinder;
    /**
     * Result of bindService. onDestroy uses it so it unbinds at most once.
     */
    private boolean mServiceBound;
    /**
     * Lifecycle flags that let onServiceConnected replay a start or resume that happened before
     * the binder arrived.
     */
    private boolean mActivityStarted;
    private boolean mActivityResumed;

    /**
     * Method reference stored once, so the same instance is passed to observe and removeObserver.
     */
    private final PlaybackContract.Observer mPlaybackObserver = this::renderPlaybackSnapshot;

    private final ServiceConnection mPlaybackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after the activity started finishing is ignored.
            if (isFinishing()) return;
            mPlaybackBinder = (VideoPlaybackService.LocalBinder) service;
            // The listening panel gets the binder before openOrReuseSession, which may show that
            // panel and scroll it.
            mListeningPanel.bind(mPlaybackBinder);
            openOrReuseSession();
            // openOrReuseSession can call returnToHome, which finishes this activity, so the check
            // is repeated before touching the binder again.
            if (isFinishing()) return;
            // onResume may already have run while the binder was null, so the resumed state is
            // pushed now.
            mPlaybackBinder.setVideoHostResumed(mActivityResumed);
            // Observation and the video host are attached only while started; if not yet started,
            // onStart does it.
            if (mActivityStarted) {
                mPlaybackBinder.observe(mPlaybackObserver);
                attachCurrentVideoHost();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder makes every method that checks it for null stop sending commands
            // until a new connection arrives.
            mPlaybackBinder = null;
            if (mListeningPanel != null) mListeningPanel.bind(null);
        }
    };

    /**
     * Touch x at ACTION_DOWN, measured from the left edge of the active video container. It is
     * passed with that container's width to resolveType.
     */
    private float mPanStartXInPlayer;
    /**
     * Pan type chosen once per touch, after movement passes the slop. It stays NONE until then and
     * is reset on each ACTION_DOWN.
     */
    private PlayerPanGestureType mPanLockedType = PlayerPanGestureType.NONE;
    /**
     * Raw screen coordinates at ACTION_DOWN. Each move computes mPanTotalDx and mPanTotalDy from
     * them, so the change is always measured from the touch start.
     */
    private float mPanTouchStartRawX;
    private float mPanTouchStartRawY;
    private float mPanTotalDx;
    private float mPanTotalDy;
    /**
     * Playback position in seconds when a SEEK pan locked. The drag offset is added to it.
     */
    private float mPanSeekBaseSec;
    /**
     * Brightness and volume when the pan locked. Drags are applied relative to these and refreshed
     * when the gesture finishes.
     */
    private float mPanBrightnessBase;
    private int mPanVolumeBase;

    private View mPanGestureZone;
    private View mSeekHint;
    private TextView mTvSeekHint;
    private View mVolumeHint;
    private ImageView mIvVolumeIcon;
    private ProgressBar mPbVolume;
    private View mBrightnessHint;
    private ProgressBar mPbBrightness;
    private GestureDetector mVideoGestureDetector;
    /**
     * Main-looper handler that runs the delayed hint-hiding runnables. onDestroy removes them.
     */
    private final Handler mGestureHintHandler = new Handler(Looper.getMainLooper());

    private AudioManager mAudioManager;
    /**
     * STREAM_MUSIC maximum. It stays 0 when AudioManager is unavailable, and volume pans are
     * refused while it is 0 or less.
     */
    private int mMaxVolume;

    @Override
    protected void main() {
        VideoPlayLauncher.resetOpening();
        hideSystemUI();
        setupImmersiveModeListener();
        // Extras are read before the views are built so the title can be shown right away.
        readPlaybackIntent(getIntent());
        initViews();
        updateVideoTitle(mVideoTitle);
        initEpisodeData();
        mListeningPanel = new ListeningPanelController(getWindow().getDecorView(), new ListeningPanelController.HostCallbacks() {
            @Override
            public void onReturnToVideoRequested() {
                if (mPlaybackBinder != null) {
                    mIsSmallMode = mPlaybackBinder.isVideoSmallMode();
                }
                applyListeningVisibility(false);
            }
            @Override
            public void onMinimizeRequested() { minimizeListening(); }
            @Override
            public void onRetryRequested() {
                // A retry opens a new session. Its generation is adopted so onDestroy closes that
                // session rather than the failed one.
                if (mPlaybackBinder == null) return;
                mPlaybackBinder.retryOpenSession();
                mOwnedSessionGeneration = mPlaybackBinder.getSnapshot().getSessionGeneration();
            }
        });
        // Subtitle mode choices go straight to the service; the panel is redrawn from later
        // snapshots.
        mSubtitlePanel = new SubtitlePanelController(getWindow().getDecorView(),
                new SubtitlePanelController.HostCallbacks() {
                    @Override
                    public void onSubtitleModeSelected(PlaybackContract.SubtitleMode mode) {
                        if (mPlaybackBinder != null) mPlaybackBinder.setSubtitleMode(mode);
                    }
                });
        // initControls also sets up the pan gesture zone, which applyListeningVisibility uses once
        // snapshots arrive.
        initControls();
        applyScreenAwake();
        // The loading view stays until a snapshot reports that loading is over.
        showLoading(true);
        // The service is started as well as bound, so it can keep running after this activity
        // unbinds. Binding comes last so every view and panel exists before onServiceConnected
        // renders a snapshot.
        Intent serviceIntent = new Intent(this, VideoPlaybackService.class);
        startService(serviceIntent);
        mServiceBound = bindService(serviceIntent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The screen is kept on only while watching video. In audio mode the flag is cleared so the
     * screen may turn off.
     */
    private void applyScreenAwake() {
        if (mIsAudioMode) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initViews() {
        mVideoHost = findViewById(R.id.fl_video_host);
        mFullscreenControls = findViewById(R.id.fl_controls);
        mIvBack = findViewById(R.id.iv_back);
        mTvTitle = findViewById(R.id.tv_title);
        mTvTitleSmall = findViewById(R.id.tv_title_small);
        mPlayPause = findViewById(R.id.iv_play_pause);
        mSeekBar = findViewById(R.id.seek_bar);
        mCurrentTime = findViewById(R.id.tv_current_time);
        mTotalTime = findViewById(R.id.tv_total_time);
        mIvTouping = findViewById(R.id.iv_touping);
        mIvXunting = findViewById(R.id.iv_xunting);
        mIvXunhuan = findViewById(R.id.iv_xunhuan);
        mIvBeisu = findViewById(R.id.iv_beisu);
        mIvFavorite = findViewById(R.id.iv_favorite);
        mSmallMode = findViewById(R.id.ll_small_mode);
        mSmallVideoContainer = findViewById(R.id.fl_small_video);
        mIvBackSmall = findViewById(R.id.iv_back_small);
        mPauseSmall = findViewById(R.id.iv_pause_small);
        mSeekBarSmall = findViewById(R.id.seek_bar_small);
        mCurrentSmall = findViewById(R.id.tv_current_small);
        mTotalSmall = findViewById(R.id.tv_total_small);
        mRvEpisodes = findViewById(R.id.rv_episodes);
        mIvXuntingSmall = findViewById(R.id.iv_xunting_small);
        mIvToupingSmall = findViewById(R.id.iv_touping_small);
        mIvXunhuanSmall = findViewById(R.id.iv_xunhuan_small);
        mIvBeisuSmall = findViewById(R.id.iv_beisu_small);
        mIvFavoriteSmall = findViewById(R.id.iv_favorite_small);
        mLockBtn = findViewById(R.id.iv_unlock);
        mLoadingView = findViewById(R.id.fl_loading);
        mSpeedPopupMask = findViewById(R.id.fl_speed_popup_mask);
        mSpeedPopupMask.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dismissSpeedPopup(); }
        });
        // The close button and the mask both route through dismissSpeedPopup, which also
        // re-applies immersive mode.
        findViewById(R.id.iv_speed_popup_close).setOnClickListener(v -> dismissSpeedPopup());
    }

    private void initEpisodeData() {
        // Episodes scroll horizontally in a single row.
        mRvEpisodes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mEpisodeAdapter = new EpisodeAdapter();
        mRvEpisodes.setAdapter(mEpisodeAdapter);
    }

    /**
     * Hides the status and navigation bars and lays content out behind them. IMMERSIVE_STICKY lets
     * a swipe reveal the bars only briefly.
     */
    private void hideSystemUI() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flags);
    }

    private void setupImmersiveModeListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override public void onSystemUiVisibilityChange(int visibility) {
                        // When the navigation bar comes back, its hide flag is cleared, so the
                        // immersive flags are applied again.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) hideSystemUI();
                    }
                });
    }

    private void showLoading(boolean show) {
        if (mLoadingView != null) mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateVideoTitle(String title) {
        // A null title is shown as empty text so both title views stay in step.
        if (title == null) title = "";
        if (mTvTitle != null) mTvTitle.setText(title);
        if (mTvTitleSmall != null) mTvTitleSmall.setText(title);
    }

    /**
     * Fallback order is the episode's own title, then the activity title, then an empty string.
     */
    private String getEpisodeDisplayTitle(@Nullable PlaybackContract.Item episode) {
        if (episode == null) return mVideoTitle != null ? mVideoTitle : "";
        String title = episode.getTitle();
        if (!TextUtils.isEmpty(title)) return title;
        return mVideoTitle != null ? mVideoTitle : "";
    }

    /**
     * Missing int extras default to 0. A collect id of 0 marks a direct video without a
     * collection, which hides the favourite buttons.
     */
    private void readPlaybackIntent(Intent intent) {
        mVideoUrl = intent.getStringExtra(EXTRA_VIDEO_URL);
        mVideoTitle = intent.getStringExtra(EXTRA_VIDEO_TITLE);
        mCollectId = intent.getIntExtra(EXTRA_COLLECT_ID, 0);
        mVideoIdFromHistory = intent.getIntExtra(EXTRA_VIDEO_ID, 0);
        L.e("VideoPlayer", "Intent extras => url=" + mVideoUrl + ", title=" + mVideoTitle
                + ", collectId=" + mCollectId + ", videoId=" + mVideoIdFromHistory);
    }

    /**
     * Chooses among three paths: restore a listening session, adopt a matching snapshot the
     * service already holds, or open a new session. In every path that does not finish the
     * activity, mOwnedSessionGeneration is set.
     */
    private void openOrReuseSession() {
        if (mPlaybackBinder == null) return;
        PlaybackContract.PlaybackSnapshot existingSnapshot = mPlaybackBinder.getSnapshot();
        // Reuse path: the service must accept the generation and collect id from the intent, or
        // the activity hands back to the home screen.
        if (getIntent().getBooleanExtra(EXTRA_REUSE_SESSION, false)) {
            long generation = getIntent().getLongExtra(EXTRA_SESSION_GENERATION, -1L);
            // The default here is -1, not the 0 used by readPlaybackIntent, so a missing extra is
            // not mistaken for a direct video.
            int collectId = getIntent().getIntExtra(EXTRA_COLLECT_ID, -1);
            if (!mPlaybackBinder.restoreListening(generation, collectId)) {
                // Playback is kept because this activity does not own the session it failed to
                // restore.
                mKeepPlaybackOnFinish = true;
                returnToHome();
                return;
            }
            mKeepPlaybackOnFinish = false;
            mOwnedSessionGeneration = generation;
            // Removing the extra makes a later call, such as a reconnect, take the normal
            // open-or-adopt path instead of restoring again.
            getIntent().removeExtra(EXTRA_REUSE_SESSION);
            renderPlaybackSnapshot(mPlaybackBinder.getSnapshot());
            mListeningPanel.show();
            mListeningPanel.scrollToCurrent();
            return;
        }
        // Example: the service already plays collect 42 with items loaded, and the intent asks for
        // collect 42, so the snapshot is adopted without reopening.
        boolean sameCollectSnapshot = existingSnapshot != null
                && !existingSnapshot.getItems().isEmpty()
                && existingSnapshot.getCollectId() == mCollectId;
        // A direct video (collect id 0) is adopted only when the service's current playback URL
        // equals the requested one.
        boolean sameDirectVideoSnapshot = existingSnapshot != null
                && mCollectId == 0
                && TextUtils.equals(existingSnapshot.getCurrentPlaybackUrl(), mVideoUrl);
        if (!sameCollectSnapshot && !sameDirectVideoSnapshot) {
            // The generation is read from the snapshot right after openSession, so it belongs to
            // the session just requested.
            mPlaybackBinder.openSession(new PlaybackContract.PlaybackSessionRequest(
                    mCollectId, mVideoIdFromHistory, mVideoUrl, mVideoTitle));
            mOwnedSessionGeneration = mPlaybackBinder.getSnapshot().getSessionGeneration();
        } else {
            mOwnedSessionGeneration = existingSnapshot.getSessionGeneration();
            renderPlaybackSnapshot(existingSnapshot);
        }
    }

    /**
     * The keep flag is set before asking the service to minimize and cleared again if the service
     * declines. On success the activity goes home without closing the session.
     */
    private void minimizeListening() {
        if (mPlaybackBinder == null || mPlaybackSnapshot == null) return;
        mKeepPlaybackOnFinish = true;
        if (!mPlaybackBinder.minimizeListening(mPlaybackSnapshot.getSessionGeneration())) {
            mKeepPlaybackOnFinish = false;
            return;
        }
        returnToHome();
    }

    private void returnToHome() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes the
        // activities above it. The extra tells MainActivity it came from a listening minimize.
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_FROM_LISTENING_MINIMIZE, true);
        startActivity(intent);
        finish();
    }

    /**
     * Central redraw for every service update. It copies snapshot state into the fields, refreshes
     * each icon, list and panel, and then decides between the listening and video layouts.
     */
    private void renderPlaybackSnapshot(PlaybackContract.PlaybackSnapshot snapshot) {
        // Snapshots that arrive while the activity is finishing are dropped, so views are not
        // updated during teardown.
        if (snapshot == null || isFinishing()) return;
        mPlaybackSnapshot = snapshot;
        if (mPlaybackBinder != null) mIsSmallMode = mPlaybackBinder.isVideoSmallMode();
        // The list is refilled in place rather than replaced, because the adapter reads this exact
        // instance.
        mEpisodeList.clear();
        mEpisodeList.addAll(snapshot.getItems());
        mCurrentEpisode = findCurrentEpisode(snapshot.getCurrentItemId());
        mVideoUrl = snapshot.getCurrentPlaybackUrl();
        if (!TextUtils.isEmpty(snapshot.getCurrentTitle())) mVideoTitle = snapshot.getCurrentTitle();
        mPlaybackRequested = snapshot.isPlaybackRequested();
        updateCollectIdFromSnapshot(snapshot);
        mCurrentSpeed = snapshot.getPlaybackSpeed();
        mIsAudioMode = snapshot.isListeningActive();
        if (!mIsAudioMode) {
            mIsLoopSingle = snapshot.getListeningPlayMode()
                    == PlaybackContract.ListeningPlayMode.REPEAT_ONE;
        }
        updateVideoTitle(mVideoTitle);
        updatePlayPauseIcon();
        updateLoopIcon();
        updateSpeedIcon();
        updateListeningIcon();
        updateProgressFromSnapshot(snapshot);
        if (mEpisodeAdapter != null) mEpisodeAdapter.notifyDataSetChanged();
        if (mListeningPanel != null) mListeningPanel.render(snapshot);
        if (mSubtitlePanel != null) mSubtitlePanel.render(snapshot);
        // The listening layout applies when the service reports listening or when the panel has
        // been shown locally but listening is not yet active.
        boolean listeningVisible = mIsAudioMode || (mListeningPanel != null
                && mListeningPanel.isVisible());
        // The loading spinner is suppressed under the listening panel even if the snapshot is
        // loading.
        showLoading(!listeningVisible && snapshot.isLoading());
        applyListeningVisibility(listeningVisible);
        applyScreenAwake();
        // Errors are handled last, after mIsAudioMode has been updated, because audio mode
        // suppresses them.
        showNewPlaybackError(snapshot);
    }

    /**
     * Returns the list index whose id equals videoId. A null or unknown id yields 0, so the first
     * episode is highlighted.
     */
    private int findCurrentEpisode(@Nullable String videoId) {
        if (videoId == null) return 0;
        for (int i = 0; i < mEpisodeList.size(); i++) {
            if (videoId.equals(mEpisodeList.get(i).getId())) return i;
        }
        return 0;
    }

    private void updateProgressFromSnapshot(PlaybackContract.PlaybackSnapshot snapshot) {
        // Skipped while a drag is previewing a position, so the user's preview is not overwritten.
        if (mIsSeeking) return;
        long duration = snapshot.getDurationMilliseconds();
        long position = snapshot.getPositionMilliseconds();
        // Example: position 30000 ms and duration 120000 ms give 25. The value is capped at 100,
        // and a duration of 0 gives 0. The multiply runs in long.
        int progress = duration > 0 ? (int) Math.min(100L, position * 100L / duration) : 0;
        String currentTime = formatTime((int) (position / 1000));
        String totalTime = formatTime((int) (duration / 1000));
        mSeekBar.setProgress(progress);
        mSeekBarSmall.setProgress(progress);
        mCurrentTime.setText(currentTime);
        mCurrentSmall.setText(currentTime);
        mTotalTime.setText(totalTime);
        mTotalSmall.setText(totalTime);
    }

    /**
     * When the listening panel covers the screen, video controls, popups, the gesture zone and the
     * lock button are hidden. Otherwise they are restored for the current small and lock state,
     * and the video surface is reattached.
     */
    private void applyListeningVisibility(boolean listeningVisible) {
        if (listeningVisible) {
            if (mSubtitlePanel != null) mSubtitlePanel.dismiss();
            dismissSpeedPopup();
            mFullscreenControls.setVisibility(View.GONE);
            mSmallMode.setVisibility(View.GONE);
            mPanGestureZone.setVisibility(View.GONE);
            mLockBtn.setVisibility(View.GONE);
            showLoading(false);
        } else {
            mPanGestureZone.setVisibility(View.VISIBLE);
            // The lock button is left as it is while locked, since single taps toggle its
            // visibility in that state.
            if (!mIsLocked) mLockBtn.setVisibility(View.VISIBLE);
            mSmallMode.setVisibility(mIsSmallMode ? View.VISIBLE : View.GONE);
            mFullscreenControls.setVisibility((mIsSmallMode || mIsLocked) ? View.GONE : View.VISIBLE);
            attachCurrentVideoHost();
        }
    }

    /**
     * Hands the service whichever container matches the current mode: the small container in small
     * mode, the fullscreen host otherwise.
     */
    private void attachCurrentVideoHost() {
        if (mPlaybackBinder != null) {
            mPlaybackBinder.attachVideoHost(mIsSmallMode ? mSmallVideoContainer : mVideoHost);
        }
    }

    /**
     * Shows each distinct error once. An empty error resets the signature, so the same message is
     * shown again if it reappears later.
     */
    private void showNewPlaybackError(PlaybackContract.PlaybackSnapshot snapshot) {
        String error = snapshot.getErrorMessage();
        if (TextUtils.isEmpty(error)) { mLastErrorSignature = null; return; }
        if (mIsAudioMode || error.equals(mLastErrorSignature)) return;
        mLastErrorSignature = error;
        // Errors containing either of these two phrases open the VIP tip dialog. The tag lookup
        // keeps a second dialog from stacking.
        if (error.contains("会员专享") || error.contains("开通会员")) {
            if (getSupportFragmentManager().findFragmentByTag("VipTipDialog") == null) {
                VipTipDialogFragment.newInstance(error).show(getSupportFragmentManager(), "VipTipDialog");
            }
        } else {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wires all buttons. The small-mode and fullscreen copies of each control share one listener,
     * then the favourite state is loaded.
     */
    private void initControls() {
        initPlayerPanGesture();
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }
        });
        mIvBackSmall.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }
        });
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlayPause(); }
        });
        mPauseSmall.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlayPause(); }
        });
        setupSeekBar(mSeekBar);
        setupSeekBar(mSeekBarSmall);
        mLockBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleLock(); }
        });
        View.OnClickListener audioClick = new View.OnClickListener() {
            @Override public void onClick(View v) { toggleAudioMode(); }
        };
        mIvXunting.setOnClickListener(audioClick);
        mIvXuntingSmall.setOnClickListener(audioClick);
        View.OnClickListener castClick = new View.OnClickListener() {
            @Override public void onClick(View v) { showDlnaDeviceDialog(); }
        };
        mIvTouping.setOnClickListener(castClick);
        mIvToupingSmall.setOnClickListener(castClick);
        View.OnClickListener loopClick = new View.OnClickListener() {
            @Override public void onClick(View v) { toggleLoopMode(); }
        };
        mIvXunhuan.setOnClickListener(loopClick);
        mIvXunhuanSmall.setOnClickListener(loopClick);
        View.OnClickListener speedClick = new View.OnClickListener() {
            @Override public void onClick(View v) { showSpeedPopup(v); }
        };
        mIvBeisu.setOnClickListener(speedClick);
        mIvBeisuSmall.setOnClickListener(speedClick);
        View.OnClickListener favoriteClick = new View.OnClickListener() {
            @Override public void onClick(View v) { toggleFavorite(); }
        };
        mIvFavorite.setOnClickListener(favoriteClick);
        mIvFavoriteSmall.setOnClickListener(favoriteClick);
        updateFavoriteVisibility();
        refreshFavoriteStatus();
    }

    /**
     * Favourites need a collect id, so both buttons are hidden when it is 0 or negative.
     */
    private void updateFavoriteVisibility() {
        int visibility = mCollectId > 0 ? View.VISIBLE : View.GONE;
        if (mIvFavorite != null) mIvFavorite.setVisibility(visibility);
        if (mIvFavoriteSmall != null) mIvFavoriteSmall.setVisibility(visibility);
    }

    /**
     * Adopts a positive collect id from the snapshot when it differs from the current one.
     * Example: the activity holds 0 and the snapshot reports 7, so 7 is taken, the favourite flag
     * is reset and the status is fetched again.
     */
    private void updateCollectIdFromSnapshot(@Nullable PlaybackContract.PlaybackSnapshot snapshot) {
        if (snapshot == null || snapshot.getCollectId() <= 0
                || snapshot.getCollectId() == mCollectId) return;
        mCollectId = snapshot.getCollectId();
        mIsFavorited = false;
        updateFavoriteVisibility();
        refreshFavoriteStatus();
    }

    /**
     * Without a collect id or a logged-in user, no request is sent and the icon is drawn from the
     * current flag.
     */
    private void refreshFavoriteStatus() {
        if (mCollectId <= 0 || !CommonAppConfig.getInstance().isLogin()) {
            renderFavoriteIcon();
            return;
        }
        CommonHttpUtil.getVideoFavoriteStatus(mCollectId, new ApiCallback() {
            @Override public void onSuccess(int code, String msg, String info) {
                // Replies that arrive after the activity is finishing or destroyed are dropped.
                if (isFinishing() || isDestroyedCompat()) return;
                try {
                    JSONObject obj = JSON.parseObject(info);
                    // Only is_favorite equal to 1 counts as favourited. Unparsable info is treated
                    // as not favourited.
                    mIsFavorited = obj != null && obj.getIntValue("is_favorite") == 1;
                } catch (Exception e) { mIsFavorited = false; }
                renderFavoriteIcon();
            }
            @Override public void onError() { renderFavoriteIcon(); }
        });
    }

    /**
     * isDestroyed exists from API 17, so on older versions the activity is treated as not
     * destroyed.
     */
    private boolean isDestroyedCompat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
    }

    private void renderFavoriteIcon() {
        int resId = mIsFavorited ? R.drawable.sp_cut_video_favorite_on
                : R.drawable.sp_cut_video_favorite_off;
        if (mIvFavorite != null) mIvFavorite.setImageResource(resId);
        if (mIvFavoriteSmall != null) mIvFavoriteSmall.setImageResource(resId);
    }

    /**
     * Parses the snapshot's current item id. Example: "105" gives 105, while a non-numeric id or
     * no snapshot falls back to the id from the intent.
     */
    private int currentVideoId() {
        if (mPlaybackSnapshot != null) {
            PlaybackContract.Item currentItem = mPlaybackSnapshot.getCurrentItem();
            if (currentItem != null) {
                try { return Integer.parseInt(currentItem.getId()); }
                catch (NumberFormatException ignored) { }
            }
        }
        return mVideoIdFromHistory;
    }

    /**
     * Checks a collect id first, then login, then that no request is in flight. The icon reflects
     * the state the server returns, not a local flip.
     */
    private void toggleFavorite() {
        if (mCollectId <= 0) {
            Toast.makeText(this, "当前视频暂不支持收藏", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonAppConfig.getInstance().isLogin()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            // Users who are not logged in are sent to SettingsActivity, and no request is made.
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }
        if (mFavoriteRequesting) return;
        mFavoriteRequesting = true;
        CommonHttpUtil.toggleVideoFavorite(mCollectId, currentVideoId(), new ApiCallback() {
            @Override public void onSuccess(int code, String msg, String info) {
                // The in-flight flag is cleared before the lifecycle check, so a late reply still
                // unlocks the button.
                mFavoriteRequesting = false;
                if (isFinishing() || isDestroyedCompat()) return;
                boolean fav;
                try {
                    JSONObject obj = JSON.parseObject(info);
                    fav = obj != null && obj.getIntValue("is_favorite") == 1;
                } catch (Exception e) { fav = false; }
                mIsFavorited = fav;
                renderFavoriteIcon();
                Toast.makeText(VideoPlayerActivity.this, fav ? "收藏成功" : "已取消收藏", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError() {
                mFavoriteRequesting = false;
                if (!isFinishing() && !isDestroyedCompat())
                    Toast.makeText(VideoPlayerActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError(int code, String msg) {
                mFavoriteRequesting = false;
                if (!isFinishing() && !isDestroyedCompat())
                    Toast.makeText(VideoPlayerActivity.this,
                            TextUtils.isEmpty(msg) ? "操作失败" : msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets up the pan layer: taps go to a GestureDetector, while drags are classified once and
     * then drive a seek, a brightness change or a volume change.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initPlayerPanGesture() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Baselines are captured up front so hints have values before the first drag.
        mPanBrightnessBase = getWindowBrightness();
        mPanVolumeBase = getMusicVolume();
        mPanGestureZone = findViewById(R.id.v_player_pan_gesture);
        mSeekHint = findViewById(R.id.ll_seek_hint);
        mTvSeekHint = findViewById(R.id.tv_seek_hint);
        mVolumeHint = findViewById(R.id.ll_volume_hint);
        mIvVolumeIcon = findViewById(R.id.iv_volume_icon);
        mPbVolume = findViewById(R.id.pb_volume);
        mBrightnessHint = findViewById(R.id.ll_brightness_hint);
        mPbBrightness = findViewById(R.id.pb_brightness);
        // Without the gesture zone in the layout, the pan layer and tap detection are skipped.
        if (mPanGestureZone == null) return;
        mVideoGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector keep receiving the events it needs to
            // recognise taps and double taps.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                dismissAllGestureHints(); onVideoSurfaceSingleTap(); return true;
            }
            // Double tap toggles play and pause, except while locked.
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (!mIsLocked) { dismissAllGestureHints(); togglePlayPause(); }
                return true;
            }
        });
        // The lock threshold is in dp and converted to pixels with the screen density.
        final float lockSlopPx = PlayerPanGestureTypes.LOCK_THRESHOLD_DP * getResources().getDisplayMetrics().density;
        mPanGestureZone.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Touches on visible controls are declined, so those controls receive them.
                if (isTouchOnPlayerControls(event)) return false;
                // While a seek bar drag is active, only a pan that is itself a SEEK may continue.
                if (mIsSeeking && mPanLockedType != PlayerPanGestureType.SEEK) return false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        resetPanGestureState();
                        mPanTouchStartRawX = event.getRawX();
                        mPanTouchStartRawY = event.getRawY();
                        mPanStartXInPlayer = getTouchXInVideoView(event);
                        // While locked, only the tap detector runs, so a single tap can toggle the
                        // lock button.
                        if (mIsLocked) return mVideoGestureDetector.onTouchEvent(event);
                        mVideoGestureDetector.onTouchEvent(event); return true;
                    case MotionEvent.ACTION_MOVE:
                        if (mIsLocked) return mVideoGestureDetector.onTouchEvent(event);
                        mPanTotalDx = event.getRawX() - mPanTouchStartRawX;
                        mPanTotalDy = event.getRawY() - mPanTouchStartRawY;
                        if (mPanLockedType == PlayerPanGestureType.NONE) {
                            // Until movement passes the slop, events still go to the detector, so
                            // a short touch can become a tap.
                            if (!PlayerPanGestureTypes.exceedsLockThreshold(mPanTotalDx, mPanTotalDy, lockSlopPx)) {
                                mVideoGestureDetector.onTouchEvent(event); return true;
                            }
                            mPanLockedType = PlayerPanGestureTypes.resolveType(mPanTotalDx, mPanTotalDy,
                                    mPanStartXInPlayer, getVideoViewWidth());
                            // A drag that resolveType cannot classify is consumed with no action.
                            if (mPanLockedType == PlayerPanGestureType.NONE) return true;
                            // If the baseline cannot be taken, the type returns to NONE and the
                            // next move is classified again.
                            if (!capturePanGestureBaseline()) { mPanLockedType = PlayerPanGestureType.NONE; return true; }
                        }
                        applyLockedPanGesture(); return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A touch that never locked a pan type is given to the detector on release
                        // so a tap can be confirmed. Locked touches are consumed.
                        if (mIsLocked || mPanLockedType == PlayerPanGestureType.NONE) {
                            if (mPanLockedType == PlayerPanGestureType.NONE) mVideoGestureDetector.onTouchEvent(event);
                            return true;
                        }
                        finishPanGesture(); return true;
                    default: return false;
                }
            }
        });
    }

    private void resetPanGestureState() { mPanLockedType = PlayerPanGestureType.NONE; mPanTotalDx = 0f; mPanTotalDy = 0f; }

    /**
     * Stores the starting value for the chosen pan type. It returns false, which cancels the pan,
     * when the needed data is missing: no snapshot or duration for SEEK, or no audio stream for
     * VOLUME.
     */
    private boolean capturePanGestureBaseline() {
        switch (mPanLockedType) {
            case SEEK:
                if (mPlaybackSnapshot == null) return false;
                float dur = mPlaybackSnapshot.getDurationMilliseconds() / 1000f;
                if (dur <= 0f) return false;
                mPanSeekBaseSec = mPlaybackSnapshot.getPositionMilliseconds() / 1000f;
                if (mPanSeekBaseSec < 0f) mPanSeekBaseSec = 0f;
                // mIsSeeking freezes snapshot progress updates until finishPanGesture clears it.
                mIsSeeking = true; return true;
            case BRIGHTNESS: mPanBrightnessBase = getWindowBrightness(); return true;
            case VOLUME:
                if (mAudioManager == null || mMaxVolume <= 0) return false;
                mPanVolumeBase = getMusicVolume(); return true;
            default: return false;
        }
    }

    /**
     * Applies the drag so far against the baseline. Example for SEEK: base 60 s, duration 600 s,
     * width 1000 px and a drag of +250 px give 60 + 0.25 × 600 = 210 s, clamped to 0..600.
     */
    private void applyLockedPanGesture() {
        float viewW = getVideoViewWidth();
        float viewH = getVideoViewHeight();
        switch (mPanLockedType) {
            case SEEK:
                if (mPlaybackSnapshot == null || viewW <= 0f) return;
                float duration = mPlaybackSnapshot.getDurationMilliseconds() / 1000f;
                if (duration <= 0f) return;
                float targetPos = mPanSeekBaseSec + (mPanTotalDx / viewW) * duration;
                targetPos = Math.max(0f, Math.min(targetPos, duration));
                applySeekPreview(targetPos, duration);
                showSeekHint(targetPos, duration); break;
            case BRIGHTNESS:
                if (viewH <= 0f) return;
                // An upward drag, with a negative dy, raises brightness, and a drag of the full
                // view height spans the whole 0..1 range. Example: base 0.5 with dy −270 on a
                // height of 540 gives 1.0.
                float newBrightness = mPanBrightnessBase - (mPanTotalDy / viewH);
                newBrightness = Math.max(0f, Math.min(newBrightness, 1f));
                setWindowBrightness(newBrightness);
                showBrightnessHint(newBrightness); break;
            case VOLUME:
                if (viewH <= 0f || mMaxVolume <= 0) return;
                // Example: max 15, dy −180 on a height of 540 gives round(0.333 × 15) = 5 steps,
                // which are added to the base and clamped to 0..max.
                int delta = Math.round(-(mPanTotalDy / viewH) * mMaxVolume);
                int newVol = Math.max(0, Math.min(mPanVolumeBase + delta, mMaxVolume));
                setMusicVolume(newVol); showVolumeHint(newVol); break;
        }
    }

    /**
     * Ends a pan. SEEK recomputes the target from the final offset and sends milliseconds to the
     * service. Brightness and volume store their new values as baselines, and each schedules its
     * hint to hide.
     */
    private void finishPanGesture() {
        switch (mPanLockedType) {
            case SEEK:
                if (mPlaybackBinder != null && mPlaybackSnapshot != null) {
                    float duration = mPlaybackSnapshot.getDurationMilliseconds() / 1000f;
                    float viewW = getVideoViewWidth();
                    if (duration > 0f && viewW > 0f) {
                        float targetPosSec = mPanSeekBaseSec + (mPanTotalDx / viewW) * duration;
                        targetPosSec = Math.max(0f, Math.min(targetPosSec, duration));
                        mPlaybackBinder.seekTo((long) (targetPosSec * 1000));
                    }
                }
                // mIsSeeking is cleared even when no seek was sent, so snapshot progress resumes.
                mIsSeeking = false; scheduleHideSeekHint(); break;
            case BRIGHTNESS: mPanBrightnessBase = getWindowBrightness(); scheduleHideBrightnessHint(); break;
            case VOLUME: mPanVolumeBase = getMusicVolume(); scheduleHideVolumeHint(); break;
        }
        resetPanGestureState();
    }

    /**
     * Updates only the widgets of the visible mode. Example: 150 s of 600 s shows "02:30" and
     * progress 25.
     */
    private void applySeekPreview(float targetPosSec, float durationSec) {
        int seconds = (int) targetPosSec;
        int progress = durationSec > 0f ? Math.round(targetPosSec * 100f / durationSec) : 0;
        String currentStr = formatTime(seconds);
        if (mIsSmallMode) { mCurrentSmall.setText(currentStr); mSeekBarSmall.setProgress(progress); }
        else { mCurrentTime.setText(currentStr); mSeekBar.setProgress(progress); }
    }

    /**
     * While locked, a single tap toggles the lock button. Otherwise it switches between small and
     * fullscreen mode.
     */
    private void onVideoSurfaceSingleTap() {
        if (mIsLocked) toggleLockBtnVisibility();
        else if (mIsSmallMode) switchToFullscreen();
        else switchToSmallMode();
    }

    /**
     * Hit-tests the controls of the current mode. The lock button is checked in both modes, and in
     * small mode the seek bar's parent row and the episode strip count as controls too.
     */
    private boolean isTouchOnPlayerControls(MotionEvent e) {
        if (isTouchOnView(mLockBtn, e)) return true;
        if (mIsSmallMode) return isTouchOnView(mSeekBarSmall != null ? (View) mSeekBarSmall.getParent() : null, e)
                || isTouchOnAnyView(e, mIvBackSmall, mPauseSmall, mSeekBarSmall, mCurrentSmall, mTotalSmall,
                mIvFavoriteSmall, mIvXuntingSmall, mIvToupingSmall, mIvXunhuanSmall, mIvBeisuSmall)
                || isTouchOnView(mRvEpisodes, e);
        return isTouchOnView(mSeekBar != null ? (View) mSeekBar.getParent() : null, e)
                || isTouchOnAnyView(e, mIvBack, mPlayPause, mSeekBar, mCurrentTime, mTotalTime,
                mIvFavorite, mIvXunting, mIvTouping, mIvXunhuan, mIvBeisu);
    }

    private boolean isTouchOnAnyView(MotionEvent e, View... views) {
        for (View v : views) if (isTouchOnView(v, e)) return true;
        return false;
    }

    /**
     * Hidden views or views without an on-screen rectangle never match. Raw screen coordinates are
     * compared with the view's global rectangle.
     */
    private boolean isTouchOnView(@Nullable View v, MotionEvent e) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) return false;
        return r.contains((int) e.getRawX(), (int) e.getRawY());
    }

    /**
     * Converts the raw x to an offset from the left edge of the active video container.
     */
    private float getTouchXInVideoView(MotionEvent e) {
        View videoView = mIsSmallMode ? mSmallVideoContainer : mVideoHost;
        if (videoView == null) return 0f;
        int[] loc = new int[2];
        videoView.getLocationOnScreen(loc);
        return e.getRawX() - loc[0];
    }

    private float getVideoViewWidth() {
        View v = mIsSmallMode ? mSmallVideoContainer : mVideoHost;
        return v != null ? v.getWidth() : 0f;
    }

    private float getVideoViewHeight() {
        View v = mIsSmallMode ? mSmallVideoContainer : mVideoHost;
        return v != null ? v.getHeight() : 0f;
    }

    private void cancelAllGestureHintCallbacks() {
        mGestureHintHandler.removeCallbacks(mHideSeekHintRunnable);
        mGestureHintHandler.removeCallbacks(mHideVolumeHintRunnable);
        mGestureHintHandler.removeCallbacks(mHideBrightnessHintRunnable);
    }

    private void dismissAllGestureHints() { cancelAllGestureHintCallbacks(); hideOtherGestureHints(null); }

    private void hideOtherGestureHints(@Nullable View except) {
        if (mSeekHint != null && mSeekHint != except) mSeekHint.setVisibility(View.GONE);
        if (mVolumeHint != null && mVolumeHint != except) mVolumeHint.setVisibility(View.GONE);
        if (mBrightnessHint != null && mBrightnessHint != except) mBrightnessHint.setVisibility(View.GONE);
    }

    /**
     * A negative screenBrightness means the window follows the system setting. It is treated as
     * 0.5 so drags have a midpoint to start from.
     */
    private float getWindowBrightness() {
        float b = getWindow().getAttributes().screenBrightness;
        return b < 0f ? 0.5f : b;
    }

    private void setWindowBrightness(float brightness) {
        float clamped = Math.max(0f, Math.min(brightness, 1f));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = clamped;
        getWindow().setAttributes(lp);
    }

    /**
     * Shows the seek hint and hides the other hints. A pending hide of this hint is cancelled so
     * it stays up while dragging.
     */
    private void showSeekHint(float targetPosSec, float durationSec) {
        if (mSeekHint == null || mTvSeekHint == null) return;
        mTvSeekHint.setText(formatTime((int) targetPosSec) + " / " + formatTime((int) durationSec));
        mSeekHint.setVisibility(View.VISIBLE);
        hideOtherGestureHints(mSeekHint);
        mGestureHintHandler.removeCallbacks(mHideSeekHintRunnable);
    }

    private void scheduleHideSeekHint() {
        mGestureHintHandler.removeCallbacks(mHideSeekHintRunnable);
        mGestureHintHandler.postDelayed(mHideSeekHintRunnable, GESTURE_HINT_HIDE_DELAY_MS);
    }

    /**
     * Progress is brightness as a percentage. Example: 0.73 shows 73.
     */
    private void showBrightnessHint(float brightness) {
        if (mBrightnessHint == null || mPbBrightness == null) return;
        mPbBrightness.setProgress(Math.round(brightness * 100f));
        mBrightnessHint.setVisibility(View.VISIBLE);
        hideOtherGestureHints(mBrightnessHint);
        mGestureHintHandler.removeCallbacks(mHideSeekHintRunnable);
        mGestureHintHandler.removeCallbacks(mHideVolumeHintRunnable);
    }

    private void scheduleHideBrightnessHint() {
        mGestureHintHandler.removeCallbacks(mHideBrightnessHintRunnable);
        mGestureHintHandler.postDelayed(mHideBrightnessHintRunnable, GESTURE_HINT_HIDE_DELAY_MS);
    }

    private int getMusicVolume() {
        if (mAudioManager == null) return 0;
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void setMusicVolume(int volume) {
        if (mAudioManager == null) return;
        int clamped = Math.max(0, Math.min(volume, mMaxVolume));
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, clamped, 0);
    }

    private void showVolumeHint(int volume) {
        if (mVolumeHint == null || mPbVolume == null) return;
        int max = mMaxVolume > 0 ? mMaxVolume : 0;
        // Example: volume 7 with a max of 15 gives 7 × 100 / 15 = 46, using integer division.
        int progress = max > 0 ? (volume * 100 / max) : 0;
        mPbVolume.setProgress(progress);
        if (mIvVolumeIcon != null)
            mIvVolumeIcon.setImageResource(volume <= 0 ? R.drawable.ic_volume_mute : R.drawable.ic_volume);
        mVolumeHint.setVisibility(View.VISIBLE);
        hideOtherGestureHints(mVolumeHint);
        mGestureHintHandler.removeCallbacks(mHideSeekHintRunnable);
        mGestureHintHandler.removeCallbacks(mHideBrightnessHintRunnable);
    }

    private void scheduleHideVolumeHint() {
        mGestureHintHandler.removeCallbacks(mHideVolumeHintRunnable);
        mGestureHintHandler.postDelayed(mHideVolumeHintRunnable, GESTURE_HINT_HIDE_DELAY_MS);
    }

    /**
     * Seek bars work in percent. Dragging only previews the time, and the seek is sent when the
     * finger lifts.
     */
    private void setupSeekBar(SeekBar bar) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser && mPlaybackSnapshot != null) {
                    float pos = mPlaybackSnapshot.getDurationMilliseconds() / 1000f * p / 100f;
                    if (mIsSmallMode) mCurrentSmall.setText(formatTime((int) pos));
                    else mCurrentTime.setText(formatTime((int) pos));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {
                mIsSeeking = true;
                // Stops the parent from intercepting the drag, so the row does not take over the
                // touch mid-seek.
                if (s.getParent() instanceof ViewGroup) ((ViewGroup) s.getParent()).requestDisallowInterceptTouchEvent(true);
            }
            @Override public void onStopTrackingTouch(SeekBar s) {
                if (mPlaybackBinder != null && mPlaybackSnapshot != null) {
                    // Example: duration 600000 ms at progress 40 seeks to 240000 ms.
                    long target = mPlaybackSnapshot.getDurationMilliseconds() * s.getProgress() / 100L;
                    mPlaybackBinder.seekTo(target);
                }
                mIsSeeking = false;
                if (s.getParent() instanceof ViewGroup) ((ViewGroup) s.getParent()).requestDisallowInterceptTouchEvent(false);
            }
        });
    }

    /**
     * The service is told first so the next snapshot agrees, then the video surface moves to the
     * small container and the control rows swap.
     */
    private void switchToSmallMode() {
        if (mPlaybackBinder != null) mPlaybackBinder.setVideoSmallMode(true);
        mIsSmallMode = true;
        attachCurrentVideoHost();
        mFullscreenControls.setVisibility(View.GONE);
        mSmallMode.setVisibility(View.VISIBLE);
        mLockBtn.setVisibility(View.VISIBLE);
        syncProgress();
    }

    private void switchToFullscreen() {
        if (mPlaybackBinder != null) mPlaybackBinder.setVideoSmallMode(false);
        mIsSmallMode = false;
        attachCurrentVideoHost();
        mSmallMode.setVisibility(View.GONE);
        mFullscreenControls.setVisibility(View.VISIBLE);
        mLockBtn.setVisibility(View.VISIBLE);
        syncProgress();
    }

    /**
     * Fills the visible mode's seek bar and times from the last snapshot after a mode switch.
     * Example: 45 s of 180 s gives progress 25.
     */
    private void syncProgress() {
        if (mPlaybackSnapshot == null) return;
        float duration = mPlaybackSnapshot.getDurationMilliseconds() / 1000f;
        float position = mPlaybackSnapshot.getPositionMilliseconds() / 1000f;
        int progress = duration > 0 ? (int) (position / duration * 100) : 0;
        if (mIsSmallMode) {
            mSeekBarSmall.setProgress(progress);
            mCurrentSmall.setText(formatTime((int) position));
            mTotalSmall.setText(formatTime((int) duration));
        } else {
            mSeekBar.setProgress(progress);
            mCurrentTime.setText(formatTime((int) position));
            mTotalTime.setText(formatTime((int) duration));
        }
    }

    /**
     * Chooses play or pause from the requested state. The icon changes only when the next snapshot
     * arrives.
     */
    private void togglePlayPause() {
        if (mPlaybackBinder == null) return;
        if (mPlaybackRequested) mPlaybackBinder.pause();
        else mPlaybackBinder.play();
    }

    private void updatePlayPauseIcon() {
        int resId = mPlaybackRequested ? R.drawable.sp_cut_video_pause : R.drawable.sp_cut_video_play;
        mPlayPause.setImageResource(resId);
        mPauseSmall.setImageResource(resId);
    }

    private void updateLoopIcon() {
        int resId = mIsLoopSingle ? R.drawable.sp_play_mode_video_repeat_one
                : R.drawable.sp_play_mode_video_sequential;
        mIvXunhuan.setImageResource(resId);
        mIvXunhuanSmall.setImageResource(resId);
    }

    /**
     * Draws the speed as text onto a 44 dp bitmap. Whole speeds keep one decimal, as in "1.0x" and
     * "2.0x", while others drop trailing zeros, as in "1.25x" and "0.5x".
     */
    private void updateSpeedIcon() {
        float density = getResources().getDisplayMetrics().density;
        int iconSize = Math.round(44f * density);
        String text;
        if (Math.abs(mCurrentSpeed - Math.round(mCurrentSpeed)) < 0.01f)
            text = String.format(Locale.US, "%.1fx", mCurrentSpeed);
        else
            text = BigDecimal.valueOf(mCurrentSpeed).stripTrailingZeros().toPlainString() + "x";
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        // From Android P the typeface is created with weight 900. Earlier versions fall back to
        // bold.
        Typeface tf = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Typeface.create(Typeface.create("sans-serif-rounded", Typeface.NORMAL), 900, false)
                : Typeface.create("sans-serif-rounded", Typeface.BOLD);
        paint.setTypeface(tf);
        paint.setTextSize(22f * density);
        float maxW = 28f * density;
        float w = paint.measureText(text);
        // Text wider than 28 dp is scaled down in proportion so it fits inside the icon.
        if (w > maxW) paint.setTextSize(22f * density * maxW / w);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float cx = (iconSize - paint.measureText(text)) / 2f;
        // The baseline is shifted by half the sum of ascent and descent so the text is centred
        // vertically.
        float cy = iconSize / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, cx, cy, paint);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        // One drawable serves both speed buttons.
        mIvBeisu.setImageDrawable(bitmapDrawable);
        mIvBeisuSmall.setImageDrawable(bitmapDrawable);
    }

    /**
     * Tints both listening buttons while audio mode is on and clears the tint otherwise.
     */
    private void updateListeningIcon() {
        if (mIsAudioMode) {
            mIvXunting.setColorFilter(0xFFFF4700, PorterDuff.Mode.SRC_IN);
            mIvXuntingSmall.setColorFilter(0xFFFF4700, PorterDuff.Mode.SRC_IN);
        } else {
            mIvXunting.clearColorFilter();
            mIvXuntingSmall.clearColorFilter();
        }
    }

    /**
     * Toggles the popup: a second tap while it is open closes it. The content is anchored
     * centre-right, 38 dp from the edge, and the current speed is highlighted each time it opens.
     */
    private void showSpeedPopup(View anchor) {
        if (mSubtitlePanel != null) mSubtitlePanel.dismiss();
        if (mSpeedPopupMask.getVisibility() == View.VISIBLE) { dismissSpeedPopup(); return; }
        if (mSpeedPopupContent == null) {
            mSpeedPopupContent = LayoutInflater.from(this).inflate(R.layout.popup_speed, mSpeedPopupMask, false);
            // Clickable content swallows taps, so only taps on the bare mask close the popup.
            mSpeedPopupContent.setClickable(true);
            setupSpeedPopupListeners(mSpeedPopupContent);
            mSpeedPopupMask.addView(mSpeedPopupContent);
        }
        highlightCurrentSpeed(mSpeedPopupContent);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSpeedPopupContent.getLayoutParams();
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        lp.leftMargin = 0; lp.topMargin = 0;
        lp.rightMargin = Math.round(38f * getResources().getDisplayMetrics().density);
        mSpeedPopupContent.setLayoutParams(lp);
        mSpeedPopupMask.setVisibility(View.VISIBLE);
    }

    private void dismissSpeedPopup() {
        if (mSpeedPopupMask != null) mSpeedPopupMask.setVisibility(View.GONE);
        hideSystemUI();
    }

    private void setupSpeedPopupListeners(View popup) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.speed_0_5) setSpeed(0.5f);
                else if (id == R.id.speed_0_75) setSpeed(0.75f);
                else if (id == R.id.speed_normal) setSpeed(1.0f);
                else if (id == R.id.speed_1_25) setSpeed(1.25f);
                else if (id == R.id.speed_1_5) setSpeed(1.5f);
                else if (id == R.id.speed_2_0) setSpeed(2.0f);
                // Any speed button closes the popup after applying its speed.
                dismissSpeedPopup();
            }
        };
        popup.findViewById(R.id.speed_0_5).setOnClickListener(listener);
        popup.findViewById(R.id.speed_0_75).setOnClickListener(listener);
        popup.findViewById(R.id.speed_normal).setOnClickListener(listener);
        popup.findViewById(R.id.speed_1_25).setOnClickListener(listener);
        popup.findViewById(R.id.speed_1_5).setOnClickListener(listener);
        popup.findViewById(R.id.speed_2_0).setOnClickListener(listener);
    }

    private void highlightCurrentSpeed(View popup) {
        int[] speedIds = {R.id.speed_0_5, R.id.speed_0_75, R.id.speed_normal,
                R.id.speed_1_25, R.id.speed_1_5, R.id.speed_2_0};
        float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
        for (int i = 0; i < speedIds.length; i++) {
            TextView tv = popup.findViewById(speedIds[i]);
            // Speeds match within 0.01 to allow for float rounding.
            if (Math.abs(speeds[i] - mCurrentSpeed) < 0.01f) tv.setTextColor(0xFFFFC143);
            else tv.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * The icon updates at once. The next snapshot then replaces mCurrentSpeed with the service's
     * value.
     */
    private void setSpeed(float speed) {
        if (mPlaybackBinder != null) mPlaybackBinder.setSpeed(speed);
        mCurrentSpeed = speed; updateSpeedIcon();
    }

    /**
     * Locking clears any pan in progress and its hints, forces fullscreen and hides the controls
     * except the lock button. Unlocking shows the fullscreen controls, since lock always leaves
     * fullscreen mode.
     */
    private void toggleLock() {
        mIsLocked = !mIsLocked;
        if (mIsLocked) {
            resetPanGestureState(); mIsSeeking = false; dismissAllGestureHints();
            if (mIsSmallMode) switchToFullscreen();
            mLockBtn.setImageResource(R.drawable.sp_cut_video_lock);
            mFullscreenControls.setVisibility(View.GONE); mLockBtn.setVisibility(View.VISIBLE);
        } else {
            mLockBtn.setImageResource(R.drawable.sp_cut_video_unlock);
            mFullscreenControls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In audio mode the panel is asked to return to video. Otherwise the panel is shown and the
     * layout follows whether it actually became visible.
     */
    private void toggleAudioMode() {
        if (mListeningPanel == null) return;
        if (mSubtitlePanel != null) mSubtitlePanel.dismiss();
        if (mIsAudioMode) mListeningPanel.returnToVideo();
        else { mListeningPanel.show(); applyListeningVisibility(mListeningPanel.isVisible()); }
    }

    /**
     * Asks the service for the opposite loop state. The icon changes when the snapshot reports the
     * new play mode.
     */
    private void toggleLoopMode() {
        if (mPlaybackBinder == null) return;
        mPlaybackBinder.setVideoLoopSingle(!mIsLoopSingle);
    }

    private void toggleLockBtnVisibility() {
        mLockBtn.setVisibility(mLockBtn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Selects by numeric episode id. Out-of-range indexes and non-numeric ids are ignored.
     */
    private void playEpisode(int index) {
        if (mPlaybackBinder == null || index < 0 || index >= mEpisodeList.size()) return;
        try { mPlaybackBinder.selectVideo(Integer.parseInt(mEpisodeList.get(index).getId())); }
        catch (NumberFormatException ignored) { }
    }

    /**
     * Minutes do not wrap into hours. Example: 125 gives "02:05" and 3700 gives "61:40", and
     * negative input shows "00:00".
     */
    private String formatTime(int seconds) {
        if (seconds < 0) seconds = 0;
        int m = seconds / 60; int s = seconds % 60;
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Opens the cast device dialog only when no cast is active, a binder exists and the current
     * item has a cast URL. It passes parallel lists for titles, URLs, VIP flags and durations,
     * together with the current index.
     */
    private void showDlnaDeviceDialog() {
        if (DlnaCastSession.isBusy()) {
            Toast.makeText(this, "当前已有投屏，请先退出投屏", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mPlaybackBinder == null) return;
        if (TextUtils.isEmpty(getCurrentCastUrl())) {
            Toast.makeText(this, R.string.cast_source_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mSubtitlePanel != null) mSubtitlePanel.dismiss();
        dismissSpeedPopup();
        DlnaDeviceDialogFragment dialog = new DlnaDeviceDialogFragment();
        dialog.setVideoInfo(getCurrentCastUrl(), mVideoTitle);
        dialog.setPlaylistInfo(buildCastTitleList(), buildCastUrlList(), buildCastVipList(), mCurrentEpisode);
        dialog.setPlaylistDurations(buildCastDurationList());
        dialog.setInitialDurationSeconds(resolveCastInitialDurationSeconds());
        dialog.setOnCastStateListener(new DlnaDeviceDialogFragment.OnCastStateListener() {
            @Override public boolean onCastConnecting() {
                // The dialog proceeds only if the service agrees to begin a cast.
                return mPlaybackBinder != null && mPlaybackBinder.beginCast();
            }
            @Override public void onCastStarted() { pausePlaybackForCast(); }
            @Override public void onCastCancelledOrFailed() {
                if (mPlaybackBinder != null) mPlaybackBinder.cancelOrEndCast();
            }
        });
        Log.d("autonext", "open cast dialog currentEpisode=" + mCurrentEpisode
                + ", totalEpisodes="
                + (mEpisodeList != null ? mEpisodeList.size() : 0));
        dialog.show(getSupportFragmentManager(), "DlnaDeviceDialog");
    }

    private void pausePlaybackForCast() {
        if (mPlaybackBinder != null) mPlaybackBinder.markCastActive();
    }

    /**
     * One entry per episode, with "" where no cast URL exists, so indexes stay aligned with the
     * other lists and mCurrentEpisode. Without episodes the list holds just the current URL, or
     * nothing if that URL is empty.
     */
    private ArrayList<String> buildCastUrlList() {
        ArrayList<String> urls = new ArrayList<>();
        if (mEpisodeList == null || mEpisodeList.isEmpty()) {
            String castUrl = getCurrentCastUrl();
            if (!TextUtils.isEmpty(castUrl)) urls.add(castUrl);
            return urls;
        }
        for (PlaybackContract.Item item : mEpisodeList) {
            if (item != null && !TextUtils.isEmpty(item.getCastUrl())) urls.add(item.getCastUrl());
            else urls.add("");
        }
        return urls;
    }

    /**
     * Prefers the snapshot's current item and falls back to the list entry at mCurrentEpisode. It
     * returns "" when neither yields a cast URL.
     */
    private String getCurrentCastUrl() {
        PlaybackContract.Item currentItem = mPlaybackSnapshot == null
                ? null : mPlaybackSnapshot.getCurrentItem();
        if (currentItem == null && mEpisodeList != null
                && mCurrentEpisode >= 0 && mCurrentEpisode < mEpisodeList.size()) {
            currentItem = mEpisodeList.get(mCurrentEpisode);
        }
        return currentItem != null && !TextUtils.isEmpty(currentItem.getCastUrl())
                ? currentItem.getCastUrl() : "";
    }

    /**
     * Without episodes, a single title keeps this list the same length as the VIP and duration
     * lists.
     */
    private ArrayList<String> buildCastTitleList() {
        ArrayList<String> titles = new ArrayList<>();
        if (mEpisodeList == null || mEpisodeList.isEmpty()) {
            titles.add(mVideoTitle == null ? "" : mVideoTitle); return titles;
        }
        for (int i = 0; i < mEpisodeList.size(); i++) {
            titles.add(getEpisodeDisplayTitle(mEpisodeList.get(i)));
        }
        return titles;
    }

    private ArrayList<Integer> buildCastVipList() {
        ArrayList<Integer> vipFlags = new ArrayList<>();
        if (mEpisodeList == null || mEpisodeList.isEmpty()) {
            vipFlags.add(0); return vipFlags;
        }
        for (PlaybackContract.Item item : mEpisodeList) {
            vipFlags.add(item != null && item.isVip() ? 1 : 0);
        }
        return vipFlags;
    }

    /**
     * Uses each item's known duration, clamped at 0. A missing duration for the current episode is
     * filled from resolveCastInitialDurationSeconds.
     */
    private ArrayList<Integer> buildCastDurationList() {
        ArrayList<Integer> durations = new ArrayList<>();
        if (mEpisodeList == null || mEpisodeList.isEmpty()) {
            durations.add(Math.max((int) resolveCastInitialDurationSeconds(), 0));
            return durations;
        }
        for (PlaybackContract.Item item : mEpisodeList) {
            durations.add(Math.max(item == null ? 0 : (int) item.getKnownDurationSeconds(), 0));
        }
        if (mCurrentEpisode >= 0 && mCurrentEpisode < durations.size()
                && durations.get(mCurrentEpisode) <= 0) {
            int currentDurationSeconds = (int) resolveCastInitialDurationSeconds();
            if (currentDurationSeconds > 0) durations.set(mCurrentEpisode, currentDurationSeconds);
        }
        return durations;
    }

    /**
     * Order of sources: the current item's known duration, then the snapshot duration in whole
     * seconds, then 0. Example: 95500 ms gives 95.
     */
    private long resolveCastInitialDurationSeconds() {
        if (mEpisodeList != null && mCurrentEpisode >= 0 && mCurrentEpisode < mEpisodeList.size()) {
            PlaybackContract.Item currentItem = mEpisodeList.get(mCurrentEpisode);
            if (currentItem != null && currentItem.getKnownDurationSeconds() > 0L) {
                return currentItem.getKnownDurationSeconds();
            }
        }
        if (mPlaybackSnapshot != null && mPlaybackSnapshot.getDurationMilliseconds() > 0L) {
            return mPlaybackSnapshot.getDurationMilliseconds() / 1000L;
        }
        return 0L;
    }

    /**
     * Binds rows straight from mEpisodeList and outlines the row at mCurrentEpisode. The VIP badge
     * is hidden when review mode lists "vip_video" as a hidden module.
     */
    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
            return new VH(view);
        }
        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            PlaybackContract.Item item = mEpisodeList.get(position);
            String coverUrl = item.getCoverUrl();
            if (!TextUtils.isEmpty(coverUrl))
                ImgLoader.displayWithError(holder.itemView.getContext(), coverUrl, holder.thumb, R.drawable.demo1);
            else holder.thumb.setImageResource(R.drawable.demo1);
            holder.title.setText(getEpisodeDisplayTitle(item));
            boolean showVip = item.isVip() && !ReviewModeManager.getInstance()
                    .getHiddenModules().contains("vip_video");
            holder.badgeLeft.setVisibility(showVip ? View.VISIBLE : View.GONE);
            if (position == mCurrentEpisode)
                holder.thumbContainer.setForeground(holder.itemView.getResources().getDrawable(R.drawable.bg_episode_selected));
            else holder.thumbContainer.setForeground(null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The position is read at click time, since the one captured at bind may be
                    // stale after the list changes.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) playEpisode(pos);
                }
            });
        }
        @Override public int getItemCount() { return mEpisodeList.size(); }
        class VH extends RecyclerView.ViewHolder {
            ImageView thumb; TextView title; CardView thumbContainer; ImageView badgeLeft;
            VH(View v) {
                super(v);
                thumbContainer = v.findViewById(R.id.fl_thumb);
                thumb = v.findViewById(R.id.iv_thumb);
                title = v.findViewById(R.id.tv_ep_title);
                badgeLeft = v.findViewById(R.id.iv_ep_vip_badge);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, re-applies immersive mode.
        if (hasFocus) hideSystemUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityResumed = true;
        applyScreenAwake();
        // The service learns the video host is visible again. If the binder is not connected yet,
        // onServiceConnected sends this instead.
        if (mPlaybackBinder != null) mPlaybackBinder.setVideoHostResumed(true);
        hideSystemUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mActivityStarted = true;
        // Without a binder yet, onServiceConnected does the observe and attach once it connects.
        if (mPlaybackBinder != null) {
            mPlaybackBinder.observe(mPlaybackObserver);
            attachCurrentVideoHost();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityResumed = false;
        if (mPlaybackBinder != null) mPlaybackBinder.setVideoHostResumed(false);
    }

    @Override
    protected void onStop() {
        // Stops observing and frees both containers before super.onStop, so the service does not
        // draw into a stopped activity.
        mActivityStarted = false;
        if (mPlaybackBinder != null) {
            mPlaybackBinder.removeObserver(mPlaybackObserver);
            mPlaybackBinder.detachVideoHost(mVideoHost);
            mPlaybackBinder.detachVideoHost(mSmallVideoContainer);
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves whether listening was requested so onRestoreInstanceState can reopen the panel
        // after recreation.
        outState.putBoolean(STATE_LISTENING_ENTRY_REQUESTED,
                mListeningPanel != null && mListeningPanel.isListeningRequested());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean(STATE_LISTENING_ENTRY_REQUESTED) && mListeningPanel != null) {
            mListeningPanel.show();
            // Layout follows whether the panel actually became visible.
            applyListeningVisibility(mListeningPanel.isVisible());
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes, in order, the subtitle panel, the speed popup and the listening panel. Only
        // then does it leave the activity.
        if (mSubtitlePanel != null && mSubtitlePanel.handleBackPressed()) return;
        if (mSpeedPopupMask != null && mSpeedPopupMask.getVisibility() == View.VISIBLE) {
            dismissSpeedPopup(); return;
        }
        if (mListeningPanel != null && mListeningPanel.isVisible()) {
            mListeningPanel.returnToVideo(); return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is replaced first, because openOrReuseSession reads its extras from
        // getIntent().
        setIntent(intent);
        if (intent.getBooleanExtra(EXTRA_REUSE_SESSION, false)) {
            // The reuse path needs a connected binder. Otherwise onServiceConnected handles it
            // once the service connects.
            if (mPlaybackBinder != null) { openOrReuseSession(); attachCurrentVideoHost(); }
            return;
        }
        int previousCollectId = mCollectId;
        readPlaybackIntent(intent);
        // A new collect is taken here, before any snapshot reports it, so its favourite state is
        // fetched now.
        if (mCollectId != previousCollectId) {
            mIsFavorited = false;
            updateFavoriteVisibility();
            refreshFavoriteStatus();
        }
        updateVideoTitle(mVideoTitle);
        openOrReuseSession();
    }

    /**
     * Clears pending hints and the keep-screen-on flag, detaches from the service and unbinds. The
     * session is closed only when the activity is really finishing, not for a configuration
     * change, and when the keep flag is not set.
     */
    @Override
    protected void onDestroy() {
        mGestureHintHandler.removeCallbacks(mHideSeekHintRunnable);
        mGestureHintHandler.removeCallbacks(mHideVolumeHintRunnable);
        mGestureHintHandler.removeCallbacks(mHideBrightnessHintRunnable);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mPlaybackBinder != null) {
            mPlaybackBinder.detachVideoHost(mVideoHost);
            mPlaybackBinder.detachVideoHost(mSmallVideoContainer);
            mPlaybackBinder.removeObserver(mPlaybackObserver);
            // The owned generation is passed so the service can tell which session this activity
            // opened or adopted.
            if (isFinishing() && !isChangingConfigurations() && !mKeepPlaybackOnFinish)
                mPlaybackBinder.closeSession(mOwnedSessionGeneration);
        }
        if (mServiceBound) { unbindService(mPlaybackConnection); mServiceBound = false; }
        if (mListeningPanel != null) mListeningPanel.destroy();
        if (mSubtitlePanel != null) mSubtitlePanel.dismiss();
        mPlaybackBinder = null;
        super.onDestroy();
    }

    @Override protected int getLayoutId() { return R.layout.activity_video_player; }
    @Override protected boolean isStatusBarWhite() { return true; }

    /**
     * Each runnable hides one hint. They are posted after GESTURE_HINT_HIDE_DELAY_MS and removed
     * in onDestroy.
     */
    private final Runnable mHideSeekHintRunnable = new Runnable() {
        @Override public void run() { if (mSeekHint != null) mSeekHint.setVisibility(View.GONE); }
    };
    private final Runnable mHideVolumeHintRunnable = new Runnable() {
        @Override public void run() { if (mVolumeHint != null) mVolumeHint.setVisibility(View.GONE); }
    };
    private final Runnable mHideBrightnessHintRunnable = new Runnable() {
        @Override public void run() { if (mBrightnessHint != null) mBrightnessHint.setVisibility(View.GONE); }
    };
}
