package de.dorrodor.command.annotations;

import de.dorrodor.command.Handler;
import de.dorrodor.command.handler.OptionalValueHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The default word of a parameter, used when no word is given or, unless onlyUINIG, when the
 * given word cannot be mapped; that word is then left for the next parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Handler.Implementation(OptionalValueHandler.Impl.class)
public @interface OptionalValue {
    /**
     * The default is a word mapped like a typed one, so it must be a word that the parameter's
     * mapper accepts.
     */
    String value();

    /** Only use the default if none is given. */
    boolean onlyUINIG() default false;
}
