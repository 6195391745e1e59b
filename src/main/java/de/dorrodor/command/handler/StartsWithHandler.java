/*
 * Enforces a fixed prefix on String parameters annotated with StartsWith. getTypeMapper wraps the
 * parent mapper so that its tab completions carry the prefix, and getValidator rejects values that
 * lack it. check restricts the annotation to String parameters other than the first.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.AbstractTypeValidator;
import de.dorrodor.command.Handler;
import de.dorrodor.command.PreviousArguments;
import de.dorrodor.command.annotations.StartsWith;
import de.dorrodor.command.mapper.internal.DelegatingMapper;

import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * This class handles the `StartsWith` annotation and
 * provides the needed TypeMapper and Validator
 *
 */
public final class StartsWithHandler {

    public static final class Impl implements Handler.HandlerParameter<StartsWith, Object, String> {
        @Override
        public void check(StartsWith annotation, Parameter parameter, int index, Handler.DataCheckable manager) throws Exception {
            if (index == 0) {
                throw new UnsupportedOperationException("StartsWith annotation cannot be used on first parameter");
            }
            if (parameter.getType() != String.class) {
                throw new UnsupportedOperationException("StartsWith annotation cannot be used on String parameter");
            }
        }

        @Override
        public boolean needsParentTypeMapper() {
            return true;
        }

        @Override
        public AbstractTypeMapper<Object, String> getTypeMapper(StartsWith annotation, Parameter parameter, int index, Handler.DataReadable manager, AbstractTypeMapper<Object, String> parentTypeMapper) {
            String startsWith = annotation.value();
            // Mapping is inherited unchanged from the parent; only the suggestions are altered.
            return new DelegatingMapper<>(parentTypeMapper, annotation) {
                @Override
                public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                    return super.tabComplete(sender, previousArguments, arg).stream()
                            .map(s -> {
                                // Suggestions that already carry the prefix pass unchanged and all
                                // others get it prepended; with prefix "#", "red" becomes "#red"
                                // and "#blue" stays as it is.
                                if (s.startsWith(startsWith)) {
                                    return s;
                                }
                                return startsWith + s;
                            }).collect(Collectors.toList());
                }
            };
        }

        @Override
        public int getValidatorPriority() {
            // Same priority as the Regex validator.
            return 0;
        }

        @Override
        public AbstractTypeValidator<Object, String> getValidator(StartsWith annotation, Parameter parameter, int index, Handler.DataReadable manager) {
            String startsWith = annotation.value();
            String error = annotation.error();
            return (sender, value, messageSender) -> {
                // A null value passes without a prefix check.
                if (value == null) {
                    return true;
                } else if (value.startsWith(startsWith)) {
                    return true;
                } else {
                    // The error is sent without arguments and, unlike in Min.Reference, even when
                    // it is empty.
                    messageSender.send(error);
                    return false;
                }
            };
        }
    }
}
