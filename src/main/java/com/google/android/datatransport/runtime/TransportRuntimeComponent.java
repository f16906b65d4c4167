package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

abstract class TransportRuntimeComponent implements Closeable {

  abstract TransportRuntime getTransportRuntime();

  abstract EventStore getEventStore();

  @Override
  public void close() throws IOException {
    // Closing releases only the event store from getEventStore(); the runtime from
    // getTransportRuntime() is not closed here.
    getEventStore().close();
  }

  interface Builder {
    Builder setApplicationContext(Context applicationContext);

    TransportRuntimeComponent build();
  }
}
