/*
 * Enforces an upper numeric bound, declared by the Max annotation, on a parameter of type int,
 * long, float or double, boxed or not. check validates the parameter type and, when a Min
 * annotation is also present, that the two bounds leave a non-empty range. getTypeMapper wraps the
 * parent mapper to filter tab completions above the bound, and getValidator rejects mapped values
 * above it. Throughout, the CommandUtils comparator is read as positive when a value lies above
 * the bound, zero when equal and negative when below.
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

public final class MaxHandler {

    public static final class Impl implements Handler.HandlerParameter<Max, Object, Number> {

        @Override
        public void check(Max max, Parameter parameter, int parameterIndex, Handler.DataCheckable data) throws Exception {
            if(parameterIndex == 0)
                throw new UnsupportedOperationException("Max annotation cannot be used on first parameter");

            // For a varargs parameter the element type is what gets checked, so int... is accepted
            // like int.
            Class<?> type = parameter.getType();
            if(parameter.isVarArgs()) {
                type = type.getComponentType();
            }

            if(type != int.class && type != Integer.class &&
                    type != long.class && type != Long.class &&
                    type != float.class && type != Float.class &&
                    type != double.class && type != Double.class)
                throw new UnsupportedOperationException("Parameter " + parameterIndex + " of " + parameter.getDeclaringExecutable() + " is not a number.");

            if(!parameter.isAnnotationPresent(Min.class))
                return;

            Min min = parameter.getAnnotation(Min.class);

            // The Min bound is read from the annotation member matching the parameter type, so it
            // can be fed to the same comparator that holds the Max bound.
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

            ToIntFunction<Number> comparator = CommandUtils.createComparator("Max", type, max.intValue(), max.longValue(), max.floatValue(), max.doubleValue());

            // Equal bounds only make sense when both are inclusive. Min(5) with an exclusive
            // Max(5) would admit no value, so it is rejected here; MinHandler's check does not
            // repeat this range check.
            if(!min.inclusive() || !max.inclusive()) {
                if(comparator.applyAsInt(minBound) == 0)
                    throw new UnsupportedOperationException("Min and Max cannot be equal if not both are inclusive");
            }

            // A positive result means the Min bound lies above the Max bound, e.g. Min(10) with
            // Max(3).
            if(comparator.applyAsInt(minBound) > 0) {
                throw new UnsupportedOperationException("Max must be bigger then Min");
            }
        }

        @Override
        public boolean needsParentTypeMapper() {
            return true;
        }

        @Override
        public AbstractTypeMapper<Object, Number> getTypeMapper(Max max, Parameter parameter, int parameterIndex, Handler.DataReadable data, AbstractTypeMapper<Object, Number> parentTypeMapper) {
            Class<?> type = parameter.getType();
            if(parameter.isVarArgs()) {
                type = type.getComponentType();
            }

            // Inclusive uses threshold 0, so only values above the bound are dropped. Exclusive
            // uses -1, so a value equal to the bound (result 0) is dropped too.
            int minCompare = max.inclusive() ? 0 : -1;

            ToIntFunction<Number> comparator = CommandUtils.createComparator("Max", type, max.intValue(), max.longValue(), max.floatValue(), max.doubleValue());

            // When max is below zero, or zero and exclusive, every allowed value is negative.
            // Candidates without a leading minus are then discarded without being mapped.
            boolean negativeOnly = comparator.applyAsInt(0) > minCompare;

            Number tempBound = null;
            Min min = parameter.getAnnotation(Min.class);

            Number maxBound;
            // Min is optional here; its bound is captured only to be offered as a completion hint.
            if (type.equals(int.class) || type.equals(Integer.class)) {
                if(min != null) {
                    tempBound = min.intValue();
                }
                maxBound = max.intValue();
            } else if (type.equals(long.class) || type.equals(Long.class)) {
                if(min != null) {
                    tempBound = min.longValue();
                }
                maxBound = max.longValue();
            } else if (type.equals(float.class) || type.equals(Float.class)) {
                if(min != null) {
                    tempBound = min.floatValue();
                }
                maxBound = max.floatValue();
            } else if (type.equals(double.class) || type.equals(Double.class)) {
                if(min != null) {
                    tempBound = min.doubleValue();
                }
                maxBound = max.doubleValue();
            } else {
                throw new SecurityException();
            }

            Number minBound = tempBound;

            return new DelegatingMapper<Object, Number>(parentTypeMapper, max) {
                @Override
                public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                    Collection<String> tabCompletions = new ArrayList<>(super.tabComplete(sender, previousArguments, arg));
                    // Candidates the parent mapper cannot map (null) are kept; only mapped numbers
                    // beyond the bound are removed. For an int Max(10), parent suggestions "5" and
                    // "12" leave just "5".
                    tabCompletions.removeIf(tabCompletion -> {
                        if(negativeOnly && !tabCompletion.startsWith("-"))
                            return true;
                        Number number = super.map(sender, previousArguments, tabCompletion);
                        if(number == null)
                            return false;
                        return comparator.applyAsInt(number) > minCompare;
                    });
                    // When filtering leaves nothing, the inclusive bounds themselves are offered:
                    // with Min(1) and Max(10), both inclusive, the list becomes "1" and "10".
                    // minBound is non-null only when min is, so min.inclusive() never runs on
                    // null.
                    if(tabCompletions.isEmpty()) {
                        if(minBound != null && min.inclusive())
                            tabCompletions.add(minBound.toString());
                        if(max.inclusive())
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
        public AbstractTypeValidator<Object, Number> getValidator(Max max, Parameter parameter, int parameterIndex, Handler.DataReadable data) {
            Class<?> type = parameter.getType();
            if(parameter.isVarArgs()) {
                type = type.getComponentType();
            }

            // maxBound is used only as an argument to the error message. It is boxed as the
            // parameter's own type, e.g. Double for a double parameter.
            Number maxBound;
            if (type.equals(int.class) || type.equals(Integer.class)) {
                maxBound = max.intValue();
            } else if (type.equals(long.class) || type.equals(Long.class)) {
                maxBound = max.longValue();
            } else if (type.equals(float.class) || type.equals(Float.class)) {
                maxBound = max.floatValue();
            } else if (type.equals(double.class) || type.equals(Double.class)) {
                maxBound = max.doubleValue();
            } else {
                throw new SecurityException();
            }

            int compare = max.inclusive() ? 0 : -1;

            ToIntFunction<Number> comparator = CommandUtils.createComparator("Max", type, max.intValue(), max.longValue(), max.floatValue(), max.doubleValue());

            return (sender, number, dataReadable) -> {
                // A null value passes, so the bound constrains only values that are present.
                if(number == null)
                    return true;
                if(comparator.applyAsInt(number) <= compare)
                    return true;
                // Rejection is silent when the annotation's error message is empty; otherwise the
                // rejected value and the bound are passed along with it.
                String message = max.error();
                if(message != null && !message.isEmpty()) {
                    dataReadable.send(message, number, maxBound);
                }
                return false;
            };
        }
    }
}
