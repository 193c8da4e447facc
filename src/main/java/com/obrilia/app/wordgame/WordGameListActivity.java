/*
 * Shows a four-column grid of word cards grouped under category tabs, plus a tutorial video
 * overlay and a first-visit pointer animation that leads to it. A load first settles membership.
 * For a logged-in user it asks for user info, with a 5-second fallback. It then fires three
 * parallel requests for settings, categories and words. Their callbacks write only into staging
 * buffers, and the last one to arrive builds the catalogue and either commits it and selects a
 * default tab or shows an error. Generation counters for loads, membership, member badges, word
 * opening and tutorial requests let late callbacks see they are stale and drop out. Tapping a card
 * re-checks membership before the detail screen opens.
 */
package com.obrilia.app.wordgame;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.R;
import com.obrilia.app.activity.LoginActivity;
import com.obrilia.app.wordgame.bean.UXASettingsBean;
import com.obrilia.app.wordgame.bean.WordBean;
import com.obrilia.app.wordgame.bean.WordCategoryBean;
import com.obrilia.app.wordgame.http.UxaApiCallback;
import com.obrilia.app.wordgame.http.WordGameHttpUtil;
import com.obrilia.app.wordgame.model.UXAModel;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.activity.AbsActivity;
import com.pelbelia.common.bean.UserInfoBean;
import com.pelbelia.common.bean.VideoCollectVideoBean;
import com.pelbelia.common.glide.ImgLoader;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.ClickUtil;
import com.pelbelia.common.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class WordGameListActivity extends AbsActivity {
    /**
     * The tutorial reply is searched for an entry whose video id equals TUTORIAL_VIDEO_ID and
     * whose collect id equals TUTORIAL_COLLECT_ID, and whose isVip is not 1.
     */
    private static final int TUTORIAL_COLLECT_ID = 937;
    private static final int TUTORIAL_VIDEO_ID = 41351;
    /**
     * While the video plays, the control bar fades out this long after it was last shown; each
     * fade in or out takes TUTORIAL_CONTROLS_FADE_DURATION_MS.
     */
    private static final long TUTORIAL_CONTROLS_HIDE_DELAY_MS = 8000L;
    private static final long TUTORIAL_CONTROLS_FADE_DURATION_MS = 250L;
    /**
     * A member-badge lookup counts as failed after this long without a reply. Only the first
     * failure is retried, after MEMBER_BADGE_RETRY_DELAY_MS.
     */
    private static final long MEMBER_BADGE_TIMEOUT_MS = 8000L;
    private static final long MEMBER_BADGE_RETRY_DELAY_MS = 1000L;
    /**
     * The flag under this key is written to this preferences file when the overlay closes, but
     * only if it was opened while the flag was still unset. Once it is true, the first-visit guide
     * stays hidden.
     */
    private static final String TUTORIAL_PREFS = "interactive_word_tutorial";
    private static final String FIRST_TUTORIAL_COMPLETED = "first_tutorial_completed_v1";

    /**
     * How long loadData waits for user info before it falls back to loading as a non-member.
     */
    private static final long MEMBER_INFO_TIMEOUT_MS = 5000L;
    /**
     * Shared by every instance, so each activity gets a distinct mTag; that tag is what
     * WordGameHttpUtil requests are issued and cancelled under.
     */
    private static final AtomicInteger sInstanceSeq = new AtomicInteger();
    // 所有业务接口共享的超时：未全部回调则先自动重试一次，再显示错误，避免无限 loading
    private static final long DATA_TIMEOUT_MS = 8000L;

    private View mRootView;
    private LinearLayout mTabContainer;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private TextView mEmptyText;

    private View mFirstVisitBackdrop;
    private View mTutorialRing;
    private View mTutorialFinger;
    private View mTutorialButton;
    private View mTutorialOverlay;
    private FrameLayout mTutorialVideoContainer;
    private ProgressBar mTutorialLoading;
    private TextView mTutorialState;
    private TextView mTutorialRetry;
    private VideoView mTutorialVideo;
    private Uri mTutorialVideoUri;
    private ObjectAnimator mFingerAnimator;
    private ObjectAnimator mRingAnimator;

    private WordAdapter mAdapter;
    private final List<WordCategoryBean> mTabs = new ArrayList<>();
    /**
     * Maps category id to its words. Written only when a round commits successfully, so a failed
     * round leaves the last good data in place.
     */
    private final Map<Integer, List<WordBean>> mCatalog = new HashMap<>();
    /** 会员账号下服务端判定为会员专属的 word id。 */
    private final Set<Integer> mMemberOnlyWordIds = new HashSet<>();
    /**
     * Stays -1 until the first selectTab; renderTabs highlights the tab whose index matches it.
     */
    private int mSelectedTabPosition = -1;
    /**
     * Reset to normalized defaults at the start of every round. The settings callback writes into
     * it directly rather than into a staging buffer.
     */
    private UXASettingsBean mTheme = UXAModel.normalizeSettings(null);
    // 3 次接口加载的临时聚合缓冲区：所有回调内只写缓冲，仅在最后一个回调统一提交到
    // 上面的双缓冲 mTabs / mCatalog。避免重叠加载时旧回调的半截结果污染当前可见数据。
    private final List<WordCategoryBean> mLoadedTabs = new ArrayList<>();
    private final Map<Integer, List<WordBean>> mLoadedCatalog = new HashMap<>();
    /** The words reply of this round; the catalogue is built from it once the categories are in too. */
    private final List<WordBean> mLoadedWords = new ArrayList<>();
    /**
     * Counts down once per callback of the three requests. Reaching zero, either normally or when
     * the timeout forces it, ends the round.
     */
    private int mPendingLoadCount = 3;
    /**
     * Set by a categories or words failure or parse error. A settings failure only falls back to
     * default settings and never sets it.
     */
    private boolean mLoadError = false;
    /**
     * True when the latest user-info reply had level >= 1. It is passed to getWords and to the
     * detail screen, and it gates the member-badge lookup.
     */
    private boolean mMemberUnlock = false;
    private boolean mLoadAttempted = false;
    private boolean mLoadSeedLoggedIn = false;
    private boolean mWaitLoginResult = false;
    /**
     * Lets the first onResume, which follows main()'s own load, skip the reload that every later
     * resume performs.
     */
    private boolean mHasResumed = false;
    /**
     * Decided when the overlay opens. Closing the overlay then marks the first tutorial completed.
     */
    private boolean mTutorialCompletesFirstVisitOnClose;
    private boolean mTutorialPrepared;
    private boolean mTutorialAutoPlayOnPrepared;
    /**
     * Playback position saved in onPause; the next prepared callback seeks to it once and resets
     * it to 0.
     */
    private int mTutorialRestorePositionMs;
    private boolean mTutorialEnded;
    private boolean mTutorialSeeking;
    private boolean mTutorialControlsVisible;
    private int mTutorialDurationMs;
    /**
     * Bumped by each tutorial load, by hideTutorial and by onDestroy. A callback carrying an older
     * value is ignored by isTutorialRequestCurrent.
     */
    private int mTutorialRequestGeneration;
    /**
     * True between onResume and onPause. It is copied into mTutorialAutoPlayOnPrepared so a video
     * that finishes preparing while the screen is paused does not start.
     */
    private boolean mTutorialActive;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private View mTutorialTouchLayer;
    private View mTutorialControlBar;
    private ImageView mTutorialPlayPause;
    private TextView mTutorialCurrentTime;
    private TextView mTutorialTotalTime;
    private SeekBar mTutorialSeekBar;
    private GestureDetector mTutorialGestureDetector;
    /**
     * Refreshes the time labels and seek bar every 500 ms while the video plays. It stops
     * rescheduling itself once playback pauses, and updateTutorialPlaybackUI posts it again when
     * playback resumes.
     */
    private final Runnable mTutorialProgressTick = new Runnable() {
        @Override
        public void run() {
            if (mTutorialVideo != null && mTutorialPrepared) {
                updateTutorialProgress();
                if (mTutorialVideo.isPlaying()) {
                    mMainHandler.postDelayed(this, 500L);
                }
            }
        }
    };
    /**
     * Runs after the hide delay, but leaves the controls up if the video has paused or the user is
     * dragging the seek bar.
     */
    private final Runnable mTutorialHideControls = () -> {
        if (mTutorialVideo != null && mTutorialVideo.isPlaying() && !mTutorialSeeking) {
            hideTutorialControls();
        }
    };
    /**
     * These pending runnables are kept in fields so the cancel methods and onDestroy can remove
     * them from mMainHandler.
     */
    private Runnable mMemberFallback;
    private Runnable mLoadTimeout;
    private Runnable mMemberBadgeTimeout;
    private Runnable mMemberBadgeRetry;
    /** 每次重新查询会员身份时递增；异步回调比对此值丢弃过期响应。 */
    private int mMembershipGeneration = 0;
    /** 每次开词、onPause 与销毁时递增，使在途的开词校验回调失效。 */
    private int mOpenWordGeneration = 0;
    /**
     * Bumped when a badge request starts, when the lookup is cancelled, and when it succeeds or
     * fails. Of a request's reply and its timeout, only the first to arrive passes
     * isMemberBadgeRequestCurrent.
     */
    private int mMemberBadgeRequestSerial = 0;
    /**
     * Bumped at every beginLoadData and in onDestroy. The three data callbacks and the load
     * timeout compare their captured value with it and return if it differs.
     */
    private int mLoadGeneration = 0;
    /**
     * Permits one automatic retry after a timeout. It is cleared again only by a successful
     * commit, so a second consecutive timeout shows E2.
     */
    private boolean mTimeoutAutoRetried = false;




    @Override
    protected void main() {
        // The per-instance suffix keeps this tag from matching another instance of the screen.
        mTag = getClass().getSimpleName() + "_" + sInstanceSeq.incrementAndGet();
        mRootView = findViewById(R.id.ll_word_game_root);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTabContainer = findViewById(R.id.ll_word_tabs);
        mRecyclerView = findViewById(R.id.rv_words);
        mEmptyView = findViewById(R.id.ll_empty);
        mEmptyText = findViewById(R.id.tv_empty);
        initTutorial();

        mAdapter = new WordAdapter();
        // Four cards per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mRecyclerView.setAdapter(mAdapter);

        // The empty view doubles as the retry button, including while it shows the loading text.
        // Tapping it then starts a fresh round, throttled by ClickUtil.
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtil.canClick()) {
                    return;
                }
                loadData();
            }
        });

        // Initial load. onResume returns before its own loadData the first time, so this is not
        // doubled.
        loadData();
    }

    /**
     * Binds the tutorial views and their listeners, sizes the panel once the root has been laid
     * out, and sets the first-visit guide from the stored flag.
     */
    private void initTutorial() {
        mFirstVisitBackdrop = findViewById(R.id.word_first_visit_backdrop);
        mTutorialRing = findViewById(R.id.word_tutorial_ring);
        mTutorialFinger = findViewById(R.id.word_tutorial_finger);
        mTutorialOverlay = findViewById(R.id.word_tutorial_overlay);
        mTutorialButton = findViewById(R.id.btn_word_tutorial);
        mTutorialVideoContainer = findViewById(R.id.word_tutorial_video_container);
        mTutorialLoading = findViewById(R.id.word_tutorial_loading);
        mTutorialState = findViewById(R.id.word_tutorial_state);
        mTutorialRetry = findViewById(R.id.word_tutorial_retry);
        mTutorialTouchLayer = findViewById(R.id.word_tutorial_touch_layer);
        mTutorialControlBar = findViewById(R.id.word_tutorial_controls);
        mTutorialPlayPause = findViewById(R.id.word_tutorial_play_pause);
        mTutorialCurrentTime = findViewById(R.id.word_tutorial_current_time);
        mTutorialTotalTime = findViewById(R.id.word_tutorial_total_time);
        mTutorialSeekBar = findViewById(R.id.word_tutorial_seek);
        mTutorialButton.setOnClickListener(v -> showTutorial());
        mTutorialOverlay.setOnClickListener(v -> hideTutorial());
        findViewById(R.id.btn_word_tutorial_close).setOnClickListener(v -> hideTutorial());
        mTutorialRetry.setOnClickListener(v -> loadTutorialVideo());
        mTutorialPlayPause.setOnClickListener(v -> toggleTutorialPlayback());
        mTutorialTouchLayer.setOnClickListener(v -> {
            if (mTutorialControlsVisible) {
                hideTutorialControls();
            } else {
                showTutorialControls();
            }
        });
        // Separates a single tap, which toggles the control bar through the touch layer's click
        // listener, from a double tap, which toggles playback and shows the controls. onDown
        // returns true so the detector keeps receiving the rest of the gesture.
        mTutorialGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                mTutorialTouchLayer.performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                toggleTutorialPlayback();
                showTutorialControls();
                return true;
            }
        });
        // Every touch is consumed here, so the layer's click listener runs only through
        // performClick in onSingleTapConfirmed and never fires on the first tap of a double tap.
        mTutorialTouchLayer.setOnTouchListener((v, event) -> {
            mTutorialGestureDetector.onTouchEvent(event);
            return true;
        });
        mTutorialSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows a preview of the drag position without seeking. The long cast keeps
                // duration × progress from overflowing int: a one-hour video with a max of 1000
                // gives 3,600,000 × 1000, which is above Integer.MAX_VALUE. With a 90,000 ms video
                // and a max of 1000, progress 500 shows 45,000 ms, "00:45".
                if (fromUser && mTutorialDurationMs > 0) {
                    mTutorialCurrentTime.setText(formatTutorialTime((long) mTutorialDurationMs * progress / seekBar.getMax()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTutorialSeeking = true;
                mMainHandler.removeCallbacks(mTutorialHideControls);
            }

            // Seeks only once the video is prepared and its duration is known. Clearing
            // mTutorialEnded stops the next play toggle from rewinding to 0, and the hide timer,
            // cancelled when the drag started, is rescheduled.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mTutorialVideo != null && mTutorialPrepared && mTutorialDurationMs > 0) {
                    int position = (int) ((long) mTutorialDurationMs * seekBar.getProgress() / seekBar.getMax());
                    mTutorialVideo.seekTo(position);
                    mTutorialEnded = false;
                }
                mTutorialSeeking = false;
                updateTutorialProgress();
                scheduleTutorialControlsHide();
            }
        });
        View panel = findViewById(R.id.word_tutorial_panel);
        panel.setClickable(true);
        panel.setClipToOutline(true);
        // The panel is recomputed on every root layout change and once after the first layout
        // pass, because the root's size is 0 before that.
        mRootView.addOnLayoutChangeListener((v, l, t, r, b, oldLeft, oldTop, oldRight, oldBottom) -> updateTutorialPanelSize(panel));
        mRootView.post(() -> updateTutorialPanelSize(panel));
        updateFirstVisitGuide();
    }

    /**
     * Fits a 16:9 panel that is the smallest of three widths: the one that gives a 212dp height,
     * the root width minus 30dp, and the width implied by the root height minus 24dp. At density 2
     * in a 720×1280 root, those are 754, 660 and 2190, so the panel is 660×371.
     */
    private void updateTutorialPanelSize(View panel) {
        if (mRootView.getWidth() <= 0 || mRootView.getHeight() <= 0) {
            return;
        }
        int maxWidth = Math.max(1, mRootView.getWidth() - dp(30));
        int maxHeight = Math.max(1, mRootView.getHeight() - dp(24));
        int preferredWidth = Math.round(dp(212) * 16f / 9f);
        int width = Math.min(preferredWidth, Math.min(maxWidth, Math.round(maxHeight * 16f / 9f)));
        int height = Math.round(width * 9f / 16f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        // Returning when nothing changed matters because setLayoutParams requests a layout, which
        // would fire the layout-change listener again.
        if (params.width == width && params.height == height) {
            return;
        }
        params.width = width;
        params.height = height;
        panel.setLayoutParams(params);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private boolean hasCompletedFirstTutorial() {
        return getSharedPreferences(TUTORIAL_PREFS, MODE_PRIVATE).getBoolean(FIRST_TUTORIAL_COMPLETED, false);
    }

    /**
     * The overlay is made visible before updateFirstVisitGuide runs, so the guide and its
     * animation turn off while the tutorial is open.
     */
    private void showTutorial() {
        mTutorialCompletesFirstVisitOnClose = !hasCompletedFirstTutorial();
        mTutorialOverlay.setVisibility(View.VISIBLE);
        updateFirstVisitGuide();
        loadTutorialVideo();
    }

    /**
     * The generation is bumped first, so a video reply still in flight is dropped instead of
     * starting playback behind the closed overlay.
     */
    private void hideTutorial() {
        mTutorialRequestGeneration++;
        stopTutorialPlayback();
        mTutorialOverlay.setVisibility(View.GONE);
        if (mTutorialCompletesFirstVisitOnClose) {
            getSharedPreferences(TUTORIAL_PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean(FIRST_TUTORIAL_COMPLETED, true)
                    .apply();
        }
        mTutorialCompletesFirstVisitOnClose = false;
        updateFirstVisitGuide();
    }

    /**
     * Each call gets a new generation and tears down any previous VideoView. Only the latest
     * request can start playback or report a failure.
     */
    private void loadTutorialVideo() {
        final int generation = ++mTutorialRequestGeneration;
        stopTutorialPlayback();
        mTutorialLoading.setVisibility(View.VISIBLE);
        mTutorialState.setText("正在加载新手视频…");
        mTutorialState.setVisibility(View.VISIBLE);
        mTutorialRetry.setVisibility(View.GONE);

        CommonHttpUtil.getCollectVideos(TUTORIAL_COLLECT_ID, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                List<VideoCollectVideoBean> videos;
                try {
                    videos = JSON.parseArray(info, VideoCollectVideoBean.class);
                } catch (RuntimeException ignored) {
                    showTutorialFailure(generation, "加载失败，请重试");
                    return;
                }
                // The first entry that matches both ids and is not VIP is used.
                VideoCollectVideoBean selected = null;
                if (videos != null) {
                    for (VideoCollectVideoBean video : videos) {
                        if (video != null && video.getId() == TUTORIAL_VIDEO_ID
                                && video.getCollectId() == TUTORIAL_COLLECT_ID
                                && video.getIsVip() != 1) {
                            selected = video;
                            break;
                        }
                    }
                }
                if (selected == null) {
                    showTutorialFailure(generation, "新手视频暂不可用");
                    return;
                }

                // The mobile URL is preferred. An empty or whitespace-only value falls back to the
                // general media URL.
                String mediaUrl = selected.getMobileMediaUrl();
                if (TextUtils.isEmpty(mediaUrl) || TextUtils.isEmpty(mediaUrl.trim())) {
                    mediaUrl = selected.getMediaUrl();
                }
                // A null URL becomes an empty string, which has no scheme and so fails the https
                // check. Only an https URI with a host is played.
                final Uri videoUri = Uri.parse(mediaUrl == null ? "" : mediaUrl.trim());
                if (!"https".equalsIgnoreCase(videoUri.getScheme())
                        || TextUtils.isEmpty(videoUri.getHost())) {
                    showTutorialFailure(generation, "视频地址不可用");
                    return;
                }
                // Playback starts on the UI thread, and the generation is checked again because
                // the overlay may have closed or been reloaded since the request left.
                runOnUiThread(() -> {
                    if (isTutorialRequestCurrent(generation)) {
                        startTutorialPlayback(generation, videoUri);
                    }
                });
            }

            @Override
            public void onError() {
                showTutorialFailure(generation, "加载失败，请重试");
            }
        });
    }

    /**
     * A request is current only if no newer load or close has happened, the overlay is still
     * showing and the activity is alive.
     */
    private boolean isTutorialRequestCurrent(int generation) {
        return generation == mTutorialRequestGeneration
                && mTutorialOverlay != null
                && mTutorialOverlay.getVisibility() == View.VISIBLE
                && !isFinishing()
                && !isDestroyed();
    }

    /**
     * Builds a new VideoView for each playback and puts it at child index 0, so it sits beneath
     * the loading, state and control views in the container. The black background covers it until
     * the video is prepared.
     */
    private void startTutorialPlayback(int generation, Uri videoUri) {
        final VideoView videoView = new VideoView(this);
        videoView.setBackgroundColor(0xFF000000);
        mTutorialVideo = videoView;
        mTutorialVideoUri = videoUri;
        // Autoplay is captured at creation. A video that starts preparing while the screen is
        // paused therefore waits for a user tap.
        mTutorialAutoPlayOnPrepared = mTutorialActive;
        mTutorialVideoContainer.addView(
                videoView,
                0,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        videoView.setOnPreparedListener(player -> {
            // Both checks are needed: the generation catches a newer load or close, and the
            // identity check catches a view that has already been replaced. onResume re-prepares
            // the same view under the same generation.
            if (!isTutorialRequestCurrent(generation) || mTutorialVideo != videoView) {
                return;
            }
            videoView.setBackgroundColor(Color.TRANSPARENT);
            mTutorialPrepared = true;
            // Clamped because VideoView can report a negative duration while it is unknown.
            mTutorialDurationMs = Math.max(0, videoView.getDuration());
            mTutorialLoading.setVisibility(View.GONE);
            mTutorialState.setVisibility(View.GONE);
            mTutorialRetry.setVisibility(View.GONE);
            if (mTutorialRestorePositionMs > 0) {
                videoView.seekTo(mTutorialRestorePositionMs);
                mTutorialRestorePositionMs = 0;
            }
            if (mTutorialActive && mTutorialAutoPlayOnPrepared) {
                videoView.start();
            }
            mTutorialTouchLayer.setVisibility(View.VISIBLE);
            updateTutorialProgress();
            updateTutorialPlaybackUI();
        });
        videoView.setOnCompletionListener(player -> {
            if (!isTutorialRequestCurrent(generation) || mTutorialVideo != videoView) {
                return;
            }
            mTutorialEnded = true;
            mMainHandler.removeCallbacks(mTutorialProgressTick);
            mMainHandler.removeCallbacks(mTutorialHideControls);
            mTutorialCurrentTime.setText(formatTutorialTime(mTutorialDurationMs));
            mTutorialSeekBar.setProgress(mTutorialSeekBar.getMax());
            updateTutorialPlaybackUI();
        });
        // Returning true tells VideoView the error has been handled, so it shows no dialog of its
        // own. The failure view is posted only if this view is still the active one.
        videoView.setOnErrorListener((player, what, extra) -> {
            mRootView.post(() -> {
                if (mTutorialVideo == videoView) {
                    showTutorialFailure(generation, "播放失败，请重试");
                }
            });
            return true;
        });
        try {
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
        } catch (RuntimeException ignored) {
            showTutorialFailure(generation, "播放失败，请重试");
        }
    }

    /**
     * Posts to the UI thread and does nothing if the request has been superseded. Otherwise it
     * tears down playback and shows the message with a retry button.
     */
    private void showTutorialFailure(int generation, String message) {
        runOnUiThread(() -> {
            if (!isTutorialRequestCurrent(generation)) {
                return;
            }
            stopTutorialPlayback();
            mTutorialLoading.setVisibility(View.GONE);
            mTutorialState.setText(message);
            mTutorialState.setVisibility(View.VISIBLE);
            mTutorialRetry.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Clears every piece of playback state and hides the controls. The VideoView's listeners are
     * detached before stopPlayback, so a removed view cannot report prepared, completed or error
     * afterwards.
     */
    private void stopTutorialPlayback() {
        mMainHandler.removeCallbacks(mTutorialProgressTick);
        mMainHandler.removeCallbacks(mTutorialHideControls);
        mTutorialPrepared = false;
        mTutorialVideoUri = null;
        mTutorialAutoPlayOnPrepared = false;
        mTutorialEnded = false;
        mTutorialSeeking = false;
        mTutorialControlsVisible = false;
        mTutorialDurationMs = 0;
        mTutorialRestorePositionMs = 0;
        mTutorialControlBar.animate().cancel();
        mTutorialControlBar.setAlpha(1f);
        mTutorialControlBar.setVisibility(View.GONE);
        mTutorialTouchLayer.setVisibility(View.GONE);
        mTutorialCurrentTime.setText("00:00");
        mTutorialTotalTime.setText("00:00");
        mTutorialSeekBar.setProgress(0);
        mTutorialSeekBar.setSecondaryProgress(0);
        if (mTutorialVideo != null) {
            mTutorialVideo.setOnPreparedListener(null);
            mTutorialVideo.setOnCompletionListener(null);
            mTutorialVideo.setOnErrorListener(null);
            mTutorialVideo.stopPlayback();
            mTutorialVideoContainer.removeView(mTutorialVideo);
            mTutorialVideo = null;
        }
    }

    /**
     * Ignored until the video is prepared. Playing again after completion seeks to 0 first, so the
     * video restarts instead of staying at its end.
     */
    private void toggleTutorialPlayback() {
        if (mTutorialVideo == null || !mTutorialPrepared) {
            return;
        }
        if (mTutorialVideo.isPlaying()) {
            mTutorialVideo.pause();
        } else {
            if (mTutorialEnded) {
                mTutorialVideo.seekTo(0);
            }
            mTutorialEnded = false;
            mTutorialVideo.start();
        }
        updateTutorialPlaybackUI();
    }

    /**
     * Syncs the play/pause icon and its description with the real player state, shows the
     * controls, and restarts the progress tick only while playing.
     */
    private void updateTutorialPlaybackUI() {
        if (mTutorialVideo == null || !mTutorialPrepared) {
            return;
        }
        boolean playing = mTutorialVideo.isPlaying();
        mTutorialPlayPause.setImageResource(playing
                ? R.drawable.sp_cut_video_pause
                : R.drawable.sp_cut_video_play);
        mTutorialPlayPause.setContentDescription(playing ? "暂停新手视频" : "播放新手视频");
        showTutorialControls();
        mMainHandler.removeCallbacks(mTutorialProgressTick);
        if (playing) {
            mMainHandler.post(mTutorialProgressTick);
        }
    }

    /**
     * If the bar was hidden, the fade starts from alpha 0; if it was mid-fade, the fade continues
     * from its current alpha. Showing always re-arms the auto-hide timer.
     */
    private void showTutorialControls() {
        mTutorialControlBar.animate().cancel();
        mTutorialControlsVisible = true;
        if (mTutorialControlBar.getVisibility() != View.VISIBLE) {
            mTutorialControlBar.setAlpha(0f);
        }
        mTutorialControlBar.setVisibility(View.VISIBLE);
        mTutorialControlBar.animate()
                .alpha(1f)
                .setDuration(TUTORIAL_CONTROLS_FADE_DURATION_MS)
                .start();
        scheduleTutorialControlsHide();
    }

    /**
     * The flag is cleared before the fade, and the end action checks it. If the controls are shown
     * again during the fade-out, the bar is not set to GONE afterwards.
     */
    private void hideTutorialControls() {
        mMainHandler.removeCallbacks(mTutorialHideControls);
        mTutorialControlsVisible = false;
        if (mTutorialControlBar.getVisibility() != View.VISIBLE) {
            return;
        }
        mTutorialControlBar.animate().cancel();
        mTutorialControlBar.animate()
                .alpha(0f)
                .setDuration(TUTORIAL_CONTROLS_FADE_DURATION_MS)
                .withEndAction(() -> {
                    if (!mTutorialControlsVisible) {
                        mTutorialControlBar.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    private void scheduleTutorialControlsHide() {
        mMainHandler.removeCallbacks(mTutorialHideControls);
        if (mTutorialVideo != null && mTutorialVideo.isPlaying() && !mTutorialSeeking) {
            mMainHandler.postDelayed(mTutorialHideControls, TUTORIAL_CONTROLS_HIDE_DELAY_MS);
        }
    }

    /**
     * The stored duration is refreshed whenever the player reports a positive value. While the
     * user drags, the current-time label keeps the drag preview. For example, at 30,000 of 120,000
     * ms with a max of 1000 the seek bar is 250, and 40% buffered sets the secondary progress to
     * 400.
     */
    private void updateTutorialProgress() {
        if (mTutorialVideo == null || !mTutorialPrepared) {
            return;
        }
        int duration = Math.max(0, mTutorialVideo.getDuration());
        if (duration > 0) {
            mTutorialDurationMs = duration;
        }
        mTutorialTotalTime.setText(formatTutorialTime(mTutorialDurationMs));
        if (mTutorialSeeking) {
            return;
        }
        int position = Math.max(0, mTutorialVideo.getCurrentPosition());
        mTutorialCurrentTime.setText(formatTutorialTime(position));
        if (mTutorialDurationMs > 0) {
            mTutorialSeekBar.setProgress((int) ((long) position * mTutorialSeekBar.getMax() / mTutorialDurationMs));
            mTutorialSeekBar.setSecondaryProgress(mTutorialVideo.getBufferPercentage()
                    * mTutorialSeekBar.getMax() / 100);
        }
    }

    /**
     * Whole seconds as minutes:seconds, with negative input clamped. For example, 125,400 ms gives
     * 125 s, "02:05". Minutes are not wrapped into hours.
     */
    private String formatTutorialTime(long milliseconds) {
        long totalSeconds = Math.max(0L, milliseconds) / 1000L;
        return String.format(
                Locale.US,
                "%02d:%02d",
                totalSeconds / 60L,
                totalSeconds % 60L);
    }

    /**
     * The backdrop, ring and finger show only until the first tutorial has been completed, and
     * never while the overlay is open. The button's description changes to match.
     */
    private void updateFirstVisitGuide() {
        if (mFirstVisitBackdrop == null) {
            return;
        }
        boolean show = !hasCompletedFirstTutorial()
                && mTutorialOverlay.getVisibility() != View.VISIBLE;
        mFirstVisitBackdrop.setVisibility(show ? View.VISIBLE : View.GONE);
        mTutorialRing.setVisibility(show ? View.VISIBLE : View.GONE);
        mTutorialFinger.setVisibility(show ? View.VISIBLE : View.GONE);
        mTutorialButton.setContentDescription(show
                ? "互动单词玩法教学，点击新手指导"
                : "查看新手指导");
        if (show) {
            startFirstVisitAnimation();
        } else {
            stopFirstVisitAnimation();
        }
    }

    /**
     * The animators are built once and reused. The finger bobs 10dp above its 57dp offset twice in
     * each 1.8 s cycle, and the ring pulses between half and full alpha every 450 ms, reversing.
     * isStarted keeps repeated calls from restarting them.
     */
    private void startFirstVisitAnimation() {
        if (mFingerAnimator == null) {
            float startY = dp(57);
            mFingerAnimator = ObjectAnimator.ofFloat(
                    mTutorialFinger,
                    View.TRANSLATION_Y,
                    startY,
                    startY - dp(10),
                    startY,
                    startY - dp(10),
                    startY);
            mFingerAnimator.setDuration(1800L);
            mFingerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        if (mRingAnimator == null) {
            mRingAnimator = ObjectAnimator.ofFloat(mTutorialRing, View.ALPHA, 0.5f, 1f);
            mRingAnimator.setDuration(450L);
            mRingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            mRingAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        }
        if (!mFingerAnimator.isStarted()) {
            mFingerAnimator.start();
        }
        if (!mRingAnimator.isStarted()) {
            mRingAnimator.start();
        }
    }

    /**
     * Cancelling leaves the ring at whatever alpha it had reached, so it is reset to fully opaque.
     */
    private void stopFirstVisitAnimation() {
        if (mFingerAnimator != null) {
            mFingerAnimator.cancel();
        }
        if (mRingAnimator != null) {
            mRingAnimator.cancel();
        }
        if (mTutorialRing != null) {
            mTutorialRing.setAlpha(1f);
        }
    }

    /**
     * Back first closes the overlay. While the first-visit backdrop shows, back is swallowed; the
     * toolbar back button still calls finish.
     */
    @Override
    public void onBackPressed() {
        if (mTutorialOverlay != null && mTutorialOverlay.getVisibility() == View.VISIBLE) {
            hideTutorial();
            return;
        }
        if (mFirstVisitBackdrop != null && mFirstVisitBackdrop.getVisibility() == View.VISIBLE) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Every generation counter is bumped and every pending runnable removed, so network replies
     * that arrive after destruction do nothing.
     */
    @Override
    protected void onDestroy() {
        mTutorialRequestGeneration++;
        stopTutorialPlayback();
        mLoadGeneration++;
        mMembershipGeneration++;
        mOpenWordGeneration++;
        cancelMemberFallback();
        cancelMemberBadgeLookup();
        cancelLoadTimeout();
        WordGameHttpUtil.cancel(mTag);
        super.onDestroy();
    }

    /**
     * 入口：先查会员身份，再并发拉取页面数据。
     */
    private void loadData() {
        final int membershipGeneration = ++mMembershipGeneration;
        final long loginRevision = CommonAppConfig.getInstance().getLoginSessionRevision();
        cancelMemberBadgeLookup();
        WordGameHttpUtil.cancel(mTag);
        mLoadAttempted = true;
        mLoadSeedLoggedIn = CommonAppConfig.getInstance().isLogin();
        if (CommonAppConfig.getInstance().isLogin()) {
            final boolean[] memberSettled = {false};
            cancelMemberFallback();
            mMemberFallback = new Runnable() {
                @Override
                public void run() {
                    mMemberFallback = null;
                    if (memberSettled[0]
                            || membershipGeneration != mMembershipGeneration
                            || loginRevision != CommonAppConfig.getInstance()
                            .getLoginSessionRevision()
                            || isFinishing()
                            || isDestroyed()) {
                        return;
                    }
                    memberSettled[0] = true;
                    mMemberUnlock = false;
                    beginLoadData();
                }
            };
            // If user info has not answered within 5 s, the fallback loads as a non-member.
            mMainHandler.postDelayed(mMemberFallback, MEMBER_INFO_TIMEOUT_MS);
            CommonHttpUtil.getUserInfo(new ApiCallback() {
                @Override
                public void onSuccess(int code, String msg, String info) {
                    if (memberSettled[0]
                            || membershipGeneration != mMembershipGeneration
                            || loginRevision != CommonAppConfig.getInstance()
                            .getLoginSessionRevision()
                            || isFinishing()
                            || isDestroyed()) {
                        return;
                    }
                    memberSettled[0] = true;
                    cancelMemberFallback();
                    UserInfoBean bean = null;
                    try {
                        bean = JSON.parseObject(info, UserInfoBean.class);
                    } catch (Exception ignored) {
                    }
                    // A parse failure leaves bean null and is treated as a non-member.
                    mMemberUnlock = bean != null && bean.getLevel() >= 1;
                    beginLoadData();
                }

                @Override
                public void onError() {
                    if (memberSettled[0]
                            || membershipGeneration != mMembershipGeneration
                            || loginRevision != CommonAppConfig.getInstance()
                            .getLoginSessionRevision()
                            || isFinishing()
                            || isDestroyed()) {
                        return;
                    }
                    memberSettled[0] = true;
                    cancelMemberFallback();
                    mMemberUnlock = false;
                    beginLoadData();
                }
            });
        } else {
            mMemberUnlock = false;
            beginLoadData();
        }
    }

    private void cancelMemberFallback() {
        if (mMemberFallback != null) {
            mMainHandler.removeCallbacks(mMemberFallback);
            mMemberFallback = null;
        }
    }

    /**
     * The timeout for a round. It takes the activity's monitor, the same lock as the synchronized
     * onPartLoaded, to read and zero the pending count, so it and the last callback cannot both
     * finish the round.
     */
    private void scheduleLoadTimeout(final int generation) {
        cancelLoadTimeout();
        mLoadTimeout = new Runnable() {
            @Override
            public void run() {
                mLoadTimeout = null;
                // A timeout from an older round does nothing.
                if (generation != mLoadGeneration) {
                    return;
                }
                synchronized (WordGameListActivity.this) {
                    if (mPendingLoadCount <= 0) {
                        return; // 已由正常回调结束，忽略超时
                    }
                    L.e("UXA列表加载超时--->8s 未全部回调, 剩余=" + mPendingLoadCount);
                    mPendingLoadCount = 0;
                }
                WordGameHttpUtil.cancel(mTag); // 取消在途请求，避免迟到回调污染缓冲
                // 自动重试一次
                if (!mTimeoutAutoRetried) {
                    mTimeoutAutoRetried = true;
                    L.e("UXA列表加载超时--->自动重试一轮");
                    beginLoadData();
                    return;
                }
                showEmpty(getString(R.string.word_game_load_failed) + "(E2)");
            }
        };
        mMainHandler.postDelayed(mLoadTimeout, DATA_TIMEOUT_MS);
    }

    private void cancelLoadTimeout() {
        if (mLoadTimeout != null) {
            mMainHandler.removeCallbacks(mLoadTimeout);
            mLoadTimeout = null;
        }
    }

    /**
     * Starts a round with a new generation. It clears the member-only ids and all staging state,
     * shows the loading text and arms the timeout before it fires the three requests.
     */
    private void beginLoadData() {
        final int generation = ++mLoadGeneration;
        cancelMemberBadgeLookup();
        WordGameHttpUtil.cancel(mTag);
        mMemberOnlyWordIds.clear();
        mPendingLoadCount = 3;
        mLoadError = false;
        mLoadedTabs.clear();
        mLoadedCatalog.clear();
        mLoadedWords.clear();
        mTheme = UXAModel.normalizeSettings(null);
        showLoading();
        scheduleLoadTimeout(generation);

        // A settings failure or parse error falls back to default settings and still counts toward
        // the three callbacks.
        WordGameHttpUtil.getSettingsAbout(mTag, new UxaApiCallback() {
            @Override
            public void onSuccess(String data, String msg) {
                if (generation != mLoadGeneration) {
                    return; // 已被新一轮加载取代
                }
                try {
                    JSONObject obj = JSON.parseObject(data);
                    mTheme = UXAModel.normalizeSettings(obj);
                } catch (Exception ignored) {
                    mTheme = UXAModel.normalizeSettings(null);
                }
                onPartLoaded();
            }

            @Override
            public void onError() {
                if (generation != mLoadGeneration) {
                    return; // 已被新一轮加载取代
                }
                mTheme = UXAModel.normalizeSettings(null);
                onPartLoaded();
            }

            @Override
            public void onError(String code, String msg) {
                if (generation != mLoadGeneration) {
                    return; // 已被新一轮加载取代
                }
                mTheme = UXAModel.normalizeSettings(null);
                onPartLoaded();
            }
        });

        // A categories failure or parse error empties the staged tabs and flags the error. The
        // round then ends with E3.
        WordGameHttpUtil.getWordCategories(mTag, new UxaApiCallback() {
            @Override
            public void onSuccess(String data, String msg) {
                if (generation != mLoadGeneration) {
                    return; // 已被新一轮加载取代
                }
                try {
                    JSONArray arr = JSON.parseArray(data);
                    mLoadedTabs.clear();
                    mLoadedTabs.addAll(UXAModel.normalizeCategories(arr));
                } catch (Exception e) {
                    L.e("UXA分类解析异常--->" + e.getMessage());
                    mLoadedTabs.clear();
                    mLoadError = true;
                }
                onPartLoaded();
            }

            @Override
            public void onError() {
                if (generation != mLoadGeneration) {
                    return; // 已被新一轮加载取代
                }
                mLoadedTabs.clear();
                mLoadError = true;
                onPartLoaded();
            }
        });

        // The words reply is expected as an object holding a "words" array. A missing object or
        // array is passed on as null to normalizeWordCards.
        WordGameHttpUtil.getWords(mTag, null, mMemberUnlock, new UxaApiCallback() {
            @Override
            public void onSuccess(String data, String msg) {
                if (generation != mLoadGeneration) {
                    return; // 已被新一轮加载取代
                }
                try {
                    JSONObject obj = JSON.parseObject(data);
                    JSONArray arr = obj != null ? obj.getJSONArray("words") : null;
                    mLoadedWords.clear();
                    mLoadedWords.addAll(UXAModel.normalizeWordCards(arr));
                } catch (Exception e) {
                    L.e("UXA单词解析异常--->" + e.getMessage());
                    mLoadedWords.clear();
                    mLoadError = true;
                }
                onPartLoaded();
            }

            @Override
            public void onError() {
                if (generation != mLoadGeneration) {
                    return; // 已被新一轮加载取代
                }
                mLoadedWords.clear();
                mLoadError = true;
                onPartLoaded();
            }
        });

        // Only members look up which words are member-only. The lookup runs beside the main round
        // and is not counted in mPendingLoadCount.
        if (mMemberUnlock) {
            requestMemberBadgeIds(generation, 0);
        }
    }

    /**
     * Bumping the serial invalidates any badge request in flight, along with its timeout, before
     * the pending runnables are removed.
     */
    private void cancelMemberBadgeLookup() {
        mMemberBadgeRequestSerial++;
        if (mMemberBadgeTimeout != null) {
            mMainHandler.removeCallbacks(mMemberBadgeTimeout);
            mMemberBadgeTimeout = null;
        }
        if (mMemberBadgeRetry != null) {
            mMainHandler.removeCallbacks(mMemberBadgeRetry);
            mMemberBadgeRetry = null;
        }
    }

    /**
     * A badge reply or timeout still counts only if its round, serial and login session all still
     * hold, the user is still a member and the activity is alive.
     */
    private boolean isMemberBadgeRequestCurrent(int generation, int serial, long loginRevision) {
        return generation == mLoadGeneration
                && serial == mMemberBadgeRequestSerial
                && loginRevision == CommonAppConfig.getInstance().getLoginSessionRevision()
                && mMemberUnlock
                && !isFinishing() && !isDestroyed();
    }

    /**
     * Fetches the words as a non-member would see them. Ids marked locked in that reply, and
     * greater than 0, are the member-only ones. For example,
     * [{id:5,locked:true},{id:6,locked:false}] gives {5}. An item without a "locked" key rejects
     * the whole reply as a failure.
     */
    private void requestMemberBadgeIds(final int generation, final int attempt) {
        final int serial = ++mMemberBadgeRequestSerial;
        final long loginRevision = CommonAppConfig.getInstance().getLoginSessionRevision();
        mMemberBadgeTimeout = () -> onMemberBadgeLookupFailed(generation, serial, loginRevision, attempt);
        mMainHandler.postDelayed(mMemberBadgeTimeout, MEMBER_BADGE_TIMEOUT_MS);
        WordGameHttpUtil.getWords(mTag, null, false, new UxaApiCallback() {
            @Override
            public void onSuccess(String data, String msg) {
                if (!isMemberBadgeRequestCurrent(generation, serial, loginRevision)) {
                    return;
                }
                try {
                    JSONObject root = JSON.parseObject(data);
                    JSONArray words = root != null ? root.getJSONArray("words") : null;
                    if (words == null) {
                        throw new IllegalArgumentException("缺少单词列表");
                    }
                    Set<Integer> memberOnly = new HashSet<>();
                    for (int index = 0; index < words.size(); index++) {
                        JSONObject item = words.getJSONObject(index);
                        if (item == null || !item.containsKey("locked")) {
                            throw new IllegalArgumentException("缺少锁定状态");
                        }
                        if (item.getBooleanValue("locked") && item.getIntValue("id") > 0) {
                            memberOnly.add(item.getIntValue("id"));
                        }
                    }
                    // On success the timeout is removed and the serial bumped, so a timeout that
                    // fires late is ignored. The set is then replaced whole and the grid rebound.
                    mMainHandler.removeCallbacks(mMemberBadgeTimeout);
                    mMemberBadgeTimeout = null;
                    mMemberBadgeRequestSerial++;
                    mMemberOnlyWordIds.clear();
                    mMemberOnlyWordIds.addAll(memberOnly);
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    L.e("UXA会员角标解析异常--->" + e.getMessage());
                    onMemberBadgeLookupFailed(generation, serial, loginRevision, attempt);
                }
            }

            @Override
            public void onError() {
                onMemberBadgeLookupFailed(generation, serial, loginRevision, attempt);
            }
        });
    }

    /**
     * Whichever of the reply or the timeout arrives first handles the failure, and bumping the
     * serial makes the other one a no-op. Attempt 0 schedules one retry 1 s later as attempt 1. A
     * failure of attempt 1 ends the lookup, and the set stays empty.
     */
    private void onMemberBadgeLookupFailed(int generation, int serial, long loginRevision, int attempt) {
        if (!isMemberBadgeRequestCurrent(generation, serial, loginRevision)) {
            return;
        }
        mMainHandler.removeCallbacks(mMemberBadgeTimeout);
        mMemberBadgeTimeout = null;
        mMemberBadgeRequestSerial++;
        if (attempt == 0) {
            mMemberBadgeRetry = () -> {
                mMemberBadgeRetry = null;
                if (generation == mLoadGeneration && mMemberUnlock
                        && loginRevision == CommonAppConfig.getInstance().getLoginSessionRevision()
                        && !isFinishing() && !isDestroyed()) {
                    requestMemberBadgeIds(generation, 1);
                }
            };
            mMainHandler.postDelayed(mMemberBadgeRetry, MEMBER_BADGE_RETRY_DELAY_MS);
        }
    }

    /** 3 路接口回调完成后累计；最后一个回调统一提交并决定成功/失败 */
    private synchronized void onPartLoaded() {
        // Runs once per callback of the three requests in a round; only the call that brings the
        // counter to zero commits or reports, so the result never depends on which request
        // finishes last: the catalogue is built here, from both replies.
        mPendingLoadCount--;
        if (mPendingLoadCount > 0) {
            return;
        }
        // 全部回调已回，取消总超时，避免重复触发
        cancelLoadTimeout();
        mLoadedCatalog.clear();
        mLoadedCatalog.putAll(UXAModel.buildCatalog(mLoadedTabs, mLoadedWords));

        // Success needs no flagged error, at least one category and a catalogue that is not empty.
        boolean success = !mLoadError
                && !mLoadedTabs.isEmpty()
                && !mLoadedCatalog.isEmpty();
        if (success) {
            // 成功才提交：覆盖 mTabs/mCatalog（清空再 addAll，避免脏数据残留）
            mTimeoutAutoRetried = false;
            mTabs.clear();
            mTabs.addAll(mLoadedTabs);
            mCatalog.clear();
            mCatalog.putAll(mLoadedCatalog);
            applyTheme();
            renderTabs();
            // Selects the tab whose id matches the default category. If that id is not among the
            // tabs, the first tab is used.
            int defaultCategoryId = UXAModel.selectDefaultCategoryId(mTabs);
            int defaultIndex = 0;
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i).getId() == defaultCategoryId) {
                    defaultIndex = i;
                    break;
                }
            }
            selectTab(defaultIndex);
        } else {
            // 失败时不触碰 mTabs/mCatalog：保留旧成功数据，仅展示错误空视图
            L.e("UXA列表加载失败--->error=" + mLoadError
                    + " tabs=" + mLoadedTabs.size()
                    + " catalog=" + mLoadedCatalog.size());
            // No categories, whether from a failure or an empty reply, gives E3. Categories with a
            // words failure gives E1. Everything loaded but nothing placed in the catalogue gives
            // E4.
            if (mLoadedTabs.isEmpty()) {
                showEmpty(getString(R.string.word_game_no_category) + "(E3)");
            } else if (mLoadError) {
                showEmpty(getString(R.string.word_game_load_failed) + "(E1)");
            } else {
                showEmpty(getString(R.string.word_game_load_failed) + "(E4)");
            }
        }
    }

    /**
     * Uses a fixed background colour; the loaded mTheme is not read here.
     */
    private void applyTheme() {
        if (mRootView != null) {
            mRootView.setBackgroundColor(Color.parseColor("#FFF9EC"));
        }
    }

    private void showLoading() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyText.setText(getString(R.string.listening_loading));
    }

    private void showEmpty(String text) {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyText.setText(text);
    }

    private void showContent() {
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds every tab view on each call and styles the one at mSelectedTabPosition. selectTab
     * therefore sets the position before calling this. Tapping the tab that is already selected
     * does nothing.
     */
    private void renderTabs() {
        mTabContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mTabs.size(); i++) {
            View tabView = inflater.inflate(R.layout.item_header_tab, mTabContainer, false);
            TextView labelView = tabView.findViewById(R.id.tv_tab_label);
            labelView.setText(mTabs.get(i).getName());
            final int position = i;
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickUtil.canClick()) {
                        return;
                    }
                    if (position == mSelectedTabPosition) {
                        return;
                    }
                    selectTab(position);
                }
            });
            applyTabTheme(tabView, labelView, i == mSelectedTabPosition);
            mTabContainer.addView(tabView);
        }
    }

    /**
     * The selected tab gets a yellow rounded background and the others white, with a 16dp corner
     * radius at the current density.
     */
    private void applyTabTheme(View tabView, TextView labelView, boolean selected) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(16 * density);
        bg.setColor(Color.parseColor(selected ? "#FFD23E" : "#FFFFFF"));
        labelView.setTextColor(Color.parseColor("#24344D"));
        tabView.setBackground(bg);
    }

    private Integer parseColorOrNull(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Color.parseColor(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An out-of-range position is ignored. A category with no words shows the empty message
     * instead of the grid.
     */
    private void selectTab(int position) {
        if (position < 0 || position >= mTabs.size()) {
            return;
        }
        mSelectedTabPosition = position;
        renderTabs();
        List<WordBean> words = UXAModel.getWordsByCategory(mCatalog, mTabs.get(position).getId());
        mAdapter.setData(words);
        if (words.isEmpty()) {
            showEmpty(getString(R.string.word_game_empty));
        } else {
            showContent();
        }
    }

    /**
     * A logged-out user is sent to the login screen, and the next onResume reloads the list.
     * Otherwise user info is fetched again before opening. The new generation, also bumped by
     * onPause and onDestroy, drops any reply that comes back after the user has left or tapped
     * another card.
     */
    private void openWord(WordBean word) {
        if (!CommonAppConfig.getInstance().isLogin()) {
            mWaitLoginResult = true;
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        final int generation = ++mOpenWordGeneration;
        final long loginRevision = CommonAppConfig.getInstance().getLoginSessionRevision();
        CommonHttpUtil.getUserInfo(new ApiCallback() {
            private boolean current() {
                return generation == mOpenWordGeneration
                        && !isFinishing() && !isDestroyed()
                        && loginRevision == CommonAppConfig.getInstance().getLoginSessionRevision();
            }
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (!current()) return;
                UserInfoBean bean = null;
                try { bean = JSON.parseObject(info, UserInfoBean.class); } catch (Exception ignored) {}
                boolean freshMember = bean != null && bean.getLevel() >= 1;
                // If membership has changed, the list is reloaded instead of opening the word,
                // because its lock states came from the old membership. The user then taps again.
                if (freshMember != mMemberUnlock) {
                    mMemberUnlock = freshMember;
                    loadData();
                    return;
                }
                openWordAfterMembershipCheck(word);
            }

            @Override
            public void onError() {
                if (!current()) return;
                // If the check fails, a member is downgraded and the list reloaded, while a
                // non-member simply proceeds. The card is opened only with lock states that match
                // the membership the list was loaded with.
                if (mMemberUnlock) {
                    mMemberUnlock = false;
                    loadData();
                } else {
                    openWordAfterMembershipCheck(word);
                }
            }

            @Override public void onError(int code, String msg) { onError(); }
        });
    }

    /**
     * Login is checked again here. A locked word only shows a toast; otherwise the detail screen
     * gets the word id and the current membership.
     */
    private void openWordAfterMembershipCheck(WordBean word) {
        if (!CommonAppConfig.getInstance().isLogin()) return;
        if (word.isLocked()) {
            Toast.makeText(this, R.string.word_game_locked_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, WordGameDetailActivity.class);
        intent.putExtra(WordGameDetailActivity.EXTRA_WORD_ID, word.getId());
        intent.putExtra("member_unlock", mMemberUnlock);
        startActivity(intent);
    }

    /**
     * Marks the screen active again. If the overlay is open with a video, its URI is set again on
     * the same view to re-prepare it. Because onPause cleared autoplay, the prepared callback
     * seeks back to the saved position but leaves the video paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mTutorialActive = true;
        if (mTutorialVideo != null && mTutorialVideoUri != null
                && mTutorialOverlay.getVisibility() == View.VISIBLE) {
            mTutorialPrepared = false;
            mTutorialLoading.setVisibility(View.VISIBLE);
            mTutorialState.setText("正在加载新手视频…");
            mTutorialState.setVisibility(View.VISIBLE);
            mTutorialTouchLayer.setVisibility(View.GONE);
            mTutorialControlBar.animate().cancel();
            mTutorialControlsVisible = false;
            mTutorialControlBar.setAlpha(1f);
            mTutorialControlBar.setVisibility(View.GONE);
            try {
                mTutorialVideo.setVideoURI(mTutorialVideoUri);
            } catch (RuntimeException ignored) {
                // Passes the current generation so the failure view is actually shown.
                showTutorialFailure(mTutorialRequestGeneration, "播放失败，请重试");
            }
        }
        updateFirstVisitGuide();
        // The first resume follows main()'s own load. Every later resume, such as a return from
        // login or from a word, re-checks membership and reloads.
        if (!mHasResumed) {
            mHasResumed = true;
            return;
        }
        // 再次回到页面（如从登录页返回）时重新校验会员身份并刷新列表
        mWaitLoginResult = false;
        loadData();
    }

    /**
     * Marks the screen inactive and invalidates any pending word-open check. If the video is
     * prepared, its position is saved and it is paused, so onResume can restore it without
     * autoplaying.
     */
    @Override
    protected void onPause() {
        mTutorialActive = false;
        mOpenWordGeneration++;
        stopFirstVisitAnimation();
        if (mTutorialVideo != null) {
            mTutorialAutoPlayOnPrepared = false;
            if (mTutorialPrepared) {
                mTutorialRestorePositionMs = Math.max(0, mTutorialVideo.getCurrentPosition());
                mTutorialVideo.pause();
                updateTutorialPlaybackUI();
            }
        }
        super.onPause();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_word_game_list;
    }

    /** 词卡网格适配器 */
    private class WordAdapter extends RecyclerView.Adapter<WordAdapter.ViewHolder> {
        private final List<WordBean> mWords = new ArrayList<>();

        void setData(List<WordBean> words) {
            mWords.clear();
            if (words != null) {
                mWords.addAll(words);
            }
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_word_card, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final WordBean word = mWords.get(position);
            ImgLoader.display(WordGameListActivity.this, word.getThumbnailUrl(), holder.cover);
            holder.name.setText(word.getWord() != null ? word.getWord() : "");

            boolean locked = word.isLocked();
            holder.lockOverlay.setVisibility(locked ? View.VISIBLE : View.GONE);
            // 锁定词或会员专属词显示会员角标
            holder.vipBadge.setVisibility(locked || mMemberOnlyWordIds.contains(word.getId())
                    ? View.VISIBLE : View.GONE);
            holder.name.setAlpha(locked ? 0.72f : 1f);
            holder.name.setTextColor(Color.parseColor("#24344D"));


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickUtil.canClick()) {
                        return;
                    }
                    openWord(word);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mWords.size();
        }

        /**
         * Caches the cover, name, lock overlay and badge views of one card so binding does not
         * look them up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView cover;
            final TextView name;
            final View lockOverlay;
            final ImageView vipBadge;

            ViewHolder(View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.iv_word_cover);
                name = itemView.findViewById(R.id.tv_word_name);
                lockOverlay = itemView.findViewById(R.id.v_word_lock_overlay);
                vipBadge = itemView.findViewById(R.id.iv_word_vip_badge);
            }
        }
    }
}
