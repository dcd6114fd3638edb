package functions;

import context.Context;

/**
 * One step of Context.fold: combines the value so far with the next element.
 */
public interface Operation {
    Object invoke(Object accumulator, Context.Element element);
}
