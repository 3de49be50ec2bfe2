/*
 * Tests NpcDialogue's request limits and reply lifetime with a fake transport and a fake clock.
 * Each NpcDialogue gets a key supplier, a transport lambda that counts or holds sends and returns
 * the canned PLAN, and now::get as a nanosecond clock, so tests move time by adding to now instead
 * of sleeping. plan() and answeredAfter() each send one player turn for MIRA and report whether
 * its plan arrived.
 */
package ru.daltezo.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NpcDialogueTest {
    /**
     * Has the shape of a chat-completion reply whose message content is itself JSON with a line
     * field, escaped twice; plan() checks that this line comes through.
     */
    private static final String PLAN =
            "{\"choices\":[{\"finish_reason\":\"stop\",\"message\":{\"content\":\"{\\\"line\\\":\\\"Привет!\\\"}\"}}]}";
    /**
     * The fake clock in nanoseconds, which moves only when a test adds to it.
     */
    private final AtomicLong now = new AtomicLong(1_000_000_000L);
    /**
     * Counts transport calls, so it counts the requests that really went out.
     */
    private final AtomicInteger sent = new AtomicInteger();

    private static NpcAgent.Context context() {
        return new NpcAgent.Context("Привет", new NpcAgent.Story(""), 0, false, false,
                NpcAgent.Action.TALK, new NpcMemory().recall(NpcDialogue.Actor.MIRA), null);
    }

    /** Sends one player turn and waits for its plan; false when the turn was refused or went stale. */
    private boolean plan(NpcDialogue dialogue, NpcDialogue.Ticket ticket) throws InterruptedException {
        // Returns false at once when requestPlan refuses the turn. Otherwise it waits 400 ms for
        // the callback, so a dropped plan shows up as a timeout.
        CountDownLatch answered = new CountDownLatch(1);
        NpcAgent.Plan[] plan = new NpcAgent.Plan[1];
        if (!dialogue.requestPlan(context(), NpcDialogue.Actor.MIRA, ticket, result -> {
            plan[0] = result;
            answered.countDown();
        })) return false;
        return answered.await(400, TimeUnit.MILLISECONDS) && "Привет!".equals(plan[0].line);
    }

    @Test
    public void attemptsAreLimitedPerWindowAndAmbientRequestsAreSpaced() throws Exception {
        NpcDialogue dialogue = new NpcDialogue(() -> "sk-aitunnel-x", (key, body) -> {
            sent.incrementAndGet();
            return PLAN;
        }, now::get);
        // setEnabled has not been called yet.
        assertFalse("nothing is sent before enabling", plan(dialogue, new NpcDialogue.Ticket()));
        dialogue.setEnabled(true);
        for (int i = 0; i < 15; i++) assertTrue(plan(dialogue, new NpcDialogue.Ticket()));
        // Activity requests keep the last five attempts for the player.
        NpcAgency.Resident resident = new NpcAgency.Resident(1, NpcDialogue.Actor.LEV, "", NpcAgent.Mood.CALM, 3f,
                EnumSet.of(NpcAgency.Action.WAIT), null);
        // Fifteen player turns have used fifteen attempts. The activity request is refused here,
        // while the five player turns below still go through, so a window holds twenty attempts.
        assertFalse(dialogue.requestActivities(List.of(resident), 600, new NpcDialogue.Ticket(), decisions -> { }));
        for (int i = 0; i < 5; i++) assertTrue(plan(dialogue, new NpcDialogue.Ticket()));
        NpcDialogue.Ticket refused = new NpcDialogue.Ticket();
        // The window began at the clock's starting value. At 100 s plus 1 ns, 199.999… s of the
        // 300 s window remain, and the message shows this rounded up to 200 s.
        now.addAndGet(TimeUnit.SECONDS.toNanos(100) + 1);
        assertFalse(plan(dialogue, refused));
        assertEquals("Лимит запросов игры. Повторите через 200 с.", refused.failure);
        // Neither the refused turn nor the refused activity request reached the transport: 15 plus
        // 5 sends.
        assertEquals(20, sent.get());
        // The window restarts once five minutes have passed.
        now.addAndGet(TimeUnit.SECONDS.toNanos(200));
        // The clock is now 300 s plus 1 ns past the window's start.
        assertTrue(plan(dialogue, new NpcDialogue.Ticket()));

        // Ambient requests are spaced four seconds apart at queueing, and always give the local line.
        now.addAndGet(TimeUnit.SECONDS.toNanos(5));
        int before = sent.get();
        // request gives the local line straight away, whether or not a remote request is queued.
        NpcDialogue.Reply local = dialogue.request(NpcDialogue.Event.BUMP, NpcDialogue.Actor.LEV, reply -> { });
        assertEquals("Ой! Осторожнее.", local.line);
        // This second BUMP follows the first without any clock advance, so it is not sent; 200 ms
        // later only one send is counted.
        dialogue.request(NpcDialogue.Event.BUMP, NpcDialogue.Actor.LEV, reply -> { });
        Thread.sleep(200);
        assertEquals(before + 1, sent.get());
        dialogue.close();
    }

    /** Runs one player turn whose transport waits while [meanwhile] runs; true if the plan came back. */
    private boolean answeredAfter(NpcDialogue dialogue, Runnable meanwhile) throws InterruptedException {
        // The transport releases inTransport and then blocks on release. So meanwhile runs exactly
        // while the request is in flight, and release.release() lets the reply return. The wait
        // for the answer is 300 ms.
        CountDownLatch answered = new CountDownLatch(1);
        assertTrue(dialogue.requestPlan(context(), NpcDialogue.Actor.MIRA, new NpcDialogue.Ticket(),
                plan -> answered.countDown()));
        assertTrue(inTransport.tryAcquire(1, TimeUnit.SECONDS));
        meanwhile.run();
        release.release();
        return answered.await(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Both semaphores start with no permits; each test thread hands over one permit at a time.
     */
    private final Semaphore inTransport = new Semaphore(0);
    private final Semaphore release = new Semaphore(0);

    @Test
    public void staleTurnsGetNoPlan() throws Exception {
        NpcDialogue dialogue = new NpcDialogue(() -> "sk-aitunnel-x", (key, body) -> {
            inTransport.release();
            release.acquireUninterruptibly();
            return PLAN;
        }, now::get);
        dialogue.setEnabled(true);
        // 11 s in flight stays within the lifetime, so the plan arrives.
        assertTrue(answeredAfter(dialogue, () -> now.addAndGet(TimeUnit.SECONDS.toNanos(11))));
        // A reply that comes after the twelve-second lifetime, or after chat was switched off and
        // on again, is dropped.
        assertFalse(answeredAfter(dialogue, () -> now.addAndGet(TimeUnit.SECONDS.toNanos(12))));
        // Turning chat off and on again while the request is in flight drops the reply.
        assertFalse(answeredAfter(dialogue, () -> {
            dialogue.setEnabled(false);
            dialogue.setEnabled(true);
        }));
        NpcDialogue.Ticket cancelled = new NpcDialogue.Ticket();
        cancelled.cancel();
        // plan() returns false both when requestPlan refuses and when no plan arrives, so this
        // check does not tell the two apart.
        assertFalse(plan(dialogue, cancelled));
        dialogue.close();
    }
}
