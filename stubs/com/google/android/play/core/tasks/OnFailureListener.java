// Stand-in for the app-store library's failure listener of a task.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
