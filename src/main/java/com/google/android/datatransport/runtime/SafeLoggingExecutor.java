package com.google.android.datatransport.runtime;

import com.google.android.datatransport.runtime.logging.Logging;

import java.util.concurrent.Executor;

/** An {@link Executor} that logs and suppresses exceptions thrown from its commands. */
class SafeLoggingExecutor implements Executor {

  /** The delegate executing the commands. */
  private final Executor delegate;

  /**
   * Creates a new instance of {@link SafeLoggingExecutor} that wraps the given {@code delegate} to
   * suppress exceptions thrown from the commands.
   */
  SafeLoggingExecutor(Executor delegate) {
    // The delegate is kept as given; every command passed to execute is wrapped before it reaches
    // it.
    this.delegate = delegate;
  }

  @Override
  public void execute(Runnable command) {
    // Wrapping each command means an exception it throws is logged here rather than propagating on
    // the delegate's thread.
    delegate.execute(new SafeLoggingRunnable(command));
  }

  // in case for some strange reason handlers throw exceptions, catch them and log
  static class SafeLoggingRunnable implements Runnable {
    private final Runnable delegate;

    SafeLoggingRunnable(Runnable task) {
      this.delegate = task;
    }

    @Override
    public void run() {
      try {
        delegate.run();
      } catch (Exception e) {
        Logging.e("Executor", "Background execution failure.", e);
      }
    }
  }
}
