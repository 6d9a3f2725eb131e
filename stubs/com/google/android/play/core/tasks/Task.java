// Stand-in for the app-store library's task: a finished request whose listeners are called on the
// main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Not generic here, unlike Play Core's abstract Task<ResultT>.
 */
public final class Task {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object result;
    private final Exception failure;

    public Task(Object result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public Task addOnSuccessListener(OnSuccessListener listener) {
        if (failure == null) main.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task addOnFailureListener(OnFailureListener listener) {
        if (failure != null) main.post(() -> listener.onFailure(failure));
        return this;
    }
}
