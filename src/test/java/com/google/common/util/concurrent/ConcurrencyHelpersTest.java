/*
 * Plain JUnit tests. The first two run lambdas through e.a and check run, get and cancel. The
 * third drives a RateLimiter made by d.a through a hand-written SleepingStopwatch, so time moves
 * only when the test moves it.
 */
package com.google.common.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The project's own future (e) and rate limiter (d.a), on the plain JVM. */
public class ConcurrencyHelpersTest {

    @Test
    public void futureRunsItsCallableOnceAndKeepsItsFailure() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The lambda counts its calls, so the result "run 1" and a count of 1 after two runs mean
        // the lambda ran only once.
        e<String> future = e.a(() -> "run " + calls.incrementAndGet());
        future.run();
        future.run();
        assertEquals("run 1", future.get());
        assertEquals(1, calls.get());

        // The test expects get to rethrow the lambda's exception wrapped in ExecutionException,
        // with the original as its cause.
        e<String> failing = e.a(() -> { throw new IllegalStateException("boom"); });
        failing.run();
        try {
            failing.get();
            fail();
        } catch (ExecutionException expected) {
            assertEquals("boom", expected.getCause().getMessage());
        }
    }

    @Test
    public void cancelWithInterruptStopsTheRunningThread() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean interrupted = new AtomicBoolean();
        e<Void> future = e.a(() -> {
            // The test waits on this latch so that cancel(true) comes only after the lambda has
            // begun sleeping.
            started.countDown();
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                interrupted.set(true);
            }
            return null;
        });
        Thread runner = new Thread(future);
        runner.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(future.cancel(true));
        // The join is bounded, so a missed interrupt fails the assertions below instead of hanging
        // for the full 10 s sleep.
        runner.join(5000);
        assertTrue(interrupted.get());
        assertTrue(future.isCancelled());
    }

    @Test
    public void rateLimiterHandsOutStoredPermitsWithoutWaiting() {
        final long[] now = {0};
        final List<Long> sleeps = new ArrayList<>();
        // A fake clock: readMicros returns now[0], and each sleep is recorded and advances now[0],
        // so no real time passes and every wait can be checked.
        RateLimiter.SleepingStopwatch clock = new RateLimiter.SleepingStopwatch() {
            @Override protected long readMicros() { return now[0]; }
            @Override protected void sleepMicrosUninterruptibly(long micros) { sleeps.add(micros); now[0] += micros; }
        };
        RateLimiter limiter = new d.a(clock, 2.0);
        limiter.setRate(1.0);

        now[0] += 10000000L; // idle for 10 s: at most 2 s worth of permits are stored
        limiter.acquire(3);   // 2 stored + 1 fresh: no wait now, the fresh one is paid by the next caller
        limiter.acquire(1);
        // At 1 permit per second, one permit costs 1,000,000 micros, which is exactly the last
        // recorded sleep.
        assertEquals(1000000L, (long) sleeps.get(sleeps.size() - 1));
    }
}
