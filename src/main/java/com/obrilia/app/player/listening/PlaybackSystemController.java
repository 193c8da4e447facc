/*
 * Connects a playback service to Android's system media features: a MediaSession, a media-style
 * foreground notification, audio focus, a becoming-noisy receiver and a partial wake lock.
 * Commands from the session, focus changes and noisy-audio broadcasts become calls on the Commands
 * callback, and the notification's buttons send intents to the playback service. The service
 * pushes PlaybackSnapshot values through startListeningForeground and update. These refresh the
 * session, repost the notification only when its key changes, fetch cover art in the background,
 * and hold the wake lock only during local playback. The expected order is activateSession,
 * startListeningForeground, repeated update calls, then stopListeningForeground or
 * deactivateSession, and finally release.
 */
package com.obrilia.app.player.listening;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obrilia.app.R;
import com.obrilia.app.activity.VideoPlayerActivity;
import com.pelbelia.common.glide.ImgLoader;

import java.util.List;

public final class PlaybackSystemController {

    /**
     * Callbacks the owning service implements. Pauses caused by losing audio focus arrive on their
     * own method, separate from session, notification or noisy-audio pauses.
     */
    public interface Commands {
        void playFromSystem();
        void pauseFromSystem();
        void pauseFromFocusLoss();
        void previousFromSystem();
        void nextFromSystem();
    }

    /**
     * The channel and notification id are shared by startForeground, notify and cancel, so each
     * post replaces the same notification instead of adding another.
     */
    public static final String CHANNEL_ID = "xunting_playback";
    public static final int NOTIFICATION_ID = 22612;

    private final Service service;
    private final Commands commands;
    private final AudioManager audioManager;
    private final NotificationManager notificationManager;
    private final MediaSession mediaSession;
    private final AudioFocusRequest audioFocusRequest;
    private final PowerManager.WakeLock wakeLock;
    /**
     * Session callbacks and focus changes are delivered through this handler, so they run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Bitmap placeholderArtwork;
    /**
     * Starts as the placeholder and goes back to it whenever the requested cover changes or
     * playback leaves the foreground.
     */
    private Bitmap currentArtwork;
    /**
     * The URL and item id of the cover being fetched. Callbacks compare against them to drop
     * results that arrive after the cover has changed.
     */
    private String requestedArtworkUrl;
    private String requestedArtworkItemId;
    private boolean sessionActive;
    private boolean receiverRegistered;
    /**
     * Set on a transient focus loss while playback was requested. Cleared on regain, permanent
     * loss, abandonPlaybackFocus and deactivateSession.
     */
    private boolean resumeAfterTransientLoss;
    private boolean listeningForeground;
    /**
     * Key of the last posted notification. Null means the next update with a valid key always
     * reposts.
     */
    private String lastNotificationKey;

    /**
     * ACTION_AUDIO_BECOMING_NOISY is broadcast when audio is about to move to the device speaker,
     * for example when headphones are unplugged, so playback pauses.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                commands.pauseFromSystem();
            }
        }
    };

    public PlaybackSystemController(Service service, Commands commands) {
        // Both are dereferenced from callbacks later, so null is rejected here rather than failing
        // there.
        if (service == null || commands == null) throw new IllegalArgumentException("service/commands must not be null");
        this.service = service;
        this.commands = commands;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();

        // The session starts inactive and is only activated by startListeningForeground.
        mediaSession = new MediaSession(service, "XuntingPlayback");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { PlaybackSystemController.this.commands.playFromSystem(); }
            @Override public void onPause() { PlaybackSystemController.this.commands.pauseFromSystem(); }
            @Override public void onSkipToPrevious() { PlaybackSystemController.this.commands.previousFromSystem(); }
            @Override public void onSkipToNext() { PlaybackSystemController.this.commands.nextFromSystem(); }
            // Seeking from the system only works when the owning service is a
            // VideoPlaybackService; otherwise the request is ignored.
            @Override public void onSeekTo(long position) {
                if (PlaybackSystemController.this.service instanceof VideoPlaybackService) {
                    ((VideoPlaybackService) PlaybackSystemController.this.service).seekTo(position);
                }
            }
        }, mainHandler);

        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
        // Requests full (non-ducking) focus with delayed gain disabled, so a request is either
        // granted at once or fails.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(this::onAudioFocusChanged, mainHandler)
                .build();

        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // The lock is not reference counted, so one release drops it however many times it was
        // acquired. updateWakeLock checks isHeld so it doesn't acquire again.
        wakeLock = powerManager == null ? null : powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obrilia:xunting_playback");
        if (wakeLock != null) wakeLock.setReferenceCounted(false);
        
        // If decoding fails this is null; then the metadata gets no artwork.
        placeholderArtwork = BitmapFactory.decodeResource(service.getResources(), R.mipmap.qianpai_logo);
        currentArtwork = placeholderArtwork;
    }

    /**
     * Idempotent: a second call while active changes nothing, and the receiver is registered only
     * once.
     */
    public void activateSession() {
        if (sessionActive) return;
        sessionActive = true;
        if (!receiverRegistered) { service.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); receiverRegistered = true; }
    }

    /**
     * Returns false when there is no AudioManager or the request is not granted.
     */
    public boolean requestPlaybackFocus() {
        if (audioManager == null) return false;
        return audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Clearing the resume flag first stops a later focus gain from restarting playback.
     */
    public void abandonPlaybackFocus() {
        resumeAfterTransientLoss = false;
        if (audioManager != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }

    /**
     * The session is activated and filled before startForeground, so the notification's MediaStyle
     * token points at a populated session. The key is recorded so an identical next update doesn't
     * repost. The first notification uses whatever artwork is current, which loadArtworkIfNeeded
     * may replace later.
     */
    public void startListeningForeground(PlaybackContract.PlaybackSnapshot snapshot) {
        activateSession();
        listeningForeground = true;
        mediaSession.setActive(true);
        updateMediaSession(snapshot);
        service.startForeground(NOTIFICATION_ID, buildNotification(snapshot));
        lastNotificationKey = notificationKey(snapshot);
        loadArtworkIfNeeded(snapshot);
        updateWakeLock(snapshot);
    }

    /**
     * The session and wake lock follow every non-null snapshot. Artwork and the notification are
     * touched only while in the foreground. The key leaves out position, so progress-only updates
     * do not repost the notification.
     */
    public void update(PlaybackContract.PlaybackSnapshot snapshot) {
        if (snapshot == null) return;
        updateMediaSession(snapshot);
        updateWakeLock(snapshot);
        if (!listeningForeground) return;
        loadArtworkIfNeeded(snapshot);
        String key = notificationKey(snapshot);
        if (!key.equals(lastNotificationKey)) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification(snapshot));
            lastNotificationKey = key;
        }
    }

    /**
     * Resetting the artwork state forces the cover to be fetched again on the next start.
     * stopForeground(true) removes the notification, and cancel also clears any post made through
     * notify.
     */
    public void stopListeningForeground() {
        listeningForeground = false;
        lastNotificationKey = null;
        requestedArtworkUrl = null;
        requestedArtworkItemId = null;
        currentArtwork = placeholderArtwork;
        releaseWakeLock();
        mediaSession.setActive(false);
        service.stopForeground(true);
        if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Leaves the foreground first, then drops focus and the noisy receiver. The
     * IllegalArgumentException that unregisterReceiver throws for a receiver that is not
     * registered is ignored.
     */
    public void deactivateSession() {
        stopListeningForeground();
        sessionActive = false;
        resumeAfterTransientLoss = false;
        if (audioManager != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
        if (receiverRegistered) {
            try { service.unregisterReceiver(noisyReceiver); } catch (IllegalArgumentException ignored) {}
            receiverRegistered = false;
        }
    }

    /**
     * Releases the MediaSession after deactivating, so the controller cannot be used afterwards.
     */
    public void release() { deactivateSession(); mediaSession.release(); }

    /**
     * Example: a transient loss while playback is requested sets the flag and pauses; the next
     * AUDIOFOCUS_GAIN clears it and calls playFromSystem once. The OR keeps an earlier true when a
     * second transient loss arrives after the pause.
     */
    private void onAudioFocusChanged(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeAfterTransientLoss) { resumeAfterTransientLoss = false; commands.playFromSystem(); }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Resume on regain only if playback was wanted when focus was lost
            resumeAfterTransientLoss = resumeAfterTransientLoss || service instanceof VideoPlaybackService && ((VideoPlaybackService) service).isPlaybackRequested();
            commands.pauseFromFocusLoss();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss never auto-resumes, and the request is abandoned because focus will
            // not come back to this request.
            resumeAfterTransientLoss = false;
            commands.pauseFromFocusLoss();
            if (audioManager != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    /**
     * Position, speed and elapsedRealtime together let the system extrapolate the displayed
     * position between updates. All six transport actions are always advertised, whatever the
     * phase.
     */
    private void updateMediaSession(PlaybackContract.PlaybackSnapshot snapshot) {
        if (snapshot == null) return;
        int state = toPlatformState(snapshot.getPlayerPhase());
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO)
                .setState(state, snapshot.getPositionMilliseconds(), snapshot.getPlaybackSpeed(), SystemClock.elapsedRealtime())
                .build());
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, safe(snapshot.getCurrentTitle()))
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "熏听")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, snapshot.getDurationMilliseconds());
        if (currentArtwork != null) meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, currentArtwork);
        mediaSession.setMetadata(meta.build());
    }

    /**
     * The content intent's data URI includes the session generation, so intents for different
     * generations are not treated as equal. FLAG_UPDATE_CURRENT replaces the extras of a matching
     * PendingIntent.
     */
    private Notification buildNotification(PlaybackContract.PlaybackSnapshot snapshot) {
        Intent open = new Intent(service, VideoPlayerActivity.class)
                .setData(Uri.parse("qpt-playback://session/" + snapshot.getSessionGeneration()))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(VideoPlayerActivity.EXTRA_REUSE_SESSION, true)
                .putExtra(VideoPlayerActivity.EXTRA_SESSION_GENERATION, snapshot.getSessionGeneration())
                .putExtra(VideoPlayerActivity.EXTRA_COLLECT_ID, snapshot.getCollectId());
        PendingIntent contentIntent = PendingIntent.getActivity(service, 100, open, pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        Notification.Action previous = new Notification.Action.Builder(R.drawable.ic_listening_previous, "上一集", serviceAction(VideoPlaybackService.ACTION_PREVIOUS, 101, snapshot.getSessionGeneration())).build();
        // The middle button shows pause while playback is requested and play otherwise, and sends
        // the matching service action.
        boolean playing = snapshot.isPlaybackRequested();
        Notification.Action playPause = new Notification.Action.Builder(playing ? R.drawable.stop : R.drawable.play, playing ? "暂停" : "播放",
                serviceAction(playing ? VideoPlaybackService.ACTION_PAUSE : VideoPlaybackService.ACTION_PLAY, 102, snapshot.getSessionGeneration())).build();
        Notification.Action next = new Notification.Action.Builder(R.drawable.ic_next, "下一集", serviceAction(VideoPlaybackService.ACTION_NEXT, 103, snapshot.getSessionGeneration())).build();

        // Indices 0, 1 and 2 refer to the previous, play/pause and next actions, in the order they
        // are added below.
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
        return new Notification.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_listening_notification)
                .setLargeIcon(currentArtwork)
                .setContentTitle(safe(snapshot.getCurrentTitle()))
                .setContentText(buildSubtitle(snapshot))
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .addAction(previous).addAction(playPause).addAction(next)
                .setStyle(style)
                .build();
    }

    /**
     * The data URI combines the generation and request code, so each button and generation gets
     * its own PendingIntent. Example: previous for generation 7 uses request code 101 and a URI
     * ending in 7/101. The generation extra travels with the command.
     */
    private PendingIntent serviceAction(String action, int requestCode, long sessionGeneration) {
        Intent intent = new Intent(service, VideoPlaybackService.class)
                .setAction(action)
                .setData(Uri.parse("qpt-playback://command/" + sessionGeneration + "/" + requestCode))
                .putExtra(VideoPlaybackService.EXTRA_COMMAND_GENERATION, sessionGeneration);
        return PendingIntent.getService(service, requestCode, intent, pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Gives the current item's 1-based position: with 3 items and the current one second, the
     * suffix is 2/3. If the current id is not found, the index stays 0, giving 0/3.
     */
    private String buildSubtitle(PlaybackContract.PlaybackSnapshot snapshot) {
        List<PlaybackContract.Item> items = snapshot.getItems();
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(snapshot.getCurrentItemId())) { index = i + 1; break; }
        }
        return "熏听 · " + index + "/" + items.size();
    }

    /**
     * An empty URL resets to the placeholder and forgets any pending request. The same URL and
     * item skips the fetch. Any other change shows the placeholder until the new image loads.
     */
    private void loadArtworkIfNeeded(PlaybackContract.PlaybackSnapshot snapshot) {
        String url = snapshot.getCurrentCoverUrl();
        String itemId = snapshot.getCurrentItemId();
        if (TextUtils.isEmpty(url)) { requestedArtworkUrl = null; requestedArtworkItemId = itemId; currentArtwork = placeholderArtwork; return; }
        if (url.equals(requestedArtworkUrl) && safe(itemId).equals(requestedArtworkItemId)) return;
        requestedArtworkUrl = url;
        requestedArtworkItemId = safe(itemId);
        currentArtwork = placeholderArtwork;
        ImgLoader.displayDrawable(service, url, new ImgLoader.DrawableCallback() {
            @Override public void onLoadSuccess(Drawable drawable) {
                // Drop results for a cover that is no longer the current one
                if (!url.equals(requestedArtworkUrl) || !safe(itemId).equals(requestedArtworkItemId)) return;
                // The latest snapshot is read back from the service and must still show this item
                // and cover. The session and notification are built from current state, not from
                // the snapshot that started the load.
                PlaybackContract.PlaybackSnapshot latest = ((VideoPlaybackService) service).getSnapshotForSystem();
                if (latest == null || !safe(itemId).equals(safe(latest.getCurrentItemId())) || !url.equals(latest.getCurrentCoverUrl())) return;
                Bitmap bitmap = toBitmap(drawable);
                currentArtwork = bitmap == null ? placeholderArtwork : bitmap;
                updateMediaSession(latest);
                // The notification is posted directly without changing lastNotificationKey, which
                // does not include artwork.
                if (listeningForeground && notificationManager != null) notificationManager.notify(NOTIFICATION_ID, buildNotification(latest));
            }
            // A failure only resets the artwork if this URL is still the one requested.
            @Override public void onLoadFailed() { if (url.equals(requestedArtworkUrl)) currentArtwork = placeholderArtwork; }
        });
    }

    /**
     * Holds the lock only while in the foreground, in LOCAL_LISTENING mode and PLAYING; any other
     * combination, including a null snapshot, releases it. Acquisition has no timeout.
     */
    private void updateWakeLock(PlaybackContract.PlaybackSnapshot snapshot) {
        boolean shouldHold = listeningForeground && snapshot != null
                && snapshot.getOutputMode() == PlaybackContract.OutputMode.LOCAL_LISTENING
                && snapshot.getPlayerPhase() == PlaybackContract.PlayerPhase.PLAYING;
        if (shouldHold) { if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(); }
        else releaseWakeLock();
    }

    private void releaseWakeLock() { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); }
    /**
     * Includes every field the notification text and buttons are keyed on, but not position, speed
     * or artwork, so changes to those alone produce the same key.
     */
    private String notificationKey(PlaybackContract.PlaybackSnapshot snapshot) {
        return safe(snapshot.getCurrentItemId()) + "|" + snapshot.getSessionGeneration() + "|" + snapshot.getCollectId() + "|"
                + snapshot.isListeningMinimized() + "|" + snapshot.getPlayerPhase().name() + "|"
                + snapshot.getListeningPlayMode().name() + "|" + buildSubtitle(snapshot);
    }
    /**
     * PREPARING and BUFFERING both map to buffering, ENDED maps to stopped, and any other phase
     * maps to STATE_NONE.
     */
    private static int toPlatformState(PlaybackContract.PlayerPhase phase) {
        if (phase == PlaybackContract.PlayerPhase.PLAYING) return PlaybackState.STATE_PLAYING;
        if (phase == PlaybackContract.PlayerPhase.PAUSED) return PlaybackState.STATE_PAUSED;
        if (phase == PlaybackContract.PlayerPhase.BUFFERING || phase == PlaybackContract.PlayerPhase.PREPARING) return PlaybackState.STATE_BUFFERING;
        if (phase == PlaybackContract.PlayerPhase.ERROR) return PlaybackState.STATE_ERROR;
        if (phase == PlaybackContract.PlayerPhase.ENDED) return PlaybackState.STATE_STOPPED;
        return PlaybackState.STATE_NONE;
    }
    /**
     * A BitmapDrawable returns its own bitmap. Other drawables are drawn onto a new ARGB bitmap at
     * their intrinsic size, at least 1x1, because drawables without an intrinsic size report -1.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
    /**
     * The channel is low importance with no sound, vibration or badge. Creating a channel with an
     * existing id does not create a second one.
     */
    private void createNotificationChannel() {
        if (notificationManager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "熏听播放", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null); channel.enableVibration(false); channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }
    /**
     * Android 12 and later require PendingIntents to declare mutability, so every intent built
     * here is marked immutable.
     */
    private int pendingIntentFlags(int baseFlags) {
        return baseFlags | PendingIntent.FLAG_IMMUTABLE;
    }
    /**
     * Maps null to an empty string for titles and for comparing item ids.
     */
    private static String safe(String value) { return value == null ? "" : value; }
}
