/*
 * Repeatedly asks an injected Reader for a task's status, times itself with an injected clock and
 * pauses with an injected Sleeper, until the task reports completion or cancellation or a time
 * bound is hit. Each pass reads once, classifies the reply by HTTP status and JSON body, checks
 * the overall budget, and then sleeps. A 200 carrying stateValue drives the outcome. A 200 or 204
 * without it means the task is not registered yet, bounded by NOT_FOUND_GRACE_MS. Statuses 0, 429
 * and 5xx are retried, and any other status fails at once. requestTimeoutMs is not used by the
 * loop and is only exposed for whoever builds the Reader.
 */
package io.jenkins.plugins.appcircle.enterprise.app.store;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Waits for an Appcircle upload task to reach a terminal state by polling its
 * status endpoint, with guards around task lookup (retry transient failures,
 * bail out on a task that never appears, and stop on a fixed deadline).
 * <p>
 * The HTTP call is supplied as a {@link Reader}, so the loop has no knowledge of
 * the HTTP client. It maps Appcircle's numeric {@code stateValue} (3 = completed,
 * 2 = canceled, other values = still running).
 */
final class TaskStatusPoller
{

    /**
     * The values work out to a 2 s interval, a 10 minute overall budget and a 60 s wait for the
     * task to appear, so there are roughly 300 polls at most.
     */
    static final long POLL_INTERVAL_MS = 2000L;
    static final long TIMEOUT_MS = 600_000L;
    static final long NOT_FOUND_GRACE_MS = 60_000L;
    static final int REQUEST_TIMEOUT_MS = 30_000;

    private static final int TASK_CANCELED = 2;
    private static final int TASK_COMPLETED = 3;

    /** The supplied status check: fetches the task status and returns a {@link Reply}. */
    interface Reader
    {
        /**
         * An IOException thrown here is treated as a transient failure, not as an error that ends
         * the wait.
         */
        Reply read(String taskId) throws IOException;
    }

    /** Pauses between polls. Kept abstract so tests can advance time instantly. */
    interface Sleeper
    {
        void sleep(long millis) throws InterruptedException;
    }

    /** An HTTP response reduced to what the loop needs: the status code and body. */
    static final class Reply
    {
        /**
         * The loop also uses 0 internally to mean that no response was received.
         */
        final int httpStatus;
        final String body;

        Reply(int httpStatus, String body)
        {
            this.httpStatus = httpStatus;
            this.body = body;
        }
    }

    private final LongSupplier clock;
    private final Sleeper sleeper;
    private final int requestTimeoutMs;

    /** Production poller: wall-clock time, real sleep, default HTTP timeout. */
    TaskStatusPoller()
    {
        // Thread::sleep fits Sleeper because both may throw InterruptedException.
        this(System::currentTimeMillis, Thread::sleep, REQUEST_TIMEOUT_MS);
    }

    /** Test-friendly constructor that injects a controllable clock and sleeper. */
    TaskStatusPoller(LongSupplier clock, Sleeper sleeper)
    {
        this(clock, sleeper, REQUEST_TIMEOUT_MS);
    }

    /** Test-friendly constructor that also injects a controllable HTTP timeout. */
    TaskStatusPoller(LongSupplier clock, Sleeper sleeper, int requestTimeoutMs)
    {
        this.clock = clock;
        this.sleeper = sleeper;
        this.requestTimeoutMs = requestTimeoutMs;
    }

    /** Per-request HTTP timeout for this poller. */
    int requestTimeoutMs()
    {
        return requestTimeoutMs;
    }

    /**
     * Polls until the task completes successfully.
     *
     * @param taskId          the task id reported by the upload response
     * @param reader          fetches the task status
     * @param canceledMessage builds the error message when the task is canceled
     * @throws Exception on cancellation, a non-retryable status, lookup timeout, or if
     *                   the task does not complete within {@link #TIMEOUT_MS}
     */
    void waitForCompletion(String taskId, Reader reader, Function<String, String> canceledMessage) throws Exception
    {
        // A missing id fails before any request is made.
        if (taskId == null || taskId.isEmpty())
        {
            throw new Exception("Task ID is not found in the upload response");
        }

        long startedAt = clock.getAsLong();
        // Appears in the timeout message when no other state or transient status has been
        // recorded.
        String lastState = "not found";

        while (true)
        {
            // A failed read of the status endpoint counts as one poll without a
            // response instead of ending the wait; the time bounds keep the loop finite.
            int httpStatus;
            String body;
            try
            {
                Reply reply = reader.read(taskId);
                httpStatus = reply.httpStatus;
                body = reply.body;
            }
            catch (IOException transientError)
            {
                // Some blocking I/O throws IOException when the thread is interrupted; the
                // interrupt flag tells that case apart from a network failure.
                if (Thread.currentThread().isInterrupted())
                {
                    // An interrupted read ends the wait instead of being retried.
                    throw new InterruptedException("Status check of upload task " + taskId + " was interrupted.");
                }
                // The 0 sentinel routes this pass into the isTransient branch, where it is
                // recorded as "no response".
                httpStatus = 0;
                body = null;
            }
            // Elapsed is measured after the (possibly long) read, so the deadline
            // check below also accounts for the time spent reading.
            long elapsed = clock.getAsLong() - startedAt;

            // parse yields null for an empty or invalid body, so a 200 with an unparseable body is
            // handled like one with no state.
            JSONObject json = parse(body);
            if (httpStatus == 200 && json != null && json.has("stateValue"))
            {
                // A stateValue that is not an integer becomes -1 and is treated as still running.
                int stateValue = json.optInt("stateValue", -1);
                // When stateName is absent, the number is shown instead, for example "1".
                String stateName = json.optString("stateName", String.valueOf(stateValue));

                if (stateValue == TASK_COMPLETED)
                {
                    return;
                }
                if (stateValue == TASK_CANCELED)
                {
                    throw new Exception(canceledMessage.apply(stateName));
                }
                // Any other value means the task is still running; its name is kept for the
                // timeout message.
                lastState = stateName;
            }
            else if (httpStatus == 200 || httpStatus == 204)
            {
                // No state reported yet. Fail only if the task never appears within the grace.
                if (elapsed >= NOT_FOUND_GRACE_MS)
                {
                    // For example, a 204 at elapsed 61000 ms fails here, while one at 58000 ms
                    // keeps polling.
                    throw new Exception("Upload task " + taskId
                            + " was not found. Appcircle did not register the task within "
                            + (NOT_FOUND_GRACE_MS / 1000) + " seconds.");
                }
            }
            else if (isTransient(httpStatus))
            {
                // No usable reply: network failure (0), throttling (429) or a server
                // error. Record what we got back and keep polling.
                lastState = httpStatus == 0
                        ? "no response" : "HTTP " + httpStatus;
            }
            else
            {
                // Any other status is not retried.
                throw new Exception("Could not read the status of upload task " + taskId
                        + ": HTTP " + httpStatus + ".");
            }

            // Time budget check before sleeping another interval.
            if (elapsed + POLL_INTERVAL_MS > TIMEOUT_MS)
            {
                // For example, at elapsed 598500 ms, 598500 + 2000 = 600500 exceeds 600000, so the
                // wait fails here instead of sleeping past the budget.
                throw new Exception("Upload task " + taskId + " did not complete within "
                        + (TIMEOUT_MS / 60_000) + " minutes. Last state: " + lastState + ".");
            }

            // An InterruptedException from the sleeper propagates and ends the wait.
            sleeper.sleep(POLL_INTERVAL_MS);
        }
    }

    /** Statuses retried inside the budget: no reply, throttling, or server error. */
    private static boolean isTransient(int httpStatus)
    {
        // A 404 or 401 is not transient and fails on the first reply, while 503 is retried.
        return httpStatus == 0 || httpStatus == 429 || httpStatus >= 500;
    }

    private static JSONObject parse(String body)
    {
        if (body == null || body.isEmpty()) return null;
        try
        {
            // A body that is valid JSON but not an object, such as an array, throws JSONException
            // and yields null.
            return new JSONObject(body);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

}
