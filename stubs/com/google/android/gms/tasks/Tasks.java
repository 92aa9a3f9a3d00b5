// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks, not served by
// Maven Central): only the members the app calls. Tasks here are completed when they are handed out.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    /**
     * forException(null) here gives a task that counts as successful with a null result, unlike
     * Play services, which rejects a null exception.
     */
    public static <TResult> Task<TResult> forException(Exception e) {
        return new CompletedTask<>(null, e);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        CompletedTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public TResult getResult() {
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(CompletedTask.this);
                }
            });
            return this;
        }
    }
}
