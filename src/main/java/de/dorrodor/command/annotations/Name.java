package de.dorrodor.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name of a parameter, in place of its own, for PreviousArguments.getByName and references.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Name {
    /**
     * Min.Reference, Max.Reference and PreviousArguments.getByName find the parameter by this
     * name.
     */
    String value();
}
