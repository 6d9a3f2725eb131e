// Stand-in for the app-store library's task: a finished request whose listeners are called on the
// main thread.
package m3;

import android.os.Handler;
import android.os.Looper;

public final class StoreTask {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object result;
    private final Exception failure;

    public StoreTask(Object result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public StoreTask addOnSuccessListener(f_2 listener) {
        if (failure == null) main.post(() -> listener.g(result));
        return this;
    }

    public StoreTask addOnFailureListener(e_2 listener) {
        if (failure != null) main.post(() -> listener.p(failure));
        return this;
    }
}
