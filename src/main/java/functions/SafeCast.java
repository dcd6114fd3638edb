package functions;

import context.Context;

/**
 * Gives the element as the type of a key, or null when it is not of that type.
 */
public interface SafeCast {
    Object invoke(Context.Element element);
}
