package com.google.common.util.concurrent;

import com.google.common.annotations.GwtCompatible;
import com.google.common.annotations.GwtIncompatible;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.RunnableFuture;

import javax.annotation.Nullable;

/**
 * A future that delegates to an underlying {@link Callable} or
 * {@link Runnable}.
 */
@GwtCompatible
class e<V> extends AbstractFuture.TrustedFuture<V> implements RunnableFuture<V> {
  /**
   * Set to null once the future completes, which turns run() and interruptTask() into no-ops.
   */
  private e<V>.TrustedFutureInterruptibleTask task;

  /**
   * Creates an {@code e} from a {@code Callable}.
   */
  static <V> e<V> a(Callable<V> callable) {
    return new e<V>(callable);
  }

  /**
   * Creates an {@code e} from a {@code Runnable} and a {@code result}.
   */
  static <V> e<V> a(Runnable runnable, @Nullable V result) {
    return new e<V>(Executors.callable(runnable, result));
  }

  e(Callable<V> callable) {
    // A null callable is rejected here, at construction.
    this.task = new TrustedFutureInterruptibleTask(callable);
  }

  @Override
  public void run() {
    e<V>.TrustedFutureInterruptibleTask localTask = task;
    if (localTask != null) {
      localTask.run();
    }
  }

  @Override
  protected final void afterDone() {
    super.afterDone();
    // Clear the task reference once the future is done.
    this.task = null;
  }

  @Override @GwtIncompatible
  protected final void interruptTask() {
    e<V>.TrustedFutureInterruptibleTask localTask = task;
    if (localTask != null) {
      // Interruption goes through the task's interruptTask(), which also releases a run() that is
      // waiting for it.
      localTask.interruptTask();
    }
  }

  final private class TrustedFutureInterruptibleTask extends com.google.common.util.concurrent.b {
    private final Callable<V> callable;

    TrustedFutureInterruptibleTask(Callable<V> callable) {
      this.callable = Preconditions.checkNotNull(callable);
    }

    @Override
    void runInterruptibly() {
      // Skips the call if the future already completed, for example by being cancelled first.
      if (!e.this.isDone()) {
        try {
          e.this.set(callable.call());
        } catch (Throwable t) {
          // Any Throwable from the callable completes the future with that failure.
          e.this.setException(t);
        }
      }
    }

    @Override
    boolean wasInterrupted() {
      return e.this.wasInterrupted();
    }
  }
}
