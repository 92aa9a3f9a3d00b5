// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks, not served by
// Maven Central): only the members the app calls. Tasks here are completed when they are handed out.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    /** The listener runs on the main thread. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
