/*
 * CDI qualifier that ties a ProcessStepService bean to one process id, as OrderStepService does
 * for "order".
 */
package org.obbedor.rhpam.quarkus.process;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.AnnotationLiteral;
import javax.inject.Qualifier;

/**
 * Qualifies the application's ProcessStepService for one process id.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface BusinessProcess {

    /**
     * The process id the step service runs for.
     */
    String value();

    // Runtime instance of the qualifier. AnnotationLiteral supplies equals and hashCode over
    // value, so new Literal("order") matches a bean annotated @BusinessProcess("order").
    final class Literal extends AnnotationLiteral<BusinessProcess> implements BusinessProcess {

        private final String value;

        public Literal(String value) {
            this.value = value;
        }

        @Override
        public String value() {
            return value;
        }
    }
}
