package de.dorrodor.command.annotations;

import de.dorrodor.command.Handler;
import de.dorrodor.command.handler.MinHandler;
import de.dorrodor.command.handler.MinReferenceHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value, or each value of an array, must be at least the bound given for the parameter's type.
 * In error(), {0} is the value and {1} the bound.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Handler.Implementation(MinHandler.Impl.class)
public @interface Min {
    /**
     * Only the field matching the parameter's type is used; the others are ignored.
     */
    int intValue() default 0;

    long longValue() default 0;

    float floatValue() default 0;

    double doubleValue() default 0;

    /**
     * With false, a value equal to the bound is refused too.
     */
    boolean inclusive() default true;

    /**
     * Formatted with MessageFormat, so a literal single quote must be written twice.
     */
    String error() default "Value {0} is too small, the minimum is {1}";

    /**
     * The value, or each value of an array, must be at least the value of the earlier parameter
     * of that name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @Handler.Implementation(MinReferenceHandler.Impl.class)
    @interface Reference {
        /**
         * The name of an earlier parameter, as set by Name, whose value is already mapped.
         */
        String value();

        boolean inclusive() default true;

        String error() default "Value {0} is too small, the minimum is {1}";
    }
}
