/*
 * Holds a listening queue (an ordered list of items with unique ids, the current item, a play mode
 * and a revision) and changes it only through request-tagged mutations. Each mutating method wraps
 * its change in a Mutation callback and hands it to mutate. mutate replays a cached result for a
 * repeated request id, rejects a stale expected revision and runs the callback. It bumps the
 * revision only on APPLIED, caches the result and notifies observers with a fresh snapshot. Public
 * previews and navigation share the same target helpers, so a preview and the following move
 * agree. Shuffle draws ids from the end of a bag, and a history stack serves going back.
 */
package com.obrilia.app.player.listening;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 所有公开操作都以实例锁串行化，revision、请求缓存、历史栈和 shuffle 袋因此在同一把锁下更新。
 */
public final class ListeningSession {

    /**
     * Once more than 256 request ids are remembered, the least recently put or looked-up one is
     * evicted, and that id is then handled as a fresh request again.
     */
    private static final int MAX_RECENT_REQUESTS = 256;

    /**
     * Private copy of the caller's list. It never becomes empty, because the constructor requires
     * at least one item and removeAll refuses to remove the current item.
     */
    private final List<PlaybackContract.Item> items;

    /**
     * Stack of ids that were current before a forward move or a selectCurrent, with the newest at
     * the end. Only shuffle-mode going back pops it, and removals purge ids no longer in items.
     */
    private final Deque<String> previousHistory = new ArrayDeque<>();
    /**
     * Ids still to be drawn in the current shuffle cycle. The next one is always the last element,
     * so a draw is a removal from the end.
     */
    private final List<String> shuffleBag = new ArrayList<>();
    private final List<PlaybackContract.Observer> observers = new ArrayList<>();
    /**
     * Access-ordered map (third constructor argument true), so the get in mutate also refreshes an
     * entry. removeEldestEntry runs after each put and drops the least recently used entry once
     * the size exceeds MAX_RECENT_REQUESTS.
     */
    private final LinkedHashMap<String, PlaybackContract.MutationResult> recentRequests =
            new LinkedHashMap<String, PlaybackContract.MutationResult>(
                    MAX_RECENT_REQUESTS + 1, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<String, PlaybackContract.MutationResult> eldest) {
                    return size() > MAX_RECENT_REQUESTS;
                }
            };
    private final Random random;

    private String currentItemId;
    private PlaybackContract.ListeningPlayMode listeningPlayMode;
    /**
     * Incremented once per APPLIED mutation; a request must carry exactly this value as its
     * expected revision.
     */
    private long revision;
    private final long sessionGeneration;
    /**
     * False until the bag is first filled after a reset. While it is false, a refill leaves out
     * the current item because that item is already playing.
     */
    private boolean shuffleCycleStarted;
    /**
     * Hand-off from reject() to mutate: set inside Mutation.apply and read right after it returns.
     * mutate resets it to NONE before each apply, so a stale reason cannot leak into a later
     * rejection.
     */
    private PlaybackContract.RejectReason rejectedReason = PlaybackContract.RejectReason.NONE;

    /**
     * Checks the arguments, copies the items, then requires non-null items with unique ids and a
     * current id among them. Any failure throws IllegalArgumentException.
     */
    public ListeningSession(
            List<PlaybackContract.Item> initialItems,
            String initialCurrentItemId,
            PlaybackContract.ListeningPlayMode initialPlayMode,
            Random random,
            long initialRevision,
            long sessionGeneration) {
        if (initialItems == null || initialItems.isEmpty()) {
            throw new IllegalArgumentException("initialItems must not be empty");
        }
        if (initialPlayMode == null) {
            throw new IllegalArgumentException("initialPlayMode must not be null");
        }
        if (random == null) {
            throw new IllegalArgumentException("random must not be null");
        }
        if (initialRevision < 0 || sessionGeneration < 0) {
            throw new IllegalArgumentException(
                    "initialRevision and sessionGeneration must not be negative");
        }
        // Copying means later changes to the caller's list do not reach this session.
        this.items = new ArrayList<>(initialItems);
        validateUniqueItemIds(this.items);
        if (!PlaybackContract.containsItemId(this.items, initialCurrentItemId)) {
            throw new IllegalArgumentException("initialCurrentItemId must belong to initialItems");
        }
        this.currentItemId = initialCurrentItemId;
        this.listeningPlayMode = initialPlayMode;
        this.revision = initialRevision;
        this.sessionGeneration = sessionGeneration;
        this.random = random;
    }

    public ListeningSession(List<PlaybackContract.Item> initialItems,
                            String initialCurrentItemId,
                            PlaybackContract.ListeningPlayMode initialPlayMode,
                            Random random) {
        this(initialItems, initialCurrentItemId, initialPlayMode, random, 0L, 0L);
    }

    /**
     * This overload uses initialRevision as the session generation too, so passing 5 starts at
     * revision 5 and generation 5.
     */
    public ListeningSession(List<PlaybackContract.Item> initialItems,
                            String initialCurrentItemId,
                            PlaybackContract.ListeningPlayMode initialPlayMode,
                            Random random,
                            long initialRevision) {
        this(initialItems, initialCurrentItemId, initialPlayMode, random,
                initialRevision, initialRevision);
    }

    /**
     * Built fresh under the lock on each call; listeningActive is always true here.
     */
    public synchronized PlaybackContract.PlaybackSnapshot snapshot() {
        return PlaybackContract.PlaybackSnapshot.builder()
                .setItems(items)
                .setCurrentItemId(currentItemId)
                .setListeningPlayMode(listeningPlayMode)
                .setRevision(revision)
                .setSessionGeneration(sessionGeneration)
                .setListeningActive(true)
                .build();
    }

    public synchronized void addObserver(PlaybackContract.Observer observer) {
        if (observer == null) {
            throw new IllegalArgumentException("observer must not be null");
        }
        // Duplicates by equals are ignored, so an observer registered twice is still notified once
        // per change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(PlaybackContract.Observer observer) {
        observers.remove(observer);
    }

    /**
     * Jumps to any listed item and pushes the old current id onto the history. It also clears the
     * shuffle bag, so the next shuffle cycle starts fresh and excludes the new current item.
     */
    public synchronized PlaybackContract.MutationResult selectCurrent(
            final String itemId,
            PlaybackContract.MutationRequest request) {
        return mutate(request, new Mutation() {
            @Override
            public PlaybackContract.MutationOutcome apply() {
                if (!PlaybackContract.containsItemId(items, itemId)) {
                    return reject(PlaybackContract.RejectReason.ITEM_NOT_FOUND);
                }
                if (currentItemId.equals(itemId)) {
                    return PlaybackContract.MutationOutcome.NO_CHANGE;
                }
                previousHistory.addLast(currentItemId);
                currentItemId = itemId;
                resetShuffleBag();
                return PlaybackContract.MutationOutcome.APPLIED;
            }
        });
    }

    public synchronized PlaybackContract.MutationResult move(
            final String itemId,
            final int targetIndex,
            PlaybackContract.MutationRequest request) {
        return mutate(request, new Mutation() {
            @Override
            public PlaybackContract.MutationOutcome apply() {
                int sourceIndex = indexOf(itemId);
                if (sourceIndex < 0) {
                    return reject(PlaybackContract.RejectReason.ITEM_NOT_FOUND);
                }
                if (targetIndex < 0 || targetIndex >= items.size()) {
                    return reject(PlaybackContract.RejectReason.INVALID_ARGUMENT);
                }
                if (sourceIndex == targetIndex) {
                    return PlaybackContract.MutationOutcome.NO_CHANGE;
                }
                // Removing before inserting makes targetIndex the final position: moving A to 2 in
                // [A, B, C] gives [B, C], then [B, C, A]. Ids are unchanged, so history and bag
                // are left alone, while sequential next and previous follow the new order.
                PlaybackContract.Item item = items.remove(sourceIndex);
                items.add(targetIndex, item);
                return PlaybackContract.MutationOutcome.APPLIED;
            }
        });
    }

    public synchronized PlaybackContract.MutationResult remove(
            String itemId,
            PlaybackContract.MutationRequest request) {
        return removeAll(Collections.singletonList(itemId), request);
    }

    /**
     * If any requested id is the current one, the whole call is rejected with CURRENT_ITEM and
     * nothing is removed. Duplicate ids collapse in the set, unknown ids are ignored, and an empty
     * collection yields NO_CHANGE.
     */
    public synchronized PlaybackContract.MutationResult removeAll(
            final Collection<String> itemIds,
            PlaybackContract.MutationRequest request) {
        return mutate(request, new Mutation() {
            @Override
            public PlaybackContract.MutationOutcome apply() {
                // null 不是“无操作”，而是无效命令。
                if (itemIds == null) {
                    return reject(PlaybackContract.RejectReason.INVALID_ARGUMENT);
                }
                Set<String> idsToRemove = new HashSet<>(itemIds);
                if (idsToRemove.contains(currentItemId)) {
                    return reject(PlaybackContract.RejectReason.CURRENT_ITEM);
                }
                boolean removedAny = false;
                // Walking from the end keeps the indices not yet visited valid after each removal.
                for (int index = items.size() - 1; index >= 0; index--) {
                    if (idsToRemove.contains(items.get(index).getId())) {
                        items.remove(index);
                        removedAny = true;
                    }
                }
                if (!removedAny) {
                    return PlaybackContract.MutationOutcome.NO_CHANGE;
                }
                // This purges removed ids from the history and the bag, so neither going back nor
                // shuffle can yield a missing item. The bag keeps its order, except that a current
                // item left on top (a later cycle holds it) is dropped, so it is not next again.
                cleanReferencesToMissingItems();
                if (!shuffleBag.isEmpty() && shuffleBag.get(shuffleBag.size() - 1).equals(currentItemId)) {
                    shuffleBag.remove(shuffleBag.size() - 1);
                }
                return PlaybackContract.MutationOutcome.APPLIED;
            }
        });
    }

    /**
     * Changing mode discards the shuffle bag, so entering SHUFFLE begins a new cycle without the
     * current item.
     */
    public synchronized PlaybackContract.MutationResult setListeningPlayMode(
            final PlaybackContract.ListeningPlayMode mode,
            PlaybackContract.MutationRequest request) {
        return mutate(request, new Mutation() {
            @Override
            public PlaybackContract.MutationOutcome apply() {
                if (mode == null) {
                    return reject(PlaybackContract.RejectReason.INVALID_ARGUMENT);
                }
                if (listeningPlayMode == mode) {
                    return PlaybackContract.MutationOutcome.NO_CHANGE;
                }
                listeningPlayMode = mode;
                resetShuffleBag();
                return PlaybackContract.MutationOutcome.APPLIED;
            }
        });
    }

    /**
     * Previews never change the revision. In SHUFFLE a preview can fill the bag, so the following
     * nextManual or onNaturalEnd draws the same id the preview returned.
     */
    public synchronized String previewNextManualId() {
        return previewForwardTarget(false);
    }

    public synchronized String previewNaturalEndId() {
        return previewForwardTarget(true);
    }

    public synchronized String previewPreviousManualId() {
        return previewPreviousTarget();
    }

    public synchronized PlaybackContract.MutationResult nextManual(
            PlaybackContract.MutationRequest request) {
        return navigate(false, request);
    }

    public synchronized PlaybackContract.MutationResult onNaturalEnd(
            PlaybackContract.MutationRequest request) {
        return navigate(true, request);
    }

    /**
     * Shared by manual next and natural end; naturalEnd only matters for the replay case decided
     * in previewForwardTarget.
     */
    private PlaybackContract.MutationResult navigate(
            final boolean naturalEnd,
            PlaybackContract.MutationRequest request) {
        return mutate(request, new Mutation() {
            @Override
            public PlaybackContract.MutationOutcome apply() {
                String targetId = previewForwardTarget(naturalEnd);
                if (targetId == null) {
                    return PlaybackContract.MutationOutcome.NO_CHANGE;
                }
                // 自然结束时重播当前项也算作应用：revision 照常提升，但不写入上一首历史。
                if (naturalEnd && currentItemId.equals(targetId)) {
                    return PlaybackContract.MutationOutcome.APPLIED;
                }
                if (listeningPlayMode == PlaybackContract.ListeningPlayMode.SHUFFLE) {
                    // The preview peeked the bag's top; this pops that same entry.
                    targetId = nextShuffleId();
                }
                // A target equal to the current id reports NO_CHANGE; in shuffle the bag entry has
                // already been consumed by this point.
                if (currentItemId.equals(targetId)) {
                    return PlaybackContract.MutationOutcome.NO_CHANGE;
                }
                previousHistory.addLast(currentItemId);
                currentItemId = targetId;
                return PlaybackContract.MutationOutcome.APPLIED;
            }
        });
    }

    /**
     * Outside SHUFFLE this moves one place back in list order, wrapping only in REPEAT_ALL, and
     * leaves the history untouched. In SHUFFLE it pops the history instead.
     */
    public synchronized PlaybackContract.MutationResult previousManual(
            PlaybackContract.MutationRequest request) {
        return mutate(request, new Mutation() {
            @Override
            public PlaybackContract.MutationOutcome apply() {
                String target = previewPreviousTarget();
                if (target == null) {
                    return PlaybackContract.MutationOutcome.NO_CHANGE;
                }
                if (listeningPlayMode == PlaybackContract.ListeningPlayMode.SHUFFLE) {
                    // Pops entries until one still exists and differs from the current id,
                    // discarding the skipped ones. The result matches what the preview found by
                    // walking the same stack without removing.
                    while (!previousHistory.isEmpty()) {
                        String candidate = previousHistory.removeLast();
                        if (PlaybackContract.containsItemId(items, candidate)
                                && !currentItemId.equals(candidate)) {
                            currentItemId = candidate;
                            // Resetting the bag makes the next shuffle cycle start without the
                            // restored item.
                            resetShuffleBag();
                            return PlaybackContract.MutationOutcome.APPLIED;
                        }
                    }
                    return PlaybackContract.MutationOutcome.NO_CHANGE;
                }
                currentItemId = target;
                resetShuffleBag();
                return PlaybackContract.MutationOutcome.APPLIED;
            }
        });
    }

    /**
     * Each request id is handled once: its first result, including a rejection or NO_CHANGE, is
     * cached, and repeats get it back via asReplay with the current snapshot, whatever revision
     * they expect. A stale revision yields REVISION_MISMATCH, which is cached too, so retrying
     * that id replays the rejection. At revision 4, a request expecting 4 that applies moves the
     * revision to 5, and a different request still expecting 4 is then rejected.
     */
    private PlaybackContract.MutationResult mutate(PlaybackContract.MutationRequest request,
                                                   Mutation operation) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }

        PlaybackContract.MutationResult replay =
                recentRequests.get(request.getRequestId());
        if (replay != null) {
            return replay.asReplay(snapshot());
        }

        if (request.getExpectedRevision() != revision) {
            return remember(request, PlaybackContract.MutationResult.rejected(
                    PlaybackContract.RejectReason.REVISION_MISMATCH, snapshot()));
        }

        rejectedReason = PlaybackContract.RejectReason.NONE;
        PlaybackContract.MutationOutcome outcome = operation.apply();
        if (outcome == PlaybackContract.MutationOutcome.APPLIED) {
            // Only APPLIED advances the revision, and that includes a natural-end replay of the
            // current item.
            revision++;
            PlaybackContract.PlaybackSnapshot applied = snapshot();
            PlaybackContract.MutationResult result =
                    PlaybackContract.MutationResult.applied(applied);
            remember(request, result);
            // Observers run under the session lock after the result is cached. An exception from
            // one leaves this method with the change already stored and skips the remaining
            // observers.
            notifyObservers(applied);
            return result;
        }

        PlaybackContract.PlaybackSnapshot unchanged = snapshot();
        PlaybackContract.MutationResult result = outcome
                == PlaybackContract.MutationOutcome.REJECTED
                ? PlaybackContract.MutationResult.rejected(rejectedReason, unchanged)
                : PlaybackContract.MutationResult.noChange(unchanged);
        return remember(request, result);
    }

    private PlaybackContract.MutationOutcome reject(PlaybackContract.RejectReason reason) {
        rejectedReason = reason;
        return PlaybackContract.MutationOutcome.REJECTED;
    }

    private PlaybackContract.MutationResult remember(
            PlaybackContract.MutationRequest request,
            PlaybackContract.MutationResult result) {
        recentRequests.put(request.getRequestId(), result);
        return result;
    }

    /**
     * Sequential modes step to the next index, and at the last item only REPEAT_ALL wraps to index
     * 0. A manual next in REPEAT_ONE therefore walks the list and stops at its end.
     */
    private String previewForwardTarget(boolean naturalEnd) {
        // 自然结束时，REPEAT_ONE 或单曲列表下的 REPEAT_ALL/SHUFFLE 重播当前项；
        // 其余情况下列表少于两项时没有目标。
        if (naturalEnd && isNaturalReplay()) {
            return currentItemId;
        }
        if (items.size() <= 1) {
            return null;
        }
        if (listeningPlayMode == PlaybackContract.ListeningPlayMode.SHUFFLE) {
            return peekShuffleId();
        }
        // With [A, B, C] and C current, REPEAT_ALL yields A, and other sequential modes yield
        // null.
        int nextIndex = indexOf(currentItemId) + 1;
        if (nextIndex >= items.size()) {
            if (listeningPlayMode != PlaybackContract.ListeningPlayMode.REPEAT_ALL) {
                return null;
            }
            nextIndex = 0;
        }
        return items.get(nextIndex).getId();
    }

    private boolean isNaturalReplay() {
        return listeningPlayMode == PlaybackContract.ListeningPlayMode.REPEAT_ONE
                || (items.size() == 1
                && (listeningPlayMode == PlaybackContract.ListeningPlayMode.REPEAT_ALL
                || listeningPlayMode == PlaybackContract.ListeningPlayMode.SHUFFLE));
    }

    /**
     * Returns the id previousManual would move to, or null with one item or no usable history. In
     * SHUFFLE it scans the history newest first without changing it.
     */
    private String previewPreviousTarget() {
        if (items.size() <= 1) {
            return null;
        }
        if (listeningPlayMode == PlaybackContract.ListeningPlayMode.SHUFFLE) {
            Iterator<String> iterator = previousHistory.descendingIterator();
            while (iterator.hasNext()) {
                String candidate = iterator.next();
                if (PlaybackContract.containsItemId(items, candidate)
                        && !currentItemId.equals(candidate)) {
                    return candidate;
                }
            }
            return null;
        }
        int previousIndex = indexOf(currentItemId) - 1;
        if (previousIndex < 0) {
            if (listeningPlayMode != PlaybackContract.ListeningPlayMode.REPEAT_ALL) {
                return null;
            }
            previousIndex = items.size() - 1;
        }
        return items.get(previousIndex).getId();
    }

    /**
     * Only reached after previewForwardTarget passed its check for more than one item, so the bag
     * is non-empty here.
     */
    private String nextShuffleId() {
        String id = peekShuffleId();
        shuffleBag.remove(shuffleBag.size() - 1);
        return id;
    }

    /**
     * Fills an empty bag with every item id, leaving out the current one only in the first cycle
     * after a reset, then shuffles. For [A, B, C] with A current, the first cycle holds B and C,
     * and the next holds all three.
     */
    private String peekShuffleId() {
        if (shuffleBag.isEmpty()) {
            for (PlaybackContract.Item item : items) {
                if (!shuffleCycleStarted && item.getId().equals(currentItemId)) {
                    continue;
                }
                shuffleBag.add(item.getId());
            }
            Collections.shuffle(shuffleBag, random);
            int lastIndex = shuffleBag.size() - 1;
            // In a later cycle, a current item that lands on top is swapped with a random lower
            // position so it is not drawn right after itself. A one-element bag is left as is.
            if (lastIndex > 0 && shuffleBag.get(lastIndex).equals(currentItemId)) {
                Collections.swap(shuffleBag, lastIndex, random.nextInt(lastIndex));
            }
            shuffleCycleStarted = true;
        }
        return shuffleBag.get(shuffleBag.size() - 1);
    }

    /**
     * Clearing also restarts the first-cycle rule, so the next fill skips whichever item is
     * current then.
     */
    private void resetShuffleBag() {
        shuffleBag.clear();
        shuffleCycleStarted = false;
    }

    /**
     * Drops every id no longer in items from the history and the bag, keeping the order of what
     * remains.
     */
    private void cleanReferencesToMissingItems() {
        Set<String> existing = new HashSet<>();
        for (PlaybackContract.Item item : items) {
            existing.add(item.getId());
        }
        removeMissing(previousHistory, existing);
        removeMissing(shuffleBag, existing);
    }

    private static void removeMissing(Collection<String> ids, Set<String> existing) {
        Iterator<String> iterator = ids.iterator();
        while (iterator.hasNext()) {
            if (!existing.contains(iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * Linear scan by id; returns -1 when the id is absent.
     */
    private int indexOf(String itemId) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getId().equals(itemId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Rejects null entries and repeated ids, comparing ids with equals through the set.
     */
    private static void validateUniqueItemIds(List<PlaybackContract.Item> itemList) {
        Set<String> ids = new HashSet<>();
        for (PlaybackContract.Item item : itemList) {
            if (item == null) {
                throw new IllegalArgumentException("initialItems must not contain null");
            }
            if (!ids.add(item.getId())) {
                throw new IllegalArgumentException("initialItems must have unique ids");
            }
        }
    }

    private void notifyObservers(PlaybackContract.PlaybackSnapshot snapshot) {
        // Iterating a copy lets an observer add or remove observers from its callback on this
        // thread, which already holds the reentrant lock.
        List<PlaybackContract.Observer> observersCopy = new ArrayList<>(observers);
        for (PlaybackContract.Observer observer : observersCopy) {
            observer.onSnapshotChanged(snapshot);
        }
    }

    /**
     * One mutation body, run by mutate under the lock after the request checks. It returns
     * APPLIED, NO_CHANGE, or REJECTED through reject().
     */
    private interface Mutation {
        PlaybackContract.MutationOutcome apply();
    }
}
