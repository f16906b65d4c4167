/*
 * Checks two runtime pieces under Robolectric: SafeLoggingExecutor keeps running commands after
 * one throws and logs that exception, and closing a TransportRuntimeComponent closes its event
 * store without asking for the runtime.
 */
package com.google.android.datatransport.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuntimePiecesTest {

    @Test
    public void executorLogsAThrowingCommandAndRunsTheNext() {
        RuntimeException failure = new IllegalStateException("boom");
        List<String> ran = new ArrayList<>();
        // Runnable::run as the delegate runs each command at once on the test thread, so both
        // calls to execute finish before the asserts.
        SafeLoggingExecutor executor = new SafeLoggingExecutor(Runnable::run);

        executor.execute(() -> {
            throw failure;
        });
        executor.execute(() -> ran.add("next"));

        assertEquals(List.of("next"), ran);
        // Passes only if some captured log entry holds this very exception object, compared by
        // identity.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.throwable == failure));
    }

    @Test
    public void closeClosesTheEventStoreOnly() throws Exception {
        List<String> calls = new ArrayList<>();
        // The proxy implements EventStore by recording each called method's name and returning
        // null, so any call other than close would show up in calls.
        EventStore store = (EventStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EventStore.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        TransportRuntimeComponent component = new TransportRuntimeComponent() {
            @Override
            TransportRuntime getTransportRuntime() {
                // Throwing here fails the test if close asks for the runtime at all.
                throw new AssertionError("the runtime is not closed");
            }

            @Override
            EventStore getEventStore() {
                return store;
            }
        };

        component.close();

        assertEquals(List.of("close"), calls);
    }
}
