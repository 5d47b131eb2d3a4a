/*
 * Checks SimpleAsyncTask delivery under Robolectric. Results must reach the success consumer on
 * the main thread, and a thrown exception must reach the error consumer unchanged. A cancel must
 * reach the error consumer only. Each test records callback values in a list and polls the main
 * looper until the expected count appears.
 */
package com.talsano.surveys.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleAsyncTaskTest {
    /**
     * Results and errors go into one list, so tests can also detect unexpected extra deliveries.
     */
    private final List<Object> got = new ArrayList<>();

    // Callbacks are posted to the main looper: idle it until done, for five seconds at most.
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Returns quietly on timeout; the assertions that follow then report what is missing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void resultReachesSuccessCallbackOnMainThreadAlsoOnRunWithoutCallbacks() throws Exception {
        // A callback off the main thread records null instead of 42, so the final equality also
        // checks the thread.
        SimpleAsyncTask<Integer> task = SimpleAsyncTask.fromCallable(() -> 6 * 7)
                .run(result -> got.add(Thread.currentThread() == getMainLooper().getThread() ? result : null));
        await(() -> got.size() == 1);
        // No callbacks are passed here, yet a second 42 is expected, so the earlier success
        // consumer must be reused.
        task.run();
        await(() -> got.size() == 2);
        assertEquals(Arrays.asList(42, 42), got);
    }

    @Test
    public void exceptionReachesErrorHandler() throws Exception {
        IllegalStateException thrown = new IllegalStateException();
        // The same instance must arrive, not a wrapper.
        SimpleAsyncTask.fromCallable(() -> { throw thrown; }).run(got::add, got::add);
        await(() -> !got.isEmpty());
        assertEquals(Collections.singletonList(thrown), got);
    }

    @Test
    public void cancelReachesErrorHandlerOnly() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        SimpleAsyncTask<String> task = SimpleAsyncTask.fromCallable(() -> {
            started.countDown();
            // This sleep outlasts the five-second await, so the one delivery observed comes from
            // cancel.
            Thread.sleep(10_000);
            return "done";
        }).run(got::add, got::add);
        // Ensures cancel hits a task already running rather than a queued one.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        task.cancel();
        await(() -> !got.isEmpty());
        assertEquals(1, got.size());
        assertTrue(got.get(0) instanceof CancellationException);
    }
}
