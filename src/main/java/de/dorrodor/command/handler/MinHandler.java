/*
 * Enforces a lower numeric bound, declared by the Min annotation, on a parameter of type int,
 * long, float or double, boxed or not. check only validates the parameter type; consistency with a
 * Max on the same parameter is checked by the Max handler. getTypeMapper wraps the parent mapper
 * to filter tab completions below the bound, and getValidator rejects mapped values below it. The
 * comparator is read as positive above the bound, zero at it and negative below.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.AbstractTypeValidator;
import de.dorrodor.command.CommandUtils;
import de.dorrodor.command.Handler;
import de.dorrodor.command.PreviousArguments;
import de.dorrodor.command.annotations.Max;
import de.dorrodor.command.annotations.Min;
import de.dorrodor.command.mapper.internal.DelegatingMapper;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.ToIntFunction;

public final class MinHandler {

    public static final class Impl implements Handler.HandlerParameter<Min, Object, Number> {

        @Override
        public void check(Min min, Parameter parameter, int parameterIndex, Handler.DataCheckable data) throws Exception {
            if(parameterIndex == 0)
                throw new UnsupportedOperationException("Min annotation cannot be used on first parameter");

            // For varargs the element type is checked, so long... is accepted like long.
            Class<?> type = parameter.getType();
            if(parameter.isVarArgs()) {
                type = type.getComponentType();
            }

            if(type != int.class && type != Integer.class &&
                    type != long.class && type != Long.class &&
                    type != float.class && type != Float.class &&
                    type != double.class && type != Double.class)
                throw new UnsupportedOperationException("Parameter " + parameterIndex + " of " + parameter.getDeclaringExecutable() + " is not a number.");
        }

        @Override
        public boolean needsParentTypeMapper() {
            return true;
        }

        @Override
        public AbstractTypeMapper<Object, Number> getTypeMapper(Min min, Parameter parameter, int parameterIndex, Handler.DataReadable data, AbstractTypeMapper<Object, Number> parentTypeMapper) {
            Class<?> type = parameter.getType();
            if(parameter.isVarArgs()) {
                type = type.getComponentType();
            }

            // Inclusive threshold 0 drops only values below the bound. Exclusive threshold 1 also
            // drops a value equal to it, since its result 0 is below 1.
            int minCompare = min.inclusive() ? 0 : 1;

            ToIntFunction<Number> comparator = CommandUtils.createComparator("Min", type, min.intValue(), min.longValue(), min.floatValue(), min.doubleValue());

            // True only when zero lies below the bound, i.e. the bound is above zero; then any
            // candidate with a leading minus is discarded without mapping. Min(0) leaves it false.
            boolean positiveOnly = comparator.applyAsInt(0) < 0;

            Number tempMin;
            Number tempMax = null;
            // Max is optional; its bound is captured only as a fallback completion hint.
            Max max = parameter.getAnnotation(Max.class);

            if(type.equals(int.class) || type.equals(Integer.class)) {
                tempMin = min.intValue();
                if(max != null) {
                    tempMax = max.intValue();
                }
            } else if(type.equals(long.class) || type.equals(Long.class)) {
                tempMin = min.longValue();
                if(max != null) {
                    tempMax = max.longValue();
                }
            } else if(type.equals(float.class) || type.equals(Float.class)) {
                tempMin = min.floatValue();
                if(max != null) {
                    tempMax = max.floatValue();
                }
            } else if(type.equals(double.class) || type.equals(Double.class)) {
                tempMin = min.doubleValue();
                if(max != null) {
                    tempMax = max.doubleValue();
                }
            } else {
                throw new SecurityException();
            }

            Number minBound = tempMin;
            Number maxBound = tempMax;

            return new DelegatingMapper<Object, Number>(parentTypeMapper, min) {
                @Override
                public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                    Collection<String> tabCompletions = new ArrayList<>(super.tabComplete(sender, previousArguments, arg));
                    // Candidates the parent cannot map are kept; for an int Min(3), suggestions
                    // "1" and "5" leave "5".
                    tabCompletions.removeIf(tabCompletion -> {
                        if(positiveOnly && tabCompletion.startsWith("-"))
                            return true;
                        Number number = super.map(sender, previousArguments, tabCompletion);
                        if(number == null)
                            return false;
                        return comparator.applyAsInt(number) < minCompare;
                    });
                    // If nothing survives, the inclusive bounds are offered instead, e.g. "3" for
                    // an inclusive Min(3). maxBound is non-null only when max is, so
                    // max.inclusive() never runs on null.
                    if(tabCompletions.isEmpty()) {
                        if(min.inclusive())
                            tabCompletions.add(minBound.toString());
                        if(maxBound != null && max.inclusive())
                            tabCompletions.add(maxBound.toString());
                    }
                    return tabCompletions;
                }
            };
        }

        @Override
        public int getValidatorPriority() {
            return 2;
        }

        @Override
        public AbstractTypeValidator<Object, Number> getValidator(Min min, Parameter parameter, int parameterIndex, Handler.DataReadable data) {
            Class<?> type = parameter.getType();
            if(parameter.isVarArgs()) {
                type = type.getComponentType();
            }

            // minBound is passed only to the error message, boxed as the parameter's own type,
            // e.g. Float for a float parameter.
            Number minBound;
            if(type.equals(int.class) || type.equals(Integer.class)) {
                minBound = min.intValue();
            } else if(type.equals(long.class) || type.equals(Long.class)) {
                minBound = min.longValue();
            } else if(type.equals(float.class) || type.equals(Float.class)) {
                minBound = min.floatValue();
            } else if(type.equals(double.class) || type.equals(Double.class)) {
                minBound = min.doubleValue();
            } else {
                throw new SecurityException();
            }

            int compare = min.inclusive() ? 0 : 1;

            ToIntFunction<Number> comparator = CommandUtils.createComparator("Min", type, min.intValue(), min.longValue(), min.floatValue(), min.doubleValue());

            return (sender, number, dataReadable) -> {
                // A null value passes, leaving absent values unconstrained.
                if(number == null)
                    return true;
                // An exclusive Min(3) uses threshold 1, so 3 (result 0) fails and 4 passes. On
                // failure the error message, if non-empty, is sent with the value and the bound.
                if(comparator.applyAsInt(number) >= compare)
                    return true;
                String message = min.error();
                if(message != null && !message.isEmpty()) {
                    dataReadable.send(message, number, minBound);
                }
                return false;
            };
        }
    }
}
