/*
 * Runs a Callable in a fresh Android AsyncTask on the shared thread pool and delivers its outcome
 * on the main thread to optional success and error consumers. Each run stores the callbacks it is
 * given, builds a task and starts it through the New Relic wrapper, keeping the task so cancel can
 * interrupt it. A thrown exception or a cancellation goes to the error consumer instead of the
 * success one.
 */
package com.talsano.surveys.utils;

import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Runs a {@link Callable} on the AsyncTask thread pool and reports its result or error to callbacks.
 */
public class SimpleAsyncTask<T> {
    private AsyncTask<Void, Void, T> wrappedAsyncTask;
    Callable<? extends T> mainFunctionBlock;
    Consumer<? super T> successCallback;
    Consumer<? super Throwable> errorHandler;

    public static <T> SimpleAsyncTask<T> fromCallable(Callable<? extends T> callable) {
        return new SimpleAsyncTask<T>(callable);
    }

    private SimpleAsyncTask(Callable<? extends T> mainFunctionBlock) {
        this.mainFunctionBlock = mainFunctionBlock;
    }

    /**
     * With no callbacks the result and any error are dropped. Every run call starts a new task and
     * replaces the reference that cancel uses.
     */
    public SimpleAsyncTask<T> run() {
        wrappedAsyncTask = execute(buildAsyncTask(), AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }

    public SimpleAsyncTask<T> run(Consumer<? super T> successCallback) {
        this.successCallback = successCallback;

        wrappedAsyncTask = execute(buildAsyncTask(), AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }

    public SimpleAsyncTask<T> run(Consumer<? super T> successCallback, Consumer<? super Throwable> errorHandler) {
        this.successCallback = successCallback;
        this.errorHandler = errorHandler;

        wrappedAsyncTask = execute(buildAsyncTask(), AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }

    public void cancel() {
        // Before the first run there is no task, so cancel does nothing.
        if (wrappedAsyncTask != null) {
            wrappedAsyncTask.cancel(true);
        }
    }

    // Starts the task through the New Relic instrumentation wrapper
    @SuppressWarnings("unchecked")
    private AsyncTask<Void, Void, T> execute(AsyncTask<Void, Void, T> task, Executor executor) {
        return AsyncTaskInstrumentation.executeOnExecutor(task, executor, new Void[0]);
    }

    private AsyncTask<Void, Void, T> buildAsyncTask() {
        return new AsyncTask<Void, Void, T>() {
            // Holds the exception per task, carrying it from the background thread to
            // onPostExecute.
            private Throwable caughtException = null;

            @Override
            protected T doInBackground(Void... voids) {
                try {
                    return mainFunctionBlock.call();
                } catch (Exception exception) {
                    // Only Exception is caught here. The null result is never passed to
                    // successCallback, because caughtException is now set.
                    caughtException = exception;
                    return null;
                }
            }

            @Override
            protected void onCancelled(T t) {
                // Routing through onPostExecute lets a cancelled task report a
                // CancellationException to errorHandler, replacing any exception the call threw.
                onPostExecute(t);
            }

            @Override
            protected void onPostExecute(T t) {
                if (isCancelled()) {
                    caughtException = new CancellationException();
                }
                if (caughtException == null) {
                    if (successCallback != null) {
                        successCallback.accept(t);
                    }

                } else if (errorHandler != null) {
                    errorHandler.accept(caughtException);
                }
            }
        };
    }
}
