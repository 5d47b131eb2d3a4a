/*
 * Runs one successful and one failing task, then idles the main looper until both callbacks have
 * printed and counted themselves.
 */
package com.talsano.surveys.utils;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs one task that computes a value and one that throws, and prints what their callbacks receive.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleAsyncTaskExample {
    /**
     * Counts delivered callbacks. The polling loop stops once two arrive, or after 500 rounds of
     * 10 ms.
     */
    private int reported;

    @Test
    public void run() throws InterruptedException {
        String input = "surveys";
        // "surveys" has length 7, so the success callback prints 70.
        SimpleAsyncTask.fromCallable(() -> input.length() * 10).run(result -> {
            System.out.println("result: " + result);
            reported++;
        });
        // Integer.parseInt throws NumberFormatException on "surveys". Only the error handler is
        // supplied; the success slot is null.
        SimpleAsyncTask.fromCallable(() -> Integer.parseInt(input)).run(null, error -> {
            System.out.println("error: " + error);
            reported++;
        });
        // Robolectric's main looper runs the posted callbacks when idled.
        for (int i = 0; i < 500 && reported < 2; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
