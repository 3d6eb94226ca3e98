/*
 * Drives TaskStatusPoller.waitForCompletion with scripted status replies and a fake clock. JUnit
 * makes a new instance for each test, so now and reads start at zero every time. Each scenario
 * checks either how many reads happened or how far the clock moved, which shows whether the poller
 * retried, stopped at once or waited out a bound. The scenarios cover completion, cancellation, a
 * missing state, transient failures, other HTTP errors, the overall time limit, an empty task id
 * and interruption.
 */
package io.jenkins.plugins.appcircle.enterprise.app.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Tests of {@link TaskStatusPoller#waitForCompletion}, on a fake clock that only the sleeper moves.
 */
class TaskStatusPollerTest
{
    /**
     * These bodies match the ones AppcircleServer sends. The poller's messages quote the
     * stateName.
     */
    private static final String RUNNING = "{\"stateValue\":1,\"stateName\":\"Running\"}";
    private static final String COMPLETED = "{\"stateValue\":3,\"stateName\":\"Completed\"}";

    private long now;
    private int reads;
    /**
     * No real time passes. Each sleep moves now forward by exactly the requested milliseconds, so
     * now equals the total time slept.
     */
    private final TaskStatusPoller poller = new TaskStatusPoller(() -> now, millis -> now += millis);

    /** A reader that answers the given replies in turn, repeating the last one; null throws an IOException. */
    private TaskStatusPoller.Reader replies(TaskStatusPoller.Reply... replies)
    {
        return taskId ->
        {
            // The index is clamped to the last reply. With two replies, reads 0 and 1 return them
            // in order, and reads 2, 3 and so on keep returning the second one.
            TaskStatusPoller.Reply reply = replies[Math.min(reads++, replies.length - 1)];
            // A null entry stands for a network failure on that read.
            if (reply == null) throw new IOException("connection reset");
            return reply;
        };
    }

    private static TaskStatusPoller.Reply reply(int httpStatus, String body)
    {
        return new TaskStatusPoller.Reply(httpStatus, body);
    }

    private Exception failure(TaskStatusPoller.Reader reader)
    {
        // The cancel message has the form "canceled: " followed by the state name, so tests can
        // compare the exception text with it exactly.
        return assertThrows(Exception.class, () -> poller.waitForCompletion("t1", reader, state -> "canceled: " + state));
    }

    @Test
    void completesAfterRunning() throws Exception
    {
        poller.waitForCompletion("t1", replies(reply(200, RUNNING), reply(200, COMPLETED)), state -> state);
        assertEquals(2, reads);
    }

    @Test
    void canceledThrowsTheCanceledMessage()
    {
        // The message is exactly what the cancel function returned for the state name Canceled.
        assertEquals("canceled: Canceled", failure(replies(reply(200, "{\"stateValue\":2,\"stateName\":\"Canceled\"}"))).getMessage());
    }

    @Test
    void missingStateFailsOnlyAfterTheGrace()
    {
        // Neither an empty 200 body nor a 204 with no body gives a state. The second reply
        // repeats, so the poller keeps reading until the grace period runs out.
        Exception e = failure(replies(reply(200, ""), reply(204, null)));
        assertTrue(e.getMessage().contains("was not found"), e.getMessage());
        // Equality, not just at least, shows that the sleeps add up to exactly NOT_FOUND_GRACE_MS
        // before the poller gives up.
        assertEquals(TaskStatusPoller.NOT_FOUND_GRACE_MS, now);
    }

    @Test
    void transientFailuresAreRetried() throws Exception
    {
        // An IOException, a 429 and a 503 come in turn, and then Completed. Four reads show that
        // each transient failure led to one more read.
        poller.waitForCompletion("t1", replies(null, reply(429, ""),
                reply(503, ""), reply(200, COMPLETED)), state -> state);
        assertEquals(4, reads);
    }

    @Test
    void otherStatusFailsAtOnce()
    {
        // A 404 is not retried. The message names the task and the status.
        assertEquals("Could not read the status of upload task t1: HTTP 404.",
                failure(replies(reply(404, ""))).getMessage());
        assertEquals(1, reads);
    }

    @Test
    void overallBoundFailsWithTheLastState()
    {
        Exception e = failure(replies(reply(200, RUNNING)));
        // Running repeats forever, so only the overall bound can end the wait. The failure quotes
        // the last state it saw.
        assertTrue(e.getMessage().endsWith("did not complete within 10 minutes. Last state: Running."), e.getMessage());
        // The fake clock never goes past TIMEOUT_MS, which shows the poller does not sleep beyond
        // its bound.
        assertTrue(now <= TaskStatusPoller.TIMEOUT_MS);
    }

    @Test
    void emptyTaskIdFailsBeforeAnyRead()
    {
        // An empty id is rejected before the reader is called, as reads staying at 0 shows.
        assertThrows(Exception.class, () -> poller.waitForCompletion("", replies(reply(200, COMPLETED)), state -> state));
        assertEquals(0, reads);
    }

    @Test
    void interruptedReadEndsTheWait()
    {
        TaskStatusPoller.Reader interrupted = taskId ->
        {
            // Setting the interrupt flag and then throwing IOException is what an interrupted
            // blocking read can look like. The poller must report InterruptedException here and
            // not retry as it would for a transient failure.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        };
        assertThrows(InterruptedException.class, () -> poller.waitForCompletion("t1", interrupted, state -> state));
        // Thread.interrupted() checks that the flag stayed set, and it also clears the flag so it
        // does not carry over into later tests on this thread.
        assertTrue(Thread.interrupted());
    }
}
