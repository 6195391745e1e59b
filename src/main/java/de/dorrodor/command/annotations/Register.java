package de.dorrodor.command.annotations;

import de.dorrodor.command.Handler;
import de.dorrodor.command.handler.RegisterHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a method as a command. Its first parameter receives the sender, mapped by the
 * executor mapper of its class; each later parameter takes a word of the command line.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Handler.Implementation(RegisterHandler.Impl.class)
public @interface Register {
    /** The literal words of the command, the first its name. */
    String[] value();

    /**
     * Shown after the literal words in the console's list of commands.
     */
    String description() default "";

    /**
     * True offers no completions for this command.
     */
    boolean noTabComplete() default false;
}
