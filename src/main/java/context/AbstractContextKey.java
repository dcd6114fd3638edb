/*
 * Key that keeps a safe-cast function and the root of its base chain, matching itself or that root
 * and casting elements through the function.
 */
package context;

import functions.SafeCast;
import internal.Checks;

public abstract class AbstractContextKey implements Context.Key {

    private final SafeCast safeCast;
    private final Context.Key topmostKey;

    public AbstractContextKey(Context.Key baseKey, SafeCast safeCast) {
        Checks.checkParam(baseKey, "baseKey");
        Checks.checkParam(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Copying the base's topmostKey flattens chains: if B is based on plain key A and C on B,
        // C's topmostKey is A.
        this.topmostKey = baseKey instanceof AbstractContextKey ? ((AbstractContextKey) baseKey).topmostKey : baseKey;
    }

    public final boolean matchesKey(Context.Key key) {
        Checks.checkParam(key, "key");
        return key == this || this.topmostKey == key;
    }

    public final Context.Element castElement(Context.Element element) {
        Checks.checkParam(element, "element");
        return (Context.Element) this.safeCast.invoke(element);
    }
}
