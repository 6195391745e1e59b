package de.dorrodor.command.annotations;

import de.dorrodor.command.Handler;
import de.dorrodor.command.handler.SupplierHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a method: registers the AbstractTypeSupplier it returns, under the name, else under the
 * type. On a parameter: the supplier of that name, or of the parameter's type, gives its value
 * and no word is taken.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
@Handler.Implementation(SupplierHandler.Impl.class)
public @interface Supplier {
    // Empty names the supplier by the parameter's type name.
    String value() default "";

    // void.class means no type is given.
    Class<?> type() default void.class;

    /** A local supplier is seen by the methods of its own object alone. */
    boolean local() default false;
}
