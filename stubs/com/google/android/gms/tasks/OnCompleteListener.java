// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks, not served by
// Maven Central): only the members the app calls. Tasks here are completed when they are handed out.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
