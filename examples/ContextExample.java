/*
 * Builds a two-element context from a Printer and a Copies element and prints what get, fold and
 * minusKey give back. It then removes elements one at a time until the EmptyContext singleton is
 * reached, and looks up the Printer through an AbstractContextKey built on PRINTER.
 */
import context.AbstractContextElement;
import context.AbstractContextKey;
import context.Context;
import context.EmptyContext;
import functions.Operation;

/**
 * A short use of the context package. After the build: java -cp target/classes examples/ContextExample.java
 */
public class ContextExample {
    /**
     * Element.DefaultImpls.get compares keys by identity, so each anonymous instance is its own
     * key and PRINTER never matches COPIES.
     */
    static final Context.Key PRINTER = new Context.Key() {};
    static final Context.Key COPIES = new Context.Key() {};

    static class Printer extends AbstractContextElement {
        final String name;
        Printer(String name) { super(PRINTER); this.name = name; }
        @Override public String toString() { return "Printer(" + name + ")"; }
    }

    static class Copies extends AbstractContextElement {
        final int count;
        Copies(int count) { super(COPIES); this.count = count; }
        @Override public String toString() { return "Copies(" + count + ")"; }
    }

    public static void main(String[] args) {
        // describe appends a space and the element's toString to the value so far, so a fold from
        // "job:" spells out the elements in the order fold visits them.
        Operation describe = (line, element) -> line + " " + element;
        Context job = new Printer("Counter 1").plus(new Copies(2));
        System.out.println("get(PRINTER): " + job.get(PRINTER));
        System.out.println("get(COPIES): " + job.get(COPIES));
        System.out.println("fold: " + job.fold("job:", describe));
        Context withoutCopies = job.minusKey(COPIES);
        System.out.println("minusKey(COPIES), get(COPIES): " + withoutCopies.get(COPIES) + ", fold: "
                + withoutCopies.fold("job:", describe));
        // printerKey is a different object from PRINTER, so the identity test fails; the lookup
        // then relies on matchesKey and on this cast, which gives null for anything but a Printer.
        AbstractContextKey printerKey = new AbstractContextKey(PRINTER, element -> element instanceof Printer ? element : null) {};
        Printer printer = job.get(printerKey);
        System.out.println("get(key built on PRINTER): " + printer.name);
        // minusKey hands back the shared EmptyContext.INSTANCE once the last element is removed,
        // so == is the test here.
        System.out.println("minusKey of both is EmptyContext: " + (withoutCopies.minusKey(PRINTER) == EmptyContext.INSTANCE));
    }
}
