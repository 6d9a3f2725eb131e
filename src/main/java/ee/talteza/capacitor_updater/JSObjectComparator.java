package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;

import java.util.Comparator;

/**
 * {@link Comparator} for {@link JSObject} entries, delegating to
 * {@link CapacitorUpdaterPlugin#compareJsObjects}.
 */
public final class JSObjectComparator implements Comparator {

    @SuppressWarnings("unchecked")
    @Override
    public final int compare(Object a, Object b) {
        // A non-JSObject argument throws ClassCastException. A null passes the casts and reaches
        // compareJsObjects as null.
        return CapacitorUpdaterPlugin.compareJsObjects((JSObject) a, (JSObject) b);
    }
}
