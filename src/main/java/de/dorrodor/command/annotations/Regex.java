/*
 * Marks a String parameter whose value must match the regular expression; its handler checks each
 * value, and error() is the message sent when the match fails.
 */
package de.dorrodor.command.annotations;

import de.dorrodor.command.Handler;
import de.dorrodor.command.handler.RegexHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A String value must match the regular expression.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Handler.Implementation(RegexHandler.Impl.class)
public @interface Regex {
    String value();

    String error() default "The value does not have the required form";
}
