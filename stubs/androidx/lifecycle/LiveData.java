// Stand-in for androidx.lifecycle's LiveData: a value whose changes reach its observers on the main
// thread; an observer added while a value is held gets it at once.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveData<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();
    private volatile T value;

    public void observeForever(Observer<T> observer) {
        observers.add(observer);
        if (value != null) observer.onChanged(value);
    }

    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }

    protected void setValue(T newValue) {
        value = newValue;
        for (Observer<T> observer : observers) observer.onChanged(newValue);
    }

    /** From any thread: each value is delivered on the main thread, in order. */
    protected void postValue(T newValue) {
        // Each posted value is delivered, unlike LiveData, which delivers only the last value
        // posted before the main thread runs.
        main.post(() -> setValue(newValue));
    }
}
