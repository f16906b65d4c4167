package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

abstract class k implements Closeable {

  abstract TransportRuntime u();

  abstract EventStore r();

  @Override
  public void close() throws IOException {
    // Closing releases only the event store from r(); the runtime from u() is not closed here.
    r().close();
  }

  interface a {
    a a(Context applicationContext);

    k build();
  }
}
