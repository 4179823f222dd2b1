// Stand-in for the maker's CDI logging library (not served): only the members that 001_org calls.
package org.obbedor.quarkus.log.cdi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Keeps a parameter out of the call log.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface LogExclude {
}
