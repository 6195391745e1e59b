/*
 * Validates String parameters annotated with Regex against the annotation's pattern; check limits
 * the annotation to String parameters other than the first, and getValidator builds the check.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.AbstractTypeValidator;
import de.dorrodor.command.Handler;
import de.dorrodor.command.annotations.Regex;

import java.lang.reflect.Parameter;
import java.util.regex.Pattern;

/**
 * Handle `Regex` annotation
 */
public final class RegexHandler {

    public static final class Impl implements Handler.HandlerParameter<Regex, Object, String> {
        @Override
        public void check(Regex annotation, Parameter parameter, int index, Handler.DataCheckable manager) throws Exception {
            if (index == 0) {
                throw new UnsupportedOperationException("Regex annotation cannot be used on first parameter");
            }
            if (parameter.getType() != String.class) {
                throw new UnsupportedOperationException("Regex annotation cannot be used on String parameter");
            }
        }

        @Override
        public int getValidatorPriority() {
            return 0;
        }

        @Override
        public AbstractTypeValidator<Object, String> getValidator(Regex annotation, Parameter parameter, int index, Handler.DataReadable manager) {
            // Compiled once when the validator is built, so an invalid pattern throws
            // PatternSyntaxException at that point rather than on each command.
            Pattern regex = Pattern.compile(annotation.value());
            String error = annotation.error();
            return (sender, value, messageSender) -> {
                if (value == null) {
                    return true;
                } else if (regex.matcher(value).matches()) {
                    return true;
                } else {
                    // The error is sent without arguments.
                    messageSender.send(error);
                    return false;
                }
            };
        }
    }
}
