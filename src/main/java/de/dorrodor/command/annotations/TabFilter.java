package de.dorrodor.command.annotations;

import de.dorrodor.command.Handler;
import de.dorrodor.command.handler.TabFilterHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the parameter's completions are filtered by the word being typed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Handler.Implementation(TabFilterHandler.Impl.class)
public @interface TabFilter {
    /**
     * Matching ignores case; see TabFilterType for the two ways.
     */
    TabFilterType value();
}
