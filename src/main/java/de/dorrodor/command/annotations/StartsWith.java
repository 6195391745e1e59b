package de.dorrodor.command.annotations;

import de.dorrodor.command.Handler;
import de.dorrodor.command.handler.StartsWithHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A String value must start with the prefix; completions are given it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Handler.Implementation(StartsWithHandler.Impl.class)
public @interface StartsWith {
    /**
     * The prefix is added to completions, so a sender need not type it.
     */
    String value();

    /**
     * Formatted with MessageFormat, so a literal single quote must be written twice.
     */
    String error() default "The value does not start with the required prefix";
}
