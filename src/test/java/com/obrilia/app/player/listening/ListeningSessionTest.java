/*
 * Unit-tests ListeningSession without Android: queues are built from plain ids with a seeded
 * Random, and each mutation passes a MutationRequest carrying a request id and the revision it
 * expects. The helpers issue requests with fresh ids and the session's current revision, so only
 * requests built by hand exercise the stale-revision and replay rules. The cases cover next and
 * previous under each play mode, natural ends, the shuffle bag and its history, and the outcomes
 * and reject reasons of move, selectCurrent and removeAll.
 */
package com.obrilia.app.player.listening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrilia.app.player.listening.PlaybackContract.ListeningPlayMode;
import com.obrilia.app.player.listening.PlaybackContract.MutationOutcome;
import com.obrilia.app.player.listening.PlaybackContract.MutationRequest;
import com.obrilia.app.player.listening.PlaybackContract.MutationResult;
import com.obrilia.app.player.listening.PlaybackContract.RejectReason;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Queue navigation by play mode and the revision rules of ListeningSession. */
public class ListeningSessionTest {
    /**
     * Counter behind the request ids r1, r2 and so on; unique ids keep the session from treating a
     * new request as a retry of an earlier one.
     */
    private int requests;

    /**
     * Random(7) fixes the shuffle order, so shuffle tests give the same result on every run.
     */
    private static ListeningSession session(ListeningPlayMode mode, String current, String... ids) {
        return session(new Random(7), mode, current, ids);
    }

    /**
     * Items get the title t plus id and a loopback URL; a new session starts at revision 0, which
     * the hand-built requests with revision 0 rely on.
     */
    private static ListeningSession session(Random random, ListeningPlayMode mode, String current, String... ids) {
        List<PlaybackContract.Item> items = new ArrayList<>();
        for (String id : ids) items.add(new PlaybackContract.Item(id, "t" + id, "http://127.0.0.1/" + id, 0L));
        return new ListeningSession(items, current, mode, random, 0L, 3L);
    }

    private MutationRequest request(ListeningSession session) {
        return new MutationRequest("r" + (++requests), session.snapshot().getRevision());
    }

    /**
     * Returns the current id after the call whether or not it moved, so NO_CHANGE shows up as the
     * same id.
     */
    private String next(ListeningSession session) {
        session.nextManual(request(session));
        return session.snapshot().getCurrentItemId();
    }

    private String previous(ListeningSession session) {
        session.previousManual(request(session));
        return session.snapshot().getCurrentItemId();
    }

    @Test
    public void sequentialStopsAtTheEndsAndRepeatAllWraps() {
        ListeningSession sequential = session(ListeningPlayMode.SEQUENTIAL, "b", "a", "b", "c");
        // From b in [a, b, c], next gives c; at the end neither next nor a natural end moves on,
        // and previous from b gives a.
        assertEquals("c", next(sequential));
        assertEquals(MutationOutcome.NO_CHANGE, sequential.nextManual(request(sequential)).getOutcome());
        assertEquals(MutationOutcome.NO_CHANGE, sequential.onNaturalEnd(request(sequential)).getOutcome());
        assertEquals("a", previous(session(ListeningPlayMode.SEQUENTIAL, "b", "a", "b", "c")));
        // A new session is still at revision 0, so this hand-built request is current and
        // NO_CHANGE comes from a being first.
        assertEquals(MutationOutcome.NO_CHANGE,
                session(ListeningPlayMode.SEQUENTIAL, "a", "a", "b").previousManual(new MutationRequest("x", 0)).getOutcome());

        // REPEAT_ALL wraps both ways: c goes to a on next, and a goes back to c on previous.
        ListeningSession all = session(ListeningPlayMode.REPEAT_ALL, "c", "a", "b", "c");
        assertEquals("a", next(all));
        assertEquals("c", previous(all));
    }

    @Test
    public void naturalEndReplaysOnRepeatOneAndOnASingleItem() {
        ListeningSession one = session(ListeningPlayMode.REPEAT_ONE, "a", "a", "b");
        MutationResult replay = one.onNaturalEnd(request(one));
        assertEquals(MutationOutcome.APPLIED, replay.getOutcome());
        assertEquals("a", replay.getSnapshot().getCurrentItemId());
        // A replay counts as a change, so the revision goes from 0 to 1.
        assertEquals(1L, replay.getSnapshot().getRevision());
        // A manual next still moves on under REPEAT_ONE.
        assertEquals("b", next(one));

        // With a single item a natural end replays it even in SHUFFLE, while a manual next has
        // nowhere to go.
        ListeningSession single = session(ListeningPlayMode.SHUFFLE, "a", "a");
        assertEquals(MutationOutcome.APPLIED, single.onNaturalEnd(request(single)).getOutcome());
        assertEquals(MutationOutcome.NO_CHANGE, single.nextManual(request(single)).getOutcome());
    }

    @Test
    public void shufflePlaysEveryOtherItemOnceAndGoesBackThroughHistory() {
        // With four items and a current, three nexts visit b, c and d once each in some order, so
        // the played set equals the whole queue.
        ListeningSession shuffle = session(ListeningPlayMode.SHUFFLE, "a", "a", "b", "c", "d");
        List<String> played = new ArrayList<>();
        played.add("a");
        for (int i = 0; i < 3; i++) played.add(next(shuffle));
        assertEquals(new HashSet<>(List.of("a", "b", "c", "d")), new HashSet<>(played));
        // previous walks the shuffle history backwards and stops at the first item played.
        assertEquals(played.get(2), previous(shuffle));
        assertEquals(played.get(1), previous(shuffle));
        assertEquals(played.get(0), previous(shuffle));
        assertEquals(MutationOutcome.NO_CHANGE, shuffle.previousManual(request(shuffle)).getOutcome());
    }

    @Test
    public void shuffleMovesOnWhenARemovalLeavesTheCurrentItemOnTopOfTheBag() {
        // Shuffling keeps the list order, and a bag is played from its end.
        Random unshuffled = new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        };
        ListeningSession shuffle = session(unshuffled, ListeningPlayMode.SHUFFLE, "a", "a", "b", "c");
        // From a, the first bag is played from its end: c, then b.
        assertEquals("c", next(shuffle));
        assertEquals("b", next(shuffle));
        // The second cycle's bag is [a, b, c]; removing c leaves the current b on top.
        assertEquals("c", shuffle.previewNextManualId());
        // Removing c, which is not current, changes the preview to a, and the natural end then
        // moves to a instead of staying on b.
        shuffle.removeAll(List.of("c"), request(shuffle));
        assertEquals("a", shuffle.previewNextManualId());
        assertEquals(MutationOutcome.APPLIED, shuffle.onNaturalEnd(request(shuffle)).getOutcome());
        assertEquals("a", shuffle.snapshot().getCurrentItemId());
    }

    @Test
    public void staleRevisionsAreRejectedAndRetriesAreNotAppliedTwice() {
        ListeningSession queue = session(ListeningPlayMode.SEQUENTIAL, "a", "a", "b", "c");
        // This request id at revision 0 applies once; reusing the id, even with another target
        // index, returns a replay with NO_CHANGE and the original APPLIED outcome, and the queue
        // stays [c, a, b].
        MutationRequest move = new MutationRequest("move-c", 0L);
        assertEquals(MutationOutcome.APPLIED, queue.move("c", 0, move).getOutcome());
        MutationResult retry = queue.move("c", 2, move);
        assertTrue(retry.isReplay());
        assertEquals(MutationOutcome.NO_CHANGE, retry.getOutcome());
        assertEquals(MutationOutcome.APPLIED, retry.getOriginalOutcome());
        assertEquals(List.of("c", "a", "b"), VideoPlaybackServiceTest.ids(queue.snapshot()));

        // The move raised the revision above 0, so a request still expecting 0 is rejected and a
        // stays current.
        MutationResult stale = queue.selectCurrent("b", new MutationRequest("old", 0L));
        assertEquals(RejectReason.REVISION_MISMATCH, stale.getRejectReason());
        assertEquals("a", queue.snapshot().getCurrentItemId());

        // Target index counts after the item is taken out: a in [c,a,b] to 2 gives [c,b,a].
        queue.move("a", 2, request(queue));
        assertEquals(List.of("c", "b", "a"), VideoPlaybackServiceTest.ids(queue.snapshot()));
        // With a taken out two items remain, so valid target indices run from 0 to 2 and 3 is
        // rejected.
        assertEquals(RejectReason.INVALID_ARGUMENT, queue.move("a", 3, request(queue)).getRejectReason());
        Set<String> withCurrent = new HashSet<>(List.of("a", "b"));
        // A removal set that includes the current item a is rejected whole: b stays as well and
        // the queue keeps three items.
        assertEquals(RejectReason.CURRENT_ITEM, queue.removeAll(withCurrent, request(queue)).getRejectReason());
        assertEquals(3, queue.snapshot().getItems().size());
        // An id absent from the queue is not applied; only APPLIED is ruled out, leaving the exact
        // outcome open.
        assertFalse(queue.removeAll(List.of("zz"), request(queue)).getOutcome() == MutationOutcome.APPLIED);
    }
}
