// Part of the Google Play services client stand-in (no counterpart in the real library): the one
// PendingResult implementation the stand-in APIs return. The work runs when the result is first
// awaited (on the caller's thread for await(), on a helper thread for await(time, unit)) and its
// outcome is kept for later awaits.
package com.google.android.gms.common.api;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class StandInPendingResult<R extends Result> extends PendingResult<R> {

    /** Turns a failed Status into a result of the expected type. */
    public interface FailureFactory<R extends Result> {
        R create(Status status);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private int count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "gms-stand-in-" + (++count));
            t.setDaemon(true);
            return t;
        }
    });

    private final Callable<R> work;
    private final FailureFactory<R> failure;
    private Future<R> future;
    private R result;

    private StandInPendingResult(Callable<R> work, FailureFactory<R> failure, R ready) {
        this.work = work;
        this.failure = failure;
        this.result = ready;
    }

    /** A result computed by work; an exception thrown by it becomes a failed Status. */
    public static <R extends Result> StandInPendingResult<R> of(Callable<R> work, FailureFactory<R> failure) {
        return new StandInPendingResult<>(work, failure, null);
    }

    /** A result that is ready now. */
    public static <R extends Result> StandInPendingResult<R> done(R result) {
        return new StandInPendingResult<>(null, null, result);
    }

    @Override
    public synchronized R await() {
        if (result != null) {
            return result;
        }
        if (future != null) {
            try {
                result = future.get();
            } catch (ExecutionException e) {
                result = failed(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return failure.create(new Status(CommonStatusCodes.INTERNAL_ERROR, "interrupted"));
            }
            return result;
        }
        try {
            result = work.call();
        } catch (Exception e) {
            result = failed(e);
        }
        return result;
    }

    @Override
    public synchronized R await(long time, TimeUnit unit) {
        if (result != null) {
            return result;
        }
        if (future == null) {
            future = EXECUTOR.submit(work);
        }
        try {
            result = future.get(time, unit);
        } catch (ExecutionException e) {
            result = failed(e.getCause());
        } catch (TimeoutException e) {
            // Not kept: a later await may still get the real result.
            return failure.create(new Status(CommonStatusCodes.TIMEOUT, "timed out after " + time + " " + unit));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failure.create(new Status(CommonStatusCodes.INTERNAL_ERROR, "interrupted"));
        }
        return result;
    }

    private R failed(Throwable t) {
        int code = (t instanceof java.io.IOException) ? CommonStatusCodes.NETWORK_ERROR : CommonStatusCodes.INTERNAL_ERROR;
        return failure.create(new Status(code, String.valueOf(t)));
    }
}
