// Stand-in for the app-store library's success listener of a task.
package com.google.android.play.core.tasks;

public interface OnSuccessListener {
    /**
     * Not generic here, unlike Play Core's OnSuccessListener<ResultT>.
     */
    void onSuccess(Object result);
}
