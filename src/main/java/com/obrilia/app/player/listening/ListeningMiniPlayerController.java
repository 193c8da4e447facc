/*
 * Shows a draggable floating mini player while the playback service reports a minimized listening
 * session, and turns taps on it into service commands. start() binds to VideoPlaybackService, and
 * the connection registers an observer whose snapshots drive render(), which shows or hides the
 * panel and updates the title, cover, play icon and spinning disc. Every tap first goes through
 * current(), which compares the service's live snapshot with the last rendered session generation
 * before restoring the player activity, toggling playback or closing. The panel position is kept
 * as static fractions of the margin-inset area, so all controller instances share it for the same
 * session generation; dragging writes these fractions and place() reads them.
 */
package com.obrilia.app.player.listening;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilia.app.R;
import com.obrilia.app.activity.VideoPlayerActivity;
import com.pelbelia.common.glide.ImgLoader;

/** 只观察 Service 快照并发送控制命令。 */
public final class ListeningMiniPlayerController {
    private final Activity activity;
    private final FrameLayout host;
    private final View panel;
    private final View disc;
    private final ImageView cover;
    private final ImageView toggle;
    private final TextView title;
    private final int margin;
    private final int touchSlop;
    private ObjectAnimator animator;
    private VideoPlaybackService.LocalBinder binder;
    private PlaybackContract.PlaybackSnapshot snapshot;
    private boolean started;
    private boolean bound;
    private boolean dragging;
    private float downX;
    private float downY;
    private float originX;
    private float originY;
    private String coverUrl;
    /**
     * Fractions of the usable area inside the margins, where 1 puts the panel against the
     * bottom-right margin; they are static, so they carry over to a new controller showing the
     * same session.
     */
    private static float positionX = 1f;
    private static float positionY = 1f;
    /**
     * Session generation the shared fractions belong to; a different generation resets them to the
     * bottom-right corner.
     */
    private static long positionGeneration = -1L;
    /**
     * Generation seen at ACTION_DOWN, so a tap whose session changed during the press is not
     * treated as a click.
     */
    private long touchGeneration = -1L;
    private long renderedGeneration = -1L;

    /**
     * Every snapshot from the service goes to render, including snapshots that hide the panel.
     */
    private final PlaybackContract.Observer observer = snapshot -> render(snapshot);

    public ListeningMiniPlayerController(Activity activity, FrameLayout host) {
        this.activity = activity;
        this.host = host;
        // Margin is 16 dp in pixels, for example 48 px at density 3.
        margin = Math.round(activity.getResources().getDisplayMetrics().density * 16f);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        panel = LayoutInflater.from(activity).inflate(R.layout.view_listening_mini_player, host, false);
        // The panel is added once and stays in the host but starts hidden; render and hide only
        // switch its visibility.
        host.addView(panel);
        panel.setVisibility(View.GONE);
        disc = panel.findViewById(R.id.listening_mini_disc);
        cover = panel.findViewById(R.id.listening_mini_cover);
        cover.setClipToOutline(true);
        toggle = panel.findViewById(R.id.listening_mini_toggle);
        title = panel.findViewById(R.id.listening_mini_title);
        View close = panel.findViewById(R.id.listening_mini_close);

        panel.setOnClickListener(view -> restore());
        disc.setOnClickListener(view -> restore());
        toggle.setOnClickListener(view -> toggle());
        close.setOnClickListener(view -> close());
        // All four views share one touch handler, so dragging from any of them moves the whole
        // panel, and clicks come from performClick in that handler.
        for (View child : new View[]{panel, disc, toggle, close}) {
            child.setOnTouchListener((view, event) -> touch(view, event));
        }
        // Host or panel size changes reapply the stored fractions, so the panel stays in the same
        // relative place after a rotation or resize.
        host.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> place());
        panel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> place());
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        // Flag 0 binds without creating the service, so the panel only appears while the service
        // is already running or started by something else.
        bound = activity.bindService(new Intent(activity, VideoPlaybackService.class), connection, 0);
    }

    /**
     * Removes the observer before unbinding so no further snapshots reach this controller; the
     * panel is hidden but stays in the host.
     */
    public void stop() {
        started = false;
        if (binder != null) {
            binder.removeObserver(observer);
        }
        binder = null;
        if (bound) {
            activity.unbindService(connection);
        }
        bound = false;
        hide();
    }

    /**
     * Besides stopping, cancels the disc animation and removes the panel; the controller is not
     * meant to be started again afterwards.
     */
    public void destroy() {
        stop();
        if (animator != null) {
            animator.cancel();
        }
        host.removeView(panel);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after stop() is ignored, so no observer is registered for
            // a stopped controller.
            if (!started) {
                return;
            }
            binder = (VideoPlaybackService.LocalBinder) service;
            binder.observe(observer);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            hide();
        }
    };

    /**
     * The snapshot is stored even when it hides the panel, because the tap handlers compare
     * against the latest one.
     */
    private void render(PlaybackContract.PlaybackSnapshot source) {
        snapshot = source;
        if (!started || source == null || !(source.isListeningActive() && source.isListeningMinimized())) {
            hide();
            return;
        }

        // A new session generation cancels any drag in progress and, unless the shared fractions
        // already belong to it, moves the panel back to the bottom-right corner.
        long generation = source.getSessionGeneration();
        if (renderedGeneration != generation) {
            dragging = false;
            if (positionGeneration != generation) {
                positionX = 1f;
                positionY = 1f;
                positionGeneration = generation;
            }
            renderedGeneration = generation;
            place();
        }
        panel.setVisibility(View.VISIBLE);
        title.setText(source.getCurrentTitle() == null ? "" : source.getCurrentTitle());
        panel.setContentDescription(source.getCurrentTitle());
        String nextCover = source.getCurrentCoverUrl();
        // The cover is reloaded only when its URL changes; a missing URL is stored as an empty
        // string and shows the app logo.
        if (coverUrl == null || !TextUtils.equals(coverUrl, nextCover)) {
            coverUrl = nextCover == null ? "" : nextCover;
            if (TextUtils.isEmpty(nextCover)) {
                cover.setImageResource(R.mipmap.qianpai_logo);
            } else {
                ImgLoader.displayWithError(activity, nextCover, cover, R.mipmap.qianpai_logo);
            }
        }

        // The icon follows the requested state while the disc follows the actual phase, so during
        // buffering the icon can already show pause while the disc stays still.
        boolean playing = source.getPlayerPhase() == PlaybackContract.PlayerPhase.PLAYING;
        boolean requested = source.isPlaybackRequested();
        toggle.setImageResource(requested ? R.drawable.ic_listening_mini_pause : R.drawable.ic_listening_mini_play);
        toggle.setContentDescription(activity.getString(requested
                ? R.string.listening_mini_pause
                : R.string.listening_mini_play));
        if (playing) {
            // The animator is created once and afterwards only paused and resumed, so the disc
            // continues from the angle where it stopped, turning once every 12 seconds.
            if (animator == null) {
                animator = ObjectAnimator.ofFloat(disc, View.ROTATION, disc.getRotation(), disc.getRotation() + 360f);
                animator.setDuration(12_000L);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            } else if (animator.isPaused()) {
                animator.resume();
            }
        } else {
            pauseDisc();
        }
    }

    private void hide() {
        panel.setVisibility(View.GONE);
        dragging = false;
        pauseDisc();
    }

    private void pauseDisc() {
        // Pausing is skipped when the animator was never created or is already paused.
        if (animator != null && animator.isStarted() && !animator.isPaused()) {
            animator.pause();
        }
    }

    /**
     * False when this controller has no binder, no snapshot or a non-minimized snapshot, and also
     * when the service's current snapshot is no longer a minimized listening session of the same
     * generation, so taps on a stale panel do nothing.
     */
    private boolean current() {
        if (binder == null || snapshot == null || !snapshot.isListeningMinimized()) {
            return false;
        }
        PlaybackContract.PlaybackSnapshot current = binder.getSnapshot();
        return current.isListeningActive()
                && current.isListeningMinimized()
                && current.getSessionGeneration() == snapshot.getSessionGeneration();
    }

    private void restore() {
        if (!current()) {
            return;
        }
        // SINGLE_TOP with CLEAR_TOP brings an existing player activity back instead of stacking a
        // new one, and the extras tell it to reuse the session of the shown generation and
        // collection.
        activity.startActivity(new Intent(activity, VideoPlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(VideoPlayerActivity.EXTRA_REUSE_SESSION, true)
                .putExtra(VideoPlayerActivity.EXTRA_SESSION_GENERATION, snapshot.getSessionGeneration())
                .putExtra(VideoPlayerActivity.EXTRA_COLLECT_ID, snapshot.getCollectId()));
    }

    private void toggle() {
        if (!current()) {
            return;
        }
        // Reads the live snapshot rather than the rendered one, so two quick taps do not both send
        // the same command.
        if (binder.getSnapshot().isPlaybackRequested()) {
            binder.pause();
        } else {
            binder.play();
        }
    }

    private void close() {
        if (current()) {
            // The shown generation is passed so the close request names the session the user saw.
            binder.closeSession(snapshot.getSessionGeneration());
        }
    }

    private boolean touch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the panel itself moves during the drag,
                // which would shift view-relative coordinates.
                downX = event.getRawX();
                downY = event.getRawY();
                originX = panel.getX();
                originY = panel.getY();
                dragging = false;
                touchGeneration = snapshot == null ? -1L : snapshot.getSessionGeneration();
                view.setPressed(true);
                // Returning true claims the whole gesture, so later MOVE and UP events reach this
                // handler.
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // The drag starts only once the straight-line distance from the press passes the
                // system touch slop; once started it holds until the finger lifts.
                if (Math.hypot(deltaX, deltaY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    view.setPressed(false);
                    // Each step positions the panel from where it was at the press plus the total
                    // travel, clamped to the host, and then stores the new fractions.
                    panel.setX(clamp(originX + deltaX, host.getWidth() - panel.getWidth()));
                    panel.setY(clamp(originY + deltaY, host.getHeight() - panel.getHeight()));
                    rememberPosition();
                }
                return true;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                // A tap counts as a click only when the press never became a drag and the session
                // generation is the one seen at ACTION_DOWN.
                if (!dragging && snapshot != null && touchGeneration == snapshot.getSessionGeneration()) {
                    view.performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Keeps value in 0..limit; a negative limit, when the panel is larger than the host, pins the
     * value to 0.
     */
    private float clamp(float value, int limit) {
        return Math.max(0f, Math.min(value, Math.max(0, limit)));
    }

    /**
     * Inverse of place. For example, with host width 1080, panel width 300 and margin 48, the
     * usable span is 780 - 96 = 684, so X 390 gives (390 - 48) / 684 = 0.5. A panel dragged into
     * the margin gives a fraction outside 0..1, which place later clamps.
     */
    private void rememberPosition() {
        int horizontal = host.getWidth() - panel.getWidth();
        int vertical = host.getHeight() - panel.getHeight();
        float nextX = horizontal > margin * 2 ? (panel.getX() - margin) / (horizontal - margin * 2) : 0f;
        float nextY = vertical > margin * 2 ? (panel.getY() - margin) / (vertical - margin * 2) : 0f;
        positionX = nextX;
        positionY = nextY;
    }

    /**
     * Skipped during a drag so layout passes do not fight the finger, and skipped before both
     * views have a width. With the same sizes as above, a fraction of 1 gives X = 48 + 684 = 732,
     * exactly one margin from the right edge.
     */
    private void place() {
        if (dragging || panel.getWidth() == 0 || host.getWidth() == 0) {
            return;
        }
        int horizontal = host.getWidth() - panel.getWidth();
        int vertical = host.getHeight() - panel.getHeight();
        panel.setX(clamp(margin + positionX * Math.max(0, horizontal - margin * 2), horizontal));
        panel.setY(clamp(margin + positionY * Math.max(0, vertical - margin * 2), vertical));
    }
}
