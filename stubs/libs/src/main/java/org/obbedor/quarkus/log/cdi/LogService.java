// Stand-in for the maker's CDI logging library (not served): only the members that 001_org calls.
package org.obbedor.quarkus.log.cdi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type or method for call logging; log = false turns it off there.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LogService {

    boolean log() default true;
}
