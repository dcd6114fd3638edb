package context;

import functions.Operation;
import internal.Checks;

/**
 * An indexed set of elements, each stored under its key.
 */
public interface Context {

    /**
     * Applies operation to initial and to each element in turn, and returns the last result.
     */
    <R> R fold(R initial, Operation operation);

    /**
     * The element stored under key, or null.
     */
    <E extends Element> E get(Key key);

    /**
     * This context without the element stored under key.
     */
    Context minusKey(Key key);

    interface Key {
    }

    interface Element extends Context {
        Key getKey();

        /**
         * What makes an element a context of one entry: itself.
         */
        final class DefaultImpls {
            private DefaultImpls() {
            }

            public static Object fold(Element element, Object initial, Operation operation) {
                Checks.checkParam(operation, "operation");
                return operation.invoke(initial, element);
            }

            public static Element get(Element element, Key key) {
                Checks.checkParam(key, "key");
                if (element.getKey() == key) {
                    return element;
                }
                if (key instanceof AbstractContextKey) {
                    AbstractContextKey contextKey = (AbstractContextKey) key;
                    return contextKey.matchesKey(element.getKey()) ? contextKey.castElement(element) : null;
                }
                return null;
            }

            public static Context minusKey(Element element, Key key) {
                return get(element, key) != null ? EmptyContext.INSTANCE : element;
            }

            /**
             * A context with the elements of both, those of context replacing this element's key.
             */
            public static Context plus(Element element, Context context) {
                Checks.checkParam(context, "context");
                if (context == EmptyContext.INSTANCE) {
                    return element;
                }
                return context.fold((Context) element, (accumulator, added) -> {
                    Context rest = ((Context) accumulator).minusKey(added.getKey());
                    return rest == EmptyContext.INSTANCE ? added : new CombinedContext(rest, added);
                });
            }
        }
    }
}
