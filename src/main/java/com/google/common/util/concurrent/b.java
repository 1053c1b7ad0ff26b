package com.google.common.util.concurrent;

import com.google.common.annotations.GwtCompatible;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A {@link Runnable} that runs at most once and whose running thread can be interrupted.
 */
@GwtCompatible abstract class b implements Runnable {
  // Claims the runner field; only the first thread to set it runs the task.
  private static final AtomicReferenceFieldUpdater<b, Thread> a =
      AtomicReferenceFieldUpdater.newUpdater(b.class, Thread.class, "b");

  /** The thread executing the task. */
  private volatile Thread b;
  /**
   * Set by c() only after the interrupt attempt; run() spins on this when b() is true, so the
   * runner cannot return before the interrupt is delivered.
   */
  private volatile boolean c;

  @Override
  public final void run() {
    // Only the thread that wins this swap from null runs a(); every later or concurrent call to
    // run() returns without doing anything.
    if (a.compareAndSet(this, null, Thread.currentThread())) {
      try {
        a();
      } finally {
        if (b()) {
          // Wait until c() has finished interrupting the runner.
          while (!c) {
            Thread.yield();
          }
        }
      }
    }
  }

  final void c() {
    Thread localRunner = b;
    if (localRunner != null) {
      localRunner.interrupt();
    }
    c = true;
  }

  /** Runs the task itself. This will be called on the {@link #run()} thread. */
  abstract void a();

  /** Whether {@link #run()} should wait for {@link #c()} to finish. */
  abstract boolean b();
}
