package com.google.common.util.concurrent;

import com.google.common.annotations.GwtCompatible;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A {@link Runnable} that runs at most once and whose running thread can be interrupted.
 */
@GwtCompatible abstract class b implements Runnable {
  // Claims the runner field; only the first thread to set it runs the task.
  private static final AtomicReferenceFieldUpdater<b, Thread> RUNNER =
      AtomicReferenceFieldUpdater.newUpdater(b.class, Thread.class, "runner");

  /** The thread executing the task. */
  private volatile Thread runner;
  /**
   * Set by interruptTask() only after the interrupt attempt; run() spins on this when
   * wasInterrupted() is true, so the runner cannot return before the interrupt is delivered.
   */
  private volatile boolean doneInterrupting;

  @Override
  public final void run() {
    // Only the thread that wins this swap from null runs runInterruptibly(); every later or
    // concurrent call to run() returns without doing anything.
    if (RUNNER.compareAndSet(this, null, Thread.currentThread())) {
      try {
        runInterruptibly();
      } finally {
        if (wasInterrupted()) {
          // Wait until interruptTask() has finished interrupting the runner.
          while (!doneInterrupting) {
            Thread.yield();
          }
        }
      }
    }
  }

  final void interruptTask() {
    Thread localRunner = runner;
    if (localRunner != null) {
      localRunner.interrupt();
    }
    doneInterrupting = true;
  }

  /** Runs the task itself. This will be called on the {@link #run()} thread. */
  abstract void runInterruptibly();

  /** Whether {@link #run()} should wait for {@link #interruptTask()} to finish. */
  abstract boolean wasInterrupted();
}
