/*
 * Serializable singleton context holding no elements: fold returns initial, get returns null,
 * minusKey returns itself.
 */
package context;

import functions.Operation;
import internal.Checks;

import java.io.Serializable;

public final class EmptyContext implements Context, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }

    /**
     * Deserialization returns INSTANCE instead of a new copy, so the one-instance rule survives
     * serialization.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public <R> R fold(R initial, Operation operation) {
        // The operation is checked even though it is never applied.
        Checks.checkParam(operation, "operation");
        return initial;
    }

    @Override
    public <E extends Context.Element> E get(Context.Key key) {
        Checks.checkParam(key, "key");
        return null;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public Context minusKey(Context.Key key) {
        Checks.checkParam(key, "key");
        return this;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
