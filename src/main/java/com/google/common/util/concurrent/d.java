package com.google.common.util.concurrent;

import com.google.common.math.LongMath;

import java.util.concurrent.TimeUnit;

/**
 * A {@link RateLimiter} that saves up permits while it is unused and hands them out before
 * waiting for fresh ones.
 */
abstract class d extends RateLimiter {
  /**
   * The currently stored permits.
   */
  double a;

  /**
   * The maximum number of stored permits.
   */
  double b;

  /**
   * The interval between two unit requests, at our stable rate. E.g., a stable rate of 5 permits
   * per second has a stable interval of 200ms.
   */
  double c;

  /**
   * The time when the next request (no matter its size) will be granted. After granting a request,
   * this is pushed further in the future. Large requests push this further than small requests.
   */
  private long d = 0L; // could be either in the past or future

  private d(RateLimiter.SleepingStopwatch stopwatch) {
    super(stopwatch);
  }

  @Override final void doSetRate(double permitsPerSecond, long nowMicros) {
    // Stored permits accrue at the old interval before it changes.
    b(nowMicros);
    this.c = TimeUnit.SECONDS.toMicros(1L) / permitsPerSecond;
    a(permitsPerSecond, c);
  }

  abstract void a(double permitsPerSecond, double stableIntervalMicros);

  @Override final double doGetRate() {
    return TimeUnit.SECONDS.toMicros(1L) / c;
  }

  @Override final long queryEarliestAvailable(long nowMicros) {
    return d;
  }

  /**
   * Returns the previous free-ticket time, so this caller waits only for earlier requests; its own
   * cost is pushed onto the next request.
   */
  @Override final long reserveEarliestAvailable(int requiredPermits, long nowMicros) {
    b(nowMicros);
    long returnValue = d;
    // Stored permits are spent first; e.g. asking for 3 with 1.0 stored spends 1 stored and 2
    // fresh, adding 2 * c to the wait.
    double storedPermitsToSpend = Math.min(requiredPermits, this.a);
    double freshPermits = requiredPermits - storedPermitsToSpend;
    long waitMicros =

    b(this.a, storedPermitsToSpend)
        + (long) (freshPermits * c);

    try
    {
        this.d = LongMath.checkedAdd(d, waitMicros);
    }
    catch (ArithmeticException e)
    {
        // On overflow the next free ticket saturates at the largest long.
        this.d = Long.MAX_VALUE;
    }

    this.a -= storedPermitsToSpend;
    return returnValue;
  }

  void b(long nowMicros) {
    // if the next free ticket is in the past, update the stored permits to the correct value
    if (nowMicros > d) {
      // E.g. with e() = 200,000 micros and 1,000,000 micros idle, 5 permits accrue, capped at b.
      double newPermits = (nowMicros - d) / e();
      a = Math.min(b, a + newPermits);
      d = nowMicros;
    }
  }

  /** Returns the amount of time to wait for the given number of stored permits. */
  abstract long b(double storedPermits, double permitsToTake);

  /**
   * Returns the number of microseconds during cooldown that we have to wait to get a new permit.
   */
  abstract double e();

  /**
   * Stores up to {@link #d} seconds' worth of permits while unused and serves them without delay.
   */
  static final class a extends d {
    /** The work (permits) of how many seconds can be saved up if this RateLimiter is unused. */
    final double d;

    a(RateLimiter.SleepingStopwatch clock, double maxBurstSeconds) {
      super(clock);
      this.d = maxBurstSeconds;
    }

    @Override
    void a(double permitsPerSecond, double stableIntervalMicros) {
      double oldMaxPermits = b;
      b = d * permitsPerSecond;
      if (oldMaxPermits == Double.POSITIVE_INFINITY) {
        // if we don't special-case this, we would get stored permits == NaN, below
        a = b;
      } else {
        // Keeps the same fraction of the maximum; e.g. 2 of 10 stored becomes 4 when the maximum
        // grows to 20.
        a =
            (oldMaxPermits == 0.0)
                ? 0.0 // initial state
                : a * b / oldMaxPermits;
      }
    }

    @Override
    long b(double storedPermits, double permitsToTake) {
      // Stored permits are handed out with no extra wait.
      return 0L;
    }

    @Override
    double e() {
      // Idle time refills permits at the stable rate.
      return c;
    }
  }
}
