// Stand-in for androidx.lifecycle's Observer.
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
