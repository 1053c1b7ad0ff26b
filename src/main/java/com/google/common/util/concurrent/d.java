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
  double storedPermits;

  /**
   * The maximum number of stored permits.
   */
  double maxPermits;

  /**
   * The interval between two unit requests, at our stable rate. E.g., a stable rate of 5 permits
   * per second has a stable interval of 200ms.
   */
  double stableIntervalMicros;

  /**
   * The time when the next request (no matter its size) will be granted. After granting a request,
   * this is pushed further in the future. Large requests push this further than small requests.
   */
  private long nextFreeTicketMicros = 0L; // could be either in the past or future

  private d(RateLimiter.SleepingStopwatch stopwatch) {
    super(stopwatch);
  }

  @Override final void doSetRate(double permitsPerSecond, long nowMicros) {
    // Stored permits accrue at the old interval before it changes.
    resync(nowMicros);
    this.stableIntervalMicros = TimeUnit.SECONDS.toMicros(1L) / permitsPerSecond;
    doSetRate(permitsPerSecond, stableIntervalMicros);
  }

  abstract void doSetRate(double permitsPerSecond, double stableIntervalMicros);

  @Override final double doGetRate() {
    return TimeUnit.SECONDS.toMicros(1L) / stableIntervalMicros;
  }

  @Override final long queryEarliestAvailable(long nowMicros) {
    return nextFreeTicketMicros;
  }

  /**
   * Returns the previous free-ticket time, so this caller waits only for earlier requests; its own
   * cost is pushed onto the next request.
   */
  @Override final long reserveEarliestAvailable(int requiredPermits, long nowMicros) {
    resync(nowMicros);
    long returnValue = nextFreeTicketMicros;
    // Stored permits are spent first; e.g. asking for 3 with 1.0 stored spends 1 stored and 2
    // fresh, adding 2 * stableIntervalMicros to the wait.
    double storedPermitsToSpend = Math.min(requiredPermits, this.storedPermits);
    double freshPermits = requiredPermits - storedPermitsToSpend;
    long waitMicros =

    storedPermitsToWaitTime(this.storedPermits, storedPermitsToSpend)
        + (long) (freshPermits * stableIntervalMicros);

    try
    {
        this.nextFreeTicketMicros = LongMath.checkedAdd(nextFreeTicketMicros, waitMicros);
    }
    catch (ArithmeticException e)
    {
        // On overflow the next free ticket saturates at the largest long.
        this.nextFreeTicketMicros = Long.MAX_VALUE;
    }

    this.storedPermits -= storedPermitsToSpend;
    return returnValue;
  }

  void resync(long nowMicros) {
    // if the next free ticket is in the past, update the stored permits to the correct value
    if (nowMicros > nextFreeTicketMicros) {
      // E.g. with coolDownIntervalMicros() = 200,000 micros and 1,000,000 micros idle, 5 permits
      // accrue, capped at maxPermits.
      double newPermits = (nowMicros - nextFreeTicketMicros) / coolDownIntervalMicros();
      storedPermits = Math.min(maxPermits, storedPermits + newPermits);
      nextFreeTicketMicros = nowMicros;
    }
  }

  /** Returns the amount of time to wait for the given number of stored permits. */
  abstract long storedPermitsToWaitTime(double storedPermits, double permitsToTake);

  /**
   * Returns the number of microseconds during cooldown that we have to wait to get a new permit.
   */
  abstract double coolDownIntervalMicros();

  /**
   * Stores up to {@link #maxBurstSeconds} seconds' worth of permits while unused and serves them
   * without delay.
   */
  static final class a extends d {
    /** The work (permits) of how many seconds can be saved up if this RateLimiter is unused. */
    final double maxBurstSeconds;

    a(RateLimiter.SleepingStopwatch clock, double maxBurstSeconds) {
      super(clock);
      this.maxBurstSeconds = maxBurstSeconds;
    }

    @Override
    void doSetRate(double permitsPerSecond, double stableIntervalMicros) {
      double oldMaxPermits = maxPermits;
      maxPermits = maxBurstSeconds * permitsPerSecond;
      if (oldMaxPermits == Double.POSITIVE_INFINITY) {
        // if we don't special-case this, we would get stored permits == NaN, below
        storedPermits = maxPermits;
      } else {
        // Keeps the same fraction of the maximum; e.g. 2 of 10 stored becomes 4 when the maximum
        // grows to 20.
        storedPermits =
            (oldMaxPermits == 0.0)
                ? 0.0 // initial state
                : storedPermits * maxPermits / oldMaxPermits;
      }
    }

    @Override
    long storedPermitsToWaitTime(double storedPermits, double permitsToTake) {
      // Stored permits are handed out with no extra wait.
      return 0L;
    }

    @Override
    double coolDownIntervalMicros() {
      // Idle time refills permits at the stable rate.
      return stableIntervalMicros;
    }
  }
}
