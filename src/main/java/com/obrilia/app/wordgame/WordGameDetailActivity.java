/*
 * Plays one word-building game screen. It first refreshes the user's membership level, then
 * fetches the word list and the letter-library config in parallel. Once both return, it lays out
 * the chosen word's letters on the game view, loads their images, and plays the word audio
 * followed by an intro animation. Three counters (membership, load and activation generations) are
 * bumped on restarts, pause and destroy; async callbacks compare a captured value with them to
 * drop stale results. Failures show a state layer whose text retries when tapped. Finishing a word
 * shows a completion layer whose replay, previous and next buttons each restart the chain through
 * loadData.
 */
package com.obrilia.app.wordgame;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.R;
import com.obrilia.app.wordgame.bean.WordBean;
import com.obrilia.app.wordgame.bean.WordGameConfigBean;
import com.obrilia.app.wordgame.http.UxaApiCallback;
import com.obrilia.app.wordgame.http.WordGameHttpUtil;
import com.obrilia.app.wordgame.model.UXAModel;
import com.obrilia.app.wordgame.model.UxaImageLoader;
import com.obrilia.app.wordgame.model.WordGameLayout;
import com.obrilia.app.wordgame.view.WordGameView;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.activity.AbsActivity;
import com.pelbelia.common.bean.UserInfoBean;
import com.pelbelia.common.glide.ImgLoader;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.ClickUtil;
import com.pelbelia.common.utils.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides running the load chain, the activity receives the game view's intro, drag, placement and
 * completion events.
 */
public class WordGameDetailActivity extends AbsActivity implements WordGameView.Listener {

    /**
     * Intent extra with the word to open; an absent or non-positive value makes main() show the
     * load-failed state without starting any request.
     */
    public static final String EXTRA_WORD_ID = "word_id";
    public static final String EXTRA_MEMBER_UNLOCK = "member_unlock";
    /**
     * Watchdog delay for the two data requests of one round; after it, the round is retried once
     * and then reported as (E2).
     */
    private static final long DATA_TIMEOUT_MS = 8000;
    /**
     * Upper bound on waiting for letter images before playback starts anyway.
     */
    private static final long ASSET_TIMEOUT_MS = 15000;
    /**
     * Delay after which the intro animation starts even if the word audio has not reported
     * completion.
     */
    private static final long INTRO_AUDIO_TIMEOUT_MS = 3600;
    /**
     * Shared across instances, so each activity gets a distinct mTag for its tagged requests.
     */
    private static final AtomicInteger sInstanceSeq = new AtomicInteger();

    private final WordAudioPlayer mAudioPlayer = new WordAudioPlayer();
    /**
     * Words from the last successful round; indexOfWord and the neighbour lookups search this
     * list.
     */
    private final List<WordBean> mWords = new ArrayList<>();

    private WordGameView mGameView;
    private ImageView mBackground;
    private ImageView mBtnBack;
    private View mCompletionLayer;
    private ImageView mBtnPrevWord;
    private ImageView mBtnNextWord;
    private TextView mBtnReplay;
    private View mStateLayer;
    private TextView mStateText;

    /**
     * Letter-library config from the last successful round; it is null until then, and callers
     * check it for null before use.
     */
    private WordGameConfigBean mConfig;
    /**
     * Id of the word being requested; it comes from the intent and is replaced by replay or
     * neighbour navigation before reloading.
     */
    private int mCurrentWordId;
    /**
     * Position in mWords of the word currently laid out; -1 until one starts, which makes
     * currentWord() return null.
     */
    private int mCurrentIndex = -1;
    /**
     * Word ids already reported as opened, so each id is recorded at most once per activity
     * instance.
     */
    private final Set<Integer> mRecordedWordIds = new HashSet<>();
    /**
     * Count of the two parallel requests still outstanding; beginLoadData resets it to 2 and
     * onPartLoaded counts it down.
     */
    private int mPendingLoadCount = 2;
    /**
     * Set by any request error or parse exception in the current round; it takes priority when
     * classifying the failure.
     */
    private boolean mLoadFailed = false;
    /**
     * True only when the refreshed user level is at least 1; it is passed to the word request.
     */
    private boolean mMemberUnlock = false;
    /**
     * Lets onResume skip the first resume, since main() has already started loading.
     */
    private boolean mHasResumed = false;
    // 资产加载世代：回调识别旧世代直接丢弃
    private int mActivationVersion = 0;
    /**
     * Fallbacks, watchdogs and the intro advance are posted here so they run on the main thread
     * and can be removed later.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending intro advance, kept so a new intro or onDestroy can remove it.
     */
    private Runnable mIntroFallback;
    // 会员刷新的世代令牌（每次 loadData 自增，回调识别旧世代丢弃）
    private int mMembershipGeneration = 0;
    /**
     * Pending 5-second fallback that continues without membership if the user-info request stalls.
     */
    private Runnable mMembershipFallback;
    // 数据加载世代令牌（每次 beginLoadData 自增）与超时看门狗
    private int mLoadGeneration = 0;
    /**
     * Pending data watchdog, or null once it fired or was cancelled.
     */
    private Runnable mLoadTimeout;
    // 超时自动重试只走一次
    private boolean mTimeoutAutoRetried = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_word_game_play;
    }

    @Override
    protected void main() {
        // Example: the second instance created in the process gets the tag
        // "WordGameDetailActivity_2".
        mTag = getClass().getSimpleName() + "_" + sInstanceSeq.incrementAndGet();
        mGameView = findViewById(R.id.word_game_view);
        mBackground = findViewById(R.id.iv_game_background);
        mBtnBack = findViewById(R.id.btn_back);
        mCompletionLayer = findViewById(R.id.fl_completion);
        mBtnPrevWord = findViewById(R.id.btn_prev_word);
        mBtnNextWord = findViewById(R.id.btn_next_word);
        mBtnReplay = findViewById(R.id.btn_replay);
        mStateLayer = findViewById(R.id.ll_state);
        mStateText = findViewById(R.id.tv_state);

        mGameView.setListener(this);
        mCurrentWordId = getIntent().getIntExtra(EXTRA_WORD_ID, 0);
        // A missing extra reads as 0, so it lands here and only the back button is wired.
        if (mCurrentWordId <= 0) {
            mBtnBack.setOnClickListener(v -> finish());
            showError(getString(R.string.word_game_load_failed));
            return;
        }

        mBtnBack.setOnClickListener(v -> finish());
        // Replay re-runs the full membership and data reload for the same word rather than just
        // resetting the view.
        mBtnReplay.setOnClickListener(v -> {
            if (!ClickUtil.canClick()) return;
            startWord(mCurrentWordId);
        });
        mBtnPrevWord.setOnClickListener(v -> {
            if (!ClickUtil.canClick()) return;
            // The neighbour search over mWords is delegated to UXAModel; a null result leaves the
            // click without effect.
            WordBean previous = UXAModel.findSameCategoryNeighbor(mWords, mCurrentWordId, true);
            if (previous != null) startWord(previous.getId());
        });
        mBtnNextWord.setOnClickListener(v -> {
            if (!ClickUtil.canClick()) return;
            WordBean next = UXAModel.findSameCategoryNeighbor(mWords, mCurrentWordId, false);
            if (next != null) startWord(next.getId());
        });

        // Nothing is shown on the game view until loadData's chain reaches
        // startWordAfterMembershipRefresh.
        loadData();
    }

    /**
     * Every reload starts here. The method bumps the membership generation and clears the unlock
     * flag. A logged-out user goes straight to beginLoadData; otherwise user info is fetched
     * first. The login session revision captured at the start is compared again on success, so a
     * login change during the request cannot grant membership.
     */
    private void loadData() {
        final int generation = ++mMembershipGeneration;
        final long loginRevision = CommonAppConfig.getInstance().getLoginSessionRevision();
        cancelMembershipFallback();
        mMemberUnlock = false;
        if (!CommonAppConfig.getInstance().isLogin()) {
            beginLoadData();
            return;
        }

        showState(getString(R.string.listening_loading));
        // The settled flag is shared by the fallback and both callbacks, so whichever fires first
        // wins. Example: if user info arrives after 6 s, the 5 s fallback has already loaded
        // without membership and the late response returns early.
        final boolean[] settled = new boolean[]{false};
        mMembershipFallback = () -> {
            if (settled[0] || generation != mMembershipGeneration || isFinishing() || isDestroyed()) {
                return;
            }
            settled[0] = true;
            mMembershipFallback = null;
            mMemberUnlock = false;
            beginLoadData();
        };
        mMainHandler.postDelayed(mMembershipFallback, 5000);
        CommonHttpUtil.getUserInfo(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                if (settled[0] || generation != mMembershipGeneration || isFinishing() || isDestroyed()) {
                    return;
                }
                settled[0] = true;
                cancelMembershipFallback();
                UserInfoBean userInfo = null;
                try {
                    userInfo = JSON.parseObject(info, UserInfoBean.class);
                } catch (Exception ignored) {
                }
                // Unlock needs three things: an unchanged session revision, a parseable response
                // and a level of at least 1. A parse exception leaves userInfo null and so no
                // unlock.
                mMemberUnlock = loginRevision == CommonAppConfig.getInstance().getLoginSessionRevision()
                        && userInfo != null && userInfo.getLevel() >= 1;
                beginLoadData();
            }

            @Override
            public void onError() {
                if (settled[0] || generation != mMembershipGeneration || isFinishing() || isDestroyed()) {
                    return;
                }
                settled[0] = true;
                cancelMembershipFallback();
                mMemberUnlock = false;
                beginLoadData();
            }

            @Override
            public void onError(int code, String msg) {
                // The coded error funnels into the plain one, so both share the settled and
                // generation checks.
                onError();
            }
        });
    }

    private void cancelMembershipFallback() {
        if (mMembershipFallback != null) {
            mMainHandler.removeCallbacks(mMembershipFallback);
            mMembershipFallback = null;
        }
    }

    /**
     * Starts one data round. It bumps the load generation and cancels tagged requests still in
     * flight. It then resets the counter and failure flag, arms the watchdog and fires the words
     * and config requests. Each callback ignores results from an older generation and ends in
     * onPartLoaded, so each request counts down exactly once.
     */
    private void beginLoadData() {
        final int generation = ++mLoadGeneration;
        WordGameHttpUtil.cancel(mTag);
        mPendingLoadCount = 2;
        mLoadFailed = false;
        showState(getString(R.string.listening_loading));
        scheduleLoadTimeout(generation);

        WordGameHttpUtil.getWords(mTag, null, mMemberUnlock, new UxaApiCallback() {
            @Override
            public void onSuccess(String data, String msg) {
                if (generation != mLoadGeneration) return;
                try {
                    JSONObject json = JSON.parseObject(data);
                    // A missing words key passes null to normalizeWords; a parse exception marks
                    // the round failed but still counts down.
                    JSONArray array = json != null ? json.getJSONArray("words") : null;
                    mWords.clear();
                    mWords.addAll(UXAModel.normalizeWords(array));
                } catch (Exception e) {
                    L.e("UXA单词解析异常--->" + e.getMessage());
                    mLoadFailed = true;
                }
                onPartLoaded();
            }

            @Override
            public void onError() {
                if (generation != mLoadGeneration) return;
                mLoadFailed = true;
                onPartLoaded();
            }
        });
        WordGameHttpUtil.getGameConfig(mTag, new UxaApiCallback() {
            @Override
            public void onSuccess(String data, String msg) {
                if (generation != mLoadGeneration) return;
                try {
                    JSONObject json = JSON.parseObject(data);
                    // On an exception mConfig keeps its previous value, but mLoadFailed still
                    // forces the error path.
                    mConfig = UXAModel.normalizeLetterLibrary(json);
                } catch (Exception e) {
                    L.e("UXA字母库解析异常--->" + e.getMessage());
                    mLoadFailed = true;
                }
                onPartLoaded();
            }

            @Override
            public void onError() {
                if (generation != mLoadGeneration) return;
                mLoadFailed = true;
                onPartLoaded();
            }
        });
    }

    /**
     * Only the call that brings the counter to zero continues. Failures are classified in order:
     * request or parse error (E1), then empty words (E3), then missing config (E4). Example: words
     * come back empty without any error, so mLoadFailed is false, mWords is empty and the tag is
     * "(E3)". A word missing from the returned list is reported separately as unavailable.
     */
    private synchronized void onPartLoaded() {
        if (--mPendingLoadCount > 0) {
            return;
        }
        cancelLoadTimeout();
        if (mLoadFailed || mWords.isEmpty() || mConfig == null) {
            L.e("UXA详情加载失败--->failed=" + mLoadFailed
                    + " words=" + mWords.size()
                    + " config=" + (mConfig != null)
                    + " membership=" + (mMemberUnlock ? 1 : 0));
            // (E1)=请求或解析失败 (E3)=单词为空 (E4)=字母库为空
            String tag = mLoadFailed ? "(E1)" : mWords.isEmpty() ? "(E3)" : "(E4)";
            showError(getString(R.string.word_game_load_failed) + tag);
            return;
        }
        // A successful round re-arms the single automatic retry for later timeouts.
        mTimeoutAutoRetried = false;
        // 当前词不在返回词表中 → 显示不可用
        if (indexOfWord(mCurrentWordId) < 0) {
            L.e("UXA单词不可用--->wordId=" + mCurrentWordId + " 不在返回词表中(membership="
                    + (mMemberUnlock ? 1 : 0) + ")");
            showError(getString(R.string.word_game_unavailable));
            return;
        }
        // The background is shown only when configured; otherwise its visibility is left as it
        // was.
        if (!TextUtils.isEmpty(mConfig.getBackgroundImageUrl())) {
            mBackground.setVisibility(View.VISIBLE);
            ImgLoader.display(WordGameDetailActivity.this, mConfig.getBackgroundImageUrl(), mBackground);
        }
        startWordAfterMembershipRefresh(mCurrentWordId);
    }

    /**
     * Linear search by id; it returns -1 when the id is absent.
     */
    private int indexOfWord(int wordId) {
        for (int i = 0; i < mWords.size(); i++) {
            if (mWords.get(i).getId() == wordId) return i;
        }
        return -1;
    }

    /**
     * Bumping the activation version here makes pending asset and intro callbacks of the previous
     * word return early. The new word is laid out only after the reload, by
     * startWordAfterMembershipRefresh.
     */
    private void startWord(int wordId) {
        mCurrentWordId = wordId;
        mAudioPlayer.stop();
        mActivationVersion++;
        loadData(); // 切词时也先刷新会员再加载数据
    }

    /**
     * Validates the word, then builds letters and layouts. It loads three images per letter (base,
     * overlay, drag) plus an optional intro animation. Playback starts once every letter image has
     * reported either outcome, or after ASSET_TIMEOUT_MS, whichever comes first; sequenceStarted
     * allows a single start. Example: a 4-letter word gives assetCount 12, so the 12th callback
     * starts the intro.
     */
    private void startWordAfterMembershipRefresh(int wordId) {
        int index = indexOfWord(wordId);
        if (index < 0 || mConfig == null) {
            L.e("UXA单词不可用--->wordId=" + wordId + " index=" + index + " config=" + (mConfig != null));
            showError(getString(R.string.word_game_unavailable));
            return;
        }
        WordBean word = mWords.get(index);
        List<UXAModel.GameLetter> letters = UXAModel.buildGameLetters(word, mConfig.getLetters());
        if (letters == null || letters.isEmpty()) {
            L.e("UXA单词不可用--->wordId=" + wordId + " 字母素材缺失: " + word.getWord());
            showError(getString(R.string.word_game_unavailable));
            return;
        }
        List<WordGameLayout.LetterLayout> layouts = WordGameLayout.build(word, letters, mConfig);
        // Layouts and letters are addressed by the same position, so their counts must match.
        if (layouts == null || layouts.size() != letters.size()) {
            L.e("UXA单词不可用--->wordId=" + wordId + " 舞台布局失败: " + word.getWord());
            showError(getString(R.string.word_game_unavailable));
            return;
        }
        mCurrentIndex = index;
        mCurrentWordId = wordId;
        // Each activation gets a new version; callbacks holding an older one return early.
        final int version = ++mActivationVersion;
        hideCompletion();
        hideState();
        mGameView.setLayouts(layouts);
        // The previous word's intro drawable is cleared until the new one loads.
        mGameView.setIntroDrawable(null);

        // The intro animation is not counted, so its load never delays the start.
        final int assetCount = layouts.size() * 3;
        final int[] completed = new int[]{0};
        final boolean[] sequenceStarted = new boolean[]{false};
        final Runnable startSequence = () -> {
            if (sequenceStarted[0] || version != mActivationVersion) return;
            sequenceStarted[0] = true;
            // The open is recorded at the moment playback first starts.
            recordOpenOnce(wordId);
            startIntroSequence(version, word.getWordAudioUrl());
        };
        final Runnable assetDone = () -> {
            completed[0]++;
            if (completed[0] >= assetCount && !sequenceStarted[0]) startSequence.run();
        };

        if (!TextUtils.isEmpty(mConfig.getIntroAnimalAnimationUrl())) {
            UxaImageLoader.load(this, mConfig.getIntroAnimalAnimationUrl(), new UxaImageLoader.Callback() {
                @Override
                public void onLoaded(Drawable drawable) {
                    if (version != mActivationVersion) return;
                    mGameView.setIntroDrawable(drawable);
                }

                @Override
                public void onFailed() {
                    if (version != mActivationVersion) return;
                    mGameView.setIntroDrawable(null);
                }
            });
        }
        for (int i = 0; i < layouts.size(); i++) {
            final WordGameLayout.LetterLayout layout = layouts.get(i);
            // The setters address the letter by this index in the view's layout list.
            final int position = i;
            UxaImageLoader.load(this, layout.baseImageUrl, new UxaImageLoader.Callback() {
                @Override
                public void onLoaded(Drawable drawable) {
                    if (version != mActivationVersion) return;
                    mGameView.setBaseImage(position, drawable);
                    assetDone.run();
                }

                @Override
                public void onFailed() {
                    // Failed images still count toward completion, so one bad URL does not hold
                    // the start until the timeout.
                    assetDone.run();
                }
            });
            UxaImageLoader.load(this, layout.overlayImageUrl, new UxaImageLoader.Callback() {
                @Override
                public void onLoaded(Drawable drawable) {
                    if (version != mActivationVersion) return;
                    mGameView.setOverlayImage(position, drawable);
                    assetDone.run();
                }

                @Override
                public void onFailed() {
                    assetDone.run();
                }
            });
            UxaImageLoader.load(this, layout.dragGifUrl, new UxaImageLoader.Callback() {
                @Override
                public void onLoaded(Drawable drawable) {
                    if (version != mActivationVersion) return;
                    mGameView.setDragImage(position, drawable);
                    assetDone.run();
                }

                @Override
                public void onFailed() {
                    assetDone.run();
                }
            });
        }
        if (assetCount == 0) {
            startSequence.run();
            return;
        }
        // 素材加载超时后仍开始播放
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (version != mActivationVersion) return;
                startSequence.run();
            }
        }, ASSET_TIMEOUT_MS);
    }

    /**
     * Plays the word audio, then advances exactly once, on audio completion or after
     * INTRO_AUDIO_TIMEOUT_MS. Advancing posts the intro animation at the computed width to the
     * view, then plays the monster audio when configured. The advanced flag and the version check
     * keep a late second trigger or an old activation from replaying it.
     */
    private void startIntroSequence(int version, String wordAudioUrl) {
        cancelIntroFallback();
        final boolean[] advanced = new boolean[]{false};
        final Runnable advance = new Runnable() {
            @Override
            public void run() {
                if (advanced[0] || version != mActivationVersion) return;
                advanced[0] = true;
                cancelIntroFallback();
                // Posting through the view queues the intro behind work already waiting on the UI
                // thread.
                mGameView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (version != mActivationVersion) return;
                        mGameView.playIntro(getIntroMonsterWidth(), null);
                        if (mConfig != null && !TextUtils.isEmpty(mConfig.getMonsterAudioUrl())) {
                            mAudioPlayer.play(WordGameDetailActivity.this, mConfig.getMonsterAudioUrl());
                        }
                    }
                });
            }
        };
        mIntroFallback = advance;
        mMainHandler.postDelayed(advance, INTRO_AUDIO_TIMEOUT_MS);
        mAudioPlayer.play(this, wordAudioUrl, new WordAudioPlayer.OnCompleteListener() {
            @Override
            public void onComplete() {
                // Completion is routed through the main handler, so advance runs there wherever
                // the listener is called from.
                mMainHandler.post(advance);
            }
        });
    }

    private void cancelIntroFallback() {
        if (mIntroFallback != null) {
            mMainHandler.removeCallbacks(mIntroFallback);
            mIntroFallback = null;
        }
    }

    // 数据加载超时看门狗（世代校验；触发后置空）
    private void scheduleLoadTimeout(final int generation) {
        // When it fires with this generation still pending, the watchdog zeroes the counter under
        // the same lock as onPartLoaded and cancels the tagged requests. The first timeout starts
        // one fresh round; a second in a row shows (E2). Example: words return but config never
        // does, so the counter is 1 at 8 s and a retry starts; if that round stalls too, the error
        // follows after another 8 s.
        cancelLoadTimeout();
        mLoadTimeout = new Runnable() {
            @Override
            public void run() {
                mLoadTimeout = null;
                if (generation != mLoadGeneration) return;
                // 若两请求已全部返回，跳过
                synchronized (WordGameDetailActivity.this) {
                    if (mPendingLoadCount <= 0) return;
                    L.e("UXA详情加载超时--->8s 未全部回调, 剩余="
                            + mPendingLoadCount);
                    mPendingLoadCount = 0;
                }
                WordGameHttpUtil.cancel(mTag);
                // 首次超时自动重试一轮；已重试仍超时 → (E2)
                if (!mTimeoutAutoRetried) {
                    mTimeoutAutoRetried = true;
                    L.e("UXA详情加载超时--->自动重试一轮");
                    beginLoadData();
                    return;
                }
                showError(getString(R.string.word_game_load_failed) + "(E2)");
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
     * Width = 894.24 / canvasHeight × 2150 × scale. The height falls back to 900 when there is no
     * config or it is non-positive. The scale is the word's percent clamped into (0, 1],
     * defaulting to 1. Example: height 900 and 50% give 0.9936 × 2150 × 0.5 ≈ 1068.1.
     */
    private float getIntroMonsterWidth() {
        WordBean word = currentWord();
        int canvasHeight = mConfig != null ? mConfig.getFinalImageHeight() : 900;
        if (canvasHeight <= 0) canvasHeight = 900;
        float scale = word != null ? word.getFinalDogScalePercent() / 100f : 1f;
        if (scale <= 0f) scale = 1f;
        scale = Math.min(scale, 1f);
        return 894.24f / canvasHeight * 2150f * scale;
    }

    /**
     * Ids of zero or below and repeats are skipped. The id is stored before the request, so a
     * failed report is not sent again, and the response is ignored.
     */
    private void recordOpenOnce(int wordId) {
        if (wordId <= 0 || mRecordedWordIds.contains(wordId)) {
            return;
        }
        mRecordedWordIds.add(wordId);
        WordGameHttpUtil.recordWordOpen(mTag, wordId, new UxaApiCallback() {
            @Override
            public void onSuccess(String data, String msg) {
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    public void onIntroFinished() {
    }

    /**
     * Each drag start plays that letter's drag sound through the shared player.
     */
    @Override
    public void onLetterDragStart(String dragAudioUrl) {
        mAudioPlayer.play(this, dragAudioUrl);
    }

    @Override
    public void onLetterDragEnd() {
    }

    @Override
    public void onLetterPlaced(int index, String placeAudioUrl) {
        mAudioPlayer.play(this, placeAudioUrl);
    }

    /**
     * The star-explosion URL is passed as an empty string when the config has none.
     */
    @Override
    public void onCompleted() {
        showCompletion();
        if (mConfig != null) {
            mAudioPlayer.play(this, nullToEmpty(mConfig.getStarExplosionAudioUrl()));
        }
    }

    /**
     * The captured version makes a late image return early once another word has started. The
     * completed image falls back to the thumbnail. The scale has a floor of 0.01 but no upper
     * clamp, so 0% gives 0.01 and 120% gives 1.2.
     */
    private void showCompletion() {
        WordBean word = currentWord();
        if (word == null) {
            return;
        }
        final int version = mActivationVersion;
        final float scale = Math.max(0.01f, word.getFinalDogScalePercent() / 100f);
        String completedUrl = !TextUtils.isEmpty(word.getCompletedAnimalImageUrl())
                ? word.getCompletedAnimalImageUrl() : word.getThumbnailUrl();
        UxaImageLoader.load(this, completedUrl, new UxaImageLoader.Callback() {
            @Override
            public void onLoaded(Drawable drawable) {
                if (version != mActivationVersion) return;
                mGameView.showCompletion(drawable, scale);
            }

            @Override
            public void onFailed() {
            }
        });
        WordBean previous = UXAModel.findSameCategoryNeighbor(mWords, mCurrentWordId, true);
        WordBean next = UXAModel.findSameCategoryNeighbor(mWords, mCurrentWordId, false);
        mBtnPrevWord.setVisibility(previous != null ? View.VISIBLE : View.GONE);
        mBtnNextWord.setVisibility(next != null ? View.VISIBLE : View.GONE);
        mBtnPrevWord.setImageResource(R.drawable.sp_cut_word_previous);
        mBtnNextWord.setImageResource(R.drawable.sp_cut_word_next);
        if (mConfig != null) {
            // Color.parseColor throws on a malformed string; the catch keeps the default styling.
            // A bad background colour also skips the text colour, since both share this try.
            try {
                if (!TextUtils.isEmpty(mConfig.getReplayButtonBackgroundColor())) {
                    mBtnReplay.setBackgroundTintList(ColorStateList.valueOf(
                            Color.parseColor(mConfig.getReplayButtonBackgroundColor())));
                }
                if (!TextUtils.isEmpty(mConfig.getReplayButtonTextColor())) {
                    mBtnReplay.setTextColor(Color.parseColor(mConfig.getReplayButtonTextColor()));
                }
            } catch (Exception ignored) {
            }
        }
        mCompletionLayer.setVisibility(View.VISIBLE);
    }

    private void hideCompletion() {
        mCompletionLayer.setVisibility(View.GONE);
    }

    /**
     * The bounds check returns null instead of throwing when the index no longer fits a replaced
     * word list.
     */
    private WordBean currentWord() {
        if (mCurrentIndex < 0 || mCurrentIndex >= mWords.size()) {
            return null;
        }
        return mWords.get(mCurrentIndex);
    }

    private void showState(String text) {
        mStateLayer.setVisibility(View.VISIBLE);
        mStateText.setText(text);
    }

    /**
     * Also removes any retry listener left by showError.
     */
    private void hideState() {
        mStateLayer.setVisibility(View.GONE);
        mStateText.setOnClickListener(null);
    }

    // 错误态：点击文字重新走 loadData
    private void showError(String text) {
        // The listener removes itself before reloading, so together with ClickUtil a quick double
        // tap cannot start two loads.
        mCompletionLayer.setVisibility(View.GONE);
        showState(text);
        mStateText.setOnClickListener(v -> {
            if (!ClickUtil.canClick()) return;
            mStateText.setOnClickListener(null);
            loadData();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mHasResumed) {
            mHasResumed = true;
            return;
        }
        if (mCurrentWordId > 0) {
            loadData();
        }
    }

    @Override
    protected void onPause() {
        mMembershipGeneration++;
        mActivationVersion++;
        mLoadGeneration++;
        cancelMembershipFallback();
        cancelLoadTimeout();
        // 取消在途请求
        WordGameHttpUtil.cancel(mTag);
        super.onPause();
        mAudioPlayer.stop();
    }

    @Override
    protected void onDestroy() {
        mActivationVersion++;
        mLoadGeneration++;
        mMembershipGeneration++;
        cancelMembershipFallback();
        cancelIntroFallback();
        // 取消数据加载超时，避免页面销毁后再显示错误
        cancelLoadTimeout();
        mAudioPlayer.stop();
        WordGameHttpUtil.cancel(mTag);
        super.onDestroy();
    }

    /**
     * Lets the audio player receive a non-null URL.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
