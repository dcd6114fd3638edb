/*
 * A context element that holds one non-null key and hands fold, get, minusKey and plus to
 * Context.Element.DefaultImpls, passing itself as the element.
 */
package context;

import functions.Operation;
import internal.Checks;

public abstract class AbstractContextElement implements Context.Element {

    private final Context.Key key;

    public AbstractContextElement(Context.Key key) {
        Checks.checkParam(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, Operation operation) {
        // The cast to R is unchecked, so a wrong type only fails where the caller uses the result.
        return (R) Context.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public <E extends Context.Element> E get(Context.Key key) {
        return (E) Context.Element.DefaultImpls.get(this, key);
    }

    @Override
    public Context.Key getKey() {
        return this.key;
    }

    @Override
    public Context minusKey(Context.Key key) {
        return Context.Element.DefaultImpls.minusKey(this, key);
    }

    public Context plus(Context context) {
        return Context.Element.DefaultImpls.plus(this, context);
    }
}
