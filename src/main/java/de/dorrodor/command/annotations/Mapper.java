package de.dorrodor.command.annotations;

import de.dorrodor.command.Handler;
import de.dorrodor.command.handler.MapperHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a method: registers the AbstractTypeMapper it returns, under the name, else under the type.
 * On a parameter: maps the parameter with the mapper of that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
@Handler.Implementation(MapperHandler.Impl.class)
public @interface Mapper {
    // Empty means no name is given, so the type names the mapper.
    String value() default "";

    // void.class means no type is given.
    Class<?> type() default void.class;

    /** A local mapper is seen by the methods of its own object alone. */
    boolean local() default false;
}
