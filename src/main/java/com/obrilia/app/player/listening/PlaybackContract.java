/*
 * Describes the playback state that crosses the player boundary as immutable values, and the
 * requests and results used to change it. PlaybackSnapshot is built only through its Builder,
 * either fresh or copied from an earlier snapshot, and build() checks that the current item id is
 * among the items. Item carries a playable entry with its subtitle tracks and style.
 * resolveEffectiveSubtitleMode combines a preferred SubtitleMode with an Item's tracks to get the
 * mode to apply. MutationRequest ties a change to an expected snapshot revision, and
 * MutationResult reports the outcome, with a replay form for repeated requests.
 */
package com.obrilia.app.player.listening;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playback boundary contract.
 *
 * <p>All fields exposed by {@link PlaybackSnapshot} are immutable once the snapshot is created.
 * Collections are defensively copied.</p>
 */
public final class PlaybackContract {

    /**
     * Private so the class is never instantiated; it only groups the nested types and static
     * helpers.
     */
    private PlaybackContract() {
        // Contract namespace only.
    }

    public interface Observer {
        /**
         * Receives each new snapshot; since snapshots can't be changed after build, an observer
         * can keep the reference it was given.
         */
        void onSnapshotChanged(PlaybackSnapshot snapshot);
    }

    public enum ListeningPlayMode {
        SEQUENTIAL,
        REPEAT_ALL,
        REPEAT_ONE,
        SHUFFLE
    }

    public enum OutputMode {
        LOCAL_VIDEO,
        LOCAL_LISTENING,
        CAST_CONNECTING,
        CAST_ACTIVE
    }

    public enum PlayerPhase {
        IDLE,
        PREPARING,
        PLAYING,
        PAUSED,
        BUFFERING,
        ENDED,
        ERROR
    }

    /**
     * Each mode carries a short stored string that is used for persistence and for parsing wire
     * values.
     */
    public enum SubtitleMode {
        OFF("off"),
        ENGLISH("en"),
        CHINESE("zh"),
        BILINGUAL("zh_en");

        private final String storedValue;

        SubtitleMode(String storedValue) {
            this.storedValue = storedValue;
        }

        public String getStoredValue() {
            return storedValue;
        }

        /**
         * Scans every mode for an exact, case-sensitive match and falls back to OFF for an unknown
         * or null value; for example "zh_en" gives BILINGUAL, while "ZH" or "fr" gives OFF.
         */
        public static SubtitleMode fromStoredValue(String value) {
            for (SubtitleMode mode : values()) {
                if (mode.storedValue.equals(value)) {
                    return mode;
                }
            }
            return OFF;
        }

        /**
         * Unlike fromStoredValue, this accepts only the three track modes and returns null for
         * anything else, including "off" and null, so callers can tell an unrecognised wire mode
         * apart from an explicit OFF.
         */
        public static SubtitleMode fromWireMode(String wireMode) {
            if (ENGLISH.storedValue.equals(wireMode)) {
                return ENGLISH;
            }
            if (CHINESE.storedValue.equals(wireMode)) {
                return CHINESE;
            }
            if (BILINGUAL.storedValue.equals(wireMode)) {
                return BILINGUAL;
            }
            return null;
        }
    }

    /**
     * Linear scan used by Builder.build() to check membership; a null itemId never matches,
     * because Item ids are never null and String.equals(null) is false. If ids repeat, the first
     * match is enough.
     */
    static boolean containsItemId(List<Item> items, String itemId) {
        for (Item item : items) {
            if (item.getId().equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to OFF whenever the item lacks a track for the preferred mode; for example, with
     * an item holding only an ENGLISH track, preferring CHINESE gives OFF and preferring ENGLISH
     * gives ENGLISH.
     */
    public static SubtitleMode resolveEffectiveSubtitleMode(Item item, SubtitleMode preferredMode) {
        if (preferredMode == null || preferredMode == SubtitleMode.OFF || item == null) {
            return SubtitleMode.OFF;
        }
        return item.hasSubtitleMode(preferredMode) ? preferredMode : SubtitleMode.OFF;
    }

    /**
     * Whitespace-only strings count as blank, because trim() strips leading and trailing
     * characters at or below the space character.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public enum MutationOutcome {
        APPLIED,
        NO_CHANGE,
        REJECTED
    }

    public enum RejectReason {
        NONE,
        REVISION_MISMATCH,
        CURRENT_ITEM,
        ITEM_NOT_FOUND,
        INVALID_ARGUMENT
    }

    /**
     * Carries a caller-chosen request id and the snapshot revision the change was based on, for
     * optimistic concurrency checks.
     */
    public static final class MutationRequest {
        private final String requestId;
        private final long expectedRevision;

        public MutationRequest(String requestId, long expectedRevision) {
            // A whitespace-only id is rejected just like null or empty.
            if (requestId == null || requestId.trim().length() == 0) {
                throw new IllegalArgumentException("requestId must not be blank");
            }
            if (expectedRevision < 0L) {
                throw new IllegalArgumentException("expectedRevision must not be negative");
            }
            this.requestId = requestId;
            this.expectedRevision = expectedRevision;
        }

        public String getRequestId() {
            return requestId;
        }

        public long getExpectedRevision() {
            return expectedRevision;
        }

        /** Returns true when this request still targets {@code snapshot}'s revision. */
        public boolean matches(PlaybackSnapshot snapshot) {
            // A null snapshot never matches; for example, a request built with expectedRevision 5
            // fails against a snapshot whose revision is 6.
            return snapshot != null && expectedRevision == snapshot.getRevision();
        }
    }

    /**
     * Built only through the static factories or asReplay; the factories set originalOutcome equal
     * to outcome, so only a replay result can have the two differ.
     */
    public static final class MutationResult {
        private final MutationOutcome outcome;
        private final RejectReason rejectReason;
        private final PlaybackSnapshot snapshot;
        private final boolean replay;
        private final MutationOutcome originalOutcome;

        /**
         * Private so every result goes through a factory that keeps outcome, reason and
         * originalOutcome consistent.
         */
        private MutationResult(
                MutationOutcome outcome,
                RejectReason rejectReason,
                PlaybackSnapshot snapshot,
                boolean replay,
                MutationOutcome originalOutcome) {
            this.outcome = outcome;
            this.rejectReason = rejectReason;
            this.snapshot = snapshot;
            this.replay = replay;
            this.originalOutcome = originalOutcome;
        }

        /**
         * The snapshot passed here is the one the caller reports after the change.
         */
        public static MutationResult applied(PlaybackSnapshot snapshot) {
            return new MutationResult(
                    MutationOutcome.APPLIED, RejectReason.NONE, snapshot, false, MutationOutcome.APPLIED);
        }

        public static MutationResult noChange(PlaybackSnapshot snapshot) {
            return new MutationResult(
                    MutationOutcome.NO_CHANGE, RejectReason.NONE, snapshot, false, MutationOutcome.NO_CHANGE);
        }

        /**
         * The given reason is stored as passed; the snapshot lets the caller see the state that
         * caused the rejection.
         */
        public static MutationResult rejected(RejectReason rejectReason, PlaybackSnapshot snapshot) {
            return new MutationResult(
                    MutationOutcome.REJECTED,
                    rejectReason,
                    snapshot,
                    false,
                    MutationOutcome.REJECTED);
        }

        /**
         * Marks this result as a replay of a previous request: reports {@code NO_CHANGE} with the
         * given snapshot and keeps the original outcome.
         */
        public MutationResult asReplay(PlaybackSnapshot snapshot) {
            // The reject reason is reset to NONE; for example, replaying a REJECTED result yields
            // outcome NO_CHANGE, reason NONE, replay true and originalOutcome REJECTED.
            return new MutationResult(
                    MutationOutcome.NO_CHANGE, RejectReason.NONE, snapshot, true, originalOutcome);
        }

        public MutationOutcome getOutcome() {
            return outcome;
        }

        public RejectReason getRejectReason() {
            return rejectReason;
        }

        public PlaybackSnapshot getSnapshot() {
            return snapshot;
        }

        public boolean isReplay() {
            return replay;
        }

        public MutationOutcome getOriginalOutcome() {
            return originalOutcome;
        }
    }

    /** Resolved subtitle support for one playable item. */
    public static final class SubtitleTrack {
        private final String id;
        private final PlaybackContract.SubtitleMode mode;
        private final String displayName;
        private final String url;
        private final String mimeType;

        /**
         * Every field is required, and OFF is not a valid track mode, so Item.getSubtitleTrack can
         * never find a track for OFF.
         */
        public SubtitleTrack(String id, PlaybackContract.SubtitleMode mode, String displayName,
                String url, String mimeType) {
            // isBlank rejects null, empty and whitespace-only strings alike.
            if (isBlank(id) || mode == null || mode == PlaybackContract.SubtitleMode.OFF
                    || isBlank(displayName) || isBlank(url) || isBlank(mimeType)) {
                throw new IllegalArgumentException("subtitle track fields must be complete");
            }
            this.id = id;
            this.mode = mode;
            this.displayName = displayName;
            this.url = url;
            this.mimeType = mimeType;
        }

        public String getId() { return id; }
        public PlaybackContract.SubtitleMode getMode() { return mode; }
        public String getDisplayName() { return displayName; }
        public String getUrl() { return url; }
        public String getMimeType() { return mimeType; }
    }

    /** Text style used to render subtitles. */
    public static final class SubtitleStyle {
        /**
         * Default style values used by defaults(); outline width is left null there, so no outline
         * width is set by default.
         */
        private static final int DEFAULT_FONT_COLOR = 0xFFFFFFFF;
        private static final float DEFAULT_FONT_SCALE = 0.80f;
        private static final boolean DEFAULT_BOLD = false;
        private static final int DEFAULT_OUTLINE_COLOR = 0xFF000000;
        private static final float DEFAULT_VERTICAL_MARGIN = 0.04f;

        private final int fontColor;
        private final float fontScale;
        private final boolean bold;
        /**
         * Boxed so null can mean that no value was given; the constructor stores both boxed fields
         * without checking them.
         */
        private final Float outlineWidth;
        private final int outlineColor;
        private final Float verticalMargin;

        /**
         * No validation is done here; scale, margin and colours are stored exactly as passed.
         */
        public SubtitleStyle(int fontColor, float fontScale, boolean bold,
                Float outlineWidth, int outlineColor, Float verticalMargin) {
            this.fontColor = fontColor;
            this.fontScale = fontScale;
            this.bold = bold;
            this.outlineWidth = outlineWidth;
            this.outlineColor = outlineColor;
            this.verticalMargin = verticalMargin;
        }

        public static SubtitleStyle defaults() {
            return new SubtitleStyle(DEFAULT_FONT_COLOR, DEFAULT_FONT_SCALE, DEFAULT_BOLD,
                    null, DEFAULT_OUTLINE_COLOR, DEFAULT_VERTICAL_MARGIN);
        }
        public int getFontColor() { return fontColor; }
        public float getFontScale() { return fontScale; }
        public boolean isBold() { return bold; }
        public Float getOutlineWidth() { return outlineWidth; }
        public int getOutlineColor() { return outlineColor; }
        public Float getVerticalMargin() { return verticalMargin; }
        /**
         * Always reports a transparent background; no field controls it.
         */
        public boolean hasTransparentBackground() { return true; }
    }

    /** Immutable playable item descriptor. */
    public static final class Item {
        private final String id;
        private final String title;
        private final String coverUrl;
        private final String playbackUrl;
        private final String castUrl;
        private final long knownDurationSeconds;
        private final boolean vip;
        private final List<SubtitleTrack> subtitleTracks;
        private final SubtitleStyle subtitleStyle;

        /**
         * Shortest form: no cover URL, not VIP, and through the chained constructors the cast URL
         * equals the playback URL, there are no subtitle tracks and the style is the default.
         */
        public Item(String id, String title, String playbackUrl, long knownDurationSeconds) {
            this(id, title, null, playbackUrl, knownDurationSeconds, false);
        }

        public Item(String id, String title, String coverUrl, String playbackUrl,
                long knownDurationSeconds) {
            this(id, title, coverUrl, playbackUrl, knownDurationSeconds, false);
        }

        public Item(String id, String title, String coverUrl, String playbackUrl,
                long knownDurationSeconds, boolean vip) {
            // Reuses playbackUrl as the cast URL and supplies an empty track list.
            this(id, title, coverUrl, playbackUrl, playbackUrl, knownDurationSeconds, vip,
                    Collections.<SubtitleTrack>emptyList());
        }

        public Item(String id, String title, String coverUrl, String playbackUrl,
                String castUrl, long knownDurationSeconds, boolean vip,
                List<SubtitleTrack> subtitleTracks) {
            // Applies SubtitleStyle.defaults() when no style is given.
            this(id, title, coverUrl, playbackUrl, castUrl, knownDurationSeconds, vip,
                    subtitleTracks, SubtitleStyle.defaults());
        }

        /**
         * Full constructor that all others delegate to; title may be empty but not null, while
         * coverUrl may be null.
         */
        public Item(String id, String title, String coverUrl, String playbackUrl,
                String castUrl, long knownDurationSeconds, boolean vip,
                List<SubtitleTrack> subtitleTracks, SubtitleStyle subtitleStyle) {
            if (id == null || id.trim().length() == 0) {
                throw new IllegalArgumentException("item id must not be blank");
            }
            if (title == null) {
                throw new IllegalArgumentException("item title must not be null");
            }
            if (playbackUrl == null || playbackUrl.trim().length() == 0) {
                throw new IllegalArgumentException("item playbackUrl must not be blank");
            }
            if (knownDurationSeconds < 0L) {
                throw new IllegalArgumentException("knownDurationSeconds must not be negative");
            }
            if (subtitleTracks == null) {
                throw new IllegalArgumentException("subtitleTracks must not be null");
            }
            if (subtitleStyle == null) {
                throw new IllegalArgumentException("subtitleStyle must not be null");
            }
            this.id = id;
            this.title = title;
            this.coverUrl = coverUrl;
            this.playbackUrl = playbackUrl;
            // A null cast URL becomes "", so getCastUrl never returns null.
            this.castUrl = castUrl == null ? "" : castUrl.trim();
            this.knownDurationSeconds = knownDurationSeconds;
            this.vip = vip;
            // Copied into an unmodifiable list, so later changes to the caller's list don't reach
            // this item.
            this.subtitleTracks = Collections.unmodifiableList(new ArrayList<SubtitleTrack>(subtitleTracks));
            this.subtitleStyle = subtitleStyle;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        /** Local/API playback URL. */
        public String getPlaybackUrl() {
            return playbackUrl;
        }

        /** Trimmed URL for cast receivers; empty when none was supplied. */
        public String getCastUrl() {
            return castUrl;
        }

        public long getKnownDurationSeconds() {
            return knownDurationSeconds;
        }

        public boolean isVip() {
            return vip;
        }

        public List<SubtitleTrack> getSubtitleTracks() { return subtitleTracks; }

        public SubtitleStyle getSubtitleStyle() { return subtitleStyle; }

        /**
         * Returns the first track in list order whose mode matches, so a later duplicate of the
         * same mode is never found; null and OFF always give null.
         */
        public SubtitleTrack getSubtitleTrack(SubtitleMode mode) {
            if (mode == null || mode == SubtitleMode.OFF) {
                return null;
            }
            for (SubtitleTrack track : subtitleTracks) {
                if (track.getMode() == mode) {
                    return track;
                }
            }
            return null;
        }

        /**
         * Used by resolveEffectiveSubtitleMode to decide whether a preferred mode can take effect.
         */
        public boolean hasSubtitleMode(SubtitleMode mode) {
            return getSubtitleTrack(mode) != null;
        }
    }

    /** Immutable playback state.  Build through {@link Builder} only. */
    public static final class PlaybackSnapshot {
        private final List<Item> items;
        private final String currentItemId;
        private final ListeningPlayMode listeningPlayMode;
        private final long revision;
        private final long sessionGeneration;
        private final PlayerPhase playerPhase;
        private final boolean playbackRequested;
        private final OutputMode outputMode;
        private final float playbackSpeed;
        private final long positionMilliseconds;
        private final long durationMilliseconds;
        private final long timerRemainingMilliseconds;
        private final int collectId;
        private final boolean loading;
        private final String errorMessage;
        private final boolean listeningActive;
        private final boolean listeningMinimized;
        private final SubtitleMode preferredSubtitleMode;
        private final SubtitleMode effectiveSubtitleMode;

        private PlaybackSnapshot(Builder builder) {
            // Copies again, so the snapshot keeps its own unmodifiable list whatever list the
            // builder held.
            this.items = Collections.unmodifiableList(new ArrayList<Item>(builder.items));
            this.currentItemId = builder.currentItemId;
            this.listeningPlayMode = builder.listeningPlayMode;
            this.revision = builder.revision;
            this.sessionGeneration = builder.sessionGeneration;
            this.playerPhase = builder.playerPhase;
            this.playbackRequested = builder.playbackRequested;
            this.outputMode = builder.outputMode;
            this.playbackSpeed = builder.playbackSpeed;
            this.positionMilliseconds = builder.positionMilliseconds;
            this.durationMilliseconds = builder.durationMilliseconds;
            this.timerRemainingMilliseconds = builder.timerRemainingMilliseconds;
            this.collectId = builder.collectId;
            this.loading = builder.loading;
            this.errorMessage = builder.errorMessage;
            this.listeningActive = builder.listeningActive;
            this.listeningMinimized = builder.listeningMinimized;
            this.preferredSubtitleMode = builder.preferredSubtitleMode;
            this.effectiveSubtitleMode = builder.effectiveSubtitleMode;
        }

        /**
         * Starts from the Builder defaults: no items, no current item, SEQUENTIAL, IDLE,
         * LOCAL_VIDEO, speed 1.0 and subtitles OFF.
         */
        public static Builder builder() {
            return new Builder();
        }

        /** Copies every field of the source snapshot for a single, typed update. */
        public static Builder builder(PlaybackSnapshot source) {
            // Copying from null fails fast instead of producing a half-empty builder.
            if (source == null) {
                throw new IllegalArgumentException("source snapshot must not be null");
            }
            return new Builder(source);
        }

        /** Ordered immutable list. */
        public List<Item> getItems() {
            return items;
        }

        public String getCurrentItemId() {
            return currentItemId;
        }

        /**
         * Linear scan by id; returns null when currentItemId is null, and the first match if ids
         * repeat.
         */
        public Item getCurrentItem() {
            for (Item item : items) {
                if (item.getId().equals(currentItemId)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * The getCurrent helpers below return null, or 0 for duration, when there is no current
         * item.
         */
        public String getCurrentTitle() {
            Item current = getCurrentItem();
            return current == null ? null : current.getTitle();
        }

        public String getCurrentCoverUrl() {
            Item current = getCurrentItem();
            return current == null ? null : current.getCoverUrl();
        }

        public String getCurrentPlaybackUrl() {
            Item current = getCurrentItem();
            return current == null ? null : current.getPlaybackUrl();
        }

        public long getCurrentKnownDurationSeconds() {
            Item current = getCurrentItem();
            // A result of 0 can mean either no current item or an item whose known duration is 0.
            return current == null ? 0L : current.getKnownDurationSeconds();
        }

        public ListeningPlayMode getListeningPlayMode() {
            return listeningPlayMode;
        }

        /** Mutation revision of this snapshot. */
        public long getRevision() {
            return revision;
        }

        public long getSessionGeneration() {
            return sessionGeneration;
        }

        /**
         * Same check as MutationRequest.matches, but takes a raw revision number.
         */
        public boolean matchesRevision(long expectedRevision) {
            return revision == expectedRevision;
        }

        public PlayerPhase getPlayerPhase() {
            return playerPhase;
        }

        public boolean isPlaybackRequested() {
            return playbackRequested;
        }

        public OutputMode getOutputMode() {
            return outputMode;
        }

        public float getPlaybackSpeed() {
            return playbackSpeed;
        }

        public long getPositionMilliseconds() {
            return positionMilliseconds;
        }

        public long getDurationMilliseconds() {
            return durationMilliseconds;
        }

        public long getTimerRemainingMilliseconds() {
            return timerRemainingMilliseconds;
        }

        public int getCollectId() {
            return collectId;
        }

        public boolean isLoading() {
            return loading;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isListeningActive() {
            return listeningActive;
        }

        public boolean isListeningMinimized() {
            return listeningMinimized;
        }

        public SubtitleMode getPreferredSubtitleMode() { return preferredSubtitleMode; }

        /** Subtitle mode in effect for the current item. */
        public SubtitleMode getEffectiveSubtitleMode() { return effectiveSubtitleMode; }

        /** Typed immutable-snapshot builder. Immutable state cannot be changed after build. */
        public static final class Builder {
            /**
             * Defaults here are what builder() gives; the copying constructor overwrites all of
             * them.
             */
            private List<Item> items = Collections.emptyList();
            private String currentItemId;
            private ListeningPlayMode listeningPlayMode = ListeningPlayMode.SEQUENTIAL;
            private long revision;
            private long sessionGeneration;
            private PlayerPhase playerPhase = PlayerPhase.IDLE;
            private boolean playbackRequested;
            private OutputMode outputMode = OutputMode.LOCAL_VIDEO;
            private float playbackSpeed = 1.0f;
            private long positionMilliseconds;
            private long durationMilliseconds;
            private long timerRemainingMilliseconds;
            private int collectId;
            private boolean loading;
            private String errorMessage;
            private boolean listeningActive;
            private boolean listeningMinimized;
            private SubtitleMode preferredSubtitleMode = SubtitleMode.OFF;
            private SubtitleMode effectiveSubtitleMode = SubtitleMode.OFF;

            private Builder() {
            }

            private Builder(PlaybackSnapshot source) {
                // Takes the source's unmodifiable list as is; setItems replaces it with a fresh
                // copy, and build() copies whichever list is held.
                this.items = source.items;
                this.currentItemId = source.currentItemId;
                this.listeningPlayMode = source.listeningPlayMode;
                this.revision = source.revision;
                this.sessionGeneration = source.sessionGeneration;
                this.playerPhase = source.playerPhase;
                this.playbackRequested = source.playbackRequested;
                this.outputMode = source.outputMode;
                this.playbackSpeed = source.playbackSpeed;
                this.positionMilliseconds = source.positionMilliseconds;
                this.durationMilliseconds = source.durationMilliseconds;
                this.timerRemainingMilliseconds = source.timerRemainingMilliseconds;
                this.collectId = source.collectId;
                this.loading = source.loading;
                this.errorMessage = source.errorMessage;
                this.listeningActive = source.listeningActive;
                this.listeningMinimized = source.listeningMinimized;
                this.preferredSubtitleMode = source.preferredSubtitleMode;
                this.effectiveSubtitleMode = source.effectiveSubtitleMode;
            }

            /**
             * Copies the caller's list; currentItemId is left untouched, so if it isn't among the
             * new items, build() throws.
             */
            public Builder setItems(List<Item> items) {
                if (items == null) {
                    throw new IllegalArgumentException("items must not be null");
                }
                this.items = new ArrayList<Item>(items);
                return this;
            }

            /**
             * Not checked here; null clears the current item, and any other id is checked against
             * the items only in build().
             */
            public Builder setCurrentItemId(String currentItemId) {
                this.currentItemId = currentItemId;
                return this;
            }

            public Builder setListeningPlayMode(ListeningPlayMode listeningPlayMode) {
                if (listeningPlayMode == null) {
                    throw new IllegalArgumentException("listeningPlayMode must not be null");
                }
                this.listeningPlayMode = listeningPlayMode;
                return this;
            }

            /**
             * Only negatives are rejected; nothing here requires the revision to rise compared
             * with an earlier snapshot.
             */
            public Builder setRevision(long revision) {
                if (revision < 0L) {
                    throw new IllegalArgumentException("revision must not be negative");
                }
                this.revision = revision;
                return this;
            }

            public Builder setSessionGeneration(long sessionGeneration) {
                if (sessionGeneration < 0L) {
                    throw new IllegalArgumentException("sessionGeneration must not be negative");
                }
                this.sessionGeneration = sessionGeneration;
                return this;
            }

            public Builder setPlayerPhase(PlayerPhase playerPhase) {
                if (playerPhase == null) {
                    throw new IllegalArgumentException("playerPhase must not be null");
                }
                this.playerPhase = playerPhase;
                return this;
            }

            public Builder setPlaybackRequested(boolean playbackRequested) {
                this.playbackRequested = playbackRequested;
                return this;
            }

            public Builder setOutputMode(OutputMode outputMode) {
                if (outputMode == null) {
                    throw new IllegalArgumentException("outputMode must not be null");
                }
                this.outputMode = outputMode;
                return this;
            }

            /**
             * Rejects NaN, both infinities, zero and negatives; for example 0.5f and 2.0f are
             * accepted, while 0f and -1f throw.
             */
            public Builder setPlaybackSpeed(float playbackSpeed) {
                if (Float.isNaN(playbackSpeed) || Float.isInfinite(playbackSpeed)
                        || playbackSpeed <= 0f) {
                    throw new IllegalArgumentException("playbackSpeed must be a positive finite value");
                }
                this.playbackSpeed = playbackSpeed;
                return this;
            }

            /**
             * Position isn't checked against duration; both only need to be non-negative.
             */
            public Builder setPositionMilliseconds(long positionMilliseconds) {
                this.positionMilliseconds = nonNegative(
                        positionMilliseconds, "positionMilliseconds");
                return this;
            }

            public Builder setDurationMilliseconds(long durationMilliseconds) {
                this.durationMilliseconds = nonNegative(
                        durationMilliseconds, "durationMilliseconds");
                return this;
            }

            public Builder setTimerRemainingMilliseconds(long timerRemainingMilliseconds) {
                this.timerRemainingMilliseconds = nonNegative(
                        timerRemainingMilliseconds, "timerRemainingMilliseconds");
                return this;
            }

            /**
             * Zero is allowed and is the builder's default.
             */
            public Builder setCollectId(int collectId) {
                if (collectId < 0) {
                    throw new IllegalArgumentException("collectId must not be negative");
                }
                this.collectId = collectId;
                return this;
            }

            public Builder setLoading(boolean loading) {
                this.loading = loading;
                return this;
            }

            /**
             * Stored as given; null is allowed and is the default.
             */
            public Builder setErrorMessage(String errorMessage) {
                this.errorMessage = errorMessage;
                return this;
            }

            public Builder setListeningActive(boolean listeningActive) {
                this.listeningActive = listeningActive;
                return this;
            }

            public Builder setListeningMinimized(boolean listeningMinimized) {
                this.listeningMinimized = listeningMinimized;
                return this;
            }

            /**
             * Null is stored as OFF, so the snapshot never holds a null preferred mode.
             */
            public Builder setPreferredSubtitleMode(SubtitleMode mode) {
                this.preferredSubtitleMode = mode == null ? SubtitleMode.OFF : mode;
                return this;
            }

            /**
             * build() doesn't derive this value from the preferred mode;
             * resolveEffectiveSubtitleMode gives the value that fits the current item. Null is
             * stored as OFF.
             */
            public Builder setEffectiveSubtitleMode(SubtitleMode mode) {
                this.effectiveSubtitleMode = mode == null ? SubtitleMode.OFF : mode;
                return this;
            }

            public PlaybackSnapshot build() {
                // The only cross-field check: a non-null current id must name one of the items, so
                // a snapshot with items [a, b] and current id c is rejected, while a null current
                // id always passes.
                if (currentItemId != null && !PlaybackContract.containsItemId(items, currentItemId)) {
                    throw new IllegalArgumentException("currentItemId must belong to items");
                }
                return new PlaybackSnapshot(this);
            }

            /**
             * Shared range check for the millisecond setters; the field name goes into the
             * exception message.
             */
            private static long nonNegative(long value, String fieldName) {
                if (value < 0L) {
                    throw new IllegalArgumentException(fieldName + " must not be negative");
                }
                return value;
            }
        }
    }

    /** Validated immutable launch payload. */
    public static final class PlaybackSessionRequest {
        /**
         * Launch parameters for a playback session; only the two ids are validated.
         */
        private final int collectId;
        private final int preferredVideoId;
        private final String directUrl;
        private final String title;

        public PlaybackSessionRequest(int collectId, int preferredVideoId,
                String directUrl, String title) {
            // Zero is accepted for both ids; only negatives throw.
            if (collectId < 0 || preferredVideoId < 0) {
                throw new IllegalArgumentException(
                        "collectId and preferredVideoId must not be negative");
            }
            this.collectId = collectId;
            this.preferredVideoId = preferredVideoId;
            // directUrl and title are stored without checks and may be null or blank.
            this.directUrl = directUrl;
            this.title = title;
        }

        public int getCollectId() { return collectId; }
        public int getPreferredVideoId() { return preferredVideoId; }
        public String getDirectUrl() { return directUrl; }
        public String getTitle() { return title; }
    }
}
