/*
 * Enforces a lower bound on a numeric parameter, where the bound is the value of an earlier
 * parameter named by Min.Reference. Impl.check validates the declaration when the command is
 * registered. getTypeMapper wraps the parent mapper to prune tab completions, and getValidator
 * rejects parsed values that fall below the bound. Both build a comparator from the referenced
 * value with CommandUtils.createComparator. A value is accepted when the comparator result is at
 * least 0 for an inclusive bound, or at least 1 for an exclusive one.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.AbstractTypeValidator;
import de.dorrodor.command.CommandUtils;
import de.dorrodor.command.Handler;
import de.dorrodor.command.PreviousArguments;
import de.dorrodor.command.annotations.Min;
import de.dorrodor.command.annotations.Name;
import de.dorrodor.command.graph.NodeData;
import de.dorrodor.command.mapper.internal.DelegatingMapper;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.ToIntFunction;

public final class MinReferenceHandler {

    public static final class Impl implements Handler.HandlerParameter<Min.Reference, Object, Number> {
        @Override
        public void check(Min.Reference annotation, Parameter parameter, int index, Handler.DataCheckable manager) throws Exception {
            if (index == 0) {
                throw new UnsupportedOperationException("Min.Reference annotation cannot be used on first parameter");
            }
            // Arrays are checked by component type, so int[] and Integer[] parameters are accepted
            // like int and Integer.
            Class<?> type = parameter.getType();
            if (type.isArray()) {
                type = type.getComponentType();
            }
            if (type != int.class && type != Integer.class && type != long.class && type != Long.class && type != float.class && type != Float.class && type != double.class && type != Double.class) {
                throw new UnsupportedOperationException("Parameter " + index + " of " + parameter.getDeclaringExecutable() + " is not a number.");
            }
            Parameter[] parameters = parameter.getDeclaringExecutable().getParameters();
            // Only parameters before this one are searched, nearest first, and index 0 is never
            // examined; the first name match decides the outcome, so an earlier parameter with the
            // same name is never reached.
            for (int i = index - 1; i >= 1; i--) {
                Parameter toCheck = parameters[i];
                // A Name annotation overrides the reflective name; without compiler parameter
                // metadata getName yields arg0, arg1 and so on, which is what annotation.value()
                // must then equal.
                Name name = toCheck.getAnnotation(Name.class);
                String paramName;
                if (name == null) {
                    paramName = toCheck.getName();
                } else {
                    paramName = name.value();
                }
                if (!paramName.equals(annotation.value())) {
                    continue;
                }
                Class<?> paramType = toCheck.getType();
                // isAssignableFrom is exact for primitives: a long parameter referencing an int
                // parameter fails because long.class.isAssignableFrom(int.class) is false, and an
                // Integer parameter referencing an int parameter fails as well.
                if (!type.isAssignableFrom(paramType)) {
                    throw new UnsupportedOperationException("Parameter type being referenced cannot be assigned here!");
                }
                return;
            }
            // Reached when no earlier parameter matches, which includes a reference to this
            // parameter itself or to a later one.
            throw new UnsupportedOperationException("Parameter with name '" + annotation.value() + "' does not exist.");
        }

        @Override
        public boolean needsParentTypeMapper() {
            return true;
        }

        @Override
        public AbstractTypeMapper<Object, Number> getTypeMapper(Min.Reference annotation, Parameter parameter, int index, Handler.DataReadable manager, AbstractTypeMapper<Object, Number> parentTypeMapper) {
            Class<?> type = parameter.getType();
            if (type.isArray()) {
                type = type.getComponentType();
            }
            final Class<?> finalType = type;
            String name = annotation.value();
            // compareValue is the smallest comparator result that passes: 0 admits a result of
            // zero, 1 does not.
            int compareValue = annotation.inclusive() ? 0 : 1;
            return new DelegatingMapper<>(parentTypeMapper, annotation) {
                @Override
                public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                    // The referenced argument must already be parsed; with nothing stored under
                    // that name there is no bound, so no suggestions are offered.
                    Number number = previousArguments.getByName(name);
                    if (number == null) {
                        return Collections.emptyList();
                    }
                    ToIntFunction<Number> comparator = CommandUtils.createComparator("Min.Reference", finalType, number.intValue(), number.longValue(), number.floatValue(), number.doubleValue());
                    // onlyPositive is true when zero itself fails the bound even inclusively; then
                    // every suggestion starting with '-' is dropped without being parsed.
                    boolean onlyPositive = comparator.applyAsInt(0) < 0;
                    // Copied so that removeIf prunes a private list rather than the collection
                    // returned by the parent mapper.
                    Collection<String> tabCompletions = new ArrayList<>(super.tabComplete(sender, previousArguments, arg));
                    tabCompletions.removeIf(tabCompletion -> {
                        if (!onlyPositive || !tabCompletion.startsWith("-")) {
                            Number value = super.map(sender, previousArguments, tabCompletion);
                            // Suggestions the parent mapper cannot parse are kept rather than
                            // removed.
                            if (value == null) {
                                return false;
                            }
                            return comparator.applyAsInt(value) < compareValue;
                        }
                        return true;
                    });
                    // When every suggestion was pruned and the bound is inclusive, the reference
                    // value itself is offered; for a referenced 5 the only suggestion becomes "5".
                    if (tabCompletions.isEmpty() && annotation.inclusive()) {
                        tabCompletions.add(number + "");
                    }
                    return tabCompletions;
                }
            };
        }

        @Override
        public int getValidatorPriority() {
            // Priority 2, compared with 0 for the Regex and StartsWith validators.
            return 2;
        }

        @Override
        public AbstractTypeValidator<Object, Number> getValidator(Min.Reference annotation, Parameter parameter, int index, Handler.DataReadable manager) {
            Class<?> type = parameter.getType();
            if (type.isArray()) {
                type = type.getComponentType();
            }
            final Class<?> finalType = type;
            String name = annotation.value();
            int compareValue = annotation.inclusive() ? 0 : 1;
            return (sender, value, messageSender) -> {
                // messageSender must be a NodeData, which also holds the already parsed arguments;
                // any other implementation fails this cast with ClassCastException.
                Number number = ((NodeData) messageSender).getByName(name);
                // A missing reference fails validation without sending any message.
                if (number == null) {
                    return false;
                }
                ToIntFunction<Number> comparator = CommandUtils.createComparator("Min.Reference", finalType, number.intValue(), number.longValue(), number.floatValue(), number.doubleValue());
                // A null value passes here, leaving absent values to other rules.
                if (value == null) {
                    return true;
                } else if (comparator.applyAsInt(value) >= compareValue) {
                    return true;
                }
                String error = annotation.error();
                if (error != null && !error.isEmpty()) {
                    // The error receives the rejected value and then the reference value as
                    // arguments; an empty or null error rejects silently.
                    messageSender.send(error, value, number);
                }
                return false;
            };
        }
    }
}
