package com.google.android.datatransport.runtime;

import com.google.android.datatransport.runtime.logging.Logging;

import java.util.concurrent.Executor;

/** An {@link Executor} that logs and suppresses exceptions thrown from its commands. */
class f implements Executor {

  /** The delegate executing the commands. */
  private final Executor b;

  /**
   * Creates a new instance of {@link f} that wraps the given {@code delegate} to suppress
   * exceptions thrown from the commands.
   */
  f(Executor delegate) {
    // The delegate is kept as given; every command passed to execute is wrapped before it reaches
    // it.
    this.b = delegate;
  }

  @Override
  public void execute(Runnable command) {
    // Wrapping each command means an exception it throws is logged here rather than propagating on
    // the delegate's thread.
    b.execute(new a(command));
  }

  // in case for some strange reason handlers throw exceptions, catch them and log
  static class a implements Runnable {
    private final Runnable b;

    a(Runnable task) {
      this.b = task;
    }

    @Override
    public void run() {
      try {
        b.run();
      } catch (Exception e) {
        Logging.e("Executor", "Background execution failure.", e);
      }
    }
  }
}
