/*
 * Supplies a default argument for a parameter annotated with OptionalValue. check rejects the
 * first parameter and any array or varargs parameter. getTypeMapper wraps the parent mapper so
 * that a missing or unparsable argument can be replaced by mapping the annotation's default string
 * through that same mapper.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.Handler;
import de.dorrodor.command.PreviousArguments;
import de.dorrodor.command.annotations.OptionalValue;
import de.dorrodor.command.mapper.internal.DelegatingMapper;

import java.lang.reflect.Parameter;

/**
 * Handle the `OptionalValue` annotation
 */
public final class OptionalValueHandler {

    public static final class Impl implements Handler.HandlerParameter<OptionalValue, Object, Object> {
        @Override
        public void check(OptionalValue annotation, Parameter parameter, int index, Handler.DataCheckable manager) throws Exception {
            if (index == 0) {
                throw new UnsupportedOperationException("OptionalValue annotation cannot be used on the first parameter");
            }
            if (parameter.isVarArgs() || parameter.getType().isArray()) {
                throw new UnsupportedOperationException("OptionalValue annotation cannot be used on varargs or array parameters");
            }
        }

        @Override
        public boolean needsParentTypeMapper() {
            return true;
        }

        @Override
        public AbstractTypeMapper<Object, Object> getTypeMapper(OptionalValue annotation, Parameter parameter, int index, Handler.DataReadable manager, AbstractTypeMapper<Object, Object> parentTypeMapper) {
            String defaultValue = annotation.value();
            boolean onlyUseIfNoneIsGiven = annotation.onlyUINIG();
            return new DelegatingMapper<>(parentTypeMapper, annotation) {
                @Override
                public Object map(Object sender, PreviousArguments previousArguments, String arg) {
                    // A given argument wins when the parent mapper accepts it; a null arg or a
                    // null mapping result falls through to the default.
                    if (arg != null) {
                        Object value = delegate.map(sender, previousArguments, arg);
                        if (value != null) {
                            return value;
                        }
                    }

                    // With onlyUINIG set, the default applies only when no further arguments
                    // follow: an unparsable "abc" followed by more input yields null, while the
                    // same "abc" as the last argument yields the mapped default. Without
                    // onlyUINIG, the default replaces every failed or absent argument.
                    if (!previousArguments.hasMoreArguments || !onlyUseIfNoneIsGiven) {
                        // The fallback is reported to previousArguments before the default is
                        // mapped, even if mapping the default itself yields null.
                        previousArguments.usedOptionalValue();
                        return delegate.map(sender, previousArguments, defaultValue);
                    }

                    return null;
                }

                @Override
                public boolean appendNextElementTabCompletions() {
                    // Completions for the next element are appended only when onlyUINIG is off,
                    // that is, when the default may stand in for this argument.
                    return !onlyUseIfNoneIsGiven;
                }
            };
        }

    }
}
