/*
 * Drives a listening-mode panel for a playback service. The constructor finds the views once, sets
 * up the queue list with drag reordering and prepares a disc animation. After that, render()
 * redraws the title, cover, progress, controls, queue, timer and disc from each playback snapshot.
 * User actions go to the binder supplied by bind(), and the queue adapter reports selection, taps
 * and moves back through the Listener methods. The listeningRequested flag links show(), render()
 * and returnToVideo(): it keeps the panel up before the service reports listening as active, and
 * lets render() ask the service to enter listening once the snapshot allows it.
 */
package com.obrilia.app.player.listening;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrilia.app.R;
import com.pelbelia.common.glide.ImgLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 听课模式独立面板。
 */
public final class ListeningPanelController implements ListeningQueueAdapter.Listener {

    /**
     * Actions the panel hands to its host instead of doing them itself; the retry button calls
     * onRetryRequested only while a binder is bound.
     */
    public interface HostCallbacks {
        void onReturnToVideoRequested();

        void onMinimizeRequested();

        void onRetryRequested();
    }

    private final Context context;
    private final HostCallbacks hostCallbacks;
    /**
     * Null until bind() and again after destroy(); each action that touches the service checks it
     * first.
     */
    private VideoPlaybackService.LocalBinder binder;
    /**
     * Last non-null snapshot passed to render(); user actions and scrollToCurrent read from it
     * between renders.
     */
    private PlaybackContract.PlaybackSnapshot snapshot;

    private final View panel;
    private final View returnVideo;
    private final TextView currentTitle;
    private final View timerButton;
    private final View disc;
    private final ImageView cover;
    private final TextView currentTime;
    private final TextView totalTime;
    private final SeekBar seekBar;
    private final TextView modeButton;
    private final ImageView previousButton;
    private final ImageView playPauseButton;
    private final ImageView nextButton;
    private final TextView speedButton;
    private final TextView editButton;
    private final View editControls;
    private final CheckBox selectAll;
    private final TextView deleteButton;
    private final TextView doneButton;
    private final RecyclerView queueRecycler;
    private final View loadingView;
    private final View emptyView;
    private final View errorView;
    private final TextView retryButton;

    private final ListeningQueueAdapter queueAdapter;
    private final ObjectAnimator discAnimator;
    /**
     * True from the start to the end of a seek-bar drag, so renderProgress leaves the thumb and
     * current-time text to the user while snapshots keep arriving.
     */
    private boolean seeking;
    /**
     * Set around programmatic setChecked calls on selectAll so its listener does not push a
     * select-all change back into the adapter.
     */
    private boolean changingSelectAll;
    /**
     * Stays true from show() or an active-listening snapshot until returnToVideo() or cast output,
     * keeping the panel visible even when the service reports listening inactive.
     */
    private boolean listeningRequested;
    /**
     * Starts null, so the first renderCover call always sets an image, even for an empty URL,
     * which is normalized to "" and never equals null.
     */
    private String renderedCoverUrl;
    /**
     * Generation, revision and message of the last error toasted, used to toast each error only
     * once.
     */
    private String lastToastSignature;

    /**
     * Cycle order for the speed button: each tap moves one step, and 2.0 wraps back to 0.5; index
     * 2 (1.0) is the fallback for an unmatched speed.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    public ListeningPanelController(View root, HostCallbacks callbacks) {
        // Both are dereferenced immediately and kept for the controller's lifetime.
        if (root == null || callbacks == null) {
            throw new IllegalArgumentException("root/callbacks must not be null");
        }
        this.context = root.getContext();
        this.hostCallbacks = callbacks;
        panel = root.findViewById(R.id.listening_panel);
        returnVideo = root.findViewById(R.id.listening_return_video);
        currentTitle = root.findViewById(R.id.listening_current_title);
        timerButton = root.findViewById(R.id.listening_timer_button);
        disc = root.findViewById(R.id.listening_disc);
        cover = root.findViewById(R.id.listening_cover);
        // Clips the cover image to its view outline so the picture follows the outline's shape.
        cover.setClipToOutline(true);
        currentTime = root.findViewById(R.id.listening_current_time);
        totalTime = root.findViewById(R.id.listening_total_time);
        seekBar = root.findViewById(R.id.listening_seek);
        modeButton = root.findViewById(R.id.listening_mode_button);
        previousButton = root.findViewById(R.id.listening_previous);
        playPauseButton = root.findViewById(R.id.listening_play_pause);
        nextButton = root.findViewById(R.id.listening_next);
        speedButton = root.findViewById(R.id.listening_speed);
        // The weight-taking Typeface.create overload exists only from API 28, so older devices
        // keep the layout's typeface; 900 is the heaviest standard weight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            speedButton.setTypeface(Typeface.create(
                    Typeface.create("sans-serif-rounded", Typeface.NORMAL),
                    900, false));
        }
        editButton = root.findViewById(R.id.listening_edit);
        editControls = root.findViewById(R.id.listening_edit_controls);
        selectAll = root.findViewById(R.id.listening_select_all);
        deleteButton = root.findViewById(R.id.listening_delete);
        doneButton = root.findViewById(R.id.listening_done);
        queueRecycler = root.findViewById(R.id.listening_queue_recycler);
        loadingView = root.findViewById(R.id.listening_loading);
        emptyView = root.findViewById(R.id.listening_empty);
        errorView = root.findViewById(R.id.listening_error);
        retryButton = root.findViewById(R.id.listening_retry);
        View discStage = root.findViewById(R.id.listening_disc_stage);
        ((View) discStage.getParent()).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Shrinks the disc stage to fit its parent. Example: density 2 gives a 352 px block,
            // so a parent whose smaller side is 264 px gives scale 0.75; the min with 1 means it
            // is never enlarged.
            float available = Math.min(v.getHeight(), v.getWidth());
            float centerBlock = context.getResources().getDisplayMetrics().density * 176f;
            float scale = Math.min(1f, available / centerBlock);
            discStage.setScaleX(scale);
            discStage.setScaleY(scale);
        });

        queueAdapter = new ListeningQueueAdapter(this);
        queueRecycler.setLayoutManager(new LinearLayoutManager(context));
        queueRecycler.setAdapter(queueAdapter);
        // Posted so the height is read after the new layout completes; the adapter uses it as the
        // viewport height.
        queueRecycler.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                queueRecycler.post(() -> queueAdapter.setViewportHeight(queueRecycler.getHeight())));
        // 编辑态长按拖动排序，松手后提交一次
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                                  RecyclerView.ViewHolder target) {
                // Reorders only the adapter's local list while the finger moves; the service hears
                // about it once, when the drag ends.
                return queueAdapter.moveItem(
                        source.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is possible only while the adapter is in edit mode.
                return queueAdapter.isEditMode();
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    queueAdapter.beginDrag();
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Posted so the commit runs after ItemTouchHelper has finished resetting the
                // dragged row.
                recyclerView.post(queueAdapter::endDragAndCommit);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder) {
                // Rows the adapter refuses through canDrag get no drag flags and cannot be picked
                // up; swipe flags are always 0.
                int position = viewHolder.getAdapterPosition();
                int drag = queueAdapter.canDrag(position)
                        ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN) : 0;
                return makeMovementFlags(drag, 0);
            }

            // Swiping is disabled by the zero swipe flags, so this callback has nothing to do.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(queueRecycler);

        // One full turn every 12 s at constant speed, repeating forever; renderDisc and pauseDisc
        // pause and resume it, so the angle is kept across pauses.
        discAnimator = ObjectAnimator.ofFloat(disc, View.ROTATION, 0f, 360f);
        discAnimator.setDuration(12_000);
        discAnimator.setInterpolator(new LinearInterpolator());
        discAnimator.setRepeatCount(ValueAnimator.INFINITE);
        wireActions();
        // Starts outside edit mode, with the edit row shown, the edit controls hidden and
        // select-all unchecked.
        setEditing(false);
    }

    /**
     * Only stores the binder; nothing is redrawn until the next render() or show().
     */
    public void bind(VideoPlaybackService.LocalBinder service) { this.binder = service; }
    public boolean isVisible() { return panel.getVisibility() == View.VISIBLE; }
    public boolean isListeningRequested() { return listeningRequested; }

    /**
     * Posted so it runs after pending layout. It refreshes the viewport height, then puts the row
     * whose id matches the current item at the top of the list; it does nothing when there is no
     * snapshot, the panel is hidden or no id matches.
     */
    public void scrollToCurrent() {
        queueRecycler.post(() -> {
            if (snapshot == null || !isVisible()) return;
            queueAdapter.setViewportHeight(queueRecycler.getHeight());
            for (int i = 0; i < snapshot.getItems().size(); i++) {
                if (snapshot.getItems().get(i).getId().equals(snapshot.getCurrentItemId())) {
                    ((LinearLayoutManager) queueRecycler.getLayoutManager())
                            .scrollToPositionWithOffset(i, 0);
                    return;
                }
            }
        });
    }

    /**
     * Uses the cached snapshot, or else the binder's. With neither, it shows the loading
     * placeholder and asks the service to enter listening directly; otherwise render() decides
     * whether that request is needed.
     */
    public void show() {
        listeningRequested = true;
        panel.setVisibility(View.VISIBLE);
        setEditing(false);
        PlaybackContract.PlaybackSnapshot current = snapshot;
        if (current == null && binder != null) current = binder.getSnapshot();
        if (current != null) {
            render(current);
        } else {
            renderLoadingPlaceholder();
            if (binder != null) binder.enterListening();
        }
    }

    /**
     * The flag is cleared before the service is told, so later renders no longer keep the panel up
     * on account of the request.
     */
    public void returnToVideo() {
        listeningRequested = false;
        if (binder != null) binder.returnToVideo();
        panel.setVisibility(View.GONE);
        setEditing(false);
        pauseDisc();
        hostCallbacks.onReturnToVideoRequested();
    }

    public void render(PlaybackContract.PlaybackSnapshot value) {
        if (value == null) return;
        snapshot = value;
        // Cast output overrides a listening request: the request flag is cleared, the panel
        // hidden and the service kept out of listening, so later renders stay hidden until show()
        // is called again.
        if (isCastOutput(value) && listeningRequested) {
            // 投屏输出时隐藏听课面板
            listeningRequested = false;
            panel.setVisibility(View.GONE);
            pauseDisc();
            if (binder != null) binder.returnToVideo();
            return;
        }
        // An active service state also sets the request flag, so the panel stays up if a later
        // snapshot reports listening inactive, and render() then asks the service to re-enter it.
        if (value.isListeningActive()) {
            listeningRequested = true;
        }
        // Hidden only when listening is neither active nor requested; the disc is paused only if
        // the panel was actually showing.
        boolean visible = value.isListeningActive() || listeningRequested;
        if (!visible) {
            if (isVisible()) {
                panel.setVisibility(View.GONE);
                pauseDisc();
            }
            return;
        }
        // Each visible render redraws every section from the same snapshot.
        panel.setVisibility(View.VISIBLE);
        currentTitle.setText(safe(value.getCurrentTitle()));
        renderCover(value.getCurrentCoverUrl());
        renderProgress(value);
        renderControls(value);
        renderQueue(value);
        renderTimer(value.getTimerRemainingMilliseconds());
        renderDisc(value.getPlayerPhase());
        showNewError(value);
        // Example: flag true, listening inactive, three items, LOCAL_VIDEO output and a bound
        // binder, so enterListening is sent; it repeats on each render until the service reports
        // listening active.
        if (listeningRequested && canEnterListening(value)) {
            binder.enterListening();
        }
    }

    /**
     * Enters listening only with a binder, a non-empty queue and local video output, and only
     * while the service is not already listening.
     */
    private boolean canEnterListening(PlaybackContract.PlaybackSnapshot value) {
        return binder != null && !value.isListeningActive()
                && !value.getItems().isEmpty()
                && value.getOutputMode() == PlaybackContract.OutputMode.LOCAL_VIDEO;
    }

    /**
     * Both the connecting and active cast states count as cast output.
     */
    private boolean isCastOutput(PlaybackContract.PlaybackSnapshot value) {
        return value.getOutputMode() == PlaybackContract.OutputMode.CAST_CONNECTING
                || value.getOutputMode() == PlaybackContract.OutputMode.CAST_ACTIVE;
    }

    /**
     * Only the title and the four queue-area views change; progress, controls and cover keep what
     * they showed before.
     */
    private void renderLoadingPlaceholder() {
        currentTitle.setText(R.string.listening_loading);
        queueRecycler.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * Leaves the panel's visibility and cached snapshot alone; with the binder gone, every service
     * action becomes a no-op.
     */
    public void destroy() {
        discAnimator.cancel();
        binder = null;
    }

    private void wireActions() {
        returnVideo.setOnClickListener(v -> returnToVideo());
        panel.findViewById(R.id.listening_minimize).setOnClickListener(v ->
                hostCallbacks.onMinimizeRequested());
        timerButton.setOnClickListener(v -> showTimerDialog());
        // The toast text comes from the button's content description, which renderControls sets
        // from the rendered mode.
        modeButton.setOnClickListener(v -> {
            if (binder != null) {
                binder.cycleListeningMode();
                Toast.makeText(context, modeButton.getContentDescription(), Toast.LENGTH_SHORT).show();
            }
        });
        previousButton.setOnClickListener(v -> { if (binder != null) binder.previous(); });
        // Chooses by the requested-playback flag rather than the player phase, so a tap while
        // buffering with play requested sends pause.
        playPauseButton.setOnClickListener(v -> {
            if (binder == null || snapshot == null) return;
            if (snapshot.isPlaybackRequested()) binder.pause(); else binder.play();
        });
        nextButton.setOnClickListener(v -> { if (binder != null) binder.next(); });
        speedButton.setOnClickListener(v -> cycleSpeed());
        editButton.setOnClickListener(v -> setEditing(true));
        doneButton.setOnClickListener(v -> setEditing(false));
        // Sends all selected ids in one call; with nothing selected no call is made.
        deleteButton.setOnClickListener(v -> {
            if (binder == null) return;
            Set<Integer> ids = queueAdapter.getSelectedVideoIds();
            if (!ids.isEmpty()) binder.removeQueueItems(ids);
        });
        // The adapter's select-all leaves the current item out.
        selectAll.setOnCheckedChangeListener((button, checked) -> {
            if (!changingSelectAll) queueAdapter.selectAllExceptCurrent(checked);
        });
        retryButton.setOnClickListener(v -> {
            if (binder != null) hostCallbacks.onRetryRequested();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                        // Preview only; nothing is sent. Example: a 600000 ms duration, a seek-bar
                        // max of 1000 and progress 250 give 150000 ms, shown as 00:02:30. The long
                        // duration is multiplied first, so the product does not overflow int.
                        if (fromUser && snapshot != null && snapshot.getDurationMilliseconds() > 0) {
                            long position = snapshot.getDurationMilliseconds() * p / s.getMax();
                            currentTime.setText(formatTime(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                        seeking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                        // The seek is sent once, on release. With an unknown duration (0 or less)
                        // nothing is sent, but seeking is still cleared so renders resume updating
                        // the bar.
                        if (binder != null && snapshot != null && snapshot.getDurationMilliseconds() > 0) {
                            long position = snapshot.getDurationMilliseconds() * s.getProgress() / s.getMax();
                            binder.seekTo(position);
                        }
                        seeking = false;
                    }
                });
    }

    private void renderCover(String url) {
        // Null and empty URLs both become "", so switching between them does not reload the
        // placeholder.
        String value = TextUtils.isEmpty(url) ? "" : url;
        // An unchanged URL returns early, so a new load is not started for every snapshot.
        if (value.equals(renderedCoverUrl)) return;
        renderedCoverUrl = value;
        if (TextUtils.isEmpty(value)) cover.setImageResource(R.mipmap.qianpai_logo);
        else ImgLoader.displayWithError(context, value, cover, R.mipmap.qianpai_logo);
    }

    private void renderProgress(PlaybackContract.PlaybackSnapshot value) {
        long duration = value.getDurationMilliseconds();
        // Position is clamped to a known duration; with an unknown duration there is no clamp and
        // the bar shows 0.
        long position = Math.min(value.getPositionMilliseconds(), duration > 0 ? duration : Long.MAX_VALUE);
        if (!seeking) {
            // Example: max 1000, duration 200000 and position 50000 give progress 250; the min
            // keeps the result within the bar's max.
            int progress = duration > 0
                    ? (int) Math.min(seekBar.getMax(), seekBar.getMax() * position / duration) : 0;
            seekBar.setProgress(progress);
            currentTime.setText(formatTime(position));
        }
        // Total time updates even during a drag; an unknown duration shows the placeholder string.
        totalTime.setText(duration > 0
                ? formatTime(duration) : context.getString(R.string.listening_unknown_duration));
    }

    private void renderControls(PlaybackContract.PlaybackSnapshot value) {
        View minimize = panel.findViewById(R.id.listening_minimize);
        // Minimize is enabled only while listening is active on LOCAL_LISTENING output with a
        // non-empty queue; otherwise it is disabled and drawn at 40% opacity.
        boolean enabled = value.isListeningActive() && !value.getItems().isEmpty()
                && value.getOutputMode() == PlaybackContract.OutputMode.LOCAL_LISTENING;
        minimize.setEnabled(enabled);
        minimize.setAlpha(enabled ? 1f : 0.4f);
        boolean playing = value.isPlaybackRequested();
        playPauseButton.setImageResource(playing ? R.drawable.sp_cut_listening_pause
                : R.drawable.sp_cut_video_play);
        speedButton.setText(formatSpeed(value.getPlaybackSpeed()) + "x");
        // Any mode other than the three matched, including null, is shown as sequential.
        int modeText;
        int iconRes;
        PlaybackContract.ListeningPlayMode playMode = value.getListeningPlayMode();
        if (playMode == PlaybackContract.ListeningPlayMode.REPEAT_ALL) {
            modeText = R.string.listening_mode_repeat_all; iconRes = R.drawable.sp_play_mode_listening_repeat_all;
        } else if (playMode == PlaybackContract.ListeningPlayMode.REPEAT_ONE) {
            modeText = R.string.listening_mode_repeat_one; iconRes = R.drawable.sp_play_mode_listening_repeat_one;
        } else if (playMode == PlaybackContract.ListeningPlayMode.SHUFFLE) {
            modeText = R.string.listening_mode_shuffle; iconRes = R.drawable.sp_play_mode_listening_shuffle;
        } else {
            modeText = R.string.listening_mode_sequential; iconRes = R.drawable.sp_play_mode_listening_sequential;
        }
        // The label is cleared because the icon is drawn as the background; the content
        // description and tooltip carry the mode name instead.
        modeButton.setText("");
        modeButton.setContentDescription(context.getString(modeText));
        modeButton.setTooltipText(context.getString(modeText));
        setCenteredIcon(modeButton, iconRes);
        playPauseButton.setContentDescription(playing ? "暂停" : "播放");
    }

    /**
     * On an empty queue, the ERROR phase shows the error view, loading shows the loading view and
     * anything else shows the empty view; error wins over loading. The adapter always gets the
     * list, even when it is empty.
     */
    private void renderQueue(PlaybackContract.PlaybackSnapshot value) {
        List<PlaybackContract.Item> items = withRuntimeDuration(value);
        boolean empty = items.isEmpty();
        boolean showError = empty && value.getPlayerPhase() == PlaybackContract.PlayerPhase.ERROR;
        boolean loading = empty && value.isLoading();
        queueRecycler.setVisibility(empty ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        errorView.setVisibility(showError ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(empty && !showError && !loading ? View.VISIBLE : View.GONE);
        queueAdapter.submit(items, value.getCurrentItemId());
    }

    /**
     * Returns a new list in which only the current item carries the runtime duration, in whole
     * seconds (125400 ms becomes 125); the other items, and the snapshot's own list, are passed
     * through unchanged.
     */
    private List<PlaybackContract.Item> withRuntimeDuration(
            PlaybackContract.PlaybackSnapshot value) {
        List<PlaybackContract.Item> items = new ArrayList<>();
        for (PlaybackContract.Item item : value.getItems()) {
            if (item.getId().equals(value.getCurrentItemId()) && value.getDurationMilliseconds() > 0) {
                items.add(new PlaybackContract.Item(item.getId(), item.getTitle(),
                        item.getCoverUrl(), item.getPlaybackUrl(), item.getCastUrl(),
                        value.getDurationMilliseconds() / 1000, item.isVip(),
                        item.getSubtitleTracks()));
            } else items.add(item);
        }
        return items;
    }

    /**
     * Zero or negative means no timer, so only the base label is used; 90000 ms gives the label
     * followed by 00:01:30.
     */
    private void renderTimer(long remainingMilliseconds) {
        String base = context.getString(R.string.listening_timer);
        timerButton.setContentDescription(remainingMilliseconds <= 0
                ? base : base + " " + formatTime(remainingMilliseconds));
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Wraps the icon in a one-layer drawable fixed at 34 dp and centered, so the icon keeps its
     * size however large the button is; a new drawable is built on every render.
     */
    private void setCenteredIcon(View target, int iconRes) {
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{context.getDrawable(iconRes)});
        int size = dp(34);
        drawable.setLayerSize(0, size, size);
        drawable.setLayerGravity(0, Gravity.CENTER);
        target.setBackground(drawable);
    }

    /**
     * The first PLAYING phase starts the animator, later ones resume it if it is paused, and a
     * running animator is left alone; every other phase pauses it.
     */
    private void renderDisc(PlaybackContract.PlayerPhase phase) {
        if (phase == PlaybackContract.PlayerPhase.PLAYING) {
            if (!discAnimator.isStarted()) discAnimator.start();
            else if (discAnimator.isPaused()) discAnimator.resume();
        } else {
            pauseDisc();
        }
    }

    /**
     * Pauses only a running animator, so it can be called repeatedly or before the first start.
     */
    private void pauseDisc() {
        if (discAnimator.isStarted() && !discAnimator.isPaused()) discAnimator.pause();
    }

    /**
     * Hides the edit button's whole parent row while editing. Leaving edit mode unchecks
     * select-all under the guard, so the adapter is not asked to deselect everything.
     */
    private void setEditing(boolean editing) {
        queueAdapter.setEditMode(editing);
        ((View) editButton.getParent()).setVisibility(editing ? View.GONE : View.VISIBLE);
        editControls.setVisibility(editing ? View.VISIBLE : View.GONE);
        if (!editing) {
            changingSelectAll = true;
            selectAll.setChecked(false);
            changingSelectAll = false;
        }
    }

    /**
     * Takes the last speed within 0.01 of the current one; an unmatched speed such as 1.1 falls
     * back to 1.0, so the next speed is 1.25.
     */
    private void cycleSpeed() {
        if (binder == null || snapshot == null) return;
        int index = 2;
        for (int i = 0; i < SPEEDS.length; i++) {
            if (Math.abs(SPEEDS[i] - snapshot.getPlaybackSpeed()) < 0.01f) index = i;
        }
        binder.setSpeed(SPEEDS[(index + 1) % SPEEDS.length]);
    }

    /**
     * Prefills from the snapshot's remaining time. Confirming clears the timer or sets whole
     * minutes, and invalid input keeps the dialog open with a toast.
     */
    private void showTimerDialog() {
        if (binder == null) return;
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_listening_timer, null, false);
        RadioButton unlimited = content.findViewById(R.id.listening_timer_unlimited);
        RadioButton custom = content.findViewById(R.id.listening_timer_custom);
        EditText minutes = content.findViewById(R.id.listening_timer_minutes_input);
        long remaining = snapshot == null ? 0 : snapshot.getTimerRemainingMilliseconds();
        if (remaining > 0) {
            unlimited.setChecked(false);
            custom.setChecked(true);
            minutes.setEnabled(true);
            // Rounds up to whole minutes with a floor of 10: 1250000 ms gives 21, while 125000 ms
            // gives 3, raised to 10.
            minutes.setText(String.valueOf(Math.max(10, (remaining + 59_999) / 60_000)));
        }
        // Each radio click sets both buttons explicitly and enables the minutes field only for the
        // custom choice.
        unlimited.setOnClickListener(v -> { unlimited.setChecked(true); custom.setChecked(false); minutes.setEnabled(false); });
        custom.setOnClickListener(v -> {
            custom.setChecked(true);
            unlimited.setChecked(false);
            minutes.setEnabled(true);
            minutes.requestFocus();
        });
        // The dialog is built before the button listeners are attached so their lambdas can
        // dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(content).create();
        content.findViewById(R.id.listening_timer_cancel).setOnClickListener(v -> dialog.dismiss());
        content.findViewById(R.id.listening_timer_close).setOnClickListener(v -> dialog.dismiss());
        content.findViewById(R.id.listening_timer_confirm).setOnClickListener(v -> {
            if (unlimited.isChecked()) {
                binder.clearTimer();
                dialog.dismiss();
                return;
            }
            String rawMinutes = minutes.getText() == null ? "" : minutes.getText().toString().trim();
            final long value;
            // A parse failure on empty input asks for minutes; any other failure shows the
            // too-large message. Negative numbers parse and are then rejected by the minimum.
            try {
                value = Long.parseLong(rawMinutes);
            } catch (NumberFormatException invalid) {
                Toast.makeText(context, TextUtils.isEmpty(rawMinutes) ? "请输入分钟数" : "数值过大", Toast.LENGTH_SHORT).show();
                return;
            }
            // Same 10-minute floor the prefill uses.
            if (value < 10) {
                Toast.makeText(context, "最少设置 10 分钟", Toast.LENGTH_SHORT).show();
                return;
            }
            binder.setTimerMinutes(value);
            dialog.dismiss();
        });
        // A touch outside does not close the dialog, so an entry is not lost to a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Window tweaks are applied after show(). Immersive flags hide the system bars, the
        // transparent background lets the layout draw its own shape, and the width is the smaller
        // of 335 dp and 72% of the screen (1080 px at density 3 gives min(1005, 777) = 777).
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialogWindow.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            dialogWindow.setLayout(Math.min(dp(335), (int) (screenWidth * 0.72f)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setDimAmount(0.56f);
        }
    }

    /**
     * A null or empty message leaves the stored signature unchanged. The same message in a later
     * revision or session generation counts as new and is toasted again.
     */
    private void showNewError(PlaybackContract.PlaybackSnapshot value) {
        String message = value.getErrorMessage();
        if (TextUtils.isEmpty(message)) return;
        String signature = value.getSessionGeneration() + ":" + value.getRevision() + ":" + message;
        if (!signature.equals(lastToastSignature)) {
            lastToastSignature = signature;
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A row tap is forwarded as a selection of that video id.
     */
    @Override public void onItemSelected(int videoId) {
        if (binder != null) binder.selectVideo(videoId);
    }

    /**
     * Delete is enabled and drawn in the highlight color only while something is selected;
     * select-all is synced under the guard so its listener does not fire back into the adapter.
     */
    @Override
    public void onSelectionChanged(Set<Integer> selectedIds) {
        boolean hasSelection = selectedIds != null && !selectedIds.isEmpty();
        deleteButton.setEnabled(hasSelection);
        int textColor = hasSelection
                ? Color.rgb(255, 184, 64)
                : Color.rgb(204, 207, 215);
        deleteButton.setTextColor(textColor);
        changingSelectAll = true;
        selectAll.setChecked(queueAdapter.areAllRemovableItemsSelected());
        changingSelectAll = false;
    }

    /**
     * The committed drag result is forwarded as one move of the video to its target index.
     */
    @Override
    public void onItemMoved(int videoId, int targetIndex) {
        if (binder != null) {
            binder.moveQueueItem(videoId, targetIndex);
        }
    }

    /**
     * Truncates to whole seconds, shows negatives as zero and never wraps hours: 3725000 ms gives
     * 01:02:05.
     */
    private static String formatTime(long milliseconds) {
        long total = Math.max(0, milliseconds / 1000);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                total / 3600, total % 3600 / 60, total % 60);
    }

    /**
     * Near-whole speeds keep one decimal (1.0, 2.0); others drop trailing zeros (1.25 stays 1.25,
     * 0.50 becomes 0.5).
     */
    private static String formatSpeed(float value) {
        if (Math.abs(value - Math.round(value)) < 0.01f) {
            return String.format(Locale.US, "%.1f", value);
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
    /**
     * Maps null to "" so setText never receives null.
     */
    private static String safe(String value) { return value == null ? "" : value; }
}
