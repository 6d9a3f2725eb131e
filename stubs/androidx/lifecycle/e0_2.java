// Stand-in for androidx.lifecycle's Observer.
package androidx.lifecycle;

public interface e0_2<T> {
    void onChanged(T value);
}
