package de.dorrodor.command.annotations;

import de.dorrodor.command.Handler;
import de.dorrodor.command.handler.StaticValueHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The words a parameter accepts. A String takes the word itself, an int or long its position,
 * a boolean false at the positions of falseValues and true at the others.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Handler.Implementation(StaticValueHandler.Impl.class)
public @interface StaticValue {
    /**
     * Positions count from 0. With {"off", "on"}, an int gets 1 for "on", and a boolean gets false
     * for "off" under the default falseValues.
     */
    String[] value();

    int[] falseValues() default {0};
}
