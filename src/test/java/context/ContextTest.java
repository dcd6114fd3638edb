/*
 * Checks Context, a set of elements keyed by Context.Key. Elements are combined with plus, removed
 * with minusKey, looked up with get and walked in order with fold. Each anonymous Key instance
 * below is a separate key. EmptyContext.INSTANCE is what plus and minusKey return to when nothing
 * is left.
 */
package context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ContextTest {
    /**
     * A minimal concrete element; the Special subclass lets the derived-key test tell elements
     * apart by type.
     */
    static class Element extends AbstractContextElement {
        Element(Context.Key key) {
            super(key);
        }
    }

    static class Special extends Element {
        Special(Context.Key key) {
            super(key);
        }
    }

    final Context.Key keyA = new Context.Key() {};
    final Context.Key keyB = new Context.Key() {};
    final Element a = new Element(keyA);
    final Element b = new Element(keyB);

    /**
     * Collects the elements in fold order, which the tests use to check the order that plus and
     * minusKey keep.
     */
    static List<Context.Element> elements(Context context) {
        return context.fold(new ArrayList<Context.Element>(), (list, element) -> {
            ((List<Context.Element>) list).add(element);
            return list;
        });
    }

    @Test
    public void plusJoinsElementsUnderDifferentKeysAndReplacesSameKey() {
        Context both = a.plus(b);
        assertSame(a, both.get(keyA));
        assertSame(b, both.get(keyB));
        assertEquals(Arrays.asList(a, b), elements(both));

        Element a2 = new Element(keyA);
        // Adding an element under a key that is already present drops the old element and places
        // the new one last, giving [b, a2] rather than [a2, b].
        Context replaced = a.plus(b.plus(a2));
        assertSame(a2, replaced.get(keyA));
        assertEquals(Arrays.asList(b, a2), elements(replaced));
        // Combining with an element of the same key returns that element itself, and adding the
        // empty context returns the element unchanged.
        assertSame(a2, a.plus(a2));
        assertSame(a, a.plus(EmptyContext.INSTANCE));
    }

    @Test
    public void minusKeyShrinksToOneElementThenEmpty() {
        Context both = a.plus(b);
        // Removing an absent key returns the same context object; removing one of two keys returns
        // the remaining element itself, not a one-element wrapper.
        assertSame(both, both.minusKey(new Context.Key() {}));
        Context rest = both.minusKey(keyA);
        assertSame(b, rest);
        assertNull(rest.get(keyA));
        assertSame(EmptyContext.INSTANCE, rest.minusKey(keyB));
        Element c = new Element(new Context.Key() {});
        // The remaining elements keep their order, giving [c, a].
        assertEquals(Arrays.asList(c, a), elements(c.plus(both).minusKey(keyB)));
    }

    @Test
    public void keysBuiltOnABaseKeyFindAndCastItsElements() {
        // A derived key looks up its base key and then passes the element through safeCast, so a
        // plain Element under keyA gives null; chaining through specialKey still reaches keyA.
        AbstractContextKey specialKey = new AbstractContextKey(keyA, element -> element instanceof Special ? element : null) {};
        AbstractContextKey moreSpecialKey = new AbstractContextKey(specialKey, element -> element instanceof Special ? element : null) {};
        Special special = new Special(keyA);
        assertSame(special, special.get(specialKey));
        assertSame(special, b.plus(special).get(moreSpecialKey));
        assertNull(a.get(specialKey));
        assertNull(b.get(specialKey));
        // Removing by a derived key removes the matching element under keyA, and leaves b, held
        // under keyB, as it was.
        assertSame(EmptyContext.INSTANCE, special.minusKey(moreSpecialKey));
        assertSame(b, b.minusKey(moreSpecialKey));
    }

    @Test
    public void emptyContextHoldsNothing() {
        Object initial = new Object();
        // Folding the empty context returns the initial value without calling the operation, since
        // an operation returning null would otherwise show up in the result.
        assertSame(initial, EmptyContext.INSTANCE.fold(initial, (accumulator, element) -> null));
        assertNull(EmptyContext.INSTANCE.get(keyA));
        assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.minusKey(keyA));
        // The empty context hashes to 0.
        assertEquals(0, EmptyContext.INSTANCE.hashCode());
    }

    @Test
    public void nullArgumentsAreRefusedByName() {
        // Each null check names its parameter in the message: key, safeCast or operation.
        assertTrue(assertThrows(NullPointerException.class, () -> new Element(null)).getMessage().contains("key"));
        assertTrue(assertThrows(NullPointerException.class, () -> new AbstractContextKey(keyA, null) {}).getMessage().contains("safeCast"));
        assertTrue(assertThrows(NullPointerException.class, () -> EmptyContext.INSTANCE.fold(null, null)).getMessage().contains("operation"));
        assertTrue(assertThrows(NullPointerException.class, () -> a.plus(b).get(null)).getMessage().contains("key"));
    }
}
