/*
 * Holds a context as a left-nested chain, each node adding one newer element to an older context.
 * fold visits left first, so elements come in the order they were added. get checks the newest
 * element first, and minusKey rebuilds only the nodes above the one it removes.
 */
package context;

import functions.Operation;
import internal.Checks;

/**
 * A context of several elements: the elements of left, then element.
 */
final class CombinedContext implements Context {
    private final Context left;
    private final Context.Element element;

    CombinedContext(Context left, Context.Element element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public <R> R fold(R initial, Operation operation) {
        return (R) operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public <E extends Context.Element> E get(Context.Key key) {
        Checks.checkParam(key, "key");
        Context.Element found = element.get(key);
        return (E) (found != null ? found : left.get(key));
    }

    @Override
    public Context minusKey(Context.Key key) {
        Checks.checkParam(key, "key");
        if (element.get(key) != null) {
            return left;
        }
        Context rest = left.minusKey(key);
        if (rest == left) {
            return this;
        }
        // Removing A from (A, B): left.minusKey gives EmptyContext, so B alone is returned rather
        // than a node around an empty context.
        return rest == EmptyContext.INSTANCE ? element : new CombinedContext(rest, element);
    }
}
