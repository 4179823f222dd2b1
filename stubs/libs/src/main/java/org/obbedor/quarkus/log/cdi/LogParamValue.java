// Stand-in for the maker's CDI logging library (not served): only the members that 001_org calls.
package org.obbedor.quarkus.log.cdi;

import java.util.List;
import java.util.function.Function;

/**
 * A bean that tells the logging interceptor how to write method parameters of given classes.
 */
public interface LogParamValue {

    /**
     * Formatters for parameters of exactly these classes.
     */
    List<Item> getClasses();

    /**
     * Formatters for parameters assignable to these classes.
     */
    List<Item> getAssignableFrom();

    default Item item(int priority, Class<?> clazz, Function<Object, String> fn) {
        return new Item(priority, clazz, fn);
    }

    /**
     * One formatter; a higher priority wins where several match.
     */
    class Item {

        public final int priority;
        public final Class<?> clazz;
        public final Function<Object, String> fn;

        public Item(int priority, Class<?> clazz, Function<Object, String> fn) {
            this.priority = priority;
            this.clazz = clazz;
            this.fn = fn;
        }
    }
}
